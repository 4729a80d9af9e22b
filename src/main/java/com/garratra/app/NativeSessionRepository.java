/*
 * Keeps the session's access and refresh tokens, a device id and named markers in one SecureStore
 * opened with STORE_NAME and KEY_ALIAS, and passes raw get, put and remove straight through to it.
 * Token and marker reads turn a missing value into an empty string, and the device id is generated
 * on demand and then reused.
 */
package com.garratra.app;

import android.content.Context;

import java.util.UUID;

final class NativeSessionRepository implements DeviceIdentity, SecretSink {

    private static final String STORE_NAME = "garratra_secure";

    private static final String KEY_ALIAS = "garratra.native.session";

    private static final String KEY_ACCESS = "session.access";

    private static final String KEY_REFRESH = "session.refresh";

    private static final String KEY_HWID = "device.hwid";

    private final SecureStore store;

    NativeSessionRepository(Context context) {
        store = new SecureStore(context, STORE_NAME, KEY_ALIAS);
    }

    @Override
    public synchronized String hwid() {
        String value = store.get(KEY_HWID);
        if (value == null || value.isEmpty()) {
            value = UUID.randomUUID().toString();
            store.put(KEY_HWID, value);
        }
        return value;
    }

    @Override
    public String accessToken() {
        String value = store.get(KEY_ACCESS);
        return value != null ? value : "";
    }

    @Override
    public String refreshToken() {
        String value = store.get(KEY_REFRESH);
        return value != null ? value : "";
    }

    @Override
    public void saveTokens(String accessToken, String refreshToken) {
        // Null tokens are stored as empty strings, so accessToken and refreshToken then return "",
        // the same as after clear().
        store.put(KEY_ACCESS, accessToken != null ? accessToken : "");
        store.put(KEY_REFRESH, refreshToken != null ? refreshToken : "");
    }

    @Override
    public void clear() {
        // Only the two tokens are removed; the device id and markers survive clear().
        store.remove(KEY_ACCESS);
        store.remove(KEY_REFRESH);
    }

    @Override
    public String marker(String key) {
        // Markers share the store under a "marker." prefix, so key "x" is stored as "marker.x" and
        // is also reachable through get("marker.x").
        String value = store.get("marker." + key);
        return value != null ? value : "";
    }

    @Override
    public void saveMarker(String key, String value) {
        store.put("marker." + key, value);
    }

    @Override
    public String get(String key) {
        // Unlike the token and marker readers, this returns whatever store.get gives, null
        // included.
        return store.get(key);
    }

    @Override
    public void put(String key, String value) {
        store.put(key, value);
    }

    @Override
    public void remove(String key) {
        store.remove(key);
    }
}
