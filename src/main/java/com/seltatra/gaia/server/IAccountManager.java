/*
 * Defines the account calls as a Binder interface and carries them between processes in the
 * standard stub and proxy pattern. AccountManagerStub is the receiving side: onTransact matches a
 * transaction code, checks the interface token, reads the arguments in a fixed order, calls the
 * abstract method a subclass supplies, then writes a no-exception header and any result. Its
 * nested Proxy is the sending side and writes the same arguments in the same order under the same
 * code. asInterface decides which side a caller gets. Adding or reordering a method means changing
 * the signature, the code constant, the stub case and the proxy method together.
 */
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

    /**
     * A null account is allowed over the wire: it is sent as a single 0 flag and reaches the
     * implementation as null.
     */
    String getPassword(Account account, int userId) throws RemoteException;

    String getUserData(Account account, String key, int userId) throws RemoteException;

    AuthenticatorDescription[] getAuthenticatorTypes(int userId) throws RemoteException;

    /**
     * A null result array survives the trip and reaches a Proxy caller as null.
     */
    Account[] getAccountsByType(String accountType, String packageName, int userId) throws RemoteException;

    /**
     * Takes a uid where most methods here take a user id.
     */
    Account[] getAccountsByTypeForPackage(String type, int uid, String opPackageName) throws RemoteException;

    Account[] getAccountsForPackage(String packageName, String accountType, String opPackageName, int userId) throws RemoteException;

    /**
     * The user id is the second parameter here, not the last one as in the other user-scoped
     * calls.
     */
    Account[] getAccountsAsUser(String type, int userId, String opPackageName) throws RemoteException;

    /**
     * Void calls that take a response binder return nothing through the reply; response is passed
     * to the implementation as received, null included.
     */
    void checkFeatures(IBinder response, Account account, String[] features, String opPackageName, int userId) throws RemoteException;

    void getAccountsByFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) throws RemoteException;

    void getAccountByTypeAndFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) throws RemoteException;

    /**
     * One of the few calls without a user id; extras may be null.
     */
    boolean checkProvider(Account account, String providerName, Bundle extras) throws RemoteException;

    void startAccountRequest(IBinder response, Account account, boolean expectActivityLaunch) throws RemoteException;

    void removeAccountAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) throws RemoteException;

    /**
     * Takes only the account, with no user id.
     */
    boolean hasFeatures(Account account) throws RemoteException;

    void invalidateAuthToken(String accountType, String authToken, int userId) throws RemoteException;

    String peekAuthToken(Account account, String authTokenType, int userId) throws RemoteException;

    void setAuthToken(Account account, String authTokenType, String authToken, int userId) throws RemoteException;

    void setPassword(Account account, String password, int userId) throws RemoteException;

    boolean removeAccountExplicitly(Account account, int userId) throws RemoteException;

    void setUserData(Account account, String key, String value, int userId) throws RemoteException;

    void updateAppPermission(Account account, String authTokenType, int uid, boolean visible) throws RemoteException;

    void getAuthToken(IBinder response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException;

    void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException;

    void addAccountAsUser(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException;

    void updateCredentials(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException;

    void editProperties(IBinder response, String accountType, boolean expectActivityLaunch, int userId) throws RemoteException;

    /**
     * Options precede expectActivityLaunch in this signature and in the same order on the wire.
     */
    void confirmCredentialsAsUser(IBinder response, Account account, Bundle options, boolean expectActivityLaunch, int userId) throws RemoteException;

    boolean accountAuthenticated(Account account, int userId) throws RemoteException;

    void getAuthTokenLabel(IBinder response, String accountType, String authTokenType, int userId) throws RemoteException;

    void renameAccount(IBinder response, Account account, String newName, int userId) throws RemoteException;

    String getPreviousName(Account account, int userId) throws RemoteException;

    void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException;

    void startUpdateCredentialsSession(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException;

    void finishSessionAsUser(IBinder response, Bundle sessionBundle, boolean expectActivityLaunch, Bundle appInfo, int userId) throws RemoteException;

    void isCredentialsUpdateSuggested(IBinder response, Account account, String statusToken, int userId) throws RemoteException;

    /**
     * Returned as a raw Map; across Binder it is rebuilt as a HashMap whose values are resolved
     * with the stub's class loader.
     */
    Map getPackagesAndVisibilityForAccount(Account account, int userId) throws RemoteException;

    /**
     * The visibility map travels with writeMap and arrives as a HashMap; userdata may be null.
     */
    boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map visibility, int userId) throws RemoteException;

    boolean setAccountVisibility(Account account, String packageName, int newVisibility, int userId) throws RemoteException;

    /**
     * Returns a plain int with no conversion on either side.
     */
    int getAccountVisibility(Account account, String packageName, int userId) throws RemoteException;

    Map getAccountsAndVisibilityForPackage(String packageName, String accountType, int userId) throws RemoteException;

    /**
     * No user id; accountTypes may be null.
     */
    void registerAccountListener(String[] accountTypes, String opPackageName) throws RemoteException;

    void unregisterAccountListener(String[] accountTypes, String opPackageName) throws RemoteException;

    /**
     * Receiving half: a subclass fills in the interface methods, and the Binder runtime delivers
     * incoming transactions to onTransact, which turns each one into a direct call on them. It
     * implements none of the account methods itself and only owns the wire format.
     */
    abstract class AccountManagerStub extends Binder implements IAccountManager {
        /**
         * Interface token shared by both sides: Proxy writes it at the head of every request and
         * each stub case checks it with enforceInterface, which throws when it does not match, so
         * a parcel meant for another interface is refused before any argument is read. It is also
         * the answer to INTERFACE_TRANSACTION, and changing it breaks any sender still using the
         * old string.
         */
        private static final String DESCRIPTOR = "com.seltatra.gaia.server.IAccountManager";

        /**
         * Codes run from 1 to 42 in declaration order, one per interface method. The stub switches
         * on them and the proxy sends them, so a code may not be reused or renumbered on one side
         * only; a mismatch would make the stub read one method's arguments with another method's
         * layout.
         */
        static final int TRANSACTION_getPassword = 1;
        static final int TRANSACTION_getUserData = 2;
        static final int TRANSACTION_getAuthenticatorTypes = 3;
        static final int TRANSACTION_getAccountsByType = 4;
        static final int TRANSACTION_getAccountsByTypeForPackage = 5;
        static final int TRANSACTION_getAccountsForPackage = 6;
        static final int TRANSACTION_getAccountsAsUser = 7;
        static final int TRANSACTION_checkFeatures = 8;
        static final int TRANSACTION_getAccountsByFeatures = 9;
        static final int TRANSACTION_getAccountByTypeAndFeatures = 10;
        static final int TRANSACTION_checkProvider = 11;
        static final int TRANSACTION_startAccountRequest = 12;
        static final int TRANSACTION_removeAccountAsUser = 13;
        static final int TRANSACTION_hasFeatures = 14;
        static final int TRANSACTION_invalidateAuthToken = 15;
        static final int TRANSACTION_peekAuthToken = 16;
        static final int TRANSACTION_setAuthToken = 17;
        static final int TRANSACTION_setPassword = 18;
        static final int TRANSACTION_removeAccountExplicitly = 19;
        static final int TRANSACTION_setUserData = 20;
        static final int TRANSACTION_updateAppPermission = 21;
        static final int TRANSACTION_getAuthToken = 22;
        static final int TRANSACTION_addAccount = 23;
        static final int TRANSACTION_addAccountAsUser = 24;
        static final int TRANSACTION_updateCredentials = 25;
        static final int TRANSACTION_editProperties = 26;
        static final int TRANSACTION_confirmCredentialsAsUser = 27;
        static final int TRANSACTION_accountAuthenticated = 28;
        static final int TRANSACTION_getAuthTokenLabel = 29;
        static final int TRANSACTION_renameAccount = 30;
        static final int TRANSACTION_getPreviousName = 31;
        static final int TRANSACTION_startAddAccountSession = 32;
        static final int TRANSACTION_startUpdateCredentialsSession = 33;
        static final int TRANSACTION_finishSessionAsUser = 34;
        static final int TRANSACTION_isCredentialsUpdateSuggested = 35;
        static final int TRANSACTION_getPackagesAndVisibilityForAccount = 36;
        static final int TRANSACTION_addAccountExplicitly = 37;
        static final int TRANSACTION_setAccountVisibility = 38;
        static final int TRANSACTION_getAccountVisibility = 39;
        static final int TRANSACTION_getAccountsAndVisibilityForPackage = 40;
        static final int TRANSACTION_registerAccountListener = 41;
        static final int TRANSACTION_unregisterAccountListener = 42;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * return it directly when caller and implementation share a process.
         */
        public AccountManagerStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder in this process that carries this interface yields
         * the implementation itself, so calls become plain method calls with no parcelling and
         * arguments are not copied; any other binder is wrapped in a new Proxy. Callers get the
         * same interface either way.
         */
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

        /**
         * The stub is its own binder, unlike Proxy, which hands back the remote one.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads a leading int as a presence flag: any non-zero value means an object follows and
         * is built by the creator, zero means null and nothing more is read. For example, a stream
         * holding 0 then 5 gives null here and leaves 5 for the next readInt.
         */
        private static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        /**
         * Counterpart of readNullable: writes 1 then the object's own fields, or only 0 for null.
         * Every nullable parcelable argument goes through this pair; writing one without the flag
         * would shift every later read on the other side. The flags passed to writeToParcel are 0.
         */
        private static void writeNullable(Parcel parcel, Parcelable value) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Dispatches on the transaction code. Each method case checks the token, reads arguments
         * in the order its proxy wrote them, calls the implementation, writes the no-exception
         * header and then the result if there is one, and returns true to mark the code as
         * handled. An exception thrown by the implementation is not caught here.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Layout: nullable account, userId; replies with a String that may be null.
                // Example: a proxy call with a null account for user 0 sends the token, then 0,
                // then 0; the first 0 reads as an absent account and the second as the user id.
                case TRANSACTION_getPassword: {
                    // Must come before any read: it consumes the token the proxy wrote first, so
                    // the next read starts at the account's presence flag.
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    String result = getPassword(account, userId);
                    // The header goes out before the result because the proxy's readException
                    // consumes it first; writing the string first would make the proxy misread it
                    // as the exception status.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // Layout: nullable account, key string, userId; replies with one String, null
                // allowed.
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
                // Only the user id is sent. writeTypedArray keeps a null array as null and puts
                // each element behind its own presence flag, matching createTypedArray in the
                // proxy.
                case TRANSACTION_getAuthenticatorTypes: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    AuthenticatorDescription[] result = getAuthenticatorTypes(userId);
                    reply.writeNoException();
                    reply.writeTypedArray(result, 0);
                    return true;
                }
                // Layout: accountType, packageName, userId; strings need no separate presence flag
                // because writeString marks null itself. Replies with an Account array.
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
                // Carries a uid rather than a user id and places it between the two strings; the
                // order type, uid, opPackageName must match the proxy exactly.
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
                // Layout: packageName, accountType, opPackageName, then userId. Three strings in a
                // row means swapping two of them on one side would still parse but hand the wrong
                // values to the implementation.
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
                // The user id sits between type and opPackageName here, unlike every other
                // user-scoped case, which reads it last.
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
                // The response binder comes first and is read with readStrongBinder, so it may be
                // null; the features array may be null too. The reply carries only the exception
                // status, and response goes to the implementation unchanged.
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
                // Same layout as checkFeatures except that an account type string replaces the
                // nullable account: response, accountType, features, opPackageName, userId. No
                // result in the reply.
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
                // Wire layout identical to getAccountsByFeatures; only the code tells the two
                // apart, so these two constants must not be swapped between sides.
                case TRANSACTION_getAccountByTypeAndFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String[] features = data.createStringArray();
                    String opPackageName = data.readString();
                    int userId = data.readInt();
                    getAccountByTypeAndFeatures(response, accountType, features, opPackageName, userId);
                    reply.writeNoException();
                    return true;
                }
                // No user id here. The account and the extras Bundle each have their own presence
                // flag, read in the order account, provider name, extras; the boolean result is
                // sent as 1 or 0.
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
                // Layout: response, nullable account, then the flag as an int, with no user id.
                // Any non-zero int reads as true, so both 1 and 7 mean an activity launch is
                // expected.
                case TRANSACTION_startAccountRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    boolean expectActivityLaunch = data.readInt() != 0;
                    startAccountRequest(response, account, expectActivityLaunch);
                    reply.writeNoException();
                    return true;
                }
                // As startAccountRequest, with userId appended after the flag.
                case TRANSACTION_removeAccountAsUser: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    boolean expectActivityLaunch = data.readInt() != 0;
                    int userId = data.readInt();
                    removeAccountAsUser(response, account, expectActivityLaunch, userId);
                    reply.writeNoException();
                    return true;
                }
                // Smallest call: just the nullable account, no user id, with a boolean reply
                // encoded as 1 or 0.
                case TRANSACTION_hasFeatures: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    boolean result = hasFeatures(account);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Layout: accountType, authToken, userId, with no presence flags; no result.
                case TRANSACTION_invalidateAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    String accountType = data.readString();
                    String authToken = data.readString();
                    int userId = data.readInt();
                    invalidateAuthToken(accountType, authToken, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: nullable account, authTokenType, userId; the String reply may be null
                // and reads back as null in the proxy.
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
                // Layout: nullable account, token type, token, userId. Type and token are adjacent
                // strings, so an order slip between sides would not fail to parse; it would
                // silently swap them.
                case TRANSACTION_setAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String authTokenType = data.readString();
                    String authToken = data.readString();
                    int userId = data.readInt();
                    setAuthToken(account, authTokenType, authToken, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: nullable account, password string, userId; nothing but the header is
                // returned.
                case TRANSACTION_setPassword: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String password = data.readString();
                    int userId = data.readInt();
                    setPassword(account, password, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: nullable account, userId; boolean result as 1 or 0.
                case TRANSACTION_removeAccountExplicitly: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    boolean result = removeAccountExplicitly(account, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Layout: nullable account, key, value, userId; as in setAuthToken, two strings
                // sit side by side and must keep their order.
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
                // Carries a uid, not a user id, followed by the visibility flag, read as true for
                // any non-zero int.
                case TRANSACTION_updateAppPermission: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String authTokenType = data.readString();
                    int uid = data.readInt();
                    boolean visible = data.readInt() != 0;
                    updateAppPermission(account, authTokenType, uid, visible);
                    reply.writeNoException();
                    return true;
                }
                // Longest argument list: response, nullable account, token type, two flags,
                // nullable options Bundle, userId. The two flags are adjacent ints, so
                // notifyOnAuthFailure must be read first here and written first in the proxy, or
                // the two trade places.
                case TRANSACTION_getAuthToken: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String authTokenType = data.readString();
                    boolean notifyOnAuthFailure = data.readInt() != 0;
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    getAuthToken(response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: response, accountType, authTokenType, features array, flag, nullable
                // options, userId; the reply holds only the header.
                case TRANSACTION_addAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    String[] requiredFeatures = data.createStringArray();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    addAccount(response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options, userId);
                    reply.writeNoException();
                    return true;
                }
                // Same layout as addAccount; the two differ only in transaction code.
                case TRANSACTION_addAccountAsUser: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    String[] features = data.createStringArray();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    addAccountAsUser(response, accountType, authTokenType, features, expectActivityLaunch, options, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: response, nullable account, token type, flag, nullable options, userId.
                case TRANSACTION_updateCredentials: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String authTokenType = data.readString();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    updateCredentials(response, account, authTokenType, expectActivityLaunch, options, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: response, accountType, flag, userId; no account object travels in this
                // call.
                case TRANSACTION_editProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    int userId = data.readInt();
                    editProperties(response, accountType, expectActivityLaunch, userId);
                    reply.writeNoException();
                    return true;
                }
                // Options come before the flag in this call, the reverse of updateCredentials, so
                // the stub reads the Bundle's presence flag before the boolean int.
                case TRANSACTION_confirmCredentialsAsUser: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    boolean expectActivityLaunch = data.readInt() != 0;
                    int userId = data.readInt();
                    confirmCredentialsAsUser(response, account, options, expectActivityLaunch, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: nullable account, userId; boolean reply as 1 or 0.
                case TRANSACTION_accountAuthenticated: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    boolean result = accountAuthenticated(account, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Layout: response, accountType, authTokenType, userId; the reply holds no value.
                case TRANSACTION_getAuthTokenLabel: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    int userId = data.readInt();
                    getAuthTokenLabel(response, accountType, authTokenType, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: response, nullable account, newName, userId; the reply holds only the
                // header.
                case TRANSACTION_renameAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String newName = data.readString();
                    int userId = data.readInt();
                    renameAccount(response, account, newName, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: nullable account, userId; the String reply may be null.
                case TRANSACTION_getPreviousName: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    String result = getPreviousName(account, userId);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // Same layout as addAccount and addAccountAsUser: response, two strings, features
                // array, flag, nullable options, userId.
                case TRANSACTION_startAddAccountSession: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    String accountType = data.readString();
                    String authTokenType = data.readString();
                    String[] features = data.createStringArray();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    startAddAccountSession(response, accountType, authTokenType, features, expectActivityLaunch, options, userId);
                    reply.writeNoException();
                    return true;
                }
                // Same layout as updateCredentials; only the code differs.
                case TRANSACTION_startUpdateCredentialsSession: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String authTokenType = data.readString();
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle options = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    startUpdateCredentialsSession(response, account, authTokenType, expectActivityLaunch, options, userId);
                    reply.writeNoException();
                    return true;
                }
                // Two nullable Bundles with the flag between them: session bundle, flag, app info.
                // Each Bundle has its own presence int, so a null session bundle still leaves the
                // flag and appInfo readable in place.
                case TRANSACTION_finishSessionAsUser: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Bundle sessionBundle = readNullable(data, Bundle.CREATOR);
                    boolean expectActivityLaunch = data.readInt() != 0;
                    Bundle appInfo = readNullable(data, Bundle.CREATOR);
                    int userId = data.readInt();
                    finishSessionAsUser(response, sessionBundle, expectActivityLaunch, appInfo, userId);
                    reply.writeNoException();
                    return true;
                }
                // Layout: response, nullable account, statusToken, userId; the reply holds only
                // the header.
                case TRANSACTION_isCredentialsUpdateSuggested: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder response = data.readStrongBinder();
                    Account account = readNullable(data, Account.CREATOR);
                    String statusToken = data.readString();
                    int userId = data.readInt();
                    isCredentialsUpdateSuggested(response, account, statusToken, userId);
                    reply.writeNoException();
                    return true;
                }
                // The map goes back through writeMap, which tags each key and value with its type,
                // and the proxy rebuilds a HashMap with the stub's class loader. A null map is
                // written as a negative size and read back as null.
                case TRANSACTION_getPackagesAndVisibilityForAccount: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    int userId = data.readInt();
                    Map result = getPackagesAndVisibilityForAccount(account, userId);
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                // Mixed layout: nullable account, password, nullable userdata Bundle, then the
                // visibility map read with the stub's class loader, then userId. The map needs no
                // separate presence flag because writeMap and readHashMap mark null themselves.
                case TRANSACTION_addAccountExplicitly: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String password = data.readString();
                    Bundle userdata = readNullable(data, Bundle.CREATOR);
                    Map visibility = data.readHashMap(AccountManagerStub.class.getClassLoader());
                    int userId = data.readInt();
                    boolean result = addAccountExplicitly(account, password, userdata, visibility, userId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                // Layout: nullable account, packageName, newVisibility, userId. The two trailing
                // ints must stay in this order, or a visibility value would be read as a user id.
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
                // Layout: nullable account, packageName, userId; the int result is sent as is,
                // with no boolean mapping.
                case TRANSACTION_getAccountVisibility: {
                    data.enforceInterface(DESCRIPTOR);
                    Account account = readNullable(data, Account.CREATOR);
                    String packageName = data.readString();
                    int userId = data.readInt();
                    int result = getAccountVisibility(account, packageName, userId);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                // Layout: packageName, accountType, userId; the result map travels as in
                // getPackagesAndVisibilityForAccount.
                case TRANSACTION_getAccountsAndVisibilityForPackage: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String accountType = data.readString();
                    int userId = data.readInt();
                    Map result = getAccountsAndVisibilityForPackage(packageName, accountType, userId);
                    reply.writeNoException();
                    reply.writeMap(result);
                    return true;
                }
                // No user id: only the accountTypes array, possibly null, and the caller's package
                // name.
                case TRANSACTION_registerAccountListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] accountTypes = data.createStringArray();
                    String opPackageName = data.readString();
                    registerAccountListener(accountTypes, opPackageName);
                    reply.writeNoException();
                    return true;
                }
                // Same layout as registerAccountListener under its own code.
                case TRANSACTION_unregisterAccountListener: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] accountTypes = data.createStringArray();
                    String opPackageName = data.readString();
                    unregisterAccountListener(accountTypes, opPackageName);
                    reply.writeNoException();
                    return true;
                }
                // Answers the descriptor query without enforceInterface and without a no-exception
                // header, as Binder's own handling of this code does.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Other codes go to Binder's default handling, which returns false for codes it
                // does not know, so the caller sees the call as unhandled.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending half, returned by asInterface for binders that are not local. Each method takes
         * two pooled Parcels, writes the token and the arguments in the stub's read order, makes a
         * blocking transact, lets readException rethrow any recorded failure, reads the result if
         * there is one, and recycles both Parcels in finally.
         */
        private static final class Proxy implements IAccountManager {
            private final IBinder mRemote;

            /**
             * Holds the remote binder unchanged; the proxy keeps no other state.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /**
             * Hands back the wrapped remote binder, so asInterface on it builds a fresh Proxy over
             * the same binder.
             */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Mirrors the getPassword case: nullable account, then userId.
             */
            @Override
            public String getPassword(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, since the stub's enforceInterface reads it
                    // before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    // Flags 0 make this a two-way call: the thread blocks until the remote side
                    // has run the method and filled reply, and a dead remote surfaces as a
                    // RemoteException.
                    mRemote.transact(TRANSACTION_getPassword, data, reply, 0);
                    // Rethrows the exception the remote side recorded in place of the no-exception
                    // header; only when it returns normally is the String read.
                    reply.readException();
                    // The return value is read before the finally block recycles reply, so the
                    // string is already out of the Parcel when it is released.
                    return reply.readString();
                } finally {
                    // Both Parcels go back to the pool on every path, including when transact or
                    // readException throws; neither may be touched afterwards.
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nullable account, key, userId in the order the getUserData case reads them
             * and returns the String from the reply.
             */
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

            /**
             * Sends only userId; createTypedArray with the AuthenticatorDescription creator
             * rebuilds the array, giving null if the stub wrote a null array.
             */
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

            /**
             * Writes accountType, packageName, userId; a null array from the stub comes back as
             * null, and null elements stay null.
             */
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

            /**
             * Writes type, uid, opPackageName in that order to match the stub; the uid is a plain
             * int and nothing on the wire marks it as one.
             */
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

            /**
             * Writes the three strings, then userId; their order is the only thing that tells
             * packageName from opPackageName on the wire.
             */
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

            /**
             * Keeps userId between type and opPackageName, the same middle position the stub reads
             * it from.
             */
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

            /**
             * Passes the response binder with writeStrongBinder, then the account with its flag,
             * the features array, package name and userId. No value is read back, but
             * readException still reports remote failures.
             */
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

            /**
             * Writes response, accountType, features, opPackageName, userId; void, so the reply is
             * checked only for an exception.
             */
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

            /**
             * The same writes as getAccountsByFeatures; only the transaction code differs.
             */
            @Override
            public void getAccountByTypeAndFeatures(IBinder response, String accountType, String[] features, String opPackageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeStringArray(features);
                    data.writeString(opPackageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAccountByTypeAndFeatures, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the account and extras each behind a presence flag, with providerName between
             * them, and treats any non-zero reply int as true.
             */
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

            /**
             * The boolean is sent as 1 or 0 after response and the nullable account; no user id is
             * part of this request.
             */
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

            /**
             * Same request as startAccountRequest, with userId after the flag.
             */
            @Override
            public void removeAccountAsUser(IBinder response, Account account, boolean expectActivityLaunch, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_removeAccountAsUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the nullable account and reads a 1 or 0 back as a boolean.
             */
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

            /**
             * Writes accountType, authToken and userId; the reply carries only the exception
             * status.
             */
            @Override
            public void invalidateAuthToken(String accountType, String authToken, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(accountType);
                    data.writeString(authToken);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_invalidateAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nullable account, authTokenType, userId and returns the String, which may be
             * null.
             */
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

            /**
             * Writes the token type before the token, matching the stub; both are strings, so a
             * swapped order would go undetected.
             */
            @Override
            public void setAuthToken(Account account, String authTokenType, String authToken, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(authTokenType);
                    data.writeString(authToken);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_setAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nullable account, password, userId; nothing is read back but the exception
             * status.
             */
            @Override
            public void setPassword(Account account, String password, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(password);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_setPassword, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nullable account and userId; any non-zero reply int means true.
             */
            @Override
            public boolean removeAccountExplicitly(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_removeAccountExplicitly, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Key is written before value, the order the setUserData case reads.
             */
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

            /**
             * Sends the uid, then the visibility flag as 1 or 0, after the account and token type.
             */
            @Override
            public void updateAppPermission(Account account, String authTokenType, int uid, boolean visible) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(authTokenType);
                    data.writeInt(uid);
                    data.writeInt(visible ? 1 : 0);
                    mRemote.transact(TRANSACTION_updateAppPermission, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes notifyOnAuthFailure before expectActivityLaunch, then the options Bundle with
             * its flag, then userId, exactly as the stub reads them.
             */
            @Override
            public void getAuthToken(IBinder response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(authTokenType);
                    data.writeInt(notifyOnAuthFailure ? 1 : 0);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, options);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAuthToken, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes response, both type strings, the features array, the flag as an int, options
             * behind a presence flag, and userId.
             */
            @Override
            public void addAccount(IBinder response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(requiredFeatures);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, options);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_addAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * The same request as addAccount under a different transaction code.
             */
            @Override
            public void addAccountAsUser(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(features);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, options);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_addAccountAsUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes response, nullable account, token type, flag, nullable options, userId.
             */
            @Override
            public void updateCredentials(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(authTokenType);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, options);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_updateCredentials, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes response, accountType, flag, userId; no account object is sent.
             */
            @Override
            public void editProperties(IBinder response, String accountType, boolean expectActivityLaunch, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_editProperties, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Options are written before the flag here, unlike updateCredentials, because the
             * confirmCredentialsAsUser case reads them in that order.
             */
            @Override
            public void confirmCredentialsAsUser(IBinder response, Account account, Bundle options, boolean expectActivityLaunch, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    writeNullable(data, options);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_confirmCredentialsAsUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nullable account and userId; the reply int becomes the boolean.
             */
            @Override
            public boolean accountAuthenticated(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_accountAuthenticated, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes response, both type strings and userId; nothing but the exception status is
             * read back.
             */
            @Override
            public void getAuthTokenLabel(IBinder response, String accountType, String authTokenType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAuthTokenLabel, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes response, nullable account, newName, userId.
             */
            @Override
            public void renameAccount(IBinder response, Account account, String newName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(newName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_renameAccount, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes nullable account and userId and returns the String, which may be null.
             */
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

            /**
             * Same request shape as addAccount under its own code.
             */
            @Override
            public void startAddAccountSession(IBinder response, String accountType, String authTokenType, String[] features, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    data.writeString(accountType);
                    data.writeString(authTokenType);
                    data.writeStringArray(features);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, options);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_startAddAccountSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same request shape as updateCredentials under its own code.
             */
            @Override
            public void startUpdateCredentialsSession(IBinder response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(authTokenType);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, options);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_startUpdateCredentialsSession, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the session Bundle and the app info Bundle each with its own presence flag,
             * separated by the launch flag, then userId.
             */
            @Override
            public void finishSessionAsUser(IBinder response, Bundle sessionBundle, boolean expectActivityLaunch, Bundle appInfo, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, sessionBundle);
                    data.writeInt(expectActivityLaunch ? 1 : 0);
                    writeNullable(data, appInfo);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_finishSessionAsUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes response, nullable account, statusToken, userId.
             */
            @Override
            public void isCredentialsUpdateSuggested(IBinder response, Account account, String statusToken, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(response);
                    writeNullable(data, account);
                    data.writeString(statusToken);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_isCredentialsUpdateSuggested, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Reads the map with readHashMap and the stub class's loader, which resolves any
             * parcelable values the map holds; a null map from the stub comes back as null.
             */
            @Override
            public Map getPackagesAndVisibilityForAccount(Account account, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getPackagesAndVisibilityForAccount, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(AccountManagerStub.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the visibility map with writeMap between the userdata Bundle and userId; keys
             * and values must be types the Parcel can write, or writing the map throws.
             */
            @Override
            public boolean addAccountExplicitly(Account account, String password, Bundle userdata, Map visibility, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(password);
                    writeNullable(data, userdata);
                    data.writeMap(visibility);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_addAccountExplicitly, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes newVisibility before userId, both plain ints, in the order the stub reads
             * them; any non-zero reply int reads as true.
             */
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

            /**
             * Returns the reply int as is, without any mapping.
             */
            @Override
            public int getAccountVisibility(Account account, String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeNullable(data, account);
                    data.writeString(packageName);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAccountVisibility, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes packageName, accountType, userId and rebuilds the returned map as
             * getPackagesAndVisibilityForAccount does.
             */
            @Override
            public Map getAccountsAndVisibilityForPackage(String packageName, String accountType, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(accountType);
                    data.writeInt(userId);
                    mRemote.transact(TRANSACTION_getAccountsAndVisibilityForPackage, data, reply, 0);
                    reply.readException();
                    return reply.readHashMap(AccountManagerStub.class.getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Writes the accountTypes array, null allowed, then opPackageName; no user id travels
             * with this request.
             */
            @Override
            public void registerAccountListener(String[] accountTypes, String opPackageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(accountTypes);
                    data.writeString(opPackageName);
                    mRemote.transact(TRANSACTION_registerAccountListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Same request as registerAccountListener, sent under the unregister code.
             */
            @Override
            public void unregisterAccountListener(String[] accountTypes, String opPackageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStringArray(accountTypes);
                    data.writeString(opPackageName);
                    mRemote.transact(TRANSACTION_unregisterAccountListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
