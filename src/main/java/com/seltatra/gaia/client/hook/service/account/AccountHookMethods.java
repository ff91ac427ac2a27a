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
 * same purpose; where the client's names differ from the platform's, its methods follow the platform's order.
 */
final class AccountHookMethods {

    private AccountHookMethods() {
    }

    private static AccountManagerClient client() {
        return AccountManagerClient.getInstance();
    }

    private static int user() {
        return ClientContext.get().getVirtualUserId();
    }

    /** The binder of the IAccountManagerResponse the guest waits on. */
    private static IBinder response(Object response) {
        return response != null ? ((IInterface) response).asBinder() : null;
    }

    /** The method name is the class name with a lower-case first letter. */
    private abstract static class AccountHook extends NamedMethodHook {
        @Override
        public String getMethodName() {
            String name = getClass().getSimpleName();
            return Character.toLowerCase(name.charAt(0)) + name.substring(1);
        }

        @Override
        public Object invoke(Object receiver, Method method, Object... args) {
            return call(args);
        }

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
            return client().getAccountsForPackage((String) a[0], null, (String) a[2], user());
        }
    }

    static final class GetAccountsByTypeForPackage extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getAccountsByTypeForPackage((String) a[0], ClientContext.get().getVirtualUid(), (String) a[2]);
        }
    }

    static final class GetAccountsAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getAccountsAsUser((String) a[0], user(), (String) a[2]);
        }
    }

    static final class HasFeatures extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().checkFeatures(response(a[0]), (Account) a[1], (String[]) a[2], (String) a[4], user());
            return null;
        }
    }

    static final class GetAccountByTypeAndFeatures extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestAccountsByFeatures(response(a[0]), (String) a[1], (String[]) a[2], (String) a[3], user());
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
            client().startAccountRequestAsUser(response(a[0]), (Account) a[1], (boolean) a[2], user());
            return null;
        }
    }

    static final class RemoveAccountExplicitly extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().clearAccount((Account) a[0], user());
        }
    }

    static final class InvalidateAuthToken extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().updateAuthTokenType((String) a[0], (String) a[1], user());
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
            client().changePassword((Account) a[0], (String) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class SetPassword extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().removeUserData((Account) a[0], (String) a[1], user());
            return null;
        }
    }

    static final class ClearPassword extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().removeUserData((Account) a[0], null, user());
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
            client().setAuthTokenVisibility((Account) a[0], (String) a[1], (int) a[2], (boolean) a[3]);
            return null;
        }
    }

    static final class GetAuthToken extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestAccountUpdate(response(a[0]), (Account) a[1], (String) a[2], (boolean) a[3], (boolean) a[4], (Bundle) a[5], user());
            return null;
        }
    }

    static final class AddAccount extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().addAccount(response(a[0]), (String) a[1], (String) a[2], (String[]) a[3], (boolean) a[4], (Bundle) a[5], user());
            return null;
        }
    }

    static final class AddAccountAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().addAccountWithVisibility(response(a[0]), (String) a[1], (String) a[2], (String[]) a[3], (boolean) a[4], (Bundle) a[5], user());
            return null;
        }
    }

    static final class UpdateCredentials extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestAuthToken(response(a[0]), (Account) a[1], (String) a[2], (boolean) a[3], (Bundle) a[4], user());
            return null;
        }
    }

    static final class EditProperties extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestAccountType(response(a[0]), (String) a[1], (boolean) a[2], user());
            return null;
        }
    }

    static final class ConfirmCredentialsAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestAccountWithOptions(response(a[0]), (Account) a[1], (Bundle) a[2], (boolean) a[3], user());
            return null;
        }
    }

    static final class AccountAuthenticated extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().isAccountRemoved((Account) a[0], user());
        }
    }

    static final class GetAuthTokenLabel extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestByNames(response(a[0]), (String) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class RenameAccount extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().confirmPassword(response(a[0]), (Account) a[1], (String) a[2], user());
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
            client().requestAccountChange(response(a[0]), (Account) a[1], (String) a[2], (boolean) a[3], (Bundle) a[4], user());
            return null;
        }
    }

    static final class FinishSessionAsUser extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestWithBundles(response(a[0]), (Bundle) a[1], (boolean) a[2], (Bundle) a[3], user());
            return null;
        }
    }

    static final class IsCredentialsUpdateSuggested extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().requestAccountAction(response(a[0]), (Account) a[1], (String) a[2], user());
            return null;
        }
    }

    static final class GetPackagesAndVisibilityForAccount extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getAuthenticatorPackages((Account) a[0], user());
        }
    }

    static final class SetAccountVisibility extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().setAccountVisibility((Account) a[0], (String) a[1], (int) a[2], user());
        }
    }

    static final class GetAccountVisibility extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getUserDataInt((Account) a[0], (String) a[1], user());
        }
    }

    static final class GetAccountsAndVisibilityForPackage extends AccountHook {
        @Override
        Object call(Object[] a) {
            return client().getUsersByFeature((String) a[0], (String) a[1], user());
        }
    }

    static final class RegisterAccountListener extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().registerTypes((String[]) a[0], (String) a[1]);
            return null;
        }
    }

    static final class UnregisterAccountListener extends AccountHook {
        @Override
        Object call(Object[] a) {
            client().unregisterTypes((String[]) a[0], (String) a[1]);
            return null;
        }
    }
}
