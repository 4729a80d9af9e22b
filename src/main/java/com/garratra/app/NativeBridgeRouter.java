/*
 * Turns a JSON request string from the web interface into a JSON response envelope. handle parses
 * the id, operation and payload, and dispatch matches the operation name against the constants and
 * calls the account, subscription or document repository, the VPN control, the tunnel settings or
 * a static Android helper. handle then wraps the result. Every outcome comes back with id and ok,
 * and a failure carries an error object with code and message instead of data. The VPN control,
 * settings, context and tunnel repository are null unless a longer constructor is used, and
 * operations that need them either throw an UNKNOWN CabinetException or return a fallback.
 */
package com.garratra.app;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Маршрутизатор JSON-операций веб-интерфейса к Java-репозиториям и системным действиям.
 */
final class NativeBridgeRouter {
    /**
     * These constants are the exact strings the web side sends in the envelope's operation field.
     * dispatch compares them with equals, so after a rename the old string ends in the
     * unknown-operation VALIDATION_ERROR.
     */
    static final String OP_SESSION_LOGIN = "session.login";
    static final String OP_SESSION_LOGOUT = "session.logout";
    static final String OP_SESSION_RESTORE = "session.restore";
    static final String OP_BALANCE_LOAD = "balance.load";
    static final String OP_SESSION_REGISTER = "session.register";
    static final String OP_SESSION_PASSWORD_RESET_REQUEST = "session.requestPasswordReset";
    static final String OP_SESSION_PASSWORD_RESET = "session.resetPassword";
    static final String OP_DOCUMENTS_LOAD = "documents.load";
    static final String OP_SUBSCRIPTION_OVERVIEW = "subscription.loadOverview";
    static final String OP_SUBSCRIPTION_DEVICES = "subscription.loadDevices";
    static final String OP_SUBSCRIPTION_COUNTRIES = "subscription.loadCountries";
    static final String OP_SUBSCRIPTION_TRIAL = "subscription.loadTrial";
    static final String OP_SUBSCRIPTION_PURCHASE_OPTIONS = "subscription.loadPurchaseOptions";
    static final String OP_SUBSCRIPTION_RENEWAL_OPTIONS = "subscription.loadRenewalOptions";
    static final String OP_SUBSCRIPTION_SET_AUTOPAY = "subscription.setAutopay";
    static final String OP_SUBSCRIPTION_DELETE_DEVICE = "subscription.deleteDevice";
    static final String OP_SUBSCRIPTION_DELETE_ALL_DEVICES = "subscription.deleteAllDevices";
    static final String OP_SUBSCRIPTION_ACTIVATE_TRIAL = "subscription.activateTrial";
    static final String OP_SUBSCRIPTION_REFRESH_SERVERS = "subscription.refreshServers";
    static final String OP_SUBSCRIPTION_SCAN_QR = "subscription.scanQr";
    static final String OP_SUBSCRIPTION_PASTE_SUBSCRIPTION = "subscription.pasteSubscription";
    static final String OP_SUBSCRIPTION_RENAME_DEVICE = "subscription.renameDevice";
    static final String OP_SUBSCRIPTION_PURCHASE_DEVICES = "subscription.purchaseDevices";
    static final String OP_SUBSCRIPTION_REDUCE_DEVICES = "subscription.reduceDevices";
    static final String OP_SUBSCRIPTION_PURCHASE_TARIFF = "subscription.purchaseTariff";
    static final String OP_SUBSCRIPTION_REVOKE = "subscription.revoke";
    static final String OP_SUBSCRIPTION_RENEW = "subscription.renew";
    static final String OP_SUBSCRIPTION_DEVICE_PRICE = "subscription.loadDevicePrice";
    static final String OP_SUBSCRIPTION_DEVICE_REDUCTION = "subscription.loadDeviceReduction";
    static final String OP_SUBSCRIPTION_COPY_LINK = "subscription.copyLink";
    static final String OP_SUBSCRIPTION_SHARE_LINK = "subscription.shareLink";
    static final String OP_SUBSCRIPTION_QR_PATTERN = "subscription.qrPattern";
    static final String OP_SERVERS_PING = "servers.ping";
    static final String OP_SETTINGS_LOAD = "settings.load";
    static final String OP_SETTINGS_SAVE = "settings.save";
    static final String OP_APPS_LIST = "apps.list";
    static final String OP_WIDGET_REFRESH = "widget.refresh";
    static final String OP_PERMS_STATUS = "perms.status";
    static final String OP_PERMS_REQUEST = "perms.request";
    static final String OP_PERMS_OPEN = "perms.open";
    static final String OP_ONBOARDING_STATUS = "onboarding.status";
    static final String OP_ONBOARDING_COMPLETE = "onboarding.complete";
    static final String OP_UPDATE_CHECK = "app.updateCheck";
    static final String OP_UPDATE_DOWNLOAD = "app.updateDownload";
    static final String OP_UPDATE_STATUS = "app.updateStatus";
    static final String OP_UPDATE_INSTALL = "app.updateInstall";
    static final String OP_UPDATE_SETTINGS = "app.updateOpenSettings";
    static final String OP_CONFIG_LOAD = "config.load";
    static final String OP_WIDGET_SYNC = "widget.syncServers";
    static final String OP_CONFIG_RELOAD = "config.reload";
    static final String OP_STATS_READ = "stats.read";
    static final String OP_APP_OPEN_URL = "app.openUrl";
    static final String OP_LOGS_READ = "logs.read";
    static final String OP_LOGS_EXPORT = "logs.export";
    static final String OP_LOGS_CLEAR = "logs.clear";
    static final String OP_SETTINGS_RESET = "settings.reset";
    static final String OP_VPN_CONNECT = "vpn.connect";
    static final String OP_VPN_DISCONNECT = "vpn.disconnect";
    static final String OP_VPN_STATUS = "vpn.status";
    /**
     * vpn.status reports this value when no VpnControl was supplied, so the web side gets a state
     * without an error.
     */
    static final String VPN_STATE_DISCONNECTED = "disconnected";

