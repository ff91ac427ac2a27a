/*
 * Integer codes for the host, supervisor and guest process modes.
 */
package com.seltatra.gaia.client.core;

public final class ProcessType {
    public static final int HOST_MODE = 1;
    public static final int SUPERVISOR_MODE = 2;
    public static final int GUEST_MODE = 3;
}
