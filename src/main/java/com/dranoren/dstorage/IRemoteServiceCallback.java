/*
 * Binder callback contract of the storage service, in the shape of AIDL generated code. The
 * service holds a Proxy, and each Proxy method marshals its arguments into a Parcel sent as a
 * oneway transaction. In the client, Stub.onTransact unmarshals them in the same order and calls
 * the client's implementation. Parcelable arguments are prefixed with an int flag, 1 for present
 * and 0 for null, so both sides must write and read that flag before the object.
 */
package com.dranoren.dstorage;

/**
 * Binder interface through which the storage service reports to a client app. Every call is
 * oneway.
 */
public interface IRemoteServiceCallback extends android.os.IInterface {
    /**
     * The client looks up its pending store callback by this string.
     */
    public void onDecentralizedPut(java.lang.String fileName) throws android.os.RemoteException;

    public void onDecentralizedGet(android.net.Uri contentUri, java.lang.String fileName)
            throws android.os.RemoteException;

    public void onDecentralizedDel(java.lang.String fileName) throws android.os.RemoteException;

    /**
     * message is free text that reaches the client's log and its error callback.
     */
    public void onDecentralizedError(java.lang.String message) throws android.os.RemoteException;

    public void onRegistrationStatus(int status) throws android.os.RemoteException;

    public void onBlockProgress(com.dranoren.dstorage.ProgressResult result)
            throws android.os.RemoteException;

    public void onBlockStarted(com.dranoren.dstorage.ProgressResult result)
            throws android.os.RemoteException;

    public void onProcessCompleted(com.dranoren.dstorage.BlockHashFile file)
            throws android.os.RemoteException;

