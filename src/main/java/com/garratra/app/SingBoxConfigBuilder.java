/*
 * Translates an Xray-style profile JSON into a sing-box config string for a Hysteria2 server. The
 * first outbound whose protocol mentions "hyster" supplies the address, port, auth and TLS fields.
 * build wraps them into a socks inbound on loopback, a hysteria2 proxy outbound and a direct
 * outbound, sends private addresses directly and everything else through the proxy, and adds the
 * Clash API controller when a port is given.
 */
package com.garratra.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SingBoxConfigBuilder {
    private SingBoxConfigBuilder() {}

    static boolean isHysteria(JSONObject xray) {
        return hysteriaOutbound(xray) != null;
    }

    /**
     * Scans outbounds in order and returns the first object whose protocol contains "hyster" in
     * any case, so "hysteria" and "hysteria2" both match; non-object entries are skipped, and null
     * input or a missing outbounds array gives null.
     */
    static JSONObject hysteriaOutbound(JSONObject xray) {
        JSONArray outbounds = xray == null ? null : xray.optJSONArray("outbounds");
        if (outbounds == null) return null;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) continue;
            String protocol = outbound.optString("protocol", "").toLowerCase(Locale.ROOT);
            if (protocol.contains("hyster")) return outbound;
        }
        return null;
    }

    /**
     * Throws IllegalArgumentException when there is no Hysteria outbound, when settings or
     * streamSettings are absent, or when the address is blank or the port is not positive; auth is
     * optional.
     */
    static String build(JSONObject xray, int socksPort, int clashApiPort) throws Exception {
        JSONObject outbound = hysteriaOutbound(xray);
        if (outbound == null) throw new IllegalArgumentException("Профиль не является Hysteria2");
        JSONObject settings = outbound.optJSONObject("settings");
        JSONObject stream = outbound.optJSONObject("streamSettings");
        if (settings == null || stream == null) throw new IllegalArgumentException("В профиле нет параметров Hysteria2");

        String server = settings.optString("address", "").trim();
        int port = settings.optInt("port", 0);
        if (server.isEmpty() || port <= 0) throw new IllegalArgumentException("В профиле нет адреса Hysteria2");

        JSONObject hysteriaSettings = stream.optJSONObject("hysteriaSettings");
        String password = hysteriaSettings == null ? "" : hysteriaSettings.optString("auth", "").trim();

        JSONObject tlsSettings = stream.optJSONObject("tlsSettings");
        JSONObject tls = new JSONObject()
            .put("enabled", true)
            .put("server_name", tlsSettings != null
                ? tlsSettings.optString("serverName", "").trim()
                : "");
        if (tls.optString("server_name").isEmpty()) tls.put("server_name", server);
        if (tlsSettings != null && tlsSettings.optBoolean("allowInsecure", false)) {
            tls.put("insecure", true);
        }
        JSONArray alpn = tlsSettings == null ? null : tlsSettings.optJSONArray("alpn");
        // An empty ALPN list is left out rather than written as [].
        if (alpn != null && alpn.length() > 0) tls.put("alpn", alpn);

        JSONObject proxy = new JSONObject()
            .put("type", "hysteria2")
            .put("tag", "proxy")
            .put("server", server)
            .put("server_port", port);
        // The password key is omitted entirely when the profile has no auth.
        if (!password.isEmpty()) proxy.put("password", password);
        proxy.put("tls", tls);

        JSONArray inbounds = new JSONArray().put(new JSONObject()
            .put("type", "socks")
            .put("tag", "socks-in")
            .put("listen", "127.0.0.1")
            .put("listen_port", socksPort));

        JSONArray outbounds = new JSONArray()
            .put(proxy)
            .put(new JSONObject().put("type", "direct").put("tag", "direct"));
        // Private IP destinations bypass the proxy; route.final sends every other connection to
        // the tag "proxy".
        JSONArray rules = new JSONArray()
            .put(new JSONObject().put("ip_is_private", true).put("outbound", "direct"));

        JSONObject route = new JSONObject()
            .put("rules", rules)
            .put("final", "proxy");
        JSONObject root = new JSONObject()
            .put("log", new JSONObject().put("level", "warn").put("timestamp", true))
            .put("inbounds", inbounds)
            .put("outbounds", outbounds)
            .put("route", route);
        // A port of zero or less leaves the Clash API out; otherwise the controller listens on
        // loopback only.
        if (clashApiPort > 0) {
            root.put("experimental", new JSONObject().put("clash_api", new JSONObject()
                .put("external_controller", "127.0.0.1:" + clashApiPort)));
        }
        return root.toString();
    }
}
