/*
 * Supplies the service name, binder-to-interface conversion and holder type that
 * ServiceHook.install uses to wrap the account manager service in an AccountInterfaceHolder.
 */
package com.seltatra.gaia.client.hook.service.account;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.support.annotation.Nullable;

import com.seltatra.gaia.client.hook.proxy.InterfaceHolder;
import com.seltatra.gaia.client.hook.proxy.ServiceHook;
import com.seltatra.gaia.naked.metadata.android.accounts.IAccountManagerCAG;

/**
 * Hook for service 'account'
 */
public final class AccountServiceHook extends ServiceHook {

    /**
     * This is the name install looks up and then registers again with the proxy binder.
     */
    private static final String SERVICE_NAME = Context.ACCOUNT_SERVICE;

    @Override
    @Nullable
    protected final IInterface asInterface(@Nullable IBinder baseBinder) {
        // A null binder means the lookup found nothing. Returning null leads install to build no
        // holder and no proxy, so registerService reports false.
        if (baseBinder == null) {
            return null;
        }
        return (IInterface) IAccountManagerCAG.G.Stub.asInterface().call(baseBinder);
    }

    @Override
    @Nullable
    protected final InterfaceHolder<IInterface> createHolder(@Nullable IInterface inf) {
        if (inf == null) {
            return null;
        }
        return new AccountInterfaceHolder(inf);
    }

    @Override
    protected final String serviceName() {
        return SERVICE_NAME;
    }
}
