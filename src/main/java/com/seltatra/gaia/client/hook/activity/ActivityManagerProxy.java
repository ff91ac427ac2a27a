/*
 * Holds the original activity manager interface and adds two method hooks, but only while the
 * client context is verifying an app lock. One hook answers isUserRunning as true only for user 0.
 * The other rewrites the first String argument of setAppLockedVerifying to the host package name.
 * The HookMethods annotation names ActivityManagerMethodProxies for this holder.
 */
package com.seltatra.gaia.client.hook.activity;

import android.os.IInterface;

import com.seltatra.commons.utils.ArrayUtils;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.hook.proxy.ArgReplacer;
import com.seltatra.gaia.client.hook.proxy.HookMethods;
import com.seltatra.gaia.client.hook.proxy.MethodProxy;
import com.seltatra.gaia.client.hook.proxy.NamedMethodHook;
import com.seltatra.gaia.client.hook.proxy.ServiceHolderBase;

import java.lang.reflect.Method;

@HookMethods(ActivityManagerMethodProxies.class)
public class ActivityManagerProxy extends ServiceHolderBase<IInterface> {

    private static final String TAG = TagUtils.getTag(ActivityManagerProxy.class);

    ActivityManagerProxy(IInterface original) {
        super(original);
    }

    @Override
    protected final void addMethodProxies() {
        // The check runs when addMethodProxies is called, so when no verification is in progress
        // neither hook is added.
        if (ClientContext.get().isVerifyingAppLock()) {
            addHook(new IsUserRunningHook());
            addHook(new SetAppLockedVerifyingHook());
        }
    }

    /**
     * Replaces the first String argument with the host package name.
     */
    private static final class SetAppLockedVerifyingHook extends MethodProxy {
        private SetAppLockedVerifyingHook() {
            addArgReplacer(new ArgReplacer() {
                @Override
                protected int getArgIndex(Object[] args) {
                    // Finds the first argument whose type is String, for example index 0 in
                    // (String, int).
                    return ArrayUtils.indexOf(args, String.class);
                }

                @Override
                protected void replaceArg(Object[] args, int argIndex) {
                    // A negative index leaves the arguments unchanged.
                    if (argIndex >= 0) {
                        final String callerPkg = ClientContext.get().getHostPackageName();
                        args[argIndex] = callerPkg;
                    }
                }
            });
        }

        @Override
        public final String getMethodName() {
            return "setAppLockedVerifying";
        }
    }

    /**
     * Reports only user 0 as running.
     */
    private static final class IsUserRunningHook extends NamedMethodHook {
        @Override
        public final Object invoke(Object receiver, Method method, Object... args) {
            // The answer is computed here and the real method is never invoked. For example,
            // args[0] of 10 gives false and 0 gives true. args[0] must be an Integer for the cast
            // to unbox.
            final int systemUserId = 0;
            return (int) args[0] == systemUserId;
        }

        @Override
        public final String getMethodName() {
            return "isUserRunning";
        }
    }
}
