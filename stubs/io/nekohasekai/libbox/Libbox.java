// Stand-in for sing-box's libbox (Go mobile library): the entry points the app calls.
package io.nekohasekai.libbox;

public final class Libbox {
    private Libbox() {
    }

    /** The real library keeps its files under these paths; the stand-in writes none. */
    public static void setup(SetupOptions options) {
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }
}
