/*
 * Builds the app's object graph in onCreate (session, cabinet client, tunnel and subscription
 * repositories, NativeBridgeRouter) and exposes the router to the WebView page as NativeBridge.
 * Subscription imports from deep links and QR scans run one at a time on the imports thread and
 * report back by pushing an "import" event into the page. The activity also serves
 * SubscriptionRepository as clipboard, share and scan source, and keeps itself in live while
 * resumed so the widget can reach its page.
 */
package com.garratra.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Hosts the bundled page and hands its envelopes to NativeBridgeRouter. Also serves as the
 * clipboard, share and QR scan source for SubscriptionRepository.
 */
public final class MainActivity extends Activity implements SubscriptionLinkActions, SubscriptionSourceProvider {
    private static final String TAG = "MainActivity";
    private static final String PAGE_URL = "file:///android_asset/index.html";
    /**
     * Intent action of an external scanner app; its answer is read from the SCAN_RESULT extra.
     */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
    /**
     * Request code matched in onActivityResult to pick out the scan answer.
     */
    static final int REQUEST_SCAN = 22099;

    // The resumed activity, if any; the widget's server switch goes to its page.
    private static volatile MainActivity live;

    /**
     * A single thread runs imports one at a time in arrival order; it is shut down in onDestroy.
     */
    private final ExecutorService imports = Executors.newSingleThreadExecutor();
    /**
     * Written in onActivityResult and read through scannedText, possibly from another thread,
     * hence volatile.
     */
    private volatile String lastScan = "";
    private SubscriptionRepository subscriptions;
    private NativeBridgeRouter router;
    /**
     * Package-private so switchServerFromWidget can check it on the live instance.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkBypass.init(this);
        NativeSessionRepository session = new NativeSessionRepository(this);
        String baseUrl = RuntimeConfig.apiBaseUrl(this);
        // An empty configured base URL falls back to DEFAULT_BASE_URL.
        CabinetClient client = new CabinetClient(new HttpUrlTransport(), session,
            baseUrl.isEmpty() ? CabinetClient.DEFAULT_BASE_URL : baseUrl);
        TunnelRepository tunnels = new TunnelRepository(session);
        // The activity is passed twice, once as link actions and once as source provider.
        subscriptions = new SubscriptionRepository(client, session, tunnels, new TunnelPinger(),
            BuildProfile.DEVICE_LABEL, this, this);
        router = new NativeBridgeRouter(subscriptions, new AccountRepository(client, session, tunnels),
            new DocumentRepository(client), new ServiceVpnControl(this), new TunnelSettings(this), this, tunnels);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Added before loadUrl, so the page has NativeBridge from its first load.
        webView.addJavascriptInterface(new Bridge(router), "NativeBridge");
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
        // The launching intent may already carry a subscription link.
        importDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest link.
        setIntent(intent);
        importDeepLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        live = this;
    }

    @Override
    protected void onPause() {
        // live is cleared only when it still points to this instance, so a newer resumed activity
        // stays registered.
        if (live == this) live = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (live == this) live = null;
        // Imports still queued may still run; push then does nothing once isDestroyed is true.
        imports.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans and other request codes are ignored and leave lastScan unchanged.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || data == null) return;
        String text = data.getStringExtra(EXTRA_SCAN_RESULT);
        lastScan = text == null ? "" : text.trim();
        importScanned();
    }

    /**
     * True when a resumed MainActivity passes the switch to its page; the widget receiver then
     * leaves the stored list alone.
     */
    static boolean switchServerFromWidget() {
        MainActivity activity = live;
        // A finishing activity or one without a WebView is not used, and the caller falls back to
        // its own handling.
        if (activity == null || activity.webView == null || activity.isFinishing()) return false;
        activity.push("{\"event\":\"widget.switchServer\"}");
        return true;
    }

