/*
 * Declares the cross-process contract for the key service and the Binder plumbing that carries it
 * in both directions. A client gets an ICryptoKeysService from asInterface: the service object
 * itself when it lives in the same process, or a Proxy that writes each call into a Parcel. The
 * Proxy sends that Parcel synchronously and reads the result back. On the receiving side,
 * Stub.onTransact reads the arguments in the same order, calls the matching method, and writes an
 * exception header followed by the result. Both sides must agree on the descriptor, the
 * transaction codes and the field order of every call, because nothing in a Parcel labels its
 * fields.
 */
package com.dranoren.dlt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the key app's CryptoKeysService: DID keys, derived keys and seeds, the vault,
 * home server settings, push notification callbacks and app key registration.
 */
public interface ICryptoKeysService extends IInterface {

    String getOypDid() throws RemoteException;

    String oypSign(String message) throws RemoteException;

    void onNotificationReceived(String packageName, DecryptedMqttMessage message) throws RemoteException;

    void onNotificationError(String packageName, String error) throws RemoteException;

    void onTopicsChanged(String packageName, List<String> topics) throws RemoteException;

    /**
     * Over Binder the result travels as a nullable parcelable, so a Proxy caller can receive null
     * here and from the other parcelable-returning methods.
     */
    CryptoKeyPair deriveKeyHierarchy(String context, String chain) throws RemoteException;

    CryptoKeyPair deriveKeyPair(String packageName, String context, long keyId) throws RemoteException;

    /**
     * baseKeys may be null; it is sent with a presence flag ahead of the other arguments.
     */
    CryptoSeed deriveSeed(CryptoKeyPair baseKeys, String context, long keyId) throws RemoteException;

    DidKeys getAppKeys(String packageName, String context, long keyId) throws RemoteException;

    String getPluginPassword(String verKey) throws RemoteException;

    String encryptVaultKey(String verKey) throws RemoteException;

    String vaultCrypt(String value) throws RemoteException;

    String vaultDecrypt(String value) throws RemoteException;

    String getHomeServer(String packageName) throws RemoteException;

    String getClearServer(String packageName) throws RemoteException;

    void setHomeServer(String packageName, String homeServer) throws RemoteException;

    String getUserName() throws RemoteException;

    String getDisplayName() throws RemoteException;

    String getFrameworkServicesId() throws RemoteException;

    String appKeyRegistrationStatus(String packageName) throws RemoteException;

    /**
     * The callback crosses as a binder object, so the service can call it back later in the
     * caller's process; a null callback arrives as null.
     */
    void registerNotificationCallback(String packageName, String appDid, IPushNotificationCallback callback) throws RemoteException;

    void unregisterNotificationCallback(String packageName) throws RemoteException;

    void subscribeTopic(String appDid, String topic) throws RemoteException;

    void registerCryptoCallback(String packageName, ICryptoRemoteCallback callback) throws RemoteException;

    void unregisterCryptoCallback(String packageName) throws RemoteException;

    boolean registerAppKeys(String packageName, String subcontext) throws RemoteException;

    long rotateAppKeys(String packageName) throws RemoteException;


