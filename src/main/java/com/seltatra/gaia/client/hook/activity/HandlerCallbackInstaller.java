/*
 * Wraps the ActivityThread handler's mCallback in a HandlerCallbackWrapper built around the
 * existing callback, set through reflection. If the field already holds a wrapper, install stops
 * so repeated calls do not nest wrappers. isEnabled reads the current callback, but both branches
 * return false.
 */
package com.seltatra.gaia.client.hook.activity;

import android.os.Handler;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.interfaces.InvocationStub;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.metadata.android.app.ActivityThreadCAG;
import com.seltatra.gaia.naked.metadata.android.os.HandlerCAG;

public class HandlerCallbackInstaller implements InvocationStub {

    private static final String TAG = TagUtils.getTag(HandlerCallbackInstaller.class);

    @Override
    public final void install() {
        Object currentActivityThread = ClientContext.get().getActivityThread();
        Object mH = ActivityThreadCAG.G.mH().get(currentActivityThread);
        Handler.Callback originCallback = HandlerCAG.G.mCallback()
                .get(mH);

        // Without this guard, a second install would wrap the first wrapper.
        if (originCallback instanceof HandlerCallbackWrapper) {
            Logger.d(TAG, "hook abort due to already hooked");
            return;
        }

        // The original callback may be null here and is handed to the wrapper as it is.
        HandlerCallbackWrapper nHandlerCallback = new HandlerCallbackWrapper(originCallback);
        HandlerCAG.G.mCallback().set(mH, nHandlerCallback);
    }

    @Override
    public final boolean isEnabled() {
        Object currentActivityThread = ClientContext.get().getActivityThread();
        Object mH = ActivityThreadCAG.G.mH().get(currentActivityThread);
        Handler.Callback currentHandlerCallback = HandlerCAG.G.mCallback()
                .get(mH);

        if (currentHandlerCallback instanceof HandlerCallbackWrapper) {
            return false;
        } else {
            return false;
        }
    }
}
