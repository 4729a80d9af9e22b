/*
 * Reads and writes the tunnel's user settings in a private SharedPreferences file and normalises
 * values on both paths. Getters fall back to defaults and replace unknown mode strings or
 * out-of-range numbers with allowed values, so a stale or edited file still yields valid settings.
 * update accepts a partial JSON object, validates or cleans each present key, and commits the
 * batch with one apply, while toJson assembles the full current view from the getters. The
 * subscription per-app object and the update channel live outside this file: the first is a plain
 * field set by callers, the second is handled by UpdateChecker.
 */
package com.garratra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TunnelSettings {
    /**
     * MTU bounds apply on read and on write; a stored 1000 reads as 1280, and 12000 reads as 9000.
     */
    static final int MIN_MTU = 1280;
    static final int MAX_MTU = 9000;
    static final String DNS_SYSTEM = "system";
    static final String DNS_CUSTOM = "custom";
    static final String DNS_DOH = "doh";
    static final String IP_AUTO = "auto";
    static final String IP_V4 = "ipv4";
    static final String IP_V6 = "ipv6";
    static final String PER_APP_AUTO = "auto";
    static final String PER_APP_ONLY = "only";
    static final String PER_APP_EXCLUDE = "exclude";
    static final String PER_APP_OFF = "off";
    // Режим per-app, заданный заголовками подписки.
    static final String PER_APP_SUBSCRIPTION = "subscription";

    /**
     * Every getter reads from this file name, so changing it returns each saved setting to its
     * default.
     */
    private static final String PREFS = "garratra_settings_v1";
    private final Context context;
    private final SharedPreferences prefs;

    // Per-app из заголовков подписки; задаётся извне, в prefs не сохраняется.
    JSONObject subscriptionPerApp;

    TunnelSettings(Context context) {
        // Keeping the application context avoids holding on to a shorter-lived context passed in
        // by the caller.
        this.context = context.getApplicationContext();
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The default 1500 lies inside the range, so clamp only changes out-of-range stored values.
     */
    int mtu() { return clamp(prefs.getInt("mtu", 1500), MIN_MTU, MAX_MTU); }
    String dnsMode() {
        String value = prefs.getString("dnsMode", DNS_SYSTEM);
        // Any value other than custom or doh, including null, reads as system.
        return DNS_CUSTOM.equals(value) || DNS_DOH.equals(value) ? value : DNS_SYSTEM;
    }
    String dnsAddress() {
        String value = prefs.getString("dnsAddress", "1.1.1.1");
        // Blank values fall back to the default; non-blank values come back trimmed without
        // further checks.
        return value == null || value.trim().isEmpty() ? "1.1.1.1" : value.trim();
    }
    /**
     * When the key was never written, the default comes from RuntimeConfig rather than a constant.
     */
    boolean autoUpdate() { return prefs.getBoolean("autoUpdate", RuntimeConfig.autoUpdate(context)); }
    boolean killSwitch() { return prefs.getBoolean("killSwitch", false); }
    boolean dpiMaskEnabled() { return prefs.getBoolean("dpiMask", true); }
    String domesticDns() {
        String value = prefs.getString("domesticDns", "77.88.8.8");
        return value == null || value.trim().isEmpty() ? "77.88.8.8" : value.trim();
    }
    String dohUrl() {
        String value = prefs.getString("dohUrl", "https://1.1.1.1/dns-query");
        return value == null || value.trim().isEmpty() ? "https://1.1.1.1/dns-query" : value.trim();
    }
    String logLevel() {
        String value = prefs.getString("logLevel", "warn");
        // Unknown levels read as warn, the same set that update accepts.
        switch (value) { case "debug": case "info": case "warn": case "error": return value; default: return "warn"; }
    }
    boolean bypassLan() { return prefs.getBoolean("bypassLan", true); }
    boolean strictRoute() { return prefs.getBoolean("strictRoute", true); }
    boolean autoStart() { return prefs.getBoolean("autoStart", false); }
    // Сохранённое значение приоритетнее дефолта, зависящего от вендора.
    boolean keepAwake() { return prefs.getBoolean("keepAwake", defaultKeepAwake()); }

    // true для устройств Xiaomi/Redmi/POCO/Black Shark.
    private static boolean defaultKeepAwake() {
        try {
            // Joining manufacturer and brand lets a match in either field count; ROOT-locale
            // lowercasing keeps matching independent of the device language.
            String vendor = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
            return vendor.contains("xiaomi") || vendor.contains("redmi") || vendor.contains("poco")
                    || vendor.contains("blackshark");
        } catch (Exception ignored) {
            return false;
        }
    }
    boolean secondCore() { return prefs.getBoolean("secondCore", false); }

    // Семейство адресов: auto | ipv4 | ipv6.
    String ipPreference() {
        String value = prefs.getString("ipPreference", IP_AUTO);
        // An invalid stored value reads as auto, using the same rule update applies before saving.
        return IP_V4.equals(value) || IP_V6.equals(value) ? value : IP_AUTO;
    }

    // Per-app: auto | only | exclude | off | subscription.
    String perAppMode() {
        String value = prefs.getString("perAppMode", PER_APP_AUTO);
        // Any other string reads as auto.
        return PER_APP_ONLY.equals(value) || PER_APP_EXCLUDE.equals(value) || PER_APP_OFF.equals(value)
                || PER_APP_SUBSCRIPTION.equals(value) ? value : PER_APP_AUTO;
    }

    /**
     * Packages are stored comma-joined by update and split back here, with empty pieces dropped.
     */
    List<String> perAppPackages() { return split(prefs.getString("perAppPackages", ""), ','); }

    /**
     * Domains and IPs are stored newline-joined by update.
     */
    List<String> splitDomains() { return split(prefs.getString("splitDomains", ""), '\n'); }

    List<String> splitIps() { return split(prefs.getString("splitIps", ""), '\n'); }

    JSONObject toJson() {
        // Built from the getters, so it shows normalised values rather than raw stored ones. An
        // exception stops filling at that key, gets logged, and the partial object is returned.
        JSONObject object = new JSONObject();
        try {
            object.put("mtu", mtu());
            object.put("dnsMode", dnsMode());
            object.put("dnsAddress", dnsAddress());
            object.put("dohUrl", dohUrl());
            object.put("domesticDns", domesticDns());
            object.put("dpiMask", dpiMaskEnabled());
            object.put("killSwitch", killSwitch());
            object.put("autoUpdate", autoUpdate());
            object.put("logLevel", logLevel());
            object.put("bypassLan", bypassLan());
            object.put("strictRoute", strictRoute());
            object.put("autoStart", autoStart());
            object.put("keepAwake", keepAwake());
            object.put("secondCore", secondCore());
            object.put("updateChannel", UpdateChecker.channel(context));
            object.put("ipPreference", ipPreference());
            object.put("perAppMode", perAppMode());
            // A missing per-app object is reported as an empty JSON object rather than null.
            object.put("subscriptionPerApp", subscriptionPerApp == null ? new JSONObject() : subscriptionPerApp);
            object.put("perAppPackages", new JSONArray(perAppPackages()));
            // Lists are re-joined with newlines, matching the text form update accepts for these
            // keys.
            object.put("splitDomains", join(splitDomains(), '\n'));
            object.put("splitIps", join(splitIps(), '\n'));
        } catch (Exception exc) {
            AppLog.write("TunnelSettings", "ignored failure: " + exc);
        }
        return object;
    }

    void reset() {
        // Every key in this file is removed, so getters return defaults; subscriptionPerApp is not
        // touched.
        prefs.edit().clear().apply();
    }

    void update(JSONObject object) throws CabinetException {
        // A null object changes nothing, and keys absent from the object keep their stored values.
        if (object == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        // The value is clamped before storing; 70000 is saved as 9000.
        if (object.has("mtu")) editor.putInt("mtu", clamp(object.optInt("mtu", 1500), MIN_MTU, MAX_MTU));
        if (object.has("dnsMode")) {
            String mode = object.optString("dnsMode", DNS_SYSTEM);
            editor.putString("dnsMode", DNS_CUSTOM.equals(mode) || DNS_DOH.equals(mode) ? mode : DNS_SYSTEM);
        }
        if (object.has("dnsAddress")) {
            String value = object.optString("dnsAddress", "").trim();
            // Throwing here abandons the editor before apply, so keys handled earlier in this call
            // are not saved either. An empty value resets to the default.
            if (!value.isEmpty() && !looksLikeAddress(value))
                throw new CabinetException("VALIDATION_ERROR", "DNS-адрес должен быть IP-адресом");
            editor.putString("dnsAddress", value.isEmpty() ? "1.1.1.1" : value);
        }
        if (object.has("domesticDns")) {
            String value = object.optString("domesticDns", "").trim();
            // A blank domestic DNS is ignored rather than reset, and its format is not checked.
            if (!value.isEmpty()) editor.putString("domesticDns", value);
        }
        if (object.has("dohUrl")) {
            String value = object.optString("dohUrl", "").trim();
            // Same pattern as dnsAddress: empty resets to the default, and a non-https value
            // aborts the whole update.
            if (!value.isEmpty() && !value.startsWith("https://"))
                throw new CabinetException("VALIDATION_ERROR", "DoH-адрес должен начинаться с https://");
            editor.putString("dohUrl", value.isEmpty() ? "https://1.1.1.1/dns-query" : value);
        }
        if (object.has("logLevel")) {
            String level = object.optString("logLevel", "warn");
            // matches needs the whole string to equal one of the four levels.
            editor.putString("logLevel", level.matches("debug|info|warn|error") ? level : "warn");
        }
        if (object.has("bypassLan")) editor.putBoolean("bypassLan", object.optBoolean("bypassLan", true));
        if (object.has("strictRoute")) editor.putBoolean("strictRoute", object.optBoolean("strictRoute", true));
        if (object.has("autoStart")) editor.putBoolean("autoStart", object.optBoolean("autoStart", false));
        if (object.has("autoUpdate")) editor.putBoolean("autoUpdate", object.optBoolean("autoUpdate", true));
        if (object.has("killSwitch")) editor.putBoolean("killSwitch", object.optBoolean("killSwitch", false));
        if (object.has("dpiMask")) editor.putBoolean("dpiMask", object.optBoolean("dpiMask", true));
        if (object.has("updateChannel"))
            UpdateChecker.setChannel(context, object.optString("updateChannel", "stable"));
        if (object.has("secondCore")) editor.putBoolean("secondCore", object.optBoolean("secondCore", false));
        // If the key is present but not boolean, optBoolean stores false here, not the
        // manufacturer-based default used by keepAwake().
        if (object.has("keepAwake")) editor.putBoolean("keepAwake", object.optBoolean("keepAwake", false));
        if (object.has("ipPreference")) {
            String value = object.optString("ipPreference", IP_AUTO);
            editor.putString("ipPreference", IP_V4.equals(value) || IP_V6.equals(value) ? value : IP_AUTO);
        }
        if (object.has("perAppMode")) {
            String mode = object.optString("perAppMode", PER_APP_AUTO);
            editor.putString("perAppMode", PER_APP_ONLY.equals(mode) || PER_APP_EXCLUDE.equals(mode)
                    || PER_APP_OFF.equals(mode) || PER_APP_SUBSCRIPTION.equals(mode) ? mode : PER_APP_AUTO);
        }
        if (object.has("perAppPackages"))
            editor.putString("perAppPackages", join(cleanPackages(object.optJSONArray("perAppPackages")), ','));
        if (object.has("splitDomains"))
            editor.putString("splitDomains", join(cleanLines(object.optString("splitDomains", "")), '\n'));
        if (object.has("splitIps"))
            editor.putString("splitIps", join(cleanLines(object.optString("splitIps", "")), '\n'));
        // apply writes to disk asynchronously, while reads in this process see the new values
        // immediately.
        editor.apply();
    }

    private static List<String> cleanPackages(JSONArray source) {
        List<String> result = new ArrayList<>();
        if (source == null) return result;
        for (int index = 0; index < source.length(); index++) {
            String value = source.optString(index, "").trim();
            // Keeps 3 to 120 letters, digits, underscores and dots, trimmed and without duplicates
            // in first-seen order; "a b" and "x" are dropped.
            if (value.matches("[A-Za-z0-9_.]{3,120}") && !result.contains(value)) result.add(value);
        }
        return result;
    }

    // Строки split-правил: разделители [\r\n,], нижний регистр, только символы
    // [a-z0-9.*:_/-] длиной 2..120, без повторов.
    private static List<String> cleanLines(String value) {
        List<String> result = new ArrayList<>();
        // Example: "Example.com,\n*.Test.org" yields "example.com" and "*.test.org"; a
        // one-character entry fails the length rule.
        for (String part : value.split("[\\r\\n,]+")) {
            String item = part.trim().toLowerCase(Locale.ROOT);
            if (!item.isEmpty() && item.matches("[a-z0-9.*:_/-]{2,120}") && !result.contains(item)) result.add(item);
        }
        return result;
    }

    private static boolean looksLikeAddress(String value) {
        // Only characters and length are checked, so both IPv4 and IPv6 text forms pass, and so
        // does a string such as "999.1".
        return value.matches("[0-9a-fA-F:.]{3,45}");
    }

    private static List<String> split(String value, char separator) {
        List<String> result = new ArrayList<>();
        if (value == null || value.isEmpty()) return result;
        // The separator is used as a regex; comma and newline have no special meaning there.
        for (String part : value.split(String.valueOf(separator))) {
            String item = part.trim();
            if (!item.isEmpty()) result.add(item);
        }
        return result;
    }

    private static String join(List<String> values, char separator) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(separator);
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Bounds are inclusive: clamp(1280, 1280, 9000) returns 1280.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