    static abstract class Stub extends android.os.Binder
            implements com.dranoren.dstorage.IRemoteServiceCallback {
        /**
         * Interface token written first in every call and checked by enforceInterface; both
         * processes must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.dranoren.dstorage.IRemoteServiceCallback";

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface finds it when
            // caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static com.dranoren.dstorage.IRemoteServiceCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // straight to the object with no parcelling; otherwise a Proxy wraps the remote
            // binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.dranoren.dstorage.IRemoteServiceCallback))) {
                return ((com.dranoren.dstorage.IRemoteServiceCallback) iin);
            }
            // Each asInterface call on a remote binder builds a new Proxy around it.
            return new com.dranoren.dstorage.IRemoteServiceCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // In the owning process, the Stub is its own binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Each code maps to one method, and the argument reads in each case must mirror the
            // Proxy method that sent it.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query; this is the only case that writes
                    // a reply.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onDecentralizedPut: {
                    // Throws a SecurityException if the token differs, so a parcel meant for
                    // another interface is not misread.
                    data.enforceInterface(descriptor);
                    this.onDecentralizedPut(data.readString());
                    return true;
                }
                case TRANSACTION_onDecentralizedGet: {
                    data.enforceInterface(descriptor);
                    android.net.Uri _arg0 = null;
                    // Matches writeParcelable's flag: 0 means the Uri was null, 1 means it
                    // follows.
                    if ((0 != data.readInt())) {
                        _arg0 = android.net.Uri.CREATOR.createFromParcel(data);
                    }
                    // The Uri is read before the name because the proxy wrote them in that order.
                    this.onDecentralizedGet(_arg0, data.readString());
                    return true;
                }
                case TRANSACTION_onDecentralizedDel: {
                    data.enforceInterface(descriptor);
                    this.onDecentralizedDel(data.readString());
                    return true;
                }
                case TRANSACTION_onDecentralizedError: {
                    data.enforceInterface(descriptor);
                    this.onDecentralizedError(data.readString());
                    return true;
                }
                case TRANSACTION_onRegistrationStatus: {
                    data.enforceInterface(descriptor);
                    this.onRegistrationStatus(data.readInt());
                    return true;
                }
                case TRANSACTION_onBlockProgress: {
                    // A ProgressResult crosses as its Parcelable fields, and a null result arrives
                    // as null.
                    data.enforceInterface(descriptor);
                    com.dranoren.dstorage.ProgressResult _arg0 = null;
                    if ((0 != data.readInt())) {
                        _arg0 = com.dranoren.dstorage.ProgressResult.CREATOR.createFromParcel(data);
                    }
                    this.onBlockProgress(_arg0);
                    return true;
                }
                case TRANSACTION_onBlockStarted: {
                    data.enforceInterface(descriptor);
                    com.dranoren.dstorage.ProgressResult _arg0 = null;
                    if ((0 != data.readInt())) {
                        _arg0 = com.dranoren.dstorage.ProgressResult.CREATOR.createFromParcel(data);
                    }
                    this.onBlockStarted(_arg0);
                    return true;
                }
                case TRANSACTION_onProcessCompleted: {
                    data.enforceInterface(descriptor);
                    com.dranoren.dstorage.BlockHashFile _arg0 = null;
                    // The BlockHashFile rebuilt here lacks the index bytes, which its parcel form
                    // does not carry.
                    if ((0 != data.readInt())) {
                        _arg0 = com.dranoren.dstorage.BlockHashFile.CREATOR.createFromParcel(data);
                    }
                    this.onProcessCompleted(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes, and framework codes such as dump, fall back to Binder's own
                    // handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side stub that marshals each call into a Parcel and sends it without waiting.
         */
        private static class Proxy implements com.dranoren.dstorage.IRemoteServiceCallback {
            /**
             * Binder of the other process; every call crosses through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder itself, the object that can be passed on to other
                // calls.
                return mRemote;
            }

            /**
             * A oneway call sends with a null reply and returns without waiting for the receiver
             * to finish; the parcel is recycled even when transact throws.
             */
            private void send(int code, android.os.Parcel _data) throws android.os.RemoteException {
                try {
                    mRemote.transact(code, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled parcels go back to the pool, so _data must not be touched after
                    // send.
                    _data.recycle();
                }
            }

            private android.os.Parcel obtain() {
                android.os.Parcel _data = android.os.Parcel.obtain();
                // The token must lead every parcel, since onTransact checks it before reading any
                // argument.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            private void writeParcelable(android.os.Parcel _data, android.os.Parcelable value) {
                // Writes 1 then the object, or 0 alone for null, matching the flag checks in
                // onTransact.
                if ((value != null)) {
                    _data.writeInt(1);
                    value.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
            }

            @Override
            public void onDecentralizedPut(java.lang.String fileName) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                // Arguments follow the token in the order the matching onTransact case reads them.
                _data.writeString(fileName);
                send(Stub.TRANSACTION_onDecentralizedPut, _data);
            }

            @Override
            public void onDecentralizedGet(android.net.Uri contentUri, java.lang.String fileName)
                    throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                // The Uri gets a presence flag and is written before the name, which is the order
                // onTransact reads.
                writeParcelable(_data, contentUri);
                _data.writeString(fileName);
                send(Stub.TRANSACTION_onDecentralizedGet, _data);
            }

            @Override
            public void onDecentralizedDel(java.lang.String fileName) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                _data.writeString(fileName);
                send(Stub.TRANSACTION_onDecentralizedDel, _data);
            }

            @Override
            public void onDecentralizedError(java.lang.String message) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                _data.writeString(message);
                send(Stub.TRANSACTION_onDecentralizedError, _data);
            }

            @Override
            public void onRegistrationStatus(int status) throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                _data.writeInt(status);
                // The int goes raw, with no presence flag, since a primitive cannot be null.
                send(Stub.TRANSACTION_onRegistrationStatus, _data);
            }

            @Override
            public void onBlockProgress(com.dranoren.dstorage.ProgressResult result)
                    throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                writeParcelable(_data, result);
                send(Stub.TRANSACTION_onBlockProgress, _data);
            }

            @Override
            public void onBlockStarted(com.dranoren.dstorage.ProgressResult result)
                    throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                writeParcelable(_data, result);
                send(Stub.TRANSACTION_onBlockStarted, _data);
            }

            @Override
            public void onProcessCompleted(com.dranoren.dstorage.BlockHashFile file)
                    throws android.os.RemoteException {
                android.os.Parcel _data = obtain();
                writeParcelable(_data, file);
                send(Stub.TRANSACTION_onProcessCompleted, _data);
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in method order, and both sides must
         * agree, so adding a method means appending a new code rather than renumbering.
         */
        static final int TRANSACTION_onDecentralizedPut = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onDecentralizedGet = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDecentralizedDel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onDecentralizedError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onRegistrationStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_onBlockProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_onBlockStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_onProcessCompleted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    }
}
