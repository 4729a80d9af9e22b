/*
 * Holds one displayable server: labels for location, protocol, transport and security, the remark,
 * and a connect address and port kept out of its JSON form. An entry is built either from parsed
 * subscription data or, through placeholder, from a subscription message; a placeholder is flagged
 * and has no address. The id is a hash of remarks, protocol, address and port, so equal inputs
 * always give equal ids.
 */
package com.garratra.app;

import org.json.JSONObject;

final class ServerEntry {
    final String id;
    final String flag;
    final String country;
    final String city;
    final String protocol;
    final String transport;
    final String security;
    final String remarks;
    final boolean placeholder;

    // Not included in toSafeJson().
    final String address;
    final int port;

    ServerEntry(
        String id, String flag, String country, String city,
        String protocol, String transport, String security,
        String remarks, boolean placeholder, String address, int port
    ) {
        this.id = id;
        this.flag = flag;
        this.country = country;
        this.city = city;
        this.protocol = protocol;
        this.transport = transport;
        this.security = security;
        this.remarks = remarks;
        this.placeholder = placeholder;
        this.address = address;
        this.port = port;
    }

    /**
     * The id hashes the literal 'placeholder', the stripped text, an empty protocol and port 0, so
     * the same message always gets the same id. A missing leading flag becomes a globe, empty text
     * becomes a generic caption, and remarks keep the full original message.
     */
    static ServerEntry placeholder(String message) {
        String flag = LocationCatalog.leadingFlag(message);
        String text = LocationCatalog.stripLeadingSymbols(message);
        return new ServerEntry(
            stableId("placeholder", text, "", 0),
            flag.isEmpty() ? "🌐" : flag,
            text.isEmpty() ? "Сообщение подписки" : text,
            "Сообщение подписки",
            "—", "—", "—", message,
            true, "", 0);
    }

    /**
     * The protocol label is written under the key 'proto'. Failures from put are ignored, so the
     * returned object can be partial.
     */
    JSONObject toSafeJson() {
        JSONObject value = new JSONObject();
        try {
            value.put("id", id);
            value.put("flag", flag);
            value.put("country", country);
            value.put("city", city);
            value.put("proto", protocol);
            value.put("transport", transport);
            value.put("security", security);
            value.put("remarks", safeRemarks());
            value.put("placeholder", placeholder);
        } catch (Exception ignored) {
        }
        return value;
    }

    private String safeRemarks() {
        // Remarks can contain a pasted share link; fall back to the country then.
        String value = remarks == null ? "" : remarks;
        // A remark flagged by NativeBoundaryGuard is replaced by the country as well.
        return value.contains("://") || NativeBoundaryGuard.hasForbiddenValueFragment(value)
                ? country
                : value;
    }

    /**
     * Joins remarks (null as empty), protocol, address and port with '|', as in 'A|VLESS|h|443'.
     * Each char is then mixed in by XOR followed by a multiply, with int overflow wrapping modulo
     * 2^32. toHexString prints the result unsigned without leading zeros, giving one to eight hex
     * digits.
     */
    static String stableId(String remarks, String address, String protocol, int port) {
        String source = (remarks == null ? "" : remarks) + "|" + protocol
            + "|" + address + "|" + port;
        int hash = 0x811c9dc5;
        for (int index = 0; index < source.length(); index++) {
            hash ^= source.charAt(index);
            hash *= 0x01000193;
        }
        return "server-" + Integer.toHexString(hash);
    }
}
