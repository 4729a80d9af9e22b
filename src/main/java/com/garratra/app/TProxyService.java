/*
 * Loads the native hev-socks5-tunnel library when the class is first used and exposes its start,
 * stop, status and statistics calls.
 */
package com.garratra.app;

final class TProxyService {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    private TProxyService() {
    }

    static native boolean TProxyStartService(String configPath, int fd);
    static native boolean TProxyStopService();
    static native boolean TProxyIsRunning();
    static native long[] TProxyGetStats();
}