    /**
     * Every constructor requires the three repositories, and dispatch uses them without null
     * checks. A null repository therefore raises a NullPointerException, which handle reports as
     * the generic failure message.
     */
    private final SubscriptionRepository subscriptions;
    private final AccountRepository account;
    private final DocumentRepository documents;
    /** Управление VPN; может быть null. */
    private final VpnControl vpn;
    /** Локальные параметры туннеля; может быть null. */
    private final TunnelSettings settings;
    /** Android-контекст для системных действий; может быть null. */
    private final android.content.Context context;
    /** Источник настроек проксирования по приложениям для settings.load. */
    private final TunnelRepository tunnels;

    /**
     * The shorter constructors chain down to the last one and pass null for each collaborator they
     * omit. With this one, every VPN, settings, permission, log, config and update operation
     * either throws or returns a fallback.
     */
    NativeBridgeRouter(SubscriptionRepository subscriptions, AccountRepository account, DocumentRepository documents) {
        this(subscriptions, account, documents, null, null, null);
    }

    NativeBridgeRouter(SubscriptionRepository subscriptions, AccountRepository account, DocumentRepository documents,
                       VpnControl vpn) {
        this(subscriptions, account, documents, vpn, null, null);
    }

    NativeBridgeRouter(SubscriptionRepository subscriptions, AccountRepository account, DocumentRepository documents,
                       VpnControl vpn, TunnelSettings settings, android.content.Context context) {
        this(subscriptions, account, documents, vpn, settings, context, null);
    }

