/*
 * Handles taps from the home-screen widgets: the power button toggles the VPN and the swap button
 * moves to another server. Any tap during connecting or disconnecting is dropped. A server switch
 * is first offered to MainActivity. Only when that returns false does the receiver rotate through
 * the server list cached in the widget preferences and reconnect by itself.
 */
package com.garratra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;

public final class FoxlyWidgetActionReceiver extends BroadcastReceiver {
    static final String ACTION_SWITCH_SERVER = "com.garratra.app.widget.SWITCH_SERVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String state = VpnRuntimeState.read(context).optString("state", "disconnected");
        // While a state change is under way, any tap is dropped without feedback.
        if ("connecting".equals(state) || "disconnecting".equals(state)) return;
        if (ACTION_SWITCH_SERVER.equals(intent.getAction())) {
            if (!MainActivity.switchServerFromWidget()) switchToNextStoredServer(context, state);
            return;
        }
        if ("connected".equals(state)) {
            FoxlyWidgetProvider.startService(context, "com.garratra.app.vpn.DISCONNECT", null);
            return;
        }
        String selected = context.getSharedPreferences(FoxlyWidgetProvider.PREFS, Context.MODE_PRIVATE).getString("selected_server", "");
        // With a cached server id the service is told to CONNECT to it. With none it falls back to
        // TOGGLE.
        FoxlyWidgetProvider.startService(context, selected.isEmpty() ? "com.garratra.app.vpn.TOGGLE" : "com.garratra.app.vpn.CONNECT", selected);
    }

    private static void switchToNextStoredServer(Context context, String state) {
        SharedPreferences preferences = context.getSharedPreferences(FoxlyWidgetProvider.PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray servers = new JSONArray(preferences.getString("servers", "[]"));
            if (servers.length() == 0) return;
            String current = preferences.getString("selected_server", "");
            // If the current id is not found, index stays 0 and the next pick is index 1. With
            // three servers and the current one at index 2, (2+1)%3 selects index 0. A single
            // server reselects itself and reconnects.
            int index = 0;
            for (int i = 0; i < servers.length(); i++) {
                if (current.equals(servers.optJSONObject(i).optString("id"))) { index = i; break; }
            }
            index = (index + 1) % servers.length();
            String selected = servers.optJSONObject(index).optString("id", "");
            if (selected.isEmpty()) return;
            // Stores both the id and its position. currentCountryLabel falls back to the position
            // when the id is not found. The widgets redraw before the connect request is sent.
            preferences.edit().putString("selected_server", selected).putInt("selected", index).apply();
            FoxlyWidgetProvider.refreshAll(context);
            FoxlyWidgetProvider.startService(context, "com.garratra.app.vpn.CONNECT", selected);
        } catch (Exception exception) {
            AppLog.write("FoxlyWidgetActionReceiver", "ignored failure: " + exception);
        }
    }
}
