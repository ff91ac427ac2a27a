/*
 * Declares a base activity that closes itself as soon as it is created, a static check that loads
 * a guest activity's theme from the guest package's resources and tests its floating and
 * translucent flags, and empty subclasses Guest0 to Guest63 and Guest200 to Guest250 that differ
 * only by class name. The check needs only an ActivityInfo and the client context's package
 * manager, so it can run before any stub is picked. Instances share no state beyond the log tag.
 */
package com.seltatra.gaia.client.stub;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * The dialog-style stub activities (floating or translucent theme), one per stub slot:
 * GuestDialogStub$GuestN runs in the process of slot N. A guest activity is launched through one of
 * them when its own theme is dialog-like, so the system gives its window the right style.
 */
public class GuestDialogStub extends Activity {

    /**
     * Static and shared: the instance warning in onCreate and the static failure warning in
     * isDialogStyle both log under this tag.
     */
    private static final String LOG_TAG = TagUtils.getTag(GuestDialogStub.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has to run before anything else, because the platform throws if an
        // Activity subclass skips it, and finish() below expects an activity that has been
        // created.
        super.onCreate(savedInstanceState);
        // Reached only when the client did not replace the stub with its guest activity.
        Logger.warn(LOG_TAG, "stub created without a guest activity: %s", getIntent());
        // The stub never sets a content view, so finishing at once leaves no empty window on
        // screen, and the intent is dropped after it has been logged.
        finish();
    }

    /**
     * True when the guest activity's theme is floating or translucent, read from the guest APK's
     * resources.
     */
    public static boolean isDialogStyle(ActivityInfo info, int vpid) {
        // getThemeResource returns the activity's own theme, or the application's theme when the
        // activity declares none.
        int theme = info.getThemeResource();
        // A value of 0 means neither the activity nor its application names a theme, so there are
        // no window attributes to read and the activity counts as not dialog-style.
        if (theme == 0) {
            return false;
        }
        try {
            // The theme id belongs to the guest package's resource table, so it has to be resolved
            // through that package's resources and not the host's. The package manager comes from
            // the client context.
            PackageManager pm = ClientContext.get().getPackageManager();
            // Builds Resources from the guest's ApplicationInfo. This throws if the package cannot
            // be loaded, and that failure is handled by the catch below.
            Resources resources = pm.getResourcesForApplication(info.applicationInfo);
            Resources.Theme guestTheme = resources.newTheme();
            // newTheme starts empty, and applyStyle with force set to true writes the guest style
            // and its parents into it. Attributes a guest style inherits from a parent theme are
            // therefore resolved as well.
            guestTheme.applyStyle(theme, true);
            // The order of this array fixes the indices read below: index 0 is windowIsFloating
            // and index 1 is windowIsTranslucent.
            TypedArray a = guestTheme.obtainStyledAttributes(new int[]{
                    android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent});
            try {
                // Either flag makes the result true, and a missing attribute falls back to false.
                // For example, a theme that is translucent but not floating gives false || true,
                // which is true.
                return a.getBoolean(0, false) || a.getBoolean(1, false);
            } finally {
                // Recycling sits in finally, so the TypedArray goes back to its pool even if
                // reading a value throws.
                a.recycle();
            }
        } catch (Exception e) {
            // Any Exception, such as a package that cannot be found or a theme id missing from the
            // guest resources, is logged together with vpid and the activity name. vpid is used
            // only in this message.
            Logger.warn(LOG_TAG, "isDialogStyle vpid=" + vpid + " failed for " + info.name, e);
            // On failure the activity is reported as not dialog-style, so the method never lets an
            // exception escape to its caller.
            return false;
        }
    }

    /**
     * Each subclass only inherits onCreate and isDialogStyle from the base class, so its class
     * name is the one thing that sets it apart from the other slots.
     */
    public static final class Guest0 extends GuestDialogStub {
    }

    public static final class Guest1 extends GuestDialogStub {
    }

    public static final class Guest2 extends GuestDialogStub {
    }

    public static final class Guest3 extends GuestDialogStub {
    }

    public static final class Guest4 extends GuestDialogStub {
    }

    public static final class Guest5 extends GuestDialogStub {
    }

    public static final class Guest6 extends GuestDialogStub {
    }

    public static final class Guest7 extends GuestDialogStub {
    }

    public static final class Guest8 extends GuestDialogStub {
    }

    public static final class Guest9 extends GuestDialogStub {
    }

    public static final class Guest10 extends GuestDialogStub {
    }

    public static final class Guest11 extends GuestDialogStub {
    }

    public static final class Guest12 extends GuestDialogStub {
    }

    public static final class Guest13 extends GuestDialogStub {
    }

    public static final class Guest14 extends GuestDialogStub {
    }

    public static final class Guest15 extends GuestDialogStub {
    }

    public static final class Guest16 extends GuestDialogStub {
    }

    public static final class Guest17 extends GuestDialogStub {
    }

    public static final class Guest18 extends GuestDialogStub {
    }

    public static final class Guest19 extends GuestDialogStub {
    }

    public static final class Guest20 extends GuestDialogStub {
    }

    public static final class Guest21 extends GuestDialogStub {
    }

    public static final class Guest22 extends GuestDialogStub {
    }

    public static final class Guest23 extends GuestDialogStub {
    }

    public static final class Guest24 extends GuestDialogStub {
    }

    public static final class Guest25 extends GuestDialogStub {
    }

    public static final class Guest26 extends GuestDialogStub {
    }

    public static final class Guest27 extends GuestDialogStub {
    }

    public static final class Guest28 extends GuestDialogStub {
    }

