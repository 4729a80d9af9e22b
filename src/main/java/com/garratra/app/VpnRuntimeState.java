package com.garratra.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The VPN state written by the service and read by the bridge, the widgets and the tile. Each
 * write is broadcast to this package only.
 */
final class VpnRuntimeState {
    static final String ACTION_STATE_CHANGED = "com.garratra.app.vpn.STATE_CHANGED";
    private static final String PREFS = "garratra_vpn_state";
    private static final String KEY_STATE = "state";
    private static final String KEY_SERVER = "server_id";
    private static final String KEY_ERROR = "error";

    private VpnRuntimeState() {
    }

    /**
     * Nothing written yet (or no context) reads as disconnected. serverId and error appear only
     * when non-empty.
     */
    static JSONObject read(Context context) {
        SharedPreferences prefs = context == null ? null
            : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String state = prefs == null ? "" : prefs.getString(KEY_STATE, "");
        String serverId = prefs == null ? "" : prefs.getString(KEY_SERVER, "");
        String error = prefs == null ? "" : prefs.getString(KEY_ERROR, "");
        JSONObject result = new JSONObject();
        try {
            result.put("state", state == null || state.isEmpty() ? "disconnected" : state);
            if (serverId != null && !serverId.isEmpty()) result.put("serverId", serverId);
            if (error != null && !error.isEmpty()) result.put("error", error);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Replaces all three values; commit() so a reader woken by the broadcast sees the new state.
     */
    static void write(Context context, String state, String serverId, String error) {
        if (context == null) return;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATE, state == null || state.isEmpty() ? "disconnected" : state)
            .putString(KEY_SERVER, serverId == null ? "" : serverId)
            .putString(KEY_ERROR, error == null ? "" : error)
            .commit();
        try {
            context.sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(context.getPackageName()));
        } catch (Exception exception) {
            AppLog.write(context, "vpn", "state broadcast failed: " + exception);
        }
    }
}
