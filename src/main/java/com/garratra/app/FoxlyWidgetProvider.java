/*
 * Renders the compact home-screen widget and, through FoxlyWidgetWideProvider, the large one. Each
 * view combines the VPN state from VpnRuntimeState with the server list and selection cached in
 * the garratra_widget preferences. refreshAll redraws every instance of both providers. It runs on
 * STATE_CHANGED broadcasts and after the action receiver switches servers. Buttons send broadcasts
 * to FoxlyWidgetActionReceiver or open MainActivity. startService is the shared path for sending
 * VPN actions to GarraTraService, used by the widget receiver and the Quick Settings tile.
 */
package com.garratra.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoxlyWidgetProvider extends AppWidgetProvider {
    static final String PREFS = "garratra_widget";
    static final String EXTRA_SERVER_ID = "server_id";
    static final String ACTION_SELECT_SERVER = "com.garratra.app.widget.SELECT_SERVER";

    private static final int REQUEST_TOGGLE = 22273;
    /**
     * One shared request code for every service start. FLAG_UPDATE_CURRENT means each call
     * replaces the extras of the previous pending service intent.
     */
    private static final int REQUEST_START = 41;

    protected int layoutId() { return R.layout.widget_foxly_compact; }
    protected boolean large() { return false; }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Redraws only this provider's instances, using the subclass overrides for layout and
        // size.
        updateFor(context, manager, new ComponentName(context, getClass()), layoutId(), large());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass first routes standard widget broadcasts, such as updates, to onUpdate.
        super.onReceive(context, intent);
        if (intent != null) {
            String action = intent.getAction();
            // A state change redraws both providers, not only the one that received it.
            if ("com.garratra.app.vpn.STATE_CHANGED".equals(action)) {
                refreshAll(context);
            }
        }
    }

    static void refreshNow(Context context) { refreshAll(context); }

    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        Context app = context.getApplicationContext();
        // refreshAll names the layouts directly rather than calling layoutId(), so a layout change
        // must be made here as well as in the overrides.
        updateFor(app, manager, new ComponentName(app, FoxlyWidgetProvider.class), R.layout.widget_foxly_compact, false);
        updateFor(app, manager, new ComponentName(app, FoxlyWidgetWideProvider.class), R.layout.widget_foxly_large, true);
    }

    private static void updateFor(Context context, AppWidgetManager manager, ComponentName component, int layout, boolean large) {
        int[] ids = manager.getAppWidgetIds(component);
        // Providers with no placed widgets are skipped before any state is read.
        if (ids == null || ids.length == 0) return;
        // State is read once per provider and shared by all of its instances.
        String state = VpnRuntimeState.read(context).optString("state", "disconnected");
        for (int id : ids) manager.updateAppWidget(id, build(context, id, layout, state, large));
    }

    private static RemoteViews build(Context context, int id, int layout, String state, boolean large) {
        RemoteViews view = new RemoteViews(context.getPackageName(), layout);
        boolean connected = "connected".equals(state);
        // While busy, the power button is made INVISIBLE, keeping its space, and the busy
        // indicator is shown in its place.
        boolean busy = "connecting".equals(state) || "disconnecting".equals(state);
        boolean error = "error".equals(state);

        // The error state changes only the text. The power button keeps its off look.
        String status = "connecting".equals(state) ? context.getString(R.string.widget_status_connecting)
                : "disconnecting".equals(state) ? context.getString(R.string.widget_status_disconnecting)
                : connected ? context.getString(R.string.widget_status_on)
                : error ? context.getString(R.string.widget_status_error) : context.getString(R.string.widget_status_off);
        view.setTextViewText(R.id.widget_status, status);

        view.setInt(R.id.widget_power, "setBackgroundResource", connected ? R.drawable.widget_power_on : R.drawable.widget_power_off);
        view.setImageViewResource(R.id.widget_power, connected ? R.drawable.ic_power_green : R.drawable.ic_power_amber);
        view.setViewVisibility(R.id.widget_busy, busy ? View.VISIBLE : View.GONE);
        view.setViewVisibility(R.id.widget_power, busy ? View.INVISIBLE : View.VISIBLE);
        view.setOnClickPendingIntent(R.id.widget_power, toggleIntent(context, id));

        view.setTextViewText(R.id.widget_country, currentCountryLabel(context));
        view.setOnClickPendingIntent(R.id.widget_swap, switchIntent(context, id));

        // Different request codes keep the two app-opening PendingIntents separate, even though
        // both open the same URI.
        view.setOnClickPendingIntent(R.id.widget_status, appIntent(context, 22277));
        view.setOnClickPendingIntent(R.id.widget_country, appIntent(context, 22278));

        return view;
    }

    private static String currentCountryLabel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String selected = prefs.getString("selected_server", "");
        try {
            JSONArray servers = new JSONArray(prefs.getString("servers", "[]"));
            // An empty cached list shows the none label.
            if (servers.length() == 0) return context.getString(R.string.widget_country_none);
            JSONObject server = null;
            for (int i = 0; i < servers.length(); i++) {
                JSONObject item = servers.optJSONObject(i);
                if (item != null && !selected.isEmpty() && selected.equals(item.optString("id"))) { server = item; break; }
            }
            // Falls back to the stored position, clamped into range. Selected 7 with 3 servers
            // picks index 2, and a negative value picks 0.
            if (server == null) server = servers.optJSONObject(Math.max(0, Math.min(prefs.getInt("selected", 0), servers.length() - 1)));
            if (server == null) return context.getString(R.string.widget_country_none);
            String flag = server.optString("flag", "").trim();
            String country = server.optString("country", "").trim();
            String city = server.optString("city", "").trim();
            // Country wins over city. With neither, the none label is shown, still prefixed by any
            // flag.
            if (!country.isEmpty()) return withFlag(flag, country);
            return withFlag(flag, city.isEmpty() ? context.getString(R.string.widget_country_none) : city);
        } catch (Exception exception) {
            return context.getString(R.string.widget_country_none);
        }
    }

    private static String withFlag(String flag, String value) {
        // Null becomes an empty string, and an empty value stays empty.
        if (value == null || value.isEmpty()) return value == null ? "" : value;
        // A value that already starts with this flag is not prefixed a second time.
        if (flag == null || flag.isEmpty() || value.startsWith(flag)) return value;
        int first = value.codePointAt(0);
        // value already begins with a regional indicator (flag emoji)
        if (first >= 0x1F1E6 && first <= 0x1F1FF) return value;
        return flag + " " + value;
    }

    private static PendingIntent toggleIntent(Context context, int id) {
        Intent intent = new Intent(context, FoxlyWidgetActionReceiver.class)
                .setAction(Intent.ACTION_MAIN)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Adding the widget id gives each instance its own PendingIntent. Without it,
        // FLAG_UPDATE_CURRENT would overwrite another widget's extras.
        return PendingIntent.getBroadcast(context, REQUEST_TOGGLE + id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent switchIntent(Context context, int id) {
        Intent intent = new Intent(context, FoxlyWidgetActionReceiver.class)
                .setAction(FoxlyWidgetActionReceiver.ACTION_SWITCH_SERVER)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The swap action already differs from toggle. The offset of 100 also separates the
        // request codes.
        return PendingIntent.getBroadcast(context, REQUEST_TOGGLE + id + 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent appIntent(Context context, int code) {
        // CLEAR_TOP reuses an existing MainActivity in the task by finishing the activities above
        // it.
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("foxly://open"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void startService(Context context, String action, String server) {
        Intent serviceIntent = new Intent(context, GarraTraService.class).setAction(action);
        if (server != null && !server.isEmpty()) serviceIntent.putExtra(EXTRA_SERVER_ID, server);
        // From Android 8 the start goes through a foreground-service intent, except DISCONNECT,
        // which is sent as a plain service start.
        boolean foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !"com.garratra.app.vpn.DISCONNECT".equals(action);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        try {
            // Sending through a PendingIntent is tried first. Any failure falls through to a
            // direct start.
            PendingIntent pending = foreground
                    ? PendingIntent.getForegroundService(context, REQUEST_START, serviceIntent, flags)
                    : PendingIntent.getService(context, REQUEST_START, serviceIntent, flags);
            pending.send();
            return;
        } catch (Exception pendingFailure) {
            AppLog.write(context, "vpn", "pending start failed: " + pendingFailure);
        }
        try {
            // If the direct start fails, a plain startService is the last attempt, and its failure
            // is only logged.
            if (foreground) context.startForegroundService(serviceIntent);
            else context.startService(serviceIntent);
        } catch (Exception directFailure) {
            AppLog.write(context, "vpn", "direct start failed: " + directFailure);
            try { context.startService(serviceIntent); }
            catch (Exception ignored) { AppLog.write("FoxlyWidgetProvider", "ignored failure: " + ignored); }
        }
    }
}
