package com.seltatra.gaia.client.hook.activity;

import android.os.Handler;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.interfaces.InvocationStub;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.metadata.android.app.ActivityThreadCAG;
import com.seltatra.gaia.naked.metadata.android.os.HandlerCAG;

/**
 * Wraps mH's current callback in a HandlerCallbackWrapper, at most once.
 */
public class HandlerCallbackInstaller implements InvocationStub {

    private static final String TAG = TagUtils.getTag(HandlerCallbackInstaller.class);

    @Override
    public final void install() {
        Object nativeActivityThread = ClientContext.get().getActivityThread();
        Object oldMH = ActivityThreadCAG.G.mH().get(nativeActivityThread);
        Handler.Callback originCallback = (Handler.Callback) HandlerCAG.G.mCallback()
                .get(oldMH);

        // An existing wrapper means the hook is already in place. Wrapping it again would nest two
        // wrappers.
        if (originCallback instanceof HandlerCallbackWrapper) {
            Logger.d(TAG, "hook abort due to already hooked");
            return;
        }

        HandlerCallbackWrapper nHandlerCallback = new HandlerCallbackWrapper(originCallback);
        HandlerCAG.G.mCallback().set(oldMH, nHandlerCallback);
    }

    /**
     * Returns false whatever callback is currently installed.
     */
    @Override
    public final boolean isEnabled() {
        Object nativeActivityThread = ClientContext.get().getActivityThread();
        Object oldMH = ActivityThreadCAG.G.mH().get(nativeActivityThread);
        Handler.Callback currentHandlerCallback = (Handler.Callback) HandlerCAG.G.mCallback()
                .get(oldMH);

        if (currentHandlerCallback instanceof HandlerCallbackWrapper) {
            return false;
        } else {
            return false;
        }
    }
}
