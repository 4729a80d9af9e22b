package com.garratra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import standin.AndroidKeyStore;
import standin.Backend;
import standin.ShadowVpnBuilder;

/**
 * The start command (not a test; surefire runs *Test only):
 *   mvn -q test -Dtest=StartExample -Dlines=example/session.txt
 * It does the host's part only: installs the keystore stand-in, starts the stand-in backend,
 * points config.json at it, launches SplashActivity, follows it to MainActivity, gives the VPN
 * consent and the tunnel descriptor (ShadowVpnBuilder) as Android would, then hands each
 * line of the file to the page's bridge (an envelope) or opens it as a link (a line starting
 * foxly://), printing every reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public final class StartExample {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        AndroidKeyStore.install();
        Backend backend = Backend.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Backend.writeConfig(app, backend);
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            Intent next = shadowOf(splash.get()).getNextStartedActivity();
            if (next == null) throw new IllegalStateException("SplashActivity did not open MainActivity");
            // The user's VPN consent, as Android's dialog would give it; the tunnel descriptor comes
            // from ShadowVpnBuilder.establish().
            ShadowVpnService.setPrepareResult(null);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
            MainActivity.Bridge bridge = (MainActivity.Bridge)
                shadowOf(main.get().webView).getJavascriptInterface("NativeBridge");
            String pushed = shadowOf(main.get().webView).getLastEvaluatedJavascript();
            for (String raw : Files.readAllLines(Paths.get(System.getProperty("lines")), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                if (line.startsWith("foxly://")) {
                    main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line)));
                } else {
                    System.out.println("< " + bridge.handle(line));
                }
                settle(app);
                // What the app pushed to the page meanwhile (an import's outcome, a widget switch).
                String last = shadowOf(main.get().webView).getLastEvaluatedJavascript();
                if (last != null && !last.equals(pushed)) System.out.println("< page: " + last);
                pushed = last;
            }
        } finally {
            backend.close();
        }
    }

    // Runs what the line set going: main-looper tasks and started services, until 400 ms pass with
    // nothing to do and the VPN is not between states (at most 4 s).
    private void settle(Application app) throws Exception {
        long deadline = System.currentTimeMillis() + 4_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliverServices(app);
            String state = VpnRuntimeState.read(app).optString("state");
            busy |= "connecting".equals(state) || "disconnecting".equals(state);
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            else if (now - quietSince >= 400) return;
            Thread.sleep(50);
        }
    }

    // Robolectric does not create started services; each one gets a single controller, and every
    // intent started for it is delivered through onStartCommand.
    private boolean deliverServices(Application app) throws Exception {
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
}
