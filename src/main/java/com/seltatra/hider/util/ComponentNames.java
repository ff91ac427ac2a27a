package com.seltatra.hider.util;

/**
 * Names in the form of ItemInfo.getPackageNameInComponent(), the package of the component an item
 * starts: an app's own icon carries its package there, a dual shortcut its module id.
 */
public final class ComponentNames {
    public static String ofPackage(String pkg) {
        return pkg;
    }

    public static String ofModule(String moduleId) {
        return moduleId;
    }
}
