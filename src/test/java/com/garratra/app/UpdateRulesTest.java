/*
 * Exercises the update checker and the self-updater against a local HTTPS server whose reply
 * status and body each test sets through two fields before calling in. Setup starts the server,
 * builds the manifest address from the port it reports and reloads the runtime config. Teardown
 * stops the server, deletes any config.json written to external files and reloads again, so a test
 * that turns self-update off does not leak into the next. The check helper returns the parsed
 * result of UpdateChecker.check, and the failure helper reduces a thrown CabinetException to its
 * code.
 */
package com.garratra.app;

import static org.junit.Assert.*;

import android.app.Application;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer server;
    /**
     * The server's handler thread reads these while the test thread writes them, hence volatile.
     */
    private volatile int status = 200;
    private volatile String body = "";
    private String url;

    @Before
    public void serve() throws Exception {
        server = Backend.httpsServer();
        // The context on "/" catches every request path, so the manifest and any APK download get
        // the same reply.
        server.createContext("/", exchange -> {
            // The length comes from the UTF-8 bytes, not the string, so a non-ASCII body still
            // sends a matching Content-Length.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        url = "https://update.service.example:" + server.getAddress().getPort() + "/manifest.json";
        RuntimeConfig.reload(app);
    }

    @After
    public void stop() {
        server.stop(0);
        new File(app.getExternalFilesDir(null), "config.json").delete();
        RuntimeConfig.reload(app);
    }

    private JSONObject check(String manifest) throws Exception {
        body = manifest;
        return UpdateChecker.check(app, url);
    }

    /**
     * Returns "none" when the check passes, so a failed assertion shows that no error was raised
     * instead of showing a null.
     */
    private String failure(String address) {
        try {
            UpdateChecker.check(app, address);
            return "none";
        } catch (CabinetException error) {
            return error.code;
        }
    }

    @Test
    public void checkerPicksChannelAndComparesVersionCodes() throws Exception {
        // Here the installed code reads 515, so stable at 515 is not offered and beta at 530 is.
        String both = "{\"storeUrl\":\"https://store.service.example/app\",\"channels\":{\"stable\":{\"versionCode\":515},\"beta\":{\"versionCode\":530,\"level\":\"critical\"}}}";
        JSONObject stable = check(both);
        assertEquals("stable", stable.getString("channel"));
        assertEquals(515, stable.getInt("currentVersionCode"));
        assertFalse(stable.getBoolean("available"));
        // The chosen channel persists: the next check reads beta without being passed it.
        UpdateChecker.setChannel(app, "beta");
        JSONObject beta = check(both);
        assertEquals(530, beta.getInt("versionCode"));
        assertEquals("critical", beta.getString("level"));
        assertEquals("https://store.service.example/app", beta.getString("storeUrl"));
        assertTrue(beta.getBoolean("available"));
        // Still on beta, a manifest with only a stable channel reports stable's 516.
        assertEquals(516, check("{\"channels\":{\"stable\":{\"versionCode\":516}}}").getInt("versionCode"));
        // An unknown channel name is not kept as given: the getter reads stable afterwards.
        UpdateChecker.setChannel(app, "nightly");
        assertEquals("stable", UpdateChecker.channel(app));
        // A flat manifest without a channels map is still read. A non-numeric versionCode means
        // nothing is available, an unknown level falls back to minor, an http apkUrl is blanked,
        // and the notes split on the blank line into two info entries.
        JSONObject flat = check("{\"versionCode\":\"x\",\"level\":\"huge\",\"apkUrl\":\"http://update.service.example/a.apk\","
            + "\"notes\":\"one\\n\\ntwo\"}");
        assertFalse(flat.getBoolean("available"));
        assertEquals("minor", flat.getString("level"));
        assertEquals("", flat.getString("apkUrl"));
        assertEquals("[{\"level\":\"info\",\"text\":\"one\"},{\"level\":\"info\",\"text\":\"two\"}]", flat.getJSONArray("notes").toString());
        // A blank address is not an error: the result reports the checker as not configured and
        // nothing available.
        JSONObject off = UpdateChecker.check(app, " ");
        assertFalse(off.getBoolean("configured"));
        assertFalse(off.getBoolean("available"));
    }

    @Test
    public void checkerRefusesBadManifests() {
        // Unparsable JSON maps to OFFLINE, while valid JSON of about 33 KB below maps to
        // VALIDATION_ERROR, so the size limit is checked apart from parsing.
        body = "not json";
        assertEquals("OFFLINE", failure(url));
        body = "{\"pad\":\"" + "x".repeat(33_000) + "\"}";
        assertEquals("VALIDATION_ERROR", failure(url));
        // A 503 is reported as SERVER_UNAVAILABLE even though the body is valid JSON.
        status = 503;
        body = "{}";
        assertEquals("SERVER_UNAVAILABLE", failure(url));
        // An http manifest address is refused with VALIDATION_ERROR rather than a server code,
        // although the server would still answer 503.
        assertEquals("VALIDATION_ERROR", failure(url.replace("https:", "http:")));
    }

    @Test
    public void updaterRefusesAndRecordsFailures() throws Exception {
        // A leftover APK in the updates cache directory must be removed by the status read below,
        // which also reports not ready.
        File stray = new File(app.getCacheDir(), "updates/old.apk");
        stray.getParentFile().mkdirs();
        assertTrue(stray.createNewFile());
        assertFalse(AppUpdater.status(app).getBoolean("ready"));
        assertFalse(stray.exists());
        status = 404;
        // With status 404, start downloads in the background; the loop polls every 50 ms while the
        // state reads downloading and fails if that lasts past 15 seconds.
        AppUpdater.start(app, url, 516);
        for (long end = System.currentTimeMillis() + 15_000; "downloading".equals(AppUpdater.status(app).getString("state")); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals("error", AppUpdater.status(app).getString("state"));
        assertEquals("HTTP 404", AppUpdater.status(app).getString("error"));
        // Both refusals are collected first and asserted afterwards, so a missing throw shows up
        // as a null in the assertions.
        String[] refusals = new String[2];
        try {
            AppUpdater.start(app, url.replace("https:", "http:"), 516);
        } catch (CabinetException error) {
            refusals[0] = error.code;
        }
        // Writing config.json with selfUpdate false and reloading turns self-update off; stop
        // deletes this file afterwards.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "config.json"))) {
            out.write("{\"apiBaseUrl\":\"https://cabinet.service.example/api\",\"selfUpdate\":false}".getBytes("UTF-8"));
        }
        RuntimeConfig.reload(app);
        try {
            AppUpdater.start(app, url, 516);
        } catch (CabinetException error) {
            refusals[1] = error.getMessage();
        }
        assertEquals("VALIDATION_ERROR", refusals[0]);
        assertEquals("Эта сборка обновляется через магазин приложений", refusals[1]);
        assertFalse(AppUpdater.status(app).getBoolean("selfUpdate"));
    }
}
