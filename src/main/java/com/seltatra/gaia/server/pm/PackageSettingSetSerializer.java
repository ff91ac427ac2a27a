/*
 * Persists the set of package settings to the package settings file through PersistenceLayer. Each
 * write puts a char-array magic header, then a count, then each entry's parcel form. Reads parse
 * entries with the version field, which starts at 14 and becomes the file's version once
 * onVersionConflict runs. Reset deletes the file and clears package data.
 */
package com.seltatra.gaia.server.pm;

import android.os.Parcel;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.PersistenceLayer;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.UserDirs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class PackageSettingSetSerializer extends PersistenceLayer {
    private static final String TAG = TagUtils.getTag(PackageSettingSetSerializer.class);
    /**
     * Reported as the current format version, and the version used for reading until a conflict
     * replaces it.
     */
    private static final int DEFAULT_VERSION = 14;
    private static final char[] MAGIC_HEADER = new char[]{'v', 'p', 'k', 'g'};

    // Version used to read entries; set to the file's version on a conflict
    private int version = DEFAULT_VERSION;

    PackageSettingSetSerializer() {
        super(UserDirs.getPackageSettingsFile());
    }

    private static void writeSet(Set<PackageSettingG> reqSet, Parcel out) {
        out.writeInt(reqSet.size());
        for (PackageSettingG pkg : reqSet) {
            pkg.writeToParcel(out, 0);
        }
    }

    private Set<PackageSettingG> readSet(Parcel in) {
        int size = in.readInt();
        Set<PackageSettingG> set = new HashSet<>();
        while (size-- > 0) {
            set.add(PackageSettingG.CREATOR.createFromParcel(in, version));
        }
        return set;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void writeEntries(final Object entries, final Parcel data) {
        // The caller must pass a Set of PackageSettingG, or the cast throws ClassCastException.
        Set<PackageSettingG> set = (Set<PackageSettingG>) entries;
        data.writeInt(set.size());

        for (PackageSettingG ps : set) {
            ps.writeToParcel(data, 0);
        }
    }

    @Override
    public final Object readEntries(final Parcel data) {
        int size = data.readInt();

        final Set<PackageSettingG> set = new HashSet<>();

        // Runs once per counted entry, so a stored count of 2 reads two entries. A zero or
        // negative count gives an empty set.
        while (size-- > 0) {
            set.add(PackageSettingG.CREATOR.createFromParcel(data, version));
        }

        return set;
    }

    @Override
    public final void writeHeader(Parcel data) {
        data.writeCharArray(MAGIC_HEADER);
    }

    @Override
    public final boolean checkHeader(Parcel data) {
        // Reads back the length-prefixed array that writeHeader wrote; any difference in length or
        // characters returns false.
        return Arrays.equals(data.createCharArray(), MAGIC_HEADER);
    }

    @Override
    public final void reset() {
        getPersistenceFile().delete();

        UserDirs.resetPackageData();
    }

    @Override
    public final int getCurrentVersion() {
        return DEFAULT_VERSION;
    }

    public final int getVersion() {
        return version;
    }

    @Override
    public final boolean onVersionConflict(int oldVersion, int newVersion) {
        Logger.log(TAG, "onVersionConflict fileVersion:", oldVersion, " currentVersion:", newVersion);

        // Later readEntries calls decode entries in the file's older layout rather than the
        // current one.
        version = oldVersion;

        return true;
    }
}
