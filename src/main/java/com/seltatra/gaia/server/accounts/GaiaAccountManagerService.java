package com.seltatra.gaia.server.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.seltatra.gaia.TagUtils;
import com.seltatra.gaia.helper.utils.Logger;
import com.seltatra.gaia.server.GaiaServiceWrapper;
import com.seltatra.gaia.server.IAccountManager;
import com.seltatra.gaia.server.ServiceBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The guest account service ("account"): each virtual user's accounts are kept in memory; calls that
 * need an account type's authenticator answer nothing yet.
 */
public final class GaiaAccountManagerService extends IAccountManager.AccountManagerStub {

    private static final String LOG_TAG = TagUtils.getTag(GaiaAccountManagerService.class);

    private static final GaiaServiceWrapper SERVICE = new GaiaServiceWrapper(Context.ACCOUNT_SERVICE, new GaiaAccountManagerService(), () -> {
    });

    /** Each virtual user's accounts, in the order added, with what is kept for them. */
    private final Map<Integer, Map<Account, Stored>> users = new HashMap<>();

    private static final class Stored {
        String password;
        String previousName;
        final Bundle userData = new Bundle();
        final Map<String, String> authTokens = new HashMap<>();
        final Map<String, Integer> visibility = new HashMap<>();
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
    public void checkFeatures(IBinder response, Account account, String[] features, String opPackageName, int userId) {
    }

    @Override
    public void getAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) {
    }

