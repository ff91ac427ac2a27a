package com.seltatra.gaia;

/**
 * Log tags, host and helper package names, and the names of the stub components that guest
 * processes run in. Stub slots 0-63 run in the host package; slots from 200 on run in the mirror
 * (other-ABI helper) package.
 */
public final class TagUtils {

    public static final String HOST_PKG = "com.app.hider.master.dual.app";
    private static final String HELPER32_PKG = HOST_PKG + ".helper32";
    private static final String HELPER64_PKG = HOST_PKG + ".helper64";

    /** The helper that runs the host's other ABI. */
    public static final String SECONDARY_HELPER_PKG = HELPER32_PKG;

    public static final boolean IS_64BIT_HOST = System.getProperty("os.arch", "").contains("64");

    private static final int MIRROR_VPID_BASE = 200;

    private static final String STUB_PKG = "com.seltatra.gaia.client.stub.";

    /** Class name prefix of the stub activities; the vpid follows. */
    public static final String STUB_ACTIVITY_PREFIX = STUB_PKG + "GuestActivityStub$Guest";
    /** Class name prefix of the dialog-style stub activities; the vpid follows. */
    public static final String STUB_DIALOG_PREFIX = STUB_PKG + "GuestDialogStub$Guest";
    private static final String SERVICE_PREFIX = STUB_PKG + "GuestServiceStub$Guest";

    public static final String PENDING_ACTIVITY_CLASS = STUB_PKG + "GuestPendingActivityProxy";
    public static final String PENDING_RECEIVER_CLASS = STUB_PKG + "GuestPendingReceiverProxy";
    public static final String PENDING_SERVICE_CLASS = STUB_PKG + "GuestPendingServiceProxy";

    public static final class Limits {
        public static int maxParallelInstalls = 2;

        private Limits() {
        }
    }

    private TagUtils() {
    }

    public static String getTag(Class<?> cls) {
        return "Gaia." + cls.getSimpleName();
    }

    public static boolean isMirrorVpid(int vpid) {
        return vpid >= MIRROR_VPID_BASE;
    }

    public static boolean isHostPackage(String packageName) {
        return HOST_PKG.equals(packageName) || HELPER32_PKG.equals(packageName)
                || HELPER64_PKG.equals(packageName);
    }

    /** The main process of the host is named after its package. */
    public static String getPrimaryProcName() {
        return HOST_PKG;
    }

    public static String getStubPackageName(int vpid) {
        return isMirrorVpid(vpid) ? SECONDARY_HELPER_PKG : HOST_PKG;
    }

    /** Authority of the GuestInitializerProvider.GuestN declared for this vpid. */
    public static String getStubAuthority(int vpid) {
        return getStubPackageName(vpid) + ".gaia.stub.Guest" + vpid;
    }

    public static String getStubActivityClass(int vpid) {
        return STUB_ACTIVITY_PREFIX + vpid;
    }

    public static String getStubDialogClass(int vpid) {
        return STUB_DIALOG_PREFIX + vpid;
    }

    public static String getStubServiceClassName(int vpid) {
        return SERVICE_PREFIX + vpid;
    }
}
