package com.seltatra.gaia.client.hook.activity;

/**
 * The method hooks of the activity manager, declared as nested MethodHook classes and added by the holder
 * that names this class in its HookMethods annotation. The source declares none yet.
 */
final class ActivityManagerMethodProxies {

    private ActivityManagerMethodProxies() {
    }
}
