/*
 * Tests TunnelRepository, which imports a subscription body with or without response headers. It
 * parses share links into endpoints and persists the config, metadata and proxy settings through a
 * SecretSink. A denial header produces reply metadata without replacing stored servers, and a
 * failed import throws CabinetException with nothing stored. The sink here is a plain map, so a
 * second repository over it shows what was persisted and clear can be checked to empty it.
 */
package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelRepositoryTest {
    /**
     * A VLESS gRPC Reality link and a Hysteria2 link, separated by a newline.
     */
    private static final String LINKS = "vless://0b7e3c1a-2d4f-4e6a-8b9c-1d2e3f4a5b6c@localhost:8443?type=grpc"
        + "&security=reality#Berlin\nhysteria2://secret@localhost:9443#Paris";
    private final Map<String, String> stored = new HashMap<>();
    private final SecretSink sink = new SecretSink() {
        @Override public void put(String name, String value) { stored.put(name, value); }
        @Override public String get(String name) { return stored.get(name); }
        @Override public void remove(String name) { stored.remove(name); }
    };

    private static Map<String, String> headers(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) map.put(pairs[index], pairs[index + 1]);
        return map;
    }

    /**
     * Compares code and message joined by one space.
     */
    private static void fails(String expected, ThrowingRunnable attempt) {
        CabinetException error = assertThrows(CabinetException.class, attempt);
        assertEquals(expected, error.code + " " + error.getMessage());
    }

    @Test
    public void importWithHeadersThenDenialKeepsServers() throws Exception {
        TunnelRepository tunnels = new TunnelRepository(sink);
        // The headered import is fed the base64 form of the links.
        String body = Base64.getEncoder().encodeToString(LINKS.getBytes(StandardCharsets.UTF_8));
        // total=0 and expire=0 mean unlimited and perpetual. x-hwid-limit marks the import as
        // enforced. The per-app and fragmentation headers are persisted as settings, and
        // announce-url is not carried into the result.
        JSONObject imported = tunnels.importConfig(body, headers("profile-title", "Стенд",
            "subscription-userinfo", "download=10; total=0; expire=0", "x-hwid-limit", "true",
            "per-app-proxy-enable", "1", "per-app-proxy-mode", "proxy", "per-app-proxy-list", "com.example.bank",
            "fragmentation-enable", "1", "announce-url", "http://t.example"));
        assertTrue(imported.getBoolean("imported") && imported.getBoolean("hwidEnforced"));
        assertEquals(2, imported.getInt("serverCount"));
        assertEquals("Стенд", imported.getString("profileTitle"));
        assertFalse(imported.has("announceUrl"));
        // download and expire come out renamed as usedBytes and expiresAt.
        assertEquals("{\"usedBytes\":10,\"totalBytes\":0,\"expiresAt\":0,\"unlimited\":true,\"perpetual\":true}",
            imported.getJSONObject("userinfo").toString());
        assertEquals(PerAppProxySettings.Mode.PROXY, tunnels.appProxySettings().mode);
        assertTrue(tunnels.dpiMaskSettings().enabled);

        // A second repository over the same sink sees the same endpoints with the same ids. The
        // grpc and reality parameters come back as labelled transport and security.
        ServerEntry berlin = new TunnelRepository(sink).endpoints().get(0);
        assertEquals(tunnels.endpoints().get(0).id, berlin.id);
        assertEquals("localhost:8443 gRPC Reality", berlin.address + ":" + berlin.port + " " + berlin.transport + " " + berlin.security);

        // A blank body with the device-limit header is reported as a denial instead of thrown, and
        // the denial becomes the stored metadata.
        JSONObject denied = tunnels.importConfig(" ", headers("x-hwid-max-devices-reached", "true"));
        assertTrue(!denied.getBoolean("imported") && denied.getBoolean("deviceLimitReached"));
        assertTrue(denied.getJSONArray("notices").getString(0).startsWith("Достигнут лимит"));
        assertEquals(denied.toString(), tunnels.metadata().toString());
        assertTrue(tunnels.importConfig("", headers("x-hwid-not-supported", "true"))
            .getJSONArray("notices").getString(0).startsWith("Сервер не получил идентификатор"));
        // The leading #00ff00 marker is removed from the announce text.
        assertEquals("Оплатите подписку", tunnels.importConfig(null, headers("announce", "#00ff00Оплатите подписку"))
            .getJSONArray("notices").getString(0));

        // x-hwid-active alone is not a denial, so an empty body throws.
        fails("SUBSCRIPTION_UNAVAILABLE Пустой ответ подписки", () -> tunnels.importConfig("", headers("x-hwid-active", "true")));
        fails("SUBSCRIPTION_UNAVAILABLE В подписке указаны некорректные настройки VPN-приложений",
            () -> tunnels.importConfig(LINKS, headers("per-app-proxy-enable", "yes")));
        // Neither the denials nor the failures touched the stored servers and settings.
        assertEquals(body, tunnels.activeConfig());
        assertEquals(2, tunnels.endpoints().size());
        assertEquals(PerAppProxySettings.Mode.PROXY, tunnels.appProxySettings().mode);
    }

    @Test
    public void manualImportProfilesAndClear() throws Exception {
        TunnelRepository tunnels = new TunnelRepository(sink);
        // The manual import trims the text and sets no header-derived fields, so the DPI mask
        // stays off.
        JSONObject imported = tunnels.importConfig("  " + LINKS + "\n");
        assertFalse(imported.has("profileTitle") || imported.has("hwidEnforced"));
        assertFalse(tunnels.dpiMaskSettings().enabled);
        String paris = tunnels.endpoints().get(1).id;
        // The id maps back to the exact share link, and an unknown id is a validation error.
        assertEquals("hysteria2://secret@localhost:9443#Paris", tunnels.profileForServer(paris));
        fails("VALIDATION_ERROR Выбранный сервер недоступен. Обновите список серверов.",
            () -> tunnels.profileForServer("server-deadbeef"));

        // clear empties the sink and resets metadata and per-app settings. A lookup then reports
        // that servers must be refreshed rather than that the id is unknown.
        tunnels.clear();
        assertTrue(stored.isEmpty());
        assertTrue(tunnels.endpoints().isEmpty() && tunnels.activeConfig().isEmpty());
        assertEquals("{\"imported\":false,\"serverCount\":0,\"notices\":[\"Подписка ещё не импортирована\"],\"servers\":[]}",
            tunnels.metadata().toString());
        assertEquals(PerAppProxySettings.Mode.DISABLED, tunnels.appProxySettings().mode);
        fails("SUBSCRIPTION_UNAVAILABLE Сначала обновите список серверов", () -> tunnels.profileForServer(paris));
    }
}
