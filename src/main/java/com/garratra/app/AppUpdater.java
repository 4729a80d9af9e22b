/*
 * Downloads an app update over https into the cache on a background thread. It then checks that
 * the file has this app's package name, a version code at least the requested minimum and the same
 * first signing certificate as the installed app, and hands it to the system package installer.
 * Progress and outcome live in static volatile fields that status reports as JSON: the state word,
 * byte counts, error text and the ready file. start sets these fields under a lock, and the
 * download thread updates them. Callers start a download, poll status until the state is "ready",
 * then call install; deleteDownloaded resets to idle, and cleanup prunes the cache folder on each
 * status and start call.
 */
package com.garratra.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Cap of 200 MiB (209,715,200 bytes). It is checked against the declared length and again
     * against the running byte count, so a server that omits or understates Content-Length is
     * still cut off.
     */
    private static final long MAX_BYTES = 200L * 1024L * 1024L;
    /**
     * Applied to both connect and read, so a stalled transfer fails after 20 seconds without data
     * instead of blocking the thread.
     */
    private static final int TIMEOUT_MS = 20_000;
    /**
     * Guards only the check-and-set of running in start; the download thread clears running and
     * writes the other fields without it, relying on volatile visibility.
     */
    private static final Object LOCK = new Object();
    private static volatile boolean running;
    /**
     * Holds one of "idle", "downloading", "ready" or "error".
     */
    private static volatile String state = "idle";
    private static volatile long downloaded;
    private static volatile long total;
    private static volatile String error = "";
    /**
     * Set only after a download passes verify; start and deleteDownloaded clear it.
     */
    private static volatile File apk;

    private AppUpdater() {}

    static boolean selfUpdateAllowed(Context context) { return RuntimeConfig.selfUpdate(context); }
    /**
     * Before Android 8.0 there is no per-app install permission, so the answer is true; from 8.0
     * on it follows the user's setting for this app.
     */
    static boolean canInstall(Context context) {
        if (context == null) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Each call also prunes the update folder first. A JSON failure is logged, and the partly
     * filled object is still returned.
     */
    static JSONObject status(Context context) {
        cleanup(context);
        JSONObject out = new JSONObject();
        try {
            out.put("state", state).put("downloaded", downloaded).put("total", total)
               .put("error", error).put("canInstall", canInstall(context))
               .put("selfUpdate", RuntimeConfig.selfUpdate(context))
               .put("ready", apk != null && apk.isFile())
               .put("fileSize", apk != null && apk.isFile() ? apk.length() : 0L);
        } catch (Exception e) {
            AppLog.write("AppUpdater", "ignored failure: " + e);
        }
        return out;
    }

    static JSONObject start(Context context, String rawUrl, int minVersion) throws CabinetException {
        if (context == null) throw new CabinetException("UNKNOWN", "Обновление недоступно");
        if (!RuntimeConfig.selfUpdate(context)) throw new CabinetException("VALIDATION_ERROR", "Эта сборка обновляется через магазин приложений");
        if (rawUrl == null || !rawUrl.regionMatches(true, 0, "https://", 0, 8)) throw new CabinetException("VALIDATION_ERROR", "Ссылка на обновление должна быть https");
        cleanup(context);
        synchronized (LOCK) {
            if (running) return status(context);
            // The download writes over the ready file, so that file stops counting as ready now.
            running = true; state = "downloading"; apk = null; downloaded = 0; total = 0; error = "";
        }
        // The thread gets the application context so it does not keep a shorter-lived caller
        // context alive.
        Context appContext = context.getApplicationContext();
        new Thread(() -> download(appContext, rawUrl, minVersion), "foxly-update").start();
        return status(context);
    }

    private static void download(Context context, String rawUrl, int minVersion) {
        // Fixed path, so each download overwrites the previous file in place.
        File target = new File(context.getCacheDir(), "updates/garratra-update.apk");
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IllegalStateException("no cache dir");
            HttpsURLConnection conn = (HttpsURLConnection) UpdateChecker.openOutsideVpn(context, new URL(rawUrl));
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "GarraTra-Android");
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) { conn.disconnect(); throw new IllegalStateException("HTTP " + code); }
            long length = conn.getContentLengthLong();
            if (length > MAX_BYTES) { conn.disconnect(); throw new IllegalStateException("file too large"); }
            // getContentLengthLong gives -1 when the length is unknown; that is clamped to 0, so
            // status then shows total 0 while downloaded rises.
            total = Math.max(0, length);
            long sum = 0;
            try (InputStream input = conn.getInputStream(); OutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024]; int read;
                while ((read = input.read(buffer)) > 0) {
                    // With no declared length, a read that takes sum from 209,700,000 to
                    // 209,765,536 throws here before those bytes are written.
                    sum += read; if (sum > MAX_BYTES) throw new IllegalStateException("file too large");
                    output.write(buffer, 0, read); downloaded = sum;
                }
            } finally { conn.disconnect(); }
            // A file that fails the check is removed, so it can never become the ready file.
            if (!verify(context, target, minVersion)) { target.delete(); throw new IllegalStateException("signature or version mismatch"); }
            apk = target; state = "ready";
        } catch (Exception failure) {
            // Any failure lands here with its message as the error text. The finally clears
            // running in every outcome, so start can run again.
            state = "error";
            error = failure.getMessage() == null ? "download failed" : failure.getMessage();
            AppLog.write(context, "update", "download failed: " + error);
        } finally { running = false; }
    }

    /**
     * Reads the archive with the signing flag suited to the API level. Example: with minVersion
     * 42, an archive whose version code is 41 returns false. Any exception also returns false.
     */
    private static boolean verify(Context context, File file, int minVersion) {
        try {
            PackageManager pm = context.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo update = pm.getPackageArchiveInfo(file.getAbsolutePath(), flags);
            if (update == null || !context.getPackageName().equals(update.packageName)) return false;
            int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) update.getLongVersionCode() : update.versionCode;
            if (code < minVersion) return false;
            byte[] updateCert = certificate(update);
            byte[] installed = certificate(pm.getPackageInfo(context.getPackageName(), flags));
            return updateCert != null && installed != null && Arrays.equals(updateCert, installed);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Only the first signer is compared. A missing signer or an exception yields null, which makes
     * verify fail.
     */
    private static byte[] certificate(PackageInfo info) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (info.signingInfo == null) return null;
                Signature[] signatures = info.signingInfo.getApkContentsSigners();
                return signatures.length > 0 ? signatures[0].toByteArray() : null;
            }
            return info.signatures != null && info.signatures.length > 0 ? info.signatures[0].toByteArray() : null;
        } catch (Exception ignored) { return null; }
    }

    // Removes expired or orphaned update files, never the ready update.
    static void cleanup(Context context) {
        if (context == null) return;
        File directory = new File(context.getCacheDir(), "updates");
        File[] files = directory.listFiles();
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (!file.isFile()) continue;
            // Seven days is 604,800,000 ms.
            boolean expired = now - file.lastModified() > 7L * 86_400_000L;
            boolean activeReady = file.equals(apk) && apk != null && apk.isFile();
            // Deletes files older than seven days, and also any file other than the ready one when
            // no download runs; the next line spares the ready file even when it is expired.
            // Example: a three-day-old leftover with apk null is deleted when idle but kept while
            // a download is running.
            if (expired || (!activeReady && !running)) {
                if (activeReady) continue;
                file.delete();
            }
        }
    }

    static void deleteDownloaded() {
        // The reference is cleared before the delete, so status stops reporting ready at once.
        File target = apk; apk = null;
        if (target != null && target.isFile()) target.delete();
        state = "idle"; downloaded = 0; total = 0;
    }

    /**
     * Streams the ready file into a full-install session for this package and commits it. The call
     * returns right after the commit; the install outcome arrives later as a broadcast to
     * UpdateInstallReceiver.
     */
    static JSONObject install(Context context) throws CabinetException {
        if (context == null || apk == null || !apk.isFile()) throw new CabinetException("VALIDATION_ERROR", "Файл обновления не готов");
        if (!canInstall(context)) throw new CabinetException("VALIDATION_ERROR", "Разрешите установку из этого источника в настройках Android");
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            // The file length is passed as the size hint, and fsync makes the written bytes
            // durable before the commit.
            try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[64 * 1024]; int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                session.fsync(output);
            }
            // Android 12 and later need an explicit mutability flag. The installer adds its status
            // extras to this intent, so it must be mutable. Using sessionId as the request code
            // keeps each session's PendingIntent separate.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(context, UpdateInstallReceiver.class).setAction("com.garratra.app.update.RESULT"), flags);
            session.commit(pending.getIntentSender());
            session.close();
            return status(context);
        } catch (Exception error) {
            // A session that failed on its way to the commit is abandoned, so no staged data stays.
            if (session != null) { try { session.abandon(); session.close(); } catch (Exception ignored) { } }
            throw new CabinetException("UNKNOWN", "Не удалось запустить установку: " + error.getMessage());
        }
    }

    /**
     * On 8.0 and later opens this app's "install unknown apps" page; older versions get the
     * security settings screen. Failures such as no matching activity are logged and ignored.
     */
    static void openInstallSettings(Context context) {
        try {
            Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES : Settings.ACTION_SECURITY_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.write("AppUpdater", "ignored failure: " + e);
        }
    }
}
