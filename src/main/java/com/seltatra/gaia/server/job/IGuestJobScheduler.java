/*
 * Defines the binder contract for six job-scheduler calls, with a Stub and a Proxy that carry
 * those calls across processes; GaiaJobSchedulerService extends the Stub to do the work. A caller
 * holding an IBinder goes through asInterface, which returns either the in-process object or a
 * Proxy. Each Proxy method writes the interface token and its arguments into a Parcel, calls
 * transact with a fixed code, and reads back an exception marker and then the result. On the
 * receiving side, onTransact checks the token, reads the arguments in the same order, calls the
 * abstract method and writes the reply. Proxy and Stub must agree on every transaction code and on
 * the order of every write and read, or the receiver reads the wrong fields.
 */
package com.seltatra.gaia.server.job;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The supervisor's "jobscheduler" service as a guest calls it through JobServiceProxy.
 */
public interface IGuestJobScheduler extends IInterface {

    /**
     * Returns whatever code the implementation picks; GaiaJobSchedulerService always returns
     * JobScheduler.RESULT_SUCCESS after storing the job.
     */
    int schedule(JobInfo job) throws RemoteException;

    int enqueue(JobInfo job, JobWorkItem work) throws RemoteException;

    void cancel(int jobId) throws RemoteException;

    void cancelAll() throws RemoteException;

    List<JobInfo> getAllPendingJobs() throws RemoteException;

    JobInfo getPendingJob(int jobId) throws RemoteException;

    abstract class Stub extends Binder implements IGuestJobScheduler {
        private static final String DESCRIPTOR = "com.seltatra.gaia.server.job.IGuestJobScheduler";
        /**
         * The codes run consecutively from FIRST_CALL_TRANSACTION. Reordering these constants or
         * inserting a new one shifts the numbers that Proxy and Stub both dispatch on.
         */
        static final int TRANSACTION_schedule = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_enqueue = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_cancelAll = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getAllPendingJobs = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getPendingJob = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return the object
            // itself, and asInterface relies on that.
            attachInterface(this, DESCRIPTOR);
        }

        public static IGuestJobScheduler asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // For a binder in the same process this finds the Stub, so calls become plain Java
            // calls with no parceling. For a remote binder it finds nothing, and the binder is
            // wrapped in a Proxy.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IGuestJobScheduler) {
                return (IGuestJobScheduler) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_schedule: {
                    // enforceInterface refuses a parcel whose token is not DESCRIPTOR, so a
                    // transaction meant for another interface is not read as a job.
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether a JobInfo follows. 0 means null; any other value
                    // means a parcelled JobInfo follows. This is the layout Proxy.writeJob
                    // produces.
                    JobInfo job = data.readInt() != 0 ? JobInfo.CREATOR.createFromParcel(data) : null;
                    int result = schedule(job);
                    // The no-exception marker is written before the result because the Proxy calls
                    // readException first and only then calls readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_enqueue: {
                    data.enforceInterface(DESCRIPTOR);
                    JobInfo job = data.readInt() != 0 ? JobInfo.CREATOR.createFromParcel(data) : null;
                    // The work item is read after the job because Proxy.enqueue writes them in
                    // that order. Each carries its own 0/1 flag.
                    JobWorkItem work = data.readInt() != 0 ? JobWorkItem.CREATOR.createFromParcel(data) : null;
                    int result = enqueue(job, work);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    cancel(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_cancelAll:
                    data.enforceInterface(DESCRIPTOR);
                    cancelAll();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAllPendingJobs: {
                    data.enforceInterface(DESCRIPTOR);
                    List<JobInfo> result = getAllPendingJobs();
                    reply.writeNoException();
                    // writeTypedList writes the size and then each element;
                    // Proxy.getAllPendingJobs reads them back with createTypedArrayList.
                    reply.writeTypedList(result);
                    return true;
                }
                case TRANSACTION_getPendingJob: {
                    data.enforceInterface(DESCRIPTOR);
                    JobInfo result = getPendingJob(data.readInt());
                    reply.writeNoException();
                    // No job with that id is sent as a single 0, so the caller can tell "not
                    // found" apart from a job.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                // A descriptor query is answered directly, without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes this interface does not define fall through to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static final class Proxy implements IGuestJobScheduler {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Writes 1 and the JobInfo body, or just the int 0 for a null job. The schedule and
             * enqueue cases in onTransact read this layout back.
             */
            private static void writeJob(Parcel data, JobInfo job) {
                if (job != null) {
                    data.writeInt(1);
                    job.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            @Override
            public int schedule(JobInfo job) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeJob(_data, job);
                    // Flags 0 makes this a blocking two-way call, so _reply is filled by the time
                    // transact returns.
                    mRemote.transact(TRANSACTION_schedule, _data, _reply, 0);
                    // Rethrows an exception that the Stub side reported, before any result is
                    // read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int enqueue(JobInfo job, JobWorkItem work) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeJob(_data, job);
                    if (work != null) {
                        _data.writeInt(1);
                        work.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_enqueue, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancel(int jobId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(jobId);
                    mRemote.transact(TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void cancelAll() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_cancelAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<JobInfo> getAllPendingJobs() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAllPendingJobs, _data, _reply, 0);
                    _reply.readException();
                    // Builds a new ArrayList from the size-prefixed list the Stub wrote.
                    return _reply.createTypedArrayList(JobInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public JobInfo getPendingJob(int jobId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(jobId);
                    mRemote.transact(TRANSACTION_getPendingJob, _data, _reply, 0);
                    _reply.readException();
                    // Reads back the 1/0 flag the Stub wrote, so a missing job comes back as null
                    // rather than as an empty JobInfo.
                    return _reply.readInt() != 0 ? JobInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
