package com.garratra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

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

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Host host;

    @Before
    public void launch() {
        host = Host.launch();
    }

    @After
    public void close() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        host.close();
    }

    private JSONObject data(String operation, String payload) throws Exception {
        JSONObject reply = host.call(operation, payload);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.optJSONObject("data");
    }

    private String code(String operation, String payload) throws Exception {
        JSONObject reply = host.call(operation, payload);
        assertFalse(reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    private Intent started() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    private int logged(String text) {
        JSONArray entries = AppLog.read(host.app, 400).optJSONArray("entries");
        int count = 0;
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optString("message").contains(text)) count++;
        }
        return count;
    }

    private JSONObject awaitDownload() throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            JSONObject status = data("app.updateStatus", null);
            if (!"downloading".equals(status.getString("state"))) return status;
        }
        throw new AssertionError("download did not end");
    }

    @Test
    public void splashShowsItsLayoutAndOpensMainAfter850ms() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(splash.getString(R.string.app_name), ((TextView) root.getChildAt(0)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(started());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainLoadsPageAndBridgeAnswersEnvelope() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(host.main.get().webView).getLastLoadedUrl());
        JSONObject reply = new JSONObject(host.handle("{\"id\":\"p1\",\"operation\":\"vpn.status\",\"payload\":{}}"));
        assertEquals("p1", reply.getString("id"));
        assertEquals("disconnected", reply.getJSONObject("data").getString("state"));
    }

    @Test
    public void deepLinksImportHttpsOnly() throws Exception {
        String issuer = "https://sub.service.example:" + host.backend.port() + "/sub/key";
        host.open("foxly://import/http://sub.service.example/sub/key");
        host.open(issuer);
        host.open("foxly://import/" + issuer);
        host.open("foxly://add/" + issuer);
        for (long end = System.currentTimeMillis() + 15_000; logged("import failed") < 2 || host.pushed() == null; Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject outcome = new JSONObject(host.pushed().replaceAll("^[^(]*\\((.*)\\)$", "$1"));
        assertEquals("import", outcome.getString("event"));
        assertFalse(outcome.getBoolean("ok"));
        assertEquals("SERVER_UNAVAILABLE", outcome.getJSONObject("error").getString("code"));
        assertEquals(2, logged("import failed: SERVER_UNAVAILABLE"));
        assertEquals(2, logged("import failed"));
    }

    @Test
    public void installReceiverTakesInstallerResults() throws Exception {
        String apk = host.backend.updateManifestUrl().replace("manifest.json", "garratra-516.apk");
        data("app.updateDownload", "{\"url\":\"" + apk + "\",\"versionCode\":516}");
        assertEquals("error", awaitDownload().getString("state"));
        PendingIntent pending = PendingIntent.getBroadcast(host.app, 7,
            new Intent(host.app, UpdateInstallReceiver.class).setAction(UpdateInstallReceiver.ACTION_RESULT),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        pending.send(host.app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = started();
        assertEquals(confirm.getAction(), shown.getAction());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("error", AppUpdater.status(host.app).getString("state"));
        pending.send(host.app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("install failed: INSTALL_FAILED_ABORTED"));
        pending.send(host.app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("apk installed"));
        JSONObject status = AppUpdater.status(host.app);
        assertEquals("idle", status.getString("state"));
        assertEquals(0, status.getLong("downloaded"));
    }

    @Test
    public void settingsSaveLoadReset() throws Exception {
        shadowOf(host.app).clearStartedServices();
        assertEquals(1400, data("settings.save", "{\"mtu\":1400,\"dnsMode\":\"doh\",\"killSwitch\":false,\"updateChannel\":\"beta\"}").getInt("mtu"));
        assertEquals("com.garratra.app.vpn.UNBLOCK", shadowOf(host.app).getNextStartedService().getAction());
        JSONObject loaded = data("settings.load", null);
        assertEquals(1400, loaded.getInt("mtu"));
        assertEquals("doh", loaded.getString("dnsMode"));
        assertEquals("beta", loaded.getString("updateChannel"));
        JSONObject reset = data("settings.reset", null);
        assertEquals(1500, reset.getInt("mtu"));
        assertEquals("system", data("settings.load", null).getString("dnsMode"));
    }

    @Test
    public void appsListShowsLauncherAppsButOwn() throws Exception {
        for (String[] app : new String[][] {{"com.example.maps", "beta"}, {"com.example.bank", "Alpha"}, {host.app.getPackageName(), "Own"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            if (!app[0].equals(host.app.getPackageName())) shadowOf(host.app.getPackageManager()).installPackage(info);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new ActivityInfo();
            resolve.activityInfo.packageName = app[0];
            resolve.activityInfo.name = app[0] + ".Main";
            resolve.activityInfo.applicationInfo = info.applicationInfo;
            shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
        }
        JSONArray apps = host.call("apps.list", null).getJSONArray("data");
        assertEquals("[{\"package\":\"com.example.bank\",\"label\":\"Alpha\"},{\"package\":\"com.example.maps\",\"label\":\"beta\"}]",
            apps.toString());
    }

    @Test
    public void widgetSyncStoresServersAndRefreshRedraws() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int id = widgets.createWidget(FoxlyWidgetProvider.class, R.layout.widget_foxly_compact);
        data("widget.syncServers", "{\"servers\":[{\"id\":\"de\",\"country\":\"Германия\"},{\"id\":\"nl\",\"country\":\"Нидерланды\"}],"
            + "\"selected\":1,\"selectedServerId\":\"nl\"}");
        android.content.SharedPreferences prefs = host.app.getSharedPreferences("garratra_widget", 0);
        assertEquals(1, prefs.getInt("selected", 0));
        assertEquals("nl", prefs.getString("selected_server", ""));
        assertEquals(2, new JSONArray(prefs.getString("servers", "")).length());
        TextView country = widgets.getViewFor(id).findViewById(R.id.widget_country);
        assertEquals("Нидерланды", country.getText().toString());
        prefs.edit().putString("selected_server", "de").commit();
        assertTrue(data("widget.refresh", null).getBoolean("refreshed"));
        country = widgets.getViewFor(id).findViewById(R.id.widget_country);
        assertEquals("Германия", country.getText().toString());
    }

    @Test
    public void permissionsStatusRequestOpen() throws Exception {
        JSONObject status = data("perms.status", null);
        assertTrue(status.getBoolean("vpn"));
        assertTrue(status.has("notifications") && status.has("battery") && status.has("alwaysOn"));
        Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
        ShadowVpnService.setPrepareResult(consent);
        assertFalse(data("perms.request", "{\"kind\":\"vpn\"}").getBoolean("vpn"));
        assertEquals(22097, shadowOf(host.main.get()).getNextStartedActivityForResult().requestCode);
        assertEquals(consent.getAction(), started().getAction());
        data("perms.request", "{\"kind\":\"battery\"}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().getAction());
        data("perms.request", "{\"kind\":\"notifications\"}");
        assertEquals(22098, shadowOf(host.main.get()).getLastRequestedPermission().requestCode);
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        assertEquals("VALIDATION_ERROR", code("perms.request", "{\"kind\":\"camera\"}"));
        assertNull(started());
        assertTrue(data("perms.open", "{\"kind\":\"vpn\"}").getBoolean("opened"));
        assertEquals(Settings.ACTION_VPN_SETTINGS, started().getAction());
        data("perms.open", null);
        assertEquals("package:com.garratra.app", started().getDataString());
    }

    @Test
    public void onboardingCompletes() throws Exception {
        assertFalse(data("onboarding.status", null).getBoolean("done"));
        data("onboarding.complete", null);
        assertTrue(data("onboarding.status", null).getBoolean("done"));
    }

    @Test
    public void updateCheckDownloadStatusInstallSettings() throws Exception {
        JSONObject check = data("app.updateCheck", null);
        assertTrue(check.getBoolean("available"));
        assertEquals(516, check.getInt("versionCode"));
        assertTrue(check.getInt("currentVersionCode") < 516);
        data("app.updateDownload", "{\"url\":\"" + check.getString("apkUrl") + "\",\"versionCode\":516}");
        JSONObject status = awaitDownload();
        assertEquals("error", status.getString("state"));
        assertEquals("signature or version mismatch", status.getString("error"));
        assertTrue(status.getLong("downloaded") > 0);
        assertFalse(status.getBoolean("ready"));
        assertFalse(new File(host.app.getCacheDir(), "updates/garratra-update.apk").exists());
        assertEquals("VALIDATION_ERROR", code("app.updateInstall", null));
        data("app.updateOpenSettings", null);
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.garratra.app", settings.getDataString());
    }

    @Test
    public void configLoadReloadAndAsset() throws Exception {
        JSONObject config = data("config.load", null);
        assertEquals(host.backend.apiBaseUrl(), config.getString("apiBaseUrl"));
        assertTrue(config.getBoolean("configured"));
        File file = new File(host.app.getExternalFilesDir(null), "config.json");
        assertEquals(file.getAbsolutePath(), config.getString("file"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"apiBaseUrl\":\"https://cabinet.service.example:9/v2\"}".getBytes("UTF-8"));
        }
        assertEquals(host.backend.apiBaseUrl(), data("config.load", null).getString("apiBaseUrl"));
        assertEquals("https://cabinet.service.example:9/v2", data("config.reload", null).getString("apiBaseUrl"));
        assertTrue(file.delete());
        assertEquals("https://cabinet.service.example/api", data("config.reload", null).getString("apiBaseUrl"));
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("https://cabinet.service.example/api"));
    }

    @Test
    public void openUrlAllowsHttpsHttpTgOnly() throws Exception {
        for (String url : new String[] {"https://service.example/help", "http://service.example/", "tg://resolve?domain=x"}) {
            assertTrue(data("app.openUrl", "{\"url\":\"" + url + "\"}").getBoolean("opened"));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        assertEquals("VALIDATION_ERROR", code("app.openUrl", "{\"url\":\"javascript:alert(1)\"}"));
        assertEquals("VALIDATION_ERROR", code("app.openUrl", "{\"url\":\"file:///sdcard/x\"}"));
        assertNull(started());
    }

    @Test
    public void logsReadExportClear() throws Exception {
        AppLog.write(host.app, "probe", "hello log");
        JSONArray entries = data("logs.read", null).getJSONArray("entries");
        JSONObject last = entries.getJSONObject(entries.length() - 1);
        assertEquals("probe", last.getString("tag"));
        assertEquals("hello log", last.getString("message"));
        JSONObject export = data("logs.export", null);
        assertEquals(entries.length(), export.getInt("count"));
        assertTrue(new String(Files.readAllBytes(new File(export.getString("path")).toPath()), "UTF-8").contains("probe: hello log"));
        assertTrue(data("logs.clear", null).getBoolean("cleared"));
        assertEquals(0, data("logs.read", null).getInt("count"));
    }

    @Test
    public void envelopeRules() throws Exception {
        JSONObject unknown = new JSONObject(host.handle("{\"id\":\"u1\",\"operation\":\"no.such\",\"payload\":{}}"));
        assertEquals("u1", unknown.getString("id"));
        assertEquals("VALIDATION_ERROR", unknown.getJSONObject("error").getString("code"));
        JSONObject malformed = new JSONObject(host.handle("{\"id\":\"u2\",oops"));
        assertEquals("", malformed.getString("id"));
        assertFalse(malformed.getBoolean("ok"));
        assertEquals("UNKNOWN", malformed.getJSONObject("error").getString("code"));
    }
}
