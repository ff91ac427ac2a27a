/*
 * Tests the user manager singleton: creating users with increasing ids and serial numbers, the
 * broadcasts that follow, saving to files under the root's system/users directory, and reloading
 * them. Removal is also covered, along with the user limit and the guest-user toggle. Removal
 * completes after removeUser returns, so tests idle the main looper and then poll hasUser. Users
 * made for the limit test are removed afterwards so they don't count against later tests.
 */
package com.seltatra.gaia.server.pm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.seltatra.gaia.os.UserDirs;
import com.seltatra.gaia.os.UserInfoG;
import com.seltatra.gaia.os.UserLimits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaiaUserManagerServiceTest {
    private final GaiaUserManagerService users = GaiaUserManagerService.getInstance();

    /**
     * Directory where the service keeps each user's xml file and a per-id folder holding
     * photo.png.
     */
    private static File usersDir() {
        return new File(UserDirs.getRootDir(), "system/users");
    }

    /**
     * Looks through host broadcasts for a wrapped guest intent with the given action and user
     * handle. The -99 default keeps an intent without the extra from matching a real id such as 0.
     */
    private static boolean sent(String action, int userId) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            Intent guest = i.getParcelableExtra("GaiaKey@_guest_intent_");
            if (guest != null && action.equals(guest.getAction())
                    && guest.getIntExtra("android.intent.extra.user_handle", -99) == userId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs posted work on the main looper, then polls up to 100 times at 20 ms, about two seconds,
     * for the user to disappear.
     */
    private void removeAndWait(int id) throws Exception {
        assertTrue(users.removeUser(id));
        shadowOf(Looper.getMainLooper()).idle();
        for (int n = 0; n < 100 && users.hasUser(id); n++) {
            Thread.sleep(20);
        }
        assertFalse(users.hasUser(id));
    }

    @Test
    public void createRenameIconAndReloadInANewInstance() throws Exception {
        UserInfoG a = users.createUser("a", 0);
        UserInfoG b = users.createUser("b", 0);
        assertNotNull(a);
        assertNotNull(b);
        // A later user gets both a larger id and a larger serial number.
        assertTrue(b.id > a.id && b.serialNumber > a.serialNumber);
        assertTrue(sent("android.intent.action.USER_ADDED", b.id));
        // Serial numbers and ids map to each other in both directions.
        assertEquals(b.id, users.getUserIdForSerialNumber(b.serialNumber));
        assertEquals(b.serialNumber, users.getSerialNumberForUser(b.id));
        // User 0 exists without being created here.
        assertEquals(0, users.getUserInfo(0).id);

        users.setUserName(a.id, "renamed");
        assertTrue(sent("android.intent.action.USER_CHANGED", a.id));
        users.setUserIcon(a.id, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The icon is written to disk as photo.png in the user's own folder.
        assertTrue(new File(usersDir(), a.id + "/photo.png").isFile());
        assertNotNull(users.getUserIcon(a.id));

        // A second service object loads the saved files through the service's own load step.
        Constructor<GaiaUserManagerService> ctor = GaiaUserManagerService.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        GaiaUserManagerService fresh = ctor.newInstance();
        // initializeUsers is the load step that reads the saved files into the fresh instance.
        Method load = GaiaUserManagerService.class.getDeclaredMethod("initializeUsers");
        load.setAccessible(true);
        load.invoke(fresh);
        assertEquals("renamed", fresh.getUserInfo(a.id).name);
        assertEquals(b.serialNumber, fresh.getUserInfo(b.id).serialNumber);
        // The admin user 0 is named "Admin" after reload.
        assertEquals("Admin", fresh.getUserInfo(0).name);
        assertNotNull(fresh.getUserIcon(a.id));
        // The reloaded list has as many users as the live one.
        assertEquals(users.getUsers(false).size(), fresh.getUsers(false).size());
    }

    @Test
    public void removeDeletesFilesAndRefusesAdminAndUnknownIds() throws Exception {
        UserInfoG u = users.createUser("gone", 0);
        // Each user is saved as an id-named xml file directly in the users directory.
        File userFile = new File(usersDir(), u.id + ".xml");
        File photo = new File(usersDir(), u.id + "/photo.png");
        users.setUserIcon(u.id, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertTrue(userFile.isFile() && photo.isFile());
        int before = users.getUsers(false).size();

        // Removing the admin user 0 is refused.
        assertFalse(users.removeUser(0));
        // An id that matches no user is refused, and the count stays the same.
        assertFalse(users.removeUser(9999));
        assertEquals(before, users.getUsers(false).size());
        assertTrue(users.hasUser(0));

        removeAndWait(u.id);
        assertNull(users.getUserInfo(u.id));
        // Removal deletes both the user's xml file and its photo.
        assertFalse(userFile.exists());
        assertFalse(photo.exists());
        assertEquals(before - 1, users.getUsers(false).size());
    }

    @Test
    public void createUserAtTheLimitGivesNull() throws Exception {
        List<Integer> made = new ArrayList<>();
        // Users are filled in up to the limit. A null from createUser before the limit would fail
        // here on .id.
        while (users.getUsers(false).size() < UserLimits.getMaxUsers()) {
            made.add(users.createUser("fill", 0).id);
        }
        // At the limit, creation returns null.
        assertNull(users.createUser("over", 0));
        // The filler users are removed to leave the user count as it was.
        for (int id : made) {
            removeAndWait(id);
        }
    }

    @Test
    public void guestIsCreatedAndRemovedByTheToggle() throws Exception {
        // Enabling guests creates a guest user at once.
        users.setGuestEnabled(true);
        assertTrue(users.hasGuestUser());
        UserInfoG guest = null;
        for (UserInfoG u : users.getUsers(false)) {
            if (u.isGuest()) guest = u;
        }
        assertNotNull(guest);
        users.setGuestEnabled(false);
        // hasGuestUser reports false right after disabling, while the guest's record is removed
        // later, so the loop below waits for it.
        assertFalse(users.hasGuestUser());
        shadowOf(Looper.getMainLooper()).idle();
        for (int n = 0; n < 100 && users.hasUser(guest.id); n++) Thread.sleep(20);
        assertFalse(users.hasUser(guest.id));
    }
}
