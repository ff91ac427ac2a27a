package com.seltatra.gaia.os;

import java.io.File;

/**
 * android.util.AtomicFile: writes go to a new file that replaces the base file on finishWrite,
 * and a backup guards the old content until then.
 */
public class AtomicFile extends android.util.AtomicFile {

    public AtomicFile(File baseName) {
        super(baseName);
    }
}
