/*
 * Loads a small JSON configuration once per process and caches its values in volatile static
 * fields. It looks first for config.json in the app's external files directory, or the internal
 * files directory when external storage is unavailable. Failing that, it seeds that file from the
 * bundled asset of the same name, and as a last resort parses the asset straight from memory. Both
 * load and reload are synchronized on the class, so a reload resets the defaults and forces the
 * next read to start over. URLs that fail the https check are blanked, and problem records why
 * apiBase ended up empty.
 */
package com.garratra.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class RuntimeConfig {
    private static final String KEY_API_BASE = "apiBaseUrl";
    private static final String KEY_UPDATE_URL = "updateManifestUrl";
    private static final String KEY_SELF_UPDATE = "selfUpdate";
    private static final String KEY_AUTO_UPDATE = "autoUpdate";
    private static final String FILE_NAME = "config.json";
    private static final String ASSET_NAME = "config.json";
    /**
     * Set at the end of every load, even when nothing parsed, so a missing file is not looked for
     * again until reload clears the flag.
     */
    private static volatile boolean loaded;
    private static volatile String apiBase = "";
    private static volatile String updateUrl = "";
    /**
     * "missing" means no source parsed, "empty" means the apiBaseUrl key existed but its value was
     * blank or rejected, and "invalid" means the key was absent.
     */
    private static volatile String problem = "missing";
    private static volatile boolean selfUpdate = true;
    private static volatile boolean autoUpdate = true;
    private RuntimeConfig() {}
    static String apiBaseUrl(Context context) {
        // With a null Context no load happens, so this returns whatever is cached, which before
        // the first load is the field's default.
        if (context == null) return apiBase;
        load(context);
        return apiBase;
    }
    static String updateManifestUrl(Context context) {
        if (context == null) return updateUrl;
        load(context);
        return updateUrl;
    }
    static boolean selfUpdate(Context context) {
        if (context == null) return selfUpdate;
        load(context);
        return selfUpdate;
    }
    static boolean autoUpdate(Context context) {
        if (context == null) return autoUpdate;
        load(context);
        return autoUpdate;
    }
    /**
     * True only once apiBaseUrl has passed httpsOnly, since any rejected URL is stored as "".
     */
    static boolean isConfigured(Context context) {
        return !apiBaseUrl(context).isEmpty();
    }
    /**
     * Exceptions from put or configFile are logged and the partly filled object is returned;
     * problem is reported only while apiBase is empty.
     */
    static JSONObject snapshot(Context context) {
        JSONObject out = new JSONObject();
        try {
            load(context);
            out.put(KEY_API_BASE, apiBase);
            out.put("configured", !apiBase.isEmpty());
            out.put(KEY_UPDATE_URL, updateUrl);
            out.put(KEY_SELF_UPDATE, selfUpdate);
            out.put(KEY_AUTO_UPDATE, autoUpdate);
            out.put("file", context == null ? FILE_NAME : configFile(context).getAbsolutePath());
            out.put("problem", apiBase.isEmpty() ? problem : "");
        } catch (Exception e) {
            AppLog.write("RuntimeConfig", "ignored failure: " + e);
        }
        return out;
    }
    /**
     * Restores the same defaults as the field initialisers, then snapshot reloads through the
     * cleared flag; the nested synchronized load re-enters the same class monitor.
     */
    static synchronized JSONObject reload(Context context) {
        loaded = false;
        apiBase = "";
        updateUrl = "";
        selfUpdate = true;
        autoUpdate = true;
        problem = "missing";
        return snapshot(context);
    }
    private static synchronized void load(Context context) {
        if (loaded || context == null) return;
        JSONObject parsed = parse(read(configFile(context)));
        // Reached when the external file is absent, empty, over the size cap or not JSON;
        // copyAsset then overwrites it with the asset text.
        if (parsed == null) {
            copyAsset(context);
            parsed = parse(read(configFile(context)));
        }
        // Covers the case where the copy could not be written but the asset itself is readable.
        if (parsed == null) parsed = parse(readAsset(context));
        if (parsed != null) {
            apiBase = httpsOnly(parsed.optString(KEY_API_BASE, ""));
            updateUrl = httpsOnly(parsed.optString(KEY_UPDATE_URL, ""));
            selfUpdate = parsed.optBoolean(KEY_SELF_UPDATE, true);
            autoUpdate = parsed.optBoolean(KEY_AUTO_UPDATE, true);
            problem = apiBase.isEmpty()
                    ? parsed.has(KEY_API_BASE) ? "empty" : "invalid"
                    : "";
        } else problem = "missing";
        loaded = true;
    }
    private static File configFile(Context context) {
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        return new File(root, FILE_NAME);
    }
    private static String read(File file) {
        // Zero-length files and files over 64 KiB (65536 bytes) are treated as absent, as is any
        // read error.
        if (file == null || !file.isFile() || file.length() <= 0 || file.length() > 64 * 1024) {
            return "";
        }
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) > 0) bytes.write(buffer, 0, read);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * Unlike read, the asset has no size cap; a missing asset or read error yields "".
     */
    private static String readAsset(Context context) {
        try (InputStream input = context.getAssets().open(ASSET_NAME)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) > 0) bytes.write(buffer, 0, read);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * Failures are swallowed, and load then falls back to parsing the asset directly.
     */
    private static void copyAsset(Context context) {
        String text = readAsset(context);
        if (text.isEmpty()) return;
        File target = configFile(context);
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            try (FileOutputStream output = new FileOutputStream(target)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }
    /**
     * Returns null both for blank text and for text that is not a JSON object.
     */
    private static JSONObject parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            return new JSONObject(text);
        } catch (Exception ignored) {
            return null;
        }
    }
    private static String httpsOnly(String raw) {
        String clean = raw == null ? "" : raw.trim();
        if (!clean.regionMatches(true, 0, "https://", 0, 8)) return "";
        if (clean.length() < 12 || clean.contains(" ") || clean.contains("@")) return "";
        return clean;
    }
}
