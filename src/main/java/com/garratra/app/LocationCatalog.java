/*
 * Turns a server name into a flag, country and city by looking for known Russian or English city
 * aliases as substrings of the lowercased name. A country flag at the start of the name takes
 * precedence over the catalog's flag, even when the matched city is in another country. A name
 * with no known alias keeps its text, with leading symbols stripped, as the country and is shown
 * as a generic VPN server.
 */
package com.garratra.app;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Resolves a node name to a display location without hiding unknown servers. */
final class LocationCatalog {
    static final class Location {
        final String flag;
        final String country;
        final String city;

        Location(String flag, String country, String city) {
            this.flag = flag;
            this.country = country;
            this.city = city;
        }
    }

    /**
     * Insertion order decides ties: a name containing both "paris" and "london" resolves to Paris,
     * because France is added first. Aliases are lowercase to match the Locale.ROOT-lowered name.
     */
    private static final Map<String, Location> BY_ALIAS = new LinkedHashMap<>();

    static {
        add("🇩🇪", "Германия", "Франкфурт", "франкфурт", "frankfurt");
        add("🇳🇱", "Нидерланды", "Амстердам", "амстердам", "amsterdam");
        add("🇫🇷", "Франция", "Париж", "париж", "paris");
        add("🇬🇧", "Великобритания", "Лондон", "лондон", "london");
        add("🇺🇸", "США", "Нью-Йорк", "нью-йорк", "нью йорк", "new york", "new-york");
        add("🇸🇬", "Сингапур", "Сингапур", "сингапур", "singapore");
        add("🇹🇷", "Турция", "Стамбул", "стамбул", "istanbul");
        add("🇨🇭", "Швейцария", "Цюрих", "цюрих", "zurich");
        add("🇨🇿", "Чехия", "Прага", "прага", "prague");
        add("🇱🇹", "Литва", "Вильнюс", "вильнюс", "vilnius");
        add("🇮🇹", "Италия", "Рим", "рим", "rome");
    }

    private LocationCatalog() {}

    /**
     * All aliases in one call share a single Location instance; a later call with the same alias
     * would overwrite it.
     */
    private static void add(String flag, String country, String city, String... aliases) {
        Location location = new Location(flag, country, city);
        for (String alias : aliases) {
            BY_ALIAS.put(alias, location);
        }
    }

    /**
     * "🇩🇪 Frankfurt 1" matches "frankfurt" and keeps its own flag. "🇺🇸 Paris" gives flag 🇺🇸 with
     * country Франция. "★ My node" matches nothing, and because "★" is not a country flag it
     * becomes "🌐" with country "My node". A null name yields country "Сервер".
     */
    static Location resolve(String name) {
        String value = name == null ? "" : name;
        String lower = value.toLowerCase(Locale.ROOT);
        String flag = leadingFlag(value);
        boolean hasCountryFlag = isCountryFlag(flag);
        for (Map.Entry<String, Location> entry : BY_ALIAS.entrySet()) {
            if (lower.contains(entry.getKey())) {
                Location match = entry.getValue();
                if (hasCountryFlag) {
                    return new Location(flag, match.country, match.city);
                }
                return match;
            }
        }
        String cleaned = stripLeadingSymbols(value);
        if (!hasCountryFlag) {
            flag = "🌐";
        }
        return new Location(flag, cleaned.isEmpty() ? "Сервер" : cleaned, "VPN-сервер");
    }

    /** The symbols before the first letter or digit, or "" when there are none. */
    static String leadingFlag(String value) {
        String text = value == null ? "" : value.trim();
        int index = firstLetterOrDigit(text);
        // An index of 0 (starts with a letter) or -1 (no letter or digit at all) both give "".
        return index > 0 ? text.substring(0, index).trim() : "";
    }

    private static boolean isCountryFlag(String value) {
        // A country flag is exactly two code points, both regional indicators; each is a surrogate
        // pair, which is why charCount is used to find the second.
        if (value == null || value.codePointCount(0, value.length()) != 2) return false;
        int first = value.codePointAt(0);
        int second = value.codePointAt(Character.charCount(first));
        return isRegionalIndicator(first) && isRegionalIndicator(second);
    }

    private static boolean isRegionalIndicator(int codePoint) {
        return codePoint >= 0x1F1E6 && codePoint <= 0x1F1FF;
    }

    static String stripLeadingSymbols(String value) {
        String text = value == null ? "" : value.trim();
        int index = firstLetterOrDigit(text);
        // With no letter or digit anywhere, the trimmed text comes back unchanged, so "🌟🌟" stays
        // "🌟🌟".
        return index > 0 ? text.substring(index).trim() : text;
    }

    /**
     * The scan works on UTF-16 chars; surrogate halves of emoji are not letters, so flags are
     * skipped over.
     */
    private static int firstLetterOrDigit(String text) {
        for (int index = 0; index < text.length(); index++) {
            if (Character.isLetterOrDigit(text.charAt(index))) return index;
        }
        return -1;
    }
}
