/*
 * Turns an apk on disk into a PackageG by running the platform parser through PackageParserCompat2
 * and copying named fields of its result by reflection. parse reads the package-level fields, then
 * addComponents copies the info, metadata and intent filters of each entry in the four component
 * lists. A null result from the parser gives null, and any failure of the parser or of a field
 * read is thrown to the caller.
 */
package com.seltatra.gaia.server.pm;

import android.content.IntentFilter;
import android.content.pm.ComponentInfo;

import com.seltatra.gaia.naked.compat.android.content.pm.PackageParserCompat2;
import com.seltatra.gaia.remote.ApkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Reads a guest apk's manifest through the platform's package parser. */
public final class PackageParserG {

    private PackageParserG() {
    }

    public static PackageG parse(ApkInfo apkInfo) throws Exception {
        Object parsed = PackageParserCompat2.parsePackage(new File(apkInfo.apkPath), 0);
        if (parsed == null) {
            return null;
        }
        PackageG pkg = new PackageG();
        pkg.packageName = PackageParserCompat2.field(parsed, "packageName");
        // The split paths come from the ApkInfo, not from the parsed package.
        pkg.splitCodePaths = apkInfo.splitApk;
        pkg.mVersionName = PackageParserCompat2.field(parsed, "mVersionName");
        pkg.mVersionCode = PackageParserCompat2.<Integer>field(parsed, "mVersionCode");
        pkg.mVersionCodeMajor = PackageParserCompat2.<Integer>field(parsed, "mVersionCodeMajor");
        pkg.applicationInfo = PackageParserCompat2.field(parsed, "applicationInfo");
        pkg.usesLibraries = PackageParserCompat2.field(parsed, "usesLibraries");
        pkg.usesLibrariesOptional = PackageParserCompat2.field(parsed, "usesOptionalLibraries");
        pkg.usesStaticLibraries = PackageParserCompat2.field(parsed, "usesStaticLibraries");
        addComponents(PackageParserCompat2.field(parsed, "activities"), pkg.activities);
        addComponents(PackageParserCompat2.field(parsed, "receivers"), pkg.receivers);
        addComponents(PackageParserCompat2.field(parsed, "services"), pkg.services);
        addComponents(PackageParserCompat2.field(parsed, "providers"), pkg.providers);
        return pkg;
    }

    private static <T extends ComponentInfo> void addComponents(List<?> parsed, List<PackageG.Component<T>> out)
            throws ReflectiveOperationException {
        for (Object component : parsed) {
            T info = PackageParserCompat2.field(component, "info");
            // The component's metadata is set on its info, so code that holds only the info still
            // sees it.
            info.metaData = PackageParserCompat2.field(component, "metaData");
            List<? extends IntentFilter> intents = PackageParserCompat2.field(component, "intents");
            // The filters are placed in a new ArrayList of IntentFilter, which widens the parser's
            // element type to the one Component holds.
            out.add(new PackageG.Component<>(info, new ArrayList<IntentFilter>(intents)));
        }
    }
}
