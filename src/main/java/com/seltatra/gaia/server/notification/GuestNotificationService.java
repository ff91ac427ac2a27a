package com.seltatra.gaia.server.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Binder;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.GaiaServiceWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps guest notifications onto the host's: every (user, package, id) gets its own host id and
 * every guest tag a host tag, so guests of different packages and users cannot collide.
 */
public final class GuestNotificationService extends Binder {

    private static final String LOG_TAG = TagUtils.getTag(GuestNotificationService.class);

    private static final GuestNotificationService INSTANCE = new GuestNotificationService();
    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper(Context.NOTIFICATION_SERVICE, INSTANCE,
            () -> {
            });

    private final Map<String, Integer> hostIds = new HashMap<>();
    private final Map<String, Notification> posted = new HashMap<>();
    private int nextId = 1;

    private GuestNotificationService() {
    }

    public static GuestNotificationService getInstance() {
        return INSTANCE;
    }

    public static GaiaServiceWrapper getServiceWrapper() {
        return SERVICE;
    }

    /** The host id for a guest notification id; the same guest notification always gets the same one. */
    public synchronized int dealNotificationId(int id, String packageName, String tag, int userId) {
        String key = userId + "|" + packageName + "|" + id;
        Integer hostId = hostIds.get(key);
        if (hostId == null) {
            hostId = nextId++;
            hostIds.put(key, hostId);
        }
        return hostId;
    }

    /** The host tag: the guest's package and user, and the guest tag when there is one. */
    public String dealNotificationTag(int notifyId, String packageName, String tag, int userId) {
        return packageName + "@" + userId + (tag == null ? "" : ":" + tag);
    }

    public synchronized void addNotification(int id, String tag, String packageName, int userId,
                                             Notification notification) {
        Logger.verbose(LOG_TAG, "addNotification id=%d tag=%s pkg=%s user=%d", id, tag, packageName, userId);
        posted.put(tag + "#" + id, notification);
    }
}
