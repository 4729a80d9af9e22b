/*
 * Turns the page's sign-in, registration, password-reset, sign-out and balance requests into
 * cabinet calls through CabinetClient. Email and password are checked locally first, so malformed
 * input never reaches the network. Login saves the returned tokens in SessionStore. Restore
 * depends on a token saved that way, and logout clears SessionStore and TunnelRepository together.
 * User objects handed back are always rebuilt by signedIn, while registration, reset and balance
 * answers pass through SubscriptionSanitizer or a fixed acknowledgement.
 */
package com.garratra.app;

import org.json.JSONObject;

/**
 * Wraps the cabinet account endpoints. Tokens go to the session store only; callers get the
 * signed-in user or a small acknowledgement.
 */
final class AccountRepository {
    /**
     * Balance and its transaction history are two separate GETs that loadBalance makes one after
     * the other.
     */
    static final String PATH_BALANCE = "/cabinet/balance";
    static final String PATH_BALANCE_HISTORY = "/cabinet/balance/transactions";

    private final CabinetClient client;
    private final SessionStore session;
    private final TunnelRepository tunnels;

    AccountRepository(CabinetClient client, SessionStore session, TunnelRepository tunnels) {
        this.client = client;
        this.session = session;
        this.tunnels = tunnels;
    }

    /**
     * Login only requires a non-empty password, with no length rule; an answer without
     * access_token becomes SERVER_UNAVAILABLE, so an empty access token is never saved.
     */
    JSONObject login(String email, String password) throws CabinetException {
        JSONObject request = credentials(email(email), password(password));
        JSONObject response = client.postUnauthenticated(CabinetClient.LOGIN_PATH, request);
        String accessToken = response.optString("access_token", "");
        if (accessToken.isEmpty()) {
            throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось войти");
        }
        // Tokens are saved before the profile lookup below; a missing refresh_token is stored as
        // an empty string.
        session.saveTokens(accessToken, response.optString("refresh_token", ""));
        JSONObject user = response.optJSONObject("user");
        // Without a user in the login answer, the profile is read once with the new token.
        return signedIn(user != null ? user : client.get(CabinetClient.ME_PATH));
    }

    /**
     * No network call is made when no token is stored; otherwise the profile GET decides, and its
     * CabinetException reaches the caller instead of signing out.
     */
    JSONObject restore() throws CabinetException {
        String token = session.accessToken();
        if (token == null || token.isEmpty()) return signedOut();
        return signedIn(client.get(CabinetClient.ME_PATH));
    }

    JSONObject logout() {
        String token = session.accessToken();
        try {
            // The server side is best effort; the local session goes in any case.
            if (token != null && !token.isEmpty()) client.post(CabinetClient.LOGOUT_PATH, null);
        } catch (Exception ignored) {
            // Signing out must not fail on the network.
        }
        session.clear();
        // The account's imported servers leave with it.
        tunnels.clear();
        return signedOut();
    }

    /**
     * Email and password are validated before the consent flag, so a bad email is reported ahead
     * of missing consent; here the password must have at least 8 characters, unlike login.
     */
    JSONObject register(String email, String password, boolean acceptedLegalDocuments)
            throws CabinetException {
        JSONObject request = credentials(email(email), newPassword(password));
        if (!acceptedLegalDocuments) {
            throw new CabinetException("VALIDATION_ERROR", "Примите оферту и политику конфиденциальности");
        }
        return SubscriptionSanitizer.registration(
            client.postUnauthenticated(CabinetClient.REGISTER_PATH, request));
    }

    /**
     * The same acknowledgement is returned whenever the POST does not throw; the server's answer
     * body is discarded.
     */
    JSONObject requestPasswordReset(String email) throws CabinetException {
        String safeEmail = email(email);
        JSONObject request = new JSONObject();
        try {
            request.put("email", safeEmail);
        } catch (Exception ignored) {
            // A validated string cannot fail while populating.
        }
        client.postUnauthenticated(CabinetClient.PASSWORD_FORGOT_PATH, request);
        return SubscriptionSanitizer.acknowledged("requested");
    }

    /**
     * The token is trimmed and the new password must pass the 8-character rule; for example "  abc
     * " is sent as "abc", while "   " is rejected before any request.
     */
    JSONObject resetPassword(String token, String password) throws CabinetException {
        String safeToken = token == null ? "" : token.trim();
        if (safeToken.isEmpty()) {
            throw new CabinetException("VALIDATION_ERROR", "Ссылка для сброса пароля недействительна");
        }
        String safePassword = newPassword(password);
        JSONObject request = new JSONObject();
        try {
            request.put("token", safeToken);
            request.put("password", safePassword);
        } catch (Exception ignored) {
            // Validated strings cannot fail while populating.
        }
        client.postUnauthenticated(CabinetClient.PASSWORD_RESET_PATH, request);
        return SubscriptionSanitizer.acknowledged("reset");
    }

    /**
     * If either GET fails, the whole load fails with that CabinetException; no partial balance is
     * returned.
     */
    JSONObject loadBalance() throws CabinetException {
        return SubscriptionSanitizer.balance(client.get(PATH_BALANCE), client.get(PATH_BALANCE_HISTORY));
    }

    private static String email(String value) throws CabinetException {
        String safe = value == null ? "" : value.trim();
        if (safe.isEmpty()) throw new CabinetException("VALIDATION_ERROR", "Введите email");
        if (safe.length() > 254 || !safe.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new CabinetException("VALIDATION_ERROR", "Некорректный email");
        }
        return safe;
    }

    /**
     * Passwords are not trimmed, so leading or trailing spaces stay part of the password.
     */
    private static String password(String value) throws CabinetException {
        if (value == null || value.isEmpty()) throw new CabinetException("VALIDATION_ERROR", "Введите пароль");
        return value;
    }

    /**
     * The length counts UTF-16 chars: "1234567" (7) is rejected and "12345678" passes.
     */
    private static String newPassword(String value) throws CabinetException {
        String safe = password(value);
        if (safe.length() < 8) {
            throw new CabinetException("VALIDATION_ERROR", "Пароль должен быть не короче 8 символов");
        }
        return safe;
    }

    private static JSONObject credentials(String email, String password) {
        JSONObject request = new JSONObject();
        try {
            request.put("email", email);
            request.put("password", password);
        } catch (Exception ignored) {
            // Validated strings cannot fail while populating.
        }
        return request;
    }

    /**
     * An id that is not a JSON number is left out rather than copied as text; email falls back to
     * an empty string and emailVerified to false.
     */
    private static JSONObject signedIn(JSONObject source) {
        JSONObject user = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            // Only these profile fields reach the page; tokens never do.
            Object id = source.opt("id");
            if (id instanceof Number) user.put("id", id);
            user.put("email", source.optString("email", ""));
            user.put("emailVerified", source.optBoolean("email_verified", false));
            result.put("signedIn", true);
            result.put("user", user);
        } catch (Exception ignored) {
            // Return whatever fields could be filled in.
        }
        return result;
    }

    private static JSONObject signedOut() {
        JSONObject result = new JSONObject();
        try {
            result.put("signedIn", false);
        } catch (Exception ignored) {
            // A fixed boolean cannot fail while populating.
        }
        return result;
    }
}
