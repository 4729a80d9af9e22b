/*
 * Checks that SubscriptionDeepLink.subscriptionUrl pulls an https subscription address out of
 * import and add links in the app's custom scheme, and returns an empty string for every other
 * input.
 */
package com.garratra.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SubscriptionDeepLinkTest {
    @Test
    public void importAndAddGiveTheHttpsUrl() {
        String url = "https://sub.service.example/sub/k?a=1+b";
        assertEquals(url, SubscriptionDeepLink.subscriptionUrl("foxly://import/" + url));
        // The scheme and the action match case-insensitively. Spaces around the whole link, and
        // the space after the action's slash, are trimmed.
        assertEquals(url, SubscriptionDeepLink.subscriptionUrl(" FOXLY://Add/ " + url + " "));
        // When the https prefix is already literal, the rest is returned as written, so %20 stays
        // encoded.
        assertEquals("https://x.example/a%20b", SubscriptionDeepLink.subscriptionUrl("foxly://add/https://x.example/a%20b"));
        // When the prefix itself is percent-encoded, the text is decoded once: %3A%2F%2F becomes
        // :// and the literal plus stays a plus.
        assertEquals(url, SubscriptionDeepLink.subscriptionUrl(
            "foxly://import/https%3A%2F%2Fsub.service.example%2Fsub%2Fk%3Fa%3D1+b"));
        // Here the decoding turns %2B into a plus, and the uppercase HTTPS prefix is kept as
        // written.
        assertEquals("HTTPS://x.example/a+b", SubscriptionDeepLink.subscriptionUrl("foxly://add/HTTPS%3A//x.example/a%2Bb"));
    }

    @Test
    public void otherLinksGiveNothing() {
        // Each of these is refused: null, a bare https URL, another action, http in plain or
        // encoded form, a truncated escape, and an address padded past 8200 characters.
        String[] links = {null, "https://sub.service.example/sub/k", "foxly://open/https://x.example/",
            "foxly://import/http://x.example/", "foxly://import/http%3A%2F%2Fx.example%2F", "foxly://import/%E0%A4%A",
            "foxly://import/https://x.example/" + "a".repeat(8200)};
        for (String link : links) assertEquals(String.valueOf(link), "", SubscriptionDeepLink.subscriptionUrl(link));
    }
}
