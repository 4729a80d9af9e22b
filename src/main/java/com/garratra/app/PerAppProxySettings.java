/*
 * Holds per-app VPN routing settings, a mode plus a list of Android package names, built from
 * response headers or from a stored JSON payload and written back with toJson. fromHeaders reads
 * three headers case-insensitively; the list header holds either the list itself or an https URL
 * to fetch, and either text may carry base64 and gzip prefixes before it is split and validated.
 * Malformed input at any step ends in a CabinetException with code SUBSCRIPTION_UNAVAILABLE, so no
 * partial settings are returned. Instances are immutable, and toJson writes the format fromStored
 * reads.
 */
package com.garratra.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class PerAppProxySettings {

    /**
     * Instances in DISABLED mode always carry an empty list, since every path that yields DISABLED
     * goes through disabled().
     */
    enum Mode { DISABLED, BYPASS, PROXY }

    /**
     * At most 256 distinct packages; 64 KiB limits the downloaded body and the gunzipped output,
     * and in parsePackages it is compared with a char count.
     */
    private static final int MAX_PACKAGES = 256;
    private static final int MAX_LIST_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    final Mode mode;
    final List<String> packages;

    private PerAppProxySettings(Mode mode, List<String> packages) {
        this.mode = mode;
        // Copied and wrapped, so neither the caller's list nor later code can change packages.
        this.packages = Collections.unmodifiableList(new ArrayList<>(packages));
    }

    static PerAppProxySettings disabled() {
        return new PerAppProxySettings(Mode.DISABLED, Collections.emptyList());
    }

    static PerAppProxySettings fromHeaders(Map<String, String> headers) throws CabinetException {
        // A missing, empty or "0" enable header disables without error; only exactly "1"
        // continues, and any other value such as "true" throws.
        if (headers == null || headers.isEmpty()) return disabled();

        String enabled = value(headers, "per-app-proxy-enable");
        if (enabled.isEmpty()) {
            return disabled();
        }
        if ("0".equals(enabled)) {
            return disabled();
        }
        if (!"1".equals(enabled)) {
            throw invalidSettings();
        }

        // Mode matching ignores case, so "Proxy" works; an empty or unknown mode throws once
        // enabled.
        String modeRaw = value(headers, "per-app-proxy-mode").toLowerCase(Locale.ROOT);
        Mode mode;
        if ("bypass".equals(modeRaw)) {
            mode = Mode.BYPASS;
        } else if ("proxy".equals(modeRaw)) {
            mode = Mode.PROXY;
        } else {
            throw invalidSettings();
        }

        String rawList = value(headers, "per-app-proxy-list");
        if (rawList.isEmpty()) {
            throw invalidSettings();
        }
        String listText = rawList.regionMatches(true, 0, "https://", 0, 8)
                ? downloadList(rawList) : rawList;
        // Order is fetch when a URL is given, strip encoding prefixes, then split and validate, so
        // a downloaded body may itself be base64 or gzip.
        return new PerAppProxySettings(mode, parsePackages(decodeList(listText)));
    }

    static PerAppProxySettings fromStored(String payload) throws CabinetException {
        // A blank stored payload reads as disabled rather than as an error.
        if (payload == null || payload.trim().isEmpty()) return disabled();
        try {
            JSONObject object = new JSONObject(payload);
            String modeRaw = object.optString("mode", "");
            Mode mode;
            if ("disabled".equals(modeRaw)) {
                mode = Mode.DISABLED;
            } else if ("bypass".equals(modeRaw)) {
                mode = Mode.BYPASS;
            } else if ("proxy".equals(modeRaw)) {
                mode = Mode.PROXY;
            } else {
                throw invalidSettings();
            }
            JSONArray array = object.optJSONArray("packages");
            List<String> packages = new ArrayList<>();
            if (array != null) {
                for (int index = 0; index < array.length(); index++) {
                    // Any entry that is not a valid package name fails the whole load; repeats are
                    // dropped, keeping first-seen order.
                    String packageName = array.optString(index, "");
                    if (!isPackageName(packageName)) {
                        throw invalidSettings();
                    }
                    if (!packages.contains(packageName)) {
                        packages.add(packageName);
                    }
                }
            }
            // An enabled mode with no packages is rejected, matching fromHeaders, where
            // parsePackages throws on an empty list.
            if (mode != Mode.DISABLED && packages.isEmpty()) {
                throw invalidSettings();
            }
            return mode == Mode.DISABLED ? disabled() : new PerAppProxySettings(mode, packages);
        } catch (Exception ignored) {
            throw invalidSettings();
        }
    }

    String toJson() {
        JSONArray array = new JSONArray();
        for (String packageName : packages) array.put(packageName);
        JSONObject object = new JSONObject();
        try {
            // Writes the lowercase mode names that fromStored accepts.
            object.put("mode", mode == Mode.BYPASS ? "bypass"
                    : mode == Mode.PROXY ? "proxy" : "disabled");
            object.put("packages", array);
        } catch (Exception ignored) {
        }
        return object.toString();
    }

    private static String value(Map<String, String> headers, String name) {
        // Linear scan with equalsIgnoreCase so the header name matches in any case; the first
        // match wins and a null value reads as empty.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue() != null ? entry.getValue().trim() : "";
            }
        }
        return "";
    }

    private static List<String> parsePackages(String rawList) throws CabinetException {
        if (rawList == null || rawList.trim().isEmpty() || rawList.length() > MAX_LIST_BYTES) {
            throw invalidSettings();
        }
        Set<String> packages = new LinkedHashSet<>();
        // Commas, whitespace or both separate names; for example "a.b, c.d\nc.d" yields [a.b,
        // c.d], and the empty token from a leading separator is skipped.
        for (String token : rawList.split("[,\\s]+")) {
            String value = token.trim();
            if (value.isEmpty()) continue;
            if (!isPackageName(value)) throw invalidSettings();
            packages.add(value);
            // Checked after each add, so the 257th distinct name throws while repeats don't count.
            if (packages.size() > MAX_PACKAGES) throw invalidSettings();
        }
        if (packages.isEmpty()) throw invalidSettings();
        return new ArrayList<>(packages);
    }

    // Strips optional "base64:" and "gzip:" prefixes in any order, then decodes accordingly.
    private static String decodeList(String raw) throws CabinetException {
        try {
            String value = raw == null ? "" : raw.trim();
            boolean encoded = false;
            boolean compressed = false;
            while (true) {
                // Each prefix is taken at most once, so "gzip:base64:data" and "base64:gzip:data"
                // both mean base64 then gunzip, while in "base64:base64:data" the second prefix
                // stays in the data.
                if (!encoded && value.regionMatches(true, 0, "base64:", 0, 7)) {
                    encoded = true;
                    value = value.substring(7).trim();
                } else if (!compressed && value.regionMatches(true, 0, "gzip:", 0, 5)) {
                    compressed = true;
                    value = value.substring(5).trim();
                } else {
                    break;
                }
            }
            // With neither prefix the text is returned unchanged.
            if (!encoded && !compressed) return value;
            // URL-safe '-' and '_' are mapped to '+' and '/' first; a gzip prefix alone still goes
            // through base64 decoding.
            byte[] bytes = SubscriptionHeaders.decodeBase64(value.replace('-', '+').replace('_', '/'));
            if (!compressed) return new String(bytes, StandardCharsets.UTF_8);
            try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The limit is on decompressed size, so a small payload that expands past 64
                    // KiB is rejected while reading.
                    if (output.size() + read > MAX_LIST_BYTES) throw invalidSettings();
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (CabinetException error) {
            throw error;
        } catch (IOException | IllegalArgumentException ignored) {
            throw invalidSettings();
        }
    }

    private static boolean isPackageName(String value) {
        return value != null
                && value.length() <= 255
                && value.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+");
    }

    // Follows redirects manually so every hop is re-validated as a public HTTPS URL.
    private static String downloadList(String rawUrl) throws CabinetException {
        String url = rawUrl;
        // Allows up to four requests, the original plus three redirects; a redirect answer on the
        // fourth request throws.
        for (int redirect = 0; redirect <= 3; redirect++) {
            // Validation runs before every request, redirect targets included.
            URL target = validatePublicHttpsUrl(url);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || redirect == 3) throw invalidSettings();
                    // A relative Location value is resolved against the current URL.
                    url = target.toURI().resolve(location).toString();
                    continue;
                }
                // A declared Content-Length over the limit fails before reading; an unknown length
                // (-1) passes and the read loop enforces the limit.
                if (code < 200 || code >= 300
                        || connection.getContentLength() > MAX_LIST_BYTES) {
                    throw invalidSettings();
                }
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (output.size() + read > MAX_LIST_BYTES) throw invalidSettings();
                        output.write(buffer, 0, read);
                    }
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
            } catch (CabinetException error) {
                throw error;
            } catch (Exception ignored) {
                // Network and other failures keep the same code but carry a Russian message about
                // failing to load the app list, unlike invalidSettings.
                throw new CabinetException("SUBSCRIPTION_UNAVAILABLE",
                        "Не удалось загрузить список приложений из подписки");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        throw invalidSettings();
    }

    private static URL validatePublicHttpsUrl(String rawUrl) throws CabinetException {
        try {
            URI uri = new URI(rawUrl);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || host.equalsIgnoreCase("localhost") || host.indexOf(':') >= 0
                    || host.matches("[0-9.]+")) {
                throw invalidSettings();
            }
            // Every resolved address is checked, so a name resolving to any wildcard, loopback,
            // link-local, site-local or multicast address is refused.
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                        || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                        || address.isMulticastAddress()) {
                    throw invalidSettings();
                }
            }
            return uri.toURL();
        } catch (CabinetException error) {
            throw error;
        } catch (Exception ignored) {
            throw invalidSettings();
        }
    }

    /**
     * Returns a new exception for the caller to throw, with a Russian message about incorrect VPN
     * app settings.
     */
    private static CabinetException invalidSettings() {
        return new CabinetException("SUBSCRIPTION_UNAVAILABLE",
                "В подписке указаны некорректные настройки VPN-приложений");
    }
}
