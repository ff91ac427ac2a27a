/*
 * Holds the binder contract of the virtual user service: the UserManager interface, a Stub whose
 * onTransact unpacks each call for a server subclass, and a Proxy that packs calls on the client
 * side. Every Proxy method builds its request with obtain(), which writes the interface token, and
 * sends it through call(). call() transacts synchronously, rethrows any exception from the service
 * and always recycles the request Parcel. Nullable objects (UserInfoG, Bitmap) travel as a
 * presence int, 1 or 0, followed by the object when it is present. Each method's reads in
 * onTransact must follow the order of its writes in the Proxy.
 */
package com.seltatra.gaia.server;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.seltatra.gaia.os.UserInfoG;

import java.util.List;

/** Binder stubs of the supervisor's services. */
public final class ServiceStubs {

    /**
     * The private constructor means nothing creates an instance; the class only groups the nested
     * types.
     */
    private ServiceStubs() {
    }

    /** The virtual user service ("user"). */
    public interface UserManager extends IInterface {
        /**
         * The excludeDying flag crosses the wire as 1 or 0.
         */
        List<UserInfoG> getUsers(boolean excludeDying) throws RemoteException;

        UserInfoG getUserInfo(int userId) throws RemoteException;

        boolean hasUser(int userId) throws RemoteException;

        int getUserIdForSerialNumber(int userSerialNumber) throws RemoteException;

        int getSerialNumberForUser(int userId) throws RemoteException;

        Bitmap getUserIcon(int userId) throws RemoteException;

        void setUserName(int userId, String name) throws RemoteException;

        void setUserIcon(int userId, Bitmap bitmap) throws RemoteException;

        UserInfoG createUser(String name, int flags) throws RemoteException;

        boolean removeUser(int userId) throws RemoteException;

        boolean hasGuestUser() throws RemoteException;

        void setGuestEnabled(boolean enable) throws RemoteException;
    }

    public abstract static class UserManagerStub extends Binder implements UserManager {
        /**
         * Proxy.obtain writes this string into every request, and each onTransact case checks it
         * with enforceInterface.
         */
        static final String DESCRIPTOR = "com.seltatra.gaia.server.IUserManager";

        /**
         * The twelve codes run in sequence from FIRST_CALL_TRANSACTION, one per interface method.
         * Both sides read these constants.
         */
        static final int TRANSACTION_getUsers = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getUserInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_hasUser = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getUserIdForSerialNumber = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getSerialNumberForUser = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getUserIcon = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setUserName = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setUserIcon = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_createUser = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_removeUser = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_hasGuestUser = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_setGuestEnabled = IBinder.FIRST_CALL_TRANSACTION + 11;

