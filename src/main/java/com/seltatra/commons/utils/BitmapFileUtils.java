package com.seltatra.commons.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap files.
 */
public final class BitmapFileUtils {

    private BitmapFileUtils() {
    }

    /**
     * Writes the bitmap as PNG, creating the parent folder first.
     *
     * @return false if the file could not be written
     */
    public static boolean saveBitmap(File file, Bitmap bitmap) {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
