/*
 * Carries each call of the guest activity manager interface across Binder, in both directions. A
 * caller gets an IGuestActivityManager from asInterface. In the process that owns the
 * implementation it gets the stub itself and calls run directly; in any other process it gets a
 * Proxy. The Proxy writes the interface token and the arguments into a Parcel, sends them under a
 * numbered transaction code and reads the reply. On the receiving side, onTransact checks the
 * token, reads the arguments back in the same order, calls the abstract implementation method and
 * writes the result. The two sides share only the descriptor and the code table, so they must
 * change together.
 */
package com.seltatra.gaia.server.ipc;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.seltatra.gaia.client.stub.IGuestIntentReceiver;
import com.seltatra.gaia.client.stub.IGuestServiceConnection;
import com.seltatra.gaia.os.ParceledListSliceG;
import com.seltatra.gaia.remote.BadgerInfo;
import com.seltatra.gaia.remote.GaiaTaskInfo;
import com.seltatra.gaia.remote.GuestProcessInfo;

import java.util.List;

/**
 * Binder side of the "activity" service ({@link IGuestActivityManager}): unparcels each call and
 * hands it to the implementation (GuestActivityManager).
 */
public abstract class ActivityManagerStub extends Binder implements IGuestActivityManager {

    /**
     * The interface token. Each Proxy call writes it first, and each onTransact case checks it
     * with enforceInterface, which throws when the Parcel carries another token.
     * queryLocalInterface looks it up, and INTERFACE_TRANSACTION replies with it. Changing it on
     * one side alone makes every call fail that check.
     */
    static final String DESCRIPTOR = "com.seltatra.gaia.server.ipc.IGuestActivityManager";
    /**
     * Codes are consecutive offsets from FIRST_CALL_TRANSACTION, one for each method, and the
     * Proxy and onTransact use the same constant for a given method. The codes are positional:
     * inserting a method anywhere but at the end shifts every later code. A caller built with a
     * different table would then run another method on a Parcel laid out for the first one. For
     * example, isProcessAlive is the base plus 0.
     */
    static final int TRANSACTION_isProcessAlive = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getProcessVpid = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getProcessName = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getProcessPackage = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getProcessPackages = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_getProcessInfo = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_initGuestProcess = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_getRunningAppProcesses = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_forceStopPackage = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_killPackageProcesses = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_sendServiceIntent = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_startActivity = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_resolveActivityIntent = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_startActivityWithResult = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_startActivities = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_recordActivityIntent = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_activityPaused = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_activityResumed = IBinder.FIRST_CALL_TRANSACTION + 17;
    static final int TRANSACTION_activityStopped = IBinder.FIRST_CALL_TRANSACTION + 18;
    static final int TRANSACTION_activityDestroyed = IBinder.FIRST_CALL_TRANSACTION + 19;
    static final int TRANSACTION_activityFinishing = IBinder.FIRST_CALL_TRANSACTION + 20;
    static final int TRANSACTION_hasActivityRecord = IBinder.FIRST_CALL_TRANSACTION + 21;
    static final int TRANSACTION_getTaskInfo = IBinder.FIRST_CALL_TRANSACTION + 22;
    static final int TRANSACTION_getActivityTaskId = IBinder.FIRST_CALL_TRANSACTION + 23;
    static final int TRANSACTION_getActivityPackageName = IBinder.FIRST_CALL_TRANSACTION + 24;
    static final int TRANSACTION_getActivityComponent = IBinder.FIRST_CALL_TRANSACTION + 25;
    static final int TRANSACTION_getActivityProcessName = IBinder.FIRST_CALL_TRANSACTION + 26;
    static final int TRANSACTION_getCallingActivity = IBinder.FIRST_CALL_TRANSACTION + 27;
    static final int TRANSACTION_isServiceToken = IBinder.FIRST_CALL_TRANSACTION + 28;
    static final int TRANSACTION_createServiceShellIntent = IBinder.FIRST_CALL_TRANSACTION + 29;
    static final int TRANSACTION_startGuestService = IBinder.FIRST_CALL_TRANSACTION + 30;
    static final int TRANSACTION_stopGuestService = IBinder.FIRST_CALL_TRANSACTION + 31;
    static final int TRANSACTION_stopGuestServiceToken = IBinder.FIRST_CALL_TRANSACTION + 32;
    static final int TRANSACTION_bindGuestService = IBinder.FIRST_CALL_TRANSACTION + 33;
    static final int TRANSACTION_unbindGuestService = IBinder.FIRST_CALL_TRANSACTION + 34;
    static final int TRANSACTION_unbindFinished = IBinder.FIRST_CALL_TRANSACTION + 35;
    static final int TRANSACTION_serviceDoneExecuting = IBinder.FIRST_CALL_TRANSACTION + 36;
    static final int TRANSACTION_publishService = IBinder.FIRST_CALL_TRANSACTION + 37;
    static final int TRANSACTION_peekService = IBinder.FIRST_CALL_TRANSACTION + 38;
    static final int TRANSACTION_getRunningServices = IBinder.FIRST_CALL_TRANSACTION + 39;
    static final int TRANSACTION_setServiceForeground = IBinder.FIRST_CALL_TRANSACTION + 40;
    static final int TRANSACTION_acquireProviderClient = IBinder.FIRST_CALL_TRANSACTION + 41;
    static final int TRANSACTION_broadcastIntentLocked = IBinder.FIRST_CALL_TRANSACTION + 42;
    static final int TRANSACTION_getIntentSender = IBinder.FIRST_CALL_TRANSACTION + 43;
    static final int TRANSACTION_addPendingIntent = IBinder.FIRST_CALL_TRANSACTION + 44;
    static final int TRANSACTION_removePendingIntent = IBinder.FIRST_CALL_TRANSACTION + 45;
    static final int TRANSACTION_isPendingIntentImplicit = IBinder.FIRST_CALL_TRANSACTION + 46;
    static final int TRANSACTION_getPendingIntentPackage = IBinder.FIRST_CALL_TRANSACTION + 47;
    static final int TRANSACTION_getPendingIntentUid = IBinder.FIRST_CALL_TRANSACTION + 48;
    static final int TRANSACTION_onGuestAppBound = IBinder.FIRST_CALL_TRANSACTION + 49;
    static final int TRANSACTION_notifyBadgerChange = IBinder.FIRST_CALL_TRANSACTION + 50;
    /**
     * The highest code in use is the base plus 51. A new method takes the base plus 52, so that no
     * existing code moves.
     */
    static final int TRANSACTION_setBadgerListener = IBinder.FIRST_CALL_TRANSACTION + 51;

