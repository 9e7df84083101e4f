/*
 * Defines a Binder interface for a storage service: store content from a Uri along with metadata
 * and a did, load or delete by content ID, register a package, ask for its registration status,
 * and add or remove IRemoteServiceCallback listeners. Stub is the service-side base class. Its
 * asInterface returns the local object within the same process, or otherwise wraps the remote
 * binder in Proxy, and its onTransact turns each transaction code back into a method call. Proxy
 * writes arguments into a Parcel in the same order onTransact reads them and sends each call
 * one-way, so no method carries a reply. Default is an implementation that does nothing.
 */
package com.dranoren.dstorage;

/**
 * Every method is void and every proxy call is one-way, so a caller does not wait for the service
 * to act.
 */
public interface IDecentralizedStore extends android.os.IInterface {
    /**
     * contentUri may be null; it travels with a presence flag ahead of its parcel form.
     */
    public void store(java.lang.String userMetaData, java.lang.String did,
                           android.net.Uri contentUri) throws android.os.RemoteException;

    public void load(java.lang.String contentID) throws android.os.RemoteException;

    public void delete(java.lang.String contentID) throws android.os.RemoteException;

    public void registerPackage(java.lang.String packageName, java.lang.String signature)
            throws android.os.RemoteException;

    public void getPackageRegistrationStatus() throws android.os.RemoteException;

    public void registerCallback(com.dranoren.dstorage.IRemoteServiceCallback c)
            throws android.os.RemoteException;

    public void uregisterCallback(com.dranoren.dstorage.IRemoteServiceCallback c)
            throws android.os.RemoteException;

