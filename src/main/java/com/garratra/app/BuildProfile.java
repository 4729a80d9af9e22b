/*
 * Holds fixed build constants: a schema version and a device label.
 */
package com.garratra.app;

final class BuildProfile {
    static final int SCHEMA_VERSION = 1;
    static final String DEVICE_LABEL = "🦊 FoxlyApp";

    private BuildProfile() {}
}
