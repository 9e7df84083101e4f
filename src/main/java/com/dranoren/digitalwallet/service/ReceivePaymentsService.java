/*
 * Runs as a sticky background service that turns incoming payments on the user's wallets into
 * system notifications. Each start command fetches a client for every cached wallet through
 * WalletCache and retries unavailable wallets every two minutes. A countdown latch shared by those
 * fetches triggers receiver registration once the last client arrives. Each receiver passes
 * payment responses through a throttle that allows at most one notification per 7.5 seconds, and
 * the text names the receiving wallet, the formatted amount and asset, and the sender. The service
 * is also its own error handler, which only logs.
 */
package com.dranoren.digitalwallet.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.SplashActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.Contacts;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.goterl.lazysodium.exceptions.SodiumException;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.responses.operations.PaymentOperationResponse;

public class ReceivePaymentsService extends Service implements IStellarRemoteErrorHandler {
    /**
     * Key under which every client's payment receiver registers this service's callback; it is the
     * same for all wallets.
     */
    private static final String CLIENT_PAYMENTS_KEY = "clearpay.crypto.ReceivePaymentsService";
    private static final String TAG = "ReceivePaymentsService";

    /**
     * Maps wallet name to client. It is rebuilt on each start command, filled as fetches succeed,
     * and read by setupReceivers and findWalletName.
     */
    private Map<String, StellarClient> clients;
    private ProgressHandler progressHandler;
    private Handler executor;
    /**
     * Incremented before each notification, so the first notification id and PendingIntent request
     * code is 1001.
     */
    private int lastNotificationId = 1000;
    /**
     * Epoch millis of the last posted notification; starting at 0 lets the first payment pass the
     * 7.5 second throttle.
     */
    private long lastNotificationTime = 0;
    /**
     * Lock that makes the latch countdown and the zero check one step, so only the thread whose
     * own countdown reaches zero runs the callback.
     */
    private final Object syncStartup = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        this.progressHandler = new ProgressHandler(this, null, null);
        // A Handler built without a looper argument binds to the looper of the thread running
        // onCreate, which for a service is the main thread; retries are posted here.
        this.executor = new Handler();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        Log.i(TAG, "Received start intent; setting up payment received streams.");
        this.setupStreams();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and rebuilds the streams.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, not bound: returning null refuses binding.
        return null;
    }

    /**
     * Asks WalletCache for the named wallet's client. A non-null result is stored and counts down
     * the shared latch, while a null result reschedules this same call two minutes later with the
     * same latch and callback, so a wallet counts toward the latch only once its client exists.
     */
    private void retrieveWallet(Wallet w, final CountDownLatch clientLatch, Runnable allDoneCallback) {
        final String name = w.getName();
        try {
            Log.d(TAG, "Grabbing reference to client wallet with name " + name);
            WalletCache.getClient(name, this, this.progressHandler, false, (result) -> {
                if (result != null) {
                    Log.i(TAG, String.format("Client for wallet %s exists.", name));
                    this.clients.put(name, result);
                    synchronized (this.syncStartup) {
                        clientLatch.countDown();
                        if (clientLatch.getCount() == 0) {
                            Log.i(TAG, "Final client wallet has completed setup; running callback.");
                            allDoneCallback.run();
                        }
                    }
                } else {
                    Log.d(TAG, String.format("The wallet %s is not available; waiting 2 minutes.", name));
                    executor.postDelayed(() -> retrieveWallet(w, clientLatch, allDoneCallback), TimeUnit.MINUTES.toMillis(2));
                }
                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error initializing the stellar clients for wallet " + name);
        }
    }

    private void setupStreams() {
        this.clients = new HashMap<>();
        Set<Wallet> wallets = WalletCache.getInstance(this).getWallets();
        // The latch is sized to the wallet count; with no wallets it starts at zero, no fetch runs
        // and setupReceivers is not reached.
        CountDownLatch walletCountedLatch = new CountDownLatch(wallets.size());
        for (Wallet w: wallets) {
            retrieveWallet(w, walletCountedLatch, this::setupReceivers);
        }
    }

    /**
     * Runs once all clients are present. It sets up each client's payment receiver with this
     * service as error handler, then registers the throttled notification callback.
     */
    private void setupReceivers() {
        for (Map.Entry<String, StellarClient> c: clients.entrySet()) {
            StellarClient client = c.getValue();
            Log.d(TAG, String.format("Setting up payments receiver from service for wallet %s and client %s", c.getKey(), client));
            client.setupPaymentsReceiver(this);
            client.registerPaymentsReceiver(CLIENT_PAYMENTS_KEY, (o) -> {
                Log.i(TAG, "Running callback function for received payment object from service.");
                // Example: a last notification at 10000 ms and a payment at 15000 ms gives 5000,
                // which is not above 7500, so the payment is logged and dropped without a
                // notification.
                if (Instant.now().toEpochMilli() - lastNotificationTime > 7500L) {
                    notifyReceivedPayment(o);
                } else {
                    Log.d(TAG, "We sent a notification within the last 7.5 seconds; skipping another one.");
                }
                return null;
            });
        }
    }

    /**
     * Linear scan that matches the payment destination against each client's account id. Returns
     * the first match's wallet name, or null when no loaded wallet owns the key.
     */
    private String findWalletName(String targetPublicKey) {
        for (Map.Entry<String, StellarClient> c: this.clients.entrySet()) {
            if (c.getValue().getAccountId().equals(targetPublicKey)) {
                return c.getValue().getWalletName();
            }
        }
        Log.w(TAG, "Couldn't find the wallet name for public key " + targetPublicKey);
        return null;
    }

    private String getNotificationBody(PaymentOperationResponse por) {
        String toWalletName = findWalletName(por.getTo());
        Asset a = por.getAsset();
        // Native lumens default to the code XLM with seven decimals, the stroop precision of the
        // Stellar network.
        String assetCode = "XLM";
        String formatting = "%.7f";
        // Native payments into the wallet with this exact name are shown as NATIVE instead of XLM.
        if (toWalletName != null && toWalletName.equals("Digital World Wallet")) {
            assetCode = "NATIVE";
        }
        // Non-native assets are cast to credit alphanumeric assets, and their issuer and code pick
        // display decimals from AssetList. For example, 2 decimals builds the format %.2f, and
        // unknown assets keep %.7f.
        if (!a.getType().equals("native")) {
            AssetTypeCreditAlphaNum cred = (AssetTypeCreditAlphaNum)a;
            OrgCurrency displayAsset = AssetList.findAssetDetails(cred.getIssuer(), cred.getCode());
            if (displayAsset != null) {
                int decimals = displayAsset.getDisplayDecimals();
                formatting = "%." + String.format(Locale.ENGLISH,"%df", decimals);
            }
            assetCode = cred.getCode();
        }
        String fromAddress = por.getFrom();
        String contactName = Contacts.findContactByPublicKey(fromAddress);
        // Senders without a contact entry show the first 16 characters of their public key.
        String displayAddress = contactName != null ? contactName : fromAddress.substring(0, 16);
        // The amount string is parsed as a double and formatted with an English locale, so the
        // decimal separator is a dot whatever the device locale.
        return String.format(getString(R.string.notificationBodyTemplate),
                toWalletName != null ? toWalletName : getString(R.string.notificationWalletNotFoundName),
                String.format(Locale.ENGLISH, formatting, Double.parseDouble(por.getAmount())),
                assetCode,
                displayAddress);
    }

    /**
     * Builds and posts a notification that opens SplashActivity with the transaction hash as the
     * transaction extra. The time is recorded only after posting, so a missing NotificationManager
     * does not start the throttle window.
     */
    private void notifyReceivedPayment(PaymentOperationResponse por) {
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            final Intent notifyIntent = new Intent(this.getApplicationContext(), SplashActivity.class);
            notifyIntent.putExtra("transaction", por.getTransactionHash());
            // CLEAR_TOP with SINGLE_TOP reuses an existing SplashActivity at the top of the task
            // and delivers the extra through onNewIntent instead of creating a new instance.
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and opens its own transaction.
            PendingIntent intent = PendingIntent.getActivity(this.getApplicationContext(), ++lastNotificationId,
                    notifyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder notificationBuilder = new Notification.Builder(this,
                    getString(R.string.notificationChannelId));
            // Auto-cancel removes the notification once it is tapped.
            notificationBuilder.setColor(getColor(R.color.colorAccent))
                    .setContentTitle(getString(R.string.notificationTitle))
                    .setContentIntent(intent)
                    .setContentText(getNotificationBody(por))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_clear_wallet)
                    .setAutoCancel(true);

            Notification note = notificationBuilder.build();
            Log.i(TAG, "Informing user of received payment using " + note);
            // Posting under a fresh id each time keeps earlier notifications visible instead of
            // replacing them.
            nm.notify(lastNotificationId, note);
            lastNotificationTime = Instant.now().toEpochMilli();
        } else {
            Log.w(TAG, "Unable to notify new payment received, no manager.");
        }
    }

    @Override
    public void onToastStringResource(int resourceCode) {
        Log.i(TAG, "Received toast instruction in payment service: " + getString(resourceCode));
    }

    @Override
    public void onRemoteError(RemoteException remoteException) {
        Log.e(TAG, "Remote error received", remoteException);
    }

    @Override
    public void onGenericError(Exception e) {
        Log.e(TAG, "Generic error received", e);
    }

    @Override
    public void onIOError(IOException e) {
        Log.e(TAG, "I/O error received", e);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage message) {
        Log.i(TAG, "Notification message received");
    }
}
