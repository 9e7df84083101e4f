/*
 * Carries update events from the update service to a client across processes. A client subclasses
 * Stub to receive them, and the service reaches the client through the Proxy that asInterface
 * builds around the client's binder. Every Proxy call writes the interface token and its arguments
 * into a Parcel and sends it one-way. Stub.onTransact reads the same fields in the same order and
 * calls the matching method. The transaction codes and the field order are a wire contract that
 * both processes must share.
 */
package com.dranoren.updates;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the update service reports an app's update back to it.
 */
public interface IAppUpdateCallback extends IInterface {

    void onLatestVersion(String packageName, UpdateInfo info) throws RemoteException;

    void onDownloadProgress(String packageName, float progress) throws RemoteException;

    void onInstallStarted(String packageName) throws RemoteException;

    void onInstallCompleted(String packageName, String message) throws RemoteException;

    void onInstallFailed(String packageName, String error) throws RemoteException;

    abstract class Stub extends Binder implements IAppUpdateCallback {

        /**
         * Tags the local object in attachInterface, and every transaction must start with this
         * token; a peer built with another string is refused by enforceInterface.
         */
        private static final String DESCRIPTOR = "com.dranoren.updates.IAppUpdateCallback";
        /**
         * Codes start at 1, the first code Binder leaves to user calls. Stub and Proxy must agree
         * on each number, so renumbering breaks a peer built earlier.
         */
        static final int TRANSACTION_onLatestVersion = 1;
        static final int TRANSACTION_onDownloadProgress = 2;
        static final int TRANSACTION_onInstallStarted = 3;
        static final int TRANSACTION_onInstallCompleted = 4;
        static final int TRANSACTION_onInstallFailed = 5;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // asInterface in the same process returns the object itself and its calls skip
            // parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself when the binder lives in this
         * process. Otherwise it returns a new Proxy, so calls go through transact.
         */
        public static IAppUpdateCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAppUpdateCallback))) {
                return ((IAppUpdateCallback) iin);
            }

            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token first, then reads the arguments in the order the Proxy wrote
         * them. No case writes a reply, because every call arrives one-way. Codes it does not know
         * go to Binder's own handling.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a peer that asks which interface this binder implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_onLatestVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    // A leading int says whether an UpdateInfo follows: 0 gives null, and any
                    // other value rebuilds it with CREATOR. This mirrors the Proxy's writeInt(1)
                    // or writeInt(0).
                    UpdateInfo info = ((0 != data.readInt()) ? UpdateInfo.CREATOR.createFromParcel(data) : null);
                    this.onLatestVersion(packageName, info);
                    return true;
                }

                case TRANSACTION_onDownloadProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    float progress = data.readFloat();
                    this.onDownloadProgress(packageName, progress);
                    return true;
                }

                case TRANSACTION_onInstallStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    this.onInstallStarted(packageName);
                    return true;
                }

                case TRANSACTION_onInstallCompleted: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String message = data.readString();
                    this.onInstallCompleted(packageName, message);
                    return true;
                }

                case TRANSACTION_onInstallFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    String error = data.readString();
                    this.onInstallFailed(packageName, error);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAppUpdateCallback {

            /**
             * Every call is sent to this binder, and asBinder returns it, so it is what the other
             * side receives when this callback is itself parceled.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            @Override public void onLatestVersion(String packageName, UpdateInfo info) throws RemoteException {
                // Parcels come from a pool, and recycling in finally returns this one even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    // The token goes first, because enforceInterface checks it before anything
                    // else is read.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    if (info != null) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY makes transact return without waiting for the receiver. No reply
                    // Parcel is needed, and an exception thrown by the receiver never reaches this
                    // caller.
                    mRemote.transact(Stub.TRANSACTION_onLatestVersion, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override public void onDownloadProgress(String packageName, float progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeFloat(progress);
                    mRemote.transact(Stub.TRANSACTION_onDownloadProgress, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override public void onInstallStarted(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_onInstallStarted, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override public void onInstallCompleted(String packageName, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_onInstallCompleted, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override public void onInstallFailed(String packageName, String error) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeString(error);
                    mRemote.transact(Stub.TRANSACTION_onInstallFailed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
