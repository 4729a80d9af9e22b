/*
 * Adds hwid and keyed marker get and save to both inherited interfaces.
 */
package com.garratra.app;

interface DeviceIdentity extends SessionStore, SecretSink {
    String hwid();
    String marker(String key);
    void saveMarker(String key, String value);
}
