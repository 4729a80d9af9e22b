/*
 * Holds the app's version name as a compile-time string constant.
 */
package com.garratra.app;

final class GeneratedVersion {
    static final String NAME = "0.5.15";
}
