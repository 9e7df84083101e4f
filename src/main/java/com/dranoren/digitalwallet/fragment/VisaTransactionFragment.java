/*
 * Shows the most recent Visa transfers, up to 20, in a list fed by a database query that runs
 * through the view model. onCreateView builds the view model and the RecyclerView. setup() then
 * subscribes to the query on an I/O thread and passes each emitted list to bindTransactionUi on
 * the main thread, which creates the adapter once and refreshes it after that. onStop clears the
 * subscription, and onStart subscribes again only if setup() had already run, so the host must
 * call setup() after onCreateView for the list to load.
 */
package com.dranoren.digitalwallet.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.BaseActivity;
import com.dranoren.digitalwallet.adapter.VisaTransferHistoryAdapter;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.db.VisaTransfer;
import com.dranoren.digitalwallet.model.ViewModelFactory;
import com.dranoren.digitalwallet.model.VisaTransferViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class VisaTransactionFragment extends BaseFragment {
    private static final String TAG = "VisaTransferFragment";
    /**
     * Maximum number of rows the query in setup() asks for.
     */
    private static final int TRANSACTION_LIST_LIMIT = 20;
    private BaseActivity parent;
    private VisaTransferViewModel viewModel;
    private VisaTransferHistoryAdapter transactionHistoryAdapter;
    /**
     * Holds the query subscription. clear() in onStop disposes of it but leaves the container
     * usable, so onStart can add a new one.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Guards setup() so the database subscription is added once; onStart adds it again after
     * onStop cleared it.
     */
    private boolean watcherConfigured = false;

    RecyclerView previousTransactionHistoryRv;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View fragmentView = inflater.inflate(R.layout.fragment_recent_transaction, container, false);
        // Hosted by ShopActivity and ClearPayVisaActivity.
        parent = (BaseActivity)getActivity();
        if(parent == null) {
            Log.w(TAG, "This view fragment has no parent activity.");
        }

        // setup() calls the view model directly, so it must be built here before setup() runs.
        ViewModelFactory factory = Injection.provideViewModelFactory(parent, VisaTransferViewModel.class);
        this.viewModel = new ViewModelProvider(this, factory).get(VisaTransferViewModel.class);

        LinearLayoutManager layoutManager = new LinearLayoutManager(parent);
        previousTransactionHistoryRv = fragmentView.findViewById(R.id.previousTransactionHistoryRv);
        previousTransactionHistoryRv.setHasFixedSize(true);
        previousTransactionHistoryRv.setNestedScrollingEnabled(false);
        previousTransactionHistoryRv.setLayoutManager(layoutManager);
        previousTransactionHistoryRv.setItemAnimator(new DefaultItemAnimator());
        // The fragment object can outlive its view, so an adapter built for an earlier view is
        // attached to the new RecyclerView without waiting for the next emission.
        if(transactionHistoryAdapter != null) {
            previousTransactionHistoryRv.setAdapter(transactionHistoryAdapter);
        }


        return fragmentView;
    }

    private void bindTransactionUi(List<VisaTransfer> transactions) {
        Log.d(TAG, String.format("Binding transaction UI with %s; size = %d", transactions, transactions.size()));

        // The first emission creates the adapter with the list and attaches it. Later emissions
        // pass the new list to refresh, so the same adapter is reused.
        if(transactionHistoryAdapter == null) {
            this.transactionHistoryAdapter = new VisaTransferHistoryAdapter(parent, transactions);
            this.previousTransactionHistoryRv.setAdapter(this.transactionHistoryAdapter);
        } else {
            this.transactionHistoryAdapter.refresh(transactions);
        }
    }

    /**
     * Create observers and bind them to the view model, which contains data and utility methods for this activity.
     */
    public void setup() {
        if(this.parent == null) {
            this.parent = (BaseActivity)getActivity();
        }

        // Keeps repeated calls to setup() from adding duplicate subscriptions.
        if(!watcherConfigured) {
            Log.d(TAG, String.format("Searching for top %d", TRANSACTION_LIST_LIMIT));
            // The query is keyed by the DID from the app keys. Errors are only logged and leave
            // the list as it was.
            this.disposable.add(this.viewModel.loadTopRecentVisaTransactions(BaseApplication.getInstance().getAppKeys().getDid(), TRANSACTION_LIST_LIMIT)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::bindTransactionUi,
                            e -> Log.e(TAG, "Error retrieving transactions list from database.", e)));

            watcherConfigured = true;
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        disposable.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A subscription dropped in onStop is made again when the fragment starts.
        if ( watcherConfigured && disposable.size() == 0 ) {
            // The flag is reset first because setup() skips the subscription while it is true.
            watcherConfigured = false;
            setup();
        }
    }

    @Override
    public void refresh() {
        super.refresh();

    }
}
