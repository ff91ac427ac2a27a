/*
 * Keeps one extension component for the whole process and returns its registry. The volatile field
 * and the second null check inside the class lock mean that concurrent first callers create just
 * one AppComponentImpl, and later calls skip the lock. initialize hands the registry's initializer
 * the context and a new, empty Bundle.
 */
package com.seltatra.hider.component;

import android.content.Context;
import android.os.Bundle;

import com.seltatra.extension.api.ExtensionRegistry;
import com.seltatra.extension.extra.ExtraExtensionModule;
import com.seltatra.extension.main.MainExtensionModule;

import javax.inject.Singleton;

/**
 * Lazily builds the extension component and exposes its registry.
 */

public class ComponentHolder {
    @Singleton
    @dagger.Component(modules = {MainExtensionModule.class, ExtraExtensionModule.class})
    interface Component {
        @Singleton
        ExtensionRegistry provideExtensionRegistry();
    }
    private static volatile Component component;


    public static ExtensionRegistry getComponent() {
        if (component == null) {
            synchronized (ComponentHolder.class) {
                if (component == null) {
                    component = new AppComponentImpl((byte) 0);
                }
            }
        }
        return component.provideExtensionRegistry();
    }

    public static void initialize(Context context) {
        getComponent().getInitializer().initialize(context, new Bundle());
    }
}