    /**
     * This is the only constructor that assigns fields. It stores the references as given without
     * checking them, and they never change afterwards.
     */
    NativeBridgeRouter(SubscriptionRepository subscriptions, AccountRepository account, DocumentRepository documents,
                       VpnControl vpn, TunnelSettings settings, android.content.Context context, TunnelRepository tunnels) {
        this.subscriptions = subscriptions;
        this.account = account;
        this.documents = documents;
        this.vpn = vpn;
        this.settings = settings;
        this.context = context;
        this.tunnels = tunnels;
    }

    /**
     * This method always returns a non-null envelope and never throws. For example,
     * {"id":"7","operation":"vpn.status"} with no VpnControl yields
     * {"id":"7","ok":true,"data":{"state":"disconnected"}}, and an unknown operation yields ok
     * false with code VALIDATION_ERROR.
     */
    JSONObject handle(String request) {
        // id starts empty, so a request that cannot be parsed still gets a response, with id "".
        // Once the id has been read, later failures echo the caller's id.
        String id = "";
        JSONObject response = new JSONObject();
        try {
            // A null request is read as an empty object. operation then becomes "" and ends in the
            // unknown-operation error. Malformed JSON throws JSONException, which the last catch
            // turns into the generic message.
            JSONObject envelope = new JSONObject(request == null ? "{}" : request);
            id = envelope.optString("id", "");
            String operation = envelope.optString("operation", "");
            // A missing or non-object payload becomes an empty object, so the opt calls in
            // dispatch fall back to their defaults ("", 0, false).
            JSONObject payload = envelope.optJSONObject("payload");
            Object result = dispatch(operation, payload == null ? new JSONObject() : payload);
            // The result is checked before any field is written, so a result that fails the check
            // never reaches data. A SecurityException from here or from dispatch is answered with
            // the fixed rejection message below.
            NativeBoundaryGuard.assertSafe(result);
            response.put("id", id);
            response.put("ok", true);
            // A null result is stored as JSONObject.NULL because org.json's put with a null value
            // removes the key. This keeps data present on every success.
            response.put("data", result == null ? JSONObject.NULL : result);
        } catch (CabinetException error) {
            // This is the only branch where the code and message chosen by the failing call reach
            // the web side, through the exception's toJson.
            putError(response, id, error.toJson());
        } catch (SecurityException error) {
            // The exception text is dropped, and the web side sees only the code UNKNOWN and a
            // fixed message.
            JSONObject safe = new JSONObject();
            try {
                safe.put("code", "UNKNOWN");
                safe.put("message", "Ответ отклонён проверкой безопасности");
            } catch (Exception ignored) {
            }
            putError(response, id, safe);
        } catch (Exception error) {
            JSONObject safe = new JSONObject();
            try {
                safe.put("code", "UNKNOWN");
                safe.put("message", "Не удалось выполнить запрос");
            } catch (Exception ignored) {
            }
            putError(response, id, safe);
        }
        return response;
    }

