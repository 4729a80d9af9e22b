/*
 * Reads the user's release channel from shared preferences and checks an HTTPS JSON manifest for a
 * newer build. check reads the installed version and returns early with available=false when no
 * address is given. Otherwise it calls fetch, which opens the request through openOutsideVpn, then
 * picks the channel entry from the manifest. level, notes, clip and httpsUrl normalize that
 * entry's fields into one result object, whose available flag compares the remote and installed
 * version codes. Any failure that is not a CabinetException is reported as a single OFFLINE error.
 */
package com.garratra.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Проверка обновлений приложения по JSON-манифесту выбранного канала
 * (stable или beta).
 */
final class UpdateChecker {
    private UpdateChecker() {
    }

    /**
     * The two accepted channel values; channel and setChannel map any other string, including null
     * or a different case such as "Beta", to stable.
     */
    static final String CHANNEL_STABLE = "stable";
    static final String CHANNEL_BETA = "beta";
    private static final String PREFS = "garratra_updates";
    private static final String KEY_CHANNEL = "channel";
    private static final int TIMEOUT_MS = 8_000;
    /**
     * Cap on the manifest body, 32768 bytes, enforced while reading in fetch.
     */
    private static final int MAX_BYTES = 32 * 1024;

    /** Канал, выбранный пользователем; по умолчанию stable. */
    static String channel(Context context) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CHANNEL, CHANNEL_STABLE);
        // Normalizing on read means a stored value that is neither exact string still yields
        // stable.
        return CHANNEL_BETA.equals(value) ? CHANNEL_BETA : CHANNEL_STABLE;
    }

    static void setChannel(Context context, String value) {
        String channel = CHANNEL_BETA.equals(value) ? CHANNEL_BETA : CHANNEL_STABLE;
        // apply writes asynchronously, but later channel() reads through the same preferences
        // object see the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_CHANNEL, channel).apply();
    }

    /**
     * Сравнивает манифест выбранного канала по адресу {@code updateUrl} с текущей
     * {@code versionCode}. Пустой адрес означает, что проверка не настроена.
     */
    static JSONObject check(Context context, String updateUrl) throws CabinetException {
        // Null is treated as an empty address, which the code below reports as "configured":
        // false.
        String address = updateUrl == null ? "" : updateUrl.trim();
        JSONObject result = new JSONObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 the long version code is read and narrowed to int; older releases use
            // the int field.
            int current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) info.getLongVersionCode() : info.versionCode;
            result.put("currentVersionCode", current);
            result.put("currentVersionName", info.versionName == null ? "" : info.versionName);
            boolean configured = !address.isEmpty();
            result.put("configured", configured);
            result.put("selfUpdate", RuntimeConfig.selfUpdate(context));
            if (!configured) {
                result.put("available", false);
                // This early result carries no channel, versionCode or URL keys, so callers must
                // check "configured" before reading them.
                return result;
            }

            // A CabinetException from fetch, such as a non-https address or an oversized body,
            // passes through the first catch below unchanged.
            JSONObject manifest = fetch(context, address);
            // Карта channels необязательна; плоский формат манифеста остаётся
            // запасным, как и канал stable при отсутствии выбранного.
            String channel = channel(context);
            JSONObject entry = manifest;
            JSONObject channels = manifest.optJSONObject("channels");
            if (channels != null) {
                JSONObject forChannel = channels.optJSONObject(channel);
                JSONObject stable = channels.optJSONObject(CHANNEL_STABLE);
                // Example: with channel beta and a "channels" map holding only "stable", the
                // stable entry is used; with neither key present, the flat top-level manifest is
                // used.
                entry = forChannel != null ? forChannel
                        : (stable != null ? stable : manifest);
            }
            // The selected channel is reported even when the entry came from a fallback.
            result.put("channel", channel);

            // A missing or non-numeric versionCode reads as 0, so no update is offered for any
            // non-negative installed code.
            int remote = entry.optInt("versionCode", 0);
            result.put("versionCode", remote);
            result.put("versionName", entry.optString("versionName", ""));
            result.put("apkUrl", httpsUrl(entry.optString("apkUrl", "")));
            // Only storeUrl falls back to the top-level manifest value when the entry lacks it;
            // apkUrl does not.
            result.put("storeUrl", httpsUrl(entry.optString("storeUrl", manifest.optString("storeUrl", ""))));
            result.put("notes", notes(entry));
            result.put("level", level(entry));
            result.put("canInstall", AppUpdater.canInstall(context));
            // Example: remote 42 against current 41 gives true; equal codes give false.
            result.put("available", remote > current);
            return result;
        } catch (CabinetException e) {
            throw e;
        } catch (Exception e) {
            // Package lookup errors, I/O errors and malformed JSON all end here, and the cause is
            // not attached.
            throw new CabinetException("OFFLINE", "Не удалось проверить обновление");
        }
    }

    /**
     * GET HTTPS-манифеста: redirect запрещён, размер ответа ограничен
     * {@link #MAX_BYTES}.
     */
    private static JSONObject fetch(Context context, String address) throws Exception {
        if (!address.regionMatches(true, 0, "https://", 0, 8)) {
            throw new CabinetException("VALIDATION_ERROR",
                    "Адрес обновлений должен начинаться с https://");
        }
        // The cast relies on the https prefix checked above.
        HttpsURLConnection connection = (HttpsURLConnection) openOutsideVpn(context, new URL(address));
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // With redirects off, a 3xx answer is returned as-is and fails the 2xx test below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "GarraTra-Android");

        // This block disconnects on its own because the finally further down only guards the body
        // read.
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new CabinetException("SERVER_UNAVAILABLE", "Сервер обновлений ответил " + responseCode);
            }
        } catch (Exception error) {
            connection.disconnect();
            throw error;
        }
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int total = 0;
            int read;
            // The loop ends when read returns -1; data is streamed in 4096-byte chunks.
            while ((read = input.read(chunk)) > 0) {
                total += read;
                // The running total is tested before writing, so a body of 32768 bytes is accepted
                // and one of 32769 is rejected without buffering the excess.
                if (total > MAX_BYTES) {
                    throw new CabinetException("VALIDATION_ERROR", "Слишком большой ответ сервера обновлений");
                }
                buffer.write(chunk, 0, read);
            }
            // Bytes are decoded as UTF-8; a body that is not a JSON object throws here and becomes
            // OFFLINE in check.
            return new JSONObject(new String(buffer.toByteArray(), "UTF-8"));
        } finally {
            // Runs after try-with-resources has closed the stream, releasing the connection on
            // success and on failure.
            connection.disconnect();
        }
    }

    /**
     * Открывает подключение через первую сеть с доступом в интернет, которая
     * не является VPN; если такой нет или привязка не удалась — через сеть
     * по умолчанию.
     */
    static URLConnection openOutsideVpn(Context context, URL url) throws Exception {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Networks are visited in the order the system returns them, and the first non-VPN
                // network with internet capability wins.
                for (Network network : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        continue;
                    }
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        continue;
                    }
                    // Only this connection is bound to the chosen network; the rest of the process
                    // keeps its default routing.
                    return network.openConnection(url);
                }
            }
        } catch (Exception ignored) {
            // Дефолтная сеть ниже.
        }
        // Reached when there is no ConnectivityManager, no suitable network, or any exception
        // while searching.
        return url.openConnection();
    }

    private static String level(JSONObject entry) {
        // Example: " Critical " becomes "critical"; a value such as "urgent" falls through to
        // minor.
        String value = entry.optString("level", "").trim().toLowerCase(Locale.ROOT);
        // Неизвестное значение считается minor.
        return "critical".equals(value) || "important".equals(value) || "minor".equals(value)
                ? value : "minor";
    }

    /**
     * Нормализует заметки выпуска: массив объектов или строк либо текст
     * построчно; не более 12 непустых заметок, строки без уровня — info.
     */
    private static JSONArray notes(JSONObject entry) {
        JSONArray out = new JSONArray();
        Object raw = entry.opt("notes");
        try {
            if (raw instanceof JSONArray) {
                JSONArray notes = (JSONArray) raw;
                // The limit counts only kept notes, so an array with a blank item first can still
                // yield 12 non-blank notes.
                for (int i = 0; i < notes.length() && out.length() < 12; i++) {
                    Object item = notes.opt(i);
                    JSONObject note = new JSONObject();
                    if (item instanceof JSONObject) {
                        JSONObject object = (JSONObject) item;
                        note.put("level", noteLevel(object.optString("level", "")));
                        note.put("text", clip(object.optString("text", "")));
                    } else {
                        note.put("level", "info");
                        note.put("text", clip(notes.optString(i, "")));
                    }
                    // Items whose text is empty after trimming are dropped.
                    if (!note.optString("text", "").isEmpty()) out.put(note);
                }
            } else if (raw instanceof String) {
                // Lines are split on \n only; a trailing \r is removed by the trim in clip.
                for (String line : ((String) raw).split("\n")) {
                    String text = clip(line);
                    // After 12 notes, the loop keeps running but adds nothing.
                    if (!text.isEmpty() && out.length() < 12) {
                        out.put(new JSONObject().put("level", "info").put("text", text));
                    }
                }
            }
        } catch (Exception e) {
            // On an error the notes collected so far are still returned.
            AppLog.write("UpdateChecker", "ignored failure: " + e);
        }
        return out;
    }

    private static String noteLevel(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Note levels differ from release levels: fix and feature are kept as well, and anything
        // unknown becomes info.
        return "critical".equals(normalized) || "important".equals(normalized)
                || "fix".equals(normalized) || "feature".equals(normalized)
                ? normalized : "info";
    }

    private static String clip(String value) {
        String text = value == null ? "" : value.trim();
        // Example: a 250-character note keeps its first 200 characters after trimming.
        return text.length() > 200 ? text.substring(0, 200) : text;
    }

    private static String httpsUrl(String value) {
        String url = value == null ? "" : value.trim();
        if (!url.regionMatches(true, 0, "https://", 0, 8) || url.length() < 12
                || url.contains(" ") || url.contains("@")) {
            return "";
        }
        return url;
    }
}
