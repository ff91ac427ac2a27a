/*
 * Keeps each virtual user's accounts in memory and serves the account service for them. accounts()
 * loads a user's map from that user's file the first time the user is served, and save() rewrites
 * the whole file after each change. Every method that touches the maps holds this object's lock.
 * Requests that need an authenticator each create an anonymous Session: its constructor finds the
 * type's service by parsing the guest apps' authenticator xml, start() binds that service and
 * run() makes one call. onResult or onError then ends in finish, which unbinds and answers the
 * caller at most once; some sessions override onResult to update the stored accounts before the
 * answer goes on.
 */
package com.seltatra.gaia.server.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Xml;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.stub.IGuestServiceConnection;
import com.seltatra.gaia.helper.PersistenceLayer;
import com.seltatra.gaia.helper.io.GFile;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.os.UserDirs;
import com.seltatra.gaia.server.GProcessSupervisorProvider;
import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.IAccountManager;
import com.seltatra.gaia.server.ServiceBinder;
import com.seltatra.gaia.server.am.GuestActivityManager;
import com.seltatra.gaia.server.am.ProcessRecordG;
import com.seltatra.gaia.server.pm.LibraryRegistry;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The guest account service ("account"): each virtual user's accounts are kept in a file in the user's
 * folder, read when the user is first served and written on each change; what the
 * platform asks an account type's authenticator for is asked of the guest authenticator service of
 * that type in the user, and its answer goes on to the guest's response.
 */
public final class GaiaAccountManagerService extends IAccountManager.AccountManagerStub {

    private static final String LOG_TAG = TagUtils.getTag(GaiaAccountManagerService.class);
    /** The account-authenticator attributes read, in the ascending id order obtainAttributes needs. */
    private static final int[] AUTHENTICATOR_ATTRS = {android.R.attr.label, android.R.attr.icon,
            android.R.attr.accountType, android.R.attr.smallIcon, android.R.attr.accountPreferences,
            android.R.attr.customTokens};

    /**
     * The one instance, wrapped under the platform's account service name; get() hands out this
     * wrapper and nothing else builds the service.
     */
    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper(Context.ACCOUNT_SERVICE, new GaiaAccountManagerService(), () -> {
    });

    /** Each virtual user's accounts, in the order added, with what is kept for them. */
    private final Map<Integer, Map<Account, Stored>> users = new HashMap<>();

    /**
     * What is kept per account beside the account itself; AccountsFile writes and reads these
     * fields in one fixed order.
     */
    private static final class Stored {
        /**
         * Null both when never set and when cleared, so getPassword cannot tell the two apart.
         */
        String password;
        /**
         * Set only by rename, and only to the name just before the latest rename.
         */
        String previousName;
        final Bundle userData = new Bundle();
        /**
         * Auth token type to token. setPassword empties it, and invalidateAuthToken removes
         * entries by value.
         */
        final Map<String, String> authTokens = new HashMap<>();
        /**
         * Package name to visibility value, as handed in by addAccountExplicitly or
         * setAccountVisibility.
         */
        final Map<String, Integer> visibility = new HashMap<>();
    }

