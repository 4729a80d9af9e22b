package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBoundaryGuardTest {
    private String content;

    @Test
    public void routerRefusesAShareLinkSecret() throws Exception {
        HttpTransport transport = new HttpTransport() {
            public HttpResult send(String method, String url, String bearer, JSONObject body, Map<String, String> headers) {
                return new HttpResult(200, "{\"content\":" + JSONObject.quote(content) + "}");
            }

            public HttpResult fetchSubscription(String url, Map<String, String> headers) {
                throw new AssertionError();
            }
        };
        NativeBridgeRouter router = new NativeBridgeRouter(null, null,
            new DocumentRepository(new CabinetClient(transport, null)));
        String envelope = "{\"id\":\"7\",\"operation\":\"documents.load\",\"payload\":{\"document\":\"offer\"}}";
        content = "Условия: https://service.example/offer";
        assertEquals(content, router.handle(envelope).getJSONObject("data").getString("content"));
        content = "Сервер: vless://5f0c2a9e-7d3b-4c1a-9e8f-2b6d4a1c3e70@node.example:443?security=reality";
        JSONObject reply = router.handle(envelope);
        assertEquals("{\"id\":\"7\",\"ok\":false,\"error\":{\"code\":\"UNKNOWN\","
            + "\"message\":\"Ответ отклонён проверкой безопасности\"}}", reply.toString());
    }

    @Test
    public void ordinaryDataPasses() throws Exception {
        NativeBoundaryGuard.assertSafe(new JSONObject()
            .put("devices", new JSONArray().put(new JSONObject().put("hwid", "5f0c2a9e-7d3b-4c1a-9e8f-2b6d4a1c3e70")
                .put("platform", "iOS").put("created_at", "2025-01-01T00:00:00Z")))
            .put("url", "https://sub.service.example/sub/abc?lang=ru&oauth=1&valid=yes")
            .put("email", "anna@mail.example").put("count", 3).put("none", JSONObject.NULL)
            .put("entries", new JSONArray().put(new JSONObject().put("time", 1).put("tag", "Tunnel")
                .put("message", "connected to DE, class://x, address=1.2, token budget ok"))));
        NativeBoundaryGuard.assertSafe(null);
        assertEquals(false, NativeBoundaryGuard.hasForbiddenValueFragment(null));
    }

    @Test
    public void secretsAreRefused() throws Exception {
        String[] values = {"vmess://abc", "TROJAN://p@h:1", "x ss://YWVz@h:1", "hy2://h", "tuic://h", "hysteria://h",
            "https://user:pass@host.example/", "a?pbk=KEY", "&sid=ab", "uuid=1", "auth=x", "{\"publicKey\": \"k\"}",
            "{\"id\":1}", "Bearer eyJhbGciOiJIUzI1NiJ9abcdef"};
        for (String value : values) refused(new JSONArray().put(new JSONObject().put("message", value)));
        String[] keys = {"access_token", "refreshToken", "new-password", "client_secret", "privateKey", "PRIVATE_KEY_pem"};
        for (String key : keys) refused(new JSONObject().put("a", new JSONObject().put(key, "")));
    }

    private static void refused(Object result) {
        try {
            NativeBoundaryGuard.assertSafe(result);
            fail(result.toString());
        } catch (SecurityException expected) {
            // Refused as it should be.
        }
    }
}
