/*
 * Cleans and interprets subscription response headers. filter keeps only listed keys, lowercased,
 * with whitespace collapsed and length limits applied. The getters read a header map through pick,
 * decode optional base64 text, and turn values into flags, an update interval, a title, an https
 * support link and traffic and expiry figures, giving empty strings, false or zero for malformed
 * values.
 */
package com.garratra.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class SubscriptionHeaders {
    private static final int MAX_TEXT = 300;
    /**
     * Only the per-app proxy list may be this long; any other value is cut at MAX_TEXT.
     */
    private static final int MAX_APP_LIST = 64 * 1024;

    private static final String[] ALLOWED = {
        "announce", "announce-url", "profile-title", "profile-update-interval",
        "subscription-userinfo", "subscription-refill-date", "support-url",
        "x-hwid-active", "x-hwid-limit", "x-hwid-not-supported", "x-hwid-max-devices-reached",
        "per-app-proxy-enable", "per-app-proxy-mode", "per-app-proxy-list",
        "fragmentation-enable", "fragmentation-packets", "fragmentation-length", "fragmentation-interval",
        "noises-enable", "noises-type", "noises-packet", "noises-delay"
    };

    private SubscriptionHeaders() {}

    static Map<String, String> filter(Map<String, String> raw) {
        // LinkedHashMap keeps input order; two raw keys that lowercase to the same name leave the
        // later value.
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null) return result;
        for (Map.Entry<String, String> entry : raw.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            String key = entry.getKey().toLowerCase(Locale.ROOT).trim();
            if (key.isEmpty() || !isAllowed(key)) continue;
            // Every whitespace run, newlines included, becomes one space before the length check.
            String value = entry.getValue().replaceAll("\\s+", " ").trim();
            if (value.isEmpty()) continue;
            int limit = "per-app-proxy-list".equals(key) ? MAX_APP_LIST : MAX_TEXT;
            // An over-long app list is dropped rather than truncated, while other values are cut
            // to 300 chars.
            if ("per-app-proxy-list".equals(key) && value.length() > limit) continue;
            if (value.length() > limit) value = value.substring(0, limit);
            result.put(key, value);
        }
        return result;
    }

    private static boolean isAllowed(String key) {
        for (String allowed : ALLOWED) if (allowed.equals(key)) return true;
        return false;
    }

    static String decodeText(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        // Only a "base64:" prefix, in any case, triggers decoding; other text comes back trimmed.
        // URL-safe '-' and '_' are mapped to '+' and '/' first.
        if (!trimmed.regionMatches(true, 0, "base64:", 0, 7)) return trimmed;
        String encoded = trimmed.substring(7).trim().replace('-', '+').replace('_', '/');
        try {
            byte[] bytes = decodeBase64(encoded);
            return new String(bytes, StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            // Invalid base64 yields "" rather than the raw text.
            return "";
        }
    }

    /**
     * Stops at the first '=', rejects any other non-alphabet char including whitespace, and drops
     * leftover bits short of a byte. For "TWE=": T=19 and W=22 give 12 bits and write 77 ('M');
     * E=4 adds 6 and writes 97 ('a'), so the result is "Ma". Bits pushed past the int's top never
     * matter, since only the low bits+8 are read.
     */
    static byte[] decodeBase64(String input) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '=') break;
            int value = base64Digit(c);
            if (value < 0) throw new IllegalArgumentException("invalid base64");
            buffer = (buffer << 6) | value;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    private static int base64Digit(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    static String announceText(Map<String, String> headers) {
        String value = decodeText(pick(headers, "announce"));
        if (value.isEmpty()) return "";
        // Removes six-hex-digit color codes such as "#FF8800" and collapses whitespace before the
        // 300-char cap.
        value = value.replaceAll("#[0-9a-fA-F]{6}", "").replaceAll("\\s+", " ").trim();
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    static boolean deviceLimitReached(Map<String, String> headers) {
        return isTrue(pick(headers, "x-hwid-max-devices-reached"));
    }

    static boolean hwidNotSupported(Map<String, String> headers) {
        return isTrue(pick(headers, "x-hwid-not-supported"));
    }

    static boolean hwidEnforced(Map<String, String> headers) {
        return isTrue(pick(headers, "x-hwid-limit")) || isTrue(pick(headers, "x-hwid-active"));
    }

    /**
     * Tries the exact key first, then a case-insensitive scan, so maps keeping original header
     * casing still work; an empty exact value also falls through to the scan.
     */
    static String pick(Map<String, String> headers, String wantedKey) {
        if (headers == null || wantedKey == null) return "";
        String direct = headers.get(wantedKey);
        if (direct != null && !direct.isEmpty()) return direct;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(wantedKey)) {
                return entry.getValue() == null ? "" : entry.getValue();
            }
        }
        return "";
    }

    private static boolean isTrue(String value) {
        // Only "true" in any case counts; "1" or "yes" read as false.
        return "true".equalsIgnoreCase(value == null ? "" : value.trim());
    }

    static final class Userinfo {
        long downloadBytes;
        long totalBytes;
        long expireUnix;

        /**
         * Zero or negative values mean no traffic cap and no expiry.
         */
        boolean unlimited() { return totalBytes <= 0; }
        boolean perpetual() { return expireUnix <= 0; }
    }

    /**
     * Splits on ';' into key=value pairs; pairs with nothing before '=' or with unknown keys are
     * skipped, and unparsable numbers become 0. "download=5; total=100; expire=x" gives
     * downloadBytes 5, totalBytes 100, expireUnix 0.
     */
    static Userinfo userinfo(Map<String, String> headers) {
        Userinfo out = new Userinfo();
        String raw = pick(headers, "subscription-userinfo");
        if (raw.isEmpty()) return out;
        for (String part : raw.split(";")) {
            int separator = part.indexOf('=');
            if (separator <= 0) continue;
            String key = part.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            long value = parseLong(part.substring(separator + 1).trim());
            if ("download".equals(key)) out.downloadBytes = value;
            else if ("total".equals(key)) out.totalBytes = value;
            else if ("expire".equals(key)) out.expireUnix = value;
        }
        return out;
    }

    static int updateIntervalHours(Map<String, String> headers) {
        long value = parseLong(pick(headers, "profile-update-interval"));
        // Accepts 1 to 720 hours; anything else, unparsable text included, gives 0.
        return value <= 0 || value > 720 ? 0 : (int) value;
    }

    static String profileTitle(Map<String, String> headers) {
        String value = decodeText(pick(headers, "profile-title"));
        return value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
    }

    static String supportUrl(Map<String, String> headers) {
        return safeHttps(pick(headers, "support-url"));
    }

    private static String safeHttps(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.startsWith("https://") ? trimmed : "";
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
