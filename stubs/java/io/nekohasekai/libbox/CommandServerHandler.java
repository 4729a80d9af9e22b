// Stand-in for the sing-box core's Android binding (libbox): the callbacks SingBoxHostService implements.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    void setSystemProxyEnabled(boolean enabled);

    SystemProxyStatus getSystemProxyStatus();

    void writeDebugMessage(String value);

    int connectSSHAgent();

    void triggerNativeCrash();
}
