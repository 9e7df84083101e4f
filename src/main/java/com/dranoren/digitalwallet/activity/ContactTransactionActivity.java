/*
 * Shows one address-book contact's wallet keys and transaction history and lets the user send to
 * that contact. onCreate reads the asset code and contact URI from the launching intent and reads
 * the contact's name, photo URI and wallet keys from the contacts provider. It then picks the
 * default wallet, requests that wallet's Stellar client from WalletCache, wires the send and back
 * buttons, and fills the header and the transaction list fragment. The chosen contact key is
 * published through the shared static BaseActivity.contactWallet as a history filter. The send
 * button starts SendActivity directly for one key, or through a picker dialog when there are
 * several.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityContactTransactionsBinding;
import com.dranoren.digitalwallet.fragment.TransactionFragment;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.helper.Utils;
import com.dranoren.dlt.DecryptedMqttMessage;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Serves as the transaction fragment's error handler; the handlers at the end only log, except the
 * toast one.
 */
public class ContactTransactionActivity extends BaseActivity implements IStellarRemoteErrorHandler {

    private static final String TAG = "ContactTransactionActivity";
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Added to the container once in bindUI; onStart calls setup on it every time the activity
     * starts.
     */
    private final TransactionFragment recentTransactionFragment = new TransactionFragment();
    private final FragmentManager fm = getSupportFragmentManager();
    /**
     * Set by setDefaultWallet and read by setupCrypto, so it must be assigned first.
     */
    private Wallet activeWallet = null;
    /**
     * Assigned from the WalletCache callback and stays null until that callback runs or when setup
     * fails.
     */
    private StellarClient crypto;
    private static final String FIND_PATHS_TASK = "path/find";
    private String contactName;
    /**
     * Header text for the chosen key, pretty-printed when it is longer than 20 characters; ""
     * means no usable key was found.
     */
    private String contactWallet = "";
    private Uri contactPhoto;
    private Uri contactUri;
    /**
     * Maps each of the contact's wallet keys to its type as a string ("1", "2" or "3"); null when
     * the data query returned no cursor or loading failed before assignment.
     */
    private Map<String, String> publicKeys;
    /**
     * The full, unshortened key used as the history filter; null when no contact row was read, ""
     * when the contact has no key.
     */
    private String contactFilterKey;
    private ActivityContactTransactionsBinding binding;
    private ProgressHandler progressHandler;
    private static final String CONTACT_URI_EXTRA = "contactUriExtra";
    private static final String ASSET_CODE_EXTRA = "assetCodeExtra";
    /**
     * Extra keys under which startSendActivity passes the chosen key and its integer wallet type.
     */
    private static final String EXTRA_PK = "cleardid/pk";
    private static final String EXTRA_WALLET_TYPE = "cleardid/wallet/type";

