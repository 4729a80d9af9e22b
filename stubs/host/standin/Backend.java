// Stand-in for the maker's outside services, none of which can be had here: the cabinet API
// (sign-in, account, balance, documents, subscription, devices, billing), the subscription issuer
// (sub.service.example) and the update server (update.service.example). One HTTPS server on
// loopback answers for all three by path (/api/cabinet/..., /sub/<key>, /update/...); the names
// reach it through the hosts file and config.json. State lives in memory and every answer is
// computed from the requests. As billing it answers unpaid; only tests call setPaid(true).
// start() also gives the JVM's HttpURLConnection the PATCH method that Android's has.
package standin;

import android.content.Context;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every host name from one handler: exchange() reads the body and, under the object's lock,
 * routes /api/cabinet/ to cabinet(), GET /sub/ to issuer() and GET /update/ to update(), turning
 * any exception thrown there into a 400 JSON error. An account exists only after register, and
 * login then yields the bearer token that every later cabinet call must carry. The paid flag
 * decides every subscription, issuer and purchase answer for all accounts at once.
 */
public final class Backend {
    private static final long DAY_MS = 86_400_000L;
    private static final int DEVICE_PRICE_KOPEKS = 9_900;
    private static final int SIGNUP_BONUS_KOPEKS = 5_000;
    private static final int LATEST_VERSION_CODE = 516;
    // Each new account starts with this device (one signed in elsewhere), so devices can be
    // listed, renamed and deleted before the app fetches the subscription itself.
    private static final String[] FIRST_DEVICE = {"5f0c2a9e-7d3b-4c1a-9e8f-2b6d4a1c3e70", "iOS", "iPhone 13"};
    private static final String[][] COUNTRIES = {{"DE", "Германия"}, {"NL", "Нидерланды"}, {"FI", "Финляндия"}};
    // id, name, device limit, traffic GB; each tariff is sold for 30, 90 or 180 days.
    private static final Object[][] TARIFFS = {{1, "Базовый", 3, 100}, {2, "Семейный", 5, 300}};
    private static final int[][] PERIODS = {{30, 19_900}, {90, 54_900}, {180, 99_900}};
    private static final String OFFER = "Публичная оферта (стенд). Оплачивая подписку, пользователь принимает условия.";
    private static final String PRIVACY = "Политика конфиденциальности (стенд). Сервис хранит email и список устройств.";

    private final HttpsServer server;
    private final ServerSocket nodes;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> byAccess = new HashMap<>();
    private final Map<String, Account> byRefresh = new HashMap<>();
    // Each token of a session mapped to the other one, so refresh and logout end both.
    private final Map<String, String> partner = new HashMap<>();
    private final Map<String, Account> resets = new HashMap<>();
    /**
     * One switch for all accounts: while false, every subscription, link, issuer and purchase call
     * answers as unpaid, and while true an account whose end date has passed is still served.
     */
    private volatile boolean paid;

    private static final class Account {
        int id;
        String email;
        String password;
        long created;
        long endMillis;
        String key;
        int tariff = 1;
        int deviceLimit = 3;
        boolean autopay;
        int autopayDays = 3;
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        final JSONArray history = new JSONArray();
    }

