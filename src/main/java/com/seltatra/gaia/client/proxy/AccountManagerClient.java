/*
 * Client-side facade for the account service. Each method fetches the current IAccountManager
 * proxy from a RemoteServiceHolder bound to the service name "account" and forwards its arguments
 * unchanged. A RemoteException never reaches callers; it goes to
 * ClientContext.handleRemoteException, whose return value is cast to the method's return type, or
 * discarded for void methods. Calls share only the holder, which may swap in a fresh binder
 * between calls, so no proxy reference is cached here.
 */
package com.seltatra.gaia.client.proxy;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.server.IAccountManager;

import java.util.Map;

public final class AccountManagerClient {
    /**
     * Built during class initialization, which runs the constructor and so
     * ClientContext.get().isHostProcess() inside RemoteServiceHolder. ClientContext.get() must
     * therefore already work when this class is first touched.
     */
    private static AccountManagerClient INSTANCE = new AccountManagerClient();

    /**
     * Owns the binder's lifecycle: lookup by name, conversion through the stub's asInterface, and
     * a new lookup whenever the cached binder is null or found dead.
     */
    private RemoteServiceHolder<IAccountManager> holder;

    /**
     * Public, so other code can create extra instances. Each one gets its own holder and, in the
     * host process, its own disconnect listener registered with GProcessClient.
     */
    public AccountManagerClient() {
        holder = new RemoteServiceHolder<>("account", IAccountManager.class, binder -> IAccountManager.AccountManagerStub.asInterface(binder));
    }

    public static AccountManagerClient getInstance() {
        return INSTANCE;
    }

    /**
     * Resolved again on every call, so two consecutive methods can reach different binders if the
     * cached one was cleared or died in between.
     */
    public final IAccountManager getProxy() {
        return holder.get();
    }

    /**
     * Returns Object rather than String, so the handler's result passes through with no cast and
     * callers must cast it themselves.
     */
    public final Object getPassword(Account account, int userId) {
        try {
            return getProxy().getPassword(account, userId);
        } catch (RemoteException e) {
            return ClientContext.handleRemoteException(e);
        }
    }

    /**
     * The cast to String means the handler's return must be null or a String; any other type
     * raises ClassCastException in place of the RemoteException.
     */
    public final String getUserData(Account account, String key, int userId) {
        try {
            return getProxy().getUserData(account, key, userId);
        } catch (RemoteException e) {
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
            return getProxy().getAccountsByType(accountType, packageName, userId);
        } catch (RemoteException e) {
            return (Account[]) ClientContext.handleRemoteException(e);
        }
    }

    /**
     * The second argument is a uid, not a user id, while the neighbouring getAccountsAsUser takes
     * (type, userId, opPackageName) in the same positions.
     */
    public final Account[] getAccountsByTypeForPackage(String type, int uid, String opPackageName) {
        try {
            return getProxy().getAccountsByTypeForPackage(type, uid, opPackageName);
        } catch (RemoteException e) {
            return (Account[]) ClientContext.handleRemoteException(e);
        }
    }

    /**
     * packageName comes before accountType here, the reverse of getAccountsByType. Both are
     * Strings, so swapping them still compiles.
     */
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

