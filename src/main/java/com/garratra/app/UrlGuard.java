/*
 * Static checks on URLs and IP addresses, used for subscription links and in-app cabinet paths.
 * isAllowedSubscriptionUrl accepts only one fixed domain and its subdomains.
 * isValidExternalSubscriptionUrl checks syntax only, and resolvesToPublicAddresses adds a DNS
 * lookup judged by isPublicAddress. sameOrigin compares scheme, host and port, treating a missing
 * port as 443. Each URL check returns false on parse errors instead of throwing.
 */
package com.garratra.app;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

final class UrlGuard {
    private UrlGuard() {
    }

    private static final String ROOT_DOMAIN = "service.example";

    /**
     * Проверяет, что подписка указывает по HTTPS, без userinfo, на корневой
     * домен или его поддомен.
     */
    static boolean isAllowedSubscriptionUrl(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            if (uri.getUserInfo() != null && !uri.getUserInfo().isEmpty()) return false;
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase();
            // Example: "api.service.example" matches, while "evilservice.example" does not,
            // because the suffix must begin with a dot.
            return host.equals(ROOT_DOMAIN) || host.endsWith("." + ROOT_DOMAIN);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Синтаксическая проверка внешнего адреса подписки: HTTPS, без userinfo,
     * не локальное имя хоста и допустимый порт.
     */
    static boolean isValidExternalSubscriptionUrl(String value) {
        // The 8192-character limit is checked on the raw string, before trimming.
        if (value == null || value.length() > 8 * 1024) return false;
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getUserInfo() != null && !uri.getUserInfo().isEmpty()) return false;
            String host = normalizedHost(uri.getHost());
            // Hosts with a trailing dot or a local-only suffix are refused by name here, before
            // any resolution.
            if (host == null || host.isEmpty() || host.endsWith(".")
                    || "localhost".equals(host) || host.endsWith(".localhost")
                    || host.endsWith(".local") || host.endsWith(".internal")
                    || host.endsWith(".lan")) return false;
            // getPort returns -1 when no port is given; example: ":0" is refused and ":8443"
            // accepted.
            return uri.getPort() < 0 || uri.getPort() > 0 && uri.getPort() <= 65_535;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Разрешает host адреса и отклоняет его, если хотя бы один из полученных
     * адресов не является публичным.
     */
    static boolean resolvesToPublicAddresses(String value) {
        if (!isValidExternalSubscriptionUrl(value)) return false;
        try {
            URI uri = new URI(value.trim());
            // This is a blocking DNS lookup, so it must run off the main thread; any lookup error
            // returns false.
            InetAddress[] addresses = InetAddress.getAllByName(normalizedHost(uri.getHost()));
            if (addresses.length == 0) return false;
            for (InetAddress address : addresses) {
                // A single non-public address rejects the whole host, even when other records are
                // public.
                if (!isPublicAddress(address)) return false;
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    static boolean sameOrigin(String first, String second) {
        try {
            URI a = new URI(first);
            URI b = new URI(second);
            return "https".equalsIgnoreCase(a.getScheme())
                    && "https".equalsIgnoreCase(b.getScheme())
                    && normalizedHost(a.getHost()) != null
                    && normalizedHost(a.getHost()).equalsIgnoreCase(normalizedHost(b.getHost()))
                    && effectivePort(a) == effectivePort(b);
        } catch (Exception error) {
            return false;
        }
    }

    static boolean isPublicAddress(InetAddress address) {
        // The platform's address classification runs first; the byte checks below add further
        // ranges.
        if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) return false;
        byte[] b = address.getAddress();
        if (b.length == 4) {
            int first = b[0] & 0xff;
            int second = b[1] & 0xff;
            int third = b[2] & 0xff;
            return first != 0 && first < 224
                    && !(first == 100 && second >= 64 && second <= 127)
                    && !(first == 192 && (second == 0 || second == 168))
                    && !(first == 198 && (second == 18 || second == 19 || second == 51))
                    && !(first == 203 && second == 0 && third == 113)
                    && !(first == 192 && second == 88 && third == 99);
        }
        if (b.length == 16) {
            int first = b[0] & 0xff;
            int second = b[1] & 0xff;
            int third = b[2] & 0xff;
            int fourth = b[3] & 0xff;
            // Только глобальный unicast 2000::/3, кроме документационного 2001:db8::/32.
            if ((first & 0xe0) != 0x20) return false;
            return !(first == 0x20 && second == 0x01 && third == 0x0d && fourth == 0xb8);
        }
        // Address lengths other than 4 or 16 bytes are treated as not public.
        return false;
    }

    private static String normalizedHost(String value) {
        if (value == null) return null;
        String host = value.toLowerCase(Locale.ROOT);
        // URI.getHost returns IPv6 literals in brackets, so "[::1]" becomes "::1" before any
        // comparison or lookup.
        return host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1) : host;
    }

    private static int effectivePort(URI uri) {
        // Mapping -1 to 443 makes an explicit :443 equal to no port.
        return uri.getPort() < 0 ? 443 : uri.getPort();
    }

    static boolean isAllowedCabinetPath(String value) {
        // Fast rejects of schemes, traversal, backslashes and spaces happen before the
        // per-character scan.
        if (value == null || !value.startsWith("/cabinet/") || value.contains("://")
                || value.contains("..") || value.contains("\\") || value.contains(" ")) {
            return false;
        }
        // Every character must be in the allowed set; for example "/cabinet/é" passes the checks
        // above but is refused here.
        for (int i = 0; i < value.length(); i++) {
            char letter = value.charAt(i);
            boolean valid = (letter >= 'a' && letter <= 'z')
                    || (letter >= 'A' && letter <= 'Z')
                    || (letter >= '0' && letter <= '9')
                    || letter == '/' || letter == '-' || letter == '_'
                    || letter == '.' || letter == '{' || letter == '}'
                    || letter == '?' || letter == '=' || letter == '&'
                    || letter == '%' || letter == '+' || letter == ':';
            if (!valid) {
                return false;
            }
        }
        return true;
    }
}
