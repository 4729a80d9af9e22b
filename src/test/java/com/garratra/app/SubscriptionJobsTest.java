/*
 * Drives the subscription operations end to end through Host, which launches the app against a
 * fake backend. Each test starts from a freshly registered and logged-in account and closes the
 * host afterwards. Every call goes through host.call, whose reply carries ok plus either data or
 * an error with code and message. The unpaid tests cover defaults and refusals. The others switch
 * the backend to paid first and then check purchases, server import, device registration, link
 * sharing and QR output.
 */
package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {
    /**
     * Hardware id of the one device the backend lists before this device registers.
     */
    private static final String FIRST = "5f0c2a9e-7d3b-4c1a-9e8f-2b6d4a1c3e70";
    /**
     * Two share links, VLESS then Hysteria2, in the order assertServers expects.
     */
    private static final String LINKS = "vless://0b7e3c1a-2d4f-4e6a-8b9c-1d2e3f4a5b6c@localhost:8443"
        + "?type=ws&security=tls#Berlin\nhysteria2://secret@localhost:9443?sni=localhost#Paris\n";
    /**
     * A new host per test, so backend state never carries between tests.
     */
    private Host host;

    @Before
    public void signIn() throws Exception {
        host = Host.launch();
        // The JSON is left unclosed on purpose: register appends the legal-consent field before
        // closing it, and login simply closes it.
        String user = "{\"email\":\"sub@mail.example\",\"password\":\"fox-tail-2024\"";
        assertTrue(host.call("session.register", user + ",\"acceptedLegalDocuments\":true}").getBoolean("ok"));
        assertTrue(host.call("session.login", user + "}").getBoolean("ok"));
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * Prefixes the operation name and fails with the whole reply in the message when ok is false.
     */
    private JSONObject data(String operation, String payload) throws Exception {
        JSONObject reply = host.call("subscription." + operation, payload);
        assertTrue(operation + " " + reply, reply.getBoolean("ok"));
        return reply;
    }

    /**
     * ok returns the data object, and list returns the data array for operations called without a
     * payload.
     */
    private JSONObject ok(String operation, String payload) throws Exception {
        return data(operation, payload).getJSONObject("data");
    }

    private JSONArray list(String operation) throws Exception {
        return data(operation, null).getJSONArray("data");
    }

    // expected: the error code, optionally followed by its message.
    private void refused(String operation, String payload, String expected) throws Exception {
        JSONObject reply = host.call("subscription." + operation, payload);
        assertFalse(operation + " " + reply, reply.getBoolean("ok"));
        // Code and message are joined with a space, so a prefix holding only the code matches any
        // message.
        String error = reply.getJSONObject("error").getString("code") + " " + reply.getJSONObject("error").getString("message");
        assertTrue(operation + ": " + error, error.startsWith(expected));
    }

    /**
     * The clipboard of the running main activity, where copyLink writes the link.
     */
    private ClipboardManager clipboard() {
        return (ClipboardManager) host.main.get().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Checks the imported flag, exactly two servers, and their protocol labels in LINKS order.
     */
    private static void assertServers(JSONObject imported) throws Exception {
        assertTrue(imported.toString(), imported.getBoolean("imported"));
        assertEquals(2, imported.getInt("serverCount"));
        JSONArray servers = imported.getJSONArray("servers");
        assertEquals("VLESS", servers.getJSONObject(0).getString("proto"));
        assertEquals("Hysteria2", servers.getJSONObject(1).getString("proto"));
    }

    @Test
    public void overviewUnpaidCarriesLocalMetadata() throws Exception {
        JSONObject overview = ok("loadOverview", null);
        assertFalse(overview.getBoolean("hasSubscription"));
        assertTrue(overview.isNull("subscription"));
        JSONObject servers = overview.getJSONObject("servers");
        assertFalse(servers.getBoolean("imported"));
        assertEquals("Подписка ещё не импортирована", servers.getJSONArray("notices").getString(0));
    }

    @Test
    public void devicesListRenameDelete() throws Exception {
        // The backend starts with one foreign device. It is not current, and its subtitle is the
        // platform plus the first eight characters of its hwid in uppercase.
        JSONArray devices = list("loadDevices");
        assertEquals(1, devices.length());
        JSONObject first = devices.getJSONObject(0);
        assertEquals("iPhone 13", first.getString("title"));
        assertEquals("iOS · 5F0C2A9E", first.getString("subtitle"));
        assertFalse(first.getBoolean("isCurrent"));

        // The reply echoes the trimmed name.
        assertEquals("{\"renamed\":true,\"name\":\"Старый телефон\"}",
            ok("renameDevice", "{\"hwid\":\"" + FIRST + "\",\"name\":\"  Старый телефон \"}").toString());
        assertEquals("Старый телефон", list("loadDevices").getJSONObject(0).getString("name"));
        // A name that is blank after trimming is refused.
        refused("renameDevice", "{\"hwid\":\"" + FIRST + "\",\"name\":\" \"}", "VALIDATION_ERROR Введите имя устройства");

        assertTrue(ok("deleteDevice", "{\"hwid\":\"" + FIRST + "\"}").getBoolean("deleted"));
        assertEquals(0, list("loadDevices").length());
        // A second delete of the same hwid is refused, while deleteAllDevices still succeeds on
        // the now empty list.
        refused("deleteDevice", "{\"hwid\":\"" + FIRST + "\"}", "SERVER_UNAVAILABLE");
        assertTrue(ok("deleteAllDevices", null).getBoolean("deleted"));
    }

    @Test
    public void deviceLimitUnpaid() throws Exception {
        // Both labels work out to 99.00 ₽ per device: 2 × 99 = 198 and 5 × 99 = 495.
        assertEquals("198.00 ₽", ok("loadDevicePrice", "{\"devices\":2}").getString("price_label"));
        assertEquals("495.00 ₽", ok("loadDevicePrice", "{\"devices\":5}").getString("price_label"));
        // A count of zero is refused as a validation error, not passed on.
        refused("loadDevicePrice", "{\"devices\":0}", "VALIDATION_ERROR Некорректное количество устройств");
        refused("purchaseDevices", "{\"devices\":1}", "SERVER_UNAVAILABLE");

        // The reduction answer keeps exactly these four keys; with no subscription it reports a
        // limit of 3 and a reason.
        assertEquals("{\"can_reduce\":false,\"current_device_limit\":3,\"min_device_limit\":1,\"reason\":\"Нет активной подписки\"}",
            ok("loadDeviceReduction", null).toString());
        refused("reduceDevices", "{\"newDeviceLimit\":2}", "SERVER_UNAVAILABLE");
    }

    @Test
    public void offers() throws Exception {
        JSONArray countries = list("loadCountries");
        assertEquals("{\"code\":\"DE\",\"name\":\"Германия\"}", countries.getJSONObject(0).toString());
        assertEquals(3, countries.length());

        assertEquals("{\"isAvailable\":true,\"durationDays\":3,\"trafficLimitGb\":10,\"deviceLimit\":1}", ok("loadTrial", null).toString());

        // The second tariff allows five devices, and its first period is priced at 397.00 ₽.
        JSONObject family = ok("loadPurchaseOptions", null).getJSONArray("tariffs").getJSONObject(1);
        assertEquals(5, family.getInt("device_limit"));
        assertFalse(family.getBoolean("is_current"));
        assertEquals("397.00 ₽", family.getJSONArray("periods").getJSONObject(0).getString("price_label"));

        JSONObject renewal = ok("loadRenewalOptions", null).getJSONArray("options").getJSONObject(1);
        // The second renewal option is three months for 549.00 ₽.
        assertEquals("549.00 ₽ 3", renewal.getString("price_label") + " " + renewal.getInt("months"));
    }

    @Test
    public void paidActionsRefusedWhileUnpaid() throws Exception {
        // Every paid-only action is refused with SERVER_UNAVAILABLE while the account is unpaid.
        refused("activateTrial", null, "SERVER_UNAVAILABLE Не удалось выполнить запрос");
        refused("purchaseTariff", "{\"tariffId\":1,\"periodDays\":30}", "SERVER_UNAVAILABLE");
        refused("renew", "{\"periodDays\":30}", "SERVER_UNAVAILABLE");
        refused("revoke", null, "SERVER_UNAVAILABLE");
        refused("setAutopay", "{\"enabled\":true,\"daysBefore\":3}", "SERVER_UNAVAILABLE");
        // A missing or out-of-range daysBefore gives a validation error even while unpaid, so the
        // period check runs before the request that would fail with SERVER_UNAVAILABLE.
        for (String days : new String[] {"", ",\"daysBefore\":31"}) {
            refused("setAutopay", "{\"enabled\":true" + days + "}", "VALIDATION_ERROR Некорректный период автопродления");
        }
        // Refreshing does not fail while unpaid. It reports an inactive subscription and carries
        // the overview along.
        JSONObject refresh = ok("refreshServers", null);
        assertFalse(refresh.getBoolean("imported"));
        assertEquals("Подписка неактивна", refresh.getJSONArray("notices").getString(0));
        assertFalse(refresh.getJSONObject("overview").getBoolean("hasSubscription"));
        refused("copyLink", null, "SUBSCRIPTION_UNAVAILABLE Подписка недоступна");
    }

    @Test
    public void paidActionsChangeTheSubscription() throws Exception {
        // From here on the backend accepts paid actions.
        host.backend.setPaid(true);
        // Buying one device on top of the default limit of 3 gives 4. Reducing then sets the limit
        // to 2.
        assertEquals(4, ok("purchaseDevices", "{\"devices\":1}").getInt("deviceLimit"));
        assertEquals(2, ok("reduceDevices", "{\"newDeviceLimit\":2}").getInt("deviceLimit"));
        assertTrue(ok("purchaseTariff", "{\"tariffId\":2,\"periodDays\":90}").getBoolean("purchased"));
        assertTrue(ok("renew", "{\"periodDays\":90}").getBoolean("renewed"));
        assertEquals("{\"enabled\":true,\"daysBefore\":5}", ok("setAutopay", "{\"enabled\":true,\"daysBefore\":5}").toString());
        // The overview reflects the tariff bought above and the autopay period just set.
        JSONObject subscription = ok("loadOverview", null).getJSONObject("subscription");
        assertEquals("Семейный", subscription.getString("tariff_name"));
        assertEquals(5, subscription.getInt("autopay_days_before"));
        assertTrue(ok("revoke", null).getBoolean("revoked"));
    }

    @Test
    public void paidServersAndLink() throws Exception {
        host.backend.setPaid(true);
        // Refreshing imports the two servers and exposes values taken from the response headers.
        // The total is 100 GiB, which is 107374182400 bytes.
        JSONObject refreshed = ok("refreshServers", null);
        assertServers(refreshed);
        assertEquals("GarraTra · Базовый", refreshed.getString("profileTitle"));
        assertEquals(12, refreshed.getInt("updateIntervalHours"));
        assertTrue(refreshed.getBoolean("hwidEnforced"));
        assertEquals(100L * 1_073_741_824L, refreshed.getJSONObject("userinfo").getLong("totalBytes"));
        JSONObject overview = ok("loadOverview", null);
        assertEquals("active", overview.getJSONObject("subscription").getString("status"));
        assertServers(overview.getJSONObject("servers"));

        // The issuer registered this device; the app then gave it its label.
        JSONArray devices = list("loadDevices");
        // Refreshing added this device as the second entry, marked current and named with the
        // build's device label.
        assertEquals(2, devices.length());
        assertTrue(devices.getJSONObject(1).getBoolean("isCurrent"));
        assertEquals(BuildProfile.DEVICE_LABEL, devices.getJSONObject(1).getString("name"));
        assertTrue(ok("deleteAllDevices", null).getBoolean("deleted"));
        assertEquals(0, list("loadDevices").length());

        // The copied link points at the fake backend's port, so the test can compare it with what
        // shareLink sends.
        assertTrue(ok("copyLink", null).getBoolean("copied"));
        String link = clipboard().getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.startsWith("https://sub.service.example:" + host.backend.port() + "/sub/"));

        // shareLink opens a chooser that wraps ACTION_SEND. Robolectric's shadow records the
        // started intent so its text can be compared with the clipboard.
        assertTrue(ok("shareLink", null).getBoolean("shared"));
        Intent chooser = shadowOf(host.main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));

        JSONObject qr = ok("qrPattern", null);
        int size = qr.getInt("size");
        // QR symbols measure 17 + 4 × version modules per side, so valid sizes are 21, 25 and so
        // on. The pattern holds one character per module.
        assertTrue(size >= 21 && (size - 17) % 4 == 0);
        assertEquals(size * size, qr.getString("pattern").length());
    }

    @Test
    public void pasteSubscription() throws Exception {
        // An empty clipboard is refused. The pasted text then has leading spaces, which the import
        // tolerates.
        refused("pasteSubscription", null, "VALIDATION_ERROR Буфер обмена пуст");
        host.clip("  " + LINKS);
        assertServers(ok("pasteSubscription", null));
    }

    @Test
    public void scanQrImportsScannedText() throws Exception {
        // scanQr only starts the scan; the imported result arrives later as a pushed event.
        assertTrue(ok("scanQr", null).getBoolean("scanned"));
        host.scan(LINKS);
        String pushed = "";
        // Settles the host for up to 50 rounds until the pushed script contains the import event.
        for (int round = 0; round < 50 && !pushed.contains("\"event\":\"import\""); round++) {
            host.settle();
            pushed = String.valueOf(host.pushed());
        }
        // Skips the nine characters of onNative( and drops the closing parenthesis to get the JSON
        // argument.
        JSONObject outcome = new JSONObject(pushed.substring(pushed.indexOf("onNative(") + 9, pushed.length() - 1));
        assertTrue(outcome.toString(), outcome.getBoolean("ok"));
        assertServers(outcome.getJSONObject("data"));
    }
}
