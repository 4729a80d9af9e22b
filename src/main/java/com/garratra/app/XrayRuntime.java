/*
 * Wraps the libXray core's JSON request API: each call sends a method name and payload with
 * apiVersion 3 through LibXray.invoke, and a failed response becomes a CabinetException. Static
 * helpers turn share links into Xray JSON and measure profile delays in two batches, one for TCP
 * profiles and one for QUIC profiles. An instance registers a DialerController that passes core
 * socket descriptors to a SocketProtector, then starts and stops the core. start, isRunning and
 * stop synchronize on the instance and share the running flag, and stop polls the core state for
 * up to five seconds.
 */
package com.garratra.app;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

final class XrayRuntime {
    private static final String TAG = "XrayRuntime";
    private static final String PING_URL = "https://cp.cloudflare.com/";
    private static final int PING_TIMEOUT_SECONDS = 2;
    private static final int PING_TIMEOUT_QUIC_SECONDS = 8;

    /**
     * Returns whether the socket was protected; the controller narrows the core's long descriptor
     * to int before calling it.
     */
    interface SocketProtector {
        boolean protect(int socket);
    }

    private final DialerController controller;
    private final boolean debugDiagnostics;
    private boolean running;

    XrayRuntime(SocketProtector protector, boolean debugDiagnostics) {
        this.debugDiagnostics = debugDiagnostics;
        controller = new DialerController() {
            @Override
            public boolean protectFd(long fileDescriptor) {
                // With no protector every socket is reported as unprotected.
                return protector != null && protector.protect((int) fileDescriptor);
            }
        };
    }

    /**
     * Any failure becomes the same VALIDATION_ERROR: a core error, unparsable output, or a result
     * with no outbounds or an empty outbounds array. Core failures are not logged here, because
     * logFailures is false.
     */
    static JSONObject convertShareLink(String shareLink) throws CabinetException {
        try {
            JSONObject result = invokeCore("convertShareLinksToXrayJson", new JSONObject().put("text", shareLink), false);
            if (!result.has("outbounds")
                    || result.optJSONArray("outbounds") == null
                    || result.optJSONArray("outbounds").length() == 0) {
                throw new Exception("No supported outbound");
            }
            return result;
        } catch (Exception exception) {
            throw new CabinetException("VALIDATION_ERROR", "Ссылка этого сервера не поддерживается VPN-ядром");
        }
    }

    static int[] pingProfiles(List<String> shareLinks) {
        // Each slot lines up with the input list, and -1 means no measured delay; null input gives
        // an empty array.
        int[] delays = new int[shareLinks == null ? 0 : shareLinks.size()];
        Arrays.fill(delays, -1);
        if (shareLinks == null || shareLinks.isEmpty()) return delays;

        JSONArray tcpConfigs = new JSONArray();
        List<Integer> tcpIndexes = new ArrayList<>();
        JSONArray quicConfigs = new JSONArray();
        List<Integer> quicIndexes = new ArrayList<>();
        for (int index = 0; index < shareLinks.size(); index++) {
            try {
                String input = shareLinks.get(index);
                // Text that starts with a brace after trimming is parsed as full Xray JSON, and
                // anything else goes through share-link conversion. Any entry that throws, such as
                // a null entry or bad JSON, is skipped and keeps -1.
                JSONObject config = input.trim().startsWith("{")
                        ? new JSONObject(input)
                        : convertShareLink(input);
                JSONArray outbounds = config.optJSONArray("outbounds");
                if (outbounds == null || outbounds.length() == 0) continue;
                JSONObject xrayJson = new JSONObject().put("xrayJson", config.toString());
                JSONObject first = outbounds.optJSONObject(0);
                // outboundTag is sent only when the first outbound has a non-empty tag.
                if (first != null && !first.optString("tag", "").isEmpty()) {
                    xrayJson.put("outboundTag", first.optString("tag"));
                }
                // Each index list grows in step with its config array, so position N of a batch
                // result maps back to the input index at position N of the list.
                if (isQuicProfile(config)) {
                    quicConfigs.put(xrayJson);
                    quicIndexes.add(index);
                } else {
                    tcpConfigs.put(xrayJson);
                    tcpIndexes.add(index);
                }
            } catch (Exception ignored) {
            }
        }
        // QUIC profiles are pinged in a separate batch with a longer timeout.
        runPingBatch(tcpConfigs, tcpIndexes, PING_TIMEOUT_SECONDS, delays);
        runPingBatch(quicConfigs, quicIndexes, PING_TIMEOUT_QUIC_SECONDS, delays);
        return delays;
    }

