package com.seltatra.gaia.server;

/**
 * Settings of the supervisor.
 */
public final class ServerConfig {

    /**
     * Recents mode 0 strips EXCLUDE_FROM_RECENTS from guest launches, 1 forces it, and any other
     * value leaves the guest's own choice; nothing in the tree changes it, so it stays "leave".
     */
    private static final int RECENTS_MODE_KEEP = 2;

    private static final ServerConfig INSTANCE = new ServerConfig();

    private final int recentsMode = RECENTS_MODE_KEEP;

    private ServerConfig() {
    }

    public static ServerConfig get() {
        return INSTANCE;
    }

    public int getRecentsMode() {
        return recentsMode;
    }
}
