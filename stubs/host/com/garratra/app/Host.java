// Stands in for Android, the host, under Robolectric: launches the app as the launcher would,
// gives the VPN consent as the system dialog would, hands envelopes to the page's bridge as the
// web page would, runs the services the app starts as the system would, and plays the user's
// clipboard, the scanner app and the apps sending through the tunnel. The start example
// and the tests drive the app through it.
package com.garratra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import standin.AndroidKeyStore;
import standin.Backend;
import standin.ShadowVpnBuilder;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Backend backend;
    public ActivityController<MainActivity> main;
    private MainActivity.Bridge bridge;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private int nextId;

    private Host(Backend backend) {
        this.backend = backend;
    }

    /**
     * Starts the stand-in backend, points config.json at it, launches SplashActivity and follows it
     * to MainActivity with the VPN consent given.
     */
    public static Host launch() {
        AndroidKeyStore.install();
        Host host = new Host(Backend.start());
        Backend.writeConfig(host.app, host.backend);
        // The process-wide config cache outlives one test's application; a new process would read anew.
        RuntimeConfig.reload(host.app);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        if (next == null) throw new IllegalStateException("SplashActivity did not open MainActivity");
        ShadowVpnService.setPrepareResult(null);
        host.main = Robolectric.buildActivity(MainActivity.class, next).setup();
        host.bridge = (MainActivity.Bridge) shadowOf(host.main.get().webView).getJavascriptInterface("NativeBridge");
        return host;
    }

    /** One envelope in, one reply out, as the page sends it. */
    public String handle(String envelope) {
        return bridge.handle(envelope);
    }

    public JSONObject call(String operation, String payload) throws Exception {
        String envelope = "{\"id\":\"" + (++nextId) + "\",\"operation\":\"" + operation + "\",\"payload\":"
            + (payload == null ? "{}" : payload) + "}";
        return new JSONObject(handle(envelope));
    }

    /** Opens a link in MainActivity, as a browser handing over a foxly:// link would. */
    public void open(String link) {
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /** Puts the text on the clipboard, as a user copying it in another app would. */
    public void clip(String text) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
    }

    /**
     * Answers MainActivity's pending scan request with the text, as the scanner app would; like that
     * app, it answers only its own action, so a request under another name finds no scanner.
     */
    public void scan(String text) {
        ShadowActivity activity = shadowOf(main.get());
        for (ShadowActivity.IntentForResult request; (request = activity.getNextStartedActivityForResult()) != null; ) {
            if (!"com.google.zxing.client.android.SCAN".equals(request.intent.getAction())) continue;
            activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            return;
        }
        throw new IllegalStateException("no scan request is pending");
    }

    /** Sends one packet of that many bytes into the tunnel, as an app on the device would. */
    public void packet(int bytes) throws IOException {
        ShadowVpnBuilder.sendPacket(new byte[bytes]);
    }

    /** What the app last pushed to the page. */
    public String pushed() {
        return shadowOf(main.get().webView).getLastEvaluatedJavascript();
    }

    /**
     * Runs what was set going: main-looper tasks and started services, until 400 ms pass with
     * nothing to do and the VPN is not between states (at most 20 s).
     */
    public void settle() throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliverServices();
            String state = VpnRuntimeState.read(app).optString("state");
            busy |= "connecting".equals(state) || "disconnecting".equals(state);
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            else if (now - quietSince >= 400) return;
            Thread.sleep(50);
        }
    }

    /**
     * Robolectric does not create started services; each gets one controller, and every intent
     * started for it is delivered through onStartCommand.
     */
    public boolean deliverServices() throws Exception {
        boolean delivered = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            delivered = true;
        }
        return delivered;
    }

    /** Stops what the app left running, as the process ending would, and the backend. */
    public void close() throws Exception {
        JSONObject snapshot = GarraTraService.snapshot(app);
        if (snapshot.optBoolean("running") || snapshot.optBoolean("blocked")) {
            app.startService(new Intent(app, GarraTraService.class).setAction("com.garratra.app.vpn.DISCONNECT"));
            settle();
        }
        backend.close();
    }
}
