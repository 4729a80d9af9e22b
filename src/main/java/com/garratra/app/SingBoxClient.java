/*
 * Starts and stops the sing-box host service through intents, and learns the start result by
 * polling the status file the service writes under the app's files directory. start deletes the
 * old status, sends the config and reads the file until it begins with "ready" or "error" or the
 * deadline passes; on timeout it also sends a stop.
 */
package com.garratra.app;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

final class SingBoxClient {
    private SingBoxClient() {}

    static boolean start(Context context, String configJson, long timeoutMs) {
        if (context == null || configJson == null || configJson.isEmpty()) return false;
        File status = statusFile(context);
        // Removing the previous run's status keeps a leftover "ready" from being taken as this
        // start's result.
        status.delete();
        try {
            Intent intent = new Intent(context, SingBoxHostService.class)
                .setAction(SingBoxHostService.ACTION_START)
                .putExtra(SingBoxHostService.EXTRA_CONFIG, configJson);
            context.startService(intent);
        } catch (Exception e) {
            AppLog.write(context, "singbox", "start failed: " + e.getMessage());
            return false;
        }

        // The wait is never shorter than three seconds: a timeoutMs of 1000 still gives a 3000 ms
        // deadline.
        long deadline = System.currentTimeMillis() + Math.max(3_000L, timeoutMs);
        while (System.currentTimeMillis() < deadline) {
            // A missing or empty file reads as "", so the loop keeps waiting while the service has
            // not written yet or still shows "starting".
            String value = read(status);
            if (value.startsWith("ready")) return true;
            if (value.startsWith("error")) {
                AppLog.write(context, "singbox", value);
                return false;
            }
            try {
                Thread.sleep(120L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        AppLog.write(context, "singbox", "core start timed out");
        // Sends a stop so a core that becomes ready after the deadline does not keep running.
        stop(context);
        return false;
    }

    static void stop(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, SingBoxHostService.class)
                .setAction(SingBoxHostService.ACTION_STOP);
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    static File statusFile(Context context) {
        // Must match the directory and name SingBoxHostService.writeStatus writes to.
        return new File(new File(context.getFilesDir(), "singbox"), SingBoxHostService.STATUS_FILE);
    }

    static String read(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads one chunk of at most 256 bytes; anything longer is cut off, and any read error
            // gives "".
            byte[] buffer = new byte[256];
            int n = in.read(buffer);
            return n <= 0 ? "" : new String(buffer, 0, n, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }
}
