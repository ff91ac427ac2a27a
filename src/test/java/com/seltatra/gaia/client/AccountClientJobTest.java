package com.seltatra.gaia.client;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.IAccountManager;
import android.os.Bundle;
import android.os.UserHandle;

import com.seltatra.gaia.client.core.InvocationStubManagerTest;
import com.seltatra.gaia.naked.compat.android.os.ServiceManagerCompat2;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.server.GProcessSupervisorProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccountClientJobTest {
    private static final String PKG = "com.example.guest";
    private final Account account = new Account("me", "test.type" + System.nanoTime());
    private Field processInfo;
    private Object saved;
    private IAccountManager accounts;

    /** A guest process with the hooks installed; its "account" calls reach the supervisor's account service. */
    @Before
    public void setUp() throws Exception {
        InvocationStubManagerTest.guestHooksInstalled();
        Robolectric.setupContentProvider(GProcessSupervisorProvider.class, GProcessSupervisorProvider.PROVIDER_CLASS_NAME);
        processInfo = GProcessClient.class.getDeclaredField("mProcessInfo");
        processInfo.setAccessible(true);
        saved = processInfo.get(GProcessClient.getInstance());
        accounts = IAccountManager.Stub.asInterface(ServiceManagerCompat2.Util.getService("account"));
        asUser(0);
    }

    @After
    public void tearDown() throws Exception {
        processInfo.set(GProcessClient.getInstance(), saved);
    }

    private void asUser(int userId) throws Exception {
        GuestProcessInfo info = new GuestProcessInfo();
        info.vuid = UserHandle.getUid(userId, 10001);
        processInfo.set(GProcessClient.getInstance(), info);
    }

    /** Two accounts of one type and one of another are listed by type; a password and user data come back. */
    @Test
    public void guestAddsAndListsAccounts() throws Exception {
        Account second = new Account("you", account.type);
        Account other = new Account("me", account.type + ".other");
        Bundle data = new Bundle();
        data.putString("k", "v");
        assertTrue(accounts.addAccountExplicitly(account, "pw", data, PKG));
        assertTrue(accounts.addAccountExplicitly(second, null, null, PKG));
        assertTrue(accounts.addAccountExplicitly(other, null, null, PKG));
        accounts.setUserData(account, "k2", "v2");
        assertEquals(Arrays.asList(account, second), Arrays.asList(accounts.getAccountsAsUser(account.type, 0, PKG)));
        assertEquals(Arrays.asList(other), Arrays.asList(accounts.getAccountsByTypeForPackage(other.type, PKG, PKG)));
        assertEquals("pw", accounts.getPassword(account));
        assertEquals("v", accounts.getUserData(account, "k"));
        assertEquals("v2", accounts.getUserData(account, "k2"));
    }

    @Test
    public void duplicateAddIsRefused() throws Exception {
        assertTrue(accounts.addAccountExplicitly(account, "pw", null, PKG));
        assertFalse(accounts.addAccountExplicitly(account, "other", null, PKG));
        assertEquals("pw", accounts.getPassword(account));
    }

    /** User 1 sees none of user 0's accounts, even when it asks for user 0. */
    @Test
    public void otherUserDoesNotSeeAccounts() throws Exception {
        assertTrue(accounts.addAccountExplicitly(account, "pw", null, PKG));
        asUser(1);
        assertEquals(0, accounts.getAccountsAsUser(account.type, 0, PKG).length);
        assertNull(accounts.getPassword(account));
    }
}
