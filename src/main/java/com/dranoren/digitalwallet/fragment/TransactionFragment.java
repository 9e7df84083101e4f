/*
 * Lists the wallet's recent transactions for the activity's asset, newest first, twenty per page,
 * with next and previous labels. onCreateView builds the view model and recycler view and attaches
 * the pager listeners; setup() then subscribes to the database query on an IO thread, and each
 * emission reaches bindTransactionUi on the main thread. bindTransactionUi filters the list to the
 * contact wallet when one is set, stores it with its size and shows the current page. The stored
 * list, its size and the page number are shared by the binder and both pager handlers. onStop
 * drops the subscription and onStart subscribes again through setup().
 */
package com.dranoren.digitalwallet.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.BaseActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.adapter.PreviousTransactionHistoryAdapter;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.databinding.FragmentRecentTransactionBinding;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.db.Transaction;
import com.dranoren.digitalwallet.helper.ITransactionHandler;
import com.dranoren.digitalwallet.model.TransactionViewModel;
import com.dranoren.digitalwallet.model.ViewModelFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public class TransactionFragment extends BaseFragment implements ITransactionHandler {
    private static final String TAG = "TransactionFragment";
    private FragmentRecentTransactionBinding binding;
    private final CompositeDisposable disposable = new CompositeDisposable();
    private BaseActivity parent;
    /**
     * True once setup() has subscribed; onStart clears it so that setup() can subscribe again.
     */
    private boolean watcherConfigured = false;
    /**
     * Keeps wireUpPagers from attaching the click listeners more than once.
     */
    private boolean wired = false;
    private static final int PAGE_SIZE = 20;

    private RecyclerView previousTransactionHistoryRv;
    private PreviousTransactionHistoryAdapter transactionHistoryAdapter;

    private TransactionViewModel viewModel;
    private List<Transaction> transactions;
    private int totalTransactions = 0;
    /**
     * One-based page number; page n shows list indices (n-1)*PAGE_SIZE up to, but not including,
     * n*PAGE_SIZE.
     */
    private int page = 1;

    /**
     * Posts pager-label updates to the main thread; stays null when there is no activity, and
     * bindTransactionUi then skips the labels.
     */
    private Handler uiExecutor = null;

    /**
     * Orders by creation time, oldest first; callers reverse it so the newest transaction comes
     * first.
     */
    private final Comparator<Transaction> createdAtComparator = Comparator.comparing(Transaction::getCreatedAt);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentRecentTransactionBinding binding = FragmentRecentTransactionBinding.inflate(inflater, container, false);
        this.binding = binding;
        View view = binding.getRoot();

        // Wires up the database but does not set the asset code for the transaction query yet. Once
        // the asset code is set in setup() then we know all the inputs are set and can start querying.
        parent = (BaseActivity) this.getActivity();
        if (parent == null) {
            Log.w(TAG, "This view fragment has no parent activity.");
        } else {
            uiExecutor = new Handler(getActivity().getMainLooper());
        }

        // Wire up database
        ViewModelFactory viewModelFactory = Injection.provideViewModelFactory(parent.getApplicationContext(), TransactionViewModel.class);
        viewModel = new ViewModelProvider(this, viewModelFactory).get(TransactionViewModel.class);

        // The listeners read the stored list and page only when clicked, so they can be attached
        // before any data arrives.
        wireUpPagers();

        // Set up the recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(parent.getApplicationContext());
        previousTransactionHistoryRv = view.findViewById(R.id.previousTransactionHistoryRv);
        previousTransactionHistoryRv.setHasFixedSize(true);
        previousTransactionHistoryRv.setNestedScrollingEnabled(false);
        previousTransactionHistoryRv.setLayoutManager(layoutManager);
        previousTransactionHistoryRv.setItemAnimator(new DefaultItemAnimator());

        return view;
    }

    private void bindTransactionUi(List<Transaction> trxList) {
        // Narrows the list to the selected contact, or only sorts it when no contact is set.
        trxList = filterTransactions(trxList, BaseActivity.contactWallet);

        Log.d(TAG, String.format("Binding transaction UI with %s; size = %d", trxList, trxList.size()));

        // The count is taken after filtering, so page totals reflect only the transactions shown.
        totalTransactions = trxList.size();
        transactions = trxList;

        // Pager labels appear only when there is more than one page; for example, 45 transactions
        // give "page 1 of 3" with the next label visible.
        if (totalTransactions > PAGE_SIZE && uiExecutor != null) {
            uiExecutor.post(()-> {
                int totalPages = this.getTotalPages();
                binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY),page, totalPages));
                binding.lblNextPage.setVisibility(View.VISIBLE);
                if (page > 1) {
                    binding.lblPreviousPage.setVisibility(View.VISIBLE);
                }
                binding.lblPageCount.setVisibility(View.VISIBLE);
            });

        }

        // The first emission creates the adapter with the first page, and later emissions refresh
        // the slice for the current page. For example, on page 3 of 45 items the slice is 40 to
        // min(60, 45) = 45, which is five rows.
        if (transactionHistoryAdapter == null) {
            transactionHistoryAdapter = new PreviousTransactionHistoryAdapter(parent, parent.getWallet().getWalletName(),
                    parent.getWallet().getAccountId(),
                    totalTransactions > PAGE_SIZE ? trxList.subList(0,PAGE_SIZE) : trxList, BaseActivity.contactWallet);
            previousTransactionHistoryRv.setAdapter(transactionHistoryAdapter);
        } else {
            // Math.min keeps the start at or below the list size, so a list that shrank below the
            // current page yields an empty slice instead of an exception.
            int from = Math.min((page - 1) * PAGE_SIZE, totalTransactions);
            transactionHistoryAdapter.refresh(trxList.subList(from, Math.min(page * PAGE_SIZE, totalTransactions)));
        }
    }

    private List<Transaction> filterTransactions(List<Transaction> list, String peerAccountId) {
        if (peerAccountId == null) {
            // With no contact the incoming list itself is sorted in place and returned.
            list.sort(Collections.reverseOrder(createdAtComparator));
            return list;
        }

        List<Transaction> filtered = new ArrayList<>();
        for (Transaction t: list) {
            // The counterparty is the sender when this wallet received the transaction, and the
            // receiver otherwise; only transactions whose counterparty matches the contact are
            // kept.
            String otherAccount = t.getTo().equals(this.parent.getWallet().getAccountId()) ? t.getFrom() : t.getTo();
            if (otherAccount.equals(peerAccountId)) filtered.add(t);
        }
        filtered.sort(Collections.reverseOrder(createdAtComparator));
        return filtered;
    }

    private void wireUpPagers() {
        if (this.wired) {
            return;
        }

        binding.lblNextPage.setOnClickListener((view)-> {
            boolean success = pageForward();
            if (success) {
                int pageCount = this.getTotalPages();
                binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), page, pageCount));
                // Hides the next label on the last page so it cannot be clicked past the end.
                if (page == pageCount) {
                    binding.lblNextPage.setVisibility(View.INVISIBLE);
                }
                if (page > 1) {
                    binding.lblPreviousPage.setVisibility(View.VISIBLE);
                }
            } else {
                binding.lblNextPage.setVisibility(View.INVISIBLE);
            }
        });

        this.binding.lblPreviousPage.setOnClickListener(view -> {
            boolean success = pageBack();
            if (success) {
                int pageCount = this.getTotalPages();
                binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), page, pageCount));
                // Hides the previous label on the first page; the next label comes back whenever
                // pages remain after the current one.
                if (page == 1) {
                    binding.lblPreviousPage.setVisibility(View.INVISIBLE);
                }
                if (page < pageCount) {
                    binding.lblNextPage.setVisibility(View.VISIBLE);
                }
            } else {
                binding.lblPreviousPage.setVisibility(View.INVISIBLE);
            }
        });
        this.wired = true;
    }

    private boolean pageForward() {
        int totalPages = this.getTotalPages();
        // Advances only when a later page exists. On the last page the slice ends at
        // totalTransactions, so 45 items on page 3 gives indices 40 to 45.
        if (page + 1 <= totalPages) {
            this.page++;

            if (this.page == 1) {
                this.transactionHistoryAdapter.refresh(this.transactions.subList(0, PAGE_SIZE));
            } else if (this.page == totalPages) {
                this.transactionHistoryAdapter.refresh(this.transactions.subList(((page - 1) * PAGE_SIZE), totalTransactions));
            } else {
                this.transactionHistoryAdapter.refresh(this.transactions.subList(((page - 1) * PAGE_SIZE), (page * PAGE_SIZE)));
            }

            return true;
        }
        return false;
    }

    private boolean pageBack() {
        // Moves back only from page 2 or later. Every page before the last is a full PAGE_SIZE
        // slice, so its end index lies within the list.
        if (this.page > 1) {
            this.page--;

            if (this.page == 1) {
                this.transactionHistoryAdapter.refresh(this.transactions.subList(0, PAGE_SIZE));
            } else {
                this.transactionHistoryAdapter.refresh(this.transactions.subList(((page - 1) * PAGE_SIZE), (page * PAGE_SIZE)));
            }
            return true;
        }
        return false;
    }

    private int getTotalPages() {
        // Rounds up, so 41 transactions give 41/20 = 2.05, which becomes 3 pages; an empty list
        // gives 0.
        return (int) Math.ceil(this.totalTransactions / (float) PAGE_SIZE);
    }

    public void setup() {
        if (parent == null) {
            // If onCreateView found no parent, the activity is cast to ShopActivity here.
            parent = (ShopActivity) this.getActivity();
        }

        if (!watcherConfigured) {
            Date date = new Date();
            // The query window runs from a fixed start time until the current moment, read in UTC.
            LocalDateTime start = LocalDateTime.of(LocalDate.of(2020, Month.MARCH, 20), LocalTime.of(15, 00));
            LocalDateTime end = LocalDateTime.ofInstant(date.toInstant(), ZoneId.of("UTC"));

            Log.d(TAG, String.format("Grabbing asset code from %s; searching for top %d", parent, PAGE_SIZE));
            String assetCode = parent.getAssetString();

            // The query runs on an IO thread and its results are bound on the main thread. Errors
            // are only logged, so the list keeps whatever it last showed.
            disposable.add(this.viewModel.loadRecentTransactions(parent.getWallet().getWalletName(), assetCode, start, end)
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

        // clear() disposes the subscription; onStart subscribes again.
        disposable.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A subscription dropped in onStop is made again when the fragment starts.
        if ( watcherConfigured && disposable.size() == 0 ) {
            watcherConfigured = false;
            setup();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    public void onAssetChanged(OrgCurrency asset) {
        Log.d(TAG, String.format("onAssetChanged fired with %s and %s", asset.getIssuer(), asset.getCode()));
    }

    @Override
    public void doTransaction(Function<Boolean, Void> callback) {
        // Only logs; the callback is not invoked here.
        Log.i(TAG, "Executing transaction async in fragment.");
    }

    @Override
    public void onAmountChanged(double amount) {
        Log.d(TAG, String.format("onAmountChanged fired with %.2f", amount));
    }

    @Override
    public String getConfirmationMessage(StellarClient wallet) {
        // This handler supplies no confirmation text, task name, description or failure error.
        return null;
    }

    @Override
    public String getTaskName() {
        return null;
    }

    @Override
    public String getTaskDescription() {
        return null;
    }

    @Override
    public Throwable getTaskFailureError() {
        return null;
    }
}
