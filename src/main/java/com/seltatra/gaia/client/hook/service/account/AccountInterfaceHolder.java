/*
 * Holder that AccountServiceHook creates around the account service interface, tagged with
 * AccountHookMethods through HookMethods.
 */
package com.seltatra.gaia.client.hook.service.account;

import android.os.IInterface;

import com.seltatra.gaia.client.hook.proxy.HookMethods;
import com.seltatra.gaia.client.hook.proxy.ServiceHolderBase;

/**
 * Holder for account service interface
 */
@HookMethods(value = AccountHookMethods.class)
public final class AccountInterfaceHolder extends ServiceHolderBase<IInterface> {

    public AccountInterfaceHolder(IInterface impl) {
        super(impl);
    }

    /**
     * Adds no hooks of its own here.
     */
    @Override
    protected final void addMethodProxies() {
        // currently nothing to do
    }
}
