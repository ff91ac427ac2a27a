/*
 * Single shared InvocationStub that puts a HandlerCallbackProxy on the ActivityThread main
 * handler's mCallback field, wrapping whatever callback was there before. install reads the
 * current callback, stores the new proxy through reflection, and then calls prepare. prepare gives
 * the new proxy the latest serial, which makes any earlier proxy stale so it only forwards.
 * isEnabled returns true whenever the installed callback is not a HandlerCallbackProxy, which
 * signals that install should run again.
 */
package com.seltatra.gaia.client.hook.activity;

import android.os.Handler;
import android.support.annotation.Nullable;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.interfaces.InvocationStub;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.metadata.android.app.ActivityThreadCAG;
import com.seltatra.gaia.naked.metadata.android.os.HandlerCAG;

/**
 * ActivityThreadHandlerInstaller
 */
public class ActivityThreadHandlerInstaller implements InvocationStub {

    private static final String TAG = TagUtils.getTag(ActivityThreadHandlerInstaller.class);

    private static final ActivityThreadHandlerInstaller INSTANCE = new ActivityThreadHandlerInstaller();

    public static ActivityThreadHandlerInstaller getInstance() {
        return INSTANCE;
    }

    @Override
    public final void install() {
        // The existing callback is read first so the new proxy can forward to it, even when it is
        // an older proxy.
        HandlerCallbackProxy nHandlerCallback = new HandlerCallbackProxy(getHandlerCallback());
        Object currentActivityThread = ClientContext.get().getActivityThread();
        Object mH = ActivityThreadCAG.G.mH().get(currentActivityThread);
        HandlerCAG.G.mCallback().set(mH, nHandlerCallback);
        // prepare comes after the field is set. Until then the proxy's token is -1, so it only
        // forwards messages. After prepare, any previous proxy stops handling.
        nHandlerCallback.prepare();
    }

    @Override
    public final boolean isEnabled() {
        Handler.Callback hCallback = getHandlerCallback();
        // A null callback also counts as needing installation.
        boolean envBad = !(hCallback instanceof HandlerCallbackProxy);
        Logger.i(TAG, "isEnvBad: %s(%s)", envBad,
                hCallback == null ? "(null)" : hCallback.getClass().getCanonicalName());
        return envBad;
    }


    @Nullable
    private static Handler getActivityThreadHandler() {
        // Any failure reading mH is logged and yields null.
        try {
            Object currentActivityThread = ClientContext.get().getActivityThread();
            return (Handler) ActivityThreadCAG.G.mH().get(currentActivityThread);
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    @Nullable
    private static Handler.Callback getHandlerCallback() {
        // Any throwable from the lookup, including one caused by a null handler, is logged and
        // yields null.
        try {
            return HandlerCAG.G.mCallback()
                    .get(getActivityThreadHandler());
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return null;
    }
}
