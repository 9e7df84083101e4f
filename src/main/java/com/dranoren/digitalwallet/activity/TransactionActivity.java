/*
 * Opens on a transaction hash and a wallet name, loads the stored row from the local database on
 * an IO thread and shows its amount, parties, date and hash. Tapping for more details, or a failed
 * database load, fetches the transaction from Horizon through the wallet's client and adds its
 * memo and ledger to the same list. Every row lives in the details list the adapter was built on,
 * and adapter.refresh runs after each batch. The database subscription is cleared in onDestroy.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.LabelValueAdapter;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.ActivityTransactionBinding;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.db.Transaction;
import com.dranoren.digitalwallet.model.LabelValueModel;
import com.goterl.lazysodium.exceptions.SodiumException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;

import org.stellar.sdk.responses.TransactionResponse;

/**
 * Shows one Stellar payment: the stored row first, then, on request, the transaction's details
 * from Horizon.
 */
public class TransactionActivity extends BaseActivity {
    private static final String TAG = "TransactionActivity";
    private static final String TRANSACTION_HASH_EXTRA = "transactionHash";
    private static final String WALLET_NAME_EXTRA = "walletName";

    /**
     * Holds the database subscription so onDestroy can drop it before its result reaches a
     * destroyed screen.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Rows are added in order: From, To, Date and Transaction from the stored row, then Memo and
     * Ledger from Horizon.
     */
    private final List<LabelValueModel> details = new ArrayList<>();
    private ActivityTransactionBinding binding;
    private LabelValueAdapter adapter;
    private String transactionHash;
    private String walletName;

    public static Intent buildViewTransactionIntent(Context from, String transactionHash, String walletName) {
        Intent intent = new Intent(from, TransactionActivity.class);
        intent.putExtra(TRANSACTION_HASH_EXTRA, transactionHash);
        intent.putExtra(WALLET_NAME_EXTRA, walletName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityTransactionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        transactionHash = getIntent().getStringExtra(TRANSACTION_HASH_EXTRA);
        walletName = getIntent().getStringExtra(WALLET_NAME_EXTRA);

        binding.ivBack.setOnClickListener(v -> finish());
        binding.lblCheckTransfer.setVisibility(View.GONE);
        binding.lblTransferStatus.setVisibility(View.GONE);
        binding.lblMoreDetails.setOnClickListener(v -> loadMoreDetails());

        adapter = new LabelValueAdapter(this, details);
        binding.transactionRv.setLayoutManager(new LinearLayoutManager(this));
        binding.transactionRv.setAdapter(adapter);

        // Queried on an IO thread and observed on the main thread, so bindTransaction can set
        // views directly.
        disposable.add(Injection.provideTransactionDataSource(this).loadTransaction(transactionHash)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindTransaction, e -> {
                    // Not stored (yet): Horizon still has it.
                    Log.w(TAG, "Transaction " + transactionHash + " is not in the local database.", e);
                    loadMoreDetails();
                }));
    }

    private void bindTransaction(Transaction transaction) {
        // A failed payment shows the failure text instead of an amount; the asset code and details
        // are shown either way.
        if (transaction.isSuccessful()) {
            // The stored amount is turned into a double and formatted for the transaction's asset.
            binding.lblAmount.setText(AssetList.formatAssetBalance(transaction.toAsset(), transaction.getAmountValue().doubleValue()));
        } else {
            binding.lblAmount.setText(R.string.accountTransactionFailed);
        }
        binding.lblAssetCode.setText(transaction.getAssetCode());

        addDetail("From", transaction.getFrom());
        addDetail("To", transaction.getTo());
        addDetail("Date", transaction.getCreatedAtLocal().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)));
        addDetail("Transaction", transactionHash);
        adapter.refresh(details);
    }

    private void loadMoreDetails() {
        try {
            // Reached from the button and from the database error path; a null client ends the
            // fetch without a message.
            WalletCache.getClient(walletName, BaseApplication.getInstance(), null, false, client -> {
                if (client != null) {
                    client.getTransactionDetails(transactionHash, response -> {
                        // The response callback may run off the main thread, so binding is posted
                        // to it.
                        runOnUiThread(() -> bindDetails(response));
                        return null;
                    });
                }
                return null;
            });
        } catch (SodiumException e) {
            Log.e(TAG, "Error setting up stellar client for wallet " + walletName, e);
            BaseApplication.getInstance().threadSafeToast(String.format(getString(R.string.walletSetupError), walletName));
        }
    }

    private void bindDetails(TransactionResponse response) {
        // A null response only raises a toast, and the More details label stays visible so it can
        // be tapped again.
        if (response == null) {
            BaseApplication.getInstance().threadSafeToast(getString(R.string.stellarGenericResponseFailure));
            return;
        }
        // Hidden only after a successful load.
        binding.lblMoreDetails.setVisibility(View.GONE);
        // String.valueOf turns a null memo into the text "null" instead of throwing.
        addDetail("Memo", String.valueOf(response.getMemo()));
        addDetail("Ledger", String.valueOf(response.getLedger()));
        adapter.refresh(details);
    }

    private void addDetail(String label, String value) {
        // Every row gets the copy click action.
        details.add(new LabelValueModel(label, value, LabelValueModel.ClickAction.copy, null));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the pending database load so its callbacks do not reach the destroyed views.
        disposable.clear();
    }
}
