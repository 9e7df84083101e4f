/*
 * Opens one stored card transfer by its accounting id and shows it as an amount header above a
 * list of label/value rows. Callers build the Intent with buildViewTransactionIntent, and onCreate
 * reads the id back from the same extra. The row is loaded from the VisaTransferDataSource on an
 * I/O thread and handed to bindTransfer on the main thread. The subscription sits in a
 * CompositeDisposable that onDestroy clears, so a load that finishes after the screen is gone does
 * not touch the views.
 */
package com.dranoren.digitalwallet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.LabelValueAdapter;
import com.dranoren.digitalwallet.databinding.ActivityVisaTransactionBinding;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.db.VisaTransfer;
import com.dranoren.digitalwallet.model.LabelValueModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one stored Visa card transfer.
 */
public class VisaTransactionActivity extends BaseActivity {
    private static final String TAG = "VisaTransactionActivity";
    /**
     * Extra key shared by buildViewTransactionIntent, which writes it, and onCreate, which reads
     * it.
     */
    private static final String ACCOUNTING_ID_EXTRA = "accountingId";

    private final CompositeDisposable disposable = new CompositeDisposable();
    private ActivityVisaTransactionBinding binding;

    public static Intent buildViewTransactionIntent(Context from, String accountingId) {
        Intent intent = new Intent(from, VisaTransactionActivity.class);
        intent.putExtra(ACCOUNTING_ID_EXTRA, accountingId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityVisaTransactionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.toolbarLayout.toolbarTitle.setText(R.string.visaTransfer);
        binding.toolbarLayout.toolbarTitle.setVisibility(View.VISIBLE);
        binding.toolbarLayout.backButton.setVisibility(View.VISIBLE);
        // The back label is looked up by id in the inflated layout rather than through the
        // binding.
        findViewById(R.id.backButtonLabel).setVisibility(View.VISIBLE);
        binding.toolbarLayout.backButton.setOnClickListener(v -> finish());
        binding.transactionRv.setLayoutManager(new LinearLayoutManager(this));

        // A missing extra gives null, which is passed to the query unchanged.
        String accountingId = getIntent().getStringExtra(ACCOUNTING_ID_EXTRA);
        // Errors are only logged, and the header and list then stay as the layout inflated them.
        disposable.add(Injection.provideVisaTransferDataSource(this).loadVisaTransaction(accountingId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindTransfer,
                        e -> Log.e(TAG, "Error loading visa transfer " + accountingId, e)));
    }

    /**
     * Runs on the main thread. The rows appear in this order, and each one copies its value when
     * tapped.
     */
    private void bindTransfer(VisaTransfer transfer) {
        binding.lblAmount.setText(transfer.getFormattedAmount());
        binding.lblAssetCode.setText(R.string.walletClearCardName);

        List<LabelValueModel> details = new ArrayList<>();
        details.add(new LabelValueModel("Status", transfer.getStatus().name(), LabelValueModel.ClickAction.copy, null));
        // The stored epoch seconds are moved into the device's zone and printed in the locale's
        // medium date-time style.
        details.add(new LabelValueModel("Date", transfer.getCreatedAtLocal().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)),
                LabelValueModel.ClickAction.copy, null));
        details.add(new LabelValueModel("Accounting ID", transfer.getAccountingId(), LabelValueModel.ClickAction.copy, null));
        details.add(new LabelValueModel("Public ID", transfer.getPublicId(), LabelValueModel.ClickAction.copy, null));
        details.add(new LabelValueModel("Memo", transfer.getMemo(), LabelValueModel.ClickAction.copy, null));
        binding.transactionRv.setAdapter(new LabelValueAdapter(this, details));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the pending load so its callbacks cannot run against a destroyed screen.
        disposable.clear();
    }
}
