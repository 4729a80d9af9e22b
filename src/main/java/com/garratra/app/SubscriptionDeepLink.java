/*
 * Pulls an https subscription URL out of an app import link, returning "" for anything it cannot
 * accept.
 */
package com.garratra.app;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class SubscriptionDeepLink {
    private static final int MAX_LINK_LENGTH = 8 * 1024;
    private static final String[] PREFIXES = {"foxly://import/", "foxly://add/"};

    private SubscriptionDeepLink() {}

    static String subscriptionUrl(String link) {
        // Length is checked before trimming; more than 8192 chars gives "".
        if (link == null || link.length() > MAX_LINK_LENGTH) return "";
        String candidate = link.trim();
        String matchedPrefix = null;
        for (String prefix : PREFIXES) {
            // Prefixes match case-insensitively.
            if (candidate.regionMatches(true, 0, prefix, 0, prefix.length())) {
                matchedPrefix = prefix;
                break;
            }
        }
        if (matchedPrefix == null) return "";
        String value = candidate.substring(matchedPrefix.length()).trim();
        if (!value.regionMatches(true, 0, "https://", 0, "https://".length()) && value.indexOf('%') >= 0) {
            try {
                value = URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name()).trim();
            } catch (Exception ignored) {
                return "";
            }
        }
        return value.regionMatches(true, 0, "https://", 0, "https://".length()) ? value : "";
    }
}