    private GaiaAccountManagerService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }

    @SuppressWarnings("unchecked")
    private Map<Account, Stored> accounts(int userId) {
        // computeIfAbsent reads the file only once per user; later calls return the cached map.
        // When load gives null, the user starts with an empty insertion-ordered map. The cast
        // holds because readEntries builds that same map type.
        return users.computeIfAbsent(userId, u -> {
            Object saved = new AccountsFile(u).load();
            return saved != null ? (Map<Account, Stored>) saved : new LinkedHashMap<>();
        });
    }

    private void save(int userId) {
        // Rewrites the user's whole map, not just the changed account. Callers invoke it even when
        // nothing changed.
        new AccountsFile(userId).save(accounts(userId));
    }

    /** A user's accounts and what is kept for them, in the order added. */
    private static final class AccountsFile extends PersistenceLayer {
        private static final char[] MAGIC_HEADER = new char[]{'a', 'c', 'c', 't'};

        AccountsFile(int userId) {
            // One file per user, named accounts.dat in that user's folder, so users never share
            // accounts.
            super(new GFile(UserDirs.getUserDir(userId), "accounts.dat"));
        }

        @Override
        public void writeHeader(Parcel data) {
            data.writeCharArray(MAGIC_HEADER);
        }

        @Override
        public boolean checkHeader(Parcel data) {
            // A file that does not begin with the four chars written by writeHeader fails this
            // check.
            return Arrays.equals(data.createCharArray(), MAGIC_HEADER);
        }

        @Override
        public int getCurrentVersion() {
            return 1;
        }

        @Override
        public boolean onVersionConflict(int oldVersion, int newVersion) {
            return false;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void writeEntries(Object entries, Parcel data) {
            Map<Account, Stored> accounts = (Map<Account, Stored>) entries;
            // The count goes first so that readEntries knows how many records follow. Each record
            // then holds the account, password, previous name, user data, tokens and visibility,
            // in the order readEntries reads them back. For one account: int 1, then those six
            // items.
            data.writeInt(accounts.size());
            for (Map.Entry<Account, Stored> entry : accounts.entrySet()) {
                entry.getKey().writeToParcel(data, 0);
                Stored stored = entry.getValue();
                // writeString takes null, so a cleared password or an absent previous name
                // round-trips as null.
                data.writeString(stored.password);
                data.writeString(stored.previousName);
                data.writeBundle(stored.userData);
                data.writeMap(stored.authTokens);
                data.writeMap(stored.visibility);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public Object readEntries(Parcel data) {
            Map<Account, Stored> accounts = new LinkedHashMap<>();
            // Counts down from the stored count; a count of zero or less yields an empty map.
            for (int size = data.readInt(); size > 0; size--) {
                Account account = Account.CREATOR.createFromParcel(data);
                Stored stored = new Stored();
                stored.password = data.readString();
                stored.previousName = data.readString();
                // userData is never null when written, so a bundle is read back here and its
                // entries are copied into the fresh Stored.
                stored.userData.putAll(data.readBundle());
                // No class loader is needed, because these maps hold only String keys with String
                // or Integer values.
                data.readMap(stored.authTokens, null);
                data.readMap(stored.visibility, null);
                accounts.put(account, stored);
            }
            return accounts;
        }

        @Override
        public void reset() {
            // Deleting the file means the next load for this user finds nothing to read.
            getPersistenceFile().delete();
        }
    }

    /** The user's accounts of the given type, or all when the type is null. */
    private synchronized Account[] list(String type, int userId) {
        // The keys are copied into a new array, so callers never see later changes. The order is
        // insertion order, and a renamed account moves to the end: adding a, then b, then renaming
        // a to c lists b, c.
        List<Account> out = new ArrayList<>();
        for (Account a : accounts(userId).keySet()) {
            if (type == null || type.equals(a.type)) {
                out.add(a);
            }
        }
        return out.toArray(new Account[0]);
    }

    @Override
    public synchronized String getPassword(Account account, int userId) {
        // An unknown account and a null password both answer null.
        Stored stored = accounts(userId).get(account);
        return stored != null ? stored.password : null;
    }

    @Override
    public synchronized String getUserData(Account account, String key, int userId) {
        Stored stored = accounts(userId).get(account);
        return stored != null ? stored.userData.getString(key) : null;
    }

    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes(int userId) {
        // Not synchronized: it reads only the guest packages, never the stored maps, and rebuilds
        // the list on every call.
        return authenticators(userId).keySet().toArray(new AuthenticatorDescription[0]);
    }

    /** The authenticator services of the guest apps the user has, by the description each one's xml gives. */
    private static Map<AuthenticatorDescription, ServiceInfo> authenticators(int userId) {
        Map<AuthenticatorDescription, ServiceInfo> out = new LinkedHashMap<>();
        for (ResolveInfo ri : LibraryRegistry.get().queryServices(AccountManager.ACTION_AUTHENTICATOR_INTENT, userId)) {
            AuthenticatorDescription description = describe(ri.serviceInfo);
            if (description != null) {
                // AuthenticatorDescription compares by account type, so when two services declare
                // the same type the first one found is kept.
                out.putIfAbsent(description, ri.serviceInfo);
            }
        }
        return out;
    }

    /**
     * Linear search over a freshly built map. A null type matches nothing, so a session for it
     * finds no authenticator.
     */
    private static Map.Entry<AuthenticatorDescription, ServiceInfo> authenticator(String type, int userId) {
        for (Map.Entry<AuthenticatorDescription, ServiceInfo> entry : authenticators(userId).entrySet()) {
            if (entry.getKey().type.equals(type)) {
                return entry;
            }
        }
        return null;
    }

    /** Reads the account-authenticator xml that the service's meta-data names, from the guest's resources. */
    private static AuthenticatorDescription describe(ServiceInfo info) {
        // getInt answers 0 when the key is absent, and 0 is never a valid resource id. So a
        // service without this meta-data is skipped.
        int xml = info.metaData != null ? info.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME) : 0;
        if (xml == 0) {
            return null;
        }
        try {
            // The guest package's own resources, because the resource id belongs to that package.
            Resources res = ClientContext.get().getPackageManager().getResourcesForApplication(info.applicationInfo);
            try (XmlResourceParser parser = res.getXml(xml)) {
                int event;
                // Skips to the first start tag. If the document ends first, getName gives null and
                // the check below rejects it.
                while ((event = parser.next()) != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                }
                if (!AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME.equals(parser.getName())) {
                    return null;
                }
                // The indices used below follow AUTHENTICATOR_ATTRS: 0 label, 1 icon, 2
                // accountType, 3 smallIcon, 4 accountPreferences, 5 customTokens.
                TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), AUTHENTICATOR_ATTRS);
                try {
                    String type = a.getString(2);
                    // A missing or empty accountType drops the service. The resource ids default
                    // to 0 and customTokens defaults to false.
                    return TextUtils.isEmpty(type) ? null : new AuthenticatorDescription(type, info.packageName,
                            a.getResourceId(0, 0), a.getResourceId(1, 0), a.getResourceId(3, 0),
                            a.getResourceId(4, 0), a.getBoolean(5, false));
                } finally {
                    a.recycle();
                }
            }
        } catch (Exception e) {
            // Any failure, from missing resources to bad xml, skips just this service, so the
            // other services are still listed.
            Logger.warn(LOG_TAG, "authenticator xml of " + info.name + " not read", e);
            return null;
        }
    }

    @Override
    public Account[] getAccountsByType(String accountType, String packageName, int userId) {
        // Answers every account of the type in the user, or all of them for a null type; the
        // package name does not filter the result.
        return list(accountType, userId);
    }

    @Override
    public Account[] getAccountsByTypeForPackage(String type, int uid, String opPackageName) {
        // The user is the one the uid belongs to, found through UserHandle.getUserId.
        return list(type, UserHandle.getUserId(uid));
    }

    @Override
    public Account[] getAccountsForPackage(String packageName, String accountType, String opPackageName, int userId) {
        return list(accountType, userId);
    }

    @Override
    public Account[] getAccountsAsUser(String type, int userId, String opPackageName) {
        return list(type, userId);
    }

    @Override
    public void checkFeatures(IBinder response, Account account, String[] features, String opPackageName, int userId) {
        // The authenticator's answer goes to the caller unchanged through the base onResult.
        new Session(response, account.type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.hasFeatures(this, account, features);
            }
        }.start();
    }

    @Override
    public void getAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) {
        accountsByFeatures(response, accountType, features, false, userId);
    }

    @Override
    public void getAccountByTypeAndFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) {
        accountsByFeatures(response, accountType, features, true, userId);
    }

    /**
     * Answers the user's accounts of the type that have the features, as the authenticator tells of each;
     * with first, the first of them alone.
     */
    private void accountsByFeatures(IBinder response, String type, String[] features, boolean first, int userId) {
        // A snapshot is taken before binding, and next walks this array. Accounts added or removed
        // meanwhile are not asked about.
        Account[] accounts = list(type, userId);
        // With no features every account qualifies, so the answer is sent without binding any
        // authenticator. For example, three accounts with first true answer only the first
        // account's name and type.
        if (features == null || features.length == 0) {
            answer(IAccountManagerResponse.Stub.asInterface(response), accountsBundle(Arrays.asList(accounts), first), 0, null);
            return;
        }
        // Collects the accounts whose answer was true, in array order.
        List<Account> found = new ArrayList<>();
        new Session(response, type, userId) {
            private IAccountAuthenticator authenticator;
            // Index of the account whose hasFeatures answer is awaited. Only one call is out at a
            // time, so each answer pairs with accounts[next].
            private int next;

            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                this.authenticator = authenticator;
                askNext();
            }

            private void askNext() throws RemoteException {
                if (next < accounts.length) {
                    authenticator.hasFeatures(this, accounts[next], features);
                } else {
                    // Calls super.onResult so the final bundle goes through the base handling and
                    // finish, rather than being counted here as another per-account answer. With
                    // an empty snapshot this runs at once and answers no accounts.
                    super.onResult(accountsBundle(found, first));
                }
            }

            @Override
            public void onResult(Bundle result) {
                // A null result or a missing boolean counts as the account lacking the features.
                if (result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    found.add(accounts[next]);
                }
                next++;
                try {
                    askNext();
                } catch (RemoteException e) {
                    // A failed call for any later account ends the whole request with the error,
                    // and the accounts found so far are not sent.
                    onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
                }
            }
        }.start();
    }

    private static Bundle accountsBundle(List<Account> accounts, boolean first) {
        if (first) {
            // When no account qualifies, the caller gets an empty bundle rather than an error.
            return accounts.isEmpty() ? new Bundle() : accountBundle(accounts.get(0));
        }
        Bundle result = new Bundle();
        // Put under KEY_ACCOUNTS even when empty, so the caller always finds an array.
        result.putParcelableArray(AccountManager.KEY_ACCOUNTS, accounts.toArray(new Account[0]));
        return result;
    }

    private static Bundle accountBundle(Account account) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return result;
    }

    @Override
    public boolean checkProvider(Account account, String providerName, Bundle extras) {
        return false;
    }

    @Override
    public void startAccountRequest(IBinder response, Account account, boolean expectActivityLaunch) {
    }

    /** removeAccountAsUser: the account goes when its authenticator allows it. */
    @Override
    public void removeAccountAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) {
        // The account is removed only after its authenticator says so; the account's type picks
        // the authenticator.
        new Session(response, account.type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.getAccountRemovalAllowed(this, account);
            }

            @Override
            public void onResult(Bundle result) {
                // Only a plain yes-or-no answer is acted on. A result that carries an intent, or
                // has no boolean, goes to the caller unchanged.
                if (result != null && result.containsKey(AccountManager.KEY_BOOLEAN_RESULT)
                        && !result.containsKey(AccountManager.KEY_INTENT)) {
                    boolean allowed = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    if (allowed) {
                        // Removed before the caller is answered, so a caller that lists accounts
                        // after the answer no longer sees it.
                        removeAccountExplicitly(account, userId);
                    }
                    // The reply is rebuilt to hold the boolean alone, and other keys from the
                    // authenticator are dropped.
                    result = new Bundle();
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, allowed);
                }
                super.onResult(result);
            }
        }.start();
    }

    @Override
    public boolean hasFeatures(Account account) {
        return false;
    }

    /** invalidateAuthToken: the token is dropped from the user's accounts of the type. */
    @Override
    public synchronized void invalidateAuthToken(String accountType, String authToken, int userId) {
        for (Map.Entry<Account, Stored> entry : accounts(userId).entrySet()) {
            if (entry.getKey().type.equals(accountType)) {
                // Removes every token equal to the given value, under any token type, from each
                // account of the type. Tokens "a" to "t" and "b" to "t" both go when "t" is
                // invalidated.
                entry.getValue().authTokens.values().removeAll(Collections.singleton(authToken));
            }
        }
        // Saves even when no token matched.
        save(userId);
    }

    @Override
    public synchronized String peekAuthToken(Account account, String authTokenType, int userId) {
        Stored stored = accounts(userId).get(account);
        return stored != null ? stored.authTokens.get(authTokenType) : null;
    }

    @Override
    public synchronized void setAuthToken(Account account, String authTokenType, String authToken, int userId) {
        Stored stored = accounts(userId).get(account);
        // An unknown account or a null token type is ignored without saving. A null token is
        // stored and then reads back as null.
        if (stored != null && authTokenType != null) {
            stored.authTokens.put(authTokenType, authToken);
            save(userId);
        }
    }

    /** setPassword, and clearPassword with a null password: as on the platform, the auth tokens go too. */
    @Override
    public synchronized void setPassword(Account account, String password, int userId) {
        Stored stored = accounts(userId).get(account);
        if (stored != null) {
            // The tokens are cleared even when the new password equals the old one.
            stored.password = password;
            stored.authTokens.clear();
            save(userId);
        }
    }

    @Override
    public synchronized boolean removeAccountExplicitly(Account account, int userId) {
        // Saves whether or not the account existed, and answers whether it did.
        boolean removed = accounts(userId).remove(account) != null;
        save(userId);
        return removed;
    }

    @Override
    public synchronized void setUserData(Account account, String key, String value, int userId) {
        Stored stored = accounts(userId).get(account);
        if (stored != null) {
            // A null value is stored under the key, and getUserData then answers null for it.
            stored.userData.putString(key, value);
            save(userId);
        }
    }

    @Override
    public void updateAppPermission(Account account, String authTokenType, int uid, boolean visible) {
    }

    /**
     * getAuthToken: a token kept for the type is answered at once unless the authenticator makes custom
     * tokens; one the authenticator gives is kept as setAuthToken keeps it.
     */
    @Override
    public void getAuthToken(IBinder response, Account account, String authTokenType, boolean notifyOnAuthFailure,
                             boolean expectActivityLaunch, Bundle options, int userId) {
        // The session is built first because its constructor already finds the authenticator, and
        // customTokens() is needed before any binding.
        Session session = new Session(response, account.type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.getAuthToken(this, account, authTokenType, options);
            }

            @Override
            public void onResult(Bundle result) {
                String token = result != null ? result.getString(AccountManager.KEY_AUTHTOKEN) : null;
                // Custom tokens are never kept, so they are asked for anew each time. setAuthToken
                // stores nothing for an account the user no longer has.
                if (token != null && !customTokens()) {
                    setAuthToken(account, authTokenType, token, userId);
                }
                super.onResult(result);
            }
        };
        // If a token "t" is kept for the type and tokens are not custom, the caller gets name,
        // type and "t" at once. A null here falls through to asking the authenticator.
        String kept = session.customTokens() ? null : peekAuthToken(account, authTokenType, userId);
        if (kept != null) {
            Bundle result = accountBundle(account);
            result.putString(AccountManager.KEY_AUTHTOKEN, kept);
            // The session was never started, so there is no connection to unbind and nothing else
            // answers this caller.
            answer(IAccountManagerResponse.Stub.asInterface(response), result, 0, null);
            return;
        }
        session.start();
    }

    @Override
    public void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures,
                           boolean expectActivityLaunch, Bundle options, int userId) {
        // The authenticator's result goes to the caller unchanged; nothing is stored here by this
        // call.
        new Session(response, accountType, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.addAccount(this, accountType, authTokenType, requiredFeatures, options);
            }
        }.start();
    }

    @Override
    public void addAccountAsUser(IBinder response, String accountType, String authTokenType, String[] features,
                                 boolean expectActivityLaunch, Bundle options, int userId) {
        // Same as addAccount for the given user; the activity-launch flag is passed on but is not
        // used there.
        addAccount(response, accountType, authTokenType, features, expectActivityLaunch, options, userId);
    }

    @Override
    public void updateCredentials(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch,
                                  Bundle options, int userId) {
        // A plain pass-through, like editProperties and confirmCredentialsAsUser below: one
        // authenticator call, with the answer relayed by the base onResult.
        new Session(response, account.type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.updateCredentials(this, account, authTokenType, options);
            }
        }.start();
    }

    @Override
    public void editProperties(IBinder response, String accountType, boolean expectActivityLaunch, int userId) {
        new Session(response, accountType, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.editProperties(this, accountType);
            }
        }.start();
    }

    @Override
    public void confirmCredentialsAsUser(IBinder response, Account account, Bundle options, boolean expectActivityLaunch, int userId) {
        new Session(response, account.type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.confirmCredentials(this, account, options);
            }
        }.start();
    }

    /** accountAuthenticated: true for an account the user has. */
    @Override
    public synchronized boolean accountAuthenticated(Account account, int userId) {
        // Only checks that the user has the account; nothing is stored or changed.
        return accounts(userId).containsKey(account);
    }

    @Override
    public void getAuthTokenLabel(IBinder response, String accountType, String authTokenType, int userId) {
        new Session(response, accountType, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.getAuthTokenLabel(this, authTokenType);
            }
        }.start();
    }

    /** renameAccount: answers the renamed account, or the account as it was when it cannot be renamed. */
    @Override
    public void renameAccount(IBinder response, Account account, String newName, int userId) {
        // Answered at once without any authenticator. The caller receives whichever account rename
        // returns.
        answer(IAccountManagerResponse.Stub.asInterface(response), accountBundle(rename(account, newName, userId)), 0, null);
    }

    private synchronized Account rename(Account account, String newName, int userId) {
        Account renamed = new Account(newName, account.type);
        Map<Account, Stored> accounts = accounts(userId);
        // Refused when the account is unknown or the new name is taken. Renaming to the current
        // name is refused too, because renamed then equals a key already present, and previousName
        // stays as it was.
        if (!accounts.containsKey(account) || accounts.containsKey(renamed)) {
            return account;
        }
        Stored stored = accounts.remove(account);
        // Keeps only the name just before this rename; older names are lost.
        stored.previousName = account.name;
        // Reinserting moves the account to the end of the user's list order.
        accounts.put(renamed, stored);
        save(userId);
        return renamed;
    }

    @Override
    public synchronized String getPreviousName(Account account, int userId) {
        Stored stored = accounts(userId).get(account);
        return stored != null ? stored.previousName : null;
    }

    @Override
    public void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features,
                                       boolean expectActivityLaunch, Bundle options, int userId) {
        // The base onResult adds this type to any session bundle, so that finishSessionAsUser can
        // find the authenticator again.
        new Session(response, accountType, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.startAddAccountSession(this, accountType, authTokenType, features, options);
            }
        }.start();
    }

    @Override
    public void startUpdateCredentialsSession(IBinder response, Account account, String authTokenType,
                                              boolean expectActivityLaunch, Bundle options, int userId) {
        new Session(response, account.type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.startUpdateCredentialsSession(this, account, authTokenType, options);
            }
        }.start();
    }

    /** finishSessionAsUser: the session bundle names the account type. */
    @Override
    public void finishSessionAsUser(IBinder response, Bundle sessionBundle, boolean expectActivityLaunch, Bundle appInfo, int userId) {
        // The type comes from the bundle, which Session.onResult filled in. A null bundle gives a
        // null type, so the session finds no authenticator and answers an error.
        String type = sessionBundle != null ? sessionBundle.getString(AccountManager.KEY_ACCOUNT_TYPE) : null;
        new Session(response, type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.finishSession(this, type, sessionBundle);
            }
        }.start();
    }

    @Override
    public void isCredentialsUpdateSuggested(IBinder response, Account account, String statusToken, int userId) {
        new Session(response, account.type, userId) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.isCredentialsUpdateSuggested(this, account, statusToken);
            }
        }.start();
    }

    @Override
    public synchronized Map getPackagesAndVisibilityForAccount(Account account, int userId) {
        Stored stored = accounts(userId).get(account);
        // A copy, so callers cannot change what is kept. An unknown account gets an empty map.
        return stored != null ? new HashMap<>(stored.visibility) : new HashMap<>();
    }

    /** Also addAccountExplicitlyWithVisibility, which hands in the visibilities. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map visibility, int userId) {
        // An account the user already has is refused, and its password and data stay as they were.
        if (account == null || accounts(userId).containsKey(account)) {
            return false;
        }
        Stored stored = new Stored();
        stored.password = password;
        if (userdata != null) {
            // Copied into this account's own bundle, so later changes to the caller's bundle do
            // not reach the stored data.
            stored.userData.putAll(userdata);
        }
        if (visibility != null) {
            stored.visibility.putAll(visibility);
        }
        // Appended at the end of the user's list order.
        accounts(userId).put(account, stored);
        save(userId);
        return true;
    }

    @Override
    public synchronized boolean setAccountVisibility(Account account, String packageName, int newVisibility, int userId) {
        Stored stored = accounts(userId).get(account);
        if (stored == null || packageName == null) {
            return false;
        }
        // Answers true even when the value was already set.
        stored.visibility.put(packageName, newVisibility);
        save(userId);
        return true;
    }

    @Override
    public synchronized int getAccountVisibility(Account account, String packageName, int userId) {
        Stored stored = accounts(userId).get(account);
        Integer visibility = stored != null ? stored.visibility.get(packageName) : null;
        // VISIBILITY_UNDEFINED for an unknown account and for a package with no entry alike.
        return visibility != null ? visibility : AccountManager.VISIBILITY_UNDEFINED;
    }

    @Override
    public synchronized Map getAccountsAndVisibilityForPackage(String packageName, String accountType, int userId) {
        Map<Account, Integer> out = new HashMap<>();
        // Every account of the type is included, each with its visibility for the package. The
        // nested synchronized calls re-enter the lock this method already holds.
        for (Account account : list(accountType, userId)) {
            out.put(account, getAccountVisibility(account, packageName, userId));
        }
        return out;
    }

    @Override
    public void registerAccountListener(String[] accountTypes, String opPackageName) {
    }

    @Override
    public void unregisterAccountListener(String[] accountTypes, String opPackageName) {
    }

    /** Hands the result on to the guest's response, or the error when the result is null. */
    private static void answer(IAccountManagerResponse response, Bundle result, int errorCode, String message) {
        try {
            // Nothing is sent when the caller gave no response binder.
            if (response == null) {
                return;
            }
            if (result != null) {
                response.onResult(result);
            } else {
                // A null result turns into onError with the code and message given. This is how
                // Session reports a null authenticator answer as an invalid response.
                response.onError(errorCode, message);
            }
        } catch (RemoteException e) {
            // A caller that can no longer be reached is only logged, and the request still counts
            // as answered.
            Logger.warn(LOG_TAG, "account response not delivered", e);
        }
    }

    /**
     * One request to the guest authenticator of an account type in a user: binds its service through the
     * container, makes the call, and hands the authenticator's answer on to the guest's response once.
     */
    private abstract static class Session extends IAccountAuthenticatorResponse.Stub {
        /**
         * Null when the caller handed in no binder; answer then skips sending.
         */
        private final IAccountManagerResponse response;
        final String type;
        final int userId;
        /** The type's authenticator in the user, or null. */
        private final Map.Entry<AuthenticatorDescription, ServiceInfo> found;
        /**
         * Set only in start before binding. It stays null for a session that was never bound, and
         * finish then skips the unbind.
         */
        private IGuestServiceConnection connection;
        /**
         * Set once by finish under this object's lock; any later result or error is dropped.
         */
        private boolean done;

        Session(IBinder response, String type, int userId) {
            this.response = IAccountManagerResponse.Stub.asInterface(response);
            this.type = type;
            this.userId = userId;
            // The lookup happens here, not in start, so callers such as getAuthToken can check
            // customTokens() before deciding to start.
            this.found = authenticator(type, userId);
        }

        abstract void run(IAccountAuthenticator authenticator) throws RemoteException;

        final boolean customTokens() {
            // False when no authenticator was found.
            return found != null && found.getKey().customTokens;
        }

        final void start() {
            ProcessRecordG process = found != null ? GProcessSupervisorProvider.startProcess(found.getValue(), userId) : null;
            // A missing authenticator and a process that could not be started both end the session
            // with an error before anything is bound.
            if (process == null) {
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "no authenticator for " + type);
                return;
            }
            connection = new IGuestServiceConnection.Stub() {
                // Guards run() so that the authenticator is called only once per session.
                private boolean connected;

                @Override
                public void connected(ComponentName name, IBinder service, boolean dead) {
                    // A dead or null binding ends the session; finish ignores it if an answer was
                    // already sent.
                    if (dead || service == null) {
                        onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "authenticator died");
                    } else if (!connected) {
                        // the container may report one binding twice
                        connected = true;
                        try {
                            run(IAccountAuthenticator.Stub.asInterface(service));
                        } catch (RemoteException | RuntimeException e) {
                            onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
                        }
                    }
                }
            };
            // An explicit component, so the intent reaches exactly the service that was found for
            // the type.
            Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                    .setClassName(found.getValue().packageName, found.getValue().name);
            // Any result other than 1 counts as failure. finish then unbinds the connection, which
            // is already set.
            if (GuestActivityManager.getInstance().bindGuestService(process.getClientBinder(), null, intent, connection,
                    Context.BIND_AUTO_CREATE, userId) != 1) {
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "authenticator not bound");
            }
        }

        @Override
        public void onResult(Bundle result) {
            // Only results that carry a session bundle are touched, and a type already in the
            // bundle is kept.
            Bundle session = result != null ? result.getBundle(AccountManager.KEY_ACCOUNT_SESSION_BUNDLE) : null;
            if (session != null && !session.containsKey(AccountManager.KEY_ACCOUNT_TYPE)) {
                // finishSessionAsUser finds the authenticator by it, as the platform's does
                session.putString(AccountManager.KEY_ACCOUNT_TYPE, type);
            }
            // A null result reaches answer as ERROR_CODE_INVALID_RESPONSE with this message,
            // instead of being sent as a result.
            finish(result, AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // A null result makes answer send this code and message as an error.
            finish(null, errorCode, errorMessage);
        }

        private void finish(Bundle result, int errorCode, String message) {
            // The check and the set happen under one lock, so if a result and an error race only
            // the first is answered. The unbind and the answer run after the lock is released.
            synchronized (this) {
                if (done) {
                    return;
                }
                done = true;
            }
            // The binding is released before the caller hears back, so every session that finishes
            // unbinds its service once.
            if (connection != null) {
                GuestActivityManager.getInstance().unbindGuestService(connection);
            }
            answer(response, result, errorCode, message);
        }
    }
}
