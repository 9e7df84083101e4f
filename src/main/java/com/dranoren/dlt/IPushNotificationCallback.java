/*
 * Declares a callback interface that the key service invokes in a client app's process, along with
 * its Binder plumbing. The service reaches a client's Stub through a Proxy whose every call is
 * sent with FLAG_ONEWAY. The caller returns without waiting, and the receiving Stub writes no
 * reply. Besides delivering messages, errors and topic changes, the interface carries requests to
 * set up, drop or add subscription topics for a package or app DID.
 */
package com.dranoren.dlt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface through which the key service forwards push notifications to a key client, and
 * asks the key client that owns the MQTT connection to manage topics. All calls are one-way.
 */
public interface IPushNotificationCallback extends IInterface {

    void onMessageReceived(DecryptedMqttMessage message) throws RemoteException;

    void onNotificationError(String error) throws RemoteException;

    void onTopicsChanged(List<String> topics) throws RemoteException;

    void onDefaultTopics(String packageName, String appDid) throws RemoteException;

    void onUnsubscribeDefaultTopics(String packageName) throws RemoteException;

    void onSubscribeTopic(String appDid, String topic, String packageName) throws RemoteException;


    abstract class Stub extends Binder implements IPushNotificationCallback {

        private static final String DESCRIPTOR = "com.dranoren.dlt.IPushNotificationCallback";
        /**
         * Codes 1 to 6 follow declaration order; onTransact rejects codes outside that range and
         * sends code 6 to its default branch, so a new call needs code 7, a new bound and its own
         * case.
         */
        static final int TRANSACTION_onMessageReceived = 1;
        static final int TRANSACTION_onNotificationError = 2;
        static final int TRANSACTION_onTopicsChanged = 3;
        static final int TRANSACTION_onDefaultTopics = 4;
        static final int TRANSACTION_onUnsubscribeDefaultTopics = 5;
        static final int TRANSACTION_onSubscribeTopic = 6;

        public Stub() {
            // Registers this object so asInterface returns it directly when the caller is in the
            // same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPushNotificationCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process callback is called directly, so its methods run on the caller's
            // thread instead of a Binder thread.
            if (iin instanceof IPushNotificationCallback) {
                return (IPushNotificationCallback) iin;
            }

            return new Proxy(obj);
        }

        @Override public IBinder asBinder() {
            return this;
        }

        /**
         * No case writes to reply, because one-way transactions have no reply for the caller to
         * read.
         */
        @Override public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code < TRANSACTION_onMessageReceived || code > TRANSACTION_onSubscribeTopic) {
                return super.onTransact(code, data, reply, flags);
            }

            // Arguments are read in the Proxy's write order.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onMessageReceived:
                    // Uses the same presence-flag layout as writeNullable in the service
                    // interface: a 1 followed by the message fields, or a lone 0 for null.
                    this.onMessageReceived(data.readInt() != 0 ? DecryptedMqttMessage.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_onNotificationError:
                    this.onNotificationError(data.readString());
                    break;
                case TRANSACTION_onTopicsChanged:
                    this.onTopicsChanged(data.createStringArrayList());
                    break;
                case TRANSACTION_onDefaultTopics:
                    // Java evaluates arguments left to right, so packageName is read before
                    // appDid, matching the Proxy's write order.
                    this.onDefaultTopics(data.readString(), data.readString());
                    break;
                case TRANSACTION_onUnsubscribeDefaultTopics:
                    this.onUnsubscribeDefaultTopics(data.readString());
                    break;
                default:
                    // Only code 6 reaches here; left-to-right evaluation reads appDid, topic and
                    // packageName in the order the Proxy wrote them.
                    this.onSubscribeTopic(data.readString(), data.readString(), data.readString());
            }
            return true;
        }

        /**
         * Used when the callback lives in another process; each method writes the token and its
         * arguments and hands the parcel to send.
         */
        private static class Proxy implements IPushNotificationCallback {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override public IBinder asBinder() {
                return mRemote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private void send(int code, Parcel data) throws RemoteException {
                try {
                    // With FLAG_ONEWAY and no reply parcel, transact returns once the call is
                    // queued, so an exception thrown by the receiver does not come back to this
                    // caller.
                    mRemote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled even when transact throws, so each method's parcel is
                    // used for exactly one send.
                    data.recycle();
                }
            }

            @Override public void onMessageReceived(DecryptedMqttMessage message) throws RemoteException {
                Parcel data = start();
                // The flag lets a null message cross the process boundary; the Stub turns a 0 back
                // into null.
                if (message != null) {
                    data.writeInt(1);
                    message.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                send(Stub.TRANSACTION_onMessageReceived, data);
            }

            @Override public void onNotificationError(String error) throws RemoteException {
                Parcel data = start();
                data.writeString(error);
                send(Stub.TRANSACTION_onNotificationError, data);
            }

            @Override public void onTopicsChanged(List<String> topics) throws RemoteException {
                Parcel data = start();
                data.writeStringList(topics);
                send(Stub.TRANSACTION_onTopicsChanged, data);
            }

            @Override public void onDefaultTopics(String packageName, String appDid) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                data.writeString(appDid);
                send(Stub.TRANSACTION_onDefaultTopics, data);
            }

            @Override public void onUnsubscribeDefaultTopics(String packageName) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                send(Stub.TRANSACTION_onUnsubscribeDefaultTopics, data);
            }

            @Override public void onSubscribeTopic(String appDid, String topic, String packageName) throws RemoteException {
                Parcel data = start();
                // Field order is appDid, topic, packageName, which differs from the Java parameter
                // names' grouping on the service side, so it must match the Stub's reads exactly.
                data.writeString(appDid);
                data.writeString(topic);
                data.writeString(packageName);
                send(Stub.TRANSACTION_onSubscribeTopic, data);
            }
        }
    }
}
