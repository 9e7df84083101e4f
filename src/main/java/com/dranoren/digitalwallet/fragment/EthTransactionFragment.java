/*
 * Shows the wallet's ether transactions as a paged list of twenty rows, using the token history
 * adapter with "ETH" as its label. setup subscribes to the view model's ether transaction stream
 * for the wallet address. bindTransactionUi filters and sorts each emission, stores it in
 * transactions and totalTransactions, and creates or refreshes the adapter. The next and previous
 * labels call pageForward and pageBack to move page and hand the adapter a slice. onCreateView
 * resets wired and reattaches any existing adapter, so a recreated view keeps its list and gets
 * fresh listeners, and onStop and onStart drop and renew the subscription.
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

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.BaseActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.adapter.PreviousERC20TransactionHistoryAdapter;
import com.dranoren.digitalwallet.crypto.ERC20Token;
import com.dranoren.digitalwallet.databinding.FragmentRecentTransactionBinding;
import com.dranoren.digitalwallet.db.Injection;
import com.dranoren.digitalwallet.model.TransactionViewModel;
import com.dranoren.digitalwallet.model.ViewModelFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jfyg.data.Tx;

import org.web3j.crypto.Credentials;

public class EthTransactionFragment extends BaseFragment {

    private static final String TAG = "EthTransactionFragment";
    private BaseActivity parent;
    private TransactionViewModel viewModel;
    /**
     * Holds the database subscription; onStop clears it and onStart renews it when it is empty.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Set once setup has subscribed; onStart resets it so setup subscribes again.
     */
    private boolean watcherConfigured = false;
    private boolean wired = false;

    private int totalTransactions = 0;
    private static final int PAGE_SIZE = 20;
    /**
     * One-based number of the page on screen; it survives view recreation along with the adapter.
     */
    private int page = 1;
    private FragmentRecentTransactionBinding binding;
    /**
     * Filtered, newest-first list from the last emission; the paging methods slice it.
     */
    private List<Tx> transactions;
    /**
     * Main-thread handler, created only when an activity is attached; while it is null the page
     * labels are not updated from bindTransactionUi.
     */
    private Handler uiExecutor = null;

    /**
     * Orders by timestamp, oldest first; filterTransactions reverses it.
     */
    private final Comparator<Tx> createdAtComparator = Comparator.comparing(
            Tx::getTimeStamp);

    public EthTransactionFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = FragmentRecentTransactionBinding.inflate(inflater, container, false);
        // A freshly inflated binding has no listeners, so the guard is reset before wireUpPagers
        // runs.
        wired = false;
        View root = binding.getRoot();

        parent = (BaseActivity) getActivity();
        if ( parent == null )
            Log.w(TAG, "This view fragment has no parent activity.");
        else
            uiExecutor = new Handler(getActivity().getMainLooper());

        ViewModelFactory viewModelFactory = Injection.provideViewModelFactory(parent.getApplicationContext(), TransactionViewModel.class);
        // Owned by this fragment, so the provider hands back the same TransactionViewModel for as
        // long as the fragment lives.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(TransactionViewModel.class);

        wireUpPagers();

        LinearLayoutManager lly = new LinearLayoutManager(parent.getApplicationContext());
        previousTransactionHistoryRv = root.findViewById(R.id.previousTransactionHistoryRv);
        previousTransactionHistoryRv.setHasFixedSize(true);
        previousTransactionHistoryRv.setNestedScrollingEnabled(false);
        previousTransactionHistoryRv.setLayoutManager(lly);
        previousTransactionHistoryRv.setItemAnimator(new DefaultItemAnimator());
        // The fragment keeps its adapter when only the view is rebuilt, so the new RecyclerView
        // shows the old rows without waiting for the next emission.
        if (erc20TransactionHistoryAdapter != null)
            previousTransactionHistoryRv.setAdapter(erc20TransactionHistoryAdapter);

        return root;
    }

    private PreviousERC20TransactionHistoryAdapter erc20TransactionHistoryAdapter;
    private RecyclerView previousTransactionHistoryRv;

    /**
     * Runs on the main thread for each emitted list. With 45 matching transactions there are 3
     * pages and the label reads page 1 of 3; with 20 or fewer the labels are left as they are.
     */
    private void bindTransactionUi(List<Tx> unfilteredTransactions) {
        List<Tx> trxs = filterTransactions(unfilteredTransactions, BaseActivity.contactWallet);

        Log.d(TAG, String.format("Binding transaction UI with %s; size = %d", trxs, trxs.size()));

        totalTransactions = trxs.size();
        transactions = trxs;
        if (totalTransactions > PAGE_SIZE) {
            if ( uiExecutor != null ) {
                uiExecutor.post(() -> {
                    int totalPagesCount = getTotalPages();
                    binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), page, totalPagesCount));
                    binding.lblNextPage.setVisibility(View.VISIBLE);
                    if (page > 1) binding.lblPreviousPage.setVisibility(View.VISIBLE);
                    binding.lblPageCount.setVisibility(View.VISIBLE);
                });
            }
        }
        if (erc20TransactionHistoryAdapter == null) {
            // page is still 1 on the first emission, so the adapter starts with the first
            // PAGE_SIZE rows, or the whole list when it is shorter.
            erc20TransactionHistoryAdapter = new PreviousERC20TransactionHistoryAdapter(parent,
                    totalTransactions > PAGE_SIZE ? trxs.subList(0, PAGE_SIZE) : trxs, "ETH");
            previousTransactionHistoryRv.setAdapter(erc20TransactionHistoryAdapter);
        } else erc20TransactionHistoryAdapter.refresh(trxs.subList(
                Math.min(PAGE_SIZE * (page - 1), totalTransactions), Math.min(PAGE_SIZE * page, totalTransactions)));
    }

    // Keeps only transactions exchanged with the selected wallet, newest first.
    private List<Tx> filterTransactions(List<Tx> x, String selectedWallet) {
        // With no wallet selected, the incoming list is sorted in place and returned whole.
        if ( selectedWallet == null ) {
            x.sort(Collections.reverseOrder(createdAtComparator));
            return x;
        }
        List<Tx> trxs = new ArrayList<>();
        for(Tx t : x) {
            // Received transactions stay when they came from the selected wallet, sent ones when
            // they went to it; addresses are compared as exact strings.
            boolean userIsRecipient = t.getTransactionTo().equals(BaseApplication.getCredentials().getAddress());
            if ( userIsRecipient && !t.getTransactionFrom().equals(selectedWallet) ) continue;
            else if (!userIsRecipient && !t.getTransactionTo().equals(selectedWallet) ) continue;
            trxs.add(t);
        }
        trxs.sort(Collections.reverseOrder(createdAtComparator));
        return trxs;
    }

    private void wireUpPagers() {
        // This keeps listeners from being attached twice to the same binding.
        if ( wired ) return;

        // After a move, the count label is rewritten, next hides on the last page and previous
        // shows once past page 1; a click that cannot move hides next.
        binding.lblNextPage.setOnClickListener(view -> {
            boolean pageChanged = pageForward();
            if ( pageChanged ) {
                int totalPagesCount = getTotalPages();
                binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), page, totalPagesCount));
                if ( page == totalPagesCount ) binding.lblNextPage.setVisibility(View.INVISIBLE);
                if ( page > 1 ) binding.lblPreviousPage.setVisibility(View.VISIBLE);
            } else binding.lblNextPage.setVisibility(View.INVISIBLE);
        });

        // Previous hides on reaching page 1, and next shows again while pages remain after this
        // one.
        binding.lblPreviousPage.setOnClickListener(view -> {
            boolean pageChanged = pageBack();
            if ( pageChanged ) {
                int totalPagesCount = getTotalPages();
                binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), page, totalPagesCount));
                if ( page == 1 ) binding.lblPreviousPage.setVisibility(View.INVISIBLE);
                if ( page < totalPagesCount ) binding.lblNextPage.setVisibility(View.VISIBLE);
            } else binding.lblPreviousPage.setVisibility(View.INVISIBLE);
        });

        wired = true;
    }

    /**
     * Advances one page if there is one and refreshes the adapter with its slice, or returns false
     * on the last page. The last page ends at totalTransactions: with 45 rows page 3 shows rows 40
     * to 44.
     */
    private boolean pageForward() {
        int totalPagesCount = getTotalPages();
        if ( (page + 1) > totalPagesCount ) return false;
        page += 1;

        if ( page == 1 ) erc20TransactionHistoryAdapter.refresh(transactions.subList(0, PAGE_SIZE));
        else if ( page == totalPagesCount )
            erc20TransactionHistoryAdapter.refresh(transactions.subList(PAGE_SIZE * (page - 1), totalTransactions));
        else erc20TransactionHistoryAdapter.refresh(
                transactions.subList(PAGE_SIZE * (page - 1), PAGE_SIZE * page));
        return true;
    }

    /**
     * Steps back one page or returns false on page 1; the target page is always full, so its slice
     * ends at PAGE_SIZE * page.
     */
    private boolean pageBack() {
        if ( page <= 1 ) return false;
        page -= 1;

        if ( page == 1 ) erc20TransactionHistoryAdapter.refresh(transactions.subList(0, PAGE_SIZE));
        else erc20TransactionHistoryAdapter.refresh(
                transactions.subList(PAGE_SIZE * (page - 1), PAGE_SIZE * page));

        return true;
    }

    private int getTotalPages() {
        // Rounds up: 45 rows make 3 pages, 40 make 2, none make 0.
        return (int) Math.ceil( ( (float) totalTransactions) / ( (float) PAGE_SIZE) );
    }

    /**
     * Subscribes to the view model's ether transaction stream for the address from the app's
     * ERC20Token credentials. Loading runs on the io scheduler and each list is bound on the main
     * thread; errors are only logged.
     */
    public void setup() {
        if (parent == null) parent = (ShopActivity) getActivity();

        // Subscribing happens only on the first call to setup, or again from onStart.
        if ( !watcherConfigured ) {
            ERC20Token internalERC20Token = new ERC20Token();
            Credentials credentials = internalERC20Token.getCredentials(getContext());
            disposable.add(viewModel.loadAllEthTransactions(credentials.getAddress())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindTransactionUi,
                        e -> Log.e(TAG, "Error retrieving transactions list from database.", e)));
            watcherConfigured = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear leaves the container reusable, so its size drops to 0 and onStart knows to
        // subscribe again.
        disposable.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A subscription dropped in onStop is made again when the fragment starts.
        if ( watcherConfigured && disposable.size() == 0 ) {
            // Reset so setup gets past its guard and subscribes again.
            watcherConfigured = false;
            setup();
        }
    }

    @Override
    public void refresh() { super.refresh(); }
}
