package com.seltatra.gaia.os;

/**
 * A virtual user, modelled on android.os.UserHandle: a vuid is vuserId * PER_USER_RANGE + app id.
 */
public final class GaiaUserHandle {

    private static final int PER_USER_RANGE = 100000;

    /** All virtual users. */
    public static final GaiaUserHandle VUSER_ALL = new GaiaUserHandle(-1);

    private final int handle;

    private GaiaUserHandle(int handle) {
        this.handle = handle;
    }

    public int getIdentifier() {
        return handle;
    }

    /** Accepts an app id or any uid; only its app id part is used. */
    public static int getVuid(int vuserId, int appIdOrUid) {
        return vuserId * PER_USER_RANGE + getVappId(appIdOrUid);
    }

    public static int getVuserId(int vuid) {
        return vuid / PER_USER_RANGE;
    }

    public static int getVappId(int uid) {
        return uid % PER_USER_RANGE;
    }
}
