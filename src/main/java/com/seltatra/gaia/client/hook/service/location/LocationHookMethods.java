package com.seltatra.gaia.client.hook.service.location;

/**
 * The method hooks of the location service, declared as nested MethodHook classes and added by the holder
 * that names this class in its HookMethods annotation. It declares none yet.
 */
final class LocationHookMethods {

    private LocationHookMethods() {
    }
}