    /**
     * This method runs a straight chain of equals checks, and the first match returns. The names
     * are distinct, so the order affects only speed. A null or empty operation matches nothing and
     * reaches the final VALIDATION_ERROR. Fields missing from the payload are passed on as "", 0
     * or false, and checking them is left to the callee.
     */
    Object dispatch(String operation, JSONObject payload) throws CabinetException {
        if (OP_SESSION_LOGIN.equals(operation)) {
            return account.login(payload.optString("email", ""), payload.optString("password", ""));
        }
        if (OP_SESSION_LOGOUT.equals(operation)) return account.logout();
        if (OP_SESSION_RESTORE.equals(operation)) return account.restore();
        if (OP_SUBSCRIPTION_OVERVIEW.equals(operation)) return subscriptions.loadOverview();
        if (OP_SUBSCRIPTION_DEVICES.equals(operation)) return subscriptions.loadDevices();
        if (OP_SUBSCRIPTION_COUNTRIES.equals(operation)) return subscriptions.loadCountries();
        if (OP_SUBSCRIPTION_TRIAL.equals(operation)) return subscriptions.loadTrial();
        if (OP_SUBSCRIPTION_PURCHASE_OPTIONS.equals(operation)) return subscriptions.loadPurchaseOptions();
        if (OP_SUBSCRIPTION_RENEWAL_OPTIONS.equals(operation)) return subscriptions.loadRenewalOptions();
        if (OP_SUBSCRIPTION_SET_AUTOPAY.equals(operation)) {
            // daysBefore separates "not given" from a number. If it is absent or JSON null, the
            // call gets null. {"enabled":true,"daysBefore":3} calls setAutopay(true, 3), and
            // {"enabled":true} calls setAutopay(true, null). A string that cannot be parsed, such
            // as "x", becomes 0.
            Integer daysBefore = payload.has("daysBefore") && !payload.isNull("daysBefore")
                ? payload.optInt("daysBefore", 0)
                : null;
            return subscriptions.setAutopay(payload.optBoolean("enabled", false), daysBefore);
        }
        if (OP_SUBSCRIPTION_DELETE_DEVICE.equals(operation))
            return subscriptions.deleteDevice(payload.optString("hwid", ""));
        if (OP_SUBSCRIPTION_DELETE_ALL_DEVICES.equals(operation)) return subscriptions.deleteAllDevices();
        if (OP_SUBSCRIPTION_ACTIVATE_TRIAL.equals(operation)) return subscriptions.activateTrial();
        if (OP_SUBSCRIPTION_REFRESH_SERVERS.equals(operation)) return subscriptions.refreshServers();
        if (OP_SUBSCRIPTION_SCAN_QR.equals(operation)) return subscriptions.scanSubscriptionQr();
        if (OP_SUBSCRIPTION_PASTE_SUBSCRIPTION.equals(operation)) return subscriptions.pasteSubscription();
        if (OP_SUBSCRIPTION_RENAME_DEVICE.equals(operation))
            return subscriptions.renameDevice(payload.optString("hwid", ""), payload.optString("name", ""));
        if (OP_SUBSCRIPTION_PURCHASE_DEVICES.equals(operation))
            return subscriptions.purchaseDevices(payload.optInt("devices", 0));
        if (OP_SUBSCRIPTION_REDUCE_DEVICES.equals(operation))
            return subscriptions.reduceDevices(payload.optInt("newDeviceLimit", 0));
        if (OP_SUBSCRIPTION_PURCHASE_TARIFF.equals(operation))
            return subscriptions.purchaseTariff(payload.optInt("tariffId", 0), payload.optInt("periodDays", 0));
        if (OP_SUBSCRIPTION_REVOKE.equals(operation)) return subscriptions.revokeSubscription();
        if (OP_SUBSCRIPTION_RENEW.equals(operation)) return subscriptions.renew(payload.optInt("periodDays", 0));
        if (OP_SUBSCRIPTION_DEVICE_PRICE.equals(operation))
            return subscriptions.loadDevicePrice(payload.optInt("devices", 0));
        if (OP_SUBSCRIPTION_DEVICE_REDUCTION.equals(operation)) return subscriptions.loadDeviceReduction();
        if (OP_SUBSCRIPTION_COPY_LINK.equals(operation)) return subscriptions.copyLink();
        if (OP_SUBSCRIPTION_SHARE_LINK.equals(operation)) return subscriptions.shareLink();
        if (OP_SUBSCRIPTION_QR_PATTERN.equals(operation)) return subscriptions.qrPattern();
        if (OP_BALANCE_LOAD.equals(operation)) return account.loadBalance();
        if (OP_SESSION_REGISTER.equals(operation)) {
            // acceptedLegalDocuments is false unless the payload sets it, so a request without the
            // field is sent as not accepted.
            return account.register(
                payload.optString("email", ""),
                payload.optString("password", ""),
                payload.optBoolean("acceptedLegalDocuments", false)
            );
        }
        if (OP_SESSION_PASSWORD_RESET_REQUEST.equals(operation))
            return account.requestPasswordReset(payload.optString("email", ""));
        if (OP_SESSION_PASSWORD_RESET.equals(operation)) {
            return account.resetPassword(payload.optString("token", ""), payload.optString("password", ""));
        }
        if (OP_DOCUMENTS_LOAD.equals(operation)) return documents.load(payload.optString("document", ""));
        if (OP_SERVERS_PING.equals(operation)) return subscriptions.pingServers();
        // Before serialising, this branch writes the per-app data into the shared settings object.
        // The returned JSON reflects the tunnel repository at call time, and the field keeps that
        // value after the call.
        if (OP_SETTINGS_LOAD.equals(operation)) {
            if (settings == null) throw new CabinetException("UNKNOWN", "Настройки недоступны");
            settings.subscriptionPerApp = subscriptionPerApp();
            return settings.toJson();
        }
        if (OP_SETTINGS_SAVE.equals(operation)) {
            if (settings == null) throw new CabinetException("UNKNOWN", "Настройки недоступны");
            // The update is applied first, so the returned JSON and any service started below both
            // see the new values.
            settings.update(payload);
            // При выключении kill switch просим сервис снять блокировку трафика.
            if (context != null && payload != null
                && payload.has("killSwitch") && !payload.optBoolean("killSwitch", true)) {
                // If starting the service fails, the failure is only logged, and the save still
                // reports success with the updated settings.
                try {
                    context.startService(new Intent(context, GarraTraService.class)
                        .setAction("com.garratra.app.vpn.UNBLOCK"));
                } catch (Exception e) {
                    AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
                }
            }
            return settings.toJson();
        }
        // Without a context, this returns an empty array rather than an error, so the web side
        // shows no apps.
        if (OP_APPS_LIST.equals(operation)) {
            return context == null
                ? new JSONArray()
                : PackageCatalog.launchable(context);
        }
        // refreshed is reported as true even when there is no context and no refresh ran.
        if (OP_WIDGET_REFRESH.equals(operation)) {
            if (context != null) FoxlyWidgetProvider.refreshNow(context);
            JSONObject ok = new JSONObject();
            try { ok.put("refreshed", true); } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return ok;
        }
        if (OP_PERMS_STATUS.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Разрешения недоступны");
            return PermissionBridge.status(context);
        }
        // The context is cast only when it is an Activity, and otherwise null goes on to
        // PermissionBridge. An unrecognised kind throws VALIDATION_ERROR before any request is
        // made, and after a request the current status is returned.
        if (OP_PERMS_REQUEST.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Разрешения недоступны");
            android.app.Activity activity = context instanceof android.app.Activity
                ? (android.app.Activity) context
                : null;
            String kind = payload == null ? "" : payload.optString("kind", "");
            if ("vpn".equals(kind)) {
                PermissionBridge.requestVpn(activity, 22097);
            } else if ("battery".equals(kind)) {
                PermissionBridge.requestBattery(activity);
            } else if ("notifications".equals(kind)) {
                PermissionBridge.requestNotifications(activity, 22098);
            } else {
                throw new CabinetException("VALIDATION_ERROR", "Неизвестное разрешение");
            }
            return PermissionBridge.status(activity);
        }
        // Unlike perms.request, an empty or unknown kind does not fail here. It falls through to
        // the general app settings screen.
        if (OP_PERMS_OPEN.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Разрешения недоступны");
            String kind = payload == null ? "" : payload.optString("kind", "");
            if ("vpn".equals(kind)) PermissionBridge.openVpnSettings(context);
            else if ("battery".equals(kind)) PermissionBridge.openBatterySettings(context);
            else if ("notifications".equals(kind)) PermissionBridge.openNotificationSettings(context);
            else PermissionBridge.openAppSettings(context);
            JSONObject ok = new JSONObject();
            try { ok.put("opened", true); } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return ok;
        }
        // The flag defaults to false when it was never written. If reading it throws, the failure
        // is logged and an object without the done key is returned.
        if (OP_ONBOARDING_STATUS.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Состояние недоступно");
            JSONObject data = new JSONObject();
            try {
                // The preferences file "garratra_onboarding" and the key "done" are shared with
                // onboarding.complete. Both places must use the same names.
                data.put("done", context.getSharedPreferences("garratra_onboarding", android.content.Context.MODE_PRIVATE)
                    .getBoolean("done", false));
            } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return data;
        }
        // apply writes asynchronously. Without a context nothing is stored, but done true is still
        // returned.
        if (OP_ONBOARDING_COMPLETE.equals(operation)) {
            if (context != null) {
                context.getSharedPreferences("garratra_onboarding", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("done", true).apply();
            }
            JSONObject ok = new JSONObject();
            try { ok.put("done", true); } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return ok;
        }
        // The manifest address comes from RuntimeConfig for the same context, so a config reload
        // changes where later checks look.
        if (OP_UPDATE_CHECK.equals(operation)) {
            if (context == null) {
                throw new CabinetException("UNKNOWN", "Обновления недоступны");
            }
            return UpdateChecker.check(context, RuntimeConfig.updateManifestUrl(context));
        }
        if (OP_UPDATE_DOWNLOAD.equals(operation)) {
            if (context == null) {
                throw new CabinetException("UNKNOWN", "Обновление недоступно");
            }
            // url and versionCode default to "" and 0 and go to AppUpdater.start without being
            // checked here.
            String url = payload == null ? "" : payload.optString("url", "");
            int versionCode = payload == null ? 0 : payload.optInt("versionCode", 0);
            return AppUpdater.start(context, url, versionCode);
        }
        // Unlike the branches above, the status, install and settings operations pass the context
        // on even when it is null.
        if (OP_UPDATE_STATUS.equals(operation)) {
            return AppUpdater.status(context);
        }
        if (OP_UPDATE_INSTALL.equals(operation)) {
            return AppUpdater.install(context);
        }
        if (OP_UPDATE_SETTINGS.equals(operation)) {
            AppUpdater.openInstallSettings(context);
            JSONObject ok = new JSONObject();
            try { ok.put("opened", true); } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return ok;
        }
        if (OP_CONFIG_LOAD.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Настройки недоступны");
            return RuntimeConfig.snapshot(context);
        }
        if (OP_CONFIG_RELOAD.equals(operation)) {
            return RuntimeConfig.reload(context);
        }
        if (OP_WIDGET_SYNC.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Виджет недоступен");
            // A missing or non-array servers field is stored as the string "[]". selected defaults
            // to 0 and selectedServerId to "". For example, {"servers":[{"id":"a"}],"selected":0}
            // stores the array text, index 0 and an empty server id.
            JSONArray servers = payload == null
                ? new JSONArray()
                : payload.optJSONArray("servers");
            context.getSharedPreferences("garratra_widget", android.content.Context.MODE_PRIVATE)
                .edit().putString("servers", servers == null ? "[]" : servers.toString())
                .putInt("selected", payload == null ? 0 : payload.optInt("selected", 0))
                .putString("selected_server", payload == null ? "" : payload.optString("selectedServerId", ""))
                .apply(); // apply() пишет файл в фоне и не блокирует UI
            // apply updates the in-memory preferences at once, so the widget refresh that follows
            // in the same process reads the new values even before the file is written.
            FoxlyWidgetProvider.refreshAll(context);
            JSONObject ok = new JSONObject();
            try { ok.put("saved", true); } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return ok;
        }
        // The context is passed through as it is, with no null check in this branch.
        if (OP_STATS_READ.equals(operation)) return GarraTraService.snapshot(context);
        if (OP_APP_OPEN_URL.equals(operation)) {
            // Открываются только ссылки http(s) и tg://.
            String url = payload == null ? "" : payload.optString("url", "");
            if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("tg://")) {
                throw new CabinetException("VALIDATION_ERROR", "Недопустимая ссылка");
            }
            if (context == null) throw new CabinetException("UNKNOWN", "Ссылки недоступны");
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. If no
            // app can open the link, startActivity throws ActivityNotFoundException, and handle
            // reports the generic failure.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            JSONObject ok = new JSONObject();
            try { ok.put("opened", true); } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return ok;
        }
        if (OP_LOGS_READ.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Логи недоступны");
            // limit defaults to 400 when the payload omits it. Export always uses the fixed value
            // 2000 and ignores the payload.
            return AppLog.read(context, payload == null ? 400 : payload.optInt("limit", 400));
        }
        if (OP_LOGS_EXPORT.equals(operation)) {
            if (context == null) throw new CabinetException("UNKNOWN", "Логи недоступны");
            return AppLog.export(context, 2000);
        }
        // cleared is true even without a context, when nothing was removed.
        if (OP_LOGS_CLEAR.equals(operation)) {
            if (context != null) AppLog.clear(context);
            JSONObject ok = new JSONObject();
            try { ok.put("cleared", true); } catch (Exception e) {
                AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
            }
            return ok;
        }
        if (OP_SETTINGS_RESET.equals(operation)) {
            if (settings == null) throw new CabinetException("UNKNOWN", "Настройки недоступны");
            // reset changes the shared settings object in place, and the JSON returned is taken
            // after the reset.
            settings.reset();
            return settings.toJson();
        }
        if (OP_VPN_CONNECT.equals(operation)) {
            if (vpn == null) throw new CabinetException("UNKNOWN", "VPN-сервис не настроен");
            // serverId defaults to "", and the VPN control decides what an empty id means.
            return vpn.connect(payload.optString("serverId", ""));
        }
        if (OP_VPN_DISCONNECT.equals(operation)) {
            if (vpn == null) throw new CabinetException("UNKNOWN", "VPN-сервис не настроен");
            return vpn.disconnect();
        }
        // Status never fails for lack of a VPN control. It reports disconnected, so the web side
        // can always poll it.
        if (OP_VPN_STATUS.equals(operation)) {
            if (vpn != null) return vpn.status();
            JSONObject state = new JSONObject();
            try { state.put("state", VPN_STATE_DISCONNECTED); } catch (Exception ignored) { }
            return state;
        }
        // Only operations that match none of the constants reach this point.
        throw new CabinetException("VALIDATION_ERROR", "Неизвестная операция");
    }