    /**
     * Registers this object as the local implementation of DESCRIPTOR. queryLocalInterface on this
     * binder then returns the object itself, and asInterface hands it out directly instead of
     * wrapping it in a Proxy.
     */
    public ActivityManagerStub() {
        attachInterface(this, DESCRIPTOR);
    }

    /** Called once the supervisor has published the service. */
    public abstract void onStart();

    /**
     * Turns a binder received from elsewhere into the interface. A null binder gives null. A
     * binder that is this stub finds itself through the descriptor, and its calls skip marshalling
     * and onTransact entirely. Any other binder is wrapped in a Proxy, and each call here creates
     * a new Proxy around it.
     */
    public static IGuestActivityManager asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
        // queryLocalInterface returns null for a binder that has no local interface, and the
        // instanceof test is false for null, so that case falls through to the Proxy as well.
        if (iin instanceof IGuestActivityManager) {
            return (IGuestActivityManager) iin;
        }
        return new Proxy(binder);
    }

    /**
     * The stub is its own binder. The Proxy instead returns the remote binder it wraps, so handing
     * either one on passes the same underlying object.
     */
    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Runs for each call that arrives through Binder. Each case reads the arguments in exactly the
     * order the matching Proxy method wrote them, calls the implementation, then writes
     * writeNoException and the result, if there is one. If the implementation throws,
     * writeNoException is never reached; the Binder framework reports the exception in the reply,
     * and the Proxy's readException rethrows it in the caller. Returning true marks the code as
     * handled.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            // Answers the framework's descriptor query without enforceInterface, because this
            // request carries no interface token.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            // Booleans travel as ints: 1 for true and 0 for false. The Proxy treats any nonzero
            // value as true.
            case TRANSACTION_isProcessAlive: {
                data.enforceInterface(DESCRIPTOR);
                int _targetPid = data.readInt();
                boolean _result = isProcessAlive(_targetPid);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            // The int result is written back exactly as the implementation returns it. This layer
            // gives no meaning to any value, including a negative one that marks "not found".
            case TRANSACTION_getProcessVpid: {
                data.enforceInterface(DESCRIPTOR);
                int _targetPid = data.readInt();
                int _result = getProcessVpid(_targetPid);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // writeString also carries a null result, and the Proxy's readString returns that
            // null, so the implementation may return null for an unknown pid.
            case TRANSACTION_getProcessName: {
                data.enforceInterface(DESCRIPTOR);
                int _targetPid = data.readInt();
                String _result = getProcessName(_targetPid);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_getProcessPackage: {
                data.enforceInterface(DESCRIPTOR);
                int _targetPid = data.readInt();
                String _result = getProcessPackage(_targetPid);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            // writeStringList writes a count and then each entry. A null list is written with a
            // count of -1, and the Proxy's createStringArrayList turns that back into null, so a
            // null list and an empty list stay distinct.
            case TRANSACTION_getProcessPackages: {
                data.enforceInterface(DESCRIPTOR);
                int _targetPid = data.readInt();
                List<String> _result = getProcessPackages(_targetPid);
                reply.writeNoException();
                reply.writeStringList(_result);
                return true;
            }
            // Nullable Parcelable results use a presence flag: 1 followed by the object, or 0
            // alone for null. The Proxy reads the flag before it calls CREATOR, so a null result
            // comes back as null instead of an object built from bytes that were never written.
            case TRANSACTION_getProcessInfo: {
                data.enforceInterface(DESCRIPTOR);
                int _targetPid = data.readInt();
                GuestProcessInfo _result = getProcessInfo(_targetPid);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // The arguments are read in the order pkgName, processName, vuid. The two strings have
            // the same type, so swapping them on either side would raise no error; it would only
            // pass each name in the other's place.
            case TRANSACTION_initGuestProcess: {
                data.enforceInterface(DESCRIPTOR);
                String _pkgName = data.readString();
                String _processName = data.readString();
                int _vuid = data.readInt();
                int _result = initGuestProcess(_pkgName, _processName, _vuid);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // No arguments follow the token. writeTypedList writes a count and then each element
            // behind its own presence flag, which is the layout the Proxy's createTypedArrayList
            // expects.
            case TRANSACTION_getRunningAppProcesses: {
                data.enforceInterface(DESCRIPTOR);
                List<ActivityManager.RunningAppProcessInfo> _result = getRunningAppProcesses();
                reply.writeNoException();
                reply.writeTypedList(_result);
                return true;
            }
            // A void method still writes writeNoException, so the reply holds the header that the
            // Proxy's readException consumes on a normal return.
            case TRANSACTION_forceStopPackage: {
                data.enforceInterface(DESCRIPTOR);
                String _pkgName = data.readString();
                int _vuid = data.readInt();
                forceStopPackage(_pkgName, _vuid);
                reply.writeNoException();
                return true;
            }
            // Same argument layout as forceStopPackage: a package name, then a vuid. Only the
            // transaction code decides which implementation method runs.
            case TRANSACTION_killPackageProcesses: {
                data.enforceInterface(DESCRIPTOR);
                String _pkgName = data.readString();
                int _vuid = data.readInt();
                killPackageProcesses(_pkgName, _vuid);
                reply.writeNoException();
                return true;
            }
            // A binder argument comes first and may be null. The Intent uses the same presence
            // flag as nullable results, so a null intent reaches the implementation as null.
            case TRANSACTION_sendServiceIntent: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _appIBinder = data.readStrongBinder();
                Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                sendServiceIntent(_appIBinder, _intent);
                reply.writeNoException();
                return true;
            }
            // Five arguments in fixed order: intent, caller binder, result-to binder, options
            // bundle and vuser id. Either binder may be null, because readStrongBinder returns
            // null for a null binder written by the Proxy.
            case TRANSACTION_startActivity: {
                data.enforceInterface(DESCRIPTOR);
                Intent _targetIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                IBinder _clientIBinder = data.readStrongBinder();
                IBinder _resultTo = data.readStrongBinder();
                Bundle _bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                int _result = startActivity(_targetIntent, _clientIBinder, _resultTo, _bundle, _vuserId);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // The int result is passed back unchanged. Any meaning it has belongs to the
            // implementation, not to this layer.
            case TRANSACTION_resolveActivityIntent: {
                data.enforceInterface(DESCRIPTOR);
                Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                int _result = resolveActivityIntent(_intent, _vuserId);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // Unlike startActivity, this call carries no caller binder. It adds resultWho and
            // requestCode between the result-to binder and the options, and those four middle
            // fields must keep this order.
            case TRANSACTION_startActivityWithResult: {
                data.enforceInterface(DESCRIPTOR);
                Intent _targetIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                IBinder _resultTo = data.readStrongBinder();
                String _resultWho = data.readString();
                int _requestCode = data.readInt();
                Bundle _options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                int _result = startActivityWithResult(_targetIntent, _resultTo, _resultWho, _requestCode, _options, _vuserId);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // createTypedArray and createStringArray return null when the Proxy wrote a null
            // array, with a length of -1. The two arrays are not checked against each other's
            // length here.
            case TRANSACTION_startActivities: {
                data.enforceInterface(DESCRIPTOR);
                Intent[] _intents = data.createTypedArray(Intent.CREATOR);
                String[] _resolvedTypes = data.createStringArray();
                IBinder _clientToken = data.readStrongBinder();
                Bundle _opts = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                int _result = startActivities(_intents, _resolvedTypes, _clientToken, _opts, _vuserId);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // Reads uuid, token, taskId and the optional intent, in that order. Nothing follows
            // the exception header in the reply.
            case TRANSACTION_recordActivityIntent: {
                data.enforceInterface(DESCRIPTOR);
                String _uuid = data.readString();
                IBinder _token = data.readStrongBinder();
                int _taskId = data.readInt();
                Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                recordActivityIntent(_uuid, _token, _taskId, _intent);
                reply.writeNoException();
                return true;
            }
            // The lifecycle reports (paused, resumed, stopped, destroyed, finishing) each carry
            // the activity's token, and stopped also carries an int. The Proxy sends them with
            // flags 0, so the guest thread waits until the implementation returns.
            case TRANSACTION_activityPaused: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                activityPaused(_token);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_activityResumed: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                activityResumed(_token);
                reply.writeNoException();
                return true;
            }
            // The int after the token is passed through as id. This layer does not interpret it.
            case TRANSACTION_activityStopped: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                int _id = data.readInt();
                activityStopped(_token, _id);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_activityDestroyed: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                activityDestroyed(_token);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_activityFinishing: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                activityFinishing(_token);
                reply.writeNoException();
                return true;
            }
            // The token is passed on without being interpreted. The answer goes back as 1 or 0.
            case TRANSACTION_hasActivityRecord: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                boolean _result = hasActivityRecord(_token);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            // A task with no result gives the 0 flag, and the Proxy returns null for it.
            case TRANSACTION_getTaskInfo: {
                data.enforceInterface(DESCRIPTOR);
                int _taskId = data.readInt();
                GaiaTaskInfo _result = getTaskInfo(_taskId);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // The task id is returned as a plain int. Whatever value the implementation uses for
            // an unknown token passes through untouched.
            case TRANSACTION_getActivityTaskId: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                int _result = getActivityTaskId(_token);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getActivityPackageName: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                String _result = getActivityPackageName(_token);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            // ComponentName uses the same layout as other nullable results: a flag, then the
            // object.
            case TRANSACTION_getActivityComponent: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                ComponentName _result = getActivityComponent(_token);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_getActivityProcessName: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                String _result = getActivityProcessName(_token);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            // Written with the same nullable layout as getActivityComponent, so an activity
            // started without a result target can yield null.
            case TRANSACTION_getCallingActivity: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                ComponentName _result = getCallingActivity(_token);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // The token is a raw binder. The boolean answer is written as 1 or 0.
            case TRANSACTION_isServiceToken: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _serviceToken = data.readStrongBinder();
                boolean _result = isServiceToken(_serviceToken);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            // Both the argument and the result are nullable Intents, each behind its own presence
            // flag, so either one can be null independently of the other.
            case TRANSACTION_createServiceShellIntent: {
                data.enforceInterface(DESCRIPTOR);
                Intent _guestIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                Intent _result = createServiceShellIntent(_guestIntent, _vuserId);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // A null ComponentName result is sent as the 0 flag, and the Proxy returns it as null.
            case TRANSACTION_startGuestService: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _who = data.readStrongBinder();
                Intent _serviceIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                ComponentName _result = startGuestService(_who, _serviceIntent, _vuserId);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Same layout as startGuestService, but the result is a plain int with no presence
            // flag.
            case TRANSACTION_stopGuestService: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _who = data.readStrongBinder();
                Intent _serviceIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                int _result = stopGuestService(_who, _serviceIntent, _vuserId);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // Here the ComponentName comes before the token binder, whereas most calls start with
            // a binder. The Proxy writes them in this order too, and the two must keep matching.
            case TRANSACTION_stopGuestServiceToken: {
                data.enforceInterface(DESCRIPTOR);
                ComponentName _name = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                IBinder _token = data.readStrongBinder();
                int _startId = data.readInt();
                int _vuserId = data.readInt();
                boolean _result = stopGuestServiceToken(_name, _token, _startId, _vuserId);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            // The connection arrives as a binder and is turned back into IGuestServiceConnection
            // with that interface's own Stub.asInterface, so the implementation can call back into
            // the guest's connection. intFlags and vuserId are read after it.
            case TRANSACTION_bindGuestService: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _who = data.readStrongBinder();
                IBinder _token = data.readStrongBinder();
                Intent _serviceIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                IGuestServiceConnection _connection = IGuestServiceConnection.Stub.asInterface(data.readStrongBinder());
                int _intFlags = data.readInt();
                int _vuserId = data.readInt();
                int _result = bindGuestService(_who, _token, _serviceIntent, _connection, _intFlags, _vuserId);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // Only the connection is sent, so the implementation has to find the binding from that
            // binder alone.
            case TRANSACTION_unbindGuestService: {
                data.enforceInterface(DESCRIPTOR);
                IGuestServiceConnection _connection = IGuestServiceConnection.Stub.asInterface(data.readStrongBinder());
                boolean _result = unbindGuestService(_connection);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            // rebind is read as an int, where nonzero means true, matching the 1 or 0 the Proxy
            // writes.
            case TRANSACTION_unbindFinished: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _who = data.readStrongBinder();
                Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                boolean _rebind = data.readInt() != 0;
                unbindFinished(_who, _intent, _rebind);
                reply.writeNoException();
                return true;
            }
            // _result here is the fourth argument read from the request, not a return value.
            // Nothing is written after the exception header.
            case TRANSACTION_serviceDoneExecuting: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _which = data.readStrongBinder();
                int _type = data.readInt();
                int _startId = data.readInt();
                int _result = data.readInt();
                serviceDoneExecuting(_which, _type, _startId, _result);
                reply.writeNoException();
                return true;
            }
            // Reads the token, the optional intent and then the service's binder, which may be
            // null.
            case TRANSACTION_publishService: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _token = data.readStrongBinder();
                Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                IBinder _service = data.readStrongBinder();
                publishService(_token, _intent, _service);
                reply.writeNoException();
                return true;
            }
            // An IBinder result is written with writeStrongBinder, which carries null itself, so
            // no presence flag is needed.
            case TRANSACTION_peekService: {
                data.enforceInterface(DESCRIPTOR);
                Intent _serviceIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                int _vuserId = data.readInt();
                IBinder _result = peekService(_serviceIntent, _vuserId);
                reply.writeNoException();
                reply.writeStrongBinder(_result);
                return true;
            }
            // maxNum, flags and vuserId are handed to the implementation as given; this layer
            // applies no limit of its own. The list slice comes back behind a presence flag.
            case TRANSACTION_getRunningServices: {
                data.enforceInterface(DESCRIPTOR);
                int _maxNum = data.readInt();
                int _flags = data.readInt();
                int _vuserId = data.readInt();
                ParceledListSliceG<ActivityManager.RunningServiceInfo> _result = getRunningServices(_maxNum, _flags, _vuserId);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Six arguments: an optional ComponentName, the token, id, an optional Notification,
            // removeNotification as 1 or 0, and vuserId. They are read in the order the Proxy
            // writes them.
            case TRANSACTION_setServiceForeground: {
                data.enforceInterface(DESCRIPTOR);
                ComponentName _className = data.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(data) : null;
                IBinder _token = data.readStrongBinder();
                int _id = data.readInt();
                Notification _notification = data.readInt() != 0 ? Notification.CREATOR.createFromParcel(data) : null;
                boolean _removeNotification = data.readInt() != 0;
                int _vuserId = data.readInt();
                setServiceForeground(_className, _token, _id, _notification, _removeNotification, _vuserId);
                reply.writeNoException();
                return true;
            }
            // The pid comes before the optional ProviderInfo. The provider binder goes back
            // through writeStrongBinder, and a null binder is allowed.
            case TRANSACTION_acquireProviderClient: {
                data.enforceInterface(DESCRIPTOR);
                int _pid = data.readInt();
                ProviderInfo _providerInfo = data.readInt() != 0 ? ProviderInfo.CREATOR.createFromParcel(data) : null;
                IBinder _result = acquireProviderClient(_pid, _providerInfo);
                reply.writeNoException();
                reply.writeStrongBinder(_result);
                return true;
            }
            // The receiver binder is turned into IGuestIntentReceiver. callingPid and
            // callingPkgName are read from the Parcel like any other argument. The result is a
            // nullable Intent.
            case TRANSACTION_broadcastIntentLocked: {
                data.enforceInterface(DESCRIPTOR);
                Intent _intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                IGuestIntentReceiver _receiver = IGuestIntentReceiver.Stub.asInterface(data.readStrongBinder());
                int _vuid = data.readInt();
                int _callingPid = data.readInt();
                String _callingPkgName = data.readString();
                Intent _result = broadcastIntentLocked(_intent, _receiver, _vuid, _callingPid, _callingPkgName);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Nine arguments. resolvedType is a single string and resolvedTypes is an array, and
            // the Proxy writes them several fields apart, so their positions must match exactly on
            // both sides.
            case TRANSACTION_getIntentSender: {
                data.enforceInterface(DESCRIPTOR);
                int _type = data.readInt();
                int _vuid = data.readInt();
                String _packageName = data.readString();
                String _resolvedType = data.readString();
                int _requestCode = data.readInt();
                Intent[] _intents = data.createTypedArray(Intent.CREATOR);
                String[] _resolvedTypes = data.createStringArray();
                int _flags = data.readInt();
                Bundle _options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                PendingIntent _result = getIntentSender(_type, _vuid, _packageName, _resolvedType, _requestCode, _intents, _resolvedTypes, _flags, _options);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    _result.writeToParcel(reply, 0);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            // Nine arguments, two of them nullable Parcelables (capturedIntent and options), each
            // behind its own flag. flagsMask is read before flagsValues.
            case TRANSACTION_addPendingIntent: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _binder = data.readStrongBinder();
                Intent _capturedIntent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                String _resolvedType = data.readString();
                IBinder _resultTo = data.readStrongBinder();
                String _resultWho = data.readString();
                int _requestCode = data.readInt();
                int _flagsMask = data.readInt();
                int _flagsValues = data.readInt();
                Bundle _options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                addPendingIntent(_binder, _capturedIntent, _resolvedType, _resultTo, _resultWho, _requestCode, _flagsMask, _flagsValues, _options);
                reply.writeNoException();
                return true;
            }
            // The pending-intent calls from here to getPendingIntentUid each take just the binder
            // that identifies the pending intent.
            case TRANSACTION_removePendingIntent: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _binder = data.readStrongBinder();
                removePendingIntent(_binder);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isPendingIntentImplicit: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _binder = data.readStrongBinder();
                boolean _result = isPendingIntentImplicit(_binder);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_getPendingIntentPackage: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _binder = data.readStrongBinder();
                String _result = getPendingIntentPackage(_binder);
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            // The uid is returned as a plain int, whatever value the implementation picks for an
            // unknown binder.
            case TRANSACTION_getPendingIntentUid: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _binder = data.readStrongBinder();
                int _result = getPendingIntentUid(_binder);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            // Takes no arguments; the transaction code alone identifies the call.
            case TRANSACTION_onGuestAppBound: {
                data.enforceInterface(DESCRIPTOR);
                onGuestAppBound();
                reply.writeNoException();
                return true;
            }
            // A null BadgerInfo is sent as the 0 flag and reaches the implementation as null.
            case TRANSACTION_notifyBadgerChange: {
                data.enforceInterface(DESCRIPTOR);
                BadgerInfo _badgerInfo = data.readInt() != 0 ? BadgerInfo.CREATOR.createFromParcel(data) : null;
                notifyBadgerChange(_badgerInfo);
                reply.writeNoException();
                return true;
            }
            // The listener is passed on as a raw IBinder, not turned into an interface here.
            case TRANSACTION_setBadgerListener: {
                data.enforceInterface(DESCRIPTOR);
                IBinder _listener = data.readStrongBinder();
                setBadgerListener(_listener);
                reply.writeNoException();
                return true;
            }
            // Codes outside this table go to Binder.onTransact. It answers the framework codes it
            // knows and returns false for the rest, which tells the caller the transaction was not
            // handled.
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * The client side for a binder that is not this process's own stub. Each method follows one
     * pattern: obtain a request Parcel and a reply Parcel, write the token and the arguments, and
     * call transact with flags 0 so the call blocks until the reply arrives. Then call
     * readException to rethrow any exception the implementation raised, and read the result.
     */
    private static final class Proxy implements IGuestActivityManager {
        /**
         * The wrapped binder. Each call goes through its transact, and asBinder returns it, so
         * passing the proxy on sends the original binder rather than the proxy object.
         */
        private final IBinder mRemote;

        Proxy(IBinder remote) {
            mRemote = remote;
        }

        @Override
        public IBinder asBinder() {
            return mRemote;
        }

        @Override
        public boolean isProcessAlive(int targetPid) throws RemoteException {
            // Parcels come from a pool and go back to it in finally, so each one is recycled
            // exactly once whether the call returns or throws. Neither may be used after that.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(targetPid);
                // Flags 0 make the call synchronous: transact returns only after the other side
                // has written the reply.
                mRemote.transact(TRANSACTION_isProcessAlive, _data, _reply, 0);
                // readException must run before any result is read. It consumes the header that
                // writeNoException wrote, or it throws the exception the other side reported.
                _reply.readException();
                // Any nonzero value counts as true, matching the 1 or 0 that onTransact writes.
                return _reply.readInt() != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int getProcessVpid(int targetPid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(targetPid);
                mRemote.transact(TRANSACTION_getProcessVpid, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public String getProcessName(int targetPid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(targetPid);
                mRemote.transact(TRANSACTION_getProcessName, _data, _reply, 0);
                _reply.readException();
                return _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public String getProcessPackage(int targetPid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(targetPid);
                mRemote.transact(TRANSACTION_getProcessPackage, _data, _reply, 0);
                _reply.readException();
                return _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public List<String> getProcessPackages(int targetPid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(targetPid);
                mRemote.transact(TRANSACTION_getProcessPackages, _data, _reply, 0);
                _reply.readException();
                // Returns null when the stub wrote a count of -1 for a null list, and an empty
                // list for a count of 0.
                return _reply.createStringArrayList();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public GuestProcessInfo getProcessInfo(int targetPid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(targetPid);
                mRemote.transact(TRANSACTION_getProcessInfo, _data, _reply, 0);
                _reply.readException();
                // Reads the presence flag the stub wrote; 0 means the implementation returned
                // null, and CREATOR is not called.
                return _reply.readInt() != 0 ? GuestProcessInfo.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int initGuestProcess(String pkgName, String processName, int vuid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // The writes must keep the order that onTransact reads: pkgName, processName,
                // vuid.
                _data.writeString(pkgName);
                _data.writeString(processName);
                _data.writeInt(vuid);
                mRemote.transact(TRANSACTION_initGuestProcess, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                mRemote.transact(TRANSACTION_getRunningAppProcesses, _data, _reply, 0);
                _reply.readException();
                // Rebuilds the list that writeTypedList produced, reading each element's own
                // presence flag before creating it.
                return _reply.createTypedArrayList(ActivityManager.RunningAppProcessInfo.CREATOR);
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void forceStopPackage(String pkgName, int vuid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(pkgName);
                _data.writeInt(vuid);
                mRemote.transact(TRANSACTION_forceStopPackage, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void killPackageProcesses(String pkgName, int vuid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(pkgName);
                _data.writeInt(vuid);
                mRemote.transact(TRANSACTION_killPackageProcesses, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void sendServiceIntent(IBinder appIBinder, Intent intent) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(appIBinder);
                // Nullable argument: 1 followed by the Intent, or 0 alone, which onTransact reads
                // back as null.
                if (intent != null) {
                    _data.writeInt(1);
                    intent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                mRemote.transact(TRANSACTION_sendServiceIntent, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int startActivity(Intent targetIntent, IBinder clientIBinder, IBinder resultTo, Bundle bundle, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                if (targetIntent != null) {
                    _data.writeInt(1);
                    targetIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // Binders need no flag, because writeStrongBinder carries null itself.
                _data.writeStrongBinder(clientIBinder);
                _data.writeStrongBinder(resultTo);
                if (bundle != null) {
                    _data.writeInt(1);
                    bundle.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_startActivity, _data, _reply, 0);
                _reply.readException();
                // The int result is returned to the caller unchanged.
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int resolveActivityIntent(Intent intent, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                if (intent != null) {
                    _data.writeInt(1);
                    intent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_resolveActivityIntent, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int startActivityWithResult(Intent targetIntent, IBinder resultTo, String resultWho, int requestCode, Bundle options, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                if (targetIntent != null) {
                    _data.writeInt(1);
                    targetIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // The result-to binder, resultWho and requestCode are written between the intent
                // and the options, in the order onTransact reads them.
                _data.writeStrongBinder(resultTo);
                _data.writeString(resultWho);
                _data.writeInt(requestCode);
                if (options != null) {
                    _data.writeInt(1);
                    options.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_startActivityWithResult, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int startActivities(Intent[] intents, String[] resolvedTypes, IBinder clientToken, Bundle opts, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // writeTypedArray writes the length first (-1 for a null array) and then each
                // element behind its own presence flag.
                _data.writeTypedArray(intents, 0);
                _data.writeStringArray(resolvedTypes);
                _data.writeStrongBinder(clientToken);
                if (opts != null) {
                    _data.writeInt(1);
                    opts.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_startActivities, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void recordActivityIntent(String uuid, IBinder token, int taskId, Intent intent) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeString(uuid);
                _data.writeStrongBinder(token);
                // The task id comes after the token and before the optional intent, the order
                // onTransact reads them.
                _data.writeInt(taskId);
                if (intent != null) {
                    _data.writeInt(1);
                    intent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                mRemote.transact(TRANSACTION_recordActivityIntent, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void activityPaused(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_activityPaused, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void activityResumed(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_activityResumed, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void activityStopped(IBinder token, int id) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                // The int after the token is the id that onTransact reads second.
                _data.writeInt(id);
                mRemote.transact(TRANSACTION_activityStopped, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void activityDestroyed(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_activityDestroyed, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void activityFinishing(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_activityFinishing, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public boolean hasActivityRecord(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_hasActivityRecord, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public GaiaTaskInfo getTaskInfo(int taskId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(taskId);
                mRemote.transact(TRANSACTION_getTaskInfo, _data, _reply, 0);
                _reply.readException();
                // A 0 flag means no task info was returned, and the proxy returns null.
                return _reply.readInt() != 0 ? GaiaTaskInfo.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int getActivityTaskId(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_getActivityTaskId, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public String getActivityPackageName(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_getActivityPackageName, _data, _reply, 0);
                _reply.readException();
                return _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public ComponentName getActivityComponent(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_getActivityComponent, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public String getActivityProcessName(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_getActivityProcessName, _data, _reply, 0);
                _reply.readException();
                return _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public ComponentName getCallingActivity(IBinder token) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                mRemote.transact(TRANSACTION_getCallingActivity, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public boolean isServiceToken(IBinder serviceToken) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(serviceToken);
                mRemote.transact(TRANSACTION_isServiceToken, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public Intent createServiceShellIntent(Intent guestIntent, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                if (guestIntent != null) {
                    _data.writeInt(1);
                    guestIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_createServiceShellIntent, _data, _reply, 0);
                _reply.readException();
                // The result Intent has its own presence flag, separate from the one written for
                // the argument.
                return _reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public ComponentName startGuestService(IBinder who, Intent serviceIntent, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(who);
                if (serviceIntent != null) {
                    _data.writeInt(1);
                    serviceIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_startGuestService, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0 ? ComponentName.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int stopGuestService(IBinder who, Intent serviceIntent, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(who);
                if (serviceIntent != null) {
                    _data.writeInt(1);
                    serviceIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_stopGuestService, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public boolean stopGuestServiceToken(ComponentName name, IBinder token, int startId, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // The optional ComponentName is written before the token, because onTransact reads
                // it first.
                if (name != null) {
                    _data.writeInt(1);
                    name.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeStrongBinder(token);
                _data.writeInt(startId);
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_stopGuestServiceToken, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int bindGuestService(IBinder who, IBinder token, Intent serviceIntent, IGuestServiceConnection connection, int intFlags, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(who);
                _data.writeStrongBinder(token);
                if (serviceIntent != null) {
                    _data.writeInt(1);
                    serviceIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // The connection is sent as its binder. A null connection is written as a null
                // binder, so asBinder is never called on null.
                _data.writeStrongBinder(connection == null ? null : connection.asBinder());
                _data.writeInt(intFlags);
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_bindGuestService, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public boolean unbindGuestService(IGuestServiceConnection connection) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // The same null check as in bindGuestService; only the connection's binder
                // crosses.
                _data.writeStrongBinder(connection == null ? null : connection.asBinder());
                mRemote.transact(TRANSACTION_unbindGuestService, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void unbindFinished(IBinder who, Intent intent, boolean rebind) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(who);
                if (intent != null) {
                    _data.writeInt(1);
                    intent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // The boolean is written as 1 or 0 and read back as nonzero for true.
                _data.writeInt(rebind ? 1 : 0);
                mRemote.transact(TRANSACTION_unbindFinished, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void serviceDoneExecuting(IBinder which, int type, int startId, int result) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(which);
                _data.writeInt(type);
                _data.writeInt(startId);
                // result is written here as an argument going to the implementation; the reply
                // carries nothing after the exception header.
                _data.writeInt(result);
                mRemote.transact(TRANSACTION_serviceDoneExecuting, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void publishService(IBinder token, Intent intent, IBinder service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(token);
                if (intent != null) {
                    _data.writeInt(1);
                    intent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeStrongBinder(service);
                mRemote.transact(TRANSACTION_publishService, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public IBinder peekService(Intent serviceIntent, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                if (serviceIntent != null) {
                    _data.writeInt(1);
                    serviceIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_peekService, _data, _reply, 0);
                _reply.readException();
                // readStrongBinder returns null when the stub wrote a null binder.
                return _reply.readStrongBinder();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public ParceledListSliceG<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum, int flags, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(maxNum);
                _data.writeInt(flags);
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_getRunningServices, _data, _reply, 0);
                _reply.readException();
                // The cast is unchecked: CREATOR does not know the element type, so the elements
                // are assumed to be RunningServiceInfo.
                return _reply.readInt() != 0 ? (ParceledListSliceG<ActivityManager.RunningServiceInfo>) ParceledListSliceG.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void setServiceForeground(ComponentName className, IBinder token, int id, Notification notification, boolean removeNotification, int vuserId) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                if (className != null) {
                    _data.writeInt(1);
                    className.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeStrongBinder(token);
                _data.writeInt(id);
                if (notification != null) {
                    _data.writeInt(1);
                    notification.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // removeNotification is written as 1 or 0, followed by vuserId, the last field
                // onTransact reads.
                _data.writeInt(removeNotification ? 1 : 0);
                _data.writeInt(vuserId);
                mRemote.transact(TRANSACTION_setServiceForeground, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public IBinder acquireProviderClient(int pid, ProviderInfo providerInfo) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // The pid is written before the optional ProviderInfo, as onTransact expects.
                _data.writeInt(pid);
                if (providerInfo != null) {
                    _data.writeInt(1);
                    providerInfo.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                mRemote.transact(TRANSACTION_acquireProviderClient, _data, _reply, 0);
                _reply.readException();
                return _reply.readStrongBinder();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public Intent broadcastIntentLocked(Intent intent, IGuestIntentReceiver receiver, int vuid, int callingPid, String callingPkgName) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                if (intent != null) {
                    _data.writeInt(1);
                    intent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                // The receiver is sent as its binder, or as a null binder when receiver is null.
                _data.writeStrongBinder(receiver == null ? null : receiver.asBinder());
                _data.writeInt(vuid);
                _data.writeInt(callingPid);
                _data.writeString(callingPkgName);
                mRemote.transact(TRANSACTION_broadcastIntentLocked, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public PendingIntent getIntentSender(int type, int vuid, String packageName, String resolvedType, int requestCode, Intent[] intents, String[] resolvedTypes, int flags, Bundle options) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeInt(type);
                _data.writeInt(vuid);
                _data.writeString(packageName);
                _data.writeString(resolvedType);
                _data.writeInt(requestCode);
                // intents and resolvedTypes are written as two separate arrays, each with its own
                // length. onTransact reads them back in this order.
                _data.writeTypedArray(intents, 0);
                _data.writeStringArray(resolvedTypes);
                _data.writeInt(flags);
                if (options != null) {
                    _data.writeInt(1);
                    options.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                mRemote.transact(TRANSACTION_getIntentSender, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0 ? PendingIntent.CREATOR.createFromParcel(_reply) : null;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void addPendingIntent(IBinder binder, Intent capturedIntent, String resolvedType, IBinder resultTo, String resultWho, int requestCode, int flagsMask, int flagsValues, Bundle options) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(binder);
                if (capturedIntent != null) {
                    _data.writeInt(1);
                    capturedIntent.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                _data.writeString(resolvedType);
                _data.writeStrongBinder(resultTo);
                _data.writeString(resultWho);
                _data.writeInt(requestCode);
                // flagsMask is written before flagsValues; swapping them would raise no error on
                // the other side, because both are ints.
                _data.writeInt(flagsMask);
                _data.writeInt(flagsValues);
                if (options != null) {
                    _data.writeInt(1);
                    options.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                mRemote.transact(TRANSACTION_addPendingIntent, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void removePendingIntent(IBinder binder) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(binder);
                mRemote.transact(TRANSACTION_removePendingIntent, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public boolean isPendingIntentImplicit(IBinder binder) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(binder);
                mRemote.transact(TRANSACTION_isPendingIntentImplicit, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt() != 0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public String getPendingIntentPackage(IBinder binder) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(binder);
                mRemote.transact(TRANSACTION_getPendingIntentPackage, _data, _reply, 0);
                _reply.readException();
                return _reply.readString();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public int getPendingIntentUid(IBinder binder) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                _data.writeStrongBinder(binder);
                mRemote.transact(TRANSACTION_getPendingIntentUid, _data, _reply, 0);
                _reply.readException();
                return _reply.readInt();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void onGuestAppBound() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // Only the interface token is sent; the transaction code alone names the call.
                mRemote.transact(TRANSACTION_onGuestAppBound, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void notifyBadgerChange(BadgerInfo badgerInfo) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // A null BadgerInfo is written as the 0 flag alone.
                if (badgerInfo != null) {
                    _data.writeInt(1);
                    badgerInfo.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                mRemote.transact(TRANSACTION_notifyBadgerChange, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }

        @Override
        public void setBadgerListener(IBinder listener) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try {
                _data.writeInterfaceToken(DESCRIPTOR);
                // The listener binder is sent as it is, not wrapped in any interface.
                _data.writeStrongBinder(listener);
                mRemote.transact(TRANSACTION_setBadgerListener, _data, _reply, 0);
                _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
            }
        }
    }
}
