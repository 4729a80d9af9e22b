// Stand-in for the sing-box core's Android binding (libbox): setup and the command server factory.
package io.nekohasekai.libbox;

public final class Libbox {
    static volatile SetupOptions options;

    private Libbox() {
    }

    public static void setup(SetupOptions setupOptions) throws Exception {
        options = setupOptions;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        return new CommandServer(handler, platform);
    }
}
