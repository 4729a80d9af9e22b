/*
 * Runs the sing-box core through libbox inside an Android Service and reports its state to the app
 * through a small text file. A start intent writes "starting", then a background thread sets up
 * libbox, creates a command server and loads the config, writing "ready" or an "error:" line; a
 * stop intent closes the core, writes "stopped" and ends the service. The running command server
 * lives in one static field that the synchronized startCore and stopCore replace and clear. The
 * platform hooks refuse TUN and bind sockets the core passes in to a non-VPN network.
 */
package com.garratra.app;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.IBinder;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public final class SingBoxHostService extends Service {
    static final String ACTION_START = "com.garratra.app.SINGBOX_START";
    static final String ACTION_STOP = "com.garratra.app.SINGBOX_STOP";
    static final String EXTRA_CONFIG = "config";
    /**
     * SingBoxClient polls a file with this name, so both sides must keep it in step.
     */
    static final String STATUS_FILE = "status.txt";

    /**
     * Static, so a stop handled by a new service instance still finds the core an earlier instance
     * started; null when no core runs.
     */
    private static volatile CommandServer server;

    static {
        // Loads the native library before any Libbox call in this class can run.
        System.loadLibrary("box");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a start, not a stop.
        if (ACTION_STOP.equals(intent == null ? "" : intent.getAction())) {
            stopCore();
            writeStatus("stopped");
            stopSelf();
            return START_NOT_STICKY;
        }
        String config = intent == null ? "" : intent.getStringExtra(EXTRA_CONFIG);
        writeStatus("starting");
        // Core startup runs off the main thread so onStartCommand returns at once; the outcome
        // reaches the client only through the status file.
        new Thread(() -> {
            try {
                startCore(config);
                writeStatus("ready");
            } catch (Throwable e) {
                writeStatus("error:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                // Closes whatever part of the core was created before the failure, such as a
                // command server that rejected the config.
                stopCore();
            }
        }, "singbox-core").start();
        // START_STICKY lets the system recreate the service after it is killed; such a restart can
        // deliver a null intent, which reaches the start path with an empty config.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Shuts the core whenever the service is destroyed, whatever the last status was.
        stopCore();
        super.onDestroy();
    }

    private synchronized void startCore(String config) throws Exception {
        // Closes any previous core first, so a repeated start replaces the running server instead
        // of adding a second one.
        stopCore();
        File base = new File(getFilesDir(), "singbox");
        File temp = new File(getCacheDir(), "singbox");
        base.mkdirs();
        temp.mkdirs();

        SetupOptions options = new SetupOptions();
        options.setBasePath(base.getAbsolutePath());
        options.setWorkingPath(base.getAbsolutePath());
        options.setTempPath(temp.getAbsolutePath());
        options.setFixAndroidStack(true);
        // Setup runs on every start; base is the same directory that holds the status file.
        Libbox.setup(options);

        CommandServer current = Libbox.newCommandServer(handler(), platform());
        // Stored before it starts, so stopCore closes it when the core rejects the config.
        server = current;
        current.start();
        // Loads the config into the started server; an invalid config throws here, and the worker
        // thread turns that into an error status.
        current.startOrReloadService(config, null);
    }

    private synchronized void stopCore() {
        CommandServer current = server;
        // Clearing the field first makes a repeated stop return at once.
        server = null;
        if (current == null) return;
        try {
            // Each close step swallows its own failure, so close still runs when closeService
            // fails.
            current.closeService();
        } catch (Exception ignored) {
        }
        try {
            current.close();
        } catch (Exception ignored) {
        }
    }

    private void writeStatus(String value) {
        try {
            File dir = new File(getFilesDir(), "singbox");
            dir.mkdirs();
            // FileOutputStream truncates, so the file holds only the latest status; a failed write
            // is dropped and the client keeps waiting until its deadline.
            try (FileOutputStream out = new FileOutputStream(new File(dir, STATUS_FILE))) {
                out.write(value.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    private CommandServerHandler handler() {
        // Callbacks from the command server; they do nothing or return fixed values, apart from
        // debug messages, which go to AppLog, and the system proxy, always reported unavailable
        // and off.
        return new CommandServerHandler() {
            @Override public void serviceStop() {}
            @Override public void serviceReload() {}
            @Override public void setSystemProxyEnabled(boolean enabled) {}

            @Override
            public SystemProxyStatus getSystemProxyStatus() {
                SystemProxyStatus status = new SystemProxyStatus();
                status.setAvailable(false);
                status.setEnabled(false);
                return status;
            }

            @Override
            public void writeDebugMessage(String value) {
                if (value != null) AppLog.write(SingBoxHostService.this, "singbox", value);
            }

            @Override
            public int connectSSHAgent() {
                return 0;
            }

            @Override
            public void triggerNativeCrash() {}
        };
    }

    private PlatformInterface platform() {
        // Platform hooks for the core: most return null, false, empty values or nothing, openTun
        // always throws, and interface control is routed to bindToPhysicalNetwork.
        return new PlatformInterface() {
            @Override public LocalDNSTransport localDNSTransport() { return null; }
            // Any config asking for a TUN inbound fails here; SingBoxConfigBuilder.build only
            // produces a socks inbound.
            @Override public int openTun(TunOptions options) {
                throw new UnsupportedOperationException("TUN принадлежит VpnService");
            }
            @Override public BridgeSession createBridge(BridgeOptions options) { return null; }
            @Override public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {}
            @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {}
            @Override public void autoDetectInterfaceControl(int fd) {
                bindToPhysicalNetwork(fd);
            }
            @Override public void clearDNSCache() {}
            @Override public void sendNotification(Notification notification) {}
            @Override public void startNeighborMonitor(NeighborUpdateListener listener) {}
            @Override public void closeNeighborMonitor(NeighborUpdateListener listener) {}
            @Override public void registerMyInterface(String name) {}
            @Override public NetworkInterfaceIterator getInterfaces() { return null; }
            @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
            @Override public boolean underNetworkExtension() { return false; }
            @Override public boolean includeAllNetworks() { return false; }
            @Override public void checkPlatformShell() {}
            @Override public boolean usePlatformShell() { return false; }
            @Override public ShellSession openShellSession(PlatformUser user, String command, StringIterator environ, String term, int rows, int cols) { return null; }
            @Override public PlatformUser lookupUser(String name) { return null; }
            @Override public String lookupSFTPServer() { return null; }
            @Override public boolean usePlatformBridge() { return false; }
            @Override public String readSystemSSHHostKey() { return null; }
            @Override public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) { return null; }
            @Override public void cancelNotification(String identifier, int typeID) {}
            @Override public String tailscaleHostname() { return ""; }
            @Override public WIFIState readWIFIState() { return new WIFIState("", ""); }
        };
    }

    // Binds the core's socket to the first non-VPN network with internet access.
    private void bindToPhysicalNetwork(int fd) {
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (manager == null) return;
            Network chosen = null;
            // Takes the first network in getAllNetworks order that has internet capability and no
            // VPN transport; when none is found the socket is left unbound.
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(network);
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                chosen = network;
                break;
            }
            if (chosen == null) return;
            FileDescriptor descriptor = new FileDescriptor();
            // Network.bindSocket needs a FileDescriptor, so the raw int is written into its
            // private descriptor field by reflection; if that fails the exception is swallowed and
            // the socket stays unbound.
            Field descriptorField = FileDescriptor.class.getDeclaredField("descriptor");
            descriptorField.setAccessible(true);
            descriptorField.setInt(descriptor, fd);
            chosen.bindSocket(descriptor);
        } catch (Throwable ignored) {
        }
    }
}
