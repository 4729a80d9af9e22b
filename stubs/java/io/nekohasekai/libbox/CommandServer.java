// Stand-in for the sing-box core's Android binding (libbox): accepts a config that parses as JSON and has outbounds,
// and keeps a running flag; it carries no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    final CommandServerHandler handler;
    final PlatformInterface platform;
    volatile boolean started;
    volatile boolean serviceRunning;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        started = true;
    }

    public void startOrReloadService(String config, Object options) throws Exception {
        JSONArray outbounds = new JSONObject(config == null ? "" : config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("config has no outbounds");
        serviceRunning = true;
    }

    public void closeService() throws Exception {
        serviceRunning = false;
    }

    public void close() throws Exception {
        serviceRunning = false;
        started = false;
    }
}
