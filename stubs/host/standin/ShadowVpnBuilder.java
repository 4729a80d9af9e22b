// Stands in for Android's VPN framework under Robolectric: the tunnel that VpnService.Builder sets up.
// The Builder calls the app makes are recorded; establish() hands back a real descriptor (a FIFO opened
// read-write) that the native tunnel stand-in reads, and sendPacket() feeds it as an app on the device would.
// Consent is Robolectric's own: ShadowVpnService.setPrepareResult(null) grants it.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile List<String> lastConfig = Collections.emptyList();
    private static RandomAccessFile peer;

    @RealObject
    private VpnService.Builder builder;
    private final List<String> config = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return record("allow " + packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallow " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File fifo = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("vpn-tunnel").toFile(),
                "tun-" + UUID.randomUUID());
        Process mkfifo = new ProcessBuilder("mkfifo", fifo.getAbsolutePath()).inheritIO().start();
        if (mkfifo.waitFor() != 0) throw new IOException("mkfifo failed: " + fifo);
        // Both ends open read-write, so neither open blocks and the reader never sees end of file.
        ParcelFileDescriptor tunnel = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        synchronized (ShadowVpnBuilder.class) {
            if (peer != null) peer.close();
            peer = new RandomAccessFile(fifo, "rw");
        }
        lastConfig = Collections.unmodifiableList(new ArrayList<>(config));
        return tunnel;
    }

    /** The Builder calls behind the last established tunnel, one "name value" line each, in order. */
    public static List<String> lastConfig() {
        return lastConfig;
    }

    /** Writes one packet into the last established tunnel, as an app sending through the VPN would. */
    public static synchronized void sendPacket(byte[] packet) throws IOException {
        if (peer == null) throw new IOException("no tunnel established");
        peer.write(packet);
    }

    private VpnService.Builder record(String line) {
        config.add(line);
        return builder;
    }
}
