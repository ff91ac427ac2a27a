/*
 * Handler.Callback on the ActivityThread main handler. It rewrites launch and new-intent messages
 * so that a launch aimed at a stub activity runs the target activity carried inside its intent.
 * Crash and package-broadcast messages are swallowed. Each instance acts only while its token
 * equals the class-wide serial set by prepare; a stale instance just forwards to the callback it
 * wrapped. handleMessage dispatches on msg.what to static handlers whose boolean says whether to
 * pass the message on. Passing on means calling the wrapped callback. Returning false lets the
 * Handler run its own handleMessage, and returning true consumes the message.
 */
package com.seltatra.gaia.client.hook.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.seltatra.commons.utils.ApiLevels;
import com.seltatra.gaia.InstallLogger;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.GuestProcessBootstrap;
import com.seltatra.gaia.client.proxy.ActivityProxies;
import com.seltatra.gaia.client.proxy.ClientConstants;
import com.seltatra.gaia.client.interfaces.HookHandler;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.naked.compat.android.app.ActivityThreadCompat2;
import com.seltatra.gaia.naked.compat.android.app.IActivityManagerCompat2;
import com.seltatra.gaia.naked.compat.android.app.servertransaction.ClientTransactionCompat2;
import com.seltatra.gaia.naked.compat.android.app.servertransaction.LaunchActivityItemCompat2;
import com.seltatra.gaia.naked.metadata.android.app.ActivityThreadCAG;
import com.seltatra.gaia.naked.metadata.android.app.servertransaction.LaunchActivityItemCAG;
import com.seltatra.gaia.remote.RemoteIntent;

import java.util.List;

/**
 * Inject this {@link Handler.Callback} to receive ActivityThread's handler message.
 */
public class HandlerCallbackProxy implements Handler.Callback, HookHandler {

    private static final String TAG = TagUtils.getTag(HandlerCallbackProxy.class);

    /**
     * A code that is not positive is never matched, because each comparison in handleMessage first
     * checks that the code is above zero.
     */
    private static final int LAUNCH_ACTIVITY_CODE = ActivityThreadCompat2.Util.LAUNCH_ACTIVITY;
    private static final int NEW_INTENT_CODE = ActivityThreadCompat2.Util.NEW_INTENT;
    private static final int SCHEDULE_CRASH_CODE = ActivityThreadCompat2.Util.SCHEDULE_CRASH;
    private static final int DISPATCH_PACKAGE_BROADCAST_CODE = ActivityThreadCompat2.Util.DISPATCH_PACKAGE_BROADCAST;
    private static final int EXECUTE_TRANSACTION_CODE = ActivityThreadCompat2.Util.EXECUTE_TRANSACTION;

    /**
     * The callback that was on mH before this proxy. It receives every message that is passed on,
     * and every message once this proxy is stale.
     */
    @Nullable
    private android.os.Handler.Callback mOriginalCallback;

    /**
     * The handler callback {@link HandlerCallbackProxy} is kept by the ActivityThread's Handler mH
     * even after it's detached, we use a serial id to determine if this callback is available;
     * otherwise messages are only passed on to the original callback.
     */
    private int mToken = -1;
    /**
     * Shared by all instances and guarded by the class lock together with mToken. Example: the
     * first proxy's prepare sets serial and token to 1. A later install raises serial to 2, so the
     * first proxy's token of 1 no longer matches and it only forwards.
     */
    private static int sSerial = 0;

    /**
     * Reentrancy guard. A nested handleMessage call made while one is in progress returns false at
     * once, leaving the message to the Handler itself.
     */
    private boolean mCalling = false;

    public HandlerCallbackProxy(@Nullable android.os.Handler.Callback originalCallback) {
        mOriginalCallback = originalCallback;
        Logger.i(TAG, "HandlerCallbackProxy other callback: %s",
                mOriginalCallback == null ? "(null)" : mOriginalCallback.getClass().getCanonicalName());
    }

    @Override
    public final boolean isAvailable() {
        synchronized (HandlerCallbackProxy.class) {
            return sSerial == mToken;
        }
    }

