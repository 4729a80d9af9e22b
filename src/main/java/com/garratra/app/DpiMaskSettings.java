/*
 * Holds a checked set of packet fragmentation and noise parameters. It is built either from a map
 * of header values or from its own stored JSON. It is turned back into stored JSON, or into the
 * fragment object and the noises array. Every string field passes through packets, range or type,
 * so a missing or malformed value becomes its default. Input that is switched off or cannot be
 * parsed yields disabled(), which still carries the defaults.
 */
package com.garratra.app;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class DpiMaskSettings {
    static final String PACKETS_DEFAULT = "tlshello";
    static final String LENGTH_DEFAULT = "100-200";
    static final String INTERVAL_DEFAULT = "10-20";
    static final String NOISE_TYPE_DEFAULT = "rand";
    static final String NOISE_PACKET_DEFAULT = "10-20";
    static final String NOISE_DELAY_DEFAULT = "10-100";

    /**
     * True when either fragmentation or noise was switched on. The noise field separately decides
     * whether noises() emits an entry.
     */
    final boolean enabled;
    final String packets;
    final String length;
    final String interval;
    final boolean noise;
    final String noiseType;
    final String noisePacket;
    final String noiseDelay;

    private DpiMaskSettings(boolean enabled, String packets, String length, String interval, boolean noise,
                            String noiseType, String noisePacket, String noiseDelay) {
        this.enabled = enabled;
        this.packets = packets;
        this.length = length;
        this.interval = interval;
        this.noise = noise;
        this.noiseType = noiseType;
        this.noisePacket = noisePacket;
        this.noiseDelay = noiseDelay;
    }

    static DpiMaskSettings disabled() {
        return new DpiMaskSettings(false, PACKETS_DEFAULT, LENGTH_DEFAULT, INTERVAL_DEFAULT,
                false, NOISE_TYPE_DEFAULT, NOISE_PACKET_DEFAULT, NOISE_DELAY_DEFAULT);
    }

    static DpiMaskSettings fromHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) return disabled();
        boolean fragment = isOn(value(headers, "fragmentation-enable"));
        boolean noise = isOn(value(headers, "noises-enable"));
        // Noise alone is enough to enable the settings. The fragmentation fields are filled in
        // either way.
        if (!fragment && !noise) return disabled();
        return new DpiMaskSettings(true,
                packets(value(headers, "fragmentation-packets")),
                range(value(headers, "fragmentation-length"), LENGTH_DEFAULT),
                range(value(headers, "fragmentation-interval"), INTERVAL_DEFAULT),
                noise,
                type(value(headers, "noises-type")),
                range(value(headers, "noises-packet"), NOISE_PACKET_DEFAULT),
                range(value(headers, "noises-delay"), NOISE_DELAY_DEFAULT));
    }

    static DpiMaskSettings fromStored(String raw) {
        if (raw == null || raw.trim().isEmpty()) return disabled();
        try {
            JSONObject value = new JSONObject(raw);
            // The stored form has a single enabled flag, so stored JSON with enabled false drops
            // every other value. Noise is then read on its own.
            if (!value.optBoolean("enabled", false)) return disabled();
            return new DpiMaskSettings(true,
                    packets(value.optString("packets", PACKETS_DEFAULT)),
                    range(value.optString("length", LENGTH_DEFAULT), LENGTH_DEFAULT),
                    range(value.optString("interval", INTERVAL_DEFAULT), INTERVAL_DEFAULT),
                    value.optBoolean("noise", false),
                    type(value.optString("noiseType", NOISE_TYPE_DEFAULT)),
                    range(value.optString("noisePacket", NOISE_PACKET_DEFAULT), NOISE_PACKET_DEFAULT),
                    range(value.optString("noiseDelay", NOISE_DELAY_DEFAULT), NOISE_DELAY_DEFAULT));
        } catch (Exception ignored) {
            // Malformed stored JSON counts as no settings instead of propagating.
            return disabled();
        }
    }

    String toJson() {
        try {
            return new JSONObject()
                    .put("enabled", enabled)
                    .put("packets", packets)
                    .put("length", length)
                    .put("interval", interval)
                    .put("noise", noise)
                    .put("noiseType", noiseType)
                    .put("noisePacket", noisePacket)
                    .put("noiseDelay", noiseDelay)
                    .toString();
        } catch (Exception ignored) {
            // An empty result is read back by fromStored as disabled.
            return "";
        }
    }

    JSONObject fragment() {
        try {
            return new JSONObject()
                    .put("packets", packets)
                    .put("length", length)
                    .put("interval", interval);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    JSONArray noises() {
        JSONArray out = new JSONArray();
        // Without noise the array is empty rather than absent, so callers always receive an array.
        if (!noise) return out;
        try {
            out.put(new JSONObject()
                    .put("type", noiseType)
                    .put("packet", noisePacket)
                    .put("delay", noiseDelay));
        } catch (Exception exception) {
            AppLog.write("DpiMaskSettings", "ignored failure: " + exception);
        }
        return out;
    }

    private static String value(Map<String, String> headers, String name) {
        // A missing header reads as an empty string. Names are looked up exactly as given.
        String value = headers.get(name);
        return value == null ? "" : value.trim();
    }

    private static boolean isOn(String value) {
        // Only 1, or true or yes in any letter case, count as on. Empty or anything else is off.
        return "1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    private static String packets(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // For example "TLS " becomes tls, while "udp" or an empty value becomes tlshello.
        if ("tls".equals(value) || "tlshello".equals(value) || "quic".equals(value)) return value;
        return PACKETS_DEFAULT;
    }

    private static String range(String raw, String fallback) {
        String value = raw == null ? "" : raw.trim();
        // Accepts one or two groups of 1 to 4 digits joined by a hyphen. "10-20" and "5" are kept.
        // "10-20000" fails on its five-digit part and returns the fallback, as does "abc".
        if (value.isEmpty() || value.length() > 16 || !value.matches("[0-9]{1,4}(-[0-9]{1,4})?"))
            return fallback;
        return value;
    }

    private static String type(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        // The check runs after lowercasing, so "Rand" becomes rand. "a b" contains a space and
        // falls back to rand.
        if (value.matches("[a-z0-9_-]{1,16}")) return value;
        return NOISE_TYPE_DEFAULT;
    }
}
