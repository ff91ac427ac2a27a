/*
 * Pairs a service binder with a replacement interface object. Transactions, death links, dumps,
 * shell commands and liveness checks all go to base unchanged, so the real service still handles
 * the traffic. Only the local-interface lookup is answered by the wrapper itself.
 */
package com.seltatra.gaia.binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import java.io.FileDescriptor;

/**
 * A binder that forwards every call to the original service binder but answers
 * queryLocalInterface with the hooked interface, so Stub.asInterface on it yields the hook.
 */
public final class ProxyBinder implements IBinder {

    private final IBinder base;

    private final IInterface proxyInterface;

    public ProxyBinder(IBinder base, IInterface proxyInterface) {
        this.base = base;
        this.proxyInterface = proxyInterface;
    }

    @Override
    public String getInterfaceDescriptor() throws RemoteException {
        return base.getInterfaceDescriptor();
    }

    @Override
    public boolean pingBinder() {
        return base.pingBinder();
    }

    @Override
    public boolean isBinderAlive() {
        return base.isBinderAlive();
    }

    /**
     * The descriptor is not checked, so any lookup gets proxyInterface, even one for another
     * interface; an asInterface that tests instanceof then falls back to its own proxy when the
     * types differ.
     */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return proxyInterface;
    }

    @Override
    public void dump(FileDescriptor fd, String[] args) throws RemoteException {
        base.dump(fd, args);
    }

    @Override
    public void dumpAsync(FileDescriptor fd, String[] args) throws RemoteException {
        base.dumpAsync(fd, args);
    }

    @Override
    public void shellCommand(FileDescriptor in, FileDescriptor out, FileDescriptor err, String[] args,
                             ShellCallback shellCallback, ResultReceiver resultReceiver) throws RemoteException {
        base.shellCommand(in, out, err, args, shellCallback, resultReceiver);
    }

    /**
     * Code that calls transact directly, instead of going through the interface returned by
     * queryLocalInterface, reaches base without passing through proxyInterface.
     */
    @Override
    public boolean transact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return base.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) throws RemoteException {
        // Death notices come from base, so a recipient learns when the wrapped service dies.
        base.linkToDeath(recipient, flags);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return base.unlinkToDeath(recipient, flags);
    }
}
