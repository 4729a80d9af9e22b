/*
 * Backs a Quick Settings tile that mirrors and toggles the VPN state. While the tile is listening,
 * a receiver for the STATE_CHANGED broadcast redraws it from VpnRuntimeState. onStopListening
 * unregisters that receiver, so the two must stay paired. A click reads the same state and
 * requests a disconnect when connected, or a toggle otherwise, through
 * FoxlyWidgetProvider.startService.
 */
package com.garratra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public final class FoxlyTileService extends TileService {
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { updateTile(); }
    };

    @Override
    public void onStartListening() {
        super.onStartListening();
        try {
            IntentFilter filter = new IntentFilter("com.garratra.app.vpn.STATE_CHANGED");
            // From Android 13 a runtime receiver takes an export flag. NOT_EXPORTED keeps
            // broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(stateReceiver, filter);
        } catch (Exception exception) {
            AppLog.write("FoxlyTileService", "state receiver not registered: " + exception);
        }
        // Draws the current state at once, because no broadcast may arrive while the tile is
        // shown.
        updateTile();
    }

    @Override
    public void onStopListening() {
        // Unregistering throws if registration failed earlier. The catch keeps onStopListening
        // from crashing.
        try { unregisterReceiver(stateReceiver); } catch (Exception exception) {
            AppLog.write("FoxlyTileService", "ignored failure: " + exception);
        }
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        String state = VpnRuntimeState.read(this).optString("state", "disconnected");
        // Connecting, disconnecting and error states all send TOGGLE. Only a connected state sends
        // DISCONNECT.
        String action = "connected".equals(state) ? "com.garratra.app.vpn.DISCONNECT" : "com.garratra.app.vpn.TOGGLE";
        AppLog.write(this, "tile", "click: state=" + state + " action=" + action);
        FoxlyWidgetProvider.startService(this, action, null);
    }

    private void updateTile() {
        Tile tile = getQsTile();
        if (tile == null) return;
        String state = VpnRuntimeState.read(this).optString("state", "disconnected");
        boolean on = "connected".equals(state);
        // Both transitions show their own label and leave the tile inactive.
        boolean transition = "connecting".equals(state) || "disconnecting".equals(state);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_fox));
        tile.setLabel(getString(R.string.tile_label));
        // Disconnecting is tested first, so transition only covers connecting at this point. An
        // error state shows the off label.
        tile.setSubtitle(getString("disconnecting".equals(state) ? R.string.widget_status_disconnecting : transition ? R.string.widget_status_connecting : on ? R.string.widget_status_on : R.string.widget_status_off));
        tile.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
