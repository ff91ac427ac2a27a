package com.seltatra.gaia.client.proxy;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.server.IAccountManager;

import java.util.Map;

/**
 * Client for the "account" service. Every call goes through the holder, so a missing or dead
 * binder is fetched again right before the call.
 */
public final class AccountManagerClient {
    /**
     * Eager singleton, but the constructor is public. Each extra instance builds its own holder,
     * which in the host process registers one more disconnect listener.
     */
    private static AccountManagerClient INSTANCE = new AccountManagerClient();

    private RemoteServiceHolder<IAccountManager> proxy;

    public AccountManagerClient() {
        // Turns the raw binder returned for "account" into an IAccountManager.
        proxy = new RemoteServiceHolder<>("account", IAccountManager.class, binder -> IAccountManager.AccountManagerStub.asInterface(binder));
    }

    public static AccountManagerClient getInstance() {
        return INSTANCE;
    }

    public final IAccountManager getProxy() {
        return proxy.get();
    }

    /**
     * Only RemoteException is caught here. Any other exception, including one raised when
     * getProxy() returns null, reaches the caller. On a RemoteException the caller gets whatever
     * handleRemoteException returns.
     */
    public final Object getPassword(Account account, int userId) {
        try {
            return getProxy().getPassword(account, userId);
        } catch (RemoteException e) {
            return ClientContext.handleRemoteException(e);
        }
    }

    public final String getUserData(Account account, String key, int userId) {
        try {
            // The key is forwarded unchanged; this method does no null or empty check.
            return getProxy().getUserData(account, key, userId);
        } catch (RemoteException e) {
            // handleRemoteException returns Object, so each method casts its result to its own
            // return type.
            return (String) ClientContext.handleRemoteException(e);
        }
    }

    public final AuthenticatorDescription[] getAuthenticatorTypes(int userId) {
        try {
            return getProxy().getAuthenticatorTypes(userId);
        } catch (RemoteException e) {
            return (AuthenticatorDescription[]) ClientContext.handleRemoteException(e);
        }
    }

    public final Account[] getAccountsByType(String accountType, String packageName, int userId) {
        try {
            // Arguments go to the service unchanged, and the array it returns is passed straight
            // back.
            return getProxy().getAccountsByType(accountType, packageName, userId);
        } catch (RemoteException e) {
            return (Account[]) ClientContext.handleRemoteException(e);
        }
    }

    public final Account[] getAccountsByTypeForPackage(String type, int uid, String opPackageName) {
        try {
            return getProxy().getAccountsByTypeForPackage(type, uid, opPackageName);
        } catch (RemoteException e) {
            return (Account[]) ClientContext.handleRemoteException(e);
        }
    }

    public final Account[] getAccountsForPackage(String packageName, String accountType, String opPackageName, int userId) {
        try {
            return getProxy().getAccountsForPackage(packageName, accountType, opPackageName, userId);
        } catch (RemoteException e) {
            return (Account[]) ClientContext.handleRemoteException(e);
        }
    }

    public final Account[] getAccountsAsUser(String type, int userId, String opPackageName) {
        try {
            return getProxy().getAccountsAsUser(type, userId, opPackageName);
        } catch (RemoteException e) {
            return (Account[]) ClientContext.handleRemoteException(e);
        }
    }

