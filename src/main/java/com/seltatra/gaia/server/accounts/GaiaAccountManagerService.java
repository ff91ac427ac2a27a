package com.seltatra.gaia.server.accounts;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;

import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.IAccountManager;
import com.seltatra.gaia.server.ServiceBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The guest account service ("account"): accounts are kept in memory; calls it has no store for
 * answer nothing.
 */
public final class GaiaAccountManagerService extends IAccountManager.AccountManagerStub {

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper(Context.ACCOUNT_SERVICE, new GaiaAccountManagerService(), () -> {
    });

    /** Each virtual user's accounts, in the order added, with their passwords and user data. */
    private final Map<Integer, Map<Account, Stored>> users = new HashMap<>();

    private static final class Stored {
        String password;
        final Bundle userData = new Bundle();
    }

    private GaiaAccountManagerService() {
    }

    public static ServiceBinder get() {
        return SERVICE;
    }

    private Map<Account, Stored> accounts(int userId) {
        return users.computeIfAbsent(userId, u -> new LinkedHashMap<>());
    }

    /** The user's accounts of the given type, or all when the type is null. */
    private synchronized Account[] list(String type, int userId) {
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
        return null;
    }

    @Override
    public Account[] getAccountsByType(String accountType, String packageName, int userId) {
        return list(accountType, userId);
    }

    @Override
    public Account[] getAccountsByTypeForPackage(String type, int uid, String opPackageName) {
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
    public void checkFeatures(IBinder response, Account account, String[] features, String opPackageName) {
    }

    @Override
    public void getAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName) {
    }

    @Override
    public void requestAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName) {
    }

    @Override
    public boolean checkProvider(Account account, String providerName, Bundle extras) {
        return false;
    }

    @Override
    public void startAccountRequest(IBinder response, Account account, boolean expectActivityLaunch) {
    }

    @Override
    public void startAccountRequestAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) {
    }

    @Override
    public boolean hasFeatures(Account account) {
        return false;
    }

    @Override
    public void updateAuthTokenType(String accountType, String authTokenType) {
    }

    @Override
    public String peekAuthToken(Account account, String authTokenType) {
        return null;
    }

    @Override
    public void changePassword(Account account, String oldPassword, String newPassword) {
    }

    @Override
    public void removeUserData(Account account, String key) {
    }

    @Override
    public synchronized void clearAccount(Account account, int userId) {
        accounts(userId).remove(account);
    }

    @Override
    public synchronized void setUserData(Account account, String key, String value, int userId) {
        Stored stored = accounts(userId).get(account);
        if (stored != null) {
            stored.userData.putString(key, value);
        }
    }

    @Override
    public void setAuthTokenVisibility(Account account, String authTokenType, int uid, boolean visible) {
    }

    @Override
    public void requestAccountUpdate(IBinder response, Account account, String features, boolean expectActivityLaunch, boolean hasDialogUpdatesData, Bundle hasConfirmedAddAccountData) {
    }

    @Override
    public void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle hasDialogUpdatesData) {
    }

    @Override
    public void addAccountWithVisibility(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasConfirmedAddAccountData, int relevantAccountsSetVisibility) {
    }

    @Override
    public void requestAuthToken(IBinder response, Account account, String authToken, boolean requestNewAccount, Bundle relevantAccountsSetVisibility) {
    }

    @Override
    public void requestAccountType(IBinder response, String accountType, boolean relevantAccounts) {
    }

    @Override
    public void requestAccountWithOptions(IBinder response, Account account, Bundle ver, boolean callerOnly, int status) {
    }

    @Override
    public boolean isAccountRemoved(Account account) {
        return false;
    }

    @Override
    public void requestByNames(IBinder response, String features, String doNotDismiss) {
    }

    @Override
    public void confirmPassword(IBinder response, Account account, String password) {
    }

    @Override
    public String getPreviousName(Account account) {
        return null;
    }

    @Override
    public void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasDialogUpdatesData) {
    }

    @Override
    public void requestAccountChange(IBinder response, Account account, String oldName, boolean newPassword, Bundle callerPackageName) {
    }

    @Override
    public void requestWithBundles(IBinder response, Bundle extras, boolean callerOnly, Bundle callerPackageName, int userId) {
    }

    @Override
    public void requestAccountAction(IBinder response, Account account, String dismissNotification) {
    }

    @Override
    public Map getAuthenticatorPackages(Account account) {
        return null;
    }

    @Override
    public synchronized boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map extras, int userId) {
        if (account == null || accounts(userId).containsKey(account)) {
            return false;
        }
        Stored stored = new Stored();
        stored.password = password;
        if (userdata != null) {
            stored.userData.putAll(userdata);
        }
        accounts(userId).put(account, stored);
        return true;
    }

    @Override
    public boolean setAccountVisibility(Account account, String packageName, int newVisibility) {
        return false;
    }

    @Override
    public int getUserDataInt(Account account, String key) {
        return 0;
    }

    @Override
    public Map getUsersByFeature(String features, String packageName) {
        return null;
    }

    @Override
    public void registerTypes(String[] features, String packageName) {
    }

    @Override
    public void unregisterTypes(String[] features, String packageName) {
    }
}
