/*
 * Checks the URL and address rules in UrlGuard as plain functions. They cover which subscription
 * URLs stay on the service domain, which external URLs are accepted, when two URLs share an
 * origin, which cabinet paths pass, and which IP addresses count as public. The check helper runs
 * one predicate over many inputs and passes each input as the assertion message, so a failure
 * names the value that broke it. The v4 and v6 helpers build InetAddress objects straight from
 * numbers.
 */
package com.garratra.app;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;

import org.junit.Test;

public class UrlGuardTest {
    private static void check(boolean expected, java.util.function.Predicate<String> rule, String... values) {
        for (String value : values) assertEquals(value, expected, rule.test(value));
    }

    @Test
    public void subscriptionUrlsStayOnTheServiceDomain() {
        // The scheme and host compare without regard to case, surrounding spaces are tolerated, a
        // port is allowed and any depth of subdomain passes.
        check(true, UrlGuard::isAllowedSubscriptionUrl, "https://sub.service.example/sub/k",
            " HTTPS://Service.Example:8443/x ", "https://a.b.service.example/");
        // Refused: null, http, a look-alike host with no dot before the domain, the domain used as
        // a prefix of another host, user info, an empty host and a space in the path.
        check(false, UrlGuard::isAllowedSubscriptionUrl, null, "http://sub.service.example/sub/k",
            "https://evilservice.example/", "https://sub.service.example.evil.example/",
            "https://u:p@sub.service.example/", "https:///x", "https://sub.service.example/a b");
    }

    @Test
    public void externalUrlsRefuseLocalNamesAndBadPorts() {
        // Port 65535 is the highest accepted, and a bracketed IPv6 literal counts as a host.
        check(true, UrlGuard::isValidExternalSubscriptionUrl, "https://mirror.example.org/s?k=1",
            "https://mirror.example.org:65535/", "https://[2a00:1450::1]/");
        // Local names fail whatever their case or trailing dot, as do ports 0 and 65536 and a path
        // of over 8,200 characters.
        check(false, UrlGuard::isValidExternalSubscriptionUrl, null, "http://mirror.example.org/",
            "https://u@mirror.example.org/", "https://localhost/", "https://LOCALHOST./", "https://a.localhost/",
            "https://nas.local/", "https://x.internal/", "https://router.lan/", "https://mirror.example.org:0/",
            "https://mirror.example.org:65536/", "https:/x", "https://mirror.example.org/" + "a".repeat(8200));
        // The hosts file maps these names to loopback, which the DNS check refuses.
        check(false, UrlGuard::resolvesToPublicAddresses, "https://sub.service.example/sub/k", "https://router.lan/");
    }

    @Test
    public void sameOriginNeedsHttpsHostAndPort() {
        assertEquals(true, UrlGuard.sameOrigin("https://A.example/x", "https://a.example:443/y"));
        assertEquals(false, UrlGuard.sameOrigin("https://a.example/x", "https://a.example:8443/x"));
        assertEquals(false, UrlGuard.sameOrigin("https://a.example/x", "http://a.example/x"));
        assertEquals(false, UrlGuard.sameOrigin("https://a.example/x", "https://b.example/x"));
    }

    @Test
    public void cabinetPaths() {
        check(true, UrlGuard::isAllowedCabinetPath, "/cabinet/", "/cabinet/auth/me",
            "/cabinet/subscription/devices/5f0c-2a9e?name=%D0%A1+x&y={id}:1");
        check(false, UrlGuard::isAllowedCabinetPath, null, "", "/api/cabinet/x", "cabinet/x", "/cabinet/../admin",
            "/cabinet/https://evil.example", "/cabinet/a\\b", "/cabinet/a b", "/cabinet/<script>", "/cabinet/a#b",
            "/cabinet/\u043f");
    }

    @Test
    public void onlyGlobalAddressesArePublic() throws Exception {
        // Several refused blocks pair with a neighbour just outside them in the allowed list:
        // 100.127 against 100.128, 172.16 against 172.32, 198.19 against 198.20 and 203.0.113
        // against 203.0.114.
        int[][] refused = {{127, 0, 0, 1}, {0, 1, 2, 3}, {10, 1, 2, 3}, {172, 16, 0, 9}, {192, 168, 1, 1},
            {169, 254, 1, 1}, {100, 64, 0, 1}, {100, 127, 255, 1}, {192, 0, 0, 5}, {192, 88, 99, 1},
            {198, 18, 0, 1}, {198, 19, 0, 1}, {198, 51, 100, 7}, {203, 0, 113, 7}, {224, 0, 0, 1}, {240, 0, 0, 1}};
        int[][] allowed = {{81, 2, 3, 4}, {100, 128, 0, 1}, {172, 32, 0, 1}, {198, 20, 0, 1}, {203, 0, 114, 7}};
        for (int[] address : refused) assertEquals(java.util.Arrays.toString(address), false, UrlGuard.isPublicAddress(v4(address)));
        for (int[] address : allowed) assertEquals(java.util.Arrays.toString(address), true, UrlGuard.isPublicAddress(v4(address)));
        // A null address counts as not public instead of raising an exception.
        assertEquals(false, UrlGuard.isPublicAddress(null));
        // The missing groups are zeros, so {0} is the all-zero address and {0xfc00, 1} is
        // fc00:1::.
        int[][] refused6 = {{0}, {0, 0, 0, 0, 0, 0, 0, 1}, {0xfe80, 0, 0, 0, 0, 0, 0, 1}, {0xfc00, 1}, {0xff02, 1},
            {0x2001, 0x0db8, 1}, {0x4000, 1}};
        // 2001:db9 sits just past the refused 2001:db8 block, and 3fff passes while 4000 is
        // refused.
        int[][] allowed6 = {{0x2a00, 0x1450, 1}, {0x2001, 0x0db9, 1}, {0x3fff, 1}};
        for (int[] address : refused6) assertEquals(java.util.Arrays.toString(address), false, UrlGuard.isPublicAddress(v6(address)));
        for (int[] address : allowed6) assertEquals(java.util.Arrays.toString(address), true, UrlGuard.isPublicAddress(v6(address)));
    }

    private static InetAddress v4(int[] parts) throws Exception {
        byte[] bytes = new byte[4];
        // The cast keeps the low eight bits, so 192 becomes the byte -64 and the address still
        // reads 192.
        for (int i = 0; i < 4; i++) bytes[i] = (byte) parts[i];
        return InetAddress.getByAddress(bytes);
    }

    // The leading 16-bit groups; the rest are zero.
    private static InetAddress v6(int[] groups) throws Exception {
        byte[] bytes = new byte[16];
        for (int i = 0; i < groups.length; i++) {
            // Each group is split big-endian: 0xfe80 gives the byte 0xfe, then 0x80.
            bytes[2 * i] = (byte) (groups[i] >> 8);
            bytes[2 * i + 1] = (byte) groups[i];
        }
        return InetAddress.getByAddress(bytes);
    }
}
