/*
 * Keeps a small text log of app events in a file and falls back to logcat until some caller has
 * passed a Context. Every file write goes through append, which flattens line breaks and tabs,
 * cuts the message to MAX_MESSAGE characters and appends one tab-separated line. Once the file
 * passes MAX_BYTES, trim rewrites it with the newest lines that fit in half that size. read parses
 * the file back into JSON, export writes read's result as plain text to a separate file, and clear
 * deletes the log; file access in append, read and clear happens under LOCK, and trim runs inside
 * append's lock.
 */
package com.garratra.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own log: one "time\ttag\tmessage" line per entry in a file under getFilesDir(),
 * trimmed to the newest entries once it grows past MAX_BYTES.
 */
final class AppLog {
    private static final String FILE_NAME = "app_log.txt";
    private static final String EXPORT_NAME = "garratra-log.txt";
    /**
     * 256 KiB; after a trim the file holds at most 128 KiB, so the next trim comes only after
     * roughly another 128 KiB of entries.
     */
    private static final long MAX_BYTES = 256L * 1024L;
    /**
     * Counted in chars, after clean has removed line breaks and tabs.
     */
    private static final int MAX_MESSAGE = 1000;
    /**
     * Guards only the log file; export writes its own file without holding it.
     */
    private static final Object LOCK = new Object();
    // Set by the first call that hands over a context; until then write(tag, message) goes to logcat.
    private static volatile Context appContext;

    private AppLog() {
    }

    /**
     * Before any context has been remembered, entries go to logcat under the tag (or "AppLog" when
     * the tag is blank) and never reach the file, so read cannot return them.
     */
    static void write(String tag, String message) {
        Context context = appContext;
        if (context == null) {
            Log.i(tag == null || tag.isEmpty() ? "AppLog" : tag, message == null ? "" : message);
            return;
        }
        append(context, tag, message);
    }

    /**
     * Any non-null context registers the application context, after which the context-free write
     * also reaches the file.
     */
    static void write(Context context, String tag, String message) {
        if (context == null) {
            write(tag, message);
            return;
        }
        remember(context);
        append(context, tag, message);
    }

    /**
     * {"entries": [{"time","tag","message"}...], "count"}: the newest limit entries, oldest first.
     */
    static JSONObject read(Context context, int limit) {
        remember(context);
        List<String> lines;
        synchronized (LOCK) {
            lines = readLines(logFile(context));
        }
        int from = Math.max(0, lines.size() - Math.max(0, limit));
        JSONArray entries = new JSONArray();
        for (String line : lines.subList(from, lines.size())) {
            // The split limit of 3 keeps a message whole; a line with no tab yields only a time,
            // with empty tag and message.
            String[] parts = line.split("\t", 3);
            JSONObject entry = new JSONObject();
            try {
                entry.put("time", parts[0]);
                entry.put("tag", parts.length > 1 ? parts[1] : "");
                entry.put("message", parts.length > 2 ? parts[2] : "");
            } catch (Exception ignored) {
            }
            entries.put(entry);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("entries", entries);
            result.put("count", entries.length());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Writes the newest limit entries as text into the app's external files directory (the files
     * directory when there is none) and returns {"path", "count"}.
     */
    static JSONObject export(Context context, int limit) {
        // Export sees the same newest-limit window as read, with each entry written as "time tag:
        // message".
        JSONArray entries = read(context, limit).optJSONArray("entries");
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            text.append(entry.optString("time", "")).append(' ')
                .append(entry.optString("tag", "")).append(": ")
                .append(entry.optString("message", "")).append('\n');
        }
        File directory = context.getExternalFilesDir(null);
        if (directory == null) directory = context.getFilesDir();
        // The mkdirs result is not checked; a failed write below surfaces as
        // IllegalStateException, the one failure in this class that reaches the caller.
        if (!directory.isDirectory()) directory.mkdirs();
        File target = new File(directory, EXPORT_NAME);
        try (FileOutputStream output = new FileOutputStream(target)) {
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("log export failed", error);
        }
        JSONObject result = new JSONObject();
        try {
            result.put("path", target.getAbsolutePath());
            result.put("count", entries.length());
        } catch (Exception ignored) {
        }
        return result;
    }

    static void clear(Context context) {
        remember(context);
        synchronized (LOCK) {
            // The delete result is not checked; the next append recreates the file.
            logFile(context).delete();
        }
    }

    /**
     * Only the first non-null context is kept, and its application context is preferred so a
     * static field does not hold an activity.
     */
    private static void remember(Context context) {
        if (context == null || appContext != null) return;
        Context application = context.getApplicationContext();
        appContext = application == null ? context : application;
    }

    private static void append(Context context, String tag, String message) {
        String text = clean(message);
        // Truncation happens after cleaning, so the limit counts the characters that are actually
        // stored.
        if (text.length() > MAX_MESSAGE) text = text.substring(0, MAX_MESSAGE);
        // A new SimpleDateFormat per call, since that class is not thread-safe; times use the
        // device's default time zone.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = time + '\t' + clean(tag) + '\t' + text + '\n';
        synchronized (LOCK) {
            File file = logFile(context);
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                Log.w("AppLog", "write failed: " + error);
                return;
            }
            // Size is checked after the append, so the file may exceed MAX_BYTES by one line
            // before it is trimmed.
            if (file.length() > MAX_BYTES) trim(file);
        }
    }

    /**
     * Keeps the newest lines that fit into half of MAX_BYTES.
     */
    private static void trim(File file) {
        // Walks back from the newest line, adding each line's UTF-8 bytes plus one for its
        // newline; with 100-byte lines, 131072 / 101 leaves 1297 lines kept.
        List<String> lines = readLines(file);
        long size = 0;
        int from = lines.size();
        while (from > 0) {
            long next = size + lines.get(from - 1).getBytes(StandardCharsets.UTF_8).length + 1;
            if (next > MAX_BYTES / 2) break;
            size = next;
            from--;
        }
        StringBuilder text = new StringBuilder();
        for (String line : lines.subList(from, lines.size())) text.append(line).append('\n');
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            Log.w("AppLog", "trim failed: " + error);
        }
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        if (!file.isFile()) return lines;
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so read's count covers only real entries.
                if (!line.isEmpty()) lines.add(line);
            }
        } catch (Exception error) {
            Log.w("AppLog", "read failed: " + error);
        }
        return lines;
    }

    private static File logFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    private static String clean(String value) {
        // Any run of CR, LF or tab becomes one space, so each entry stays on one line with exactly
        // two tab separators.
        return value == null ? "" : value.replaceAll("[\\r\\n\\t]+", " ").trim();
    }
}
