/*
 * Covers the pieces that build and run the VPN core's JSON config. XrayRuntime converts share
 * links, starts and stops the core, and pings profiles. TunnelConfigTuning rewrites a config from
 * TunnelSettings, which lives in SharedPreferences. DpiMaskSettings and PerAppProxySettings parse
 * subscription headers and their own stored JSON. Failures surface as CabinetException, whose code
 * and message are checked separately by fails.
 */
package com.garratra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class TunnelRulesTest {
    /**
     * The Robolectric application, whose SharedPreferences back TunnelSettings.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void xrayRuntimeRefusesBadLinksConfigsAndSecondStart() throws Exception {
        // An unsupported scheme is refused at conversion, before any start.
        fails(() -> XrayRuntime.convertShareLink("ftp://user@localhost:1"), "VALIDATION_ERROR", "Ссылка этого сервера не поддерживается VPN-ядром");
        XrayRuntime runtime = new XrayRuntime(null, false);
        // A config without outbounds fails to start and leaves the runtime stopped.
        fails(() -> runtime.start("{\"outbounds\":[]}"), "SERVER_UNAVAILABLE", "Не удалось запустить VPN-ядро. Проверьте профиль сервера.");
        assertFalse(runtime.isRunning());
        String config = XrayRuntime.convertShareLink("vless://id@localhost:1?security=tls#x").toString();
        runtime.start(config);
        try {
            // A second start while running is refused. The finally block stops the core even if
            // that check fails.
            fails(() -> runtime.start(config), "VALIDATION_ERROR", "VPN уже подключён или выполняет запуск");
        } finally {
            runtime.stop();
        }
        assertFalse(runtime.isRunning());
        // Each unusable profile yields -1 at its own position, and null yields an empty array.
        assertArrayEquals(new int[] {-1, -1}, XrayRuntime.pingProfiles(Arrays.asList("not a link", "{\"outbounds\":[]}")));
        assertEquals(0, XrayRuntime.pingProfiles(null).length);
    }

    @Test
    public void tuningWritesLogIpPreferenceSplitAndDnsRules() throws Exception {
        TunnelSettings settings = new TunnelSettings(app);
        settings.update(new JSONObject("{logLevel:'debug',ipPreference:'ipv4',splitDomains:'Example.com\\ngeosite:ru',"
                + "splitIps:'10.0.0.0/8',dnsMode:'custom',dnsAddress:'10.53.0.1'}"));
        JSONObject source = new JSONObject("{outbounds:[{tag:'proxy',protocol:'vless'},{tag:'free',protocol:'freedom'}],"
                + "routing:{rules:[{outboundTag:'proxy'}]}}");
        String before = source.toString();
        // apply works on a copy; the string comparison shows the source is untouched.
        JSONObject tuned = TunnelConfigTuning.apply(source, settings);
        assertEquals(before, source.toString());
        assertEquals("debug", tuned.getJSONObject("log").getString("loglevel"));
        // IPv4 preference adds UseIPv4 only to the proxy outbound, not the freedom one, and custom
        // DNS appends a dns-protocol outbound.
        assertEquals("[{\"tag\":\"proxy\",\"protocol\":\"vless\",\"domainStrategy\":\"UseIPv4\"},{\"tag\":\"free\",\"protocol\":\"freedom\"},"
                + "{\"tag\":\"foxly-dns\",\"protocol\":\"dns\"}]", tuned.getJSONArray("outbounds").toString());
        // The rules are prepended in this order: port 53 to the DNS outbound, split domains, split
        // IPs, then private IPs. Domains are lowercased and get domain: unless they already carry
        // geosite:. The split and private rules target the existing freedom outbound; the original
        // rule comes last.
        assertEquals("[{\"type\":\"field\",\"port\":\"53\",\"outboundTag\":\"foxly-dns\"},"
                + "{\"type\":\"field\",\"domain\":[\"domain:example.com\",\"geosite:ru\"],\"outboundTag\":\"free\"},"
                + "{\"type\":\"field\",\"ip\":[\"10.0.0.0\\/8\"],\"outboundTag\":\"free\"},"
                + "{\"type\":\"field\",\"ip\":[\"geoip:private\"],\"outboundTag\":\"free\"},{\"outboundTag\":\"proxy\"}]",
                tuned.getJSONObject("routing").getJSONArray("rules").toString());
        // Custom mode replaces DNS with the single given server and sets queryStrategy to UseIP.
        assertEquals("{\"servers\":[{\"address\":\"10.53.0.1\"}],\"queryStrategy\":\"UseIP\"}", tuned.getJSONObject("dns").toString());

        settings.reset();
        JSONObject plain = TunnelConfigTuning.apply(new JSONObject("{outbounds:[{protocol:'vless'}]}"), settings);
        // After reset, the log level is warn, no DNS section is added, and the private-IP rule
        // points at direct because no freedom outbound exists.
        assertEquals("{\"outbounds\":[{\"protocol\":\"vless\"}],\"log\":{\"loglevel\":\"warn\"},\"routing\":{\"rules\":"
                + "[{\"type\":\"field\",\"ip\":[\"geoip:private\"],\"outboundTag\":\"direct\"}]}}", plain.toString());
        fails(() -> TunnelConfigTuning.apply(null, settings), "VALIDATION_ERROR", "Пустой профиль туннеля");
    }

    @Test
    public void dnsModesDohSystemAndNothingUsable() throws Exception {
        JSONObject config = new JSONObject("{outbounds:[{tag:'own',protocol:'dns'}],dns:{queryStrategy:'UseIPv4'}}");
        // The arguments after the mode are the custom address, the DoH URL and the domestic DNS.
        TunnelConfigTuning.applyDns(config, "doh", "10.53.0.1", "https://dns.service.example/dns-query", " 10.53.0.2 ");
        // The trimmed domestic server comes first, limited to the ru domain lists. The DoH URL
        // follows, with its scheme rewritten to https+local. The existing queryStrategy is kept.
        assertEquals("{\"queryStrategy\":\"UseIPv4\",\"servers\":[{\"address\":\"10.53.0.2\",\"domains\":"
                + "[\"geosite:geolocation-ru\",\"geosite:category-ru\"]},{\"address\":\"https+local:\\/\\/dns.service.example\\/dns-query\"}]}",
                config.getJSONObject("dns").toString());
        // The config's own dns outbound stays, and one more is appended.
        assertEquals("[{\"tag\":\"own\",\"protocol\":\"dns\"},{\"tag\":\"foxly-dns\",\"protocol\":\"dns\"}]",
                config.getJSONArray("outbounds").toString());
        for (String mode : new String[] {"system", "doh"}) {
            JSONObject untouched = new JSONObject("{outbounds:[]}");
            // System mode, or DoH with an http URL and a blank domestic server, leaves the config
            // untouched.
            TunnelConfigTuning.applyDns(untouched, mode, "10.53.0.1", "http://dns.service.example", " ");
            assertEquals("{\"outbounds\":[]}", untouched.toString());
        }
    }

    @Test
    public void dpiMaskParsesHeadersAndChainsTlsOverTcpOnce() throws Exception {
        DpiMaskSettings mask = DpiMaskSettings.fromHeaders(Map.of("fragmentation-enable", "1", "fragmentation-packets", "QUIC",
                "fragmentation-length", "100-", "fragmentation-interval", "5", "noises-enable", "true", "noises-type", "Str!", "noises-packet", "1-2-3"));
        // The packets value is lowercased. The incomplete length, the invalid noise type and the
        // three-part noise packet fall back to defaults, while interval 5 is kept.
        String stored = "{\"enabled\":true,\"packets\":\"quic\",\"length\":\"100-200\",\"interval\":\"5\",\"noise\":true,"
                + "\"noiseType\":\"rand\",\"noisePacket\":\"10-20\",\"noiseDelay\":\"10-100\"}";
        assertEquals(stored, mask.toJson());
        assertEquals(stored, DpiMaskSettings.fromStored(stored).toJson());
        // on is not accepted. Malformed stored JSON, or enabled=false, gives a disabled mask.
        assertFalse(DpiMaskSettings.fromHeaders(Map.of("fragmentation-enable", "on")).enabled);
        assertFalse(DpiMaskSettings.fromStored("{").enabled);
        assertFalse(DpiMaskSettings.fromStored("{\"enabled\":false,\"packets\":\"tls\"}").enabled);
        DpiMaskSettings noiseOnly = DpiMaskSettings.fromHeaders(Map.of("noises-enable", "1"));
        assertTrue(noiseOnly.enabled);
        // Noise alone enables the mask, and the fragment then uses its defaults.
        assertEquals("{\"packets\":\"tlshello\",\"length\":\"100-200\",\"interval\":\"10-20\"}", noiseOnly.fragment().toString());
        // Yes is accepted for fragmentation, and with noise off the noise list is empty.
        DpiMaskSettings fragmentOnly = DpiMaskSettings.fromHeaders(Map.of("fragmentation-enable", "Yes"));
        assertTrue(fragmentOnly.enabled);
        assertEquals(0, fragmentOnly.noises().length());

        JSONObject config = new JSONObject("{outbounds:[{protocol:'vless',streamSettings:{network:'tcp',security:'tls'}},"
                + "{protocol:'vmess',streamSettings:{network:'ws',security:'tls'}},"
                + "{protocol:'trojan',streamSettings:{network:'raw',security:'reality',dialerProxy:'chain'}},"
                + "{protocol:'shadowsocks',streamSettings:{security:'tls'}},{protocol:'vless',streamSettings:{security:'none'}}]}");
        String plain = config.toString();
        // A disabled mask returns the config unchanged.
        assertEquals(plain, TunnelConfigTuning.applyDpiMask(config, DpiMaskSettings.disabled()).toString());
        // Applying twice still yields one extra outbound and one chain. Only the TCP-with-TLS
        // outbound gets dialerProxy; the existing chain value is kept.
        TunnelConfigTuning.applyDpiMask(config, mask);
        TunnelConfigTuning.applyDpiMask(config, mask);
        JSONArray outbounds = config.getJSONArray("outbounds");
        assertEquals(6, outbounds.length());
        // The appended freedom outbound carries an empty ipsBlocked list, the fragment and the
        // noise list.
        assertEquals("{\"tag\":\"foxly-fragment\",\"protocol\":\"freedom\",\"settings\":{\"ipsBlocked\":[],\"fragment\":"
                + "{\"packets\":\"quic\",\"length\":\"100-200\",\"interval\":\"5\"},\"noises\":[{\"type\":\"rand\",\"packet\":\"10-20\","
                + "\"delay\":\"10-100\"}]}}", outbounds.getJSONObject(5).toString());
        String chained = IntStream.range(0, 5).mapToObj(i -> outbounds.optJSONObject(i).optJSONObject("streamSettings")
                .optString("dialerProxy")).collect(Collectors.joining(","));
        assertEquals("foxly-fragment,,chain,,", chained);
    }

    @Test
    public void perAppProxyParsesHeadersAndStoredForm() throws Exception {
        assertEquals(PerAppProxySettings.Mode.DISABLED, PerAppProxySettings.fromHeaders(null).mode);
        assertEquals(PerAppProxySettings.Mode.DISABLED, PerAppProxySettings.fromHeaders(Map.of("per-app-proxy-enable", "0")).mode);
        // Header names match case-insensitively, values are trimmed, and the mode matches
        // case-insensitively. The list splits on commas and newlines and drops the repeated
        // package.
        PerAppProxySettings bypass = PerAppProxySettings.fromHeaders(Map.of("Per-App-Proxy-Enable", " 1 ",
                "PER-APP-PROXY-MODE", "Bypass", "per-app-proxy-list", "com.a.b, com.c.d\ncom.a.b"));
        assertEquals(PerAppProxySettings.Mode.BYPASS, bypass.mode);
        assertEquals(List.of("com.a.b", "com.c.d"), bypass.packages);
        PerAppProxySettings stored = PerAppProxySettings.fromStored(bypass.toJson());
        assertEquals(bypass.mode, stored.mode);
        assertEquals(bypass.packages, stored.packages);
        // The list may be base64 with a prefix, or gzip then base64, as built below.
        assertEquals(List.of("com.e.f"), proxy("base64:" + base64("com.e.f".getBytes(StandardCharsets.UTF_8))).packages);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("com.g.h,com.i.j".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(List.of("com.g.h", "com.i.j"), proxy("gzip:base64:" + base64(zipped.toByteArray())).packages);
        // 256 packages are accepted; adding a 257th fails below.
        String many = IntStream.rangeClosed(1, 256).mapToObj(i -> "a.p" + i).collect(Collectors.joining(","));
        assertEquals(256, proxy(many).packages.size());
        // A stored disabled mode discards its packages, and blank stored text reads as disabled.
        assertTrue(PerAppProxySettings.fromStored("{\"mode\":\"disabled\",\"packages\":[\"com.a.b\"]}").packages.isEmpty());
        assertEquals(PerAppProxySettings.Mode.DISABLED, PerAppProxySettings.fromStored(" ").mode);

        String invalid = "В подписке указаны некорректные настройки VPN-приложений";
        // Unlike the DPI mask, yes is refused here. Any invalid enable value, mode, missing list,
        // package name, URL or base64 fails the whole import.
        fails(() -> PerAppProxySettings.fromHeaders(Map.of("per-app-proxy-enable", "yes")), "SUBSCRIPTION_UNAVAILABLE", invalid);
        fails(() -> PerAppProxySettings.fromHeaders(Map.of("per-app-proxy-enable", "1", "per-app-proxy-mode", "all",
                "per-app-proxy-list", "com.a.b")), "SUBSCRIPTION_UNAVAILABLE", invalid);
        fails(() -> PerAppProxySettings.fromHeaders(Map.of("per-app-proxy-enable", "1", "per-app-proxy-mode", "proxy")),
                "SUBSCRIPTION_UNAVAILABLE", invalid);
        for (String list : new String[] {"example", many + ",a.p257", "https://localhost/apps.txt", "base64:!!"}) {
            fails(() -> proxy(list), "SUBSCRIPTION_UNAVAILABLE", invalid);
        }
        // Unlike DpiMaskSettings, unreadable or invalid stored JSON throws instead of falling back
        // to disabled.
        for (String json : new String[] {"{\"mode\":\"proxy\",\"packages\":[]}", "{\"mode\":\"proxy\",\"packages\":[\"1a.b\"]}", "garbage"}) {
            fails(() -> PerAppProxySettings.fromStored(json), "SUBSCRIPTION_UNAVAILABLE", invalid);
        }
    }

    @Test
    public void tunnelSettingsDefaultsBoundsAndRoundTrip() throws Exception {
        TunnelSettings settings = new TunnelSettings(app);
        JSONObject defaults = settings.toJson();
        // The defaults, minus the three keys that strip removes.
        assertEquals("{\"mtu\":1500,\"dnsMode\":\"system\",\"dnsAddress\":\"1.1.1.1\",\"dohUrl\":\"https:\\/\\/1.1.1.1\\/dns-query\","
                + "\"domesticDns\":\"77.88.8.8\",\"dpiMask\":true,\"killSwitch\":false,\"logLevel\":\"warn\",\"bypassLan\":true,"
                + "\"strictRoute\":true,\"autoStart\":false,\"secondCore\":false,\"ipPreference\":\"auto\",\"perAppMode\":\"auto\","
                + "\"subscriptionPerApp\":{},\"perAppPackages\":[],\"splitDomains\":\"\",\"splitIps\":\"\"}",
                strip(defaults, "autoUpdate", "keepAwake", "updateChannel").toString());
        // Out-of-range or unknown values are clamped or ignored: mtu 100 becomes 1280, and the
        // bogus DNS mode, trace level, unknown per-app mode and blank addresses keep their
        // defaults. ipv6 is accepted. Packages are trimmed and deduplicated, and invalid names are
        // dropped. Split domains are lowercased, deduplicated and joined by newlines.
        settings.update(new JSONObject().put("mtu", 100).put("dnsMode", "bogus").put("dnsAddress", "").put("logLevel", "trace")
                .put("ipPreference", "ipv6").put("perAppMode", "x").put("domesticDns", " ").put("killSwitch", true)
                .put("perAppPackages", new JSONArray().put(" com.app ").put("x").put("com.app").put("bad pkg"))
                .put("splitDomains", "A.com, b.com\nA.com"));
        JSONObject updated = settings.toJson();
        assertEquals("{\"mtu\":1280,\"dnsMode\":\"system\",\"dnsAddress\":\"1.1.1.1\",\"domesticDns\":\"77.88.8.8\",\"killSwitch\":true,"
                + "\"logLevel\":\"warn\",\"ipPreference\":\"ipv6\",\"perAppMode\":\"auto\",\"perAppPackages\":[\"com.app\"],"
                + "\"splitDomains\":\"a.com\\nb.com\"}", pick(updated, "mtu", "dnsMode", "dnsAddress", "domesticDns", "killSwitch",
                "logLevel", "ipPreference", "perAppMode", "perAppPackages", "splitDomains").toString());
        // Feeding the normalized output back changes nothing.
        settings.update(updated);
        assertEquals(updated.toString(), settings.toJson().toString());
        for (String mode : new String[] {"only", "exclude", "off", "subscription"}) {
            settings.update(new JSONObject().put("perAppMode", mode));
            assertEquals(mode, settings.perAppMode());
        }
        // 20000 is clamped to 9000. The next update fails on its DNS address and keeps mtu at
        // 9000, not 1400, so a failing update applies nothing.
        settings.update(new JSONObject().put("mtu", 20000));
        fails(() -> settings.update(new JSONObject().put("mtu", 1400).put("dnsAddress", "dns.service.example")),
                "VALIDATION_ERROR", "DNS-адрес должен быть IP-адресом");
        fails(() -> settings.update(new JSONObject().put("dohUrl", "http://dns.service.example")),
                "VALIDATION_ERROR", "DoH-адрес должен начинаться с https://");
        assertEquals(9000, settings.mtu());
        // Values written straight into preferences are normalized on read: mtu 100 reads as 1280
        // and the unknown mode as system.
        app.getSharedPreferences("garratra_settings_v1", Context.MODE_PRIVATE).edit().putInt("mtu", 100)
                .putString("dnsMode", "weird").commit();
        assertEquals(1280, settings.mtu());
        assertEquals("system", settings.dnsMode());
        settings.reset();
        // reset restores exactly the defaults read at the start.
        assertEquals(defaults.toString(), settings.toJson().toString());
    }

    private static PerAppProxySettings proxy(String list) throws CabinetException {
        return PerAppProxySettings.fromHeaders(Map.of("per-app-proxy-enable", "1", "per-app-proxy-mode", "proxy", "per-app-proxy-list", list));
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static JSONObject strip(JSONObject object, String... keys) throws Exception {
        // Works on a copy parsed from the string, so the caller's object is left as is.
        JSONObject copy = new JSONObject(object.toString());
        for (String key : keys) copy.remove(key);
        return copy;
    }

    private static JSONObject pick(JSONObject object, String... keys) throws Exception {
        JSONObject picked = new JSONObject();
        // org.json get throws when a key is missing, so every named key must be present.
        for (String key : keys) picked.put(key, object.get(key));
        return picked;
    }

    private static void fails(ThrowingRunnable call, String code, String message) {
        CabinetException error = assertThrows(CabinetException.class, call);
        assertEquals(code, error.code);
        assertEquals(message, error.getMessage());
    }
}
