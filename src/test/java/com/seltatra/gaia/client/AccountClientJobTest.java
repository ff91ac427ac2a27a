/*
 * Exercises the account manager as a guest process sees it. Calls go through the installed hooks
 * to the supervisor's account service, and the caller's user comes from the virtual uid in
 * GProcessClient's process info. asUser replaces that info by reflection, and tearDown puts the
 * saved value back. The tests cover explicit adds, per-user isolation, stored passwords, tokens,
 * renames and visibility, and a guest authenticator bound through the fixture's binder map. They
 * also cover the error answers when no authenticator is found or it refuses, and the state a newly
 * constructed service reads back.
 */
package com.seltatra.gaia.client;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.UserHandle;

import com.seltatra.gaia.client.core.InvocationStubManagerTest;
import com.seltatra.gaia.naked.compat.android.os.ServiceManagerCompat2;
import com.seltatra.gaia.remote.GuestProcessInfo;
import com.seltatra.gaia.server.AppManagerAidl;
import com.seltatra.gaia.server.accounts.GaiaAccountManagerService;
import com.seltatra.gaia.server.am.GuestAppFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountClientJobTest {
    /**
     * The package name the guest gives as caller on add and list calls.
     */
    private static final String PKG = "com.example.guest";
    /**
     * Each test instance gets its own account type, so accounts stored by earlier tests never show
     * up in these lists.
     */
    private final Account account = new Account("me", "test.type" + System.nanoTime());
    private Field processInfo;
    /**
     * The process info GProcessClient held before the test; tearDown restores it so later tests
     * see the original.
     */
    private Object saved;
    /**
     * This proxy comes from the service manager; with the hooks installed, its calls are taken to
     * the supervisor rather than the host account service.
     */
    private IAccountManager accounts;
    private AppManagerAidl app;

    /** A guest process with the hooks installed; its "account" calls reach the supervisor's account service. */
    @Before
    public void setUp() throws Exception {
        // The hooks must be installed before the service is looked up, or the proxy would not be
        // routed to the supervisor.
        InvocationStubManagerTest.guestHooksInstalled();
        app = GuestAppFixture.setUp();
        processInfo = GProcessClient.class.getDeclaredField("mProcessInfo");
        processInfo.setAccessible(true);
        saved = processInfo.get(GProcessClient.getInstance());
        accounts = IAccountManager.Stub.asInterface(ServiceManagerCompat2.Util.getService("account"));
        // Tests start as user 0; the ones that switch users call asUser again.
        asUser(0);
    }

    @After
    public void tearDown() throws Exception {
        processInfo.set(GProcessClient.getInstance(), saved);
    }

    private void asUser(int userId) throws Exception {
        GuestProcessInfo info = new GuestProcessInfo();
        // The virtual uid combines the user and the app id. For example, user 1 gives 1 × 100000 +
        // 10001 = 110001, and the service takes user 1 from it.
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
        // A null password and null user data are accepted. The listing below expects accounts of
        // one type in the order they were added.
        assertTrue(accounts.addAccountExplicitly(second, null, null, PKG));
        assertTrue(accounts.addAccountExplicitly(other, null, null, PKG));
        accounts.setUserData(account, "k2", "v2");
        assertEquals(Arrays.asList(account, second), Arrays.asList(accounts.getAccountsAsUser(account.type, 0, PKG)));
        // The other type is listed only by its own type, so a type query never mixes in accounts
        // of a similar type name.
        assertEquals(Arrays.asList(other), Arrays.asList(accounts.getAccountsByTypeForPackage(other.type, PKG, PKG)));
        assertEquals("pw", accounts.getPassword(account));
        assertEquals("v", accounts.getUserData(account, "k"));
        assertEquals("v2", accounts.getUserData(account, "k2"));
    }

    @Test
    public void duplicateAddIsRefused() throws Exception {
        assertTrue(accounts.addAccountExplicitly(account, "pw", null, PKG));
        // Adding an account that already exists returns false and leaves the first password in
        // place.
        assertFalse(accounts.addAccountExplicitly(account, "other", null, PKG));
        assertEquals("pw", accounts.getPassword(account));
    }

    /** User 1 sees none of user 0's accounts, even when it asks for user 0. */
    @Test
    public void otherUserDoesNotSeeAccounts() throws Exception {
        assertTrue(accounts.addAccountExplicitly(account, "pw", null, PKG));
        asUser(1);
        // The user id in the request is 0, yet nothing comes back. The caller's virtual uid, not
        // the argument, decides which user's store is read.
        assertEquals(0, accounts.getAccountsAsUser(account.type, 0, PKG).length);
        assertNull(accounts.getPassword(account));
    }

    /** What the guest waits on: the answer to one response call. */
    private static final class Answer extends IAccountManagerResponse.Stub {
        /**
         * Null until onResult is called; error stays 0 until onError, which lets a test tell an
         * answer from an error.
         */
        Bundle result;
        int error;
        public void onResult(Bundle value) { result = value; }
        public void onError(int code, String message) { error = code; }
    }

    /** The guest authenticator's service: it names what it is asked. */
    private static final class Authenticator extends AbstractAccountAuthenticator {
        /**
         * Only addAccount and getAuthToken record their call here; every other method returns null
         * without recording it.
         */
        final List<String> asked = new ArrayList<>();
        Authenticator() { super(RuntimeEnvironment.getApplication()); }
        private Bundle ask(String call, String key, String value) {
            asked.add(call);
            Bundle b = new Bundle();
            b.putString(key, value);
            return b;
        }
        public Bundle addAccount(AccountAuthenticatorResponse r, String type, String tokenType, String[] f, Bundle o) {
            return ask("addAccount", AccountManager.KEY_ACCOUNT_NAME, "added");
        }
        public Bundle getAuthToken(AccountAuthenticatorResponse r, Account a, String tokenType, Bundle o) {
            return ask("getAuthToken", AccountManager.KEY_AUTHTOKEN, "tok-" + tokenType);
        }
        public Bundle editProperties(AccountAuthenticatorResponse r, String type) { return null; }
        public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account a, Bundle o) { return null; }
        public String getAuthTokenLabel(String tokenType) { return null; }
        public Bundle updateCredentials(AccountAuthenticatorResponse r, Account a, String t, Bundle o) { return null; }
        public Bundle hasFeatures(AccountAuthenticatorResponse r, Account a, String[] f) { return null; }
    }

    /** Installs a guest app in user 0 whose service .Auth is the authenticator of the account's type. */
    private Authenticator installAuthenticator() throws Exception {
        // A new package name per call keeps each install separate from the ones made in other
        // tests.
        String pkg = "test.auth.a" + System.nanoTime();
        // The manifest declares .Auth with the authenticator action and metadata. The XML resource
        // ties that service to this test's account type.
        GuestAppFixture.install(app, pkg, "<service android:name=\".Auth\"><intent-filter><action android:name=\""
                + AccountManager.ACTION_AUTHENTICATOR_INTENT + "\"/></intent-filter><meta-data android:name=\""
                + AccountManager.AUTHENTICATOR_META_DATA_NAME + "\" android:resource=\"@xml/auth\"/></service>",
                "xml/auth.xml", "<account-authenticator xmlns:android=\"http://schemas.android.com/apk/res/android\" "
                        + "android:accountType=\"" + account.type + "\"/>");
        // The host app gets ACCOUNT_MANAGER; refusingAuthenticatorAnswersError denies it again to
        // make the authenticator refuse.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Authenticator authenticator = new Authenticator();
        // Binding to the guest's .Auth service is answered from this map, so calls reach this
        // in-process authenticator.
        GuestAppFixture.binders.put(new ComponentName(pkg, pkg + ".Auth"), authenticator.getIBinder());
        return authenticator;
    }

    /** Password, auth token, rename and visibility calls keep their values in the user's store. */
    @Test
    public void storedCallsKeepValuesPerUser() throws Exception {
        // The account is added with visibility 1 for p.one; that entry must still be there after
        // the rename below.
        assertTrue(accounts.addAccountExplicitlyWithVisibility(account, "pw", null, Map.of("p.one", 1), PKG));
        accounts.setPassword(account, "new");
        assertEquals("new", accounts.getPassword(account));
        // clearPassword leaves the account in place but makes getPassword return null.
        accounts.clearPassword(account);
        assertNull(accounts.getPassword(account));
        accounts.setPassword(account, "pw");
        accounts.setAuthToken(account, "full", "t1");
        assertEquals("t1", accounts.peekAuthToken(account, "full"));
        // User 1 sees neither user 0's token nor its account: accountAuthenticated is false
        // because the account does not exist in user 1.
        asUser(1);
        assertNull(accounts.peekAuthToken(account, "full"));
        assertFalse(accounts.accountAuthenticated(account));
        asUser(0);
        // invalidateAuthToken takes the type and the token value, not the token type, and removes
        // the stored token.
        accounts.invalidateAuthToken(account.type, "t1");
        assertNull(accounts.peekAuthToken(account, "full"));
        assertTrue(accounts.accountAuthenticated(account));

        Answer renamed = new Answer();
        // The rename answers through the response with the new name. The password moves with the
        // account, and the old name is kept as previous name.
        accounts.renameAccount(renamed, account, "renamed");
        Account now = new Account("renamed", account.type);
        assertEquals("renamed", renamed.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("pw", accounts.getPassword(now));
        assertEquals("me", accounts.getPreviousName(now));

        assertTrue(accounts.setAccountVisibility(now, "p.two", 2));
        assertEquals(2, accounts.getAccountVisibility(now, "p.two"));
        assertEquals(Map.of("p.one", 1, "p.two", 2), accounts.getPackagesAndVisibilityForAccount(now));
        // Only accounts of the given type that are visible to p.two are listed, each with its
        // visibility value.
        assertEquals(Map.of(now, 2), accounts.getAccountsAndVisibilityForPackage("p.two", account.type));
        assertTrue(accounts.removeAccountExplicitly(now));
        // A second removal of the same account returns false.
        assertFalse(accounts.removeAccountExplicitly(now));
    }

    /** A guest authenticator is listed in its user only, adds the account, gives a token and allows removal. */
    @Test
    public void authenticatorServesItsType() throws Exception {
        Authenticator authenticator = installAuthenticator();
        // The authenticator was installed in user 0, so it is listed for user 0 and not for user
        // 1.
        AuthenticatorDescription[] types = accounts.getAuthenticatorTypes(0);
        assertTrue(Arrays.asList(types).contains(AuthenticatorDescription.newKey(account.type)));
        asUser(1);
        assertFalse(Arrays.asList(accounts.getAuthenticatorTypes(1)).contains(AuthenticatorDescription.newKey(account.type)));
        asUser(0);

        Answer added = new Answer();
        // The authenticator only answers with a name and stores nothing, so the account is then
        // added explicitly to exist in the store.
        accounts.addAccount(added, account.type, null, null, false, new Bundle());
        assertEquals("added", added.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(accounts.addAccountExplicitly(account, null, null, PKG));
        Answer token = new Answer();
        accounts.getAuthToken(token, account, "full", false, false, new Bundle());
        assertEquals("tok-full", token.result.getString(AccountManager.KEY_AUTHTOKEN));
        Answer removed = new Answer();
        // This Authenticator does not override the removal check, so the base class's default
        // allows it. ask is not called, which is why asked does not record the removal.
        accounts.removeAccountAsUser(removed, account, false, 0);
        assertTrue(removed.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(0, accounts.getAccountsAsUser(account.type, 0, PKG).length);
        assertEquals(Arrays.asList("addAccount", "getAuthToken"), authenticator.asked);
    }

    /** A type without a guest authenticator gets an error; a kept token is answered without the authenticator. */
    @Test
    public void noAuthenticatorErrorAndKeptToken() throws Exception {
        Answer none = new Answer();
        // No guest package declares an authenticator for this type. The response gets
        // ERROR_CODE_REMOTE_EXCEPTION and no result.
        accounts.addAccount(none, account.type + ".none", null, null, false, new Bundle());
        assertNull(none.result);
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, none.error);

        Authenticator authenticator = installAuthenticator();
        assertTrue(accounts.addAccountExplicitly(account, null, null, PKG));
        // The token is requested twice, but the authenticator is asked only once. The second
        // answer comes from the token stored after the first.
        for (int i = 0; i < 2; i++) {
            Answer token = new Answer();
            accounts.getAuthToken(token, account, "full", false, false, new Bundle());
            assertEquals("tok-full", token.result.getString(AccountManager.KEY_AUTHTOKEN));
        }
        assertEquals(Collections.singletonList("getAuthToken"), authenticator.asked);
        assertEquals("tok-full", accounts.peekAuthToken(account, "full"));
    }

    /** An authenticator that refuses the container's call (it lacks ACCOUNT_MANAGER) gets the guest an error,
     *  and the next call an answer too. */
    @Test
    public void refusingAuthenticatorAnswersError() throws Exception {
        installAuthenticator();
        // The permission is denied after the install, so the authenticator is found but refuses
        // the container's call.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCOUNT_MANAGER);
        Answer added = new Answer();
        accounts.addAccount(added, account.type, null, null, false, new Bundle());
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, added.error);
        Answer edited = new Answer();
        // A second call after the refusal still gets an error answer, so a failed call leaves the
        // response path working.
        accounts.editProperties(edited, account.type, false);
        assertEquals(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, edited.error);
    }

    /** Each user's accounts, with password, user data, token and visibility, are read back by a service started anew. */
    @Test
    public void accountsLastAcrossRestart() throws Exception {
        // Each user gets distinct values, "pw0" and "pw1" for example, so a mix-up between users'
        // stores would show in the checks below.
        for (int user = 0; user < 2; user++) {
            asUser(user);
            Bundle data = new Bundle();
            data.putString("k", "v" + user);
            assertTrue(accounts.addAccountExplicitlyWithVisibility(account, "pw" + user, data, Map.of("p", user + 1), PKG));
            accounts.setAuthToken(account, "full", "t" + user);
        }
        // The constructor is private; a new instance has to read the accounts from what the first
        // service wrote, not from its memory.
        Constructor<GaiaAccountManagerService> restart = GaiaAccountManagerService.class.getDeclaredConstructor();
        restart.setAccessible(true);
        GaiaAccountManagerService fresh = restart.newInstance();
        for (int user = 0; user < 2; user++) {
            // The fresh service is asked with explicit user ids, so no process info is involved in
            // these reads.
            assertEquals(Arrays.asList(account), Arrays.asList(fresh.getAccountsAsUser(account.type, user, PKG)));
            assertEquals("pw" + user, fresh.getPassword(account, user));
            assertEquals("v" + user, fresh.getUserData(account, "k", user));
            assertEquals("t" + user, fresh.peekAuthToken(account, "full", user));
            assertEquals(user + 1, fresh.getAccountVisibility(account, "p", user));
        }
    }
}
