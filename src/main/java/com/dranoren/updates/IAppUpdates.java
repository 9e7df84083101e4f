/*
 * Carries requests from a client to the update service. Unlike the callback interface, every call
 * here is synchronous: the Proxy blocks in transact until the service's Stub has run the method.
 * After the method returns, the Stub writes a no-exception header, and the Proxy's readException
 * rethrows any exception the service reported. None of the calls returns data. The descriptor is
 * kept per instance, so one Stub and one Proxy can serve either the plain or the beta service.
 */
package com.dranoren.updates;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the key app's update service; answers arrive on IAppUpdateCallback.
 */
public interface IAppUpdates extends IInterface {

    void getUpdateInfo(String packageName, long versionCode) throws RemoteException;

    void startAppUpdate(String packageName, long versionCode) throws RemoteException;

    void restartApp(String packageName, int seconds) throws RemoteException;

    void registerCallback(IAppUpdateCallback callback) throws RemoteException;

    void uregisterCallback(IAppUpdateCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IAppUpdates {

        /**
         * Token of the plain update service. It is used when no other descriptor is given, and
         * asInterface always uses it for its local lookup.
         */
        private static final String DESCRIPTOR = "com.dranoren.updates.IAppUpdates";
        // The beta service reuses this Stub under its own descriptor.
        private final String descriptor;
        /**
         * Codes 1 to 5 are shared with IBetaAppUpdates, which reuses this dispatch, so both
         * services must keep the same numbering.
         */
        static final int TRANSACTION_getUpdateInfo = 1;
        static final int TRANSACTION_startAppUpdate = 2;
        static final int TRANSACTION_restartApp = 3;
        static final int TRANSACTION_registerCallback = 4;
        static final int TRANSACTION_uregisterCallback = 5;

        public Stub() {
            this(DESCRIPTOR);
        }

        /**
         * Package-private, so only classes in this package can pick another token. The same token
         * is used for attachInterface, for the INTERFACE_TRANSACTION answer and for
         * enforceInterface.
         */
        Stub(String descriptor) {
            this.descriptor = descriptor;
            this.attachInterface(this, descriptor);
        }

        /**
         * Looks up a local object under the plain DESCRIPTOR only;
         * IBetaAppUpdates.Stub.asInterface does the same lookup under the beta token. A null
         * binder gives null.
         */
        public static IAppUpdates asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAppUpdates))) {
                return ((IAppUpdates) iin);
            }

            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }

                case TRANSACTION_getUpdateInfo: {
                    // Checked against this instance's token, so a Proxy must write the same one. A
                    // plain Proxy is refused by a beta Stub, and the other way round.
                    data.enforceInterface(descriptor);
                    String packageName = data.readString();
                    long versionCode = data.readLong();
                    this.getUpdateInfo(packageName, versionCode);
                    // Reached only when the method returned normally; the Proxy's readException
                    // reads this header and returns without throwing.
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_startAppUpdate: {
                    data.enforceInterface(descriptor);
                    String packageName = data.readString();
                    long versionCode = data.readLong();
                    this.startAppUpdate(packageName, versionCode);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_restartApp: {
                    data.enforceInterface(descriptor);
                    String packageName = data.readString();
                    int seconds = data.readInt();
                    this.restartApp(packageName, seconds);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    // Wraps the caller's binder: the callback object itself when it lives in this
                    // process, a new Proxy otherwise, and null when the caller sent no binder.
                    IAppUpdateCallback callback = IAppUpdateCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_uregisterCallback: {
                    data.enforceInterface(descriptor);
                    // Each call builds a new Proxy for a remote callback. Registering and
                    // unregistering the same callback therefore pass different objects whose
                    // asBinder() is the same binder.
                    IAppUpdateCallback callback = IAppUpdateCallback.Stub.asInterface(data.readStrongBinder());
                    this.uregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Package-private rather than private, so the beta Proxy can extend it with its own token.
         */
        static class Proxy implements IAppUpdates {

            private final IBinder mRemote;
            private final String descriptor;

            Proxy(IBinder remote) {
                // Defaults to the plain token, as asInterface needs.
                this(remote, DESCRIPTOR);
            }

            Proxy(IBinder remote, String descriptor) {
                mRemote = remote;
                this.descriptor = descriptor;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            @Override public void getUpdateInfo(String packageName, long versionCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Written first, because the Stub's enforceInterface checks it before reading
                    // the arguments.
                    data.writeInterfaceToken(descriptor);
                    data.writeString(packageName);
                    data.writeLong(versionCode);
                    // Flags 0 make the call wait until the Stub has run the method and written the
                    // reply.
                    mRemote.transact(Stub.TRANSACTION_getUpdateInfo, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise it simply
                    // returns.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void startAppUpdate(String packageName, long versionCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    data.writeString(packageName);
                    data.writeLong(versionCode);
                    mRemote.transact(Stub.TRANSACTION_startAppUpdate, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void restartApp(String packageName, int seconds) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    data.writeString(packageName);
                    data.writeInt(seconds);
                    mRemote.transact(Stub.TRANSACTION_restartApp, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void registerCallback(IAppUpdateCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    // A null callback is sent as a null binder, which the Stub turns back into a
                    // null callback.
                    data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override public void uregisterCallback(IAppUpdateCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_uregisterCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
