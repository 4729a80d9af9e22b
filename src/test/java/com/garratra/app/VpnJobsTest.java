/*
 * Drives the VPN service under Robolectric through a Host helper. Setup pastes two server links,
 * VLESS first and Hysteria2 second, both pointing at a local listening socket, and keeps the
 * server ids that the import returns in that order. Each test then connects and disconnects by a
 * different route: service intents, the host's call bridge, the home-screen widgets and the
 * quick-settings tile. It checks the state read from VpnRuntimeState along with notifications and
 * stats. Most steps call host.settle() before asserting. Teardown clears any VPN prepare result a
 * test set, then closes the host and the socket.
 */
package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

import standin.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public final class VpnJobsTest {
    private Host host;
    private ServerSocket node;
    private String vless;
    private String hysteria;

    @Before
    public void importServers() throws Exception {
        host = Host.launch();
        // Port 0 picks a free port on loopback, giving the imported links a real address that
        // accepts TCP connections.
        node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String at = "@localhost:" + node.getLocalPort() + "?";
        host.clip("vless://7f4c2d1e-0b5a-4e3f-9c8d-1a2b3c4d5e6f"
                + at + "type=tcp&security=tls&sni=sub.service.example&encryption=none#Frankfurt\nhysteria2://secret" + at + "sni=sub.service.example#Amsterdam\n");
        JSONArray servers = host.call("subscription.pasteSubscription", null).getJSONObject("data").getJSONArray("servers");
        vless = servers.getJSONObject(0).getString("id");
        hysteria = servers.getJSONObject(1).getString("id");
    }

    @After
    public void close() throws Exception {
        // ShadowVpnService keeps the prepare result statically, so a test that set it would
        // otherwise make later connects ask for consent.
        ShadowVpnService.setPrepareResult(null);
        host.close();
        node.close();
    }

    @Test
    public void serviceActionsConnectDisconnectToggleWithNotification() throws Exception {
        // Connect goes through startForegroundService with the server_id extra; the disconnect
        // below uses plain startService with no extra.
        host.app.startForegroundService(service(GarraTraService.ACTION_CONNECT).putExtra("server_id", vless));
        host.settle();
        assertState("connected", vless);
        // The builder shadow records the lines of the last VPN config, and the session name and
        // the 1500 MTU must be among them.
        assertTrue(ShadowVpnBuilder.lastConfig().containsAll(List.of("session GarraTra", "mtu 1500")));
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(TunnelNotifications.id());
        assertEquals("Подключено", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Отключить", shown.actions[0].title.toString());
        // At least one state-change broadcast must have gone out.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> VpnRuntimeState.ACTION_STATE_CHANGED.equals(i.getAction())));

        host.app.startService(service(GarraTraService.ACTION_DISCONNECT));
        host.settle();
        assertState("disconnected", null);
        // snapshot takes a null context here and still reports not running.
        assertFalse(GarraTraService.snapshot(null).getBoolean("running"));
        assertEquals(null, shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(TunnelNotifications.id()));

        // Toggle carries no server id yet connects to vless; a second toggle disconnects.
        host.app.startForegroundService(service(GarraTraService.ACTION_TOGGLE));
        host.settle();
        assertState("connected", vless);
        host.app.startForegroundService(service(GarraTraService.ACTION_TOGGLE));
        host.settle();
        assertState("disconnected", null);
    }

    @Test
    public void hysteriaRunsThroughSingBoxHostService() throws Exception {
        host.call("vpn.connect", "{\"serverId\":\"" + hysteria + "\"}");
        host.settle();
        assertState("connected", hysteria);
        // The host service writes its status into a file under filesDir/singbox: ready while
        // connected, stopped after disconnect.
        File status = new File(host.app.getFilesDir(), "singbox/" + SingBoxHostService.STATUS_FILE);
        assertEquals("ready", Files.readString(status.toPath()));
        host.call("vpn.disconnect", null);
        host.settle();
        assertEquals("stopped", Files.readString(status.toPath()));
    }

    @Test
    public void bridgeConnectsReportsTrafficAndRefuses() throws Exception {
        assertTrue(host.call("vpn.connect", "{\"serverId\":\"" + vless + "\"}").getBoolean("ok"));
        host.settle();
        assertEquals("connected", host.call("vpn.status", null).getJSONObject("data").getString("state"));
        // One 60-byte packet goes into the tunnel. The loop then reads stats up to 50 times, 100
        // ms apart, until a sent packet shows, and the exact counts of 1 and 60 prove that nothing
        // else was counted.
        host.packet(60);
        JSONObject stats = null;
        for (int i = 0; i < 50 && (stats == null || stats.getLong("txPackets") == 0); i++, Thread.sleep(100)) {
            stats = host.call("stats.read", null).getJSONObject("data");
        }
        assertTrue(stats.getBoolean("running"));
        assertEquals(1, stats.getLong("txPackets"));
        assertEquals(60, stats.getLong("txBytes"));
        host.call("vpn.disconnect", null);
        host.settle();
        assertEquals("disconnected", host.call("vpn.status", null).getJSONObject("data").getString("state"));
        assertFalse(host.call("stats.read", null).getJSONObject("data").getBoolean("running"));

        // An unknown id and missing VPN consent both come back as VALIDATION_ERROR replies with
        // their own messages, not as exceptions.
        assertError(host.call("vpn.connect", "{\"serverId\":\"server-0badbeef\"}"), "Выбранный сервер недоступен. Обновите список серверов.");
        // A non-null prepare result means the system still needs user consent, so connect is
        // refused and the state stays disconnected.
        ShadowVpnService.setPrepareResult(new Intent());
        assertError(host.call("vpn.connect", "{\"serverId\":\"" + vless + "\"}"), "Разрешите приложению VPN-подключение");
        host.settle();
        assertState("disconnected", null);
    }

    @Test
    public void widgetsShowStateAndCountryAndActOnTaps() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int compact = widgets.createWidget(FoxlyWidgetProvider.class, R.layout.widget_foxly_compact);
        int wide = widgets.createWidget(FoxlyWidgetWideProvider.class, R.layout.widget_foxly_large);
        // The synced list gives each server a flag and a country name; index 1 and
        // selectedServerId both point at hysteria.
        JSONArray list = new JSONArray().put(new JSONObject().put("id", vless).put("flag", "🇩🇪").put("country", "Германия"))
                .put(new JSONObject().put("id", hysteria).put("flag", "🇳🇱").put("country", "Нидерланды"));
        host.call("widget.syncServers", new JSONObject().put("servers", list).put("selected", 1).put("selectedServerId", hysteria).toString());
        // Both widget sizes must render the same country and status text.
        for (int id : new int[] {compact, wide}) {
            assertEquals("🇳🇱 Нидерланды", text(widgets, id, R.id.widget_country));
            assertEquals("Отключено", text(widgets, id, R.id.widget_status));
        }
        // ACTION_MAIN toggles: the first tap connects the selected server, the second disconnects.
        tap(Intent.ACTION_MAIN);
        assertState("connected", hysteria);
        assertEquals("Подключено", text(widgets, wide, R.id.widget_status));
        tap(Intent.ACTION_MAIN);
        assertState("disconnected", null);
        assertEquals("Отключено", text(widgets, compact, R.id.widget_status));

        // While the main screen is active, switch-server is pushed to it as widget.switchServer
        // and no connection starts. After pause the receiver acts itself, connects vless and the
        // widget shows its country.
        tap(FoxlyWidgetActionReceiver.ACTION_SWITCH_SERVER);
        assertTrue(host.pushed().contains("widget.switchServer"));
        assertState("disconnected", null);
        host.main.pause();
        tap(FoxlyWidgetActionReceiver.ACTION_SWITCH_SERVER);
        assertState("connected", vless);
        assertEquals("🇩🇪 Германия", text(widgets, compact, R.id.widget_country));
    }

    @Test
    public void tileShowsStateAndClickToggles() throws Exception {
        // Robolectric builds and creates the tile service, and onStartListening fills the tile
        // from the current disconnected state.
        FoxlyTileService service = Robolectric.buildService(FoxlyTileService.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("VPN", tile.getLabel().toString());
        // A click while disconnected connects vless; the tile then turns active and gains a
        // subtitle.
        service.onClick();
        host.settle();
        assertState("connected", vless);
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Подключено", tile.getSubtitle().toString());
        service.onClick();
        host.settle();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        service.onStopListening();
    }

    @Test
    public void pingGivesDelaysForImportedServers() throws Exception {
        JSONObject delays = host.call("servers.ping", null).getJSONObject("data");
        assertTrue(delays.getInt(vless) >= 0);
        assertTrue(delays.getInt(hysteria) >= 0);
        // 28 connects of 0.9 s each on four threads need more than six seconds; none is left out.
        List<ServerEntry> slow = new ArrayList<>();
        for (int i = 0; i < 28; i++) slow.add(new ServerEntry("server-" + i, "", "", "", "VLESS", "TCP", "TLS", "", false, "localhost", 443));
        // The pinger takes its probe as a lambda of address, port and timeout. Each fake probe
        // sleeps 900 ms and returns 900, and the result must have length 28.
        assertEquals(28, new TunnelPinger((address, port, timeout) -> {
            try { Thread.sleep(900); } catch (InterruptedException error) { return -1; }
            return 900;
        }).ping(slow).length());
    }

    @Test
    public void killSwitchBlocksAfterFailedConnectUntilSwitchedOff() throws Exception {
        // With the kill switch on, a connect to an unknown server leaves the state at error,
        // traffic blocked and no tunnel running. The notification says so, and its second action
        // lifts the block.
        host.call("settings.save", "{\"killSwitch\":true}");
        host.app.startForegroundService(service(GarraTraService.ACTION_CONNECT).putExtra("server_id", "server-0badbeef"));
        host.settle();
        JSONObject blocked = GarraTraService.snapshot(host.app);
        assertEquals("error", blocked.getString("state"));
        assertTrue(blocked.getBoolean("blocked"));
        assertFalse(blocked.getBoolean("running"));
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(TunnelNotifications.id());
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).startsWith("Трафик заблокирован"));
        assertEquals("Снять блокировку", shown.actions[1].title.toString());
        // Turning the setting off is enough to lift the block and return to disconnected.
        host.call("settings.save", "{\"killSwitch\":false}");
        host.settle();
        assertFalse(GarraTraService.snapshot(host.app).getBoolean("blocked"));
        assertState("disconnected", null);
    }

    private Intent service(String action) {
        return new Intent(host.app, GarraTraService.class).setAction(action);
    }

    /**
     * Calls the widget receiver directly rather than through a broadcast, then waits for the work
     * it starts.
     */
    private void tap(String action) throws Exception {
        new FoxlyWidgetActionReceiver().onReceive(host.app, new Intent(action));
        host.settle();
    }

    private static String text(ShadowAppWidgetManager widgets, int id, int view) {
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    /**
     * optString turns a missing serverId into "", so an expected null is matched against the empty
     * string.
     */
    private void assertState(String state, String serverId) {
        JSONObject read = VpnRuntimeState.read(host.app);
        assertEquals(state, read.optString("state"));
        assertEquals(serverId == null ? "" : serverId, read.optString("serverId"));
    }

    /**
     * A refused call must reply with ok false and an error object carrying the VALIDATION_ERROR
     * code and the given message.
     */
    private static void assertError(JSONObject reply, String message) throws Exception {
        assertFalse(reply.getBoolean("ok"));
        assertEquals("VALIDATION_ERROR", reply.getJSONObject("error").getString("code"));
        assertEquals(message, reply.getJSONObject("error").getString("message"));
    }
}
