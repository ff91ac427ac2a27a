package com.seltatra.gaia.helper;

import android.os.Parcel;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps entries in a file as a marshalled Parcel: header, version, entries. Subclasses say how
 * each part is written and what to do with a file of another version.
 */
public abstract class PersistenceLayer {
    private static final String LOG_TAG = TagUtils.getTag(PersistenceLayer.class);

    private final File persistenceFile;

    protected PersistenceLayer(File persistenceFile) {
        this.persistenceFile = persistenceFile;
    }

    public final File getPersistenceFile() {
        return persistenceFile;
    }

    public abstract void writeHeader(Parcel data);

    public abstract boolean checkHeader(Parcel data);

    public abstract int getCurrentVersion();

    /** Returns whether a file of oldVersion can still be read. */
    public abstract boolean onVersionConflict(int oldVersion, int newVersion);

    public abstract void writeEntries(Object entries, Parcel data);

    public abstract Object readEntries(Parcel data);

    /** Called when the file cannot be used: its header is wrong or its version is refused. */
    public abstract void reset();

    /**
     * Returns the entries in the file, or null when there is no file, it cannot be read, or it
     * was reset.
     */
    public Object load() {
        if (!persistenceFile.exists()) {
            return null;
        }
        Parcel data = Parcel.obtain();
        try {
            byte[] bytes = new AtomicFile(persistenceFile).readFully();
            data.unmarshall(bytes, 0, bytes.length);
            data.setDataPosition(0);
            if (!checkHeader(data)) {
                Logger.warn(LOG_TAG, "bad header in %s", persistenceFile);
                reset();
                return null;
            }
            int fileVersion = data.readInt();
            if (fileVersion != getCurrentVersion()
                    && !onVersionConflict(fileVersion, getCurrentVersion())) {
                reset();
                return null;
            }
            return readEntries(data);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "load " + persistenceFile + " failed", e);
            return null;
        } finally {
            data.recycle();
        }
    }

    /** Writes header, current version and entries in place of the file. */
    public boolean save(Object entries) {
        Parcel data = Parcel.obtain();
        AtomicFile file = new AtomicFile(persistenceFile);
        FileOutputStream out = null;
        try {
            writeHeader(data);
            data.writeInt(getCurrentVersion());
            writeEntries(entries, data);
            File parent = persistenceFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            out = file.startWrite();
            out.write(data.marshall());
            file.finishWrite(out);
            return true;
        } catch (IOException e) {
            Logger.error(LOG_TAG, "save " + persistenceFile + " failed", e);
            if (out != null) {
                file.failWrite(out);
            }
            return false;
        } finally {
            data.recycle();
        }
    }
}
