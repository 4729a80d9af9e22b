package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CabinetClientTest {
    private static final String BASE = "https://cabinet.service.example/api";
    // Answers in order; an Exception entry is thrown. Each request is logged as "METHOD url bearer body".
    private final Deque<Object> answers = new ArrayDeque<>();
    private final List<String> sent = new ArrayList<>();
    private String access;
    private String refresh;

    private final SessionStore session = new SessionStore() {
        public String accessToken() { return access; }
        public String refreshToken() { return refresh; }
        public void saveTokens(String a, String r) { access = a; refresh = r; }
        public void clear() { access = null; refresh = null; }
    };

    private final CabinetClient client = new CabinetClient(new HttpTransport() {
        public HttpResult send(String method, String url, String bearer, JSONObject body, Map<String, String> headers)
                throws IOException {
            sent.add(method + " " + url + " " + bearer + " " + body);
            Object answer = answers.poll();
            if (answer instanceof IOException) throw (IOException) answer;
            return (HttpResult) answer;
        }

        public HttpResult fetchSubscription(String url, Map<String, String> headers) {
            throw new AssertionError();
        }
    }, session, BASE);

    private void answer(Object... replies) {
        for (Object reply : replies) answers.add(reply instanceof String ? new HttpResult(200, (String) reply) : reply);
    }

    private void fails(String code, String path, boolean auth) {
        try {
            client.requestText("GET", path, null, auth);
            fail(code);
        } catch (CabinetException error) {
            assertEquals(code, error.code);
        }
    }

    @Test
    public void unauthorizedRefreshesOnceThenClears() throws Exception {
        session.saveTokens("a1", "r1");
        answer(new HttpResult(401, ""), "{\"access_token\":\"a2\"}", "{\"email\":\"x@y.z\"}");
        assertEquals("x@y.z", client.get("/cabinet/auth/me").getString("email"));
        assertEquals(List.of("GET " + BASE + "/cabinet/auth/me a1 null",
            "POST " + BASE + "/cabinet/auth/refresh  {\"refresh_token\":\"r1\"}",
            "GET " + BASE + "/cabinet/auth/me a2 null"), sent);
        assertEquals("a2", access);
        assertEquals("r1", refresh);

        answer(new HttpResult(401, ""), "{\"access_token\":\"a3\",\"refresh_token\":\"r3\"}", new HttpResult(401, ""));
        fails("SESSION_EXPIRED", "/cabinet/balance", true);
        assertEquals("a3 null", sent.get(5).split(" ")[2] + " " + access);

        session.saveTokens("a4", "r4");
        answer(new HttpResult(401, ""), new HttpResult(401, ""));
        fails("SESSION_EXPIRED", "/cabinet/balance", true);
        assertNull(refresh);
        session.saveTokens("a5", "r5");
        answer(new HttpResult(401, ""), "{}");
        fails("SESSION_EXPIRED", "/cabinet/balance", true);
        assertNull(access);
        sent.clear();
        answer(new HttpResult(401, ""));
        fails("SESSION_EXPIRED", "/cabinet/balance", true);
        assertEquals(1, sent.size());
    }

    @Test
    public void statusesAndFailuresMap() {
        answer(new HttpResult(422, "{}"), new HttpResult(500, ""), new HttpResult(100, ""), new HttpResult(401, ""),
            new UnknownHostException("cabinet.service.example"), new IOException("reset"));
        fails("VALIDATION_ERROR", "/cabinet/auth/me", false);
        fails("SERVER_UNAVAILABLE", "/cabinet/auth/me", false);
        fails("SERVER_UNAVAILABLE", "/cabinet/auth/me", false);
        fails("SERVER_UNAVAILABLE", "/cabinet/auth/me", false);
        fails("OFFLINE", "/cabinet/auth/me", false);
        fails("SERVER_UNAVAILABLE", "/cabinet/auth/me", false);
        assertEquals(6, sent.size());
        fails("VALIDATION_ERROR", "/cabinet/../admin", false);
        fails("VALIDATION_ERROR", "https://evil.example/cabinet/x", true);
        assertEquals(6, sent.size());
    }

    @Test
    public void parseObjectWrapsArrays() throws Exception {
        assertEquals(2, client.parseObject(" [1,{\"a\":2}] ").getJSONArray("items").length());
        assertEquals(0, client.parseObject("[1,").length());
        assertEquals(0, client.parseObject("not json").length());
        assertEquals(0, client.parseObject(null).length());
        assertEquals("b", client.parseObject("{\"a\":\"b\"}").getString("a"));
    }
}
