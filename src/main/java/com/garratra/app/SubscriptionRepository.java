/*
 * Exposes subscription operations over a cabinet HTTP client. Reads pass raw server JSON through
 * SubscriptionSanitizer, so callers get reduced objects rather than raw payloads. Writes validate
 * their inputs with countInRange or identifier, send a small JSON body and return a locally built
 * acknowledgement. Import paths feed fetched configuration into TunnelRepository and then call
 * renameCurrentDeviceOnce, which pushes deviceLabel to the server once per hwid and label,
 * remembered through DeviceIdentity markers. Copy, share and QR all resolve the link through
 * currentSubscriptionUrl, which re-reads the status and the connection link on each call.
 */
package com.garratra.app;

import android.os.Build;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionRepository {
    /**
     * Paths are relative to the client's base; PATH_DEVICES doubles as the prefix for per-device
     * routes built by devicesPath and as the target of deleteAllDevices.
     */
    static final String PATH_STATUS = "/cabinet/subscription";
    static final String PATH_DEVICES = "/cabinet/subscription/devices";
    static final String PATH_COUNTRIES = "/cabinet/subscription/countries";
    static final String PATH_CONNECTION_LINK = "/cabinet/subscription/connection-link";
    static final String PATH_TRIAL = "/cabinet/subscription/trial";
    static final String PATH_PURCHASE_OPTIONS = "/cabinet/subscription/purchase-options";
    static final String PATH_RENEWAL_OPTIONS = "/cabinet/subscription/renewal-options";
    static final String PATH_AUTOPAY = "/cabinet/subscription/autopay";
    static final String PATH_DEVICE_PRICE = "/cabinet/subscription/devices/price";
    static final String PATH_DEVICE_REDUCTION_INFO = "/cabinet/subscription/devices/reduction-info";
    static final String PATH_DEVICE_REDUCE = "/cabinet/subscription/devices/reduce";
    static final String PATH_DEVICE_PURCHASE = "/cabinet/subscription/devices/purchase";
    static final String PATH_REVOKE = "/cabinet/subscription/revoke";
    static final String PATH_RENEW = "/cabinet/subscription/renew";
    static final String PATH_TARIFF_PURCHASE = "/cabinet/subscription/purchase-tariff";

    private final CabinetClient client;
    private final DeviceIdentity identity;
    private final TunnelRepository tunnels;
    private final TunnelPinger pinger;
    private final String deviceLabel;
    private final SubscriptionLinkActions linkActions;
    private final SubscriptionSourceProvider sourceProvider;

    SubscriptionRepository(CabinetClient client, DeviceIdentity identity, TunnelRepository tunnels,
        TunnelPinger pinger, String deviceLabel, SubscriptionLinkActions linkActions,
        SubscriptionSourceProvider sourceProvider) {
        this.client = client;
        this.identity = identity;
        this.tunnels = tunnels;
        this.pinger = pinger;
        // A null label is stored as "" so that renameCurrentDeviceOnce can turn automatic renaming
        // off with a plain isEmpty check.
        this.deviceLabel = deviceLabel == null ? "" : deviceLabel;
        this.linkActions = linkActions;
        this.sourceProvider = sourceProvider;
    }

    JSONObject loadOverview() throws CabinetException {
        // The raw status is combined with the current hwid, and local tunnel metadata is then
        // added under "servers"; if that metadata throws, the overview is returned without the key
        // instead of failing the load.
        JSONObject overview = SubscriptionSanitizer.overview(client.get(PATH_STATUS), currentHwid());
        try {
            overview.put("servers", tunnels.metadata());
        } catch (Exception ignored) {
            // Keep the primary subscription overview available if local metadata is unavailable.
        }
        return overview;
    }

    JSONArray loadDevices() throws CabinetException {
        // The one-time rename runs before the list is fetched so the returned list can already
        // show the label; rename failures are swallowed, so the list still loads.
        renameCurrentDeviceOnce();
        return SubscriptionSanitizer.devices(
            client.get(PATH_DEVICES),
            currentHwid(),
            deviceLabel
        );
    }

    JSONArray loadCountries() throws CabinetException {
        return SubscriptionSanitizer.countries(client.get(PATH_COUNTRIES));
    }

    JSONObject loadTrial() throws CabinetException {
        return SubscriptionSanitizer.trial(client.get(PATH_TRIAL));
    }

    JSONObject loadPurchaseOptions() throws CabinetException {
        return SubscriptionSanitizer.purchaseOptions(client.get(PATH_PURCHASE_OPTIONS));
    }

    JSONObject loadRenewalOptions() throws CabinetException {
        JSONObject result = new JSONObject();
        try {
            // Any exception here is caught, including CabinetException from the network call, so
            // callers receive {} without an "options" key rather than an error.
            JSONObject response = client.parseObject(
                client.requestText("GET", PATH_RENEWAL_OPTIONS, null, true)
            );
            // Only the options array is retained; raw payload stays inside this repository.
            result.put("options", SubscriptionSanitizer.renewalOptions(response));
        } catch (Exception ignored) {
            // Renewal options are optional; an empty result is returned on failure.
        }
        return result;
    }

    JSONObject setAutopay(boolean enabled, Integer daysBeforeExpiry) throws CabinetException {
        // Only an enabling request needs a period in 1..30; for example (true, null) or (true, 31)
        // is rejected, while (false, 99) passes and sends days_before as JSON null.
        if (enabled && (daysBeforeExpiry == null
            || daysBeforeExpiry < 1
            || daysBeforeExpiry > 30)) {
            throw new CabinetException("VALIDATION_ERROR", "Некорректный период автопродления");
        }
        JSONObject request = new JSONObject();
        try {
            request.put("enabled", enabled);
            request.put("days_before", enabled ? daysBeforeExpiry : JSONObject.NULL);
        } catch (Exception ignored) {
            // A fixed, validated JSON object cannot fail when populated.
        }
        JSONObject response = client.patch(PATH_AUTOPAY, request);
        JSONObject result = new JSONObject();
        try {
            // The server's "enabled" is preferred when present, falling back to the requested
            // value; daysBefore echoes the argument as passed, so (false, 7) returns daysBefore 7
            // although null was sent.
            result.put("enabled", response.has("enabled") ? response.optBoolean("enabled", enabled) : enabled);
            result.put("daysBefore", daysBeforeExpiry == null ? JSONObject.NULL : daysBeforeExpiry);
        } catch (Exception ignored) {
            // Return whatever fields could be filled in.
        }
        return result;
    }

    JSONObject loadDevicePrice(int devices) throws CabinetException {
        // The range check also means only a plain integer of 1 to 100 is appended to the query
        // string.
        int safeCount = countInRange(devices, 1, 100, "Некорректное количество устройств");
        return SubscriptionSanitizer.devicePrice(client.get(PATH_DEVICE_PRICE + "?devices=" + safeCount));
    }

    JSONObject loadDeviceReduction() throws CabinetException {
        return SubscriptionSanitizer.deviceReduction(client.get(PATH_DEVICE_REDUCTION_INFO));
    }

    JSONObject renameDevice(String hardwareId, String displayName) throws CabinetException {
        String id = identifier(hardwareId);
        // The name is trimmed, rejected if empty and cut to 64 characters; a 70-character name is
        // sent and echoed as its first 64 characters, and the patch response itself is not read.
        String safeName = displayName == null ? "" : displayName.trim();
        if (safeName.isEmpty()) throw new CabinetException("VALIDATION_ERROR", "Введите имя устройства");
        if (safeName.length() > 64) safeName = safeName.substring(0, 64);
        JSONObject request = new JSONObject();
        try {
            request.put("name", safeName);
        } catch (Exception ignored) {
            // Fixed safe request fields cannot fail while populating.
        }
        client.patch(devicesPath(id) + "/name", request);
        JSONObject result = SubscriptionSanitizer.acknowledged("renamed");
        try {
            result.put("name", safeName);
        } catch (Exception ignored) {
            // The local acknowledgement is complete.
        }
        return result;
    }

    JSONObject purchaseDevices(int additionalDevices) throws CabinetException {
        // The count is the number of extra devices (1..100); the result echoes it under "devices"
        // and adds the server's limit only when the response has a numeric device_limit.
        int safeCount = countInRange(additionalDevices, 1, 100, "Некорректное количество устройств");
        JSONObject request = new JSONObject();
        try {
            request.put("devices", safeCount);
        } catch (Exception ignored) {
            // Fixed validated count cannot fail while populating.
        }
        JSONObject response = client.post(PATH_DEVICE_PURCHASE, request);
        JSONObject result = SubscriptionSanitizer.acknowledged("purchased");
        try {
            result.put("devices", safeCount);
            putDeviceLimitIfPresent(result, response);
        } catch (Exception ignored) {
            // Preserve the purchase acknowledgement if the echo cannot be added.
        }
        return result;
    }

    JSONObject reduceDevices(int newDeviceLimit) throws CabinetException {
        // "deviceLimit" is first set to the requested limit and then overwritten by a numeric
        // device_limit from the response, so a request for 3 answered with 5 returns 5.
        int safeCount = countInRange(newDeviceLimit, 1, 100, "Некорректный лимит устройств");
        JSONObject request = new JSONObject();
        try {
            request.put("new_device_limit", safeCount);
        } catch (Exception ignored) {
            // Fixed validated integer cannot fail while populating.
        }
        JSONObject response = client.post(PATH_DEVICE_REDUCE, request);
        JSONObject result = SubscriptionSanitizer.acknowledged("reduced");
        try {
            result.put("deviceLimit", safeCount);
            putDeviceLimitIfPresent(result, response);
        } catch (Exception ignored) {
            // Preserve the reduction acknowledgement if the echo cannot be added.
        }
        return result;
    }


    /**
     * Only a Number is copied; a missing key, JSON null or a string such as "5" leaves whatever
     * deviceLimit the result already had.
     */
    private static void putDeviceLimitIfPresent(JSONObject result, JSONObject response) {
        if (response == null) return;
        Object raw = response.has("device_limit") && !response.isNull("device_limit")
            ? response.opt("device_limit") : null;
        if (raw instanceof Number) {
            try {
                result.put("deviceLimit", raw);
            } catch (Exception ignored) {
                // Leave the acknowledgement without the server limit.
            }
        }
    }

    JSONObject revokeSubscription() throws CabinetException {
        // No body is sent and the response is discarded; success is inferred from client.post
        // returning without throwing.
        client.post(PATH_REVOKE, null);
        return SubscriptionSanitizer.acknowledged("revoked");
    }

    JSONObject renew(int periodDays) throws CabinetException {
        // Periods are accepted from 1 day up to 3650 days inclusive.
        int safeDays = countInRange(periodDays, 1, 3650, "Выберите период продления");
        JSONObject request = new JSONObject();
        try {
            request.put("period_days", safeDays);
        } catch (Exception ignored) {
            // Fixed validated request field cannot fail while populating.
        }
        client.post(PATH_RENEW, request);
        JSONObject result = SubscriptionSanitizer.acknowledged("renewed");
        try {
            result.put("periodDays", safeDays);
        } catch (Exception ignored) {
            // The local acknowledgement is complete if the echo cannot be added.
        }
        return result;
    }

    JSONObject purchaseTariff(int tariffId, int periodDays) throws CabinetException {
        // With Integer.MAX_VALUE as the upper bound this is just a positive-id check.
        int safeTariffId = countInRange(tariffId, 1, Integer.MAX_VALUE, "Выберите тариф");
        int safeDays = countInRange(periodDays, 1, 3650, "Выберите период тарифа");
        JSONObject request = new JSONObject();
        try {
            request.put("tariff_id", safeTariffId);
            request.put("period_days", safeDays);
        } catch (Exception ignored) {
            // Fixed validated integers cannot fail while populating.
        }
        JSONObject response = client.post(PATH_TARIFF_PURCHASE, request);
        // Only an explicit "success": false fails; a response with no success key counts as a
        // purchase.
        if (response.has("success") && !response.optBoolean("success", false)) {
            throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось оформить тариф");
        }
        JSONObject result = SubscriptionSanitizer.acknowledged("purchased");
        try {
            result.put("tariffId", safeTariffId);
            result.put("periodDays", safeDays);
        } catch (Exception ignored) {
            // The acknowledgement has status only; preserve it if optional tariff echo is refused.
        }
        return result;
    }

    JSONObject deleteDevice(String hardwareId) throws CabinetException {
        String id = identifier(hardwareId);
        JSONObject response = client.delete(devicesPath(id));
        // Either flag explicitly false fails the delete; a response with neither flag is treated
        // as success.
        if ((response.has("success") && !response.optBoolean("success", false))
            || (response.has("deleted") && !response.optBoolean("deleted", false))) {
            throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось удалить устройство");
        }
        return SubscriptionSanitizer.acknowledged("deleted");
    }

    JSONObject deleteAllDevices() throws CabinetException {
        // Deleting the collection path without an id removes all devices; the same flag rules as
        // deleteDevice apply.
        JSONObject response = client.delete(PATH_DEVICES);
        if ((response.has("success") && !response.optBoolean("success", false))
            || (response.has("deleted") && !response.optBoolean("deleted", false))) {
            throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось удалить устройства");
        }
        // Return only a generic acknowledgement instead of the raw response.
        JSONObject result = new JSONObject();
        try {
            result.put("deleted", true);
        } catch (Exception ignored) {
            // Cannot fail for a static boolean acknowledgement.
        }
        return result;
    }

    JSONObject activateTrial() throws CabinetException {
        // "activated" is true whenever the post returns; "status" is the server's status as a
        // string, or "" when absent.
        JSONObject response = client.post(PATH_TRIAL, null);
        // Copy only the status from the trial response.
        JSONObject result = new JSONObject();
        try {
            result.put("activated", true);
            result.put("status", response.optString("status", ""));
        } catch (Exception ignored) {
            // A successful acknowledgement remains valid if the optional status cannot be copied.
        }
        return result;
    }

    JSONObject pasteSubscription() throws CabinetException {
        // A missing provider is treated like an empty clipboard, and only the trimmed text is
        // passed to importSource.
        String source = sourceProvider == null ? null : sourceProvider.pasteText();
        if (source == null || source.trim().isEmpty()) {
            throw new CabinetException("VALIDATION_ERROR", "Буфер обмена пуст");
        }
        return importSource(source.trim());
    }

    JSONObject scanSubscriptionQr() throws CabinetException {
        if (sourceProvider == null) {
            throw new CabinetException("SERVER_UNAVAILABLE", "Сканирование недоступно");
        }
        // Only the request to start a scan happens here; the acknowledgement carries no scanned
        // content.
        sourceProvider.requestScan();
        return SubscriptionSanitizer.acknowledged("scanned");
    }


    JSONObject importExternalSubscription(String url) throws CabinetException {
        // The external URL is fetched with the same headers as the issuer fetch, and its body and
        // response headers go straight to importConfig; unlike the other import paths, no device
        // rename follows.
        HttpResult fetched = client.fetchExternalSubscription(url, issuerHeaders());
        return tunnels.importConfig(
            fetched.body,
            fetched.headers
        );
    }

    JSONObject importSource(String source) throws CabinetException {
        // The rename runs only after importConfig returns, so a failed import throws before any
        // device metadata is sent.
        JSONObject imported = tunnels.importConfig(source);
        renameCurrentDeviceOnce();
        return imported;
    }

    JSONObject pingServers() {
        // The pinger gets the current endpoints plus a lookup that maps each entry's id to its
        // tunnel profile.
        return pinger.ping(
            tunnels.endpoints(),
            entry -> tunnels.profileForServer(entry.id)
        );
    }

    JSONObject copyLink() throws CabinetException {
        String link = currentSubscriptionUrl();
        // The receipt is false when no link actions exist or the action reports failure; failures
        // to resolve the link still throw.
        return receipt("copied", linkActions != null && linkActions.copy(link));
    }

    JSONObject shareLink() throws CabinetException {
        String link = currentSubscriptionUrl();
        return receipt("shared", linkActions != null && linkActions.share(link));
    }

    JSONObject qrPattern() throws CabinetException {
        String link = currentSubscriptionUrl();
        QrEncoder.Matrix matrix;
        try {
            // An encoder rejection is reported as UNKNOWN with the same message as a failure to
            // fill the result.
            matrix = QrEncoder.encode(link);
        } catch (IllegalArgumentException e) {
            throw new CabinetException("UNKNOWN", "Не удалось подготовить QR-код");
        }
        JSONObject result = new JSONObject();
        try {
            result.put("size", matrix.size);
            result.put("pattern", matrix.cells);
            return result;
        } catch (Exception e) {
            throw new CabinetException("UNKNOWN", "Не удалось подготовить QR-код", e);
        }
    }

    private String currentSubscriptionUrl() throws CabinetException {
        // Each call makes two requests, the status and then the connection link; an inactive
        // status stops before the link is requested.
        JSONObject status = client.get(PATH_STATUS);
        if (!SubscriptionSanitizer.isImportAllowed(status)) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Подписка недоступна");
        }
        // The link is the first https URL anywhere in the response; an empty result or one refused
        // by UrlGuard gives SUBSCRIPTION_UNAVAILABLE.
        String link = firstHttpsUrl(client.get(PATH_CONNECTION_LINK));
        if (link.isEmpty() || !UrlGuard.isAllowedSubscriptionUrl(link)) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Подписка недоступна");
        }
        return link;
    }

    private static JSONObject receipt(String field, boolean value) {
        JSONObject result = new JSONObject();
        try {
            result.put(field, value);
        } catch (Exception ignored) {
            // The boolean value cannot fail when populating this fixed acknowledgement.
        }
        return result;
    }

    JSONObject refreshServers() throws CabinetException {
        JSONObject rawStatus = client.get(PATH_STATUS);
        // The overview is built before the import check so that the refusal result can still
        // include it.
        JSONObject overview = SubscriptionSanitizer.overview(rawStatus, currentHwid());
        // An inactive subscription is not an error here: the caller gets imported false, zero
        // servers and one notice.
        if (!SubscriptionSanitizer.isImportAllowed(rawStatus)) {
            JSONObject result = new JSONObject();
            try {
                // Keep the response sanitized instead of echoing the raw server status object.
                result.put("imported", false);
                result.put("serverCount", 0);
                result.put("notices", new JSONArray().put("Подписка неактивна"));
                result.put("servers", new JSONArray());
                result.put("overview", overview);
            } catch (Exception ignored) {
                // A refusal without optional display fields remains a valid sanitized status.
            }
            return result;
        }

        String url = firstHttpsUrl(client.get(PATH_CONNECTION_LINK));
        if (url.isEmpty() || !UrlGuard.isAllowedSubscriptionUrl(url)) {
            throw new CabinetException("SUBSCRIPTION_UNAVAILABLE", "Подписка недоступна");
        }
        // The URL that passed UrlGuard is fetched with issuerHeaders, and the import result is
        // returned with the overview added.
        HttpResult fetched = client.fetchIssuer(url, issuerHeaders());
        JSONObject result = tunnels.importConfig(
            fetched.body,
            fetched.headers
        );
        try {
            result.put("overview", overview);
        } catch (Exception ignored) {
            // The sanitized subscription overview is optional display context.
        }
        // The rename comes after a successful import; its failures are swallowed, so they cannot
        // undo the refresh.
        renameCurrentDeviceOnce();
        return result;
    }

    Map<String, String> issuerHeaders() {
        // LinkedHashMap keeps the headers in insertion order; X-Hwid is always sent, even as "",
        // while X-Device-Model is left out when the filtered model is empty.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "*/*");
        headers.put("User-Agent", "FoxlyApp/0.5.15");
        headers.put("X-Device-Os", "Android");
        String model = deviceModelHeader();
        if (!model.isEmpty()) headers.put("X-Device-Model", model);
        headers.put("X-Hwid", currentHwid());
        return headers;
    }

    void renameCurrentDeviceOnce() {
        // Nothing is sent without both a label and an hwid.
        if (deviceLabel.isEmpty()) return;
        String hwid = currentHwid();
        if (hwid.isEmpty()) return;
        // The marker key joins the hwid with the label's hash in hex, so changing the label
        // produces a new key and one more rename; a hash of 255 gives the suffix "ff".
        String marker = "device_label." + hwid + "." + Integer.toHexString(deviceLabel.hashCode());
        // A stored "1" means this hwid and label pair was already renamed.
        if ("1".equals(sessionValue(marker))) return;
        try {
            JSONObject request = new JSONObject();
            request.put("name", deviceLabel);
            JSONObject response = client.patch(
                PATH_DEVICES + "/" + URLEncoder.encode(hwid) + "/name",
                request
            );
            // An explicit success false returns without saving the marker, as does any exception,
            // so the next call tries again.
            if (response.has("success") && !response.optBoolean("success")) return;
            saveSessionValue(marker, "1");
        } catch (Exception ignored) {
            // Optional device metadata must not block subscription refresh.
        }
    }

    String currentHwid() {
        // A null hwid is returned as "" so callers can test with isEmpty.
        String value = identity.hwid();
        return value == null ? "" : value;
    }


    private static String identifier(String hardwareId) throws CabinetException {
        // The trimmed id is what goes into the path; blank or null input is rejected before any
        // request.
        String id = hardwareId == null ? "" : hardwareId.trim();
        if (id.isEmpty()) throw new CabinetException("VALIDATION_ERROR", "Устройство не выбрано");
        return id;
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+"; for example "a b/c" becomes
     * "a%20b%2Fc".
     */
    private static String devicesPath(String id) {
        // Encode the identifier as a path segment, with spaces as %20.
        return PATH_DEVICES + "/" + URLEncoder.encode(id).replace("+", "%20");
    }


    /**
     * Both bounds are inclusive and the value is returned unchanged.
     */
    private static int countInRange(int value, int minimum, int maximum, String message)
        throws CabinetException {
        if (value < minimum || value > maximum) throw new CabinetException("VALIDATION_ERROR", message);
        return value;
    }
    /**
     * A missing marker reads as "", which never equals "1".
     */
    private String sessionValue(String key) {
        String value = identity.marker(key);
        return value == null ? "" : value;
    }

    private void saveSessionValue(String key, String value) {
        identity.saveMarker(key, value);
    }

    static String firstHttpsUrl(Object source) {
        if (source instanceof String) {
            String value = ((String) source).trim();
            return value.startsWith("https://") ? value : "";
        }
        if (source instanceof JSONObject) {
            JSONObject object = (JSONObject) source;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String url = firstHttpsUrl(object.opt(keys.next()));
                if (!url.isEmpty()) return url;
            }
            return "";
        }
        if (source instanceof JSONArray) {
            JSONArray array = (JSONArray) source;
            for (int index = 0; index < array.length(); index++) {
                String url = firstHttpsUrl(array.opt(index));
                if (!url.isEmpty()) return url;
            }
        }
        return "";
    }

    /**
     * Build.MODEL is reduced to letters, digits, space, dot, underscore and hyphen, then trimmed
     * and cut to 64 characters; "Pixel 7 (Pro)" becomes "Pixel 7 Pro".
     */
    private static String deviceModelHeader() {
        String value = (Build.MODEL == null ? "" : Build.MODEL)
            .replaceAll("[^A-Za-z0-9 ._\\-]", "")
            .trim();
        return value.length() <= 64 ? value : value.substring(0, 64);
    }
}