    public static final class Guest29 extends GuestDialogStub {
    }

    public static final class Guest30 extends GuestDialogStub {
    }

    public static final class Guest31 extends GuestDialogStub {
    }

    public static final class Guest32 extends GuestDialogStub {
    }

    public static final class Guest33 extends GuestDialogStub {
    }

    public static final class Guest34 extends GuestDialogStub {
    }

    public static final class Guest35 extends GuestDialogStub {
    }

    public static final class Guest36 extends GuestDialogStub {
    }

    public static final class Guest37 extends GuestDialogStub {
    }

    public static final class Guest38 extends GuestDialogStub {
    }

    public static final class Guest39 extends GuestDialogStub {
    }

    public static final class Guest40 extends GuestDialogStub {
    }

    public static final class Guest41 extends GuestDialogStub {
    }

    public static final class Guest42 extends GuestDialogStub {
    }

    public static final class Guest43 extends GuestDialogStub {
    }

    public static final class Guest44 extends GuestDialogStub {
    }

    public static final class Guest45 extends GuestDialogStub {
    }

    public static final class Guest46 extends GuestDialogStub {
    }

    public static final class Guest47 extends GuestDialogStub {
    }

    public static final class Guest48 extends GuestDialogStub {
    }

    public static final class Guest49 extends GuestDialogStub {
    }

    public static final class Guest50 extends GuestDialogStub {
    }

    public static final class Guest51 extends GuestDialogStub {
    }

    public static final class Guest52 extends GuestDialogStub {
    }

    public static final class Guest53 extends GuestDialogStub {
    }

    public static final class Guest54 extends GuestDialogStub {
    }

    public static final class Guest55 extends GuestDialogStub {
    }

    public static final class Guest56 extends GuestDialogStub {
    }

    public static final class Guest57 extends GuestDialogStub {
    }

    public static final class Guest58 extends GuestDialogStub {
    }

    public static final class Guest59 extends GuestDialogStub {
    }

    public static final class Guest60 extends GuestDialogStub {
    }

    public static final class Guest61 extends GuestDialogStub {
    }

    public static final class Guest62 extends GuestDialogStub {
    }

    public static final class Guest63 extends GuestDialogStub {
    }

    /**
     * The numbering jumps from 63 to 200. The classes from here to Guest250 are built the same way
     * as Guest0 to Guest63.
     */
    public static final class Guest200 extends GuestDialogStub {
    }

    public static final class Guest201 extends GuestDialogStub {
    }

    public static final class Guest202 extends GuestDialogStub {
    }

    public static final class Guest203 extends GuestDialogStub {
    }

    public static final class Guest204 extends GuestDialogStub {
    }

    public static final class Guest205 extends GuestDialogStub {
    }

    public static final class Guest206 extends GuestDialogStub {
    }

    public static final class Guest207 extends GuestDialogStub {
    }

    public static final class Guest208 extends GuestDialogStub {
    }

    public static final class Guest209 extends GuestDialogStub {
    }

    public static final class Guest210 extends GuestDialogStub {
    }

    public static final class Guest211 extends GuestDialogStub {
    }

    public static final class Guest212 extends GuestDialogStub {
    }

    public static final class Guest213 extends GuestDialogStub {
    }

    public static final class Guest214 extends GuestDialogStub {
    }

    public static final class Guest215 extends GuestDialogStub {
    }

    public static final class Guest216 extends GuestDialogStub {
    }

    public static final class Guest217 extends GuestDialogStub {
    }

    public static final class Guest218 extends GuestDialogStub {
    }

    public static final class Guest219 extends GuestDialogStub {
    }

    public static final class Guest220 extends GuestDialogStub {
    }

    public static final class Guest221 extends GuestDialogStub {
    }

    public static final class Guest222 extends GuestDialogStub {
    }

    public static final class Guest223 extends GuestDialogStub {
    }

    public static final class Guest224 extends GuestDialogStub {
    }

    public static final class Guest225 extends GuestDialogStub {
    }

    public static final class Guest226 extends GuestDialogStub {
    }

    public static final class Guest227 extends GuestDialogStub {
    }

    public static final class Guest228 extends GuestDialogStub {
    }

    public static final class Guest229 extends GuestDialogStub {
    }

    public static final class Guest230 extends GuestDialogStub {
    }

    public static final class Guest231 extends GuestDialogStub {
    }

    public static final class Guest232 extends GuestDialogStub {
    }

    public static final class Guest233 extends GuestDialogStub {
    }

    public static final class Guest234 extends GuestDialogStub {
    }

    public static final class Guest235 extends GuestDialogStub {
    }

    public static final class Guest236 extends GuestDialogStub {
    }

    public static final class Guest237 extends GuestDialogStub {
    }

    public static final class Guest238 extends GuestDialogStub {
    }

    public static final class Guest239 extends GuestDialogStub {
    }

    public static final class Guest240 extends GuestDialogStub {
    }

    public static final class Guest241 extends GuestDialogStub {
    }

    public static final class Guest242 extends GuestDialogStub {
    }

    public static final class Guest243 extends GuestDialogStub {
    }

    public static final class Guest244 extends GuestDialogStub {
    }

    public static final class Guest245 extends GuestDialogStub {
    }

    public static final class Guest246 extends GuestDialogStub {
    }

    public static final class Guest247 extends GuestDialogStub {
    }

    public static final class Guest248 extends GuestDialogStub {
    }

    public static final class Guest249 extends GuestDialogStub {
    }

    /**
     * Last slot class. Adding a slot means adding another empty subclass with the next name.
     */
    public static final class Guest250 extends GuestDialogStub {
    }
}
