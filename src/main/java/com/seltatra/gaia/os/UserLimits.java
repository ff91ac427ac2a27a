package com.seltatra.gaia.os;

/**
 * Limits on virtual users.
 */
public final class UserLimits {

    /**
     * At most 10 virtual users. Partial users and users still being removed count toward it.
     */
    private static final int MAX_USERS = 10;

    private UserLimits() {
    }

    public static int getMaxUsers() {
        return MAX_USERS;
    }
}