    /**
     * This method builds {"mode":…,"packages":[…]} from the tunnel repository and returns an empty
     * object when there is none. BYPASS maps to "bypass", PROXY to "proxy", and any other mode,
     * including null, to "disabled". If a step throws, it logs the failure and returns what was
     * built so far. A failure while reading packages, for example, leaves the object without mode
     * or packages.
     */
    private JSONObject subscriptionPerApp() {
        JSONObject data = new JSONObject();
        if (tunnels == null) return data;
        try {
            PerAppProxySettings perApp = tunnels.appProxySettings();
            JSONArray packages = new JSONArray();
            for (String pkg : perApp.packages) packages.put(pkg);
            data.put("mode", perApp.mode == PerAppProxySettings.Mode.BYPASS ? "bypass"
                : perApp.mode == PerAppProxySettings.Mode.PROXY ? "proxy" : "disabled");
            data.put("packages", packages);
        } catch (Exception e) {
            AppLog.write("NativeBridgeRouter", "ignored failure: " + e);
        }
        return data;
    }

    /** Записывает в ответ конверт ошибки. */
    private static void putError(JSONObject response, String id, JSONObject error) {
        // This method sets ok to false and adds an error object without a data key, so the web
        // side can tell the result apart from a success. A failure while writing is ignored, and
        // the response may then lack some keys.
        try {
            response.put("id", id);
            response.put("ok", false);
            response.put("error", error);
        } catch (Exception ignored) {
        }
    }
}
