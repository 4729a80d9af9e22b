package com.garratra.app;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File file = new File(app.getExternalFilesDir(null), "config.json");

    @After
    public void restore() {
        file.delete();
        RuntimeConfig.reload(app);
    }

    private JSONObject load(String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return RuntimeConfig.reload(app);
    }

    @Test
    public void problemsAndHttpsOnly() throws Exception {
        String[][] cases = {
            {"{\"apiBaseUrl\":\"\"}", "empty"},
            {"{\"apiBaseUrl\":\"https://user@cabinet.service.example/api\"}", "empty"},
            {"{\"selfUpdate\":false}", "invalid"},
        };
        for (String[] each : cases) {
            JSONObject config = load(each[0]);
            assertEquals(each[0], each[1], config.getString("problem"));
            assertFalse(config.getBoolean("configured"));
            assertFalse(RuntimeConfig.isConfigured(app));
        }
        JSONObject set = load("{\"apiBaseUrl\":\" https://cabinet.service.example/v3 \",\"updateManifestUrl\":\"http://update.service.example/m\","
            + "\"selfUpdate\":false,\"autoUpdate\":false}");
        assertEquals("https://cabinet.service.example/v3", set.getString("apiBaseUrl"));
        assertEquals("", set.getString("problem"));
        assertEquals("", RuntimeConfig.updateManifestUrl(app));
        assertFalse(RuntimeConfig.selfUpdate(app) || RuntimeConfig.autoUpdate(app));
    }

    @Test
    public void unreadableFileIsReplacedByAsset() throws Exception {
        for (String bad : new String[] {"{not json", "{\"apiBaseUrl\":\"https://cabinet.service.example/x\"" + " ".repeat(70_000) + "}"}) {
            JSONObject config = load(bad);
            assertEquals("https://cabinet.service.example/api", config.getString("apiBaseUrl"));
            assertEquals("https://update.service.example/manifest.json", config.getString("updateManifestUrl"));
            assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("\"selfUpdate\": true"));
        }
    }
}