    private void importDeepLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        // Text that is not a subscription link gives an empty string and nothing is imported.
        String url = SubscriptionDeepLink.subscriptionUrl(intent.getDataString());
        if (url.isEmpty()) return;
        runImport(() -> subscriptions.importExternalSubscription(url));
    }

    private void importScanned() {
        String text = scannedText();
        if (text.isEmpty()) return;
        String link = SubscriptionDeepLink.subscriptionUrl(text);
        String url = !link.isEmpty() ? link
            : text.regionMatches(true, 0, "https://", 0, "https://".length()) ? text : "";
        // An address is fetched the way a deep link is; other text is imported as pasted text.
        runImport(() -> url.isEmpty() ? subscriptions.importSource(text)
            : subscriptions.importExternalSubscription(url));
    }

    /**
     * Every import ends in one {"event":"import","ok",...} push; a CabinetException keeps its code
     * and message, while any other error becomes UNKNOWN with a fixed message, so exception text
     * never reaches the page.
     */
    private void runImport(Callable<JSONObject> task) {
        Context context = getApplicationContext();
        imports.execute(() -> {
            JSONObject outcome = new JSONObject();
            String line;
            try {
                outcome.put("event", "import");
                try {
                    JSONObject data = task.call();
                    // If assertSafe throws, the generic branch below reports the failure instead
                    // of pushing the data.
                    NativeBoundaryGuard.assertSafe(data);
                    outcome.put("ok", true);
                    outcome.put("data", data);
                    line = "import ok, servers: " + data.optInt("serverCount", 0);
                } catch (CabinetException error) {
                    outcome.put("ok", false);
                    outcome.put("error", error.toJson());
                    line = "import failed: " + error.code + " " + error.getMessage();
                } catch (Exception error) {
                    JSONObject safe = new JSONObject();
                    safe.put("code", CabinetException.UNKNOWN);
                    safe.put("message", "Не удалось импортировать подписку");
                    outcome.put("ok", false);
                    outcome.put("error", safe);
                    line = "import failed: " + error.getClass().getSimpleName();
                }
            } catch (Exception ignored) {
                // Reached only when filling the outcome itself fails; the push below may then
                // carry a partly filled object.
                line = "import outcome unavailable";
            }
            // The log gets only a server count or an error code, never the imported data.
            AppLog.write(context, TAG, line);
            push(outcome.toString());
        });
    }

    // Hands one JSON object to the page's onNative function, on the UI thread.
    private void push(String json) {
        runOnUiThread(() -> {
            if (webView == null || isDestroyed()) return;
            // evaluateJavascript runs on the UI thread; the JavaScript guard skips the call when
            // the page has no onNative function.
            webView.evaluateJavascript("window.onNative && window.onNative(" + json + ")", null);
        });
    }

    @Override
    public boolean copy(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return false;
            // The clip is labelled "subscription", whatever text is copied.
            clipboard.setPrimaryClip(ClipData.newPlainText("subscription", text));
            return true;
        } catch (Exception error) {
            AppLog.write(TAG, "copy failed: " + error);
            return false;
        }
    }

    @Override
    public boolean share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text);
        try {
            // A chooser lets the user pick the target app; false means no activity could be
            // started.
            startActivity(Intent.createChooser(send, "Поделиться подпиской"));
            return true;
        } catch (Exception error) {
            AppLog.write(TAG, "share failed: " + error);
            return false;
        }
    }

    @Override
    public boolean requestScan() {
        try {
            // ActivityNotFoundException means no scanner app is installed, reported as false.
            startActivityForResult(new Intent(ACTION_SCAN), REQUEST_SCAN);
            return true;
        } catch (ActivityNotFoundException error) {
            AppLog.write(TAG, "no scanner: " + error);
            return false;
        }
    }

    @Override
    public String scannedText() {
        return lastScan;
    }

    @Override
    public String pasteText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // No clip, or a clip without items, gives an empty string rather than null.
        if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return "";
        // coerceToText also turns non-text items, such as a URI, into text.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text == null ? "" : text.toString();
    }

    /**
     * The page's only entry into Java: one envelope string in, one reply string out.
     */
    public static final class Bridge {
        private final NativeBridgeRouter router;

        Bridge(NativeBridgeRouter router) {
            this.router = router;
        }

        /**
         * WebView calls this on its own background thread, not the UI thread, and the router's
         * reply is returned to JavaScript as a string.
         */
        @JavascriptInterface
        public String handle(String envelope) {
            return router.handle(envelope).toString();
        }
    }
}