    private static final class Reply {
        final int status;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", type);
        }
    }

    private Backend(HttpsServer server, ServerSocket nodes) {
        this.server = server;
        this.nodes = nodes;
    }

    public static Backend start() {
        try {
            allowPatch();
            HttpsServer server = httpsServer();
            // The servers the issued links point at: a plain TCP listener that accepts and closes,
            // enough for a ping to time a connect.
            ServerSocket nodes = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Backend backend = new Backend(server, nodes);
            server.createContext("/", backend::exchange);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "standin-backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            Thread acceptor = new Thread(() -> {
                while (!nodes.isClosed()) {
                    try (Socket ignored = nodes.accept()) {
                        // Accepted and closed at once.
                    } catch (Exception ignored) {
                        // Closed listener ends the loop.
                    }
                }
            }, "standin-nodes");
            acceptor.setDaemon(true);
            acceptor.start();
            return backend;
        } catch (Exception error) {
            throw new IllegalStateException("stand-in backend did not start", error);
        }
    }

    /** An HTTPS server on a free loopback port with the stand-in certificate (-Dstandin.keystore). */
    public static HttpsServer httpsServer() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("standin.keystore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    // The app sends PATCH (device rename, autopay), which Android's HttpURLConnection accepts and
    // the JVM's refuses before connecting; the host adds it to the JVM's list of methods.
    private static void allowPatch() throws Exception {
        // Initialised first, so its own static setup cannot overwrite the list afterwards.
        Class.forName(HttpURLConnection.class.getName(), true, null);
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        if (Arrays.asList(known).contains("PATCH")) return;
        String[] extended = Arrays.copyOf(known, known.length + 1);
        extended[known.length] = "PATCH";
        unsafe.putObject(base, offset, extended);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiBaseUrl() {
        return "https://cabinet.service.example:" + port() + "/api";
    }

    public String updateManifestUrl() {
        return "https://update.service.example:" + port() + "/update/manifest.json";
    }

    /** Only tests call this: with true every account has an active subscription. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** The reset token the password mail would carry, or null when none was requested. */
    public synchronized String resetToken(String email) {
        for (Map.Entry<String, Account> entry : resets.entrySet()) {
            // Each forgot call adds a new token, and none is dropped until a reset uses it, so
            // with several pending this returns whichever one the hash map yields first; no mail
            // is ever sent.
            if (entry.getValue().email.equalsIgnoreCase(email == null ? "" : email.trim())) return entry.getKey();
        }
        return null;
    }

    public void close() {
        server.stop(0);
        try {
            nodes.close();
        } catch (Exception ignored) {
            // Already closed.
        }
    }

    public static void writeConfig(Context context, Backend backend) {
        File directory = context.getExternalFilesDir(null);
        directory.mkdirs();
        String config = "{\"apiBaseUrl\":" + JSONObject.quote(backend.apiBaseUrl())
                + ",\"updateManifestUrl\":" + JSONObject.quote(backend.updateManifestUrl()) + "}";
        try (OutputStream output = new FileOutputStream(new File(directory, "config.json"))) {
            output.write(config.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("config.json not written", error);
        }
    }

    private void exchange(HttpExchange exchange) {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith("/api/cabinet/")) {
                    String text = new String(raw, StandardCharsets.UTF_8).trim();
                    JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                    reply = cabinet(method, path.substring(4), exchange.getRequestURI().getRawQuery(),
                            exchange.getRequestHeaders(), body);
                } else if (path.startsWith("/sub/") && "GET".equals(method)) {
                    reply = issuer(path.substring(5), exchange.getRequestHeaders());
                } else if (path.startsWith("/update/") && "GET".equals(method)) {
                    reply = update(path.substring(8));
                } else {
                    reply = error(404, "Не найдено");
                }
            }
        } catch (Exception failure) {
            reply = error(400, "Некорректный запрос");
        }
        try {
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(reply.body);
            }
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private Reply cabinet(String method, String path, String query, Headers headers, JSONObject body) throws Exception {
        String call = method + " " + path;
        switch (call) {
            case "POST /cabinet/auth/email/register/standalone": {
                String email = body.optString("email", "").trim().toLowerCase();
                String password = body.optString("password", "");
                if (!email.contains("@") || password.length() < 8) return error(422, "Некорректные данные");
                if (accounts.containsKey(email)) return error(409, "Пользователь уже зарегистрирован");
                Account account = new Account();
                account.id = accounts.size() + 1;
                account.email = email;
                account.password = password;
                account.created = System.currentTimeMillis();
                // The end date is set 30 days ahead at sign-up although nothing was paid; it is
                // only reported once paid is true.
                account.endMillis = account.created + 30 * DAY_MS;
                account.key = token();
                device(account, FIRST_DEVICE[0], FIRST_DEVICE[1], FIRST_DEVICE[2]);
                account.history.put(new JSONObject().put("description", "Бонус за регистрацию")
                        .put("type", "bonus").put("amount_kopeks", SIGNUP_BONUS_KOPEKS)
                        .put("created_at", Instant.ofEpochMilli(account.created).toString()));
                accounts.put(email, account);
                return json(200, new JSONObject().put("email", email).put("requires_verification", false)
                        .put("message", "Регистрация завершена"));
            }
            case "POST /cabinet/auth/email/login": {
                Account account = accounts.get(body.optString("email", "").trim().toLowerCase());
                if (account == null || !account.password.equals(body.optString("password", ""))) {
                    return error(401, "Неверный email или пароль");
                }
                return json(200, tokens(account).put("user", user(account)));
            }
            case "POST /cabinet/auth/refresh": {
                Account account = byRefresh.get(body.optString("refresh_token", ""));
                if (account == null) return error(401, "Сессия истекла");
                revoke(body.optString("refresh_token", ""));
                return json(200, tokens(account));
            }
            case "POST /cabinet/auth/password/forgot": {
                Account account = accounts.get(body.optString("email", "").trim().toLowerCase());
                if (account != null) resets.put(token(), account);
                return json(200, new JSONObject().put("message", "Если адрес зарегистрирован, письмо отправлено"));
            }
            case "POST /cabinet/auth/password/reset": {
                if (body.optString("password", "").length() < 8) return error(422, "Слишком короткий пароль");
                Account account = resets.remove(body.optString("token", ""));
                if (account == null) return error(400, "Ссылка для сброса недействительна");
                account.password = body.optString("password", "");
                return json(200, new JSONObject().put("message", "Пароль изменён"));
            }
            case "GET /cabinet/info/public-offer":
                return json(200, new JSONObject().put("content", OFFER));
            case "GET /cabinet/info/privacy-policy":
                return json(200, new JSONObject().put("content", PRIVACY));
            default:
                break;
        }
        String bearer = headers.getFirst("Authorization");
        Account account = bearer == null || !bearer.startsWith("Bearer ") ? null : byAccess.get(bearer.substring(7));
        if (account == null) return error(401, "Не авторизован");
        String devicesPrefix = "/cabinet/subscription/devices/";
        switch (call) {
            case "GET /cabinet/auth/me":
                return json(200, user(account));
            case "POST /cabinet/auth/logout":
                revoke(bearer.substring(7));
                return json(200, new JSONObject().put("success", true));
            case "GET /cabinet/balance": {
                long kopeks = balanceKopeks(account);
                return json(200, new JSONObject().put("balance_kopeks", kopeks).put("balance_rubles", kopeks / 100.0));
            }
            // The sign-up bonus is the only entry ever added to the history, so every account's
            // balance stays 5,000 kopeks (50.0 rubles).
            case "GET /cabinet/balance/transactions":
                return json(200, new JSONObject().put("items", account.history).put("total", account.history.length()));
            case "GET /cabinet/subscription":
                return json(200, status(account));
            case "GET /cabinet/subscription/connection-link":
                if (!paid) return error(404, "Нет активной подписки");
                return json(200, new JSONObject().put("subscription_url",
                        "https://sub.service.example:" + port() + "/sub/" + account.key));
            case "GET /cabinet/subscription/countries": {
                JSONArray countries = new JSONArray();
                for (String[] country : COUNTRIES) {
                    countries.put(new JSONObject().put("code", country[0]).put("name", country[1]));
                }
                return json(200, new JSONObject().put("countries", countries));
            }
            case "GET /cabinet/subscription/trial":
                return json(200, new JSONObject().put("is_available", !paid).put("duration_days", 3)
                        .put("traffic_limit_gb", 10).put("device_limit", 1));
            case "GET /cabinet/subscription/purchase-options": {
                JSONArray tariffs = new JSONArray();
                for (Object[] tariff : TARIFFS) {
                    JSONArray periods = new JSONArray();
                    for (int[] period : PERIODS) {
                        // Devices above the base three cost extra for each 30 days.
                        long price = period[1] + ((Integer) tariff[2] - 3) * (long) DEVICE_PRICE_KOPEKS * period[0] / 30;
                        periods.put(new JSONObject().put("period_days", period[0]).put("price_kopeks", price)
                                .put("price_label", String.format(Locale.US, "%.2f ₽", price / 100.0)));
                    }
                    tariffs.put(new JSONObject().put("id", tariff[0]).put("name", tariff[1])
                            .put("description", "До " + tariff[2] + " устройств, " + tariff[3] + " ГБ в месяц")
                            .put("traffic_limit_label", tariff[3] + " ГБ").put("promo_group_name", "")
                            .put("device_limit", tariff[2]).put("is_current", paid && account.tariff == (Integer) tariff[0])
                            .put("periods", periods));
                }
                return json(200, new JSONObject().put("tariffs", tariffs));
            }
            case "GET /cabinet/subscription/renewal-options": {
                JSONArray items = new JSONArray();
                for (int[] period : PERIODS) {
                    items.put(new JSONObject().put("id", period[0]).put("period_days", period[0])
                            .put("months", period[0] / 30).put("price_kopeks", period[1]));
                }
                return json(200, new JSONObject().put("items", items));
            }
            case "PATCH /cabinet/subscription/autopay":
                if (!paid) return error(400, "Нет активной подписки");
                // The setting is stored and echoed back only; nothing here ever charges or renews
                // on its account.
                account.autopay = body.optBoolean("enabled", false);
                if (account.autopay) account.autopayDays = body.optInt("days_before", account.autopayDays);
                return json(200, new JSONObject().put("enabled", account.autopay).put("days_before", account.autopayDays));
            case "GET /cabinet/subscription/devices":
                return json(200, devices(account));
            case "DELETE /cabinet/subscription/devices": {
                int count = account.devices.size();
                account.devices.clear();
                return json(200, new JSONObject().put("success", true).put("deleted", true).put("deleted_count", count));
            }
            case "GET /cabinet/subscription/devices/price": {
                // Only a query that begins exactly with devices= is read, so any other parameter
                // order or a non-number gives 0 and the 422.
                int count = query == null || !query.startsWith("devices=") ? 0 : parse(query.substring(8));
                if (count < 1) return error(422, "Некорректное количество устройств");
                return json(200, new JSONObject().put("devices", count)
                        .put("price_per_device_kopeks", DEVICE_PRICE_KOPEKS)
                        .put("total_price_kopeks", (long) count * DEVICE_PRICE_KOPEKS));
            }
            case "POST /cabinet/subscription/devices/purchase":
                if (!paid) return unpaid();
                account.deviceLimit += Math.max(1, body.optInt("devices", 1));
                return json(200, new JSONObject().put("success", true).put("device_limit", account.deviceLimit));
            case "GET /cabinet/subscription/devices/reduction-info": {
                int minimum = Math.max(1, account.devices.size());
                boolean canReduce = paid && account.deviceLimit > minimum;
                return json(200, new JSONObject().put("can_reduce", canReduce)
                        .put("current_device_limit", account.deviceLimit).put("min_device_limit", minimum)
                        .put("reason", canReduce ? "" : paid ? "Лимит уже минимальный" : "Нет активной подписки"));
            }
            case "POST /cabinet/subscription/devices/reduce": {
                int limit = body.optInt("new_device_limit", 0);
                if (!paid) return error(400, "Нет активной подписки");
                if (limit < Math.max(1, account.devices.size()) || limit >= account.deviceLimit) {
                    return error(400, "Недопустимый лимит устройств");
                }
                account.deviceLimit = limit;
                return json(200, new JSONObject().put("success", true).put("device_limit", limit));
            }
            case "POST /cabinet/subscription/trial":
                if (!paid) return unpaid();
                return error(400, "Пробный период недоступен: подписка уже активна");
            case "POST /cabinet/subscription/renew": {
                if (!paid) return unpaid();
                int days = body.optInt("period_days", 0);
                if (price(days) < 0) return error(400, "Нет такого периода");
                // Days are added to the stored end even if it has passed: an end 10 days ago plus
                // 30 days lands 20 days from now, whereas purchase-tariff counts from now in that
                // case.
                account.endMillis += days * DAY_MS;
                return json(200, new JSONObject().put("success", true)
                        .put("end_date", Instant.ofEpochMilli(account.endMillis).toString()));
            }
            case "POST /cabinet/subscription/purchase-tariff": {
                if (!paid) return unpaid();
                int id = body.optInt("tariff_id", 0);
                int days = body.optInt("period_days", 0);
                if (id < 1 || id > TARIFFS.length || price(days) < 0) return error(400, "Нет такого тарифа");
                account.tariff = id;
                account.deviceLimit = Math.max(account.deviceLimit, (Integer) TARIFFS[id - 1][2]);
                account.endMillis = Math.max(account.endMillis, System.currentTimeMillis()) + days * DAY_MS;
                return json(200, new JSONObject().put("success", true));
            }
            case "POST /cabinet/subscription/revoke":
                if (!paid) return error(400, "Нет активной подписки");
                account.key = token();
                return json(200, new JSONObject().put("success", true));
            default:
                break;
        }
        if (path.startsWith(devicesPrefix)) {
            String rest = path.substring(devicesPrefix.length());
            boolean rename = "PATCH".equals(method) && rest.endsWith("/name");
            String hwid = rename ? rest.substring(0, rest.length() - 5) : rest;
            JSONObject device = account.devices.get(hwid);
            if (device == null || hwid.contains("/")) return error(404, "Устройство не найдено");
            if (rename) {
                String name = body.optString("name", "").trim();
                if (name.isEmpty()) return error(422, "Пустое имя");
                device.put("name", name);
                return json(200, new JSONObject().put("success", true).put("name", name));
            }
            if ("DELETE".equals(method)) {
                account.devices.remove(hwid);
                return json(200, new JSONObject().put("success", true).put("deleted", true));
            }
        }
        return error(404, "Не найдено");
    }

    // The issuer: a base64 list of share links for a paid account's key, with the headers the
    // app reads. A request's X-Hwid registers that device, up to the account's limit.
    private Reply issuer(String key, Headers headers) throws Exception {
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (candidate.key.equals(key)) account = candidate;
        }
        if (account == null || !paid) return error(404, "Подписка не найдена");
        Reply reply;
        String hwid = headers.getFirst("X-Hwid");
        // At the limit a new hardware id gets an empty body with the limit header, while known ids
        // and requests without X-Hwid still get links.
        if (hwid != null && !hwid.isEmpty() && !account.devices.containsKey(hwid)
                && account.devices.size() >= account.deviceLimit) {
            reply = new Reply(200, new byte[0], "text/plain; charset=utf-8");
            reply.headers.put("x-hwid-max-devices-reached", "true");
        } else {
            if (hwid != null && !hwid.isEmpty() && !account.devices.containsKey(hwid)) {
                device(account, hwid, headers.getFirst("X-Device-Os"), headers.getFirst("X-Device-Model"));
            }
            // The secret is derived from the key, so it stays the same until revoke issues a new
            // key; both links point at the nodes listener, which only accepts and closes, so they
            // carry no traffic.
            String secret = UUID.nameUUIDFromBytes(account.key.getBytes(StandardCharsets.UTF_8)).toString();
            String links = "vless://" + secret + "@localhost:" + nodes.getLocalPort()
                    + "?type=tcp&security=tls&sni=sub.service.example&encryption=none#Frankfurt\n"
                    + "hysteria2://" + account.key + "@localhost:" + nodes.getLocalPort()
                    + "?sni=sub.service.example#Amsterdam\n";
            reply = new Reply(200, base64(links).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            reply.headers.put("profile-title", "base64:" + base64("GarraTra · " + TARIFFS[account.tariff - 1][1]));
            reply.headers.put("subscription-userinfo", "upload=0; download=0; total="
                    + (Integer) TARIFFS[account.tariff - 1][3] * 1_073_741_824L + "; expire=" + account.endMillis / 1000);
            reply.headers.put("profile-update-interval", "12");
            reply.headers.put("per-app-proxy-enable", "1");
            reply.headers.put("per-app-proxy-mode", "bypass");
            reply.headers.put("per-app-proxy-list", "base64:" + base64("com.example.bank\ncom.example.maps"));
            reply.headers.put("fragmentation-enable", "1");
            reply.headers.put("fragmentation-packets", "tlshello");
            reply.headers.put("fragmentation-length", "100-200");
            reply.headers.put("fragmentation-interval", "10-20");
        }
        reply.headers.put("x-hwid-active", "true");
        reply.headers.put("x-hwid-limit", "true");
        return reply;
    }

    private Reply update(String name) throws Exception {
        String packageName = "garratra-" + LATEST_VERSION_CODE + ".apk";
        if ("manifest.json".equals(name)) {
            JSONObject stable = new JSONObject().put("versionCode", LATEST_VERSION_CODE).put("versionName", "0.5.16")
                    .put("apkUrl", "https://update.service.example:" + port() + "/update/" + packageName)
                    .put("level", "minor")
                    .put("notes", new JSONArray().put(new JSONObject().put("level", "fix").put("text", "Исправления стабильности")));
            return json(200, new JSONObject().put("channels", new JSONObject().put("stable", stable)));
        }
        if (packageName.equals(name)) {
            // Not a signed package: the app's own check is expected to reject it.
            return new Reply(200, ("stand-in package " + LATEST_VERSION_CODE).getBytes(StandardCharsets.UTF_8),
                    "application/vnd.android.package-archive");
        }
        return error(404, "Не найдено");
    }

    /**
     * The reply states expires_in 900, but nothing here expires a token; a session ends only
     * through refresh, which revokes the used pair, or logout.
     */
    private JSONObject tokens(Account account) throws Exception {
        String access = token();
        String refresh = token();
        byAccess.put(access, account);
        byRefresh.put(refresh, account);
        partner.put(access, refresh);
        partner.put(refresh, access);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "bearer").put("expires_in", 900);
    }

    private void revoke(String token) {
        String other = partner.remove(token);
        if (other != null) partner.remove(other);
        byAccess.remove(token);
        byRefresh.remove(token);
        if (other != null) {
            byAccess.remove(other);
            byRefresh.remove(other);
        }
    }

    private static JSONObject user(Account account) throws Exception {
        return new JSONObject().put("id", account.id).put("email", account.email).put("email_verified", true)
                .put("created_at", Instant.ofEpochMilli(account.created).toString());
    }

    private JSONObject status(Account account) throws Exception {
        if (!paid) return new JSONObject().put("has_subscription", false).put("subscription", JSONObject.NULL);
        Object[] tariff = TARIFFS[account.tariff - 1];
        // Whole days are floored and never negative, so 29.9 days left shows "29 дн.", and traffic
        // used is fixed at 0.
        long daysLeft = Math.max(0, (account.endMillis - System.currentTimeMillis()) / DAY_MS);
        JSONObject subscription = new JSONObject().put("status", "active").put("is_active", true)
                .put("tariff_name", tariff[1]).put("is_trial", false)
                .put("traffic_limit_gb", tariff[3]).put("traffic_used_gb", 0).put("traffic_used_percent", 0)
                .put("device_limit", account.deviceLimit)
                .put("end_date", Instant.ofEpochMilli(account.endMillis).toString())
                .put("time_left_display", daysLeft + " дн.")
                .put("autopay_enabled", account.autopay).put("autopay_days_before", account.autopayDays)
                .put("traffic_reset_mode", "monthly").put("traffic_purchases", new JSONArray());
        return new JSONObject().put("has_subscription", true).put("subscription", subscription);
    }

    private static JSONObject devices(Account account) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject device : account.devices.values()) items.put(device);
        return new JSONObject().put("devices", items).put("total", items.length()).put("device_limit", account.deviceLimit);
    }

    private static void device(Account account, String hwid, String platform, String model) throws Exception {
        account.devices.put(hwid, new JSONObject().put("hwid", hwid).put("platform", platform == null ? "" : platform)
                .put("device_model", model == null ? "" : model)
                .put("created_at", Instant.now().toString()));
    }

    private static long balanceKopeks(Account account) {
        long sum = 0;
        for (int index = 0; index < account.history.length(); index++) {
            sum += account.history.optJSONObject(index).optLong("amount_kopeks", 0);
        }
        return sum;
    }

    private static int price(int days) {
        for (int[] period : PERIODS) if (period[0] == days) return period[1];
        return -1;
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply unpaid() {
        return error(402, "Оплата не прошла: счёт не оплачен");
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String detail) {
        return json(status, new JSONObject(Map.of("detail", detail)));
    }
}
