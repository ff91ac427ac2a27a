/*
 * Serves the guest's account-service calls with no call to the platform's IAccountManager object.
 * ServiceHolderBase creates each concrete nested class through its no-arg constructor and adds it
 * to the proxy under the name that AccountHook derives from the class's simple name. When a call
 * arrives, the hook reads the raw argument array and casts each entry by position. It adds the
 * guest's virtual user id, or in one case its virtual uid, and returns whatever the client gives
 * back. Hooks whose arguments start with a response object pass on only that object's binder and
 * return null themselves.
 */
package com.seltatra.gaia.client.hook.service.account;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.seltatra.gaia.client.ClientContext;
import com.seltatra.gaia.client.hook.proxy.NamedMethodHook;
import com.seltatra.gaia.client.proxy.AccountManagerClient;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The method hooks of the account service, declared as nested MethodHook classes and added by the holder
 * that names this class in its HookMethods annotation. Each hook takes the IAccountManager method its class
 * names and sends the guest's call, with the guest's user, through the AccountManagerClient method of the
 * same purpose, whose arguments follow the platform's order.
 */
final class AccountHookMethods {

    /**
     * The class only groups the nested hooks and static helpers, so it is never instantiated.
     */
    private AccountHookMethods() {
    }

    /**
     * The client is looked up on every call rather than kept in a field, so the hooks hold no
     * state of their own.
     */
    private static AccountManagerClient client() {
        return AccountManagerClient.getInstance();
    }

    /**
     * The id is read at call time, so each call carries whatever virtual user ClientContext holds
     * when the guest calls.
     */
    private static int user() {
        return ClientContext.get().getVirtualUserId();
    }

    /** The binder of the IAccountManagerResponse the guest waits on. */
    private static IBinder response(Object response) {
        // A null response stays null. Any other value must implement IInterface, or the cast
        // throws ClassCastException.
        return response != null ? ((IInterface) response).asBinder() : null;
    }

    /** The method name is the class name with a lower-case first letter. */
    private abstract static class AccountHook extends NamedMethodHook {
        @Override
        public String getMethodName() {
            // Subclasses must be named classes. An anonymous class has an empty simple name, so
            // charAt(0) would throw.
            String name = getClass().getSimpleName();
            // For example, GetAccountsAsUser gives "getAccountsAsUser" and
            // AddAccountExplicitlyWithVisibility gives "addAccountExplicitlyWithVisibility", which
            // must match the interface method exactly.
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }

        @Override
        public Object invoke(Object receiver, Method method, Object... args) {
            // Overriding invoke skips beforeInvoke and replaceResult, so the receiver's own method
            // never runs and the receiver and method are ignored. Nothing here is called
            // reflectively, so an unchecked exception from the client reaches the guest as thrown.
            return call(args);
        }

        /**
         * The array is the proxy's argument array in the interface's parameter order. A wrong type
         * fails its cast, and a null where a boolean or int is unboxed throws
         * NullPointerException.
         */
        abstract Object call(Object[] a);
    }

