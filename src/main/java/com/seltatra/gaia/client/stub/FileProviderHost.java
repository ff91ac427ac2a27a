/*
 * Offers guest apk files to the system package installer through content Uris under this host's
 * files authority. createInstallIntent builds a view intent whose Uri path is the apk's absolute
 * path, and the installer's later openFile call maps that path back to a file. A file in the
 * mirror or legacy storage is copied into the cache first. Reads are the only thing served: query
 * and insert return null, and delete and update return 0.
 */
package com.seltatra.gaia.client.stub;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands a guest apk to the system installer: the installer reads it through a content Uri of this
 * provider (not exported; the intent grants read access to the one Uri).
 */
public class FileProviderHost extends ContentProvider {
    private static final String LOG_TAG = TagUtils.getTag(FileProviderHost.class);
    private static final String AUTHORITY = TagUtils.HOST_PKG + ".gaia.files";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static Uri uriFor(File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    /** A PendingIntent that opens the system package installer for apk. */
    public static PendingIntent createInstallIntent(GFile apk) {
        Context context = ClientContext.get().getHostContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uriFor(apk), APK_MIME_TYPE);
        // The read grant lets the installer open this one Uri even though the provider itself is
        // not exported; NEW_TASK is needed because the start comes from the host context, not an
        // activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent (same action, data and type) instead
        // of creating another; FLAG_IMMUTABLE stops whoever sends it from filling in fields.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, because each openFile call builds its own file from the Uri.
        return true;
    }

    /**
     * A file in the mirror cannot be opened here, so it is first copied through the helper into
     * this app's cache.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        GFile file = new GFile(uri.getPath());
        if (file.isMirror() || file.isLegacy()) {
            // The copy keeps the source name and lands directly in the cache directory, so a later
            // copy with the same name replaces an earlier one.
            GFile copy = new GFile(getContext().getCacheDir(), file.getName());
            try {
                FileCompat.copyVia(Gaia32bit64bitProvider.MIRROR_URI, file, copy);
            } catch (IOException e) {
                Logger.error(LOG_TAG, "copy " + file + " from mirror failed", e);
                // The copy failure is rethrown as FileNotFoundException to fit openFile's
                // signature, so the caller sees it as a missing file.
                throw new FileNotFoundException(e.getMessage());
            }
            file = copy;
        }
        // The descriptor is always read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports the apk MIME type, the same type the install intent sets.
        return APK_MIME_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