    private static boolean isQuicProfile(JSONObject config) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) return false;
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.optJSONObject(index);
            if (outbound == null) continue;
            // A protocol containing "hyster" in any letter case, or a stream network equal to
            // "hysteria", marks the whole profile as QUIC.
            if (outbound.optString("protocol", "").toLowerCase(Locale.ROOT).contains("hyster")) {
                return true;
            }
            JSONObject stream = outbound.optJSONObject("streamSettings");
            if (stream != null && "hysteria".equalsIgnoreCase(stream.optString("network", ""))) {
                return true;
            }
        }
        return false;
    }

    private static void runPingBatch(
            JSONArray configs,
            List<Integer> indexes,
            int timeoutSeconds,
            int[] delays
    ) {
        // An empty batch makes no core call.
        if (configs.length() == 0) return;
        try {
            JSONObject payload = new JSONObject()
                    .put("configs", configs)
                    .put("timeout", timeoutSeconds)
                    .put("url", PING_URL);
            JSONObject request = new JSONObject()
                    .put("apiVersion", 3L)
                    .put("method", "pingBatch")
                    .put("payload", payload);
            JSONObject response = new JSONObject(LibXray.invoke(request.toString()));
            if (!response.optBoolean("success", false)) return;
            JSONObject data = response.optJSONObject("data");
            JSONArray results = data == null ? null : data.optJSONArray("results");
            // If the result count differs from the number of sent configs, the position mapping is
            // unreliable, so the whole batch is dropped and keeps -1.
            if (results == null || results.length() != indexes.size()) return;
            for (int offset = 0; offset < results.length(); offset++) {
                JSONObject result = results.optJSONObject(offset);
                if (result == null || !result.optBoolean("success", false)) continue;
                long delay = result.optLong("delay", -1);
                // For example, indexes [0, 3] with results [{success:true, delay:120},
                // {success:false}] give delays[0] = 120 and leave delays[3] at -1. Negative,
                // missing or out-of-int-range delays are ignored.
                if (delay >= 0 && delay <= Integer.MAX_VALUE) {
                    delays[indexes.get(offset)] = (int) delay;
                }
            }
        } catch (Exception ignored) {
        }
    }

    synchronized void start(String xrayJson) throws CabinetException {
        // The local flag refuses a second start even when the state query fails. The core state
        // also catches a core that is already running.
        if (running || isRunning()) {
            throw new CabinetException("VALIDATION_ERROR", "VPN уже подключён или выполняет запуск");
        }
        try {
            // The controllers and DNS are registered before runXray so that the core's sockets are
            // protected from the moment it starts.
            LibXray.registerDialerController(controller);
            LibXray.registerListenerController(controller);
            LibXray.setDNS(controller, "1.1.1.1:53");
            invoke("runXray", new JSONObject().put("xrayJson", xrayJson));
            // A successful runXray response is not trusted alone; the core must also report that
            // it is running.
            if (!isRunning()) throw new Exception("Core did not enter the running state");
            running = true;
        } catch (CabinetException exception) {
            if (debugDiagnostics) {
                diagnoseRejectedConfig(xrayJson);
            }
            resetDns();
            throw exception;
        } catch (Exception exception) {
            if (debugDiagnostics) {
                diagnoseRejectedConfig(xrayJson);
            }
            resetDns();
            throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось запустить VPN-ядро. Проверьте профиль сервера.");
        }
    }

    synchronized boolean isRunning() {
        try {
            // If the state query throws, the last known local flag is returned instead.
            return invoke("getXrayState", new JSONObject()).optBoolean("running", false);
        } catch (Exception ignored) {
            return running;
        }
    }

    synchronized void stop() throws CabinetException {
        try {
            invoke("stopXray", new JSONObject());
            // The state is checked every 100 ms until 5000 ms have passed, which is about 50
            // checks. Only a confirmed stop clears the flag and resets DNS.
            long deadline = SystemClock.elapsedRealtime() + 5_000;
            while (SystemClock.elapsedRealtime() < deadline) {
                if (!invoke("getXrayState", new JSONObject()).optBoolean("running", false)) {
                    running = false;
                    resetDns();
                    return;
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException exception) {
            // The interrupt status is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            throw new CabinetException("SERVER_UNAVAILABLE", "Остановка VPN-ядра была прервана");
        } catch (Exception exception) {
            throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось подтвердить остановку VPN-ядра");
        }
        // Reached when the core still reports running at the deadline. The flag stays as it was,
        // so a later start is still refused.
        throw new CabinetException("SERVER_UNAVAILABLE", "VPN-ядро не остановилось вовремя; повторное подключение отменено");
    }

    /**
     * Errors are swallowed so this can run in failure paths without hiding the exception that is
     * being thrown.
     */
    private void resetDns() {
        try {
            LibXray.resetDNS();
        } catch (Exception ignored) {
        }
    }

    /**
     * Failure categories are logged only when debugDiagnostics is on.
     */
    private JSONObject invoke(String method, JSONObject payload) throws Exception {
        return invokeCore(method, payload, debugDiagnostics);
    }

    private void diagnoseRejectedConfig(String xrayJson) {
        // The diagnostic is optional debug-only output; its failure must not affect the caller.
        try {
            // testXray runs only after a failed start, to log whether the same config passes a
            // preflight check.
            invoke("testXray", new JSONObject().put("xrayJson", xrayJson));
            Log.w(TAG, "libXray testXray preflight accepted after runXray failure");
        } catch (Exception ignored) {
            Log.w(TAG, "libXray testXray preflight did not accept after runXray failure");
        }
    }

    private static JSONObject invokeCore(String method, JSONObject payload, boolean logFailures) throws Exception {
        JSONObject request = new JSONObject()
                .put("apiVersion", 3L)
                .put("method", method)
                .put("payload", payload);
        // The response must parse as a JSON object; parse errors reach callers as plain
        // exceptions, not CabinetException.
        JSONObject response = new JSONObject(LibXray.invoke(request.toString()));
        if (!response.optBoolean("success", false)) {
            if (logFailures) {
                Log.w(TAG, "libXray " + method + " failed (category="
                        + failureCategory(response.optString("error", "")) + ")");
            }
            // The raw libXray error text is only logged as a category, never passed on.
            throw new CabinetException("SERVER_UNAVAILABLE", "Не удалось запустить VPN-ядро. Проверьте профиль сервера.");
        }
        JSONObject data = response.optJSONObject("data");
        // A missing data object becomes an empty one, so optBoolean lookups in callers fall back
        // to their defaults.
        return data == null ? new JSONObject() : data;
    }

    private static String failureCategory(String rawError) {
        // Classify locally and return only a stable enum-like value.
        String error = rawError == null ? "" : rawError.toLowerCase(Locale.ROOT);
        // The first matching substring wins, so the more specific checks come first. For example,
        // "observatory connectivity failed" gives config-observatory-connectivity, and "unknown
        // protocol in config" gives config-protocol rather than config.
        if (error.contains("connectivity")) return "config-observatory-connectivity";
        if (error.contains("observatory")) return "config-observatory";
        if (error.contains("unknown balancing strategy") || error.contains("leastload")) {
            return "config-balancer";
        }
        if (error.contains("unknown protocol")) return "config-protocol";
        if (error.contains("unknown field")) return "config-field";
        if (error.contains("geosite") || error.contains("geoip")) return "config-geodata";
        if (error.contains("config") || error.contains("parse") || error.contains("json")) {
            return "config";
        }
        if (error.contains("tun") || error.contains("fd")) return "tun";
        if (error.contains("unsupported") || error.contains("not support")) return "unsupported";
        if (error.contains("network") || error.contains("connection") || error.contains("dial")) {
            return "network";
        }
        // Text that matches no check, including a null or empty error, is classed as engine.
        return "engine";
    }
}