    public final void checkFeatures(IBinder response, Account account, String[] features, String opPackageName, int userId) {
        try {
            // Methods with no return value drop whatever handleRemoteException returns. A caller
            // sees a normal return even when the remote call failed.
            getProxy().checkFeatures(response, account, features, opPackageName, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void getAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) {
        try {
            getProxy().getAccountsByFeatures(response, accountType, features, opPackageName, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) {
        try {
            getProxy().requestAccountsByFeatures(response, accountType, features, opPackageName, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final boolean checkProvider(Account account, String providerName, Bundle extras) {
        try {
            return getProxy().checkProvider(account, providerName, extras);
        } catch (RemoteException e) {
            // The cast result is unboxed into a boolean, so a null from handleRemoteException
            // would raise a NullPointerException here instead of returning.
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final void startAccountRequest(IBinder response, Account account, boolean expectActivityLaunch) {
        try {
            // Any result reaches the caller through the response binder, not through a return
            // value.
            getProxy().startAccountRequest(response, account, expectActivityLaunch);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void startAccountRequestAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) {
        try {
            getProxy().startAccountRequestAsUser(response, account, expectActivityLaunch, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final boolean hasFeatures(Account account) {
        try {
            return getProxy().hasFeatures(account);
        } catch (RemoteException e) {
            // Unboxed like checkProvider above, so a null result raises a NullPointerException.
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final void updateAuthTokenType(String accountType, String authTokenType, int userId) {
        try {
            getProxy().updateAuthTokenType(accountType, authTokenType, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final String peekAuthToken(Account account, String authTokenType, int userId) {
        try {
            return getProxy().peekAuthToken(account, authTokenType, userId);
        } catch (RemoteException e) {
            return (String) ClientContext.handleRemoteException(e);
        }
    }

    public final void changePassword(Account account, String oldPassword, String newPassword, int userId) {
        try {
            getProxy().changePassword(account, oldPassword, newPassword, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void removeUserData(Account account, String key, int userId) {
        try {
            getProxy().removeUserData(account, key, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final boolean clearAccount(Account account, int userId) {
        try {
            return getProxy().clearAccount(account, userId);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final void setUserData(Account account, String key, String value, int userId) {
        try {
            getProxy().setUserData(account, key, value, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void setAuthTokenVisibility(Account account, String authTokenType, int uid, boolean visible) {
        try {
            getProxy().setAuthTokenVisibility(account, authTokenType, uid, visible);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestAccountUpdate(IBinder response, Account account, String features, boolean expectActivityLaunch, boolean hasDialogUpdatesData, Bundle hasConfirmedAddAccountData, int userId) {
        try {
            getProxy().requestAccountUpdate(response, account, features, expectActivityLaunch, hasDialogUpdatesData, hasConfirmedAddAccountData, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle hasDialogUpdatesData, int userId) {
        try {
            // Same pattern as the other void calls: a RemoteException is handled and then dropped,
            // so the caller learns nothing of the failure from this method.
            getProxy().addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, hasDialogUpdatesData, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void addAccountWithVisibility(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasConfirmedAddAccountData, int relevantAccountsSetVisibility) {
        try {
            getProxy().addAccountWithVisibility(response, accountType, authTokenType, features, expectActivityLaunch, hasConfirmedAddAccountData, relevantAccountsSetVisibility);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestAuthToken(IBinder response, Account account, String authToken, boolean requestNewAccount, Bundle relevantAccountsSetVisibility, int userId) {
        try {
            getProxy().requestAuthToken(response, account, authToken, requestNewAccount, relevantAccountsSetVisibility, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestAccountType(IBinder response, String accountType, boolean relevantAccounts, int userId) {
        try {
            getProxy().requestAccountType(response, accountType, relevantAccounts, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestAccountWithOptions(IBinder response, Account account, Bundle ver, boolean callerOnly, int status) {
        try {
            getProxy().requestAccountWithOptions(response, account, ver, callerOnly, status);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final boolean isAccountRemoved(Account account, int userId) {
        try {
            return getProxy().isAccountRemoved(account, userId);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final void requestByNames(IBinder response, String features, String doNotDismiss, int userId) {
        try {
            getProxy().requestByNames(response, features, doNotDismiss, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void confirmPassword(IBinder response, Account account, String password, int userId) {
        try {
            getProxy().confirmPassword(response, account, password, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final String getPreviousName(Account account, int userId) {
        try {
            return getProxy().getPreviousName(account, userId);
        } catch (RemoteException e) {
            return (String) ClientContext.handleRemoteException(e);
        }
    }

    public final void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasDialogUpdatesData, int userId) {
        try {
            getProxy().startAddAccountSession(response, accountType, authTokenType, features, expectActivityLaunch, hasDialogUpdatesData, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestAccountChange(IBinder response, Account account, String oldName, boolean newPassword, Bundle callerPackageName, int userId) {
        try {
            getProxy().requestAccountChange(response, account, oldName, newPassword, callerPackageName, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestWithBundles(IBinder response, Bundle extras, boolean callerOnly, Bundle callerPackageName, int userId) {
        try {
            getProxy().requestWithBundles(response, extras, callerOnly, callerPackageName, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void requestAccountAction(IBinder response, Account account, String dismissNotification, int userId) {
        try {
            getProxy().requestAccountAction(response, account, dismissNotification, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final Map getAuthenticatorPackages(Account account, int userId) {
        try {
            return getProxy().getAuthenticatorPackages(account, userId);
        } catch (RemoteException e) {
            return (Map) ClientContext.handleRemoteException(e);
        }
    }

    public final boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map extras, int userId) {
        try {
            return getProxy().addAccountExplicitly(account, password, userdata, extras, userId);
        } catch (RemoteException e) {
            // The result is unboxed to a boolean, with the same null behavior as the other boolean
            // methods.
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final boolean setAccountVisibility(Account account, String packageName, int newVisibility, int userId) {
        try {
            // The service's boolean is returned as is. On a RemoteException it depends on the
            // unboxed result of handleRemoteException.
            return getProxy().setAccountVisibility(account, packageName, newVisibility, userId);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final int getUserDataInt(Account account, String key, int userId) {
        try {
            return getProxy().getUserDataInt(account, key, userId);
        } catch (RemoteException e) {
            // The result is unboxed to an int, so a null from handleRemoteException raises a
            // NullPointerException rather than giving a default of 0.
            return (Integer) ClientContext.handleRemoteException(e);
        }
    }

    public final Map getUsersByFeature(String features, String packageName, int userId) {
        try {
            // The raw Map from the service is returned as is, with no copy or type check made
            // here.
            return getProxy().getUsersByFeature(features, packageName, userId);
        } catch (RemoteException e) {
            return (Map) ClientContext.handleRemoteException(e);
        }
    }

    public final void registerTypes(String[] features, String packageName) {
        try {
            getProxy().registerTypes(features, packageName);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void unregisterTypes(String[] features, String packageName) {
        try {
            getProxy().unregisterTypes(features, packageName);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

}
