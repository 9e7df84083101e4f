/*
 * Serves as the app's Android application object. On start it records itself as the process-wide
 * instance, reads the stored server setting to decide demo mode, and registers a callback that,
 * once a key client exists, builds the Api, warms the asset list cache and starts the payment
 * receiving service. Decrypted push messages reach onNotificationReceived and become tray
 * notifications, each with its own id and pending intent. Toasts from any thread are posted
 * through a main-looper Handler set up in onCreate, so threadSafeToast relies on onCreate having
 * run.
 */
package com.dranoren.digitalwallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.buglife.sdk.Buglife;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.service.ReceivePaymentsService;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.SharedPrefs;
import com.dranoren.storage.DecentralizedStorageApplication;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import org.web3j.crypto.Credentials;

public class BaseApplication extends DecentralizedStorageApplication
        implements IStellarRemoteErrorHandler {
    private final String TAG = "APP";
    // Singleton instance of this app for the class-based lifecycle reference.
    private static BaseApplication mInstance = null;
    /**
     * Set once in onCreate from the stored server setting and handed to the Api constructor, which
     * then switches to the demo server.
     */
    private static boolean isDemo = false;
    // Gson keeps getting constructed for on-the-fly serialization. Making one convenient reference.
    private static final Gson gson = new Gson();

    private static final String NOTIFICATION_KIND_DEFAULT = "default";
    /**
     * Pre-incremented for each tray notification, so the first id is 1. It is used both as the
     * notification id and as the PendingIntent request code.
     */
    private int lastNotificationId = 0;

    /**
     * Static slot shared across the process; it stays null until setCredentials is called.
     */
    private static Credentials credentials;

    // A lightweight API class used to communicate with the remote API server using DID-Auth for
    // on-the-fly authentication.
    private Api api;

    private Handler uiExecutor;

    public BaseApplication() {}

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first instance is kept. getInstance returns null until this line runs.
        if( mInstance == null ){
            mInstance = this;
        }

        Buglife
            .initWithApiKey(this, "YOUR_BUGLIFE_API_KEY");

        // Reads the saved server choice, which is null when the user never saved one.
        String server = SharedPrefs
                            .getInstance(this.getApplicationContext())
                            .getValue("settings/value/server");

        // Demo mode holds only when the saved value equals the demo settings string. Both null and
        // any other value give false.
        isDemo = server != null && server.equals(
                this.getString(R.string.valueSettingsDemo));

        // A null key client application leaves api null, so getApi returns null and no assets or
        // payment service are started.
        this.addRegistrationCallback(this.getPackageName(), keyClientApplication -> {
            if( keyClientApplication != null ){
                Log.i(TAG, "Initializing remote API with key client from application.");
                this.api = new Api(keyClientApplication.getKeyClient(), isDemo);

                this.initializeAssetsCache();

                Log.i(TAG, "Starting payments received service stream.");
                // TODO: Check - might not belong on the main application thread?
                this.startService(new Intent(this.getApplicationContext(), ReceivePaymentsService.class));

            } else {
                Log.w(TAG, "Unable to initialize a key-client application. No remote API access.");
            }
            return null;
        });

        // The Handler is bound to the main looper so threadSafeToast can show toasts from
        // background callbacks.
        this.uiExecutor = new Handler(this.getMainLooper());
        this.setupNotificationChannels();
    }

    /**
     * Uses the file-cached asset list when present. Otherwise it requests the list and shows an
     * error toast if the result is null.
     */
    private void initializeAssetsCache(){
        AssetList assets = AssetList.getInstance().tryCachedAssetGet();

        if( assets == null ) {
            Log.i(TAG, "Initializing assets list via API request.");
            AssetList.getInstance().getAssetsList(this.getApplicationContext(), res -> {
                if(res == null){
                    this.threadSafeToast(getString(R.string.walletNoAssetsError));
                }
                return null;
            });
        } else {
            Log.i(TAG, String.format("Assets list available from file cache. %d assets.", assets.getAssets().size()));
        }
    }

    private void setupNotificationChannels(){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager no channel is created, and notifyTray later logs a warning instead of
        // notifying.
        if( mNotificationManager == null ){
            return;
        }

        Log.d(TAG, "Creating notification channel for payments received.");

        // Create the NotificationChannel for payments received.
        CharSequence name = getString(R.string.notificationChannelName);
        String description = getString(R.string.notificationChannelDesc);
        String CHANNEL_ID = getString(R.string.notificationChannelId);

        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this

        try {
            mNotificationManager.createNotificationChannel(channel);
        } catch( Exception e ){
            Log.e(TAG, "Unable to create payment received channel.", e);
        }

    }

    /**
     * Sets up the application keys with a notification callback.
     * @param callback Called when the devel wants the application level set up to start.
     */
    public void setup(final Function<DidKeys, Void> callback) {
        // The callback passed here only logs. Tray notifications are raised through the
        // onNotificationReceived override.
        this.setupKeys(callback, this::onNotificationReceivedFunction);
    }

    private void notifyTray( DecryptedMqttMessage message ){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with no "kind" counts as the default kind, and only that kind produces a tray
        // notification.
        String kind = (String) message.getDecryptedPayload().getOrDefault("kind", NOTIFICATION_KIND_DEFAULT);
        if (mNotificationManager != null && kind.equals(NOTIFICATION_KIND_DEFAULT)) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // The body is serialized to a JSON string for the intent extra. A missing body becomes
            // the text "null".
            String displayInfo = gson
                    .toJson(message.getDecryptedPayload().getOrDefault("body", null));
            intent.putExtra("body", displayInfo);
            intent.putExtra("kind", kind);
            // With CLEAR_TOP and SINGLE_TOP, an existing SplashActivity at the top of the stack is
            // reused and gets the new intent instead of a fresh instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and opens its own body and kind.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    ++lastNotificationId,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
            );

            // Uses the same channel id that setupNotificationChannels registered. On a device
            // without that channel, the notification is not shown.
            Notification.Builder mBuilder =
                    new Notification.Builder(this, getString(R.string.notificationChannelId));

            mBuilder.setColor(getColor(R.color.colorAccent))
                    .setContentTitle((String) message.getDecryptedPayload()
                            .getOrDefault("title", getString(R.string.notificationNoTitle)))
                    .setContentIntent(pendingIntent)
                    .setContentText(
                            (String) message.getDecryptedPayload()
                                    .getOrDefault("message", getString(R.string.notificationNoMessage)))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_clear_wallet)
                    .setAutoCancel(true);

            // Notifications on a unique ID and never the same text will perpetually build up.
            mNotificationManager.notify(lastNotificationId, mBuilder.build());
        } else {
            // This branch is reached either for a non-default kind or when the manager is null.
            // The kind check tells the two apart.
            if( !kind.equals(NOTIFICATION_KIND_DEFAULT) ){
                // TODO: Implement non-default notification kind handling?
                Log.i(TAG, "Received non-default push notification kind " + kind);
            } else {
                Log.w(TAG, "Unable to notify new payment received, no manager.");
            }
        }
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage message) {
        Log.i(TAG, "Received new decentralized push notification.");
        this.notifyTray(message);
    }

    /**
     * A function version of onNotificationReceived(DecryptedMqttMessage message) that is compatible
     * with setting the notification callback at setup time.
     * @param message DecryptedMqttMessage
     */
    private Void onNotificationReceivedFunction(DecryptedMqttMessage message) {
        // Returns null because the setup callback is a Function that yields Void.
        Log.i(TAG, "Received a notification...");
        return null;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops the service that the registration callback started.
        this.stopService(new Intent(this.getApplicationContext(), ReceivePaymentsService.class));
    }

    public Api getApi() {
        return api;
    }

    public static synchronized BaseApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onToastStringResource(int stringResourceId) {
        this.threadSafeToast(this.getString(stringResourceId));
    }

    @Override
    public void threadSafeToast(String message) {
        // Toast is shown on the main thread, so callers on network or database threads can use
        // this safely.
        uiExecutor.post(() -> Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Copies the whole raw resource into memory in 4 KB chunks. For example, a 10,000-byte file
     * may be read as 4096 + 4096 + 1808 bytes, though a read can return fewer. The stream is
     * closed on every path, and read errors propagate as IOException.
     */
    public static byte[] getResource(int identifier,  Context context) throws IOException {
        try (InputStream iStream = context.getResources().openRawResource(identifier)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024 * 4;
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = iStream.read(buffer, 0, buffer.length)) != -1) {
                byteBuffer.write(buffer, 0, read);
            }
            return byteBuffer.toByteArray();
        }
    }

    /**
     * Always false, so Api's create-account message uses the placeholder serial and DID values
     * rather than real ones.
     */
    public static boolean isClearDevice() {
        return false;
    }

    public static Credentials getCredentials() {
        return credentials;
    }

    public static void setCredentials(Credentials c) {
        credentials = c;
    }
}
