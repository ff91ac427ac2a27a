package com.seltatra.gaia.client.hook.activity;

import android.os.Handler;
import android.os.Message;

/**
 * Marks the activity thread handler's callback as wrapped (HandlerCallbackInstaller wraps at most
 * once) and hands every message to the callback it replaced.
 */
public class HandlerCallbackWrapper implements Handler.Callback {

    private final Handler.Callback mOriginalCallback;

    public HandlerCallbackWrapper(Handler.Callback originalCallback) {
        mOriginalCallback = originalCallback;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return mOriginalCallback != null && mOriginalCallback.handleMessage(msg);
    }
}