    @Override
    public final void prepare() {
        synchronized (HandlerCallbackProxy.class) {
            sSerial++;
            mToken = sSerial;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A stale proxy skips all rewriting. With no wrapped callback it returns false so the
        // Handler processes the message normally.
        if (!isAvailable()) {
            if (mOriginalCallback == null) {
                return false;
            } else {
                return mOriginalCallback.handleMessage(msg);
            }
        }
        Logger.v(TAG, "handleMessage() mCalling=%s, msg.what=%s, msg=%s",
                mCalling, ActivityThreadCompat2.Util.getMsgCodeName(msg.what), msg);
        if (mCalling) {
            return false;
        }
        mCalling = true;
        try {
            boolean doNext = true;

            if (LAUNCH_ACTIVITY_CODE > 0 && LAUNCH_ACTIVITY_CODE == msg.what) {
                doNext = HandlerCallbackProxy.handleLaunchActivity(msg.obj);
            } else if (NEW_INTENT_CODE > 0 && NEW_INTENT_CODE == msg.what) {
                doNext = HandlerCallbackProxy.handleNewIntent(msg.obj);
            } else if (SCHEDULE_CRASH_CODE > 0 && SCHEDULE_CRASH_CODE == msg.what) {
                doNext = false;
            } else if (DISPATCH_PACKAGE_BROADCAST_CODE > 0 && DISPATCH_PACKAGE_BROADCAST_CODE == msg.what) {
                Logger.d(TAG, "handleMessage: avoid DISPATCH_PACKAGE_BROADCAST");
                doNext = false;
            } else if (EXECUTE_TRANSACTION_CODE > 0 && EXECUTE_TRANSACTION_CODE == msg.what) {
                doNext = HandlerCallbackProxy.handleClientTransaction(msg.obj);
            }

            // The message is consumed: returning true stops the Handler from running its own
            // handleMessage.
            if (!doNext) {
                return true;
            }

            if (mOriginalCallback != null) {
                return mOriginalCallback.handleMessage(msg);
            }
        } finally {
            mCalling = false;
        }

        // Reached when no wrapped callback exists, so the Handler handles the message itself.
        return false;
    }

    /**
     * Rewrites a new-intent delivery only when its component is a stub activity or stub dialog. It
     * always returns true, so the message is always passed on.
     */
    private static boolean handleNewIntent(Object obj) {
        Intent intent = ActivityThreadCompat2.Util.getIntentOfNewIntentData(obj);
        if (intent == null) {
            return true;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            return true;
        }
        if (!component.getClassName().startsWith(TagUtils.STUB_ACTIVITY_PREFIX)
                && !component.getClassName().startsWith(TagUtils.STUB_DIALOG_PREFIX)) {
            return true;
        }

        RemoteIntent remoteIntent = new RemoteIntent(intent);
        // When the stub intent carries no target, the original intent is delivered unchanged.
        if (remoteIntent.targetIntent != null) {
            Logger.v(TAG, "handleNewIntent replace intent: %s", remoteIntent.targetIntent);
            ActivityThreadCompat2.Util.setIntentOfNewIntentData(obj, remoteIntent.targetIntent);
        }
        return true;
    }

    /**
     * Works on a legacy ActivityClientRecord. It returns true when the launch should continue and
     * false to swallow it.
     */
    private static boolean handleLaunchActivity(Object obj) {
        InstallLogger logger = new InstallLogger("handleLaunchActivity performance");
        logger.mark();
        Logger.v(TAG, "handleLaunchActivity: obj -> %s", obj);

        Intent intent = ActivityThreadCAG.G
                .ActivityClientRecord.intent().get(obj);
        RemoteIntent remoteIntent = new RemoteIntent(intent);
        // The intent does not carry a target, so the launch is not a stub launch and is passed on
        // untouched.
        if (remoteIntent.targetIntent == null) {
            return true; // pass this message
        }
        final Intent targetIntent = remoteIntent.targetIntent; // get the replaced 'target' intent.
        IBinder token = ActivityThreadCAG.G
                .ActivityClientRecord.token().get(obj);
        // The lookup uses the target's package name and user id and includes disabled components.
        ActivityInfo targetActInfo = ClientConstants.getInstance().getActivityInfo(remoteIntent.packageName,
                PackageManager.MATCH_DISABLED_COMPONENTS,
                remoteIntent.userId);
        // With no ActivityInfo the launch is dropped, since false makes handleMessage consume the
        // message.
        if (targetActInfo == null) {
            return false;
        }

        Logger.v(TAG, "handleLaunchActivity intent: %s", targetIntent);

        // The task id is resolved from the record's token and bound, together with the original
        // and target intents, in ActivityProxies.
        int taskId = IActivityManagerCompat2.Util.getTaskForActivity(token);
        ActivityProxies.getInstance()
                .bindActivity(remoteIntent.originalIntent, token, taskId, targetIntent, targetActInfo);

        // The guest process is bound before its class loader is read, so the target intent's
        // extras can be unparceled with guest classes.
        GuestProcessBootstrap.getInstance()
                .ensureBound(targetActInfo.packageName, targetActInfo.processName);
        targetIntent.setExtrasClassLoader(GuestProcessBootstrap.getInstance().getClassLoader());

        // replace the intent and activity info of the record with the target ones.
        ActivityThreadCAG.G
                .ActivityClientRecord.intent().set(obj, targetIntent);
        ActivityThreadCAG.G
                .ActivityClientRecord.activityInfo().set(obj, targetActInfo);


        // Logs the elapsed time measured by the InstallLogger marks.
        Log.d(TAG, logger.mark("handleLaunchActivity  performance").mark());
        return true;
    }

    /**
     * EXECUTE_TRANSACTION counterpart of handleLaunchActivity. It applies the same lookup, binding
     * and rewrite to a LaunchActivityItem inside the transaction.
     */
    private static boolean handleClientTransaction(Object obj) {
        // On levels without activity callbacks the transaction is passed on as it is.
        if (!ApiLevels.hasActivityCallbacks()) {
            return true;
        }
        List<Object> callbacks = ClientTransactionCompat2.Util.getActivityCallbacks(obj);
        Logger.i(TAG, "handleClientTransaction with callbacks num: %d", callbacks == null ? 0 : callbacks.size());
        if (callbacks == null) {
            return true;
        }

        // Only the first LaunchActivityItem is processed, because every path inside that branch
        // returns. Other callback types are only logged.
        for (Object cb : callbacks) {
            if (LaunchActivityItemCompat2.Util.isInstanceOf(cb)) {
                IBinder token = ClientTransactionCompat2.Util.getActivityTokenP28(obj);
                Intent intent = LaunchActivityItemCAG.P28.mIntent().get(cb);
                RemoteIntent remoteIntent = new RemoteIntent(intent);
                // A non-stub launch returns immediately, so any later callbacks are not examined.
                if (remoteIntent.targetIntent == null) {
                    return true; // pass this message
                }
                final Intent targetIntent = remoteIntent.targetIntent; // get the replaced 'target' intent.

                ActivityInfo targetActInfo = ClientConstants.getInstance().getActivityInfo(remoteIntent.packageName,
                        PackageManager.MATCH_DISABLED_COMPONENTS,
                        remoteIntent.userId);
                if (targetActInfo == null) {
                    return false;
                }

                Logger.v(TAG, "handleLaunchActivity intent: %s", targetIntent);

                int taskId = IActivityManagerCompat2.Util.getTaskForActivity(token);
                ActivityProxies.getInstance()
                        .bindActivity(remoteIntent.originalIntent, token, taskId, targetIntent, targetActInfo);

                GuestProcessBootstrap.getInstance()
                        .ensureBound(targetActInfo.packageName, targetActInfo.processName);
                targetIntent.setExtrasClassLoader(GuestProcessBootstrap.getInstance().getClassLoader());

                // The item's intent and info are replaced so the platform launches the target
                // activity in place of the stub.
                LaunchActivityItemCAG.P28.mIntent().set(cb, targetIntent);
                LaunchActivityItemCAG.P28.mInfo().set(cb, targetActInfo);

                Logger.i(TAG, "handleLaunchActivity replace finished");
                return true;
            } else {
                Logger.v(TAG, "handleClientTransaction callback.type: %s", cb.getClass().getCanonicalName());
            }
        }
        return true;
    }
}
