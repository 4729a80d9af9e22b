/*
 * Sends JSON requests to the cabinet API through an HttpTransport. Authenticated calls carry the
 * stored access token; on a 401 the tokens are refreshed once and the request is retried. Every
 * cabinet path and subscription URL is checked by UrlGuard before sending, and non-success
 * statuses become CabinetException codes with user-facing messages. Responses are parsed
 * leniently: empty or unparseable bodies become empty objects, and top-level arrays are wrapped
 * under "items". Subscription fetches use absolute URLs instead of baseUrl.
 */
package com.garratra.app;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CabinetClient {
    static final String DEFAULT_BASE_URL = "https://cabinet.service.example/api";
    static final String LOGIN_PATH = "/cabinet/auth/email/login";
    static final String REGISTER_PATH = "/cabinet/auth/email/register/standalone";
    static final String PASSWORD_FORGOT_PATH = "/cabinet/auth/password/forgot";
    static final String PASSWORD_RESET_PATH = "/cabinet/auth/password/reset";
    static final String REFRESH_PATH = "/cabinet/auth/refresh";
    static final String ME_PATH = "/cabinet/auth/me";
    static final String LOGOUT_PATH = "/cabinet/auth/logout";

    private final HttpTransport transport;
    private final SessionStore session;
    private final String baseUrl;

    CabinetClient(HttpTransport transport, SessionStore session) {
        this(transport, session, DEFAULT_BASE_URL);
    }

    CabinetClient(HttpTransport transport, SessionStore session, String baseUrl) {
        this.transport = transport;
        this.session = session;
        // A null base becomes empty, so baseUrl + path is then just the path.
        this.baseUrl = baseUrl == null ? "" : baseUrl;
    }

    JSONObject get(String path) throws CabinetException {
        return parseObject(requestText("GET", path, null, true));
    }

    JSONObject getUnauthenticated(String path) throws CabinetException {
        return parseObject(requestText("GET", path, null, false));
    }

    JSONObject post(String path, JSONObject body) throws CabinetException {
        return parseObject(requestText("POST", path, body, true));
    }

    JSONObject postUnauthenticated(String path, JSONObject body) throws CabinetException {
        return parseObject(requestText("POST", path, body, false));
    }

    JSONObject patch(String path, JSONObject body) throws CabinetException {
        return parseObject(requestText("PATCH", path, body, true));
    }

    JSONObject delete(String path) throws CabinetException {
        return parseObject(requestText("DELETE", path, null, true));
    }

    /**
     * Accepts a bare array or an object holding an "items" array; anything else, including an
     * empty body, gives an empty array.
     */
    JSONArray getArray(String path) throws CabinetException {
        String body = requestText("GET", path, null, true);
        if (body.trim().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(body.trim());
        } catch (Exception ignored) {
            JSONArray items = parseObject(body).optJSONArray("items");
            return items == null ? new JSONArray() : items;
        }
    }

    /**
     * Returns the raw body of a 2xx response. Unauthenticated calls send an empty bearer and never
     * trigger a refresh.
     */
    String requestText(String method, String path, JSONObject body, boolean needsAuth)
            throws CabinetException {
        if (!UrlGuard.isAllowedCabinetPath(path)) {
            throw new CabinetException("VALIDATION_ERROR", "Недопустимый запрос");
        }
        HttpResult result = execute(method, path,
                needsAuth ? session.accessToken() : "", body, null);
        // Only one refresh and retry is made. refreshSession already clears the session and throws
        // when it fails, and a second 401 with the new token clears it too.
        if (needsAuth && result.status == 401) {
            String refreshed = refreshSession();
            result = execute(method, path, refreshed, body, null);
            if (result.status == 401) {
                session.clear();
                throw new CabinetException("SESSION_EXPIRED",
                        "Сессия истекла. Войдите заново.");
            }
        }
        // Checked before the general range so 422 maps to VALIDATION_ERROR; every other non-2xx
        // status, including a 401 on an unauthenticated call, becomes SERVER_UNAVAILABLE.
        if (result.status == 422) {
            throw new CabinetException("VALIDATION_ERROR", "Некорректные данные запроса");
        }
        if (result.status < 200 || result.status >= 300) {
            throw new CabinetException(
                    "SERVER_UNAVAILABLE", "Не удалось выполнить запрос");
        }
        return result.body;
    }

    /**
     * Sends only the given headers, with no bearer token, to an absolute URL.
     */
    HttpResult fetchIssuer(String url, Map<String, String> auth) throws CabinetException {
        if (!UrlGuard.isAllowedSubscriptionUrl(url)) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Подписка недоступна");
        }
        try {
            HttpResult result = transport.send("GET", url, "", null, auth);
            if (result.status < 200 || result.status >= 300) {
                throw new CabinetException(
                        "SUBSCRIPTION_UNAVAILABLE", "Подписка недоступна");
            }
            return result;
        } catch (CabinetException error) {
            throw error;
        } catch (Exception error) {
            throw CabinetException.fromIo(error);
        }
    }

    HttpResult fetchExternalSubscription(String url, Map<String, String> authHeaders)
            throws CabinetException {
        if (!UrlGuard.isValidExternalSubscriptionUrl(url)) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Ссылка подписки недействительна");
        }
        try {
            HttpResult result = transport.fetchSubscription(url, authHeaders);
            if (result.status < 200 || result.status >= 300) {
                throw new CabinetException(
                        "SUBSCRIPTION_UNAVAILABLE", "Не удалось загрузить подписку");
            }
            return result;
        } catch (CabinetException error) {
            throw error;
        } catch (Exception error) {
            throw CabinetException.fromIo(error);
        }
    }

    String fetchIssuerBody(String url, Map<String, String> auth) throws CabinetException {
        return fetchIssuer(url, auth).body;
    }

    /**
     * Returns a new access token or clears the session and throws SESSION_EXPIRED. The refresh
     * call itself is sent without a bearer token.
     */
    String refreshSession() throws CabinetException {
        String refreshToken = session.refreshToken();
        if (refreshToken == null || refreshToken.isEmpty()) {
            session.clear();
            throw new CabinetException("SESSION_EXPIRED",
                    "Сессия истекла. Войдите заново.");
        }
        JSONObject body = new JSONObject();
        try {
            body.put("refresh_token", refreshToken);
        } catch (Exception ignored) {
            // A fixed key with a string value does not make put fail.
        }
        HttpResult result = execute("POST", REFRESH_PATH, "", body, null);
        // Only exactly 200 counts as success here, not any other 2xx.
        if (result.status != 200) {
            session.clear();
            throw new CabinetException("SESSION_EXPIRED",
                    "Сессия истекла. Войдите заново.");
        }
        JSONObject json = parseObject(result.body);
        String accessToken = json.optString("access_token", "");
        if (accessToken.isEmpty()) {
            session.clear();
            throw new CabinetException("SESSION_EXPIRED",
                    "Сессия истекла. Войдите заново.");
        }
        String newRefreshToken = json.optString("refresh_token", "");
        // If the response omits a refresh token, the old one is kept.
        session.saveTokens(accessToken,
                newRefreshToken.isEmpty() ? refreshToken : newRefreshToken);
        return accessToken;
    }

    private HttpResult execute(String method, String path, String bearer,
                               JSONObject body, Map<String, String> auth)
            throws CabinetException {
        try {
            return transport.send(method, baseUrl + path, bearer, body, auth);
        } catch (Exception error) {
            // Every transport exception, runtime ones included, is turned into a CabinetException.
            throw CabinetException.fromIo(error);
        }
    }

    /**
     * Examples: "[1,2]" gives {"items":[1,2]}, "oops" gives {}, and null gives {}.
     */
    JSONObject parseObject(String body) {
        String safe = body == null ? "" : body.trim();
        if (safe.isEmpty()) return new JSONObject();
        if (safe.charAt(0) == '[') {
            JSONObject out = new JSONObject();
            try {
                out.put("items", new JSONArray(safe));
            } catch (Exception ignored) {
                return out;
            }
            return out;
        }
        try {
            return new JSONObject(safe);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
