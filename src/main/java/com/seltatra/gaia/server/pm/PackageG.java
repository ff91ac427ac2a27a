/*
 * Holds a guest package as read from its apk manifest, together with the install state that
 * PackageRegistry copies to and from its saved PackageSettingG. The parser fills in the name, the
 * versions, the application info, the library lists and the four component lists, and the registry
 * then sets state, stateCode, stateMsg and stateFlags. The package counts as healthy only while
 * both state and stateCode are DEFAULT. The intent filters on its activities decide whether a
 * launcher can show it.
 */
package com.seltatra.gaia.server.pm;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.seltatra.gaia.naked.compat.android.content.pm.ApplicationInfoCompat2;
import com.seltatra.gaia.remote.GuestAppInfo;

import java.util.ArrayList;
import java.util.List;

/** A parsed guest package: its manifest, with the install state the registry keeps for it. */
public class PackageG {

    /**
     * What the registry should do with the package; NEED_FIX is set for a package whose apk can no
     * longer be parsed.
     */
    public enum State {
        DEFAULT,
        NEED_DELETE,
        NEED_FIX
    }

    /**
     * Why the package is not healthy; PACKAGE_DAMAGED goes with NEED_FIX when the apk fails to
     * parse.
     */
    public enum StateCode {
        DEFAULT,
        PACKAGE_DAMAGED,
        INSTALL_ERROR,
        HELPER_NO_INSTALL,
        HELPER_NO_REL_START
    }

    /** A manifest component with its intent filters. */
    public static final class Component<T extends ComponentInfo> {
        public final T info;
        public final List<IntentFilter> intents;

        Component(T info, List<IntentFilter> intents) {
            this.info = info;
            this.intents = intents;
        }
    }

    public PackageSettingG mPackageSettingG;
    public String packageName;
    public String[] splitCodePaths;
    public String mVersionName;
    /**
     * The low 32 bits of the version code, which compareVersion joins with mVersionCodeMajor when
     * no ApplicationInfo is set.
     */
    public int mVersionCode;
    public int mVersionCodeMajor;
    public ApplicationInfo applicationInfo;
    public ArrayList<String> usesLibraries;
    public ArrayList<String> usesLibrariesOptional;
    public ArrayList<String> usesStaticLibraries;

    public final List<Component<ActivityInfo>> activities = new ArrayList<>();
    public final List<Component<ActivityInfo>> receivers = new ArrayList<>();
    public final List<Component<ServiceInfo>> services = new ArrayList<>();
    public final List<Component<ProviderInfo>> providers = new ArrayList<>();

    public State state = State.DEFAULT;
    public StateCode stateCode = StateCode.DEFAULT;
    public String stateMsg;
    /**
     * Bits are added with setStateFlags and cleared only all together by clearStateFlags; the
     * registry saves them with the setting.
     */
    int stateFlags;

    /** Installed and healthy. */
    public boolean isRightState() {
        return state == State.DEFAULT && stateCode == StateCode.DEFAULT;
    }

    /** Below zero when this package is older than the given one. */
    public int compareVersion(PackageInfo other) {
        // Without an ApplicationInfo, the 64-bit code is built from the two fields. The mask stops
        // a negative low half from sign-extending, so major 1 with code -1 gives 0x1FFFFFFFF
        // rather than -1.
        long mine = applicationInfo != null
                ? ApplicationInfoCompat2.Util.getLongVersionCode(applicationInfo)
                : ((long) mVersionCodeMajor << 32) | (mVersionCode & 0xffffffffL);
        // The other package falls back to its plain int versionCode, which has no major part.
        long theirs = other.applicationInfo != null
                ? ApplicationInfoCompat2.Util.getLongVersionCode(other.applicationInfo)
                : other.versionCode;
        return Long.compare(mine, theirs);
    }

    public GuestAppInfo getAppInfo() {
        GuestAppInfo info = new GuestAppInfo();
        info.packageName = packageName;
        return info;
    }

    public void clearStateFlags() {
        stateFlags = 0;
    }

    public void setStateFlags(int flags) {
        stateFlags |= flags;
    }

    /** Has an activity that a launcher shows (MAIN and LAUNCHER). */
    public boolean isLaunchable() {
        for (Component<ActivityInfo> activity : activities) {
            for (IntentFilter filter : activity.intents) {
                if (filter.hasAction(Intent.ACTION_MAIN) && filter.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "PackageG{" + packageName + " " + mVersionName + " state=" + state + "/" + stateCode + "}";
    }
}
