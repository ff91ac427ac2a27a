package com.seltatra.gaia.helper.utils;

import android.content.ComponentName;
import android.content.pm.ComponentInfo;

public final class ComponentUtils {

    private ComponentUtils() {
    }

    public static ComponentName toComponentName(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    public static boolean isSameComponent(ComponentName first, ComponentName second) {
        return first != null && first.equals(second);
    }

    /** Expands ".Name" and bare "Name" to a class in pkg, as the manifest parser does. */
    public static String getFullClassName(String pkg, String cls) {
        if (cls.startsWith(".")) {
            return pkg + cls;
        }
        if (cls.indexOf('.') < 0) {
            return pkg + "." + cls;
        }
        return cls;
    }

    /** The component's process, else the application's, else the package name. */
    public static String getProcessName(ComponentInfo info) {
        if (info.processName != null) {
            return info.processName;
        }
        if (info.applicationInfo != null && info.applicationInfo.processName != null) {
            return info.applicationInfo.processName;
        }
        return info.packageName;
    }
}
