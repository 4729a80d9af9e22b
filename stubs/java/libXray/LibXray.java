// Stand-in for the Xray core (libXray): invoke() answers the methods XrayRuntime calls with
// {"success","data","error"}; it converts share links and keeps a running flag, but carries no traffic.
package libXray;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static volatile boolean running;
    private static volatile DialerController dialer;
    private static volatile DialerController listener;
    private static volatile DialerController dnsController;
    private static volatile String dns;

    private LibXray() {
    }

    /**
     * Only stores the controller, and so does registerListenerController below. Nothing in this
     * stub calls protectFd, so no socket fd ever reaches it. The Xray core, by contrast, hands the
     * fd of each socket it dials to the registered controller.
     */
    public static void registerDialerController(DialerController controller) {
        dialer = controller;
    }

    public static void registerListenerController(DialerController controller) {
        listener = controller;
    }

    /**
     * Both the controller and the server are only kept until resetDNS clears them. No lookup in
     * this stub goes through either of them.
     */
    public static void setDNS(DialerController controller, String server) {
        dnsController = controller;
        dns = server;
    }

    public static void resetDNS() {
        dnsController = null;
        dns = null;
    }

    public static String invoke(String request) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject call = new JSONObject(request);
            JSONObject payload = call.optJSONObject("payload");
            JSONObject data = dispatch(call.optString("method"), payload == null ? new JSONObject() : payload);
            reply.put("success", true).put("data", data);
        } catch (Exception error) {
            try {
                reply.put("success", false).put("error", String.valueOf(error.getMessage()));
            } catch (Exception ignored) {
            }
        }
        return reply.toString();
    }

    private static JSONObject dispatch(String method, JSONObject payload) throws Exception {
        switch (method) {
            case "convertShareLinksToXrayJson":
                JSONArray outbounds = new JSONArray();
                for (String link : payload.optString("text").trim().split("\\s+")) {
                    if (!link.isEmpty()) outbounds.put(outbound(link));
                }
                if (outbounds.length() == 0) throw new IllegalArgumentException("no share link");
                return new JSONObject().put("outbounds", outbounds);
            case "runXray":
                outbounds(payload);
                running = true;
                return new JSONObject();
            case "testXray":
                outbounds(payload);
                return new JSONObject();
            case "getXrayState":
                return new JSONObject().put("running", running);
            case "stopXray":
                running = false;
                return new JSONObject();
            case "pingBatch":
                return pingBatch(payload);
            default:
                throw new IllegalArgumentException("unknown method: " + method);
        }
    }

    private static JSONArray outbounds(JSONObject payload) throws Exception {
        JSONArray outbounds = new JSONObject(payload.getString("xrayJson")).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new IllegalArgumentException("config has no outbounds");
        return outbounds;
    }

    // Times a TCP connect to each config's first outbound; results keep the configs' order.
    private static JSONObject pingBatch(JSONObject payload) throws Exception {
        JSONArray configs = payload.getJSONArray("configs");
        int timeoutMs = Math.max(1, payload.optInt("timeout", 5)) * 1000;
        JSONArray results = new JSONArray();
        for (int i = 0; i < configs.length(); i++) {
            JSONObject result = new JSONObject().put("success", false).put("delay", -1);
            // A plain Socket that is never passed to the registered dialer controller, so the
            // timed connect skips the fd protection the Xray core applies to its own dials.
            try (Socket socket = new Socket()) {
                JSONObject settings = outbounds(configs.getJSONObject(i)).getJSONObject(0).getJSONObject("settings");
                JSONArray list = settings.has("vnext") ? settings.getJSONArray("vnext") : settings.optJSONArray("servers");
                JSONObject server = list == null ? settings : list.getJSONObject(0);
                long start = System.nanoTime();
                socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), timeoutMs);
                result.put("success", true).put("delay", (System.nanoTime() - start) / 1_000_000);
            } catch (Exception ignored) {
            }
            results.put(result);
        }
        return new JSONObject().put("results", results);
    }

    private static JSONObject outbound(String link) throws Exception {
        int schemeEnd = link.indexOf("://");
        if (schemeEnd <= 0) throw new IllegalArgumentException("not a share link");
        String scheme = link.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
        String rest = link.substring(schemeEnd + 3);
        if (rest.indexOf('#') >= 0) rest = rest.substring(0, rest.indexOf('#'));
        if ("vmess".equals(scheme) && rest.indexOf('@') < 0) return vmess(new JSONObject(new String(base64(rest), StandardCharsets.UTF_8)));

        Map<String, String> query = new HashMap<>();
        int question = rest.indexOf('?');
        if (question >= 0) {
            for (String part : rest.substring(question + 1).split("&")) {
                int equals = part.indexOf('=');
                if (equals > 0) query.put(part.substring(0, equals), decode(part.substring(equals + 1)));
            }
            rest = rest.substring(0, question);
        }
        int at = rest.lastIndexOf('@');
        String user = at < 0 ? "" : rest.substring(0, at);
        String hostPort = rest.substring(at + 1).replaceAll("/.*$", "");
        int colon = hostPort.lastIndexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("no host:port");
        JSONObject server = new JSONObject()
                .put("address", hostPort.substring(0, colon).replace("[", "").replace("]", ""))
                .put("port", Integer.parseInt(hostPort.substring(colon + 1)));

        switch (scheme) {
            case "vless":
                server.put("users", new JSONArray().put(new JSONObject()
                        .put("id", decode(user))
                        .put("encryption", query.getOrDefault("encryption", "none"))
                        .putOpt("flow", query.get("flow"))));
                return outbound("vless", new JSONObject().put("vnext", new JSONArray().put(server)), stream(query, "none"));
            case "vmess":
                server.put("users", new JSONArray().put(new JSONObject()
                        .put("id", decode(user))
                        .put("alterId", 0)
                        .put("security", query.getOrDefault("encryption", "auto"))));
                return outbound("vmess", new JSONObject().put("vnext", new JSONArray().put(server)), stream(query, "none"));
            case "trojan":
                server.put("password", decode(user));
                return outbound("trojan", new JSONObject().put("servers", new JSONArray().put(server)), stream(query, "tls"));
            case "ss":
                String credentials = decode(user);
                if (credentials.indexOf(':') < 0) credentials = new String(base64(credentials), StandardCharsets.UTF_8);
                int split = credentials.indexOf(':');
                server.put("method", credentials.substring(0, split)).put("password", credentials.substring(split + 1));
                return outbound("shadowsocks", new JSONObject().put("servers", new JSONArray().put(server)), null);
            case "hysteria2":
            case "hy2":
                JSONObject stream = new JSONObject()
                        .put("network", "hysteria")
                        .put("security", "tls")
                        .put("tlsSettings", tls(query))
                        .put("hysteriaSettings", new JSONObject().put("version", 2).put("auth", decode(user)));
                return outbound("hysteria", server.put("version", 2), stream);
            default:
                throw new IllegalArgumentException("unsupported scheme: " + scheme);
        }
    }

    private static JSONObject vmess(JSONObject link) throws Exception {
        JSONObject user = new JSONObject()
                .put("id", link.getString("id"))
                .put("alterId", link.optInt("aid", 0))
                .put("security", link.optString("scy", "auto"));
        JSONObject server = new JSONObject()
                .put("address", link.getString("add"))
                .put("port", link.getInt("port"))
                .put("users", new JSONArray().put(user));
        Map<String, String> query = new HashMap<>();
        query.put("type", link.optString("net", "tcp"));
        query.put("security", "tls".equals(link.optString("tls")) ? "tls" : "none");
        String sni = link.optString("sni").isEmpty() ? link.optString("host") : link.optString("sni");
        if (!sni.isEmpty()) query.put("sni", sni);
        return outbound("vmess", new JSONObject().put("vnext", new JSONArray().put(server)), stream(query, "none"));
    }

    private static JSONObject outbound(String protocol, JSONObject settings, JSONObject stream) throws Exception {
        return new JSONObject()
                .put("tag", "proxy")
                .put("protocol", protocol)
                .put("settings", settings)
                .putOpt("streamSettings", stream);
    }

    private static JSONObject stream(Map<String, String> query, String defaultSecurity) throws Exception {
        String security = query.getOrDefault("security", defaultSecurity);
        JSONObject stream = new JSONObject()
                .put("network", query.getOrDefault("type", "tcp"))
                .put("security", security);
        if ("tls".equals(security)) stream.put("tlsSettings", tls(query));
        if ("reality".equals(security)) {
            stream.put("realitySettings", new JSONObject()
                    .putOpt("serverName", query.get("sni"))
                    .putOpt("publicKey", query.get("pbk"))
                    .putOpt("shortId", query.get("sid"))
                    .putOpt("fingerprint", query.get("fp")));
        }
        return stream;
    }

    private static JSONObject tls(Map<String, String> query) throws Exception {
        JSONObject tls = new JSONObject()
                .putOpt("serverName", query.get("sni"))
                .putOpt("fingerprint", query.get("fp"));
        if ("1".equals(query.get("insecure")) || "1".equals(query.get("allowInsecure"))) tls.put("allowInsecure", true);
        String alpn = query.get("alpn");
        if (alpn != null && !alpn.isEmpty()) tls.put("alpn", new JSONArray(alpn.split(",")));
        return tls;
    }

    // Percent-decoding that keeps '+' (passwords and base64 may hold it).
    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static byte[] base64(String value) {
        StringBuilder text = new StringBuilder(value.trim().replace('-', '+').replace('_', '/').replace("=", ""));
        while (text.length() % 4 != 0) text.append('=');
        return Base64.getDecoder().decode(text.toString());
    }
}
