/*
 * Exercises SubscriptionHeaders, which turns a subscription response's header map into bounded
 * values. filter keeps an allowlist of lowercased names and limits their values. The
 * single-purpose readers each look up one header and fall back to an empty string, zero or false
 * on bad input. Every map comes from headers(), which keeps insertion order, so the cases with
 * duplicate names behave the same on each run.
 */
package com.garratra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionHeadersTest {
    /**
     * Takes name, value, name, value arguments. The count must be even, because the value is read
     * at index + 1.
     */
    private static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) map.put(pairs[index], pairs[index + 1]);
        return map;
    }

    @Test
    public void filterKeepsAllowedNamesWithinLimits() {
        String longList = "a".repeat(1_000);
        // Names are trimmed and lowercased, and inner whitespace in values collapses to one space.
        // Names off the allowlist, such as Set-Cookie, are dropped, and so is the blank announce
        // value.
        Map<String, String> kept = SubscriptionHeaders.filter(headers(
            " Profile-Title ", "  Мой \t профиль ", "Set-Cookie", "sid=1", "announce", "   ",
            "support-url", "s".repeat(400), "per-app-proxy-list", longList,
            "Per-App-Proxy-Enable", "1", "per-app-proxy-mode", "bypass",
            "Fragmentation-Enable", "1", "fragmentation-packets", "tlshello", "noises-enable", "1",
            "X-Hwid-Max-Devices-Reached", "true", "x-hwid-max-devices-reached", "false"));
        assertEquals("Мой профиль", kept.get("profile-title"));
        // support-url is cut to 300 characters, while per-app-proxy-list keeps all 1000.
        assertEquals(300, kept.get("support-url").length());
        assertEquals(longList, kept.get("per-app-proxy-list"));
        // Kept keys follow input order. The two spellings of the hwid header merge into one key,
        // and the later value, false, wins.
        assertEquals("[profile-title, support-url, per-app-proxy-list, per-app-proxy-enable, per-app-proxy-mode, "
            + "fragmentation-enable, fragmentation-packets, noises-enable, x-hwid-max-devices-reached]", kept.keySet().toString());
        assertEquals("false", kept.get("x-hwid-max-devices-reached"));
        // A per-app list longer than 64 KiB is dropped outright rather than truncated.
        assertFalse(SubscriptionHeaders.filter(headers("per-app-proxy-list", "a".repeat(64 * 1024 + 1)))
            .containsKey("per-app-proxy-list"));
    }

    @Test
    public void base64TextAndTitle() {
        String title = "GarraTra · Базовый?>";
        String encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(title.getBytes(StandardCharsets.UTF_8));
        // The assertion makes sure the sample really contains URL-safe characters, so the
        // decoder's handling of that alphabet is exercised.
        assertTrue(encoded.contains("-") || encoded.contains("_"));
        // The base64: prefix matches case-insensitively after trimming.
        assertEquals(title, SubscriptionHeaders.profileTitle(headers("profile-title", " BASE64: " + encoded)));
        assertEquals("", SubscriptionHeaders.decodeText("base64:не base64"));
        assertEquals(300, SubscriptionHeaders.profileTitle(headers("profile-title", "t".repeat(400))).length());
        // Decoding stops at the padding and ignores what follows, so only the bytes of Ma come
        // back.
        assertArrayEquals("Ma".getBytes(StandardCharsets.US_ASCII), SubscriptionHeaders.decodeBase64("TWE=garbage"));
    }

    @Test
    public void userinfoIntervalAndSupportUrl() {
        // Keys match case-insensitively. The non-numeric expire, the empty key and the bare key
        // are skipped, so expire stays 0.
        SubscriptionHeaders.Userinfo info = SubscriptionHeaders.userinfo(headers("subscription-userinfo",
            "upload=5; Download=2048; total=1073741824; expire=bad; =9; total"));
        assertEquals(2048, info.downloadBytes);
        assertEquals(1_073_741_824L, info.totalBytes);
        assertEquals(0, info.expireUnix);
        // unlimited is false because total is nonzero. perpetual holds because expire is 0. A
        // missing header gives both.
        assertFalse(info.unlimited());
        assertTrue(info.perpetual());
        SubscriptionHeaders.Userinfo none = SubscriptionHeaders.userinfo(headers());
        assertTrue(none.unlimited() && none.perpetual());

        // The value is trimmed before parsing. 0 and 721 fall outside the accepted range and a
        // unit suffix does not parse, so each gives 0.
        assertEquals(12, SubscriptionHeaders.updateIntervalHours(headers("profile-update-interval", " 12 ")));
        for (String hours : new String[] {"721", "0", "12h"}) {
            assertEquals(0, SubscriptionHeaders.updateIntervalHours(headers("profile-update-interval", hours)));
        }

        assertEquals("https://t.example/help", SubscriptionHeaders.supportUrl(headers("support-url", " https://t.example/help ")));
        // The uppercase-scheme URL is refused and yields an empty string.
        assertEquals("", SubscriptionHeaders.supportUrl(headers("support-url", "HTTPS://t.example")));
    }

    @Test
    public void denialFlagsAndLookup() {
        // Only the word true counts, compared case-insensitively after trimming; 1 does not.
        assertTrue(SubscriptionHeaders.deviceLimitReached(headers("X-Hwid-Max-Devices-Reached", " TRUE ")));
        assertFalse(SubscriptionHeaders.deviceLimitReached(headers("x-hwid-max-devices-reached", "1")));
        assertTrue(SubscriptionHeaders.hwidNotSupported(headers("x-hwid-not-supported", "true")));
        assertTrue(SubscriptionHeaders.hwidEnforced(headers("x-hwid-active", "true")));
        // Either x-hwid-limit or x-hwid-active set to true is enough. Here the limit header wins
        // over active=false.
        assertTrue(SubscriptionHeaders.hwidEnforced(headers("x-hwid-limit", "True", "x-hwid-active", "false")));
        // pick prefers an exact-case key, but an empty exact value falls back to the
        // case-insensitive match. A non-empty exact value beats an earlier key with different
        // case.
        assertEquals("scan", SubscriptionHeaders.pick(headers("ANNOUNCE", "scan", "announce", ""), "announce"));
        assertEquals("exact", SubscriptionHeaders.pick(headers("Announce", "first", "announce", "exact"), "announce"));
    }
}
