/*
 * Runs the device VPN. connect turns a stored server profile into an Xray JSON config, starts the
 * core on a loopback SOCKS5 port, opens the tun interface with VpnService.Builder and starts
 * tun2socks on its descriptor. onStartCommand only raises the foreground notification and queues
 * work. connect, disconnect, toggle, unblock and the periodic watch all run on WORKER, so one
 * thread changes the static tunnel, core and blocked fields at a time. Any failure or dropped
 * tunnel goes to fail, which either keeps a traffic-blocking tun (kill switch) or stops the
 * service, and each step records its state through VpnRuntimeState.
 */
package com.garratra.app;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VPN: a core (Xray, or sing-box for Hysteria2) listens as SOCKS5 on loopback and
 * hev-socks5-tunnel carries the tunnel's packets to it. Every action runs in order on one worker
 * thread; the tunnel is kept in static fields because each start may reach a new instance.
 */
public final class GarraTraService extends VpnService {
    /**
     * The start actions onStartCommand tells apart; any other action, or a null intent, is handled
     * as CONNECT.
     */
    static final String ACTION_CONNECT = "com.garratra.app.vpn.CONNECT";
    static final String ACTION_DISCONNECT = "com.garratra.app.vpn.DISCONNECT";
    static final String ACTION_TOGGLE = "com.garratra.app.vpn.TOGGLE";
    static final String ACTION_UNBLOCK = "com.garratra.app.vpn.UNBLOCK";

    private static final String TAG = "vpn";
    private static final String TUN_IPV4 = "172.19.0.1";
    private static final String TUN_IPV6 = "fdfe:dcba:9876::1";
    /**
     * How long SingBoxClient.start may take before connect gives up with an error.
     */
    private static final long SINGBOX_TIMEOUT_MS = 15_000L;
    /**
     * Names for the first four values of TProxyGetStats, in that order; a missing value is
     * reported as 0.
     */
    private static final String[] STATS = {"txPackets", "txBytes", "rxPackets", "rxBytes"};

