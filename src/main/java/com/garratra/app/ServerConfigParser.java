/*
 * Turns a subscription response into a list of server entries plus short text notices, and later
 * finds the raw profile or link for one chosen server id. The first character of the trimmed
 * content picks the format: '[' means a JSON array of profiles, '{' means one JSON profile, and
 * anything else means share links, optionally base64-encoded. Both parse and profileForServer
 * derive each id through the same fromOutbound or fromLink and build steps, so an id returned by
 * parse is found again only when the same content is passed back. The class has no fields, so
 * calls share no state.
 */
package com.garratra.app;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerConfigParser {
    private ServerConfigParser() {
    }

    /**
     * Null or blank content fails at once. Parse errors inside the helpers become notices rather
     * than exceptions, so the call fails only when neither list received anything.
     */
    static Parsed parse(String content) throws CabinetException {
        String safe = content == null ? "" : content.trim();
        if (safe.isEmpty()) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Пустой ответ подписки");
        }

        ArrayList<ServerEntry> servers = new ArrayList<>();
        ArrayList<String> notices = new ArrayList<>();
        if (safe.charAt(0) == '[') {
            parseXrayArray(safe, servers, notices);
        } else if (safe.charAt(0) == '{') {
            parseXrayObject(safe, servers, notices);
        } else {
            parseText(safe, servers, notices);
        }

        if (servers.isEmpty() && notices.isEmpty()) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "В подписке нет доступных серверов");
        }
        return new Parsed(servers, notices);
    }

    /**
     * Returns the exact text to hand on for one server: the matching profile as JSON for JSON
     * input, or the trimmed matching line for link input. The id format is checked before any
     * parsing. Each candidate id is recomputed the same way parse did. JSON errors are swallowed
     * and fall through to the final exception, as does an id that no longer matches because the
     * content changed.
     */
    static String profileForServer(String content, String serverId) throws CabinetException {
        if (serverId == null || !serverId.matches("server-[a-fA-F0-9]{1,16}")) {
            throw new CabinetException("VALIDATION_ERROR", "Выберите сервер для подключения");
        }
        String safe = content == null ? "" : content.trim();
        if (safe.isEmpty()) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Сначала обновите список серверов");
        }

        if (safe.charAt(0) == '[') {
            try {
                JSONArray profiles = new JSONArray(safe);
                for (int index = 0; index < profiles.length(); index++) {
                    JSONObject profile = profiles.optJSONObject(index);
                    if (profile == null) {
                        continue;
                    }
                    String inheritedRemarks = firstNonEmpty(
                        profile.optString("remarks", ""), profile.optString("tag", ""));
                    JSONArray outbounds = profile.optJSONArray("outbounds");
                    if (outbounds != null && outbounds.length() > 0) {
                        // Only the first usable outbound of a profile can match, mirroring
                        // parseXrayArray, which lists one server per profile.
                        ServerEntry candidate = firstUsableOutbound(outbounds, inheritedRemarks);
                        if (candidate != null && serverId.equals(candidate.id)) {
                            // selectedProfileJson can return an empty string, which is returned as
                            // is rather than raising the exception below.
                            return selectedProfileJson(profile, outbounds, candidate, inheritedRemarks);
                        }
                    } else {
                        // A profile without outbounds is read as a single outbound and returned
                        // whole.
                        ServerEntry candidate = fromOutbound(profile, inheritedRemarks);
                        if (candidate != null && serverId.equals(candidate.id)) {
                            return profile.toString();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        } else if (safe.charAt(0) == '{') {
            try {
                JSONObject profile = new JSONObject(safe);
                JSONArray outbounds = profile.optJSONArray("outbounds");
                if (outbounds != null && outbounds.length() > 0) {
                    String remarks = firstNonEmpty(
                        profile.optString("remarks", ""), profile.optString("tag", ""));
                    ServerEntry candidate = firstUsableOutbound(outbounds, remarks);
                    if (candidate != null && serverId.equals(candidate.id)) {
                        return selectedProfileJson(profile, outbounds, candidate, remarks);
                    }
                } else {
                    ServerEntry candidate = fromOutbound(profile, firstNonEmpty(
                        profile.optString("remarks", ""), profile.optString("tag", "")));
                    if (candidate != null && serverId.equals(candidate.id)) {
                        return profile.toString();
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            // decodeText turns a base64 subscription into its link lines. The first line whose
            // recomputed id matches wins, so a duplicate id resolves to the earliest line.
            for (String line : decodeText(safe).split("\\r?\\n")) {
                String candidateLine = line.trim();
                ServerEntry candidate = candidateLine.isEmpty() ? null : fromLink(candidateLine);
                if (candidate != null && serverId.equals(candidate.id)) {
                    return candidateLine;
                }
            }
        }

        throw new CabinetException("VALIDATION_ERROR", "Выбранный сервер недоступен. Обновите список серверов.");
    }

    /**
     * Builds a copy of the profile in which the selected outbound comes first and the rest keep
     * their relative order. For example, [freedom, vless A, trojan B] with A selected becomes
     * [vless A, freedom, trojan B]. The profile and each outbound are deep-copied by
     * reserializing, so the caller's objects are not changed. A profile with routing rules is
     * returned as a copy with its order untouched. An empty string is returned when no outbound
     * yields the selected id or any JSON step fails.
     */
    private static String selectedProfileJson(
        JSONObject profile, JSONArray outbounds, ServerEntry selected, String inheritedRemarks
    ) {
        try {
            JSONObject copy = new JSONObject(profile.toString());
            if (hasRoutingRules(copy)) {
                return copy.toString();
            }
            JSONArray ordered = new JSONArray();
            JSONObject chosen = null;
            for (int index = 0; index < outbounds.length(); index++) {
                JSONObject outbound = outbounds.optJSONObject(index);
                if (outbound == null) {
                    continue;
                }
                ServerEntry candidate = fromOutbound(outbound, inheritedRemarks);
                // Ids are recomputed with the same inherited remarks used during parsing, so they
                // line up with selected.id.
                if (candidate != null && selected.id.equals(candidate.id)) {
                    chosen = outbound;
                    break;
                }
            }
            if (chosen == null) {
                return "";
            }
            ordered.put(new JSONObject(chosen.toString()));
            for (int index = 0; index < outbounds.length(); index++) {
                JSONObject outbound = outbounds.optJSONObject(index);
                // Reference comparison is enough because chosen was taken from this same array; an
                // outbound with equal content elsewhere is still kept.
                if (outbound != null && outbound != chosen) {
                    ordered.put(new JSONObject(outbound.toString()));
                }
            }
            copy.put("outbounds", ordered);
            return copy.toString();
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * True only when routing.rules exists and is non-empty; an absent routing object or an empty
     * rules array counts as no rules.
     */
    private static boolean hasRoutingRules(JSONObject profile) {
        JSONObject routing = profile.optJSONObject("routing");
        JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
        return rules != null && rules.length() > 0;
    }

    /**
     * Wraps the single profile in a one-element array and reuses the array path. An object that
     * fails to parse yields a fixed notice instead of the raw text.
     */
    private static void parseXrayObject(
        String content, List<ServerEntry> servers, List<String> notices
    ) {
        try {
            JSONObject profile = new JSONObject(content);
            parseXrayArray(new JSONArray().put(profile).toString(), servers, notices);
        } catch (Exception error) {
            addNotice(notices, "Не удалось разобрать конфигурацию серверов");
        }
    }

    /**
     * Each object element contributes at most one server, and non-object elements are skipped. A
     * profile with a non-empty outbounds array adds its first usable outbound without the
     * duplicate check. A profile without outbounds is read as an outbound itself and goes through
     * addUniqueServer. A profile that yields nothing leaves a notice built from its remarks or
     * protocol.
     */
    private static void parseXrayArray(
        String content, List<ServerEntry> servers, List<String> notices
    ) {
        try {
            JSONArray profiles = new JSONArray(content);
            for (int index = 0; index < profiles.length(); index++) {
                JSONObject profile = profiles.optJSONObject(index);
                if (profile == null) {
                    continue;
                }
                String inheritedRemarks = firstNonEmpty(
                    profile.optString("remarks", ""), profile.optString("tag", ""));
                JSONArray outbounds = profile.optJSONArray("outbounds");
                if (outbounds != null && outbounds.length() > 0) {
                    ServerEntry selected = firstUsableOutbound(outbounds, inheritedRemarks);
                    if (selected == null) {
                        addNotice(notices, noticeForProfile(profile, inheritedRemarks));
                    } else {
                        servers.add(selected);
                    }
                    continue;
                }
                ServerEntry entry = fromOutbound(profile, inheritedRemarks);
                if (entry == null) {
                    addNotice(notices, noticeForProfile(profile, inheritedRemarks));
                } else {
                    addUniqueServer(servers, entry);
                }
            }
        } catch (Exception error) {
            // When the text is not a JSON array, the whole content, base64-decoded if possible, is
            // offered as one notice. addNotice discards it if it holds a link or a flagged
            // fragment.
            addNotice(notices, decodeText(content));
        }
    }

    /**
     * Each non-blank line not starting with '//' is either a recognised share link or a notice. A
     * non-link line contributes only its text after '#', so a plain line such as 'Expires soon'
     * gives an empty remark that addNotice drops.
     */
    private static void parseText(
        String content, List<ServerEntry> servers, List<String> notices
    ) {
        for (String rawLine : decodeText(content).split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            ServerEntry entry = fromLink(line);
            if (entry == null) {
                addNotice(notices, decodeRemark(line));
            } else {
                addUniqueServer(servers, entry);
            }
        }
    }

    /**
     * Two entries are duplicates when port, protocol label and address (ignoring case) match,
     * whatever their remarks. The earlier entry is kept, so remarks 'A' and 'B' on host:443 with
     * the same protocol collapse to 'A'.
     */
    private static void addUniqueServer(List<ServerEntry> servers, ServerEntry entry) {
        for (ServerEntry existing : servers) {
            if (existing.port == entry.port
                && existing.protocol.equals(entry.protocol)
                && existing.address.equalsIgnoreCase(entry.address)) {
                return;
            }
        }
        servers.add(entry);
    }

    /**
     * Makes two passes over the outbounds. Pass 0 accepts only share-link protocols such as vless
     * or trojan, and pass 1 accepts any other protocol that is not a service one; freedom,
     * blackhole, dns and wireguard outbounds are skipped in both passes. For example, [freedom,
     * socks, vless] returns the vless entry in pass 0, while [freedom, socks] returns socks in
     * pass 1 if its address and port are connectable. Returns null when no outbound yields an
     * entry.
     */
    private static ServerEntry firstUsableOutbound(JSONArray outbounds, String inheritedRemarks) {
        for (int phase = 0; phase < 2; phase++) {
            for (int index = 0; index < outbounds.length(); index++) {
                JSONObject outbound = outbounds.optJSONObject(index);
                String protocol = outbound == null ? "" : outbound.optString("protocol", "").toLowerCase();
                if (outbound == null
                    || isServiceProtocol(protocol)
                    || (phase == 0 && !isKnownScheme(protocol))) {
                    continue;
                }
                ServerEntry entry = fromOutbound(outbound, inheritedRemarks);
                if (entry != null) {
                    return entry;
                }
            }
        }
        return null;
    }

    private static boolean isServiceProtocol(String protocol) {
        return "freedom".equals(protocol)
            || "blackhole".equals(protocol)
            || "dns".equals(protocol)
            || "wireguard".equals(protocol);
    }

    /**
     * Prefers a remark, then the protocol of the first outbound that names one, then a generic
     * message. The first argument already holds remarks-then-tag of the same profile, so the other
     * two lookups only repeat it.
     */
    private static String noticeForProfile(JSONObject profile, String inheritedRemarks) {
        String remark = firstNonEmpty(
            inheritedRemarks, profile.optString("remarks", ""), profile.optString("tag", ""));
        if (!remark.isEmpty()) {
            return remark;
        }
        JSONArray outbounds = profile.optJSONArray("outbounds");
        if (outbounds != null) {
            for (int index = 0; index < outbounds.length(); index++) {
                JSONObject outbound = outbounds.optJSONObject(index);
                String protocol = outbound == null ? "" : outbound.optString("protocol", "");
                if (!protocol.isEmpty()) {
                    return "Профиль без поддерживаемого сервера: " + protocol;
                }
            }
        }
        return "В ответе подписки нет поддерживаемых серверов";
    }

    /**
     * Notices are trimmed and kept unique, and the list is capped at eight entries; later ones are
     * silently dropped. Blank values, values containing '://', and values flagged by
     * NativeBoundaryGuard are not stored.
     */
    private static void addNotice(List<String> notices, String value) {
        String safe = value == null ? "" : value.trim();
        // Remote notices must never expose raw share-link secrets.
        if (safe.isEmpty() || safe.contains("://") || NativeBoundaryGuard.hasForbiddenValueFragment(safe)) {
            return;
        }
        if (!notices.contains(safe) && notices.size() < 8) {
            notices.add(safe);
        }
    }

    /**
     * Address and port come from the first entry of settings.vnext, settings.servers or
     * settings.peers, in that order, reading address, then domain, then host. Without such an
     * entry, settings.address or settings.server and settings.port are used. Returns null for a
     * missing protocol, an address or port that isConnectable rejects, or an all-zero identity.
     * Transport and security come from streamSettings.network and streamSettings.security, and are
     * empty when absent.
     */
    private static ServerEntry fromOutbound(JSONObject outbound, String inheritedRemarks) {
        String protocol = outbound.optString("protocol", "").toLowerCase();
        if (protocol.isEmpty()) {
            return null;
        }
        JSONObject settings = outbound.optJSONObject("settings");
        JSONObject server = firstServer(settings);
        String address = server == null
            ? settings == null ? "" : firstNonEmpty(
                settings.optString("address", ""), settings.optString("server", ""))
            : firstNonEmpty(
                server.optString("address", ""),
                server.optString("domain", ""),
                server.optString("host", ""));
        int port = server == null ? (settings == null ? 0 : settings.optInt("port", 0))
            : server.optInt("port", 0);
        // Inherited remarks win; the outbound's own remarks are used only when the profile had
        // neither remarks nor tag.
        String remarks = firstNonEmpty(inheritedRemarks, remarkOf(outbound, inheritedRemarks));
        if (!isConnectable(address, port) || hasZeroIdentity(server)) {
            return null;
        }
        JSONObject streamSettings = outbound.optJSONObject("streamSettings");
        return build(
            remarks,
            protocol,
            streamSettings == null ? "" : streamSettings.optString("network", ""),
            streamSettings == null ? "" : streamSettings.optString("security", ""),
            address,
            port
        );
    }

    private static ServerEntry fromLink(String link) {
        int schemeIndex = link.indexOf("://");
        if (schemeIndex <= 0) {
            return null;
        }
        String scheme = link.substring(0, schemeIndex).toLowerCase();
        if (!isKnownScheme(scheme)) {
            return null;
        }
        String body = link.substring(schemeIndex + 3);
        String remarks = decodeRemark(link);
        int hash = body.indexOf('#');
        if (hash >= 0) {
            body = body.substring(0, hash);
        }
        // A vmess link without '@' carries its server as base64-encoded JSON.
        if ("vmess".equals(scheme) && !body.contains("@")) {
            try {
                JSONObject vmess = new JSONObject(decodeText(body));
                String address = vmess.optString("add", "");
                int port = vmess.optInt("port", 0);
                // Remarks from the '#' fragment take precedence over the JSON 'ps' field. A base64
                // or JSON failure gives null.
                return !isConnectable(address, port) ? null : build(firstNonEmpty(remarks, vmess.optString("ps", "")),
                    scheme, vmess.optString("net", ""), vmess.optString("tls", ""), address, port);
            } catch (Exception error) {
                return null;
            }
        }
        String query = body.contains("?") ? body.substring(body.indexOf('?') + 1) : "";
        body = body.contains("?") ? body.substring(0, body.indexOf('?'))
            : body;
        if (body.contains("@")) {
            body = body.substring(body.lastIndexOf('@') + 1);
        }
        // A path after host:port, as in "host:443/?type=ws", is not part of the port.
        if (body.contains("/")) {
            body = body.substring(0, body.indexOf('/'));
        }
        // The last colon splits host from port, so a host that itself contains colons keeps them.
        // A missing colon, or one at index 0, means there is no host.
        int colon = body.lastIndexOf(':');
        if (colon <= 0) {
            return null;
        }
        String address = body.substring(0, colon);
        int port = parsePort(body.substring(colon + 1));
        if (!isConnectable(address, port)) {
            return null;
        }
        return build(
            remarks,
            scheme,
            queryValue(query, "type", queryValue(query, "net", "")),
            queryValue(query, "security", ""),
            address,
            port
        );
    }

    /**
     * The id covers remarks, address, protocol label and port only, so entries that differ just in
     * transport or security get the same id. Flag, country and city come from
     * LocationCatalog.resolve on the remarks.
     */
    private static ServerEntry build(
        String remarks, String protocol, String transport, String security, String address, int port
    ) {
        LocationCatalog.Location location = LocationCatalog.resolve(remarks);
        String protoLabel = protocolLabel(protocol);
        String transportLabel = transportLabel(transport, protocol);
        String securityLabel = securityLabel(security);
        String id = ServerEntry.stableId(remarks, address, protoLabel, port);
        return new ServerEntry(
            id, location.flag, location.country, location.city,
            protoLabel, transportLabel, securityLabel, remarks, false, address, port);
    }

    /**
     * Only the first element of the first present, non-empty array counts, checked in the order
     * vnext, servers, peers. If that element is not an object, the next array is tried.
     */
    private static JSONObject firstServer(JSONObject settings) {
        if (settings == null) {
            return null;
        }
        JSONObject value = firstOfArray(settings.optJSONArray("vnext"));
        if (value != null) return value;
        value = firstOfArray(settings.optJSONArray("servers"));
        if (value != null) return value;
        return firstOfArray(settings.optJSONArray("peers"));
    }

    private static JSONObject firstOfArray(JSONArray array) {
        return array == null || array.length() == 0 ? null : array.optJSONObject(0);
    }

    /**
     * Takes the first non-blank value among id, password and uuid, and reports true when it
     * consists only of '0' and '-' characters. A missing server or a blank identity gives false.
     */
    private static boolean hasZeroIdentity(JSONObject server) {
        if (server == null) {
            return false;
        }
        String identity = firstNonEmpty(
            server.optString("id", ""),
            server.optString("password", ""),
            server.optString("uuid", ""));
        return !identity.isEmpty() && identity.replace("-", "").replace("0", "").isEmpty();
    }

    private static boolean isConnectable(String address, int port) {
        return address != null
            && !address.trim().isEmpty()
            && port > 0
            && port <= 65535
            && !"0.0.0.0".equals(address)
            && !"::".equals(address)
            && port != 1
            && !address.replace(":", "").replace("0", "").isEmpty();
    }

    /**
     * This is the set of schemes accepted from share links. It is also the preferred set in the
     * first pass of firstUsableOutbound.
     */
    private static boolean isKnownScheme(String scheme) {
        return "vless".equals(scheme)
            || "vmess".equals(scheme)
            || "trojan".equals(scheme)
            || "ss".equals(scheme)
            || "hysteria".equals(scheme)
            || "hysteria2".equals(scheme)
            || "hy2".equals(scheme);
    }

    /**
     * Prefix matching maps variants to one label: 'hysteria2' and 'hy2' both give Hysteria2, and
     * 'shadowsocks' is caught by contains. Anything else, such as 'socks', becomes '—'.
     */
    private static String protocolLabel(String protocol) {
        String value = protocol == null ? "" : protocol.toLowerCase();
        if (value.startsWith("vless")) return "VLESS";
        if (value.startsWith("vmess")) return "VMess";
        if (value.startsWith("trojan")) return "Trojan";
        if (value.startsWith("ss") || value.contains("shadowsocks")) return "Shadowsocks";
        if (value.startsWith("hysteria") || value.startsWith("hy2")) return "Hysteria2";
        return "—";
    }

    /**
     * Hysteria-family protocols are always QUIC, whatever the transport. An empty or unknown
     * transport falls back to TCP, so ('', 'vless') gives TCP.
     */
    private static String transportLabel(String transport, String protocol) {
        String value = transport == null ? "" : transport.toLowerCase();
        String proto = protocol == null ? "" : protocol.toLowerCase();
        if ("hysteria".equals(proto) || "hysteria2".equals(proto) || "hy2".equals(proto)) return "QUIC";
        if ("xhttp".equals(value)) return "xHTTP";
        if ("splithttp".equals(value)) return "xHTTP";
        if ("grpc".equals(value)) return "gRPC";
        if ("kcp".equals(value)) return "KCP";
        if ("ws".equals(value) || "websocket".equals(value)) return "WS";
        if ("hysteria".equals(value) || "quic".equals(value)) return "QUIC";
        if ("domainsocket".equals(value)) return "Domain Socket";
        if ("httpupgrade".equals(value)) return "HTTP Upgrade";
        if ("http".equals(value) || "h2".equals(value)) return "HTTP";
        return "TCP";
    }

    /**
     * Unrecognised values are upper-cased, so 'none' becomes 'NONE'; an empty value becomes '—'.
     */
    private static String securityLabel(String security) {
        String value = security == null ? "" : security.toLowerCase();
        if ("reality".equals(value)) return "Reality";
        if ("tls".equals(value)) return "TLS";
        return value.isEmpty() ? "—" : value.toUpperCase();
    }

    private static String remarkOf(JSONObject outbound, String inherited) {
        String remarks = outbound.optString("remarks", "");
        return remarks.isEmpty() ? inherited : remarks;
    }

    /**
     * Returns the raw, undecoded value of the first 'name=value' pair whose key equals name
     * ignoring case. For example, 'type=ws&security=tls' with 'security' gives 'tls'. Pairs
     * without '=' or with an empty key are skipped.
     */
    private static String queryValue(String query, String name, String fallback) {
        if (query == null || query.isEmpty()) {
            return fallback;
        }
        for (String part : query.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0 && name.equalsIgnoreCase(part.substring(0, equals))) {
                return part.substring(equals + 1);
            }
        }
        return fallback;
    }

    /**
     * Non-numeric or overflowing text yields 0, which isConnectable then rejects.
     */
    private static int parsePort(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Skips null and whitespace-only values and returns the first remaining one trimmed, or an
     * empty string if none remains.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Input whose whitespace-free form contains '://' is treated as plain links and returned
     * unchanged, line breaks included. Otherwise whitespace is removed, URL-safe '-' and '_'
     * become '+' and '/', and the result is base64-decoded as UTF-8. Any character outside the
     * alphabet makes decodeBase64 throw, and then the original text is returned.
     */
    static String decodeText(String raw) {
        String compact = raw.replaceAll("\\s+", "");
        if (compact.isEmpty()) {
            return "";
        }
        if (compact.contains("://")) {
            return raw;
        }
        try {
            String normalized = compact.replace('-', '+').replace('_', '/');
            byte[] decoded = decodeBase64(normalized);
            return new String(decoded, StandardCharsets.UTF_8);
        } catch (Exception error) {
            return raw;
        }
    }

    /**
     * Accumulates 6 bits per character and emits a byte whenever 8 or more are pending, so 'TWFu'
     * gives bytes 77, 97 and 110. Decoding stops at the first '=', missing padding is accepted,
     * and leftover bits of a trailing partial group are discarded. Bits shifted out of the int do
     * not matter, because only the low pending bits are read.
     */
    private static byte[] decodeBase64(String value) {
        int len = value.length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            if (ch == '=') break;
            int idx = base64Digit(ch);
            if (idx < 0) throw new IllegalArgumentException("invalid base64");
            buffer = (buffer << 6) | idx; bits += 6;
            if (bits >= 8) { bits -= 8; out.write((buffer >> bits) & 0xFF); }
        }
        return out.toByteArray();
    }

    private static int base64Digit(char ch) {
        if (ch >= 'A' && ch <= 'Z') return ch - 'A';
        if (ch >= 'a' && ch <= 'z') return ch - 'a' + 26;
        if (ch >= '0' && ch <= '9') return ch - '0' + 52;
        if (ch == '+') return 62;
        if (ch == '/') return 63;
        return -1;
    }

    /**
     * Returns the URL-decoded text after the first '#', or an empty string when there is no '#' or
     * nothing follows it. A '+' decodes to a space, and a malformed escape such as '%zz' returns
     * the text undecoded.
     */
    private static String decodeRemark(String link) {
        int hash = link == null ? -1 : link.indexOf('#');
        if (hash < 0 || hash + 1 >= link.length()) {
            return "";
        }
        String encoded = link.substring(hash + 1);
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (Exception error) {
            return encoded;
        }
    }

    /**
     * Keeps the two lists it is given by reference, so later changes to them show through.
     */
    static final class Parsed {
        final List<ServerEntry> servers;
        final List<String> notices;

        Parsed(List<ServerEntry> servers, List<String> notices) {
            this.servers = servers;
            this.notices = notices;
        }

        int serverCount() {
            return servers.size();
        }
    }
}