    /**
     * Service-side base class: an implementation extends Stub and fills in the interface methods,
     * and Stub turns incoming transactions into calls on them.
     */
    abstract class Stub extends Binder implements ICryptoKeysService {

        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface, so a
         * transaction built for another interface is rejected before any argument is read.
         */
        private static final String DESCRIPTOR = "com.dranoren.dlt.ICryptoKeysService";
        /**
         * Codes run from 1 to 27 in declaration order, and onTransact relies on that range. Codes
         * outside it go to Binder, and code 27 alone falls to the default branch. A new method
         * therefore needs the next code, a new upper bound in the range check, and its own case
         * ahead of default.
         */
        static final int TRANSACTION_getOypDid = 1;
        static final int TRANSACTION_oypSign = 2;
        static final int TRANSACTION_onNotificationReceived = 3;
        static final int TRANSACTION_onNotificationError = 4;
        static final int TRANSACTION_onTopicsChanged = 5;
        static final int TRANSACTION_deriveKeyHierarchy = 6;
        static final int TRANSACTION_deriveKeyPair = 7;
        static final int TRANSACTION_deriveSeed = 8;
        static final int TRANSACTION_getAppKeys = 9;
        static final int TRANSACTION_getPluginPassword = 10;
        static final int TRANSACTION_encryptVaultKey = 11;
        static final int TRANSACTION_vaultCrypt = 12;
        static final int TRANSACTION_vaultDecrypt = 13;
        static final int TRANSACTION_getHomeServer = 14;
        static final int TRANSACTION_getClearServer = 15;
        static final int TRANSACTION_setHomeServer = 16;
        static final int TRANSACTION_getUserName = 17;
        static final int TRANSACTION_getDisplayName = 18;
        static final int TRANSACTION_getFrameworkServicesId = 19;
        static final int TRANSACTION_appKeyRegistrationStatus = 20;
        static final int TRANSACTION_registerNotificationCallback = 21;
        static final int TRANSACTION_unregisterNotificationCallback = 22;
        static final int TRANSACTION_subscribeTopic = 23;
        static final int TRANSACTION_registerCryptoCallback = 24;
        static final int TRANSACTION_unregisterCryptoCallback = 25;
        static final int TRANSACTION_registerAppKeys = 26;
        static final int TRANSACTION_rotateAppKeys = 27;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface can
            // hand it back directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, otherwise a Proxy that
         * marshals calls.
         */
        public static ICryptoKeysService asInterface(IBinder obj) {
            // A null binder, for example from a service that is not bound, gives a null interface
            // rather than a Proxy.
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICryptoKeysService) {
                return (ICryptoKeysService) iin;
            }

            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * Nullable parcelables travel as an int flag followed by their content.
         */
        static void writeNullable(Parcel parcel, Parcelable value) {
            // A present value is written as 1 followed by its own fields, and null as a lone 0, so
            // the reader always knows whether a body follows.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Counterpart of writeNullable and must be called at the same position in the parcel; any
         * non-zero flag is taken as present.
         */
        static <T> T readNullable(Parcel parcel, Parcelable.Creator<T> creator) {
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers Binder's descriptor query without enforcing the interface token, since that
            // query carries none.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code < TRANSACTION_getOypDid || code > TRANSACTION_rotateAppKeys) {
                return super.onTransact(code, data, reply, flags);
            }

            // Arguments are read in the Proxy's write order; every reply starts with the exception
            // header.
            data.enforceInterface(DESCRIPTOR);
            // Each case writes writeNoException before its result, which is what Proxy.call
            // expects to consume with readException before reading the value.
            switch (code) {
                case TRANSACTION_getOypDid: {
                    String result = this.getOypDid();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_oypSign: {
                    String result = this.oypSign(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_onNotificationReceived: {
                    // The package name is read into a local first so the string comes off the
                    // parcel before the nullable message, matching the Proxy's write order.
                    String packageName = data.readString();
                    this.onNotificationReceived(packageName, readNullable(data, DecryptedMqttMessage.CREATOR));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_onNotificationError: {
                    String packageName = data.readString();
                    this.onNotificationError(packageName, data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_onTopicsChanged: {
                    String packageName = data.readString();
                    // createStringArrayList reads the list written by writeStringList; a list sent
                    // as null arrives as null.
                    this.onTopicsChanged(packageName, data.createStringArrayList());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_deriveKeyHierarchy: {
                    String context = data.readString();
                    CryptoKeyPair result = this.deriveKeyHierarchy(context, data.readString());
                    reply.writeNoException();
                    // The derived pair is written with the presence flag, so a null result comes
                    // back to the Proxy as null.
                    writeNullable(reply, result);
                    break;
                }
                case TRANSACTION_deriveKeyPair: {
                    String packageName = data.readString();
                    String context = data.readString();
                    // The reads follow the Proxy's order exactly: packageName, then context, then
                    // keyId as a 64-bit long. Reordering any of them would shift every later
                    // field.
                    CryptoKeyPair result = this.deriveKeyPair(packageName, context, data.readLong());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    break;
                }
                case TRANSACTION_deriveSeed: {
                    // deriveSeed is the one call that starts with a parcelable: a presence flag
                    // and, when set, the base key fields, then context and keyId.
                    CryptoKeyPair baseKeys = readNullable(data, CryptoKeyPair.CREATOR);
                    String context = data.readString();
                    CryptoSeed result = this.deriveSeed(baseKeys, context, data.readLong());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    break;
                }
                case TRANSACTION_getAppKeys: {
                    String packageName = data.readString();
                    String context = data.readString();
                    // Same argument layout as deriveKeyPair, but the result is a DidKeys
                    // parcelable.
                    DidKeys result = this.getAppKeys(packageName, context, data.readLong());
                    reply.writeNoException();
                    writeNullable(reply, result);
                    break;
                }
                case TRANSACTION_getPluginPassword: {
                    String result = this.getPluginPassword(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_encryptVaultKey: {
                    String result = this.encryptVaultKey(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_vaultCrypt: {
                    String result = this.vaultCrypt(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_vaultDecrypt: {
                    String result = this.vaultDecrypt(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getHomeServer: {
                    String result = this.getHomeServer(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getClearServer: {
                    String result = this.getClearServer(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_setHomeServer: {
                    String packageName = data.readString();
                    this.setHomeServer(packageName, data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getUserName: {
                    String result = this.getUserName();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getDisplayName: {
                    String result = this.getDisplayName();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_getFrameworkServicesId: {
                    String result = this.getFrameworkServicesId();
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_appKeyRegistrationStatus: {
                    String result = this.appKeyRegistrationStatus(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    break;
                }
                case TRANSACTION_registerNotificationCallback: {
                    String packageName = data.readString();
                    String appDid = data.readString();
                    this.registerNotificationCallback(packageName, appDid,
                            IPushNotificationCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_unregisterNotificationCallback: {
                    this.unregisterNotificationCallback(data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_subscribeTopic: {
                    String appDid = data.readString();
                    this.subscribeTopic(appDid, data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerCryptoCallback: {
                    String packageName = data.readString();
                    this.registerCryptoCallback(packageName,
                            ICryptoRemoteCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_unregisterCryptoCallback: {
                    this.unregisterCryptoCallback(data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerAppKeys: {
                    String packageName = data.readString();
                    boolean result = this.registerAppKeys(packageName, data.readString());
                    reply.writeNoException();
                    // A boolean is sent as 1 or 0; the Proxy reads any non-zero value as true.
                    reply.writeInt(result ? 1 : 0);
                    break;
                }
                // Only code 27, rotateAppKeys, can reach this branch, because the range check
                // above has already turned away every other unknown code.
                default: {
                    long result = this.rotateAppKeys(data.readString());
                    reply.writeNoException();
                    reply.writeLong(result);
                }
            }
            // Returning true tells Binder the transaction was handled and the reply is complete.
            return true;
        }

        /**
         * Client side for a remote service. Each method builds a parcel with start or withStrings,
         * adds any non-string arguments, and passes it to one of the call helpers. Those helpers
         * send the parcel and recycle it.
         */
        private static class Proxy implements ICryptoKeysService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                // The token has to come first, since onTransact calls enforceInterface before
                // reading any argument.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the call and returns the reply past its exception header; the caller recycles
             * the reply.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    // Flags 0 make this a blocking two-way call that waits for the service to
                    // write its reply.
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception the service wrote into the reply; otherwise it steps
                    // past the header written by writeNoException so the result can be read next.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the caller never receives the reply, so it is recycled here
                    // before the exception propagates.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is recycled on every path, so callers must not touch it
                    // after passing it in.
                    data.recycle();
                }
            }

            private String callForString(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // Reads the single string result that the matching onTransact case wrote after
                    // writeNoException.
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private <T> T callForNullable(int code, Parcel data, Parcelable.Creator<T> creator) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    // Reads the presence flag and, when it is set, builds the object with the
                    // given creator, for example CryptoKeyPair.CREATOR for the derive calls.
                    return readNullable(reply, creator);
                } finally {
                    reply.recycle();
                }
            }

            private void callForNothing(int code, Parcel data) throws RemoteException {
                // Even calls with no result still read the reply, so a service-side exception
                // reaches the caller through readException.
                call(code, data).recycle();
            }

            /**
             * Writes the token, then the strings in argument order; withStrings(packageName,
             * error) lays out token, packageName, error, which is how onTransact reads them back.
             */
            private Parcel withStrings(String... values) {
                Parcel data = start();
                for (String value : values) {
                    data.writeString(value);
                }
                return data;
            }

            @Override public String getOypDid() throws RemoteException {
                return callForString(Stub.TRANSACTION_getOypDid, start());
            }

            @Override public String oypSign(String message) throws RemoteException {
                return callForString(Stub.TRANSACTION_oypSign, withStrings(message));
            }

            @Override public void onNotificationReceived(String packageName, DecryptedMqttMessage message) throws RemoteException {
                Parcel data = withStrings(packageName);
                // The message follows the package name with its presence flag, matching the
                // readNullable call on the service side.
                writeNullable(data, message);
                callForNothing(Stub.TRANSACTION_onNotificationReceived, data);
            }

            @Override public void onNotificationError(String packageName, String error) throws RemoteException {
                callForNothing(Stub.TRANSACTION_onNotificationError, withStrings(packageName, error));
            }

            @Override public void onTopicsChanged(String packageName, List<String> topics) throws RemoteException {
                Parcel data = withStrings(packageName);
                // Written after the package name; the service reads it back with
                // createStringArrayList.
                data.writeStringList(topics);
                callForNothing(Stub.TRANSACTION_onTopicsChanged, data);
            }

            @Override public CryptoKeyPair deriveKeyHierarchy(String context, String chain) throws RemoteException {
                return callForNullable(Stub.TRANSACTION_deriveKeyHierarchy, withStrings(context, chain), CryptoKeyPair.CREATOR);
            }

            @Override public CryptoKeyPair deriveKeyPair(String packageName, String context, long keyId) throws RemoteException {
                Parcel data = withStrings(packageName, context);
                // keyId goes after both strings as a long, in the position the service reads it.
                data.writeLong(keyId);
                return callForNullable(Stub.TRANSACTION_deriveKeyPair, data, CryptoKeyPair.CREATOR);
            }

            @Override public CryptoSeed deriveSeed(CryptoKeyPair baseKeys, String context, long keyId) throws RemoteException {
                Parcel data = start();
                // The nullable base keys must be written before context and keyId, because the
                // service reads them first.
                writeNullable(data, baseKeys);
                data.writeString(context);
                data.writeLong(keyId);
                return callForNullable(Stub.TRANSACTION_deriveSeed, data, CryptoSeed.CREATOR);
            }

            @Override public DidKeys getAppKeys(String packageName, String context, long keyId) throws RemoteException {
                Parcel data = withStrings(packageName, context);
                data.writeLong(keyId);
                return callForNullable(Stub.TRANSACTION_getAppKeys, data, DidKeys.CREATOR);
            }

            @Override public String getPluginPassword(String verKey) throws RemoteException {
                return callForString(Stub.TRANSACTION_getPluginPassword, withStrings(verKey));
            }

            @Override public String encryptVaultKey(String verKey) throws RemoteException {
                return callForString(Stub.TRANSACTION_encryptVaultKey, withStrings(verKey));
            }

            @Override public String vaultCrypt(String value) throws RemoteException {
                return callForString(Stub.TRANSACTION_vaultCrypt, withStrings(value));
            }

            @Override public String vaultDecrypt(String value) throws RemoteException {
                return callForString(Stub.TRANSACTION_vaultDecrypt, withStrings(value));
            }

            @Override public String getHomeServer(String packageName) throws RemoteException {
                return callForString(Stub.TRANSACTION_getHomeServer, withStrings(packageName));
            }

            @Override public String getClearServer(String packageName) throws RemoteException {
                return callForString(Stub.TRANSACTION_getClearServer, withStrings(packageName));
            }

            @Override public void setHomeServer(String packageName, String homeServer) throws RemoteException {
                callForNothing(Stub.TRANSACTION_setHomeServer, withStrings(packageName, homeServer));
            }

            @Override public String getUserName() throws RemoteException {
                return callForString(Stub.TRANSACTION_getUserName, start());
            }

            @Override public String getDisplayName() throws RemoteException {
                return callForString(Stub.TRANSACTION_getDisplayName, start());
            }

            @Override public String getFrameworkServicesId() throws RemoteException {
                return callForString(Stub.TRANSACTION_getFrameworkServicesId, start());
            }

            @Override public String appKeyRegistrationStatus(String packageName) throws RemoteException {
                return callForString(Stub.TRANSACTION_appKeyRegistrationStatus, withStrings(packageName));
            }

            @Override public void registerNotificationCallback(String packageName, String appDid, IPushNotificationCallback callback) throws RemoteException {
                Parcel data = withStrings(packageName, appDid);
                // The callback is sent as its binder so the service can call it later; null is
                // sent when there is no callback.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                callForNothing(Stub.TRANSACTION_registerNotificationCallback, data);
            }

            @Override public void unregisterNotificationCallback(String packageName) throws RemoteException {
                callForNothing(Stub.TRANSACTION_unregisterNotificationCallback, withStrings(packageName));
            }

            @Override public void subscribeTopic(String appDid, String topic) throws RemoteException {
                callForNothing(Stub.TRANSACTION_subscribeTopic, withStrings(appDid, topic));
            }

            @Override public void registerCryptoCallback(String packageName, ICryptoRemoteCallback callback) throws RemoteException {
                Parcel data = withStrings(packageName);
                // Same encoding as registerNotificationCallback, with only the package name ahead
                // of the binder.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                callForNothing(Stub.TRANSACTION_registerCryptoCallback, data);
            }

            @Override public void unregisterCryptoCallback(String packageName) throws RemoteException {
                callForNothing(Stub.TRANSACTION_unregisterCryptoCallback, withStrings(packageName));
            }

            @Override public boolean registerAppKeys(String packageName, String subcontext) throws RemoteException {
                Parcel reply = call(Stub.TRANSACTION_registerAppKeys, withStrings(packageName, subcontext));
                try {
                    // Reads the 1 or 0 that the service wrote for the boolean result.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override public long rotateAppKeys(String packageName) throws RemoteException {
                Parcel reply = call(Stub.TRANSACTION_rotateAppKeys, withStrings(packageName));
                try {
                    // The service writes the result with writeLong, so it is read as a full 64-bit
                    // value.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