    @Override
    public void requestAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) {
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

    @Override
    public void startAccountRequestAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) {
    }

    @Override
    public boolean hasFeatures(Account account) {
        return false;
    }

    /** invalidateAuthToken: the token is dropped from the user's accounts of the type. */
    @Override
    public synchronized void updateAuthTokenType(String accountType, String authToken, int userId) {
        for (Map.Entry<Account, Stored> entry : accounts(userId).entrySet()) {
            if (entry.getKey().type.equals(accountType)) {
                entry.getValue().authTokens.values().removeAll(Collections.singleton(authToken));
            }
        }
    }

    @Override
    public synchronized String peekAuthToken(Account account, String authTokenType, int userId) {
        Stored stored = accounts(userId).get(account);
        return stored != null ? stored.authTokens.get(authTokenType) : null;
    }

    /** setAuthToken. */
    @Override
    public synchronized void changePassword(Account account, String authTokenType, String authToken, int userId) {
        Stored stored = accounts(userId).get(account);
        if (stored != null && authTokenType != null) {
            stored.authTokens.put(authTokenType, authToken);
        }
    }

    /** setPassword, and clearPassword with a null password: as on the platform, the auth tokens go too. */
    @Override
    public synchronized void removeUserData(Account account, String password, int userId) {
        Stored stored = accounts(userId).get(account);
        if (stored != null) {
            stored.password = password;
            stored.authTokens.clear();
        }
    }

    @Override
    public synchronized boolean clearAccount(Account account, int userId) {
        return accounts(userId).remove(account) != null;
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
    public void requestAccountUpdate(IBinder response, Account account, String authTokenType, boolean notifyOnAuthFailure,
                                     boolean expectActivityLaunch, Bundle options, int userId) {
    }

    @Override
    public void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures,
                           boolean expectActivityLaunch, Bundle options, int userId) {
    }

    /** addAccountAsUser. */
    @Override
    public void addAccountWithVisibility(IBinder response, String accountType, String authTokenType, String[] features,
                                         boolean expectActivityLaunch, Bundle options, int userId) {
        addAccount(response, accountType, authTokenType, features, expectActivityLaunch, options, userId);
    }

    /** updateCredentials. */
    @Override
    public void requestAuthToken(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch,
                                 Bundle options, int userId) {
    }

    /** editProperties. */
    @Override
    public void requestAccountType(IBinder response, String accountType, boolean expectActivityLaunch, int userId) {
    }

    /** confirmCredentialsAsUser. */
    @Override
    public void requestAccountWithOptions(IBinder response, Account account, Bundle options, boolean expectActivityLaunch, int userId) {
    }

    /** accountAuthenticated: true for an account the user has. */
    @Override
    public synchronized boolean isAccountRemoved(Account account, int userId) {
        return accounts(userId).containsKey(account);
    }

    /** getAuthTokenLabel. */
    @Override
    public void requestByNames(IBinder response, String accountType, String authTokenType, int userId) {
    }

    /** renameAccount: answers the renamed account, or the account as it was when it cannot be renamed. */
    @Override
    public void confirmPassword(IBinder response, Account account, String newName, int userId) {
        answer(IAccountManagerResponse.Stub.asInterface(response), accountBundle(rename(account, newName, userId)), 0, null);
    }

    private synchronized Account rename(Account account, String newName, int userId) {
        Account renamed = new Account(newName, account.type);
        Map<Account, Stored> accounts = accounts(userId);
        if (!accounts.containsKey(account) || accounts.containsKey(renamed)) {
            return account;
        }
        Stored stored = accounts.remove(account);
        stored.previousName = account.name;
        accounts.put(renamed, stored);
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
    }

    /** startUpdateCredentialsSession. */
    @Override
    public void requestAccountChange(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch,
                                     Bundle options, int userId) {
    }

    /** finishSessionAsUser. */
    @Override
    public void requestWithBundles(IBinder response, Bundle sessionBundle, boolean expectActivityLaunch, Bundle appInfo, int userId) {
    }

    /** isCredentialsUpdateSuggested. */
    @Override
    public void requestAccountAction(IBinder response, Account account, String statusToken, int userId) {
    }

    /** getPackagesAndVisibilityForAccount. */
    @Override
    public synchronized Map getAuthenticatorPackages(Account account, int userId) {
        Stored stored = accounts(userId).get(account);
        return stored != null ? new HashMap<>(stored.visibility) : new HashMap<>();
    }

    /** Also addAccountExplicitlyWithVisibility, whose visibilities come as extras. */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map extras, int userId) {
        if (account == null || accounts(userId).containsKey(account)) {
            return false;
        }
        Stored stored = new Stored();
        stored.password = password;
        if (userdata != null) {
            stored.userData.putAll(userdata);
        }
        if (extras != null) {
            stored.visibility.putAll(extras);
        }
        accounts(userId).put(account, stored);
        return true;
    }

    @Override
    public synchronized boolean setAccountVisibility(Account account, String packageName, int newVisibility, int userId) {
        Stored stored = accounts(userId).get(account);
        if (stored == null || packageName == null) {
            return false;
        }
        stored.visibility.put(packageName, newVisibility);
        return true;
    }

    /** getAccountVisibility. */
    @Override
    public synchronized int getUserDataInt(Account account, String packageName, int userId) {
        Stored stored = accounts(userId).get(account);
        Integer visibility = stored != null ? stored.visibility.get(packageName) : null;
        return visibility != null ? visibility : AccountManager.VISIBILITY_UNDEFINED;
    }

    /** getAccountsAndVisibilityForPackage. */
    @Override
    public synchronized Map getUsersByFeature(String packageName, String accountType, int userId) {
        Map<Account, Integer> out = new HashMap<>();
        for (Account account : list(accountType, userId)) {
            out.put(account, getUserDataInt(account, packageName, userId));
        }
        return out;
    }

    @Override
    public void registerTypes(String[] features, String packageName) {
    }

    @Override
    public void unregisterTypes(String[] features, String packageName) {
    }

    /** Hands the result on to the guest's response, or the error when the result is null. */
    private static void answer(IAccountManagerResponse response, Bundle result, int errorCode, String message) {
        try {
            if (response == null) {
                return;
            }
            if (result != null) {
                response.onResult(result);
            } else {
                response.onError(errorCode, message);
            }
        } catch (RemoteException e) {
            Logger.warn(LOG_TAG, "account response not delivered", e);
        }
    }
}