    static final class GetPassword extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getPassword((Account) a[0], user());
        }
    }

    static final class GetUserData extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getUserData((Account) a[0], (String) a[1], user());
        }
    }

    static final class GetAuthenticatorTypes extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getAuthenticatorTypes(user());
        }
    }

    static final class GetAccountsForPackage extends AccountHook {
        @Override
        Object call(Object[] a) {
            // The argument at index 1 is not forwarded, and null is passed in its place.
            return client().getAccountsForPackage((String) a[0], null, (String) a[2], user());
        }
    }

    static final class GetAccountsByTypeForPackage extends AccountHook {
        @Override
        Object call(Object[] a) {
            // Unlike the other hooks, this one passes the virtual uid instead of the user id. The
            // argument at index 1 is dropped.
            return client().getAccountsByTypeForPackage((String) a[0], ClientContext.get().getVirtualUid(), (String) a[2]);
        }
    }

    static final class GetAccountsAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            // The user id goes between the first and third arguments, following the client
            // method's order. The argument at index 1 is not used.
            return client().getAccountsAsUser((String) a[0], user(), (String) a[2]);
        }
    }

    static final class HasFeatures extends AccountHook {
        @Override
        Object call(Object[] a) {
            // The argument at index 3 is skipped. The hook returns null whatever the client does.
            client().checkFeatures(response(a[0]), (Account) a[1], (String[]) a[2], (String) a[4], user());
            return null;
        }
    }

    static final class GetAccountByTypeAndFeatures extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().getAccountByTypeAndFeatures(response(a[0]), (String) a[1], (String[]) a[2], (String) a[3], user());
            return null;
        }
    }

    static final class GetAccountsByFeatures extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().getAccountsByFeatures(response(a[0]), (String) a[1], (String[]) a[2], (String) a[3], user());
            return null;
        }
    }

    static final class AddAccountExplicitly extends AccountHook {
        @Override
        Object call(Object[] a) {
            // Shares the client method with AddAccountExplicitlyWithVisibility, passing null where
            // that hook passes its visibility map.
            return client().addAccountExplicitly((Account) a[0], (String) a[1], (Bundle) a[2], null, user());
        }
    }

    static final class AddAccountExplicitlyWithVisibility extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().addAccountExplicitly((Account) a[0], (String) a[1], (Bundle) a[2], (Map) a[3], user());
        }
    }

    static final class RemoveAccountAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            // The boolean at index 2 is unboxed, so a null there throws before the client is
            // reached.
            client().removeAccountAsUser(response(a[0]), (Account) a[1], (boolean) a[2], user());
            return null;
        }
    }

    static final class RemoveAccountExplicitly extends AccountHook {
        @Override
        Object call(Object[] a) {
            // Unlike RemoveAccountAsUser, this call takes no response and returns the client's
            // result directly.
            return client().removeAccountExplicitly((Account) a[0], user());
        }
    }

    static final class InvalidateAuthToken extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().invalidateAuthToken((String) a[0], (String) a[1], user());
            return null;
        }
    }

    static final class PeekAuthToken extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().peekAuthToken((Account) a[0], (String) a[1], user());
        }
    }

    static final class SetAuthToken extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().setAuthToken((Account) a[0], (String) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class SetPassword extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().setPassword((Account) a[0], (String) a[1], user());
            return null;
        }
    }

    static final class ClearPassword extends AccountHook {
        @Override
        Object call(Object[] a) {
            // Clearing a password is sent as setPassword with a null password, so both guest calls
            // reach the same client method.
            client().setPassword((Account) a[0], null, user());
            return null;
        }
    }

    static final class SetUserData extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().setUserData((Account) a[0], (String) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class UpdateAppPermission extends AccountHook {
        @Override
        Object call(Object[] a) {
            // No user id is added here, and the four guest arguments pass through in order.
            client().updateAppPermission((Account) a[0], (String) a[1], (int) a[2], (boolean) a[3]);
            return null;
        }
    }

    static final class GetAuthToken extends AccountHook {
        @Override
        Object call(Object[] a) {
            // All six guest arguments are forwarded. The two booleans at indexes 3 and 4 are
            // unboxed and must not be null.
            client().getAuthToken(response(a[0]), (Account) a[1], (String) a[2], (boolean) a[3], (boolean) a[4], (Bundle) a[5], user());
            return null;
        }
    }

    static final class AddAccount extends AccountHook {
        @Override
        Object call(Object[] a) {
            // AddAccount and AddAccountAsUser read the same six argument positions. Each goes to
            // its own client method with the guest's virtual user id.
            client().addAccount(response(a[0]), (String) a[1], (String) a[2], (String[]) a[3], (boolean) a[4], (Bundle) a[5], user());
            return null;
        }
    }

    static final class AddAccountAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().addAccountAsUser(response(a[0]), (String) a[1], (String) a[2], (String[]) a[3], (boolean) a[4], (Bundle) a[5], user());
            return null;
        }
    }

    static final class UpdateCredentials extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().updateCredentials(response(a[0]), (Account) a[1], (String) a[2], (boolean) a[3], (Bundle) a[4], user());
            return null;
        }
    }

    static final class EditProperties extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().editProperties(response(a[0]), (String) a[1], (boolean) a[2], user());
            return null;
        }
    }

    static final class ConfirmCredentialsAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().confirmCredentialsAsUser(response(a[0]), (Account) a[1], (Bundle) a[2], (boolean) a[3], user());
            return null;
        }
    }

    static final class AccountAuthenticated extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().accountAuthenticated((Account) a[0], user());
        }
    }

    static final class GetAuthTokenLabel extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().getAuthTokenLabel(response(a[0]), (String) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class RenameAccount extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().renameAccount(response(a[0]), (Account) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class GetPreviousName extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getPreviousName((Account) a[0], user());
        }
    }

    static final class StartAddAccountSession extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().startAddAccountSession(response(a[0]), (String) a[1], (String) a[2], (String[]) a[3], (boolean) a[4], (Bundle) a[5], user());
            return null;
        }
    }

    static final class StartUpdateCredentialsSession extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().startUpdateCredentialsSession(response(a[0]), (Account) a[1], (String) a[2], (boolean) a[3], (Bundle) a[4], user());
            return null;
        }
    }

    static final class FinishSessionAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            // Bundles sit at indexes 1 and 3 with a boolean between them, and the response binder
            // comes first as in the other session calls.
            client().finishSessionAsUser(response(a[0]), (Bundle) a[1], (boolean) a[2], (Bundle) a[3], user());
            return null;
        }
    }

    static final class IsCredentialsUpdateSuggested extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().isCredentialsUpdateSuggested(response(a[0]), (Account) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class GetPackagesAndVisibilityForAccount extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getPackagesAndVisibilityForAccount((Account) a[0], user());
        }
    }

    static final class SetAccountVisibility extends AccountHook {
        @Override
        Object call(Object[] a) {
            // The int at index 2 is unboxed before the call, and the client's return value goes
            // straight back to the guest.
            return client().setAccountVisibility((Account) a[0], (String) a[1], (int) a[2], user());
        }
    }

    static final class GetAccountVisibility extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getAccountVisibility((Account) a[0], (String) a[1], user());
        }
    }

    static final class GetAccountsAndVisibilityForPackage extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getAccountsAndVisibilityForPackage((String) a[0], (String) a[1], user());
        }
    }

    static final class RegisterAccountListener extends AccountHook {
        @Override
        Object call(Object[] a) {
            // Like UnregisterAccountListener, this passes only the first two arguments and adds no
            // user id.
            client().registerAccountListener((String[]) a[0], (String) a[1]);
            return null;
        }
    }

    static final class UnregisterAccountListener extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().unregisterAccountListener((String[]) a[0], (String) a[1]);
            return null;
        }
    }
}
