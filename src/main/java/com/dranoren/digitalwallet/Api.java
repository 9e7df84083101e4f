package com.dranoren.digitalwallet;

import android.net.Uri;
import android.util.Log;

import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.api.RewardsPublicKeyResponse;
import com.dranoren.digitalwallet.crypto.AssetCap;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.AssetListHash;
import com.dranoren.digitalwallet.crypto.GsonUriAdapter;
import com.dranoren.digitalwallet.crypto.StellarToml;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.db.VisaTransfer;
import com.dranoren.digitalwallet.db.VisaTransferDataSource;
import com.dranoren.digitalwallet.model.CardBalanceResponse;
import com.dranoren.digitalwallet.model.KycPreFill;
import com.dranoren.digitalwallet.model.KycStatus;
import com.dranoren.digitalwallet.model.VisaTransferResult;
import com.dranoren.dlt.DerivedKeyClient;
import com.dranoren.dlt.DidAuthApiCallback;
import com.dranoren.dlt.DidAuthClientApi;
import com.dranoren.dlt.DidKeys;
import com.dranoren.dlt.SuccessResponse;
import com.dranoren.dlt.SystemProperties;
import com.google.gson.GsonBuilder;

import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

public class Api extends DidAuthClientApi {
    private static final String TAG = "Api";
    private static final String PK_API_KEY = "YOUR_REWARDS_API_KEY";

    private final DidKeys appSigningKeys;

    /**
     * Client for the wallet server endpoints. Calls that pass appSigningKeys are signed with the
     * app keys, while calls that pass null go out without them. Every response is parsed into the
     * class given to DidAuthApiCallback and handed to the caller's Function.
     */
    public Api(DerivedKeyClient keyClient, boolean isDemo) {
        super(keyClient);
        this.appSigningKeys = keyClient.getAppKeys();
        Log.d(TAG, "Added custom serializer for android.net.Uri");
        // Without this adapter, Gson cannot serialize or deserialize android.net.Uri fields in
        // request and response objects. The hierarchy adapter also covers Uri subclasses.
        setGson(new GsonBuilder().registerTypeHierarchyAdapter(Uri.class, new GsonUriAdapter()));

        // When isDemo is false, the default server from the base client is kept. This constructor
        // never switches back from the demo server.
        if( isDemo ){
            setServer(BaseApplication.getInstance().getString(R.string.demoServer));
        }
    }

    /**
     *
     * @param callback Invoked when the request completes.
     */
    public void getAssetsListApi(boolean isTestNet, final Function<AssetList, Void> callback) {
        // Locale.ENGLISH keeps the digit ASCII on every device. For example, testnet gives
        // "/id/wallet/assets/1" and mainnet gives "/id/wallet/assets/0".
        String endpoint = String.format(Locale.ENGLISH, "/id/wallet/assets/%d", isTestNet ? 1 : 0);

        HashMap<String, String> arguments = new HashMap<>();

        // Send the request wrapping a retrofit API callback in our own callback type.
        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getAssetList", AssetList.class, this));
    }

    /**
     *
     * @param callback Invoked when the request completes.
     */
    public void createAccount(final boolean isTestNet, final String publicKey,
                              final Function<com.dranoren.dlt.SuccessResponse, Void> callback) {
        String endpoint = "/id/wallet/create_account";

        Map<String, String> data = new HashMap<>();

        // The same string is sent as "message" and signed as "oypSignature". If any field changes
        // after signing, the server sees a message that does not match the signature.
        String message = buildCreateAccountOypMessage(publicKey);

        data.put("message", message);
        data.put("oypSignature", getKeyClient().oypSignMessage(message));
        // These endpoints take testnet as "1"/"0". setRewardsAccount sends "true"/"false" instead.
        data.put("testnet", isTestNet ? "1" : "0");
        data.put("publicKey", publicKey);

        // Send the request wrapping a retrofit API callback in our own callback type.
        this.post(endpoint, null, data, new DidAuthApiCallback<>(callback, "createAccount", com.dranoren.dlt.SuccessResponse.class, this));
    }

    /**
     * Creates a DigitalWorld asset account.
     * @param callback Invoked when the request completes.
     */
    public void createDwAccount(final boolean isTestNet, final String publicKey,
                                final Function<com.dranoren.dlt.SuccessResponse, Void> callback) {
        // This builds the same body as createAccount, with the same signed message, and only the
        // endpoint differs.
        String endpoint = "/id/wallet_dw/create_account";

        Map<String, String> data = new HashMap<>();

        String message = buildCreateAccountOypMessage(publicKey);

        data.put("message", message);
        data.put("oypSignature", getKeyClient().oypSignMessage(message));
        data.put("testnet", isTestNet ? "1" : "0");
        data.put("publicKey", publicKey);

        // Send the request wrapping a retrofit API callback in our own callback type.
        this.post(endpoint, null, data, new DidAuthApiCallback<>(callback, "createDwAccount",
                com.dranoren.dlt.SuccessResponse.class, this));
    }

