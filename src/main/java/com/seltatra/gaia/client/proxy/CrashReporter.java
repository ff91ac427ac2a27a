/*
 * Turns failures the container recovered from into warning log entries through Logger, all under
 * this class's tag. The shorter report overloads pass null for the package and process names.
 */
package com.seltatra.gaia.client.proxy;

import android.os.Bundle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;

/**
 * Records failures the container recovers from, with where and in which step they happened.
 */
public final class CrashReporter {
    private static final String LOG_TAG = TagUtils.getTag(CrashReporter.class);

    private static final CrashReporter INSTANCE = new CrashReporter();

    private CrashReporter() {
    }

    public static CrashReporter get() {
        return INSTANCE;
    }

    public void report(Throwable e, String packageName, String processName, String operation, Bundle extra) {
        // String concatenation prints a null package or process as the text null, so the two
        // shorter overloads log "crash in null (null) at ..."; a null extra drops the bundle
        // suffix entirely.
        Logger.warn(LOG_TAG, "crash in " + packageName + " (" + processName + ") at " + operation
                + (extra != null ? " " + extra : ""), e);
    }

    public void report(Throwable e, String operation, Bundle extra) {
        report(e, null, null, operation, extra);
    }

    public void reportOperation(Throwable e, String operation, Bundle extra) {
        report(e, null, null, operation, extra);
    }
}