        public UserManagerStub() {
            // Registering under DESCRIPTOR is what lets asInterface return this object directly to
            // callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder that is local to this process is cast and returned.
         * Any other binder gets a new Proxy.
         */
        public static UserManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof UserManager) {
                return (UserManager) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The descriptor query carries no token, so it answers before any enforceInterface
                // check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUsers: {
                    data.enforceInterface(DESCRIPTOR);
                    List<UserInfoG> result = getUsers(data.readInt() != 0);
                    reply.writeNoException();
                    // writeTypedList writes the element count and then each element. A null list
                    // is written as count -1, which createTypedArrayList in the Proxy reads back
                    // as null.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getUserInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    UserInfoG result = getUserInfo(data.readInt());
                    reply.writeNoException();
                    // Writes a presence flag first, so a missing user reaches the Proxy as null
                    // rather than as a broken Parcel.
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_hasUser: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = hasUser(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getUserIdForSerialNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getUserIdForSerialNumber(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSerialNumberForUser: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getSerialNumberForUser(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getUserIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    Bitmap result = getUserIcon(data.readInt());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_setUserName: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    // userId is read before the name, matching the write order in
                    // Proxy.setUserName.
                    setUserName(userId, data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUserIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    int userId = data.readInt();
                    // Mirrors writeNullable: a flag of 0 means no Bitmap follows and the icon is
                    // passed on as null.
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    setUserIcon(userId, bitmap);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createUser: {
                    data.enforceInterface(DESCRIPTOR);
                    // The name is read first and the flags second, matching Proxy.createUser.
                    // Swapping these lines would scramble both arguments.
                    String name = data.readString();
                    UserInfoG result = createUser(name, data.readInt());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    return true;
                }
                case TRANSACTION_removeUser: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = removeUser(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasGuestUser: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = hasGuestUser();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setGuestEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as enabled.
                    setGuestEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not listed here fall back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Writes 1 and then the object's own fields, or just 0 for null. Every reader checks the
         * flag before calling the CREATOR. Both the Stub replies and the Proxy's setUserIcon
         * request use this helper.
         */
        private static void writeNullable(Parcel out, android.os.Parcelable value) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, 0);
            } else {
                out.writeInt(0);
            }
        }

        /**
         * Runs on the client side and forwards each call to the remote binder, which asBinder
         * returns.
         */
        private static final class Proxy implements UserManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * The finally block always recycles the request Parcel, so callers must not touch data
             * after this call. On success the reply comes back positioned after the exception
             * header, and the caller must recycle it. If transact or readException throws, the
             * reply is recycled here before the exception is rethrown, so neither Parcel is left
             * behind.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * Every request starts with the interface token so that enforceInterface in onTransact
             * accepts it; callers then add their arguments after it.
             */
            private static Parcel obtain() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public List<UserInfoG> getUsers(boolean excludeDying) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(excludeDying ? 1 : 0);
                Parcel reply = call(TRANSACTION_getUsers, data);
                try {
                    // Gives null when the service wrote a null list (count -1), and otherwise a
                    // new list of the decoded users.
                    return reply.createTypedArrayList(UserInfoG.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public UserInfoG getUserInfo(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                Parcel reply = call(TRANSACTION_getUserInfo, data);
                try {
                    // Reads the presence flag first. A 0 gives null without touching the CREATOR.
                    return reply.readInt() != 0 ? UserInfoG.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean hasUser(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                // readInt recycles the reply, and a nonzero value means true.
                return readInt(call(TRANSACTION_hasUser, data)) != 0;
            }

            @Override
            public int getUserIdForSerialNumber(int userSerialNumber) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userSerialNumber);
                return readInt(call(TRANSACTION_getUserIdForSerialNumber, data));
            }

            @Override
            public int getSerialNumberForUser(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                return readInt(call(TRANSACTION_getSerialNumberForUser, data));
            }

            @Override
            public Bitmap getUserIcon(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                Parcel reply = call(TRANSACTION_getUserIcon, data);
                try {
                    return reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public void setUserName(int userId, String name) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                data.writeString(name);
                // The reply holds only the exception header, which call() has already checked, so
                // it is recycled at once.
                call(TRANSACTION_setUserName, data).recycle();
            }

            @Override
            public void setUserIcon(int userId, Bitmap bitmap) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                // Uses the same flag format that onTransact reads for TRANSACTION_setUserIcon, so
                // a null Bitmap sends only a 0.
                writeNullable(data, bitmap);
                call(TRANSACTION_setUserIcon, data).recycle();
            }

            @Override
            public UserInfoG createUser(String name, int flags) throws RemoteException {
                Parcel data = obtain();
                data.writeString(name);
                data.writeInt(flags);
                Parcel reply = call(TRANSACTION_createUser, data);
                try {
                    // A flag of 0 gives null, so the caller has to be ready for a null UserInfoG.
                    return reply.readInt() != 0 ? UserInfoG.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean removeUser(int userId) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(userId);
                return readInt(call(TRANSACTION_removeUser, data)) != 0;
            }

            @Override
            public boolean hasGuestUser() throws RemoteException {
                // This request carries only the interface token and no arguments.
                return readInt(call(TRANSACTION_hasGuestUser, obtain())) != 0;
            }

            @Override
            public void setGuestEnabled(boolean enable) throws RemoteException {
                Parcel data = obtain();
                data.writeInt(enable ? 1 : 0);
                call(TRANSACTION_setGuestEnabled, data).recycle();
            }

            /**
             * Reads one int and recycles the reply even if the read throws. This is how every call
             * with a primitive result hands the reply back.
             */
            private static int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