    /**
     * Builds the intent this activity expects; onCreate reads both extras, and the URI must
     * resolve to a contact row for any details to load.
     */
    public static Intent createContactTransactionTransition(Context context, String assetCode, Uri contactUri) {
        Intent intent = new Intent(context, ContactTransactionActivity.class);
        intent.putExtra(ASSET_CODE_EXTRA, assetCode);
        intent.putExtra(CONTACT_URI_EXTRA, contactUri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are added anew below, so none is restored from the saved state.
        super.onCreate(null);
        binding = ActivityContactTransactionsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Intent intent = getIntent();
        assetCode = intent.getStringExtra(ASSET_CODE_EXTRA);
        contactUri = intent.getParcelableExtra(CONTACT_URI_EXTRA);
        // Only the bar is passed, with no label; the path/find task hides the bar when it
        // completes.
        progressHandler = new ProgressHandler(this, null, binding.progressBar);
        progressHandler.setCompletedBehavior(FIND_PATHS_TASK, ProgressBehavior.hide);
        // Order matters: loadContactDetails fills the fields bindUI shows, and setDefaultWallet
        // must run before setupCrypto reads activeWallet's name.
        loadContactDetails();
        setDefaultWallet();
        setupCrypto();
        setupListeners();
        bindUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores the filter that onStop cleared when the user returns to this screen; it is left
        // alone when no contact row was read.
        if (contactFilterKey != null) BaseActivity.contactWallet = contactFilterKey;
        recentTransactionFragment.setup();
    }

    private void setupListeners() {
        binding.tvAction.setOnClickListener(v -> {
            // Two or more keys require a choice, exactly one is used directly, and a null or empty
            // map shows the toast.
            if (publicKeys!= null && publicKeys.size() > 1) {
                showAlertDialog();
            } else if (publicKeys != null && publicKeys.size() > 0) {
                String publicKeyToUse = publicKeys.keySet().toArray()[0].toString();
                startSendActivity(publicKeyToUse);
            } else {
                //The contact has no usable public key.
                BaseApplication.getInstance().threadSafeToast("Something went wrong. Try restarting the app.");
            }

        });
        binding.ivBack.setOnClickListener(v -> onBackPressed());
    }

    private void startSendActivity(String pk) {
        Intent intent = new Intent(this, SendActivity.class);
        intent.setData(contactUri);
        intent.putExtra(EXTRA_PK, pk);
        // The type is stored as a string and parsed here, e.g. "1" becomes 1; getPublicKeys only
        // stores "1", "2" or "3".
        if (publicKeys != null && publicKeys.get(pk) != null) {
            intent.putExtra(EXTRA_WALLET_TYPE, Integer.parseInt(publicKeys.get(pk)));
        } else {
            //Defaults to wallet type 2 when the type is unknown.
            intent.putExtra(EXTRA_WALLET_TYPE, 2);
        }
        intent.setAction("com.dranoren.clearpay.SEND_TO_CONTACT");
        startActivity(intent);
    }

    //Handles when you have a contact with multiple PKs saved.
    private void showAlertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Select Wallet");
        // Labels follow the key-set order, and the click handler maps the chosen index back
        // through a second toArray of the same key set. This works because publicKeys is only
        // written in onCreate, so both calls see one order.
        String[] pks = publicKeys.keySet().toArray(new String[]{});
        for (int i = 0; i < pks.length; i ++) {
            // Each label is the wallet type text, a colon, then the shortened key. requireNonNull
            // holds because every key comes from the map itself.
            pks[i] = String.format("%s: %s",
                    Utils.getWalletTypeText(Integer.parseInt(Objects.requireNonNull(publicKeys.get(pks[i])))),
                    StellarClient.prettyPrintAccountId(pks[i]));
        }
        // -1 preselects nothing; picking an item sends at once and closes the dialog.
        alertDialogBuilder.setSingleChoiceItems(pks, -1, (dialog, which) -> {
            startSendActivity(publicKeys.keySet().toArray()[which].toString());
            dialog.dismiss();
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        // Touching outside or pressing Cancel closes the dialog without sending.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    private void bindUI() {
        // Stays null when there is no name, and Picasso then loads with no placeholder.
        Drawable contactPlaceholder = null;
        if (contactName != null) {
            runOnUiThread(() -> binding.lblSelectedContactName.setText(contactName));
            contactPlaceholder = getBigLetterPlaceholder(contactName);
        }
        // An empty contactWallet (no key) still shows the label, with no text; only null hides it.
        if (contactWallet != null) {
            try {
                runOnUiThread(() -> binding.lblSelectedContactPK.setText(contactWallet));
            } catch (RuntimeException e) {
                runOnUiThread(() -> binding.lblSelectedContactPK.setVisibility(View.GONE));
            }
        }
        else runOnUiThread(() -> binding.lblSelectedContactPK.setVisibility(View.GONE));
        // The photo URI is built for every contact row read without error, so this branch runs
        // even when the contact has no stored photo.
        if (contactPhoto != null) {
            // A 2dp border in the primary-dark colour with a 50dp corner radius; oval(false)
            // rounds the corners instead of clipping to an ellipse.
            RoundedTransformationBuilder builder = new RoundedTransformationBuilder()
                    .borderColor(getColor(R.color.colorPrimaryDark))
                    .borderWidthDp(2)
                    .cornerRadiusDp(50)
                    .oval(false);
            Transformation transformation = builder.build();
            Picasso.get()
                    .load(contactPhoto)
                    .placeholder(contactPlaceholder)
                    .transform(transformation)
                    .into(binding.imgContactLogo);
        }

        // The error and progress handlers are set before the fragment is added.
        recentTransactionFragment.setErrorHandler(this);
        recentTransactionFragment.setProgressHandler(progressHandler);
        // The fragment is added hidden in one transaction and shown in a second, and the two are
        // committed in that order.
        fm.beginTransaction().add(R.id.fragContainer, recentTransactionFragment, recentTransactionFragment.getUniqueTag()).hide(recentTransactionFragment).commit();
        fm.beginTransaction().show(recentTransactionFragment).commit();
    }

    /**
     * Draws a 100×100 bitmap filled blue, with the name's first character in white at half the
     * height, centred, and wraps it as a circular drawable.
     */
    private RoundedBitmapDrawable getBigLetterPlaceholder(String contactName){
        String firstLetter = contactName.split("")[0];
        Bitmap mBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        TextView mTextView = new TextView(this);
        mTextView.layout(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        Paint ovalPaint = new Paint();
        ovalPaint.setStyle(Paint.Style.FILL);
        ovalPaint.setColor(Color.parseColor("#2396CF"));
        float textSize = mBitmap.getHeight()/2f;
        Paint textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#FFFFFF"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        // drawPaint fills the whole square; the round shape comes only from setCircular below.
        mCanvas.drawPaint(ovalPaint);
        float xPos = mCanvas.getWidth() / 2f;
        // ascent is negative and descent positive, so subtracting their mean moves the baseline
        // down until the glyph is vertically centred. For example, ascent −46 and descent 12 give
        // 50 − (−17) = 67.
        float yPos = (mCanvas.getHeight() / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f);
        mCanvas.drawText(firstLetter, xPos, yPos, textPaint);
        mTextView.draw(mCanvas);
        RoundedBitmapDrawable roundedBD = RoundedBitmapDrawableFactory.create(getResources(), mBitmap);
        roundedBD.setCircular(true);
        roundedBD.setCornerRadius(50);
        return roundedBD;
    }

    /**
     * A SodiumException is logged and shown as a toast, and crypto then stays null.
     */
    private void setupCrypto() {
        try {
            WalletCache.getClient(activeWallet.getName(), null, null, true, client -> {
                ContactTransactionActivity.this.crypto = client;
                // Also stored in BaseActivity's static field, which other activities share.
                BaseActivity.crypto = client;
                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error setting up stellar client for wallet " + activeWallet, e);
            String user_error = String.format(getString(R.string.walletSetupError), activeWallet);
            BaseApplication.getInstance().threadSafeToast(user_error);
        }
    }

    /**
     * Returns null until the WalletCache callback has run.
     */
    @Override
    public StellarClient getWallet() {
        return crypto;
    }

    private void setDefaultWallet() {
        activeWallet = Wallet.getDefaultWallet(this);
    }

    /**
     * A null cursor only logs and an empty cursor sets nothing; in both cases contactFilterKey
     * stays null. The cursor is closed in either branch.
     */
    private void loadContactDetails() {
        Cursor cursor = getContentResolver().query(this.contactUri, null, null, null, null);
        if (cursor == null) {
            Log.d(TAG, "The URI for selected contact was not resolved to a cursor: " + this.contactUri);
        } else if (cursor.moveToFirst()) {
            String name = "";
            try {
                String id;
                id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                publicKeys = getPublicKeys(id);
                if (publicKeys != null && publicKeys.size() > 0) {
                    // Starts with the first key, so a contact whose keys are all type "3" still
                    // gets one. When several keys are not "3", the loop keeps the last one in
                    // HashMap order.
                    name = publicKeys.keySet().toArray()[0].toString();
                    // The Stellar wallet (type 1 or 2, any type but Ethereum's 3), when there is one:
                    // the key the Stellar history compares with.
                    for (Map.Entry<String, String> key : publicKeys.entrySet()) {
                        if (!"3".equals(key.getValue())) name = key.getKey();
                    }
                    // Only the display text is shortened; the full key stays in name for the
                    // filter.
                    if (name.length() > 20) {
                        contactWallet = StellarClient.prettyPrintAccountId(name);
                    } else {
                        contactWallet = name;
                    }
                }
                // The photo URI is contactUri with the contact photo subdirectory appended.
                Uri photoUri = Uri.withAppendedPath(this.contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                contactPhoto = photoUri;
            } catch (Exception e) {
                contactName = null;
                contactWallet = "";
                contactPhoto = null;

            }
            // Publishes the contact's full key as the history filter; onStop clears it and onStart
            // restores it.
            contactFilterKey = contactWallet.isEmpty() ? "" : name;
            BaseActivity.contactWallet = contactFilterKey;
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns a key-to-type map built from the contact's rows of the custom wallet MIME type,
     * reading the key from DATA2 and the type from DATA3. Returns null only when the query gives
     * no cursor.
     */
    private Map<String, String> getPublicKeys(String ID) {
        Map<String, String> phoneNumbers = null;
        Cursor phones = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{ID},
                null);
        // "1", "2" and "3" are kept as they are, null or "0" become "2", and a row with any other
        // type is dropped along with its key.
        ArrayList<String> validWalletTypes = new ArrayList<>(Arrays.asList("3", "1", "2"));
        if (phones != null) {
            // The do-while handles the row that moveToFirst lands on before it advances.
            phones.moveToFirst();
            phoneNumbers = new HashMap<>(0);
            do {
                String mime = phones.getString(phones.getColumnIndex(ContactsContract.Data.MIMETYPE));
                if (mime.equals("vnd.android.cursor.item/wallet")) {
                    String temp = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA2));
                    String type = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA3));
                    if (validWalletTypes.contains(type)) {
                        // When a key is stored twice, the type from the row read last is kept.
                        phoneNumbers.put(temp, type);
                    }
                    else if (type == null || type.equals("0")) {
                        //A missing or zero type is treated as type 2
                        phoneNumbers.put(temp, String.valueOf(2));
                    }
                }
                
            } while (phones.moveToNext());
            phones.close();
        }
        return phoneNumbers;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any subscriptions held in disposable when the screen stops.
        disposable.clear();
        // Clears the published contact key (null: no filter) so that later screens do not target
        // this contact after it is left.
        BaseActivity.contactWallet = null;
    }

    @Override
    public void onToastStringResource(int value) {
        // Resolves the string resource and shows it through BaseActivity's threadSafeToast.
        threadSafeToast(this, getString(value));
    }

    @Override
    public void onRemoteError(RemoteException e) {
        // The handlers from here on only log; a notification is not acted on.
        Log.e(TAG, "Remote error", e);
    }

    @Override
    public void onGenericError(Exception e) {
        Log.e(TAG, "Generic error", e);
    }

    @Override
    public void onIOError(IOException e) {
        Log.e(TAG, "I/O error", e);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage notification) {
        Log.i(TAG, "Notification received from remote handler");
    }
}
