package com.seltatra.gaia.helper.compat;

/**
 * Work the supervisor does before it starts its daemon service.
 */
public final class StartupCompat {

    private StartupCompat() {
    }

    /**
     * Nothing is needed on the API levels the host supports (21 and up): the daemon is a plain
     * started service in the host's own uid, started while the host is starting the supervisor.
     */
    public static void prepare() {
    }
}