    /**
     * Subclasses implement the interface methods, and the binder routes each incoming transaction
     * to them through onTransact.
     */
    static abstract class Stub extends android.os.Binder
            implements com.dranoren.dstorage.IDecentralizedStore {
        /**
         * Written first into every request and checked by enforceInterface; it is also the key for
         * attachInterface and queryLocalInterface, so both sides must use the exact same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.dranoren.dstorage.IDecentralizedStore";

        /**
         * Registers this object under the descriptor, so asInterface called in the same process
         * returns it directly instead of a Proxy.
         */
        public Stub() {
            this.attachInterface(this,
                    "com.dranoren.dstorage.IDecentralizedStore");
        }

        /**
         * A null binder gives null. A binder whose local interface is this type is returned as is.
         * Any other binder is wrapped in a Proxy that forwards calls across processes.
         */
        public static com.dranoren.dstorage.IDecentralizedStore asInterface(
                android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(
                    DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.dranoren.dstorage.IDecentralizedStore))) {
                return ((com.dranoren.dstorage.IDecentralizedStore) iin);
            }
            return new com.dranoren.dstorage.IDecentralizedStore.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Reads each transaction's arguments in the same order the matching Proxy method writes
         * them, and calls the implementation.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                                  android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // Answers the standard descriptor query by writing the descriptor into the reply.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_store: {
                    // enforceInterface throws SecurityException when the request's leading token
                    // is not this descriptor.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    android.net.Uri _arg2;
                    // The int flag written by Proxy.store: 0 means a null Uri, and anything else
                    // means a Uri parcel follows.
                    if ((0 != data.readInt())) {
                        _arg2 = android.net.Uri.CREATOR.createFromParcel(data);
                    } else {
                        _arg2 = null;
                    }
                    this.store(_arg0, _arg1, _arg2);
                    // Nothing is written to reply, which matches the one-way calls that send none.
                    return true;
                }
                case TRANSACTION_load: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.load(_arg0);
                    return true;
                }
                case TRANSACTION_delete: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.delete(_arg0);
                    return true;
                }
                case TRANSACTION_registerPackage: {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.registerPackage(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_getPackageRegistrationStatus: {
                    data.enforceInterface(descriptor);
                    this.getPackageRegistrationStatus();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(descriptor);
                    com.dranoren.dstorage.IRemoteServiceCallback _arg0;
                    // The raw binder is turned into a callback object through
                    // IRemoteServiceCallback.Stub.asInterface before it reaches the
                    // implementation.
                    _arg0 = com.dranoren.dstorage.IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    return true;
                }
                case TRANSACTION_uregisterCallback: {
                    data.enforceInterface(descriptor);
                    com.dranoren.dstorage.IRemoteServiceCallback _arg0;
                    _arg0 = com.dranoren.dstorage.IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.uregisterCallback(_arg0);
                    return true;
                }
                default: {
                    // Unknown codes fall through to the Binder base class handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client side: each method packs its arguments into a Parcel under the shared transaction
         * code and sends it through the remote binder.
         */
        private static class Proxy implements com.dranoren.dstorage.IDecentralizedStore {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Gives the same descriptor that every request is stamped with.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void store(java.lang.String userMetaData, java.lang.String did,
                                   android.net.Uri contentUri)
                    throws android.os.RemoteException {
                // Parcels come from a pool, so the finally block returns this one on every path,
                // including after a thrown RemoteException.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(userMetaData);
                    _data.writeString(did);
                    // The Uri is preceded by a 1 or 0 flag, which onTransact reads before deciding
                    // whether to unparcel it.
                    if ((contentUri != null)) {
                        _data.writeInt(1);
                        contentUri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY with a null reply parcel: the call returns without waiting for
                    // the service, and no result comes back.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_store, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                    // A false result replays the call on the default implementation when one is
                    // set; with none set, the false result is ignored.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().store(userMetaData, did, contentUri);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void load(java.lang.String contentID) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contentID);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_load, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().load(contentID);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void delete(java.lang.String contentID) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(contentID);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_delete, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().delete(contentID);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerPackage(java.lang.String packageName, java.lang.String signature)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(signature);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerPackage, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerPackage(packageName, signature);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void getPackageRegistrationStatus() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getPackageRegistrationStatus,
                            _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().getPackageRegistrationStatus();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(com.dranoren.dstorage.IRemoteServiceCallback c)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder.
                    _data.writeStrongBinder((((c != null)) ? (c.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(c);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void uregisterCallback(com.dranoren.dstorage.IRemoteServiceCallback c)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((c != null)) ? (c.asBinder()) : (null)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_uregisterCallback, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().uregisterCallback(c);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Process-wide fallback shared by every Proxy; it is set through Stub.setDefaultImpl.
             */
            public static com.dranoren.dstorage.IDecentralizedStore sDefaultImpl;
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's position. Client and service must
         * agree on this numbering, or calls reach the wrong method.
         */
        static final int TRANSACTION_store = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_load = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_delete = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_registerPackage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getPackageRegistrationStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_uregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);

        /**
         * Set-once: any call while a default is already set throws IllegalStateException, even
         * with null. A null impl when none is set returns false and leaves the field unset.
         */
        public static boolean setDefaultImpl(com.dranoren.dstorage.IDecentralizedStore impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static com.dranoren.dstorage.IDecentralizedStore getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method accepts its arguments and does nothing, and asBinder returns null, so it has no
     * binder to send.
     */
    public static class Default implements com.dranoren.dstorage.IDecentralizedStore {
        @Override
        public void store(java.lang.String userMetaData, java.lang.String did,
                               android.net.Uri contentUri) throws android.os.RemoteException {
        }

        @Override
        public void load(java.lang.String contentId) throws android.os.RemoteException {
        }

        @Override
        public void delete(java.lang.String contentId) throws android.os.RemoteException {
        }

        @Override
        public void registerPackage(java.lang.String pkgIdentifier, java.lang.String did)
                throws android.os.RemoteException {
        }

        @Override
        public void getPackageRegistrationStatus() throws android.os.RemoteException {
        }

        @Override
        public void registerCallback(com.dranoren.dstorage.IRemoteServiceCallback c)
                throws android.os.RemoteException {
        }

        @Override
        public void uregisterCallback(com.dranoren.dstorage.IRemoteServiceCallback c)
                throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
