/*
 * Builds the app's own JSON objects from server responses about subscriptions, devices, countries,
 * trials, tariffs, renewals, balance and documents, copying only known keys into new objects and
 * arrays. Strings default to empty, while numbers and booleans are copied only when the source
 * value already has that type. List helpers skip entries that are not objects or lack required
 * fields. isImportAllowed checks a subscription response on its own and returns a decision instead
 * of data. The class holds no mutable state; its helpers catch JSON exceptions, so a bad field is
 * dropped rather than failing the whole result.
 */
package com.garratra.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionSanitizer {
    /**
     * Cap on the kept rows in balanceItems; entries that are skipped do not count toward it.
     */
    private static final int MAX_BALANCE_ROWS = 50;
    /**
     * Longest content that document() returns; longer text is cut after trimming.
     */
    private static final int MAX_DOCUMENT_CHARS = 20_000;
    /**
     * Lowercased statuses that isImportAllowed accepts; an empty status is accepted separately.
     */
    private static final String[] IMPORTABLE_STATES = {"active", "trial"};

    private SubscriptionSanitizer() {
    }

    /**
     * A null response is read as empty, and has_subscription defaults to whether a subscription
     * object exists, so {"has_subscription":true} with no object gives hasSubscription true and
     * subscription JSON null. Any exception while building is rethrown as a CabinetException with
     * code "UNKNOWN".
     */
    static JSONObject overview(JSONObject response, String currentHwid) throws CabinetException {
        JSONObject result = new JSONObject();
        if (response == null) response = new JSONObject();
        JSONObject subscription = response.optJSONObject("subscription");
        boolean hasSubscription = response.optBoolean("has_subscription", subscription != null);
        try {
            result.put("hasSubscription", hasSubscription);
            result.put("subscription", subscription == null ? JSONObject.NULL : subscription(subscription));
        } catch (Exception exception) {
            throw new CabinetException(
                    "UNKNOWN",
                    "Не удалось подготовить данные подписки",
                    exception
            );
        }
        return result;
    }

    /**
     * The string fields are always present, empty when missing, and traffic_purchases is always an
     * array. Booleans and numbers appear only when the source holds that type, so
     * "device_limit":"3" is left out.
     */
    static JSONObject subscription(JSONObject source) {
        JSONObject result = new JSONObject();
        if (source == null) return result;
        putString(result, "status", source.optString("status", ""));
        putBooleanIfPresent(result, "is_active", source, "is_active");
        putString(result, "tariff_name", source.optString("tariff_name", ""));
        putBooleanIfPresent(result, "is_trial", source, "is_trial");
        putNumberIfPresent(result, "traffic_limit_gb", source, "traffic_limit_gb");
        putNumberIfPresent(result, "traffic_used_gb", source, "traffic_used_gb");
        putNumberIfPresent(result, "device_limit", source, "device_limit");
        putString(result, "end_date", source.optString("end_date", ""));
        putString(result, "time_left_display", source.optString("time_left_display", ""));
        putBooleanIfPresent(result, "autopay_enabled", source, "autopay_enabled");
        putNumberIfPresent(result, "autopay_days_before", source, "autopay_days_before");
        putString(result, "traffic_reset_mode", source.optString("traffic_reset_mode", ""));
        putNumberIfPresent(result, "traffic_used_percent", source, "traffic_used_percent");
        putArray(result, "traffic_purchases", trafficPurchases(source.optJSONArray("traffic_purchases")));
        return result;
    }

    /**
     * Reduces each purchase to {"traffic_gb": n};
     * [{"traffic_gb":10,"price":1},{"traffic_gb":"10"},null] becomes [{"traffic_gb":10}].
     */
    private static JSONArray trafficPurchases(JSONArray source) {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            // Checks has and isNull first so that a missing or JSON-null value becomes Java null
            // and fails the Number test.
            Object value = item == null || !item.has("traffic_gb") || item.isNull("traffic_gb")
                    ? null : item.opt("traffic_gb");
            if (value instanceof Number) {
                JSONObject sanitized = new JSONObject();
                try {
                    sanitized.put("traffic_gb", value);
                    result.put(sanitized);
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Same as the three-argument form, with no fallback name for the current device.
     */
    static JSONArray devices(JSONObject source, String currentHwid) {
        return devices(source, currentHwid, "");
    }

    /**
     * Reads the list from "items", or from "devices" if that is absent, and drops entries with a
     * blank hwid. The name is the first non-blank of local_name, name, device_name and label.
     * Placeholder words are cleared, and the current device falls back to currentDeviceName.
     */
    static JSONArray devices(JSONObject source, String currentHwid, String currentDeviceName) {
        JSONArray result = new JSONArray();
        JSONArray items = source == null ? null : source.optJSONArray("items");
        if (items == null && source != null) items = source.optJSONArray("devices");
        if (items == null) return result;
        for (int index = 0; index < items.length(); index++) {
            JSONObject device = items.optJSONObject(index);
            if (device == null) continue;
            String hwid = device.optString("hwid", "").trim();
            if (hwid.isEmpty()) continue;
            String platform = device.optString("platform", "").trim();
            if (placeholderName(platform)) platform = "";
            String model = device.optString("device_model", "").trim();
            String name = firstNonEmpty(
                    device.optString("local_name", ""),
                    device.optString("name", ""),
                    device.optString("device_name", ""),
                    device.optString("label", "")
            );
            if (placeholderName(name)) name = "";
            if (placeholderName(model)) model = "";
            boolean current = currentHwid != null && currentHwid.equals(hwid);
            // The fallback is applied only to the matching device and only when no usable name
            // came from the server.
            if (name.isEmpty() && current) name = currentDeviceName == null ? "" : currentDeviceName.trim();
            JSONObject target = new JSONObject();
            try {
                target.put("hwid", hwid);
                target.put("name", name);
                // Uses the first eight characters, uppercased. hwid "abcdef123456" with platform
                // "Android" and no model gives subtitle "Android · ABCDEF12" and title "Android".
                String subtitle = hwid.length() > 8 ? hwid.substring(0, 8).toUpperCase(Locale.ROOT) : hwid.toUpperCase(Locale.ROOT);
                if (!platform.isEmpty()) subtitle = platform + " · " + subtitle;
                // Title order is model, then platform, then the generic word.
                target.put("title", model.isEmpty() ? (platform.isEmpty() ? "Устройство" : platform) : model);
                target.put("subtitle", subtitle);
                target.put("createdAt", device.optString("created_at", ""));
                target.put("isCurrent", currentHwid != null && !currentHwid.isEmpty() && currentHwid.equals(hwid));
            } catch (Exception ignored) {
            }
            result.put(target);
        }
        return result;
    }

    /**
     * Reads "countries", or "items" if that is absent. Entries with no name, title or country are
     * dropped, while code may stay empty.
     */
    static JSONArray countries(JSONObject source) {
        JSONArray result = new JSONArray();
        JSONArray countries = source == null ? null : source.optJSONArray("countries");
        if (countries == null && source != null) countries = source.optJSONArray("items");
        if (countries == null) return result;
        for (int index = 0; index < countries.length(); index++) {
            JSONObject item = countries.optJSONObject(index);
            if (item == null) continue;
            String name = firstNonEmpty(
                    item.optString("name", ""),
                    item.optString("title", ""),
                    item.optString("country", "")
            );
            if (name.isEmpty()) continue;
            String code = firstNonEmpty(item.optString("code", ""), item.optString("country_code", ""));
            JSONObject target = new JSONObject();
            try {
                target.put("code", code);
                target.put("name", name);
            } catch (Exception ignored) {
            }
            result.put(target);
        }
        return result;
    }

    /**
     * Returns null when there is no source or a put fails. Absent or non-numeric limits become
     * JSON null rather than being left out, and is_available defaults to false.
     */
    static JSONObject trial(JSONObject source) {
        if (source == null) return null;
        JSONObject result = new JSONObject();
        try {
            result.put("isAvailable", source.optBoolean("is_available", false));
            putNullableNumber(result, "durationDays", source, "duration_days");
            putNullableNumber(result, "trafficLimitGb", source, "traffic_limit_gb");
            putNullableNumber(result, "deviceLimit", source, "device_limit");
        } catch (Exception exception) {
            return null;
        }
        return result;
    }

    /**
     * The result always has a tariffs array, empty when the source has none. A tariff whose copy
     * throws is skipped instead of being added half-built.
     */
    static JSONObject purchaseOptions(JSONObject source) {
        JSONObject result = new JSONObject();
        JSONArray tariffs = new JSONArray();
        JSONArray sourceTariffs = source == null ? null : source.optJSONArray("tariffs");
        if (sourceTariffs != null) {
            for (int index = 0; index < sourceTariffs.length(); index++) {
                JSONObject item = sourceTariffs.optJSONObject(index);
                if (item == null) continue;
                JSONObject target = new JSONObject();
                try {
                    // The id is copied with whatever type it has. If it is missing, opt gives
                    // null, and org.json's put with null removes the key, so the id is left out.
                    target.put("id", item.opt("id"));
                    target.put("name", item.optString("name", ""));
                    target.put("description", item.optString("description", ""));
                    target.put("traffic_limit_label", item.optString("traffic_limit_label", ""));
                    target.put("promo_group_name", item.optString("promo_group_name", ""));
                    putNumberIfPresent(target, "device_limit", item, "device_limit");
                    putBooleanIfPresent(target, "is_current", item, "is_current");
                    target.put("periods", periods(item.optJSONArray("periods")));
                } catch (Exception ignored) {
                    continue;
                }
                tariffs.put(target);
            }
        }
        try {
            result.put("tariffs", tariffs);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Reads options from the first of "items", "periods" or "options" that is an array. When
     * price_label is empty, a label is built from price_kopeks or price_rubles, so 19900 kopeks
     * gives "199.00 ₽".
     */
    static JSONArray renewalOptions(JSONObject source) {
        JSONArray result = new JSONArray();
        JSONArray options = renewalContainer(source);
        if (options == null) return result;
        for (int index = 0; index < options.length(); index++) {
            JSONObject item = options.optJSONObject(index);
            if (item == null) continue;
            JSONObject target = new JSONObject();
            try {
                target.put("id", item.opt("id"));
                target.put("period_days", item.opt("period_days"));
                String label = item.optString("price_label", "");
                if (label.isEmpty()) label = moneyLabel(item, new String[]{"price_kopeks"}, new String[]{"price_rubles"});
                target.put("price_label", label);
                putNumberIfPresent(target, "price_kopeks", item, "price_kopeks");
                target.put("months", item.opt("months"));
            } catch (Exception ignored) {
                continue;
            }
            result.put(target);
        }
        return result;
    }

    /**
     * Takes price_label or priceLabel first. Otherwise it uses the first numeric kopeks key,
     * divided by 100, before any rubles key, and gives "" if none is numeric.
     */
    static JSONObject devicePrice(JSONObject source) {
        JSONObject result = new JSONObject();
        if (source == null) source = new JSONObject();
        String label = firstNonEmpty(source.optString("price_label", ""), source.optString("priceLabel", ""));
        if (label.isEmpty()) label = moneyLabel(
                source,
                new String[]{"price_kopeks", "total_kopeks", "total_price_kopeks", "amount_kopeks"},
                new String[]{"price_rubles", "total_price_rubles", "amount_rubles"}
        );
        try {
            result.put("price_label", label);
        } catch (Exception ignored) {
        }
        return result;
    }

    static JSONObject deviceReduction(JSONObject source) {
        JSONObject result = new JSONObject();
        if (source == null) source = new JSONObject();
        try {
            // can_reduce wins over is_available even when it is not a boolean, so
            // "can_reduce":"yes" gives JSON null.
            Object canReduce = source.has("can_reduce")
                    ? source.opt("can_reduce")
                    : source.has("is_available") ? source.opt("is_available") : null;
            result.put("can_reduce", canReduce instanceof Boolean ? canReduce : JSONObject.NULL);
            putNumberIfPresent(result, "current_device_limit", source, "current_device_limit");
            putNumberIfPresent(result, "min_device_limit", source, "min_device_limit");
            putString(result, "reason", source.optString("reason", ""));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Email and the verification flag are always present, as "" and false when missing.
     */
    static JSONObject registration(JSONObject source) {
        JSONObject result = new JSONObject();
        if (source == null) source = new JSONObject();
        try {
            result.put("email", source.optString("email", ""));
            result.put("requires_verification", source.optBoolean("requires_verification", false));
            putString(result, "message", source.optString("message", ""));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Builds a one-key object {key: true}; if the put fails the object stays empty.
     */
    static JSONObject acknowledged(String key) {
        JSONObject result = new JSONObject();
        try {
            result.put(key, true);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Trims first and then cuts to MAX_DOCUMENT_CHARS, so surrounding whitespace does not use up
     * the limit.
     */
    static JSONObject document(JSONObject source) {
        if (source == null) source = new JSONObject();
        JSONObject result = new JSONObject();
        String content = source.optString("content", "").trim();
        try {
            result.put("content", content.length() > MAX_DOCUMENT_CHARS
                    ? content.substring(0, MAX_DOCUMENT_CHARS) : content);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Combines two responses: the amounts come from balance and the rows from history. Either
     * argument may be null.
     */
    static JSONObject balance(JSONObject balance, JSONObject history) {
        JSONObject result = new JSONObject();
        if (balance == null) balance = new JSONObject();
        if (history == null) history = new JSONObject();
        try {
            putNumberIfPresent(result, "balance_rubles", balance, "balance_rubles");
            putNumberIfPresent(result, "balance_kopeks", balance, "balance_kopeks");
            result.put("items", balanceItems(history.optJSONArray("items")));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Copies history rows in order, up to MAX_BALANCE_ROWS, skipping non-objects and rows whose
     * copy throws.
     */
    private static JSONArray balanceItems(JSONArray source) {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int index = 0; index < source.length() && result.length() < MAX_BALANCE_ROWS; index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            JSONObject target = new JSONObject();
            try {
                target.put("description", item.optString("description", ""));
                target.put("type", item.optString("type", ""));
                target.put("created_at", item.optString("created_at", ""));
                putNumberIfPresent(target, "amount_rubles", item, "amount_rubles");
                // A kopeks amount is kept only when amount_rubles is missing or not a number, so a
                // row never carries both.
                if (!target.has("amount_rubles")) putNumberIfPresent(target, "amount_kopeks", item, "amount_kopeks");
            } catch (Exception ignored) {
                continue;
            }
            result.put(target);
        }
        return result;
    }

    /**
     * Returns false with no source, no subscription object, has_subscription false, or is_active
     * present and not true. After that, the status must be empty, "active" or "trial" in any case,
     * so "Trial" passes and "expired" fails.
     */
    static boolean isImportAllowed(JSONObject source) {
        if (source == null) return false;
        JSONObject subscription = source.optJSONObject("subscription");
        boolean hasSubscription = source.optBoolean("has_subscription", subscription != null);
        if (!hasSubscription || subscription == null) return false;
        if (subscription.has("is_active") && !subscription.optBoolean("is_active", false)) {
            return false;
        }
        String status = subscription.optString("status", "").toLowerCase(Locale.ROOT);
        if (status.isEmpty()) return true;
        for (String allowed : IMPORTABLE_STATES) {
            if (allowed.equals(status)) return true;
        }
        return false;
    }

    /**
     * The first key holding an array wins, even when that array is empty.
     */
    private static JSONArray renewalContainer(JSONObject source) {
        if (source == null) return null;
        String[] names = {"items", "periods", "options"};
        for (String name : names) {
            JSONArray result = source.optJSONArray(name);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Each period keeps price_label, which is always present, and its price and days only when
     * they are numbers.
     */
    private static JSONArray periods(JSONArray source) {
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            JSONObject target = new JSONObject();
            try {
                target.put("price_label", item.optString("price_label", ""));
                putNumberIfPresent(target, "price_kopeks", item, "price_kopeks");
                putNumberIfPresent(target, "period_days", item, "period_days");
            } catch (Exception ignored) {
                continue;
            }
            result.put(target);
        }
        return result;
    }

    /**
     * Stores "" instead of null, so the key is never removed.
     */
    private static void putString(JSONObject target, String key, String value) {
        try {
            target.put(key, value == null ? "" : value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores an empty array for null, so the key is always present.
     */
    private static void putArray(JSONObject target, String key, JSONArray value) {
        try {
            target.put(key, value == null ? new JSONArray() : value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Kopeks keys are tried before rubles keys, and the first numeric value wins. Kopeks are
     * divided by 100, and Locale.US keeps a dot separator, so 12345 kopeks gives "123.45 ₽" and 99
     * rubles gives "99.00 ₽".
     */
    private static String moneyLabel(
            JSONObject source,
            String[] kopeksKeys,
            String[] rublesKeys
    ) {
        for (String key : kopeksKeys) {
            Object value = source.has(key) && !source.isNull(key) ? source.opt(key) : null;
            if (value instanceof Number) {
                return String.format(
                        Locale.US,
                        "%.2f ₽",
                        ((Number) value).doubleValue() / 100
                );
            }
        }
        for (String key : rublesKeys) {
            Object value = source.has(key) && !source.isNull(key) ? source.opt(key) : null;
            if (value instanceof Number) {
                return String.format(
                        Locale.US,
                        "%.2f ₽",
                        ((Number) value).doubleValue()
                );
            }
        }
        return "";
    }

    /**
     * Leaves the target unchanged when the key is missing, JSON null or not a Number.
     */
    private static void putNumberIfPresent(
            JSONObject target,
            String targetKey,
            JSONObject source,
            String sourceKey
    ) {
        if (!source.has(sourceKey) || source.isNull(sourceKey)) return;
        Object value = source.opt(sourceKey);
        if (!(value instanceof Number)) return;
        try {
            target.put(targetKey, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves the target unchanged when the key is missing, JSON null or not a Boolean, so the
     * string "true" is not copied.
     */
    private static void putBooleanIfPresent(
            JSONObject target,
            String targetKey,
            JSONObject source,
            String sourceKey
    ) {
        if (!source.has(sourceKey) || source.isNull(sourceKey)) return;
        Object value = source.opt(sourceKey);
        if (!(value instanceof Boolean)) return;
        try {
            target.put(targetKey, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Always writes the key: the number when there is one, otherwise JSON null.
     */
    private static void putNullableNumber(
            JSONObject target,
            String targetKey,
            JSONObject source,
            String sourceKey
    ) {
        Object value = source.has(sourceKey) && !source.isNull(sourceKey)
                ? source.opt(sourceKey) : null;
        try {
            target.put(targetKey, value instanceof Number ? value : JSONObject.NULL);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the first argument that is not blank, trimmed, or "" when all are blank.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Treats null, blank and a few placeholder words as no value. The comparison ignores case and
     * surrounding whitespace, so " Unknown " matches.
     */
    private static boolean placeholderName(String value) {
        if (value == null) return true;
        String trimmed = value.trim();
        return trimmed.isEmpty()
                || "null".equalsIgnoreCase(trimmed)
                || "unknown".equalsIgnoreCase(trimmed)
                || "неизвестно".equalsIgnoreCase(trimmed)
                || "неизвестная платформа".equalsIgnoreCase(trimmed);
    }
}