    /**
     * Constructs the create account message that is signed with the OYP key.
     */
    private String buildCreateAccountOypMessage(String publicKey) {
        // The result has the form "publicKey=<key>;serial=<serial>;oypDid=<did>". isClearDevice()
        // always returns false, so this method currently always produces
        // "serial=nonClearDevice;oypDid=nonClearDevice".
        return String.join(";",
                BaseApplication.isClearDevice()
                    ? new String[]{
                        "publicKey=" + publicKey,
                        "serial=" + SystemProperties.getSerialNumber(),
                        "oypDid=" + getKeyClient().getOypDid()
                    }
                    : new String[]{
                        "publicKey=" + publicKey,
                        "serial=nonClearDevice",
                        "oypDid=nonClearDevice"
                    }
        );
    }

    /**
     *
     * @param callback Invoked when the request completes.
     */
    public void getRewardsPublicKey(final String account,
                                    final Function<RewardsPublicKeyResponse, Void> callback) {
        String endpoint = "/id/wallet/rewards_pk";

        Map<String, String> data = new HashMap<>();

        data.put("account", account);
        data.put("apikey", PK_API_KEY);

        // This call is signed with the app keys. The asset and description fetches pass null and
        // go out without them.
        this.post(endpoint, appSigningKeys, data, new DidAuthApiCallback<>(callback, "getRewardsPublicKey", RewardsPublicKeyResponse.class, this));
    }

    /**
     *
     * @param callback Invoked when the request completes.
     */
    public void setRewardsAccount(final Boolean isTestNet, final String challenge, final String account,
                                  final String publicKey, final Function<com.dranoren.dlt.SuccessResponse, Void> callback) {
        String endpoint = "/id/wallet/rewards_account";

        Map<String, String> data = new HashMap<>();

        data.put("challenge", challenge);
        data.put("account", account);
        // This throws NullPointerException when isTestNet is a null Boolean. The value is sent as
        // "true" or "false".
        data.put("testnet", isTestNet.toString());
        data.put("publicKey", publicKey);

        this.put(endpoint, appSigningKeys, data, new DidAuthApiCallback<>(callback, "setRewardsAccount", com.dranoren.dlt.SuccessResponse.class, this));
    }


    /**
     * Fetches the well-known stellar description from the server.
     * @param callback Invoked when the request completes.
     */
    public void getClearStellar(boolean isTestnet, final Function<StellarToml, Void> callback) {
        // For example, testnet requests "/.well-known/stellar-testnet.json" and mainnet requests
        // "/.well-known/stellar.json".
        String endpoint = String.format("/.well-known/stellar%s.json", isTestnet ? "-testnet" : "");

        HashMap<String, String> arguments = new HashMap<>();

        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getClearStellar", StellarToml.class, this));
    }

    /**
     * Get the asset caps for Stellar assets.
     * @param isTestnet Flag indicating whether or not this is testnet or not.
     * @param callback Invoked when the request completes.
     */
    public void getStellarAssetCaps(boolean isTestnet, Function<AssetCap[], Void> callback) {
        String endpoint = String.format("/stellar-assets%s.json", isTestnet ? "-testnet" : "");
        HashMap<String, String> arguments = new HashMap<>();
        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getStellarAssetCaps", AssetCap[].class, this));
    }

    /**
     * Get the asset caps for Digital World assets.
     * @param isTestnet Flag indicating whether or not this is testnet or not.
     * @param callback Invoked when the request completes.
     */
    public void getDigitalWorldAssetCaps(boolean isTestnet, Function<AssetCap[], Void> callback) {
        String endpoint = String.format("/digital-world-assets%s.json", isTestnet ? "-testnet" : "");
        HashMap<String, String> arguments = new HashMap<>();
        // This reuses the "getStellarAssetCaps" label, so log output from this call looks the same
        // as the Stellar caps call.
        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getStellarAssetCaps", AssetCap[].class, this));
    }

    /**
     * Fetches the hash of the Stellar assets list.
     * @param callback Invoked when the request completes.
     */
    public void getAssetsHash(boolean isTestnet, final Function<AssetListHash, Void> callback) {
        String endpoint = String.format("/stellar-hash%s.json", isTestnet ? "-testnet" : "");
        HashMap<String, String> arguments = new HashMap<>();

        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getAssetsHash", AssetListHash.class, this));
    }

    /**
     * Fetches the hash of the DigitalWorld assets list.
     *
     * @param callback Receives the {AssetListHash} from the server.
     */
    public void getDwAssetsHash(boolean isTestnet, final Function<AssetListHash, Void> callback) {
        String endpoint = String.format("/digital-world-hash%s.json", isTestnet ? "-testnet" : "");
        HashMap<String, String> arguments = new HashMap<>();
        // This shares the "getAssetsHash" label with the Stellar hash fetch.
        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getAssetsHash", AssetListHash.class, this));
    }

