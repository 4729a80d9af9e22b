/*
 * Measures latency to the first 64 servers and returns a JSON map from server id to milliseconds,
 * with -1 for a failure. Most servers get a TCP connect timing on a four-thread pool. At the same
 * time, the calling thread resolves profiles for Hysteria2 servers and probes them five at a time
 * through ProfileProbe. Both paths write into one JSONObject under its own monitor. The caller
 * waits on a latch for the TCP tasks and then gets a copy. Connector and ProfileProbe can be
 * injected, and the no-argument constructor uses real sockets and XrayRuntime.
 */
package com.garratra.app;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class TunnelPinger {
    /**
     * Bounds each TCP attempt and also feeds the latch wait computed in ping.
     */
    private static final int CONNECT_TIMEOUT_MS = 1500;
    /**
     * Applied to the raw list, so entries past 64 are ignored, and placeholders also count toward
     * the 64.
     */
    private static final int MAX_TARGETS = 64;

    interface Connector {
        int connectMillis(String address, int port, int timeoutMs);
    }

    private static final int MAX_XRAY_BATCH = 5;

    interface ProfileProbe {
        int[] pingMillis(List<String> profiles);
    }

    interface ProfileResolver {
        String profileFor(ServerEntry entry) throws Exception;
    }

    private final Connector connector;
    private final ProfileProbe profileProbe;

    TunnelPinger() {
        this(TunnelPinger::tcpConnectMillis, XrayRuntime::pingProfiles);
    }

    /**
     * The probe passed in here reports -1 for every profile, so Hysteria2 servers always come back
     * as failed.
     */
    TunnelPinger(Connector connector) {
        this(connector, links -> {
            int[] values = new int[links.size()];
            Arrays.fill(values, -1);
            return values;
        });
    }

    TunnelPinger(Connector connector, ProfileProbe profileProbe) {
        this.connector = connector;
        this.profileProbe = profileProbe;
    }

    JSONObject ping(List<ServerEntry> servers) {
        return ping(servers, null);
    }

    /**
     * A null profileResolver sends "" for every Hysteria2 profile. If two servers share an id,
     * whichever result is written last wins.
     */
    JSONObject ping(List<ServerEntry> servers, ProfileResolver profileResolver) {
        JSONObject results = new JSONObject();
        if (servers == null || servers.isEmpty()) {
            return results;
        }

        int limit = Math.min(servers.size(), MAX_TARGETS);
        List<ServerEntry> xrayServers = new ArrayList<>();
        List<String> xrayProfiles = new ArrayList<>();
        // Counted with the same filter the loop uses, so the latch reaches zero exactly when every
        // submitted task has finished.
        int tcpTargets = countTcpTargets(servers, limit);
        CountDownLatch latch = new CountDownLatch(tcpTargets);
        // With 4 threads, each taking up to 1.5 s, 64 TCP targets can need about 24 s, so the wait
        // below grows with the number of targets. A copy is returned, so a task still running
        // after the wait never writes into what the caller reads.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        for (int i = 0; i < limit; i++) {
            ServerEntry server = servers.get(i);
            if (!isProbeable(server)) {
                continue;
            }
            // Hysteria2 servers are measured through xray profiles in batches instead of a TCP connect.
            if ("Hysteria2".equalsIgnoreCase(server.protocol)) {
                xrayServers.add(server);
                try {
                    xrayProfiles.add(profileResolver == null ? "" : profileResolver.profileFor(server));
                } catch (Exception ignored) {
                    xrayProfiles.add("");
                }
                continue;
            }
            executor.execute(() -> {
                putResult(results, server.id, connector.connectMillis(server.address, server.port, CONNECT_TIMEOUT_MS));
                latch.countDown();
            });
        }
        // Queued tasks still run, but no new ones are accepted, and the pool threads end once the
        // queue is empty.
        executor.shutdown();
        // Splits the profiles into slices of at most five. With 12 profiles the slices are 0–5,
        // 5–10 and 10–12.
        for (int start = 0; start < xrayProfiles.size(); start += MAX_XRAY_BATCH) {
            int end = Math.min(start + MAX_XRAY_BATCH, xrayProfiles.size());
            List<String> batch = xrayProfiles.subList(start, end);
            int[] delays;
            try {
                delays = profileProbe.pingMillis(batch);
            } catch (RuntimeException ignored) {
                putFailedBatch(results, xrayServers, start, end);
                continue;
            }
            for (int i = start; i < end; i++) {
                int index = i - start;
                // A null or short delays array gives -1 for each server it does not cover.
                putResult(results, xrayServers.get(i).id, delays == null || index >= delays.length ? -1 : delays[index]);
            }
        }
        try {
            // With 10 TCP targets, (10+3)/4 = 3, 3*1500/1000 = 4, plus 6 gives a 10 s wait. With
            // 64 targets the wait is 30 s. Servers whose tasks have not finished by then are
            // absent from the result rather than set to -1.
            latch.await(6 + (tcpTargets + 3) / 4 * CONNECT_TIMEOUT_MS / 1000L, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            // Restores the interrupt flag, then still returns whatever results exist.
            Thread.currentThread().interrupt();
        }
        // Holding the lock means a late task cannot be partway through a put while the copy is
        // made.
        synchronized (results) {
            try {
                return new JSONObject(results.toString());
            } catch (Exception error) {
                return new JSONObject();
            }
        }
    }

    private static int countTcpTargets(List<ServerEntry> servers, int limit) {
        int count = 0;
        for (int i = 0; i < limit; i++) {
            ServerEntry server = servers.get(i);
            if (isProbeable(server) && !"Hysteria2".equalsIgnoreCase(server.protocol)) {
                count += 1;
            }
        }
        return count;
    }

    private static boolean isProbeable(ServerEntry server) {
        // Placeholder entries and entries with an empty address or a non-positive port get no
        // result at all.
        return server != null && !server.placeholder && !server.address.isEmpty() && server.port > 0;
    }

    private static void putFailedBatch(JSONObject results, List<ServerEntry> servers, int start, int end) {
        for (int i = start; i < end; i++) {
            putResult(results, servers.get(i).id, -1);
        }
    }

    private static void putResult(JSONObject results, String id, int millis) {
        // Every write locks on results because several pool threads write concurrently. Any
        // exception from put is dropped, leaving that id absent.
        synchronized (results) {
            try {
                results.put(id, millis);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Measures elapsed wall-clock time, and the clock starts before the InetSocketAddress is
     * built, so host name resolution is included in the timing and is not limited by timeoutMs.
     * Any failure, including a timeout, returns -1, and the socket is always closed.
     */
    static int tcpConnectMillis(String address, int port, int timeoutMs) {
        long start = System.currentTimeMillis();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            return (int) (System.currentTimeMillis() - start);
        } catch (Exception error) {
            return -1;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
