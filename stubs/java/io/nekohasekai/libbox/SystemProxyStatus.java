// Stand-in for the sing-box core's Android binding (libbox): the system proxy status CommandServerHandler reports.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    boolean available;
    boolean enabled;

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
