/*
 * Runs the whole install on its own thread. run creates a full-install session for packageName,
 * streams the base apk and then each split into it, registers a receiver for the session's status,
 * and commits with a broadcast PendingIntent aimed back at the host. The receiver and the
 * PendingIntent are tied together by ACTION_STATUS and the session id. Any IOException or
 * RuntimeException up to and including commit is logged, and the session, if one was created, is
 * abandoned.
 */
package com.seltatra.gaia.gserver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.helper.compat.bit32bit64.FileCompat;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.Gaia32bit64bitProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a guest app made of a base apk and splits on the device, through a PackageInstaller
 * session. The system asks the user to confirm; its confirmation screen is started from the
 * session's status broadcast.
 */
class UnhideGuestThread extends Thread {
    private static final String LOG_TAG = TagUtils.getTag(UnhideGuestThread.class);
    /**
     * The action is scoped to the host package. The status intent is made explicit with
     * setPackage, and the receiver is registered as not exported where the platform allows it.
     */
    private static final String ACTION_STATUS = TagUtils.HOST_PKG + ".action.UNHIDE_GUEST_STATUS";

    private final String packageName;
    private final String srcPath;
    /**
     * May be null when the app has no splits.
     */
    private final String[] splitSrcPaths;

    UnhideGuestThread(String packageName, String srcPath, String[] splitSrcPaths) {
        super("unhide-" + packageName);
        this.packageName = packageName;
        this.srcPath = srcPath;
        this.splitSrcPaths = splitSrcPaths;
    }

    @Override
    public void run() {
        final Context context = ClientContext.get().getHostContext();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        // Stays -1 if createSession throws, so the catch abandons only a session that was actually
        // created.
        int sessionId = -1;
        try {
            sessionId = installer.createSession(params);
            // Closing this Session object releases only this process's handle; the committed
            // session carries on.
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The base apk is written first, then the splits in array order. Each goes in
                // under its own file name.
                write(context, session, new GFile(srcPath));
                if (splitSrcPaths != null) {
                    for (String split : splitSrcPaths) {
                        write(context, session, new GFile(split));
                    }
                }
                // Registered before commit, so a status broadcast that arrives at once is not
                // missed.
                registerStatusReceiver(context, sessionId);
                Intent status = new Intent(ACTION_STATUS).setPackage(context.getPackageName());
                // The request code is the session id, so with FLAG_UPDATE_CURRENT each session
                // gets its own PendingIntent. FLAG_MUTABLE lets the installer fill in the session
                // id, status and confirmation-intent extras.
                PendingIntent sender = PendingIntent.getBroadcast(context, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(sender.getIntentSender());
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(LOG_TAG, "unhide " + packageName + " failed", e);
            // A value of -1 means createSession failed, so there is nothing to abandon.
            if (sessionId >= 0) {
                installer.abandonSession(sessionId);
            }
        }
    }

    /** Files in the mirror are copied through the helper into the cache first. */
    private static void write(Context context, PackageInstaller.Session session, GFile apk) throws IOException {
        // source starts as apk itself. The finally block deletes source only when it was replaced
        // by a cache copy, so an original file is never deleted.
        File source = apk;
        if (apk.isMirror() || apk.isLegacy()) {
            GFile copy = new GFile(context.getCacheDir(), "unhide-" + apk.getName());
            FileCompat.copyVia(Gaia32bit64bitProvider.MIRROR_URI, apk, copy);
            source = copy;
        }
        // openWrite is given the original file name (not the unhide- copy's name), offset 0 and
        // the full length.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = session.openWrite(apk.getName(), 0, source.length())) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // fsync flushes the written bytes to storage before the next file is written or the
            // session is committed.
            session.fsync(out);
        } finally {
            if (source != apk) {
                source.delete();
            }
        }
    }

    private void registerStatusReceiver(Context context, final int sessionId) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Every session uses the same action, so each receiver ignores broadcasts carrying
                // another session id. The default of -1 never matches a created session.
                if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) {
                    return;
                }
                // A missing status counts as failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // Pending user action is not final. The receiver starts the system's confirmation
                // activity and stays registered for the final status.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        // NEW_TASK is needed because the activity is started from a receiver
                        // context, not from an activity.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(confirm);
                    }
                    return;
                }
                Logger.infof(LOG_TAG, "unhide %s status %d: %s", packageName, status,
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                // Any other status is final, whether success or failure, so the status is logged
                // and the receiver unregisters itself.
                ctx.unregisterReceiver(this);
            }
        };
        // The flags overload of registerReceiver exists from API 26 (O). Earlier levels use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, new IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(ACTION_STATUS));
        }
    }
}
