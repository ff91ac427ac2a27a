package com.seltatra.gaia.server;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.Map;

/**
 * The guest account service ("account"), with the calls of AccountManagerClient.
 */
@SuppressWarnings("rawtypes")
public interface IAccountManager extends IInterface {

    String getPassword(Account account, int userId) throws RemoteException;

    String getUserData(Account account, String key, int userId) throws RemoteException;

    AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException;

    Account[] getAccountsByType(String accountType, String packageName, int userId) throws RemoteException;

    Account[] getAccountsByTypeForPackage(String type, int uid, String opPackageName) throws RemoteException;

    Account[] getAccountsForPackage(String packageName, String accountType, String opPackageName, int userId) throws RemoteException;

    Account[] getAccountsAsUser(String type, int userId, String opPackageName) throws RemoteException;

    void checkFeatures(IBinder response, Account account, String[] features, String opPackageName, int userId) throws RemoteException;

    void getAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) throws RemoteException;

    void requestAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) throws RemoteException;

    boolean checkProvider(Account account, String providerName, Bundle extras) throws RemoteException;

    void startAccountRequest(IBinder response, Account account, boolean expectActivityLaunch) throws RemoteException;

    void startAccountRequestAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) throws RemoteException;

    boolean hasFeatures(Account account) throws RemoteException;

    void updateAuthTokenType(String accountType, String authTokenType, int userId) throws RemoteException;

    String peekAuthToken(Account account, String authTokenType, int userId) throws RemoteException;

    void changePassword(Account account, String oldPassword, String newPassword, int userId) throws RemoteException;

    void removeUserData(Account account, String key, int userId) throws RemoteException;

    boolean clearAccount(Account account, int userId) throws RemoteException;

    void setUserData(Account account, String key, String value, int userId) throws RemoteException;

    void setAuthTokenVisibility(Account account, String authTokenType, int uid, boolean visible) throws RemoteException;

    void requestAccountUpdate(IBinder response, Account account, String features, boolean expectActivityLaunch, boolean hasDialogUpdatesData, Bundle hasConfirmedAddAccountData, int userId) throws RemoteException;

    void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle hasDialogUpdatesData, int userId) throws RemoteException;

    void addAccountWithVisibility(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasConfirmedAddAccountData, int relevantAccountsSetVisibility) throws RemoteException;

    void requestAuthToken(IBinder response, Account account, String authToken, boolean requestNewAccount, Bundle relevantAccountsSetVisibility, int userId) throws RemoteException;

    void requestAccountType(IBinder response, String accountType, boolean relevantAccounts, int userId) throws RemoteException;

    void requestAccountWithOptions(IBinder response, Account account, Bundle ver, boolean callerOnly, int status) throws RemoteException;

    boolean isAccountRemoved(Account account, int userId) throws RemoteException;

    void requestByNames(IBinder response, String features, String doNotDismiss, int userId) throws RemoteException;

    void confirmPassword(IBinder response, Account account, String password, int userId) throws RemoteException;

    String getPreviousName(Account account, int userId) throws RemoteException;

    void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasDialogUpdatesData, int userId) throws RemoteException;

    void requestAccountChange(IBinder response, Account account, String oldName, boolean newPassword, Bundle callerPackageName, int userId) throws RemoteException;

    void requestWithBundles(IBinder response, Bundle extras, boolean callerOnly, Bundle callerPackageName, int userId) throws RemoteException;

    void requestAccountAction(IBinder response, Account account, String dismissNotification, int userId) throws RemoteException;

    Map getAuthenticatorPackages(Account account, int userId) throws RemoteException;

    boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map extras, int userId) throws RemoteException;

    boolean setAccountVisibility(Account account, String packageName, int newVisibility, int userId) throws RemoteException;

    int getUserDataInt(Account account, String key, int userId) throws RemoteException;

    Map getUsersByFeature(String features, String packageName, int userId) throws RemoteException;

    void registerTypes(String[] features, String packageName) throws RemoteException;

    void unregisterTypes(String[] features, String packageName) throws RemoteException;

    abstract class AccountManagerStub extends Binder implements IAccountManager {
        private static final String DESCRIPTOR = "com.seltatra.gaia.server.IAccountManager";

        static final int TRANSACTION_getPassword = 1;
        static final int TRANSACTION_getUserData = 2;
        static final int TRANSACTION_getAuthenticatorTypes = 3;
        static final int TRANSACTION_getAccountsByType = 4;
        static final int TRANSACTION_getAccountsByTypeForPackage = 5;
        static final int TRANSACTION_getAccountsForPackage = 6;
        static final int TRANSACTION_getAccountsAsUser = 7;
        static final int TRANSACTION_checkFeatures = 8;
        static final int TRANSACTION_getAccountsByFeatures = 9;
        static final int TRANSACTION_requestAccountsByFeatures = 10;
        static final int TRANSACTION_checkProvider = 11;
        static final int TRANSACTION_startAccountRequest = 12;
        static final int TRANSACTION_startAccountRequestAsUser = 13;
        static final int TRANSACTION_hasFeatures = 14;
        static final int TRANSACTION_updateAuthTokenType = 15;
        static final int TRANSACTION_peekAuthToken = 16;
        static final int TRANSACTION_changePassword = 17;
        static final int TRANSACTION_removeUserData = 18;
        static final int TRANSACTION_clearAccount = 19;
        static final int TRANSACTION_setUserData = 20;
        static final int TRANSACTION_setAuthTokenVisibility = 21;
        static final int TRANSACTION_requestAccountUpdate = 22;
        static final int TRANSACTION_addAccount = 23;
        static final int TRANSACTION_addAccountWithVisibility = 24;
        static final int TRANSACTION_requestAuthToken = 25;
        static final int TRANSACTION_requestAccountType = 26;
        static final int TRANSACTION_requestAccountWithOptions = 27;
        static final int TRANSACTION_isAccountRemoved = 28;
        static final int TRANSACTION_requestByNames = 29;
        static final int TRANSACTION_confirmPassword = 30;
        static final int TRANSACTION_getPreviousName = 31;
        static final int TRANSACTION_startAddAccountSession = 32;
        static final int TRANSACTION_requestAccountChange = 33;
        static final int TRANSACTION_requestWithBundles = 34;
        static final int TRANSACTION_requestAccountAction = 35;
        static final int TRANSACTION_getAuthenticatorPackages = 36;
        static final int TRANSACTION_addAccountExplicitly = 37;
        static final int TRANSACTION_setAccountVisibility = 38;
        static final int TRANSACTION_getUserDataInt = 39;
        static final int TRANSACTION_getUsersByFeature = 40;
        static final int TRANSACTION_registerTypes = 41;
        static final int TRANSACTION_unregisterTypes = 42;

        public AccountManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAccountManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountManager) {
                return (IAccountManager) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static void writeNullable(Parcel parcel, Parcelable value) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    String result = getPassword(account, userId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String key = data.readString();
                    int userId = data.readInt();
                    String result = getUserData(account, key, userId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getAuthenticatorTypes: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    AuthenticatorDescription[] result = getAuthenticatorTypes(userId);
                    reply.writeNoException();
                    reply.writeTypedArray(result, 0);
                    return true;
                }
                case TRANSACTION_getAccountsByType: {
                    data.enforceInterface(DESCRIPTOR);
                    String accountType = data.readString();
                    String packageName = data.readString();
                    int userId = data.readInt();
                    Account[] result = getAccountsByType(accountType, packageName, userId);
                    reply.writeNoException();
                    reply.writeTypedArray(result, 0);
                    return true;
                }
                case TRANSACTION_getAccountsByTypeForPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String type = data.readString();
                    int uid = data.readInt();
                    String opPackageName = data.readString();
                    Account[] result = getAccountsByTypeForPackage(type, uid, opPackageName);
                    reply.writeNoException();
                    reply.writeTypedArray(result, 0);
                    return true;
                }
                case TRANSACTION_getAccountsForPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String accountType = data.readString();
                    String opPackageName = data.readString();
                    int userId = data.readInt();
                    Account[] result = getAccountsForPackage(packageName, accountType, opPackageName, userId);
                    reply.writeNoException();
                    reply.writeTypedArray(result, 0);
                    return true;
                }
                case TRANSACTION_getAccountsAsUser: {
                    data.enforceInterface(DESCRIPTOR);
                    String type = data.readString();
                    int userId = data.readInt();
                    String opPackageName = data.readString();
                    Account[] result = getAccountsAsUser(type, userId, opPackageName);
                    reply.writeNoException();
                    reply.writeTypedArray(result, 0);
                    return true;
                }
                case TRANSACTION_checkFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String[] features = data.createStringArray();
                    String opPackageName = data.readString();
                    int userId = data.readInt();
                    checkFeatures(response, account, features, opPackageName, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAccountsByFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String[] features = data.createStringArray();
                    String opPackageName = data.readString();
                    int userId = data.readInt();
                    getAccountsByFeatures(response, accountType, features, opPackageName, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAccountsByFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String[] features = data.createStringArray();
                    String opPackageName = data.readString();
                    int userId = data.readInt();
                    requestAccountsByFeatures(response, accountType, features, opPackageName, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkProvider: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String providerName = data.readString();
                    Bundle extras = readNullable(data, Bundle.CREATOR);
                    boolean result = checkProvider(account, providerName, extras);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_startAccountRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    boolean expectActivityLaunch = data.readInt() != 0;
                    startAccountRequest(response, account, expectActivityLaunch);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startAccountRequestAsUser: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    boolean expectActivityLaunch = data.readInt() != 0;
                    int userId = data.readInt();
                    startAccountRequestAsUser(response, account, expectActivityLaunch, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    boolean result = hasFeatures(account);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_updateAuthTokenType: {
                    data.enforceInterface(DESCRIPTOR);
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    int userId = data.readInt();
                    updateAuthTokenType(accountType, authTokenType, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_peekAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String authTokenType = data.readString();
                    int userId = data.readInt();
                    String result = peekAuthToken(account, authTokenType, userId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_changePassword: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String oldPassword = data.readString();
                    String newPassword = data.readString();
                    int userId = data.readInt();
                    changePassword(account, oldPassword, newPassword, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String key = data.readString();
                    int userId = data.readInt();
                    removeUserData(account, key, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    boolean result = clearAccount(account, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setUserData: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String key = data.readString();
                    String value = data.readString();
                    int userId = data.readInt();
                    setUserData(account, key, value, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAuthTokenVisibility: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String authTokenType = data.readString();
                    int uid = data.readInt();
                    boolean visible = data.readInt() != 0;
                    setAuthTokenVisibility(account, authTokenType, uid, visible);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAccountUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String features = data.readString();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    boolean hasDialogUpdatesData = data.readInt() != 0;
                    Bundle hasConfirmedAddAccountData = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    requestAccountUpdate(response, account, features, expectActivityLaunch, hasDialogUpdatesData, hasConfirmedAddAccountData, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    String[] requiredFeatures = data.createStringArray();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle hasDialogUpdatesData = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, hasDialogUpdatesData, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addAccountWithVisibility: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    String[] features = data.createStringArray();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle hasConfirmedAddAccountData = readNullable(data, Bundle.CREATOR);
                    int relevantAccountsSetVisibility = data.readInt();
                    addAccountWithVisibility(response, accountType, authTokenType, features, expectActivityLaunch, hasConfirmedAddAccountData, relevantAccountsSetVisibility);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String authToken = data.readString();
                    boolean requestNewAccount = data.readInt() != 0;
                    Bundle relevantAccountsSetVisibility = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    requestAuthToken(response, account, authToken, requestNewAccount, relevantAccountsSetVisibility, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAccountType: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    boolean relevantAccounts = data.readInt() != 0;
                    int userId = data.readInt();
                    requestAccountType(response, accountType, relevantAccounts, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAccountWithOptions: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    Bundle ver = readNullable(data, Bundle.CREATOR);
                    boolean callerOnly = data.readInt() != 0;
                    int status = data.readInt();
                    requestAccountWithOptions(response, account, ver, callerOnly, status);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isAccountRemoved: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    boolean result = isAccountRemoved(account, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_requestByNames: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String features = data.readString();
                    String doNotDismiss = data.readString();
                    int userId = data.readInt();
                    requestByNames(response, features, doNotDismiss, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_confirmPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String password = data.readString();
                    int userId = data.readInt();
                    confirmPassword(response, account, password, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPreviousName: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    String result = getPreviousName(account, userId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_startAddAccountSession: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    String[] features = data.createStringArray();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle hasDialogUpdatesData = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    startAddAccountSession(response, accountType, authTokenType, features, expectActivityLaunch, hasDialogUpdatesData, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAccountChange: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String oldName = data.readString();
                    boolean newPassword = data.readInt() != 0;
                    Bundle callerPackageName = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    requestAccountChange(response, account, oldName, newPassword, callerPackageName, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestWithBundles: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Bundle extras = readNullable(data, Bundle.CREATOR);
                    boolean callerOnly = data.readInt() != 0;
                    Bundle callerPackageName = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    requestWithBundles(response, extras, callerOnly, callerPackageName, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestAccountAction: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String dismissNotification = data.readString();
                    int userId = data.readInt();
                    requestAccountAction(response, account, dismissNotification, userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getAuthenticatorPackages: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    Map result = getAuthenticatorPackages(account, userId);
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_addAccountExplicitly: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String password = data.readString();
                    Bundle userdata = readNullable(data, Bundle.CREATOR);
                    Map extras = data.readHashMap(AccountManagerStub.class.getClassLoader());
                    int userId = data.readInt();
                    boolean result = addAccountExplicitly(account, password, userdata, extras, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setAccountVisibility: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String packageName = data.readString();
                    int newVisibility = data.readInt();
                    int userId = data.readInt();
                    boolean result = setAccountVisibility(account, packageName, newVisibility, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getUserDataInt: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String key = data.readString();
                    int userId = data.readInt();
                    int result = getUserDataInt(account, key, userId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getUsersByFeature: {
                    data.enforceInterface(DESCRIPTOR);
                    String features = data.readString();
                    String packageName = data.readString();
                    int userId = data.readInt();
                    Map result = getUsersByFeature(features, packageName, userId);
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                case TRANSACTION_registerTypes: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] features = data.createStringArray();
                    String packageName = data.readString();
                    registerTypes(features, packageName);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterTypes: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] features = data.createStringArray();
                    String packageName = data.readString();
                    unregisterTypes(features, packageName);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IAccountManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String getPassword(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getPassword, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getUserData(Account account, String key, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(key);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getUserData, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAuthenticatorTypes, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(AuthenticatorDescription.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Account[] getAccountsByType(String accountType, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accountType);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAccountsByType, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Account[] getAccountsByTypeForPackage(String type, int uid, String opPackageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    data.writeInt(uid);
                    data.writeString(opPackageName);
                    mRemote.transact(TRANSACTION_getAccountsByTypeForPackage, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Account[] getAccountsForPackage(String packageName, String accountType, String opPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(accountType);
                    data.writeString(opPackageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAccountsForPackage, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Account[] getAccountsAsUser(String type, int userId, String opPackageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(type);
                    data.writeInt(userId);
                    data.writeString(opPackageName);
                    mRemote.transact(TRANSACTION_getAccountsAsUser, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArray(Account.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void checkFeatures(IBinder response, Account account, String[] features, String opPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeStringArray(features);
                    data.writeString(opPackageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_checkFeatures, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void getAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeStringArray(features);
                    data.writeString(opPackageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAccountsByFeatures, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeStringArray(features);
                    data.writeString(opPackageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestAccountsByFeatures, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean checkProvider(Account account, String providerName, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(providerName);
                    writeNullable(data, extras);
                    mRemote.transact(TRANSACTION_checkProvider, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startAccountRequest(IBinder response, Account account, boolean expectActivityLaunch) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    mRemote.transact(TRANSACTION_startAccountRequest, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startAccountRequestAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_startAccountRequestAsUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasFeatures(Account account) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    mRemote.transact(TRANSACTION_hasFeatures, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateAuthTokenType(String accountType, String authTokenType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_updateAuthTokenType, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String peekAuthToken(Account account, String authTokenType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(authTokenType);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_peekAuthToken, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void changePassword(Account account, String oldPassword, String newPassword, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(oldPassword);
                    data.writeString(newPassword);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_changePassword, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeUserData(Account account, String key, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(key);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_removeUserData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean clearAccount(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_clearAccount, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setUserData(Account account, String key, String value, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(key);
                    data.writeString(value);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_setUserData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAuthTokenVisibility(Account account, String authTokenType, int uid, boolean visible) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(authTokenType);
                    data.writeInt(uid);
                    data.writeInt(visible ? 1 : 0);
                    mRemote.transact(TRANSACTION_setAuthTokenVisibility, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAccountUpdate(IBinder response, Account account, String features, boolean expectActivityLaunch, boolean hasDialogUpdatesData, Bundle hasConfirmedAddAccountData, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(features);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    data.writeInt(hasDialogUpdatesData ? 1 : 0);
                    writeNullable(data, hasConfirmedAddAccountData);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestAccountUpdate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle hasDialogUpdatesData, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(requiredFeatures);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, hasDialogUpdatesData);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_addAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addAccountWithVisibility(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasConfirmedAddAccountData, int relevantAccountsSetVisibility) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(features);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, hasConfirmedAddAccountData);
                    data.writeInt(relevantAccountsSetVisibility);
                    mRemote.transact(TRANSACTION_addAccountWithVisibility, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAuthToken(IBinder response, Account account, String authToken, boolean requestNewAccount, Bundle relevantAccountsSetVisibility, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(authToken);
                    data.writeInt(requestNewAccount ? 1 : 0);
                    writeNullable(data, relevantAccountsSetVisibility);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAccountType(IBinder response, String accountType, boolean relevantAccounts, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeInt(relevantAccounts ? 1 : 0);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestAccountType, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAccountWithOptions(IBinder response, Account account, Bundle ver, boolean callerOnly, int status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    writeNullable(data, ver);
                    data.writeInt(callerOnly ? 1 : 0);
                    data.writeInt(status);
                    mRemote.transact(TRANSACTION_requestAccountWithOptions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isAccountRemoved(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_isAccountRemoved, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestByNames(IBinder response, String features, String doNotDismiss, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(features);
                    data.writeString(doNotDismiss);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestByNames, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void confirmPassword(IBinder response, Account account, String password, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(password);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_confirmPassword, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPreviousName(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getPreviousName, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle hasDialogUpdatesData, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(features);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, hasDialogUpdatesData);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_startAddAccountSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAccountChange(IBinder response, Account account, String oldName, boolean newPassword, Bundle callerPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(oldName);
                    data.writeInt(newPassword ? 1 : 0);
                    writeNullable(data, callerPackageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestAccountChange, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestWithBundles(IBinder response, Bundle extras, boolean callerOnly, Bundle callerPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, extras);
                    data.writeInt(callerOnly ? 1 : 0);
                    writeNullable(data, callerPackageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestWithBundles, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestAccountAction(IBinder response, Account account, String dismissNotification, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(dismissNotification);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_requestAccountAction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getAuthenticatorPackages(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAuthenticatorPackages, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(AccountManagerStub.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map extras, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(password);
                    writeNullable(data, userdata);
                    data.writeMap(extras);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_addAccountExplicitly, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setAccountVisibility(Account account, String packageName, int newVisibility, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(packageName);
                    data.writeInt(newVisibility);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_setAccountVisibility, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getUserDataInt(Account account, String key, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(key);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getUserDataInt, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getUsersByFeature(String features, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(features);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getUsersByFeature, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(AccountManagerStub.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerTypes(String[] features, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(features);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_registerTypes, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterTypes(String[] features, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(features);
                    data.writeString(packageName);
                    mRemote.transact(TRANSACTION_unregisterTypes, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
