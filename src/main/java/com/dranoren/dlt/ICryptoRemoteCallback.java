/*
 * Defines a one-way Binder callback that reports the result of an app key registration, carrying
 * an operation string, a key and a success flag. Stub is the receiving side and unpacks incoming
 * transactions into onAppKeyRegistration calls. Proxy is the sending side: it packs the same three
 * values in the same order and transacts without waiting for a reply. asInterface chooses between
 * the local object and a Proxy, and an optional process-wide default implementation takes calls
 * that the remote side did not handle.
 */
package com.dranoren.dlt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICryptoRemoteCallback extends IInterface {

    void onAppKeyRegistration(String op, String key, boolean success) throws RemoteException;


    /**
     * Subclass and implement onAppKeyRegistration to receive callbacks; the constructor attaches
     * this object under the descriptor so same-process lookups find it.
     */
    abstract class Stub extends Binder implements ICryptoRemoteCallback {

        private static final String DESCRIPTOR = "com.dranoren.dlt.ICryptoRemoteCallback";
        static final int TRANSACTION_onAppKeyRegistration = 1;


        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * Returns the local implementation directly when the binder lives in this process, which
         * avoids parceling, and otherwise wraps it in a Proxy; null in gives null out.
         */
        public static ICryptoRemoteCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.dranoren.dlt.ICryptoRemoteCallback))) {
                return ((com.dranoren.dlt.ICryptoRemoteCallback) iin);
            }

            return new Proxy(obj);
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                // Reads must mirror Proxy's writes: op, key, then the flag as an int where any
                // nonzero value means true. No reply is written because the call is one-way.
                case TRANSACTION_onAppKeyRegistration: {
                    data.enforceInterface(DESCRIPTOR);
                    String op = data.readString();
                    String key = data.readString();
                    boolean success = data.readInt() != 0;
                    this.onAppKeyRegistration(op, key, success);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Sets the fallback once per process: a second call while a default is already set throws,
         * and a null impl is ignored with a false result.
         */
        public static boolean setDefaultImpl(ICryptoRemoteCallback impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ICryptoRemoteCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ICryptoRemoteCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }


            public static ICryptoRemoteCallback sDefaultImpl;

            @Override public IBinder asBinder() {
                return mRemote;
            }


            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public void onAppKeyRegistration(String op, String key, boolean success) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(op);
                    data.writeString(key);
                    data.writeInt(((success) ? (1) : (0)));
                    // FLAG_ONEWAY with a null reply returns without waiting for the receiver to
                    // run; a false status falls back to the default implementation if one is set.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_onAppKeyRegistration, data, null, IBinder.FLAG_ONEWAY);
                    if (_status || (com.dranoren.dlt.ICryptoRemoteCallback.Stub.getDefaultImpl() == null)) {
                        return;
                    }
                    com.dranoren.dlt.ICryptoRemoteCallback.Stub.getDefaultImpl().onAppKeyRegistration(op, key, success);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null, usable as a placeholder callback.
     */
    class Default implements ICryptoRemoteCallback {

        @Override public void onAppKeyRegistration(String op, String key, boolean success) throws RemoteException {
        }

        @Override public IBinder asBinder() {
            return null;
        }
    }
}
