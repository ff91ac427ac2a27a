/*
 * Keeps the registry of virtual users as a sparse map from user id to UserInfoG, stored on disk as
 * one userlist.xml index of ids plus one <id>.xml record per user, both written through
 * AtomicFile. The singleton is built in the static block and wrapped by GaiaServiceWrapper with
 * initializeUsers as its initializer; the user-facing methods call ensureInitialized before
 * touching state. One ReentrantReadWriteLock guards the map, the active-id cache, the guest flag,
 * the set of ids being removed and the counters: queries take the read lock and changes take the
 * write lock. Removing a user marks it partial, kills its processes and sends an ordered broadcast
 * whose UserRemovedReceiver later deletes the records on a background thread. A nested
 * MirrorRunnable creates or deletes the per-package data folders for a list of users.
 */
package com.seltatra.gaia.server.pm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.Xml;

import com.seltatra.commons.utils.ArrayUtils;
import com.seltatra.commons.utils.BitmapFileUtils;
import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.exception.GaiaMirrorRunnableException;
import com.seltatra.gaia.helper.compat.bit32bit64.MirrorRunnable;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.FastXmlSerializer;
import com.seltatra.gaia.helper.utils.FileUtils2;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.AtomicFile;
import com.seltatra.gaia.os.GaiaUserHandle;
import com.seltatra.gaia.os.UserDirs;
import com.seltatra.gaia.os.UserInfoG;
import com.seltatra.gaia.os.UserLimits;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.ServiceBinder;
import com.seltatra.gaia.server.ServiceStubs;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.am.RunningData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GaiaUserManagerService extends ServiceStubs.UserManagerStub {
    /**
     * Package-visible so UserRemovedReceiver logs under the same tag.
     */
    static final String logTag = TagUtils.getTag(GaiaUserManagerService.class);

    /**
     * Resolved against UserDirs.getRootDir() in initializeUsers, giving system/users under that
     * root on a '/'-separated file system.
     */
    private static final String usersDirName = "system" + File.separator + "users";

    private static final String userListFileName = "userlist.xml";
    private static final String photoFileName = "photo.png";
    private static final String adminName = "Admin";

    private static final int latestUserVersion = 1;
    /**
     * Only quoted in the warning logged when the upgrade step leaves the version at 0 or below.
     */
    private static final int upgradeTargetVersion = 1;

    // Creation times at or before this instant are stored as 0
    private static final long minValidCreationTime = 946080000000L;
    /**
     * These attribute names, like the tag names below, are shared by the writers and readers;
     * attrName is also used as the child element holding the user's name, so renaming any of them
     * stops existing files from reading back.
     */
    private static final String attrName = "name";
    private static final String attrFlags = "flags";
    private static final String attrIcon = "icon";
    private static final String attrId = "id";
    private static final String attrCreated = "created";

    private static final String attrLastLoggedIn = "lastLoggedIn";
    /**
     * Guards every mutable field below; being reentrant lets setGuestEnabled call removeUser and
     * createUser, which lock again, while it already holds the write lock.
     */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Holds every known user, partial ones included; SparseArray keeps keys in ascending order, so
     * index 0 is the lowest id, normally the admin 0.
     */
    private SparseArray<UserInfoG> users = new SparseArray<>();
    /**
     * Cache of non-partial ids, replaced by a fresh array in updateActiveUserIds; getActiveUserIds
     * hands out this array itself, so callers keep an old snapshot after a rebuild.
     */
    private int[] activeUserIds;
    private boolean hasGuest;

    /**
     * Ids whose removal has started but whose records the receiver has not yet deleted;
     * getNextAvailableUserId skips them so their id is not handed out while old files remain, and
     * findUserInfo still returns them although they are partial.
     */
    private HashSet<Integer> removingUserIds = new HashSet<>();
    private File usersDir;
    private File userListFile;

    /**
     * Persisted in userlist.xml; createUser takes the current value as the new user's serial and
     * then advances it.
     */
    private int nextSerialNumber;
    /**
     * Kept only in memory, so it starts from 1 again on every start; getNextAvailableUserId scans
     * upward from here past ids in use.
     */
    private int nextUserId = 1;
    /**
     * Read from the version attribute of userlist.xml; a value of 0 or below triggers the one
     * upgrade step at load.
     */
    private int userVersion = 0;

    private static final String attrSerialNumber = "serialNumber";
    private static final String attrNextSerialNumber = "nextSerialNumber";
    private static final String attrPartial = "partial";
    private static final String attrVersion = "version";
    private static final String tagUsers = "users";
    private static final String tagUser = "user";
    /**
     * Assigned in the static block at the end, once INSTANCE exists.
     */
    private static final GaiaServiceWrapper userService;

    private GaiaUserManagerService() {
    }

    public static GaiaUserManagerService getInstance() {
        return INSTANCE;
    }

    public static ServiceBinder getUserService() {
        return userService;
    }

    /**
     * Delegates to the wrapper built in the static block, which holds initializeUsers as its
     * initializer.
     */
    private static void ensureInitialized() {
        userService.ensureInitialized();
    }

    /**
     * Runs entirely under the write lock: creates the users directory, loads the list and each
     * listed user, and falls back to a lone default admin when the list file is absent, has no
     * start tag, or fails to read or parse; afterwards it deletes users still marked partial.
     */
    private void initializeUsers() throws IOException {
        lock.writeLock().lock();
        try {
            GFile dir = new GFile(UserDirs.getRootDir(), usersDirName);
            FileUtils2.mkdirs(dir, -1);
            usersDir = dir;
            userListFile = new GFile(usersDir,
                    userListFileName);

            FileUtils2.prepareDir(usersDir);

            // Cleared here and set again for each guest read below, so a list without guests ends
            // with it false.
            hasGuest = false;
            if (!userListFile.exists()) {
                // Create default
                createDefaultAdmin();
            } else {
                FileInputStream fis = null;
                AtomicFile userListFileA = new AtomicFile(userListFile);
                try {
                    fis = userListFileA.openRead();
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(fis, null);
                    int type;
                    // Skips to the first start tag; an empty file reaches END_DOCUMENT instead and
                    // takes the default-admin branch.
                    while ((type = parser.next()) != XmlPullParser.START_TAG
                            && type != XmlPullParser.END_DOCUMENT) {
                    }
                    if (type != XmlPullParser.START_TAG) {
                        Logger.error(logTag, "unable to read user list");
                        // Em... that's not good. We'll be nice and make an admin.
                        createDefaultAdmin();
                    } else {
                        // A sentinel of -1 makes the first loaded user set the counter when the
                        // nextSerialNumber attribute is absent.
                        nextSerialNumber = -1;
                        // If the root is not <users> the counters are not read, but the loop below
                        // still picks up any <user> tags.
                        if (parser.getName().equals(tagUsers)) {
                            String nextSerialNumberValue = parser.getAttributeValue(null,
                                    attrNextSerialNumber);
                            if (nextSerialNumberValue != null) {
                                // A non-numeric value throws NumberFormatException, which the
                                // catch below does not cover, so it leaves this method after the
                                // finally blocks release the stream and the lock.
                                nextSerialNumber = Integer.parseInt(nextSerialNumberValue);
                            }
                            String versionNumberValue = parser.getAttributeValue(null, attrVersion);
                            if (versionNumberValue != null) {
                                userVersion = Integer.parseInt(versionNumberValue);
                            }
                        }
                        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                            if (type == XmlPullParser.START_TAG) {
                                String name = parser.getName();
                                if (name.equals(tagUser)) {
                                    String id = parser.getAttributeValue(null, attrId);
                                    // readUserInfo returns null for a record that cannot be
                                    // opened, parsed or matched to this id, and such users are
                                    // left out of the map.
                                    UserInfoG user = readUserInfo(Integer.parseInt(id));
                                    if (user != null) {
                                        users.put(user.id, user);
                                        if (user.isGuest()) {
                                            hasGuest = true;
                                        }
                                        // Keeps the counter above every loaded id: with
                                        // nextSerialNumber="3" and users 0 and 5, user 0 leaves it
                                        // at 3, then user 5 raises it to 6.
                                        if (nextSerialNumber < 0 || nextSerialNumber <= user.id) {
                                            nextSerialNumber = user.id + 1;
                                        }
                                    }
                                }
                            }
                        }
                        // Rebuilt before the upgrade so the cache reflects the loaded map even if
                        // the upgrade step fails.
                        updateActiveUserIds();
                        // Attempt to perform the upgrade step
                        int userVersion = this.userVersion;
                        // Version 0 or below marks a list from before the upgrade; its single step
                        // renames user 0 from "Primary" to the admin name and rewrites that user's
                        // record.
                        if (userVersion <= 0) {
                            // Rename the legacy primary user
                            UserInfoG user = users.get(0);
                            if ("Primary".equals(user.name)) {
                                user.name = adminName;
                                saveUserInfo(user);
                            }
                            userVersion = 1;
                        }
                        if (userVersion <= 0) {
                            Logger.warn(logTag, "User version " + this.userVersion +
                                    " didn't upgrade as expected to " + upgradeTargetVersion);
                        } else {
                            // Success
                            this.userVersion = userVersion;
                            // The list is rewritten on every successful load, even when the stored
                            // version was already current.
                            saveUserList();
                        }
                    }
                } catch (IOException | XmlPullParserException e) {
                    // A read or parse failure discards anything loaded so far: createDefaultAdmin
                    // clears the map and overwrites the list and admin record.
                    createDefaultAdmin();
                } finally {
                    FileUtils2.closeQuietly(fis);
                }
            }

            // Remove partial users
            ArrayList<UserInfoG> partialUsers = new ArrayList<>();
            for (int i = 0; i < users.size(); i++) {
                UserInfoG userInfo = users.valueAt(i);
                // Skips index 0, the lowest id in the sorted map, so the first user is never
                // dropped here even when partial.
                if (userInfo.partial && i != 0) {
                    partialUsers.add(userInfo);
                }
            }
            for (int i = 0; i < partialUsers.size(); i++) {
                UserInfoG userInfo = partialUsers.get(i);
                Logger.warn(logTag, "removing partially created user #" + userInfo.id + " (name=" + userInfo.name + ")");
                // Called directly rather than through deleteUserWithLock because this method
                // already holds the write lock.
                deleteUser(userInfo.id);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The record lives beside the per-user folders, e.g. users/3.xml for user 3.
     */
    private File getUserFile(int userId) {
        return new File(usersDir, userId + ".xml");
    }

    /**
     * The photo sits inside a folder named by the id, e.g. users/3/photo.png, next to the record
     * users/3.xml.
     */
    private File getUserPhotoFile(int userId) {
        return new File(usersDir, userId + File.separator + photoFileName);
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
    }

    /**
     * Static and lock-free; createUser calls it only after finishCreateUser succeeded, passing the
     * new id as the user_handle extra to all virtual users.
     */
    private static void broadcastUserAdded(final int userId) {
        Intent userInitIntent = new Intent("com.app.hider.master.dual.app_GaiaProtected_android.intent.action.USER_ADDED");
        userInitIntent.putExtra("android.intent.extra.user_handle", userId);
        GuestActivityManager.getInstance().broadcastIntent(userInitIntent, GaiaUserHandle.VUSER_ALL);
    }

    /**
     * Sends the same ordered removal broadcast as finishRemoveUser, with a UserRemovedReceiver for
     * this id as the final receiver that deletes the records.
     */
    private void broadcastUserRemoved(int userId) {
        Intent removedIntent = new Intent("com.app.hider.master.dual.app_GaiaProtected_android.intent.action.USER_REMOVED");
        removedIntent.putExtra("android.intent.extra.user_handle", userId);
        GuestActivityManager.getInstance().sendOrderedBroadcast(removedIntent, GaiaUserHandle.VUSER_ALL,
                new UserRemovedReceiver(this, userId));
    }

    /**
     * FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at run time, and the
     * intent goes to the changed user only; callers send it after releasing the lock.
     */
    private static void broadcastUserChanged(final int userId) {
        Intent changedIntent = new Intent("android.intent.action.USER_CHANGED");
        changedIntent.putExtra("android.intent.extra.user_handle", userId);
        changedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        GuestActivityManager.getInstance().sendBroadcastAsUser(changedIntent, userId);
    }

    /**
     * Always returns true once the broadcast is queued; the user's map entry, records and
     * directory stay until UserRemovedReceiver runs deleteUserWithLock.
     */
    private boolean finishRemoveUser(int userId) {
        Logger.debug(logTag, "finishRemoveUser " + userId);
        // The user's data is deleted once the broadcast has been delivered
        Intent removedIntent = new Intent("com.app.hider.master.dual.app_GaiaProtected_android.intent.action.USER_REMOVED");
        removedIntent.putExtra("android.intent.extra.user_handle", userId);
        GuestActivityManager.getInstance().sendOrderedBroadcast(removedIntent, GaiaUserHandle.VUSER_ALL,
                new UserRemovedReceiver(this, userId));
        return true;
    }

    /**
     * Skips partial users, and with excludeDying also skips ids in removingUserIds; the list is
     * new but holds the same UserInfoG objects as the map, so changing an element changes stored
     * state.
     */
    @Override
    public final List<UserInfoG> getUsers(boolean excludeDying) {
        ensureInitialized();
        lock.readLock().lock();
        try {
            final List<UserInfoG> users = new ArrayList<>(this.users.size());
            for (int i = 0; i < this.users.size(); i++) {
                final UserInfoG ui = this.users.valueAt(i);
                if (ui.partial) {
                    continue;
                }
                if (excludeDying && removingUserIds.contains(ui.id)) {
                    continue;
                }
                users.add(ui);
            }
            return users;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final synchronized UserInfoG getUserInfo(int userId) {
        ensureInitialized();
        lock.readLock().lock();
        try {
            return findUserInfo(userId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Caller must hold the lock; a partial user is hidden unless its removal is in progress, so a
     * user being removed is still returned while one half-created is not.
     */
    private UserInfoG findUserInfo(int userId) {
        final UserInfoG ui = users.get(userId);
        if (ui != null && ui.partial && !removingUserIds.contains(userId)) {
            Logger.warn(logTag, "getUserInfo: unknown user #" + userId);
            return null;
        }
        return ui;
    }

    @Override
    public final boolean hasUser(int userId) {
        ensureInitialized();
        lock.readLock().lock();
        try {
            return isActiveUser(userId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Reads the cache, which removeUser does not rebuild, so a user being removed still counts as
     * active until deleteUser rebuilds the cache.
     */
    private boolean isActiveUser(int resolvedUserId) {
        return ArrayUtils.contains(activeUserIds, resolvedUserId);
    }

    /**
     * Scans active ids in ascending order and returns the first whose serial matches, or -10000
     * when none does.
     */
    @Override
    public final int getUserIdForSerialNumber(int userSerialNumber) {
        ensureInitialized();
        lock.readLock().lock();
        try {
            for (int userId : activeUserIds) {
                if (findUserInfo(userId).serialNumber == userSerialNumber) {
                    return userId;
                }
            }
            return -10000;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final int getSerialNumberForUser(int userId) {
        ensureInitialized();
        lock.readLock().lock();
        try {
            // Inactive or unknown ids give -1 instead of a serial.
            if (!isActiveUser(userId)) {
                return -1;
            }
            return findUserInfo(userId).serialNumber;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Decodes the stored file on every call; BitmapFactory.decodeFile returns null when the file
     * is missing or cannot be decoded.
     */
    @Override
    public final Bitmap getUserIcon(int userId) {
        ensureInitialized();
        lock.readLock().lock();
        try {
            final UserInfoG ui = this.users.get(userId);
            if (ui == null || ui.partial) {
                Logger.warn(logTag, "getUserIcon: unknown user #" + userId);
                return null;
            }
            if (ui.iconPath == null) {
                return null;
            }
            return BitmapFactory.decodeFile(ui.iconPath);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public final void setUserName(int userId, String name) {
        ensureInitialized();
        boolean changed = false;
        lock.writeLock().lock();
        try {
            final UserInfoG ui = users.get(userId);
            if (ui == null || ui.partial) {
                Logger.warn(logTag, "setUserName: unknown user #" + userId);
                return;
            }
            // A null name or one equal to the current name changes nothing and sends no broadcast.
            if (name != null && !name.equals(ui.name)) {
                ui.name = name;
                saveUserInfo(ui);
                changed = true;
            }
        } finally {
            lock.writeLock().unlock();
        }
        // Sent only after the write lock is released, and only when the name actually changed.
        if (changed) {
            broadcastUserChanged(userId);
        }
    }

    @Override
    public final void setUserIcon(int userId, Bitmap bitmap) {
        ensureInitialized();
        lock.writeLock().lock();
        try {
            UserInfoG ui = users.get(userId);
            if (ui == null || ui.partial) {
                Logger.warn(logTag, "setUserIcon: unknown user #" + userId);
                return;
            }
            // saveUserIcon updates iconPath only when the image was written, yet the record is
            // saved and the change broadcast either way.
            saveUserIcon(ui, bitmap);
            saveUserInfo(ui);
        } finally {
            lock.writeLock().unlock();
        }
        broadcastUserChanged(userId);
    }

    /**
     * Returns null when the user limit is reached or the user directory cannot be made; otherwise
     * returns the stored, now complete UserInfoG and announces it.
     */
    @Override
    public final UserInfoG createUser(String name, int flags) {
        ensureInitialized();
        lock.writeLock().lock();
        try {
            if (isUserLimitReached()) {
                return null;
            }
            long now = System.currentTimeMillis();
            // The id is taken before creation can fail, and nextUserId has already moved past it
            // by then.
            final int userId = getNextAvailableUserId();
            UserInfoG userInfo = new UserInfoG(userId, name, null, flags);
            // The serial is taken before creation and given back below on failure, so a failed
            // create consumes no serial number.
            userInfo.serialNumber = nextSerialNumber++;
            userInfo.creationTime = now > minValidCreationTime ? now : 0;
            if (finishCreateUser(userInfo)) {
                broadcastUserAdded(userInfo.id);
            } else {
                // The entry finishCreateUser put in the map stays there as partial and is still
                // listed in userlist.xml.
                nextSerialNumber--;
                userInfo = null;
            }
            return userInfo;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Stores the new user and creates its directory.
     * @param user user object of the new user
     * @return false if the user directory could not be created
     */
    private boolean finishCreateUser(UserInfoG user) {
        // The map entry starts partial, so lookups and the active cache ignore it until creation
        // completes.
        user.partial = true;
        users.put(user.id, user);
        saveUserList();
        File userDir = UserDirs.getUserDir(user.id);
        try {
            FileUtils2.mkdirs(userDir, -1);
        } catch (IOException e) {
            Logger.error(logTag, e);
            return false;
        }
        // Writing the record once as partial and again as complete means a stop between the two
        // writes leaves a partial record, which the next initializeUsers deletes.
        saveUserInfo(user);
        user.partial = false;
        saveUserInfo(user);
        // Rebuilt only after partial is cleared, so the new id appears among the active ids.
        updateActiveUserIds();
        return true;
    }

    @Override
    public final boolean removeUser(final int userId) {
        ensureInitialized();
        lock.writeLock().lock();
        try {
            UserInfoG userInfo = users.get(userId);
            if (userId == 0 || userInfo == null) return false;
            PackageRegistry.get().onUserRemoving(userId);
            // Remember the user being removed and mark it partial until its data is gone.
            removingUserIds.add(userId);
            // The partial flag is saved so that a restart before the receiver runs lets
            // initializeUsers delete this user.
            userInfo.partial = true;
            saveUserInfo(userInfo);
            if (userInfo.isGuest()) {
                hasGuest = false;
            }

            // Remove the user's vuser processes.
            Logger.debug(logTag, "stop user " + userId);
            List<ProcessRecordG> procs = RunningData.getInstance().getProcessList(true);
            for (ProcessRecordG proc : procs) {
                // Only live processes whose vuserId matches are killed; other users' processes are
                // untouched.
                if (proc.vuserId == userId && proc.isAlive()) {
                    Logger.debugFormat(logTag, "kill process with uid(%d) pid(%d)", proc.uid, proc.pid);
                    GProcessSupervisorProvider.killProcessRecord(proc);
                }
            }
            return finishRemoveUser(userId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Performs removeUser's steps without the package registry notice or the guest-flag update and
     * takes no lock, so the caller must already hold the write lock.
     */
    private boolean removeUserLocked(final int userId) {
        UserInfoG userInfo = users.get(userId);
        if (userId == 0 || userInfo == null) return false;
        // Remember the user being removed and mark it partial until its data is gone.
        removingUserIds.add(userId);
        userInfo.partial = true;
        saveUserInfo(userInfo);

        // Remove the user's vuser processes.
        Logger.debug(logTag, "stop user " + userId);
        List<ProcessRecordG> procs = RunningData.getInstance().getProcessList(true);
        for (ProcessRecordG proc : procs) {
            if (proc.vuserId == userId && proc.isAlive()) {
                Logger.debugFormat(logTag, "kill process with uid(%d) pid(%d)", proc.uid, proc.pid);
                GProcessSupervisorProvider.killProcessRecord(proc);
            }
        }
        Logger.debug(logTag, "finishRemoveUser " + userId);
        // The user's data is deleted once the broadcast has been delivered
        Intent removedIntent = new Intent("com.app.hider.master.dual.app_GaiaProtected_android.intent.action.USER_REMOVED");
        removedIntent.putExtra("android.intent.extra.user_handle", userId);
        GuestActivityManager.getInstance().sendOrderedBroadcast(removedIntent, GaiaUserHandle.VUSER_ALL,
                new UserRemovedReceiver(this, userId));
        return true;
    }

    /**
     * Entry point for UserRemovedReceiver, which calls it from a background executor thread
     * without holding the lock.
     */
    void deleteUserWithLock(final int userId) {
        lock.writeLock().lock();
        try {
            deleteUser(userId);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold the write lock; the id leaves both the map and removingUserIds, after which
     * getNextAvailableUserId can hand it out again once its scan reaches it, e.g. after a restart
     * resets nextUserId to 1.
     */
    final void deleteUser(int userId) {
        users.remove(userId);
        removingUserIds.remove(userId);
        new AtomicFile(getUserFile(userId)).delete();
        saveUserList();
        updateActiveUserIds();
        FileUtils2.deleteRecursively(UserDirs.getUserDir(userId));
    }

    @Override
    public final boolean hasGuestUser() {
        ensureInitialized();
        lock.readLock().lock();
        try {
            return hasGuest;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Acts only when the flag changes: disabling removes the first complete guest found, enabling
     * returns early if one exists and otherwise creates one; if createUser returns null at the
     * user limit, the flag stays true with no guest.
     */
    @Override
    public final void setGuestEnabled(boolean enable) {
        ensureInitialized();
        lock.writeLock().lock();
        try {
            if (hasGuest != enable) {
                hasGuest = enable;
                for (int i = 0; i < users.size(); i++) {
                    UserInfoG userInfo = users.valueAt(i);
                    if (!userInfo.partial && userInfo.isGuest()) {

                        if (!enable) {
                            removeUser(userInfo.id);
                        }
                        // Returning from inside try still runs the finally block, so the write
                        // lock is released.
                        return;
                    }
                }
                if (enable) {
                    createUser("Guest", UserInfoG.FLAG_GUEST);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Returns the cached array itself, not a copy, so callers must not write into it.
     */
    public final int[] getActiveUserIds() {
        ensureInitialized();
        lock.readLock().lock();
        try {
            return activeUserIds;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Counts, then fills, in ascending key order: users 0 complete, 2 partial and 5 complete give
     * [0, 5].
     */
    private void updateActiveUserIds() {
        int activeUserCount = 0;
        for (int i = 0; i < users.size(); i++) {
            UserInfoG ui = users.valueAt(i);
            if (!ui.partial) {
                activeUserCount++;
            }
        }
        int[] activeUserIds = new int[activeUserCount];
        int j = 0;
        for (int i = 0; i < users.size(); i++) {
            UserInfoG ui = users.valueAt(i);
            if (!ui.partial) {
                activeUserIds[j++] = users.keyAt(i);
            }
        }
        this.activeUserIds = activeUserIds;
    }

    /**
     * Counts every map entry, partial and being removed included: with a maximum of 3 and users 0,
     * 1 and a removing 2, no user can be created.
     */
    private boolean isUserLimitReached() {
        return users.size() >= UserLimits.getMaxUsers();
    }

    /**
     * Scans upward from nextUserId for an id neither in the map nor being removed: with nextUserId
     * 1, users 0, 1, 2 and 3 being removed, it returns 4 and sets nextUserId to 5.
     */
    private int getNextAvailableUserId() {
        int i = nextUserId;
        while (i < Integer.MAX_VALUE) {
            if (users.indexOfKey(i) < 0 && !removingUserIds.contains(i)) {
                break;
            }
            i++;
        }
        nextUserId = i + 1;
        return i;
    }

    /**
     * Performs the same loading and upgrade as initializeUsers but without creating the directory,
     * taking the lock or dropping partial users, so usersDir and userListFile must already be set
     * and the caller must hold the write lock.
     */
    private void readUserList() {
        hasGuest = false;
        if (!userListFile.exists()) {
            createDefaultAdmin();
            return;
        }
        FileInputStream fis = null;
        AtomicFile userListFileA = new AtomicFile(userListFile);
        try {
            fis = userListFileA.openRead();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, null);
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
            }
            if (type != XmlPullParser.START_TAG) {
                Logger.error(logTag, "unable to read user list");
                createDefaultAdmin();// Em... that's not good. We'll be nice and make an admin.
                return;
            }
            nextSerialNumber = -1;
            if (parser.getName().equals(tagUsers)) {
                String nextSerialNumberValue = parser.getAttributeValue(null, attrNextSerialNumber);
                if (nextSerialNumberValue != null) {
                    nextSerialNumber = Integer.parseInt(nextSerialNumberValue);
                }
                String versionNumberValue = parser.getAttributeValue(null, attrVersion);
                if (versionNumberValue != null) {
                    userVersion = Integer.parseInt(versionNumberValue);
                }
            }
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals(tagUser)) {
                        String id = parser.getAttributeValue(null, attrId);
                        UserInfoG user = readUserInfo(Integer.parseInt(id));
                        if (user != null) {
                            users.put(user.id, user);
                            if (user.isGuest()) {
                                hasGuest = true;
                            }
                            if (nextSerialNumber < 0 || nextSerialNumber <= user.id) {
                                nextSerialNumber = user.id + 1;
                            }
                        }
                    }
                }
            }
            updateActiveUserIds();
            // Attempt to perform the upgrade step
            int userVersion = this.userVersion;
            if (userVersion <= 0) {
                // Rename the legacy primary user
                UserInfoG user = users.get(0);
                if ("Primary".equals(user.name)) {
                    user.name = adminName;
                    saveUserInfo(user);
                }
                userVersion = 1;
            }
            if (userVersion <= 0) {
                Logger.warn(logTag, "User version " + this.userVersion +
                        " didn't upgrade as expected to " + upgradeTargetVersion);
                // Leaves without saving the list, so the stored version is unchanged.
                return;
            }
            // Success
            this.userVersion = userVersion;
            saveUserList();
        } catch (IOException | XmlPullParserException e) {
            createDefaultAdmin();
        } finally {
            FileUtils2.closeQuietly(fis);
        }
    }

    /**
     * Reads users/<id>.xml; serial defaults to the id, flags and both times to 0, icon and name to
     * null, partial to false; returns null when there is no start tag, the stored id differs, or
     * reading or parsing fails.
     */
    private UserInfoG readUserInfo(int userId) {
        String name = null;
        String iconPath = null;
        long createdTime = 0;
        long lastLoggedInTime = 0;
        int serialNumber = userId;
        int flags = 0;
        boolean isPartial = false;
        FileInputStream fis = null;
        try {
            AtomicFile userFile = new AtomicFile(new File(usersDir, Integer.toString(userId)
                    + ".xml"));
            fis = userFile.openRead();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, null);
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG
                    && type != XmlPullParser.END_DOCUMENT) {
            }
            if (type != XmlPullParser.START_TAG) {
                Logger.error(logTag, "Unable to read user " + userId);
                return null;
            }
            // A root other than <user> returns the defaults with a null name.
            if (type == XmlPullParser.START_TAG && parser.getName().equals(tagUser)) {
                int storedId = getIntAttribute(parser, attrId, -1);
                // A missing or non-numeric id reads as -1, which never equals a file's id; 4.xml
                // holding id="7" is rejected the same way.
                if (storedId != userId) {
                    Logger.error(logTag, "User id does not match the file name");
                    return null;
                }
                serialNumber = getIntAttribute(parser, attrSerialNumber, userId);
                flags = getIntAttribute(parser, attrFlags, 0);
                iconPath = parser.getAttributeValue(null, attrIcon);
                createdTime = getLongAttribute(parser, attrCreated);
                lastLoggedInTime = getLongAttribute(parser, attrLastLoggedIn);
                String valueString = parser.getAttributeValue(null, attrPartial);
                if ("true".equals(valueString)) {
                    isPartial = true;
                }
                // Moves to the next start tag, which saveUserInfo writes as the name element.
                while ((type = parser.next()) != XmlPullParser.START_TAG
                        && type != XmlPullParser.END_DOCUMENT) {
                }
                if (type == XmlPullParser.START_TAG && parser.getName().equals(attrName)) {
                    // An empty <name/> yields no TEXT event, so the name stays null.
                    if (parser.next() == XmlPullParser.TEXT) {
                        name = parser.getText();
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            return null;
        } finally {
            FileUtils2.closeQuietly(fis);
        }
        UserInfoG userInfo = new UserInfoG(userId, name, iconPath, flags);
        userInfo.serialNumber = serialNumber;
        userInfo.creationTime = createdTime;
        userInfo.lastLoggedInTime = lastLoggedInTime;
        userInfo.partial = isPartial;
        return userInfo;
    }

    /**
     * The same upgrade step as in the loaders, on its own; it reads and writes shared state, so
     * the caller must hold the write lock.
     */
    private void upgradeUserVersion() {
        int userVersion = this.userVersion;
        if (userVersion <= 0) {
            // Rename the legacy primary user
            UserInfoG user = users.get(0);
            if ("Primary".equals(user.name)) {
                user.name = adminName;
                saveUserInfo(user);
            }
            userVersion = 1;
        }

        if (userVersion <= 0) {
            Logger.warn(logTag, "User version " + this.userVersion +
                    " didn't upgrade as expected to " + upgradeTargetVersion);
            return;
        }
        // Success
        this.userVersion = userVersion;
        saveUserList();
    }

    /**
     * Replaces the whole map with user 0 under the admin name and resets the serial counter to 1,
     * then writes the list and the admin record; hasGuest is left as the caller set it.
     */
    private void createDefaultAdmin() {
        UserInfoG adminUser = new UserInfoG(0, adminName, null, 19);
        users.clear();
        users.put(adminUser.id, adminUser);
        nextSerialNumber = 1;
        updateActiveUserIds();
        saveUserList();
        saveUserInfo(adminUser);
    }

    /**
     * Writes only the ids; each user's details live in its own record. Any exception, including
     * from startWrite, goes to failWrite and a log line, and the caller is not told, so memory and
     * disk can differ afterwards.
     */
    private void saveUserList() {
        AtomicFile userListFileA = new AtomicFile(userListFile);
        FileOutputStream fos = null;
        try {
            fos = userListFileA.startWrite();
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            final XmlSerializer serializer = new FastXmlSerializer();
            serializer.setOutput(bos, "utf-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag(null, tagUsers);
            // nextSerialNumber and version are written on every save, so the upgrade in initializeUsers does
            // not repeat after one successful save.
            serializer.attribute(null, attrNextSerialNumber, Integer.toString(nextSerialNumber));
            serializer.attribute(null, attrVersion, Integer.toString(userVersion));

            for (int i = 0; i < users.size(); i++) {
                UserInfoG user = users.valueAt(i);
                serializer.startTag(null, tagUser);
                serializer.attribute(null, attrId, Integer.toString(user.id));
                serializer.endTag(null, tagUser);
            }

            serializer.endTag(null, tagUsers);

            serializer.endDocument();
            userListFileA.finishWrite(fos);
        } catch (Exception e) {
            userListFileA.failWrite(fos);
            Logger.error(logTag, "Error writing user list");
        }
    }

    /**
     * Writes the attributes readUserInfo reads back; icon and partial are written only when set,
     * and readUserInfo treats their absence as null and false. Failures are logged and the caller
     * is not told.
     */
    private void saveUserInfo(UserInfoG userInfo) {
        AtomicFile userFile = new AtomicFile(getUserFile(userInfo.id));
        FileOutputStream fos = null;
        try {
            fos = userFile.startWrite();
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            final XmlSerializer serializer = new FastXmlSerializer();
            serializer.setOutput(bos, "utf-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, tagUser);
            serializer.attribute(null, attrId, Integer.toString(userInfo.id));
            serializer.attribute(null, attrSerialNumber, Integer.toString(userInfo.serialNumber));
            serializer.attribute(null, attrFlags, Integer.toString(userInfo.flags));
            serializer.attribute(null, attrCreated, Long.toString(userInfo.creationTime));
            serializer.attribute(null, attrLastLoggedIn, Long.toString(userInfo.lastLoggedInTime));
            if (userInfo.iconPath != null) {
                serializer.attribute(null, attrIcon, userInfo.iconPath);
            }
            if (userInfo.partial) {
                serializer.attribute(null, attrPartial, "true");
            }

            serializer.startTag(null, attrName);
            serializer.text(userInfo.name);
            serializer.endTag(null, attrName);

            serializer.endTag(null, tagUser);

            serializer.endDocument();
            userFile.finishWrite(fos);
        } catch (Exception e) {
            Logger.warn(logTag, "Error writing user info " + userInfo.id + ": " + e.getMessage(), e);
            userFile.failWrite(fos);
        }
    }

    /**
     * iconPath changes only when saveBitmap reports success, and it is absolute so getUserIcon can
     * decode it without knowing usersDir.
     */
    private void saveUserIcon(UserInfoG userInfo, Bitmap bitmap) {
        final File file = getUserPhotoFile(userInfo.id);
        if (BitmapFileUtils.saveBitmap(file, bitmap)) {
            userInfo.iconPath = file.getAbsolutePath();
        }
    }

    /**
     * Returns defaultValue both when the attribute is missing and when it does not parse, e.g.
     * "abc".
     */
    private static int getIntAttribute(XmlPullParser parser, String name, int defaultValue) {
        String valueString = parser.getAttributeValue(null, name);
        if (valueString == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(valueString);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Returns 0 both for a missing and for a non-numeric attribute, the same value the reader
     * starts from.
     */
    private static long getLongAttribute(XmlPullParser parser, String name) {
        String valueString = parser.getAttributeValue(null, name);
        if (valueString == null) {
            return 0L;
        }
        try {
            return Long.parseLong(valueString);
        } catch (NumberFormatException nfe) {
            return 0L;
        }
    }

    /**
     * Covers every virtual user the package setting reports.
     */
    private static void initPackageUserData(PackageSettingG ps) throws IOException {
        initPackageUserDataFor(ps, ps.getVuserIds());
    }

    /**
     * Passes the package name, the given ids and the package's isInstalledInMirror flag to
     * UserDataManager, which forwards the flag to MirrorRunnable.start.
     */
    static void initPackageUserDataFor(PackageSettingG ps, int[] vuserIds) throws IOException {
        UserDataManager.initUsersData(ps.packageName, vuserIds, ps.isInstalledInMirror());
    }

    static void cleanPackageUserData(PackageSettingG ps) {
        cleanPackageUserDataFor(ps, ps.getVuserIds());
    }

    /**
     * Same routing as initPackageUserDataFor, but deletes the folders and declares no checked
     * exception.
     */
    static void cleanPackageUserDataFor(PackageSettingG ps, int[] vuserIds) {
        UserDataManager.cleanUsersData(ps.packageName, vuserIds, ps.isInstalledInMirror());
    }

    private static void noOp() {
    }

    /**
     * Runs on the mirror side to create or delete per-user package data.
     */
    private static class UserDataManager
            extends MirrorRunnable {
        /**
         * These three fields travel through the Parcel so the mirror side knows what to do for
         * which package and users.
         */
        private String pkgName;
        private int[] vuserIds;
        private OpCode opCode;

        /**
         * Parcelable requires a public static CREATOR field to rebuild instances; it delegates to
         * the Parcel constructor below.
         */
        public static final Parcelable.Creator<UserDataManager> CREATOR
                = new Parcelable.Creator<UserDataManager>() {

            @Override
            public UserDataManager createFromParcel(Parcel in) {
                return new UserDataManager(in);
            }

            @Override
            public UserDataManager[] newArray(int size) {
                return new UserDataManager[size];
            }
        };

        /**
         * An IOException wrapped in GaiaMirrorRunnableException is unwrapped and rethrown so
         * callers see the declared type; any other cause is rethrown as the wrapper, which must be
         * unchecked because this method declares only IOException.
         */
        private static void initUsersData(String pkgName, int[] vuserIds, boolean isMirror) throws IOException {
            UserDataManager userDataManager = new UserDataManager();
            userDataManager.opCode = OpCode.INIT;
            userDataManager.vuserIds = vuserIds;
            userDataManager.pkgName = pkgName;
            try {
                userDataManager.start(isMirror);
            } catch (GaiaMirrorRunnableException e) {
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                throw e;
            }
        }

        /**
         * Creates the package's data, external and storage folders for each listed user; an empty
         * id array does nothing.
         */
        private void initOnMirror() throws IOException {
            for (int userId : vuserIds) {
                FileUtils2.mkdirs(UserDirs.userDataDir(userId, pkgName), -1);
                FileUtils2.mkdirs(UserDirs.getPackageExternalDir(userId, pkgName), -1);
                FileUtils2.mkdirs(UserDirs.getPackageStorageDir(userId, pkgName), -1);
            }
        }

        /**
         * Unlike initUsersData, nothing is translated here, so any exception from start reaches
         * the caller as is.
         */
        private static void cleanUsersData(String pkgName, int[] vuserIds, boolean isMirror) {
            UserDataManager userDataManager = new UserDataManager();
            userDataManager.opCode = OpCode.CLEAN;
            userDataManager.vuserIds = vuserIds;
            userDataManager.pkgName = pkgName;
            userDataManager.start(isMirror);
        }

        private void cleanOnMirror() {
            for (int userId : vuserIds) {
                FileUtils2.deleteRecursively(UserDirs.userDataDir(userId, pkgName));
                FileUtils2.deleteRecursively(UserDirs.getPackageExternalDir(userId, pkgName));
                FileUtils2.deleteRecursively(UserDirs.getPackageStorageDir(userId, pkgName));
            }
        }

        /**
         * Dispatches on the operation chosen by the static helper that built this instance; an
         * unknown code is only logged.
         */
        @Override
        protected void onMirrorRun() throws IOException {
            switch (opCode) {
                case INIT:
                    initOnMirror();
                    break;
                case CLEAN:
                    cleanOnMirror();
                    break;
                default:
                    Logger.error(logTag, "no opCode(" + opCode + ") support");
            }
        }

        private UserDataManager() {
            super();
        }

        /**
         * Reads fields in the exact order writeToParcel writes them: the superclass part, the
         * code's ordinal, the id count, the ids, then the package name; CLEAN for users [0, 3]
         * arrives as ints 1, 2, 0, 3 followed by the string.
         */
        private UserDataManager(Parcel in) {
            super(in);
            opCode = OpCode.values()[in.readInt()];
            vuserIds = new int[in.readInt()];
            for (int i = 0; i < vuserIds.length; i++) {
                vuserIds[i] = in.readInt();
            }
            pkgName = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The ordinal is sent, not the name, so both sides need the same constant order in
            // OpCode.
            dest.writeInt(opCode.ordinal());
            dest.writeInt(vuserIds.length);
            for (int userId : vuserIds) {
                dest.writeInt(userId);
            }
            dest.writeString(pkgName);
        }

        private enum OpCode {
            INIT,
            CLEAN
        }
    }

    /**
     * Static initializers run in textual order, so this instance exists before the static block
     * passes it to the wrapper.
     */
    private static final GaiaUserManagerService INSTANCE = new GaiaUserManagerService();

    static {
        // The lambda defers initializeUsers until the wrapper runs it; ensureInitialized relies on
        // that.
        userService = new GaiaServiceWrapper(Context.USER_SERVICE, INSTANCE, () -> INSTANCE.initializeUsers());
    }
}
