// Stand-in for the sing-box core's Android binding (libbox): the Wi-Fi state PlatformInterface reports.
package io.nekohasekai.libbox;

public final class WIFIState {
    final String ssid;
    final String bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
