package com.seltatra.gaia.client.hook.service.account;

/**
 * The method hooks of the account service, declared as nested MethodHook classes and added by the holder
 * that names this class in its HookMethods annotation. The source declares none yet.
 */
final class AccountHookMethods {

    private AccountHookMethods() {
    }
}