    /**
     * A daemon thread, so the queue does not keep the process alive; a single thread runs actions
     * strictly in the order they were queued.
     */
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "garratra-vpn");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile ParcelFileDescriptor tunnel;
    // true while the tunnel only blocks traffic (kill switch): no core and no tun2socks behind it.
    private static volatile boolean blocked;
    /**
     * xray is set for Xray profiles and singBox is true for Hysteria2 ones; stopTunnel resets
     * both.
     */
    private static XrayRuntime xray;
    private static boolean singBox;
    /**
     * Not reset by disconnect, so a later CONNECT without an id reconnects to the last server.
     */
    private static volatile String serverId = "";
    /**
     * Handle of the periodic watch; stopTunnel cancels it.
     */
    private static ScheduledFuture<?> watch;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkBypass.init(this);
        TunnelNotifications.createChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_DISCONNECT.equals(action)) {
            // Disconnect is queued without raising a notification first.
            WORKER.execute(() -> disconnect(startId));
            return START_NOT_STICKY;
        }
        // Every other action may come from startForegroundService, so the notification goes up at once.
        if (ACTION_UNBLOCK.equals(action)) {
            // The notification shows the error text while blocked, "on" while a tunnel exists and
            // "off" otherwise; the unblock button appears only when blocked.
            foreground(getString(blocked ? R.string.widget_status_error
                    : tunnel != null ? R.string.widget_status_on : R.string.widget_status_off), blocked);
            WORKER.execute(() -> unblock(startId));
        } else if (ACTION_TOGGLE.equals(action)) {
            foreground(getString(R.string.widget_status_connecting), false);
            WORKER.execute(() -> toggle(startId));
        } else {
            // CONNECT, and the system's own start (always-on VPN); the notification's connect has no id.
            String requested = intent == null ? null : intent.getStringExtra(FoxlyWidgetProvider.EXTRA_SERVER_ID);
            foreground(getString(R.string.widget_status_connecting), false);
            // The id is chosen in this order: the intent's extra, then the last serverId, then
            // selectedServer(); a notification connect with no extra after connecting to "s1"
            // reconnects to "s1".
            WORKER.execute(() -> connect(requested == null || requested.isEmpty()
                    ? (serverId.isEmpty() ? selectedServer() : serverId) : requested, startId));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // -1 makes finish call stopSelf unconditionally.
        WORKER.execute(() -> disconnect(-1));
        super.onRevoke();
    }

    /**
     * State and traffic for stats.read. Without a context the state is inferred from the tunnel.
     */
    static JSONObject snapshot(Context context) {
        JSONObject data = new JSONObject();
        try {
            // running needs a real tun (not the kill-switch one) and tun2socks reporting it runs;
            // only then are stats read, otherwise all four counters are 0.
            boolean running = tunnel != null && !blocked && TProxyService.TProxyIsRunning();
            String state = context != null ? VpnRuntimeState.read(context).optString("state", "disconnected")
                    : running ? "connected" : blocked ? "error" : "disconnected";
            data.put("state", state);
            data.put("running", running);
            data.put("blocked", blocked);
            long[] stats = running ? TProxyService.TProxyGetStats() : null;
            for (int i = 0; i < STATS.length; i++) {
                data.put(STATS[i], stats != null && stats.length > i ? stats[i] : 0L);
            }
        } catch (Exception | LinkageError e) {
            AppLog.write(TAG, "snapshot failed: " + e);
        }
        return data;
    }

    private void toggle(int startId) {
        // Any state other than "connected", including connecting or error, leads to a connect with
        // the widget's server rather than serverId.
        if ("connected".equals(VpnRuntimeState.read(this).optString("state"))) disconnect(startId);
        else connect(selectedServer(), startId);
    }

    /**
     * Steps run core, then the tun, then tun2socks on the tun's descriptor; any exception along
     * the way lands in fail, which stops whatever had already started.
     */
    private void connect(String id, int startId) {
        TunnelSettings settings = new TunnelSettings(this);
        TunnelRepository tunnels = new TunnelRepository(new NativeSessionRepository(this));
        // A running or blocking tunnel gives way to the new one.
        stopTunnel();
        // A null id becomes an empty string, which is then passed to profileForServer.
        serverId = id == null ? "" : id;
        VpnRuntimeState.write(this, "connecting", serverId, null);
        try {
            String profile = tunnels.profileForServer(serverId);
            // A profile whose text starts with "{" is parsed as JSON; any other text is converted
            // as a share link.
            JSONObject config = profile.trim().startsWith("{")
                    ? new JSONObject(profile) : XrayRuntime.convertShareLink(profile);
            // A JSON profile may be one bare outbound.
            if (!config.has("outbounds")) config = new JSONObject().put("outbounds", new JSONArray().put(config));
            // The split and LAN rules that apply() writes go to the first freedom outbound, else to "direct".
            JSONArray outbounds = config.getJSONArray("outbounds");
            boolean direct = false;
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                // direct becomes true if any outbound uses protocol freedom; a freedom outbound
                // tagged direct is appended only when none does.
                direct |= outbound != null && "freedom".equals(outbound.optString("protocol"));
            }
            if (!direct) outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));
            // apply's returned object replaces config before the DPI mask and the inbounds are
            // added to it.
            config = TunnelConfigTuning.apply(config, settings);
            if (settings.dpiMaskEnabled()) TunnelConfigTuning.applyDpiMask(config, tunnels.dpiMaskSettings());
            config.put("inbounds", new JSONArray().put(new JSONObject()
                    .put("tag", "socks-in")
                    .put("protocol", "socks")
                    .put("listen", "127.0.0.1")
                    .put("port", TProxyConfigWriter.SOCKS5_PORT)
                    .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))
                    .put("sniffing", new JSONObject().put("enabled", true)
                            .put("destOverride", new JSONArray().put("http").put("tls")))));
            if (SingBoxConfigBuilder.isHysteria(config)) {
                // The flag is set before start, so stopTunnel stops sing-box even when start
                // fails.
                singBox = true;
                String singBoxConfig = SingBoxConfigBuilder.build(config, TProxyConfigWriter.SOCKS5_PORT, 0);
                if (!SingBoxClient.start(this, singBoxConfig, SINGBOX_TIMEOUT_MS)) {
                    throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось запустить ядро Hysteria2");
                }
            } else {
                // Assigned before start, so a failed start is still stopped by stopTunnel.
                xray = new XrayRuntime(this::protect, false);
                xray.start(config.toString());
            }
            // Throws CabinetException when the VPN has not been allowed, which is handled by fail
            // like any other failure.
            tunnel = establish(settings, tunnels);
            File yaml = TProxyConfigWriter.write(getFilesDir(), TUN_IPV4, TUN_IPV6);
            if (!TProxyService.TProxyStartService(yaml.getAbsolutePath(), tunnel.getFd())) {
                throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось запустить туннель");
            }
            VpnRuntimeState.write(this, "connected", serverId, null);
            TunnelNotifications.update(this, TunnelNotifications.build(this, getString(R.string.widget_status_on), false));
            // The watch begins only after success, on the same WORKER, with 2 s before the first
            // check and 2 s between checks.
            watch = WORKER.scheduleWithFixedDelay(this::watch, 2, 2, TimeUnit.SECONDS);
            AppLog.write(this, TAG, "connected: " + serverId);
        } catch (CabinetException e) {
            // CabinetException messages are shown as they are; other errors get a generic message,
            // and only the log keeps their detail.
            fail(settings, tunnels, e.getMessage(), startId);
        } catch (Exception | LinkageError e) {
            AppLog.write(this, TAG, "connect failed: " + e);
            fail(settings, tunnels, "Не удалось подключиться к серверу", startId);
        }
    }

    /**
     * A failed connect or a dropped tunnel ends in error. With the kill switch on, a tunnel that
     * carries nothing stays up until UNBLOCK, CONNECT or DISCONNECT.
     */
    private void fail(TunnelSettings settings, TunnelRepository tunnels, String message, int startId) {
        // stopTunnel comes first, so the kill-switch tun replaces the failed one instead of
        // sitting beside it.
        stopTunnel();
        AppLog.write(this, TAG, "error: " + message);
        if (settings.killSwitch()) {
            try {
                tunnel = establish(settings, tunnels);
                // blocked is set only once establish succeeds; if it throws, blocked stays false
                // and the service finishes below.
                blocked = true;
            } catch (Exception | LinkageError e) {
                AppLog.write(this, TAG, "kill switch failed: " + e);
            }
        }
        VpnRuntimeState.write(this, "error", serverId, message);
        // While blocked the service stays in the foreground with an unblock button, and startId
        // goes unused.
        if (blocked) {
            TunnelNotifications.update(this, TunnelNotifications.build(this, "Трафик заблокирован: " + message, true));
        } else {
            finish(startId);
        }
    }

    private void disconnect(int startId) {
        // The state goes to disconnecting, then to disconnected with no server, while the serverId
        // field itself is kept.
        VpnRuntimeState.write(this, "disconnecting", serverId, null);
        stopTunnel();
        VpnRuntimeState.write(this, "disconnected", null, null);
        finish(startId);
    }

    private void unblock(int startId) {
        // Only a blocking tun is torn down; a working tunnel is left running.
        if (blocked) {
            stopTunnel();
            VpnRuntimeState.write(this, "disconnected", null, null);
        }
        // The service ends only when no tun remains, so UNBLOCK on a live tunnel keeps it in the
        // foreground.
        if (tunnel == null) finish(startId);
    }

    // Runs every 2 s while connected: a core or tun2socks that stopped counts as a dropped tunnel.
    private void watch() {
        // The watch is cancelled on stop, but a run already queued could still arrive; this return
        // covers that case and the kill-switch tun.
        if (tunnel == null || blocked) return;
        boolean alive;
        try {
            // Both parts must be alive: tun2socks, and the current core, meaning a sing-box status
            // beginning with "ready" or Xray reporting that it runs.
            alive = TProxyService.TProxyIsRunning() && (singBox ? singBoxReady() : xray != null && xray.isRunning());
        } catch (Exception | LinkageError e) {
            alive = false;
        }
        if (alive) return;
        AppLog.write(this, TAG, "tunnel dropped: " + serverId);
        // Fresh settings and a repository are built because watch has none; -1 makes fail's finish
        // stop the service outright.
        fail(new TunnelSettings(this), new TunnelRepository(new NativeSessionRepository(this)),
                "Соединение с сервером потеряно", -1);
    }

    private boolean singBoxReady() {
        return SingBoxClient.read(SingBoxClient.statusFile(this)).startsWith("ready");
    }

    private ParcelFileDescriptor establish(TunnelSettings settings, TunnelRepository tunnels) throws CabinetException {
        // Both addresses and default routes for IPv4 and IPv6, so all traffic enters the tun
        // unless the per-app rules below leave an app out.
        Builder builder = new Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(settings.mtu())
                .addAddress(TUN_IPV4, 30)
                .addAddress(TUN_IPV6, 126)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0);
        // With system DNS, no DNS server is set on the tun.
        if (!TunnelSettings.DNS_SYSTEM.equals(settings.dnsMode())) builder.addDnsServer(settings.dnsAddress());
        String mode = settings.perAppMode();
        List<String> packages = settings.perAppPackages();
        // ONLY uses the stored packages as an allow list; AUTO and SUBSCRIPTION take packages and
        // mode from the subscription, or disabled when it cannot be read; OFF uses none; any other
        // mode uses the stored packages as a disallow list.
        boolean allow = TunnelSettings.PER_APP_ONLY.equals(mode);
        if (TunnelSettings.PER_APP_AUTO.equals(mode) || TunnelSettings.PER_APP_SUBSCRIPTION.equals(mode)) {
            PerAppProxySettings perApp;
            try {
                perApp = tunnels.appProxySettings();
            } catch (CabinetException e) {
                perApp = PerAppProxySettings.disabled();
            }
            packages = perApp.packages;
            allow = perApp.mode == PerAppProxySettings.Mode.PROXY;
        } else if (TunnelSettings.PER_APP_OFF.equals(mode)) {
            packages = Collections.emptyList();
        }
        // Packages that are not installed are logged and skipped; with no packages added, the VPN
        // covers every app.
        for (String name : packages) {
            try {
                if (allow) builder.addAllowedApplication(name);
                else builder.addDisallowedApplication(name);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.write(this, TAG, "per-app: not installed " + name);
            }
        }
        // Builder.establish returns null when the app has no VPN consent, which becomes a
        // validation error for the user.
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new CabinetException("VALIDATION_ERROR", "Разрешите приложению VPN-подключение");
        }
        return descriptor;
    }

    /**
     * Each part is checked before it is stopped, so this can run with nothing up; tun2socks is
     * stopped only for a real tunnel, since a blocking tun never started it.
     */
    private void stopTunnel() {
        if (watch != null) {
            watch.cancel(false);
            watch = null;
        }
        if (tunnel != null && !blocked) {
            try {
                TProxyService.TProxyStopService();
            } catch (Exception | LinkageError e) {
                AppLog.write(TAG, "tun2socks stop failed: " + e);
            }
        }
        if (xray != null) {
            try {
                xray.stop();
            } catch (CabinetException e) {
                AppLog.write(TAG, "core stop failed: " + e.getMessage());
            }
            xray = null;
        }
        if (singBox) {
            SingBoxClient.stop(this);
            singBox = false;
        }
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (Exception e) {
                AppLog.write(TAG, "tunnel close failed: " + e);
            }
            tunnel = null;
        }
        blocked = false;
    }

    // Ends the service once nothing runs; a start that came after startId keeps it (-1: stop anyway).
    private void finish(int startId) {
        // stopSelfResult refuses when a newer start has arrived, and the notification then stays
        // up.
        if (startId < 0) stopSelf();
        else if (!stopSelfResult(startId)) return;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private void foreground(String text, boolean showUnblock) {
        Notification notification = TunnelNotifications.build(this, text, showUnblock);
        int type = TunnelNotifications.foregroundType();
        // A type of 0 uses the startForeground overload without a type.
        if (type != 0) startForeground(TunnelNotifications.id(), notification, type);
        else startForeground(TunnelNotifications.id(), notification);
    }

    // The widget's selected server, else the first imported one.
    private String selectedServer() {
        // The widget's choice is read from its shared preferences under "selected_server".
        String selected = getSharedPreferences(FoxlyWidgetProvider.PREFS, MODE_PRIVATE).getString("selected_server", "");
        if (selected != null && !selected.isEmpty()) return selected;
        List<ServerEntry> servers = new TunnelRepository(new NativeSessionRepository(this)).endpoints();
        return servers.isEmpty() ? "" : servers.get(0).id;
    }
}
