package com.garratra.app;

import android.content.Context;

import org.json.JSONObject;

/**
 * Hands vpn.* to GarraTraService. The service does the work on its own thread, so connect and
 * disconnect answer with the state as it is when the request leaves.
 */
final class ServiceVpnControl implements VpnControl {
    private final Context context;

    ServiceVpnControl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public JSONObject connect(String serverId) throws CabinetException {
        if (!PermissionBridge.vpnPrepared(context)) {
            throw new CabinetException("VALIDATION_ERROR", "Разрешите приложению VPN-подключение");
        }
        // An empty or unknown id fails here with the repository's own message, before the service starts.
        new TunnelRepository(new NativeSessionRepository(context)).profileForServer(serverId);
        FoxlyWidgetProvider.startService(context, GarraTraService.ACTION_CONNECT, serverId);
        return VpnRuntimeState.read(context);
    }

    @Override
    public JSONObject disconnect() {
        FoxlyWidgetProvider.startService(context, GarraTraService.ACTION_DISCONNECT, null);
        return VpnRuntimeState.read(context);
    }

    @Override
    public JSONObject status() {
        return VpnRuntimeState.read(context);
    }
}
