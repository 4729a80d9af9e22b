// Stand-in for the sing-box core's Android binding (libbox): the platform callbacks SingBoxHostService implements.
package io.nekohasekai.libbox;

/**
 * Libbox.newCommandServer takes an implementation of this interface, but the CommandServer stub
 * only keeps it in a field and never calls any of these methods.
 */
public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    int openTun(TunOptions options);

    BridgeSession createBridge(BridgeOptions options);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void autoDetectInterfaceControl(int fd);

    void clearDNSCache();

    void sendNotification(Notification notification);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    void registerMyInterface(String name);

    NetworkInterfaceIterator getInterfaces();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void checkPlatformShell();

    boolean usePlatformShell();

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term, int rows, int cols);

    PlatformUser lookupUser(String name);

    String lookupSFTPServer();

    boolean usePlatformBridge();

    String readSystemSSHHostKey();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    void cancelNotification(String identifier, int typeID);

    String tailscaleHostname();

    WIFIState readWIFIState();
}
