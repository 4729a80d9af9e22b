/*
 * Persists an imported subscription in a SecretSink under fixed keys and serves it back to
 * callers. importConfig parses the text with ServerConfigParser. It then writes the raw config,
 * the schema number, per-app and DPI-mask settings derived from request headers, the encoded
 * server list and a metadata JSON. Later reads only consult the store. The decoded server list is
 * cached in a volatile field: endpoints() fills it lazily under the instance lock, and
 * importConfig and clear replace it. clear removes every key importConfig writes and leaves an
 * empty cached list.
 */
package com.garratra.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class TunnelRepository {
    /**
     * Written as text under KEY_SCHEMA on each successful import; nothing in this class reads it
     * back.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String KEY_CONFIG = "tunnel.active_config";
    private static final String KEY_ENDPOINTS = "tunnel.endpoints";
    private static final String KEY_METADATA = "tunnel.metadata";
    private static final String KEY_SCHEMA = "tunnel.schema";
    private static final String KEY_APP_PROXY = "tunnel.app_proxy"; // per-app VPN (see PerAppProxySettings)
    private static final String KEY_DPI_MASK = "tunnel.dpi_mask"; // DPI маскировка (see DpiMaskSettings)

    private final SecretSink store;
    // Кэш списка серверов после первой загрузки; сбрасывается только там, где список меняется.
    // volatile: чтение вне блокировки безопасно, а запись в importConfig/clear видна всем потокам.
    private volatile List<ServerEntry> endpoints = null;

    TunnelRepository(SecretSink store) {
        this.store = store;
    }

    JSONObject importConfig(String input) throws CabinetException {
        // Input with no request headers; the null becomes an empty map in the two-argument form,
        // so no headline fields are added.
        return importConfig(input, null);
    }

    // Импорт подписки; headers — заголовки запроса подписки, null — без заголовков
    // (например, ручной ввод).
    JSONObject importConfig(String input, Map<String, String> headers) throws CabinetException {
        // Replacing null with an empty map gives every header helper below a map, and makes
        // headers.isEmpty() the manual-input test near the end.
        if (headers == null) headers = new LinkedHashMap<>();
        String value = input == null ? "" : input.trim();
        // Whitespace-only input counts as empty. In that case the stored config, endpoints and
        // settings stay untouched: either a denial notice is stored as metadata and returned, or
        // an exception is thrown.
        if (value.isEmpty()) {
            // Пустое тело с заголовками отказа панели —
            // показываем читаемую причину вместо «пустой ответ подписки».
            if (SubscriptionHeaders.deviceLimitReached(headers)
                    || SubscriptionHeaders.hwidNotSupported(headers)
                    || !SubscriptionHeaders.announceText(headers).isEmpty()) {
                // Denied metadata reports imported false and zero servers, with the deniedNotice
                // text as its single notice; headline fields are still added from the same
                // headers.
                JSONObject denied = emptyMetadata(deniedNotice(headers));
                putHeadline(denied, headers);
                store.put(KEY_METADATA, denied.toString());
                return denied;
            }
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Пустой ответ подписки");
        }
        // If parsing throws, nothing has been written yet, so the previously stored subscription
        // survives.
        ServerConfigParser.Parsed parsed = ServerConfigParser.parse(value);
        PerAppProxySettings perApp = PerAppProxySettings.fromHeaders(headers);
        // The untrimmed input is stored, while parsing used the trimmed value; activeConfig and
        // profileForServer later read this raw text.
        store.put(KEY_CONFIG, input);
        store.put(KEY_SCHEMA, String.valueOf(SCHEMA_VERSION));
        store.put(KEY_APP_PROXY, perApp.toJson());
        store.put(KEY_DPI_MASK, DpiMaskSettings.fromHeaders(headers).toJson());
        synchronized (this) {
            // The cache is swapped under the same lock used by the lazy load in endpoints(). The
            // ArrayList copy wrapped as unmodifiable keeps callers from altering the cached list.
            endpoints = Collections.unmodifiableList(new ArrayList<>(parsed.servers));
        }
        // A new instance has no cache and decodes this JSON on its first endpoints() call.
        store.put(KEY_ENDPOINTS, encodeEndpoints(parsed.servers));
        // imported is passed as true, but buildMetadata still reports false when parsing yielded
        // zero servers.
        JSONObject metadata = buildMetadata(parsed, true);
        // Без заголовков (ручной ввод) подписочную «шапку» не добавляем.
        if (!headers.isEmpty()) putHeadline(metadata, headers);
        store.put(KEY_METADATA, metadata.toString());
        return metadata;
    }

    // Отказ панели при пустом теле подписки: сначала текст панели
    // (announce), затем причина HWID, иначе лимит устройств.
    private static String deniedNotice(Map<String, String> headers) {
        // Example: with both an announce text and the HWID header present, the announce text wins;
        // the device-limit message is the fallback when neither of the first two applies.
        String announce = SubscriptionHeaders.announceText(headers);
        if (!announce.isEmpty()) return announce;
        if (SubscriptionHeaders.hwidNotSupported(headers)) {
            return "Сервер не получил идентификатор устройства. Переустановите приложение или обратитесь в поддержку.";
        }
        return "Достигнут лимит подключённых устройств. Отключите одно из них или докупите подключение.";
    }

    // Заголовки подписки → верхушка метаданных (see SubscriptionHeaders).
    private static void putHeadline(JSONObject metadata, Map<String, String> headers) {
        // userinfo is read outside the try, so an exception from it propagates, while a failure
        // among the puts below is swallowed and keeps the fields added so far.
        SubscriptionHeaders.Userinfo userinfo = SubscriptionHeaders.userinfo(headers);
        try {
            String announce = SubscriptionHeaders.announceText(headers);
            if (!announce.isEmpty()) metadata.put("announce", announce);
            String announceUrl = SubscriptionHeaders.pick(headers, "announce-url");
            // Only an https link is kept; any other announce-url value is dropped without notice.
            if (announceUrl.startsWith("https://")) metadata.put("announceUrl", announceUrl);
            String profileTitle = SubscriptionHeaders.profileTitle(headers);
            if (!profileTitle.isEmpty()) metadata.put("profileTitle", profileTitle);
            String supportUrl = SubscriptionHeaders.supportUrl(headers);
            if (!supportUrl.isEmpty()) metadata.put("supportUrl", supportUrl);
            int updateHours = SubscriptionHeaders.updateIntervalHours(headers);
            if (updateHours > 0) metadata.put("updateIntervalHours", updateHours);
            // Unlike the optional fields above, these two flags are written whether true or false.
            metadata.put("deviceLimitReached", SubscriptionHeaders.deviceLimitReached(headers));
            metadata.put("hwidEnforced", SubscriptionHeaders.hwidEnforced(headers));
            // The usage block appears only if download, total or expiry is positive; all-zero
            // userinfo omits the "userinfo" key entirely.
            if (userinfo.downloadBytes > 0 || userinfo.totalBytes > 0 || userinfo.expireUnix > 0) {
                JSONObject usage = new JSONObject();
                usage.put("usedBytes", userinfo.downloadBytes);
                usage.put("totalBytes", userinfo.totalBytes);
                usage.put("expiresAt", userinfo.expireUnix);
                usage.put("unlimited", userinfo.unlimited());
                usage.put("perpetual", userinfo.perpetual());
                metadata.put("userinfo", usage);
            }
        } catch (Exception ignored) {
            // заголовки только дополняют метаданные
        }
    }

    /**
     * Falls back to a not-imported placeholder when the key is absent, empty or not valid JSON, so
     * callers get an object instead of null or an exception.
     */
    JSONObject metadata() {
        String raw = store.get(KEY_METADATA);
        if (raw == null || raw.isEmpty()) return emptyMetadata("Подписка ещё не импортирована");
        try {
            return new JSONObject(raw);
        } catch (Exception exc) {
            return emptyMetadata("Подписка ещё не импортирована");
        }
    }

    /**
     * Double-checked lazy load: the volatile read returns a cached list without locking; otherwise
     * the lock lets one thread decode the stored JSON. A missing or corrupt value decodes to an
     * empty list that is cached and not retried until importConfig or clear replaces it.
     */
    List<ServerEntry> endpoints() {
        List<ServerEntry> cached = endpoints;
        if (cached != null) return cached;
        synchronized (this) {
            if (endpoints == null) {
                endpoints = Collections.unmodifiableList(decodeEndpoints(store.get(KEY_ENDPOINTS)));
            }
            return endpoints;
        }
    }

    String activeConfig() {
        final String config = store.get(KEY_CONFIG);
        return config == null ? "" : config;
    }

    /**
     * Re-parses the raw config on each call instead of using the cached endpoints. An empty config
     * and an unsupported or unknown server id raise CabinetException with different codes.
     */
    String profileForServer(String serverId) throws CabinetException {
        String config = activeConfig();
        if (config.isEmpty()) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Сначала обновите список серверов");
        }
        String profile = ServerConfigParser.profileForServer(config, serverId);
        if (profile == null || profile.isEmpty()) {
            throw new CabinetException("VALIDATION_ERROR", "Профиль выбранного сервера не поддерживается");
        }
        return profile;
    }

    // Per-app VPN: параметры из заголовков последнего импорта подписки (see PerAppProxySettings).
    PerAppProxySettings appProxySettings() throws CabinetException {
        // Reads the JSON written by the latest importConfig; after clear the key is gone and
        // fromStored receives whatever the store returns for it.
        return PerAppProxySettings.fromStored(store.get(KEY_APP_PROXY));
    }

    // DPI маскировка: параметры из заголовков последнего импорта (see DpiMaskSettings).
    DpiMaskSettings dpiMaskSettings() {
        return DpiMaskSettings.fromStored(store.get(KEY_DPI_MASK));
    }

    void clear() {
        // An empty list rather than null means endpoints() will not re-read the store after
        // clearing.
        synchronized (this) {
            endpoints = Collections.unmodifiableList(new ArrayList<ServerEntry>());
        }
        store.remove(KEY_CONFIG);
        store.remove(KEY_ENDPOINTS);
        store.remove(KEY_METADATA);
        store.remove(KEY_SCHEMA);
        store.remove(KEY_APP_PROXY);
        store.remove(KEY_DPI_MASK);
    }

    /**
     * Serialises only these fields; a put that throws skips the remaining fields of that server,
     * but the partly filled object is still appended.
     */
    private static String encodeEndpoints(List<ServerEntry> servers) {
        JSONArray items = new JSONArray();
        for (ServerEntry server : servers) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", server.id);
                item.put("flag", server.flag);
                item.put("country", server.country);
                item.put("city", server.city);
                item.put("proto", server.protocol);
                item.put("transport", server.transport);
                item.put("security", server.security);
                item.put("remarks", server.remarks);
                item.put("address", server.address);
                item.put("port", server.port);
            } catch (Exception ignored) { }
            items.put(item);
        }
        return items.toString();
    }

    /**
     * Missing fields take defaults such as "—" for the protocol fields and 0 for the port.
     * Non-object entries are skipped, and a parse failure returns the entries decoded before it.
     * The ninth constructor argument is always false here.
     */
    private static List<ServerEntry> decodeEndpoints(String value) {
        List<ServerEntry> result = new ArrayList<>();
        if (value == null || value.isEmpty()) return result;
        try {
            JSONArray items = new JSONArray(value);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                result.add(new ServerEntry(item.optString("id", ""), item.optString("flag", "🌐"),
                        item.optString("country", ""), item.optString("city", ""),
                        item.optString("proto", "—"), item.optString("transport", "—"),
                        item.optString("security", "—"), item.optString("remarks", ""), false,
                        item.optString("address", ""), item.optInt("port", 0)));
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Servers go through toSafeJson here, a different form from the one encodeEndpoints stores.
     * imported is true only when the flag is set and at least one server was parsed.
     */
    private JSONObject buildMetadata(ServerConfigParser.Parsed parsed, boolean imported) {
        JSONObject metadata = new JSONObject();
        JSONArray servers = new JSONArray();
        for (ServerEntry server : parsed.servers) servers.put(server.toSafeJson());
        JSONArray notices = new JSONArray();
        for (String notice : parsed.notices) notices.put(notice);
        try {
            metadata.put("imported", imported && parsed.serverCount() > 0);
            metadata.put("serverCount", parsed.serverCount());
            metadata.put("notices", notices);
            metadata.put("servers", servers);
        } catch (Exception ignored) { }
        return metadata;
    }

    /**
     * Same keys as buildMetadata output, with zero servers and the given text as the single
     * notice.
     */
    private JSONObject emptyMetadata(String notice) {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("imported", false);
            metadata.put("serverCount", 0);
            metadata.put("notices", new JSONArray().put(notice));
            metadata.put("servers", new JSONArray());
        } catch (Exception ignored) { }
        return metadata;
    }
}