    /**
     * Returns nothing. The response binder is passed through as is, and whatever the handler
     * returns on failure is dropped.
     */
    public final void checkFeatures(IBinder response, Account account, String[] features, String opPackageName, int userId) {
        try {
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

    public final void getAccountByTypeAndFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) {
        try {
            getProxy().getAccountByTypeAndFeatures(response, accountType, features, opPackageName, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Casts to Boolean and then unboxes, so the handler must return a Boolean here. A null would
     * throw NullPointerException on unboxing, and another type would throw ClassCastException. No
     * user id is sent.
     */
    public final boolean checkProvider(Account account, String providerName, Bundle extras) {
        try {
            return getProxy().checkProvider(account, providerName, extras);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final void startAccountRequest(IBinder response, Account account, boolean expectActivityLaunch) {
        try {
            getProxy().startAccountRequest(response, account, expectActivityLaunch);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void removeAccountAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) {
        try {
            getProxy().removeAccountAsUser(response, account, expectActivityLaunch, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Only the account is sent, with no user id or package, unlike most calls here.
     */
    public final boolean hasFeatures(Account account) {
        try {
            return getProxy().hasFeatures(account);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final void invalidateAuthToken(String accountType, String authToken, int userId) {
        try {
            getProxy().invalidateAuthToken(accountType, authToken, userId);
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

    public final void setAuthToken(Account account, String authTokenType, String authToken, int userId) {
        try {
            getProxy().setAuthToken(account, authTokenType, authToken, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void setPassword(Account account, String password, int userId) {
        try {
            getProxy().setPassword(account, password, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Follows the same Boolean unboxing rule as checkProvider when the remote call fails.
     */
    public final boolean removeAccountExplicitly(Account account, int userId) {
        try {
            return getProxy().removeAccountExplicitly(account, userId);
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

    /**
     * Identifies the app by uid plus a visible flag rather than by package name and user id.
     */
    public final void updateAppPermission(Account account, String authTokenType, int uid, boolean visible) {
        try {
            getProxy().updateAppPermission(account, authTokenType, uid, visible);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * All seven arguments are forwarded in the order received. notifyOnAuthFailure and
     * expectActivityLaunch are adjacent booleans, so swapping them compiles without error.
     */
    public final void getAuthToken(IBinder response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options, int userId) {
        try {
            getProxy().getAuthToken(response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Has the same parameter list as addAccountAsUser but maps to a different remote method, and
     * both pass userId explicitly.
     */
    public final void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options, int userId) {
        try {
            getProxy().addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void addAccountAsUser(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle options, int userId) {
        try {
            getProxy().addAccountAsUser(response, accountType, authTokenType, features, expectActivityLaunch, options, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void updateCredentials(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options, int userId) {
        try {
            getProxy().updateCredentials(response, account, authTokenType, expectActivityLaunch, options, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void editProperties(IBinder response, String accountType, boolean expectActivityLaunch, int userId) {
        try {
            getProxy().editProperties(response, accountType, expectActivityLaunch, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * options comes before expectActivityLaunch here, the opposite of updateCredentials and the
     * session calls. The two have different types, so a swap would not compile.
     */
    public final void confirmCredentialsAsUser(IBinder response, Account account, Bundle options, boolean expectActivityLaunch, int userId) {
        try {
            getProxy().confirmCredentialsAsUser(response, account, options, expectActivityLaunch, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final boolean accountAuthenticated(Account account, int userId) {
        try {
            return getProxy().accountAuthenticated(account, userId);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final void getAuthTokenLabel(IBinder response, String accountType, String authTokenType, int userId) {
        try {
            getProxy().getAuthTokenLabel(response, accountType, authTokenType, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void renameAccount(IBinder response, Account account, String newName, int userId) {
        try {
            getProxy().renameAccount(response, account, newName, userId);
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

    public final void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle options, int userId) {
        try {
            getProxy().startAddAccountSession(response, accountType, authTokenType, features, expectActivityLaunch, options, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void startUpdateCredentialsSession(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options, int userId) {
        try {
            getProxy().startUpdateCredentialsSession(response, account, authTokenType, expectActivityLaunch, options, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Takes two Bundles, sessionBundle first and appInfo second, and swapping them compiles
     * silently.
     */
    public final void finishSessionAsUser(IBinder response, Bundle sessionBundle, boolean expectActivityLaunch, Bundle appInfo, int userId) {
        try {
            getProxy().finishSessionAsUser(response, sessionBundle, expectActivityLaunch, appInfo, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Returns void, so any answer can only come back through the response binder.
     */
    public final void isCredentialsUpdateSuggested(IBinder response, Account account, String statusToken, int userId) {
        try {
            getProxy().isCredentialsUpdateSuggested(response, account, statusToken, userId);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Uses a raw Map, so the entry types are whatever the remote interface returns and are not
     * checked here.
     */
    public final Map getPackagesAndVisibilityForAccount(Account account, int userId) {
        try {
            return getProxy().getPackagesAndVisibilityForAccount(account, userId);
        } catch (RemoteException e) {
            return (Map) ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Sends the password, user data and visibility map in one remote call. On failure the same
     * Boolean unboxing rule applies.
     */
    public final boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map visibility, int userId) {
        try {
            return getProxy().addAccountExplicitly(account, password, userdata, visibility, userId);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    public final boolean setAccountVisibility(Account account, String packageName, int newVisibility, int userId) {
        try {
            return getProxy().setAccountVisibility(account, packageName, newVisibility, userId);
        } catch (RemoteException e) {
            return (Boolean) ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Casts to Integer and then unboxes to int, so a null from the handler throws
     * NullPointerException instead of yielding a visibility value.
     */
    public final int getAccountVisibility(Account account, String packageName, int userId) {
        try {
            return getProxy().getAccountVisibility(account, packageName, userId);
        } catch (RemoteException e) {
            return (Integer) ClientContext.handleRemoteException(e);
        }
    }

    public final Map getAccountsAndVisibilityForPackage(String packageName, String accountType, int userId) {
        try {
            return getProxy().getAccountsAndVisibilityForPackage(packageName, accountType, userId);
        } catch (RemoteException e) {
            return (Map) ClientContext.handleRemoteException(e);
        }
    }

    /**
     * Registration is keyed by the account types and the calling package, with no user id;
     * unregisterAccountListener takes the same pair.
     */
    public final void registerAccountListener(String[] accountTypes, String opPackageName) {
        try {
            getProxy().registerAccountListener(accountTypes, opPackageName);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

    public final void unregisterAccountListener(String[] accountTypes, String opPackageName) {
        try {
            getProxy().unregisterAccountListener(accountTypes, opPackageName);
        } catch (RemoteException e) {
            ClientContext.handleRemoteException(e);
        }
    }

}
