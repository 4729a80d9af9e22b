/*
 * Contract for keeping string secrets by name; SecureStore implements it.
 */
package com.garratra.app;

interface SecretSink {
    void put(String name, String value);
    String get(String name);
    void remove(String name);
}
