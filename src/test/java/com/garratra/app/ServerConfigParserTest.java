package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigParserTest {
    private static final String UUID = "0f8e2c1a-5b7d-4e3f-9a6c-1d2e3f4a5b6c";
    private static final String VLESS = "vless://" + UUID + "@nl.service.example:443?Type=grpc&security=tls"
        + "#%F0%9F%87%B3%F0%9F%87%B1%20Amsterdam";
    private static final String VMESS = "vmess://" + Base64.getEncoder().encodeToString(("{\"v\":\"2\",\"ps\":\"Rome\","
        + "\"add\":\"it.service.example\",\"port\":\"443\",\"id\":\"" + UUID + "\",\"net\":\"ws\",\"tls\":\"tls\"}")
        .getBytes(StandardCharsets.UTF_8));
    private static final String HY2 = "hysteria2://auth@tr.service.example:4433?type=ws&security=tls#Стамбул";

    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    private static List<String> rows(ServerConfigParser.Parsed parsed) {
        List<String> rows = new ArrayList<>();
        for (ServerEntry e : parsed.servers) {
            rows.add(e.flag + "|" + e.country + "|" + e.city + "|" + e.protocol + "|" + e.transport + "|"
                + e.security + "|" + e.remarks + "|" + e.address + ":" + e.port);
        }
        return rows;
    }

    private static void fails(String code, String message, ThrowingRunnable call) {
        CabinetException error = assertThrows(CabinetException.class, call);
        assertEquals(code, error.code);
        assertEquals(message, error.getMessage());
    }

    @Test
    public void xrayJsonPicksOneUsableOutboundPerProfileAndTurnsTheRestIntoNotices() throws Exception {
        ServerConfigParser.Parsed parsed = ServerConfigParser.parse(json(" [\n"
            + "{'remarks':'🇩🇪 Frankfurt','outbounds':[{'protocol':'freedom'},"
            + "{'protocol':'socks','settings':{'servers':[{'address':'socks.service.example','port':1080}]}},"
            + "{'protocol':'vless','settings':{'vnext':[{'address':'de.service.example','port':443,"
            + "'users':[{'id':'" + UUID + "'}]}]},'streamSettings':{'network':'xhttp','security':'reality'}}]},"
            + "{'tag':'Socks only','outbounds':[{'protocol':'blackhole'},"
            + "{'protocol':'socks','settings':{'servers':[{'address':'socks.service.example','port':1080}]}}]},"
            + "{'outbounds':[{'protocol':'vless','settings':{'vnext':[{'address':'zero.service.example','port':443,"
            + "'id':'00000000-0000-0000-0000-000000000000'}]}}]},"
            + "{'tag':'Maintenance','outbounds':[{'protocol':'freedom'}]},"
            + "{'protocol':'trojan','remarks':'Prague','settings':{'servers':[{'address':'CZ.service.example','port':8443}]}},"
            + "{'protocol':'trojan','remarks':'Copy','settings':{'servers':[{'address':'cz.service.example','port':8443}]}},"
            + "{'protocol':'shadowsocks','settings':{'address':'ss.service.example','port':8388}},"
            + "{'protocol':'vmess','settings':{'vnext':[{'address':'vm.service.example','port':70000}]}},"
            + "7]"));
        assertEquals(Arrays.asList(
            "🇩🇪|Германия|Франкфурт|VLESS|xHTTP|Reality|🇩🇪 Frankfurt|de.service.example:443",
            "🌐|Socks only|VPN-сервер|—|TCP|—|Socks only|socks.service.example:1080",
            "🇨🇿|Чехия|Прага|Trojan|TCP|—|Prague|CZ.service.example:8443",
            "🌐|Сервер|VPN-сервер|Shadowsocks|TCP|—||ss.service.example:8388"), rows(parsed));
        assertEquals(Arrays.asList("Профиль без поддерживаемого сервера: vless", "Maintenance",
            "В ответе подписки нет поддерживаемых серверов"), parsed.notices);

        parsed = ServerConfigParser.parse(json("{'remarks':'London','outbounds':[{'protocol':'trojan',"
            + "'settings':{'servers':[{'address':'uk.service.example','port':443}]},"
            + "'streamSettings':{'network':'ws','security':'tls'}}]}"));
        assertEquals(Arrays.asList("🇬🇧|Великобритания|Лондон|Trojan|WS|TLS|London|uk.service.example:443"),
            rows(parsed));

        // Unparsable JSON: its text becomes a notice unless it carries a secret.
        assertEquals(Arrays.asList("[Service paused"), ServerConfigParser.parse("[Service paused").notices);
        assertEquals(Arrays.asList("Не удалось разобрать конфигурацию серверов"),
            ServerConfigParser.parse("{'remarks':").notices);
        fails("SUBSCRIPTION_UNAVAILABLE", "В подписке нет доступных серверов",
            () -> ServerConfigParser.parse(json("[{'password':'hunter2'")));
    }

    @Test
    public void shareLinksBecomeServersAndOtherLinesOnlyGiveTheirSafeRemarks() throws Exception {
        ServerConfigParser.Parsed parsed = ServerConfigParser.parse(String.join("\r\n",
            "// mirror #2",
            VLESS,
            "trojan://p@ss@fr.service.example:8443?security=reality#Paris?1",
            "ss://YWVzLTI1Ni1nY206cGFzcw@uk.service.example:8388#London",
            HY2,
            "VLESS://other@NL.service.example:443#Dup",
            "tuic://u@t.service.example:443#Service+news",
            "vless://x@h.service.example:1#Port+one",
            "http://status.service.example#uuid=abc",
            "trojan://pw@de.service.example:443/?security=tls#Frankfurt",
            VMESS,
            "plain text"));
        assertEquals(Arrays.asList(
            "🇳🇱|Нидерланды|Амстердам|VLESS|gRPC|TLS|🇳🇱 Amsterdam|nl.service.example:443",
            "🇫🇷|Франция|Париж|Trojan|TCP|Reality|Paris?1|fr.service.example:8443",
            "🇬🇧|Великобритания|Лондон|Shadowsocks|TCP|—|London|uk.service.example:8388",
            "🇹🇷|Турция|Стамбул|Hysteria2|QUIC|TLS|Стамбул|tr.service.example:4433",
            "🇩🇪|Германия|Франкфурт|Trojan|TCP|TLS|Frankfurt|de.service.example:443",
            "🇮🇹|Италия|Рим|VMess|WS|TLS|Rome|it.service.example:443"), rows(parsed));
        assertEquals(VMESS, ServerConfigParser.profileForServer(VMESS, parsed.servers.get(5).id));
        assertEquals(Arrays.asList("Service news", "Port one"), parsed.notices);
        assertEquals(parsed.servers.get(0).id,
            ServerEntry.stableId("🇳🇱 Amsterdam", "nl.service.example", "VLESS", 443));
    }

    @Test
    public void base64BodyIsDecodedForParsingAndForTheProfile() throws Exception {
        String encoded = Base64.getUrlEncoder().encodeToString(
            ("// ~~~???\n" + VLESS + "\n" + HY2 + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(true, encoded.matches(".*-.*_.*=$"));
        String body = encoded.replaceAll("(.{40})", "$1\n");
        ServerConfigParser.Parsed parsed = ServerConfigParser.parse(body);
        assertEquals(2, parsed.serverCount());
        assertEquals("Стамбул", parsed.servers.get(1).city);
        assertEquals(HY2, ServerConfigParser.profileForServer(body, parsed.servers.get(1).id));
        fails("SUBSCRIPTION_UNAVAILABLE", "Пустой ответ подписки", () -> ServerConfigParser.parse(" \n "));
    }

    @Test
    public void profileForServerPutsTheChosenOutboundFirstAndRefusesUnknownIds() throws Exception {
        String rome = "{'remarks':'Rome','outbounds':[{'protocol':'freedom','tag':'direct'},"
            + "{'protocol':'vless','tag':'proxy','settings':{'vnext':[{'address':'it.service.example','port':443}]}}]}";
        String content = json("[" + rome + ",{'remarks':'Zurich','routing':{'rules':[{'outboundTag':'proxy'}]},"
            + "'outbounds':[{'protocol':'freedom','tag':'direct'},{'protocol':'trojan','tag':'proxy',"
            + "'settings':{'servers':[{'address':'ch.service.example','port':443}]}}]},"
            + "{'protocol':'trojan','remarks':'Vilnius','settings':{'servers':[{'address':'lt.service.example','port':443}]}}]");
        List<ServerEntry> servers = ServerConfigParser.parse(content).servers;
        assertEquals(3, servers.size());

        JSONArray outbounds = new JSONObject(ServerConfigParser.profileForServer(content, servers.get(0).id))
            .getJSONArray("outbounds");
        assertEquals("proxy|direct", outbounds.getJSONObject(0).getString("tag") + "|"
            + outbounds.getJSONObject(1).getString("tag"));
        outbounds = new JSONObject(ServerConfigParser.profileForServer(json(rome), servers.get(0).id))
            .getJSONArray("outbounds");
        assertEquals("proxy", outbounds.getJSONObject(0).getString("tag"));
        // With routing rules the order is left alone.
        outbounds = new JSONObject(ServerConfigParser.profileForServer(content, servers.get(1).id))
            .getJSONArray("outbounds");
        assertEquals("direct", outbounds.getJSONObject(0).getString("tag"));
        assertEquals("Vilnius", new JSONObject(ServerConfigParser.profileForServer(content, servers.get(2).id))
            .getString("remarks"));
        String oslo = json("{'protocol':'trojan','tag':'Oslo','settings':{'servers':[{'address':'no.service.example','port':443}]}}");
        assertEquals(oslo, ServerConfigParser.profileForServer(oslo, ServerConfigParser.parse(oslo).servers.get(0).id));

        String unavailable = "Выбранный сервер недоступен. Обновите список серверов.";
        fails("VALIDATION_ERROR", unavailable, () -> ServerConfigParser.profileForServer(content, "server-0"));
        fails("VALIDATION_ERROR", unavailable, () -> ServerConfigParser.profileForServer(VLESS, "server-0"));
        fails("VALIDATION_ERROR", unavailable, () -> ServerConfigParser.profileForServer("[{", servers.get(0).id));
        fails("VALIDATION_ERROR", "Выберите сервер для подключения",
            () -> ServerConfigParser.profileForServer(content, "../server-1"));
        fails("SUBSCRIPTION_UNAVAILABLE", "Сначала обновите список серверов",
            () -> ServerConfigParser.profileForServer(" ", servers.get(0).id));
    }
}
