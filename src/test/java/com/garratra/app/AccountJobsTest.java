package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String EMAIL = "anna@mail.example";
    private Host host;

    @Before
    public void setUp() {
        host = Host.launch();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private JSONObject data(String op, String payload) throws Exception {
        JSONObject reply = host.call(op, payload);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    private void error(String op, String payload, String code, String message) throws Exception {
        JSONObject reply = host.call(op, payload);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        assertEquals(code, reply.getJSONObject("error").getString("code"));
        if (message != null) assertEquals(message, reply.getJSONObject("error").getString("message"));
    }

    private static String creds(String password) {
        return "{\"email\":\"" + EMAIL + "\",\"password\":\"" + password + "\",\"acceptedLegalDocuments\":true}";
    }

    private JSONObject login(String password) throws Exception {
        return data("session.login", creds(password));
    }

    private void account() throws Exception {
        data("session.register", creds("fox-tail-2024"));
        login("fox-tail-2024");
    }

    @Test
    public void loginRestoreLogout() throws Exception {
        data("session.register", creds("fox-tail-2024"));
        assertFalse(data("session.restore", null).getBoolean("signedIn"));
        JSONObject in = login("fox-tail-2024");
        assertTrue(in.getBoolean("signedIn"));
        assertEquals(EMAIL, in.getJSONObject("user").getString("email"));
        JSONObject restored = data("session.restore", null);
        assertTrue(restored.getBoolean("signedIn"));
        assertEquals(EMAIL, restored.getJSONObject("user").getString("email"));
        assertTrue(restored.getJSONObject("user").getBoolean("emailVerified"));
        assertFalse(data("session.logout", null).getBoolean("signedIn"));
        assertFalse(data("session.restore", null).getBoolean("signedIn"));
    }

    @Test
    public void registerNeedsLegalDocuments() throws Exception {
        error("session.register", creds("fox-tail-2024").replace("true", "false"), "VALIDATION_ERROR",
            "Примите оферту и политику конфиденциальности");
        error("session.login", creds("fox-tail-2024"), "SERVER_UNAVAILABLE", null);
        JSONObject registered = data("session.register", creds("fox-tail-2024"));
        assertEquals(EMAIL, registered.getString("email"));
        assertFalse(registered.getBoolean("requires_verification"));
        assertTrue(login("fox-tail-2024").getBoolean("signedIn"));
    }

    @Test
    public void passwordReset() throws Exception {
        data("session.register", creds("fox-tail-2024"));
        assertTrue(data("session.requestPasswordReset", "{\"email\":\" " + EMAIL + " \"}").getBoolean("requested"));
        String token = host.backend.resetToken(EMAIL);
        assertTrue(data("session.resetPassword", "{\"token\":\"" + token + "\",\"password\":\"new-fox-2025\"}")
            .getBoolean("reset"));
        error("session.login", creds("fox-tail-2024"), "SERVER_UNAVAILABLE", null);
        assertTrue(login("new-fox-2025").getBoolean("signedIn"));
    }

    @Test
    public void balance() throws Exception {
        account();
        JSONObject balance = data("balance.load", null);
        assertEquals(5000, balance.getLong("balance_kopeks"));
        assertEquals(50.0, balance.getDouble("balance_rubles"), 0.001);
        JSONObject row = balance.getJSONArray("items").getJSONObject(0);
        assertEquals(1, balance.getJSONArray("items").length());
        assertEquals("bonus", row.getString("type"));
        assertEquals(5000, row.getLong("amount_kopeks"));
    }

    @Test
    public void documents() throws Exception {
        assertTrue(data("documents.load", "{\"document\":\"offer\"}").getString("content").startsWith("Публичная оферта"));
        assertTrue(data("documents.load", "{\"document\":\" PRIVACY \"}").getString("content").startsWith("Политика"));
        error("documents.load", "{\"document\":\"terms\"}", "VALIDATION_ERROR", "Неизвестный документ");
    }

    @Test
    public void accountErrors() throws Exception {
        account();
        error("session.login", creds("wrong-password"), "SERVER_UNAVAILABLE", "Не удалось выполнить запрос");
        error("session.login", "{\"email\":\"\",\"password\":\"x\"}", "VALIDATION_ERROR", "Введите email");
        error("session.login", "{\"email\":\"a@b\",\"password\":\"x\"}", "VALIDATION_ERROR", "Некорректный email");
        error("session.login", "{\"email\":\"" + EMAIL + "\"}", "VALIDATION_ERROR", "Введите пароль");
        error("session.register", creds("short"), "VALIDATION_ERROR", "Пароль должен быть не короче 8 символов");
        error("session.requestPasswordReset", "{\"email\":\"a b@c.d\"}", "VALIDATION_ERROR", "Некорректный email");
        error("session.resetPassword", "{\"token\":\" \",\"password\":\"new-fox-2025\"}", "VALIDATION_ERROR",
            "Ссылка для сброса пароля недействительна");
        error("session.resetPassword", "{\"token\":\"t\",\"password\":\"short\"}", "VALIDATION_ERROR",
            "Пароль должен быть не короче 8 символов");
        error("session.resetPassword", "{\"token\":\"stale\",\"password\":\"new-fox-2025\"}", "SERVER_UNAVAILABLE", null);
        // A failed login leaves the earlier session alone.
        assertTrue(data("session.restore", null).getBoolean("signedIn"));
    }
}