    /**
     * Fetches the Stellar asset list.
     *
     * @param callback Receives the {AssetList} from the server.
     */
    public void getAssetsList(boolean isTestnet, final Function<AssetList, Void> callback) {
        String endpoint = String.format("/stellar-orgs%s.json", isTestnet ? "-testnet" : "");
        HashMap<String, String> arguments = new HashMap<>();
        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getAssetList", AssetList.class, this));
    }

    /**
     * Fetches the DigitalWorld asset list.
     *
     * @param callback Receives the {AssetList} from the server.
     */
    public void getDigitalWorldAssetsList(boolean isTestnet, final Function<AssetList, Void> callback) {
        String endpoint = String.format("/digital-world-orgs%s.json", isTestnet ? "-testnet" : "");
        HashMap<String, String> arguments = new HashMap<>();

        this.get(endpoint, arguments, null, new DidAuthApiCallback<>(callback, "getAssetList", AssetList.class, this));
    }

    /**
     * Gets the necessary information to prefill the KYC process.
     */
    public void getKycPreFillInfo(final Function<KycPreFill, Void> callback) {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("did", this.appSigningKeys.getDid());
        // The serial comes from SystemProperties no matter what isClearDevice() returns.
        requestBody.put("serial", SystemProperties.getSerialNumber());

        this.post("/id/wallet/kyc_info", this.appSigningKeys, requestBody,
                new DidAuthApiCallback<>(callback, "getKycPreFillInfo", KycPreFill.class, this));
    }

    public void getKycInviteStatus(final Function<KycStatus, Void> callback ){
        this.get("/id/wallet/kyc_status", new HashMap<>(), this.appSigningKeys, new DidAuthApiCallback<>(callback, "getKycStatus", KycStatus.class, this));
    }

    public void getVisaCardBalance(final Function<CardBalanceResponse, Void> callback ){
        this.get("/id/wallet/visa_balance", new HashMap<>(), this.appSigningKeys, new DidAuthApiCallback<>(callback, "getCardBalance", CardBalanceResponse.class, this));
    }

    /**
     * Submits the information that the user filled in to kick off the KYC process.
     * @param preFillInfo Object representing the accepted pre-fill object.
     * @param callback Called when loading has finished.
     */
    public void startKyc(final KycPreFill preFillInfo, final Function<SuccessResponse, Void> callback) {
        // This overwrites any DID already on the pre-fill object with the app's own DID before
        // sending, and it changes the caller's object.
        preFillInfo.setDid(this.appSigningKeys.getDid());
        this.post("/id/wallet/kyc", this.appSigningKeys, preFillInfo,
                new DidAuthApiCallback<>(callback, "startKyc", SuccessResponse.class, this));
    }

    /**
     * Requests a visa transfer and stores the result in the local database.
     * @param amount The amount to transfer, sent with 7 decimals.
     * @param transactionHash A unique ID representing the transfer.
     * @param callback Called with the result once it has been stored.
     */
    public void triggerVisaTransfer(final double amount, final String transactionHash, final Function<VisaTransferResult, Void> callback) {
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("did", this.appSigningKeys.getDid());
        // Locale.ENGLISH keeps a period as the decimal separator on every device. For example, 1.5
        // is sent as "1.5000000". Amounts are rounded to 7 decimal places.
        requestBody.put("amount", String.format(Locale.ENGLISH, "%.7f", amount));
        requestBody.put("transactionHash", transactionHash);
        requestBody.put("email", ValueSettingsActivity.getNotificationEmail());

        this.post("/id/wallet/transfer", appSigningKeys, requestBody,
                new DidAuthApiCallback<>(res -> storeVisaResultToDb(res, callback), "triggerVisaTransfer",
                        VisaTransferResult.class, this));
    }

    /**
     * Internal helper to store a visa transfer to our database.
     * @param res VisaTransferResult from the API
     * @param callback Function to call after we store
     * @return Void
     */
    private Void storeVisaResultToDb(VisaTransferResult res, final Function<VisaTransferResult, Void> callback) {
        // If the request fails or returns no result, nothing is written to the database and the
        // callback receives null.
        if (res == null) {
            callback.apply(null);
            return null;
        }
        VisaTransferDataSource visaDs = Injection.provideVisaTransferDataSource(BaseApplication.getInstance());
        final VisaTransfer vt = new VisaTransfer(this.appSigningKeys.getDid(), res);
        // The insert runs asynchronously, and this method returns before the insert finishes. The
        // Disposable is not kept, so the insert cannot be cancelled from here.
        visaDs.insertVisaTransactions(vt).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onComplete() {
                Log.d(TAG, String.format("Visa transfer %s => %s was saved successfully to local db.",
                        vt.getAccountingId(), vt.getPublicId()));
                callback.apply(res);
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, String.format("Error saving visa transfer %s => %s to local database.",
                        vt.getAccountingId(), vt.getPublicId()), e);
                // If the database write fails, the caller still receives the server result.
                // Because of this, the callback runs exactly once whether the write succeeds or
                // fails.
                callback.apply(res); // call callback anyway.
            }
        });

        return null;
    }

}
