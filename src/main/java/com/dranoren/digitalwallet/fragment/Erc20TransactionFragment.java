/*
 * Shows the wallet's transactions for one ERC-20 token as a paged list of twenty rows. setup
 * subscribes to the view model's transaction stream for the wallet address and token symbol. Each
 * emission goes to bindTransactionUi, which filters and sorts the list, stores it in transactions
 * and totalTransactions, and either creates the adapter or refreshes it with the current page. The
 * next and previous labels call pageForward and pageBack, which move page and pass the adapter the
 * matching slice. setup needs the viewModel that onCreateView creates, and onStop drops the
 * subscription that onStart renews.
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

import jfyg.data.ERC20Token;

import org.web3j.crypto.Credentials;

public class Erc20TransactionFragment extends BaseFragment {

    private final static String TAG = "Erc20TransactionFragment";
    private BaseActivity parent;
    private TransactionViewModel viewModel;
    /**
     * Holds the database subscription; onStop clears it and onStart checks its size to tell
     * whether to subscribe again.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Set once setup has subscribed, so later calls to setup do nothing; onStart resets it to
     * force a new subscription.
     */
    private boolean watcherConfigured = false;
    /**
     * Set by wireUpPagers after it attaches the click listeners, so later calls return at once.
     */
    private boolean wired = false;

    /**
     * Size of the filtered list last bound; getTotalPages and the end of each slice are derived
     * from it.
     */
    private int totalTransactions = 0;
    private static final int PAGE_SIZE = 20;
    /**
     * One-based number of the page on screen.
     */
    private int page = 1;
    private FragmentRecentTransactionBinding binding;
    /**
     * Filtered, newest-first list from the last emission; the paging methods slice it.
     */
    private List<ERC20Token> transactions;
    /**
     * Main-thread handler, created only when an activity is attached; while it is null
     * bindTransactionUi does not touch the page labels.
     */
    private Handler uiExecutor = null;
    /**
     * Used until setup passes the token's values; both are handed to the adapter on creation, and
     * the symbol on every refresh.
     */
    private String tokenSymbol = "CLEAR", tokenAssetCode = "CLEAR Token";

    /**
     * Orders by timestamp, oldest first; filterTransactions reverses it to put the newest first.
     */
    private final Comparator<ERC20Token> createdAtComparator = Comparator.comparing(
            ERC20Token::getTimeStamp);

    public Erc20TransactionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = FragmentRecentTransactionBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        parent = (BaseActivity) getActivity();
        if ( parent == null )
            Log.w(TAG, "This view fragment has no parent activity.");
        else
            uiExecutor = new Handler(getActivity().getMainLooper());

        ViewModelFactory viewModelFactory = Injection.provideViewModelFactory(parent.getApplicationContext(), TransactionViewModel.class);
        // Passing this fragment as owner gives it its own TransactionViewModel, which the provider
        // returns again for the rest of the fragment's life.
        viewModel = new ViewModelProvider(this, viewModelFactory).get(TransactionViewModel.class);

        // The listeners read page and transactions; before the first emission totalTransactions is
        // 0, so getTotalPages is 0 and a click does not change the page.
        wireUpPagers();

        LinearLayoutManager lly = new LinearLayoutManager(parent.getApplicationContext());
        previousTransactionHistoryRv = root.findViewById(R.id.previousTransactionHistoryRv);
        previousTransactionHistoryRv.setHasFixedSize(true);
        previousTransactionHistoryRv.setNestedScrollingEnabled(false);
        previousTransactionHistoryRv.setLayoutManager(lly);
        previousTransactionHistoryRv.setItemAnimator(new DefaultItemAnimator());

        return root;
    }

    private PreviousERC20TransactionHistoryAdapter erc20TransactionHistoryAdapter;
    private RecyclerView previousTransactionHistoryRv;

    /**
     * Runs on the main thread for each list the view model emits. With 45 matching transactions
     * there are 3 pages and the label reads page 1 of 3 on the first load. The first emission
     * creates the adapter; later ones keep the current page, clamped to the new page count, and
     * refresh the adapter with that slice.
     */
    private void bindTransactionUi(List<ERC20Token> unfilteredTransactions) {
        List<ERC20Token> trxs = filterTransactions(unfilteredTransactions, BaseActivity.contactWallet);
        Log.d(TAG, String.format("Binding transaction UI with %s; size = %d", trxs, trxs.size()));
        totalTransactions = trxs.size();
        transactions = trxs;
        // With 20 rows or fewer there is a single page and this method leaves the labels as they
        // are.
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
            erc20TransactionHistoryAdapter = new PreviousERC20TransactionHistoryAdapter(parent, totalTransactions > PAGE_SIZE ? trxs.subList(0, PAGE_SIZE) : trxs,
                tokenAssetCode, tokenSymbol);
            previousTransactionHistoryRv.setAdapter(erc20TransactionHistoryAdapter);
        } else {
            // Keeps page between 1 and the page count: page 3 becomes 2 when the list drops to 30
            // rows, and an empty list (0 pages) still leaves page at 1.
            page = Math.max(1, Math.min(page, getTotalPages()));
            // Start of the page's slice, with its end capped at totalTransactions: page 2 of 30
            // rows shows rows 20 to 29, and an empty list gives subList(0, 0).
            int from = PAGE_SIZE * (page - 1);
            erc20TransactionHistoryAdapter.refresh(trxs.subList(from, Math.min(from + PAGE_SIZE, totalTransactions)), tokenSymbol);
        }
    }

    // Keeps only transactions exchanged with the selected wallet, newest first.
    private List<ERC20Token> filterTransactions(List<ERC20Token> x, String selectedWallet) {
        // With no wallet selected, the incoming list is sorted in place and returned whole.
        if ( selectedWallet == null ) {
            x.sort(Collections.reverseOrder(createdAtComparator));
            return x;
        }
        List<ERC20Token> trxs = new ArrayList<>();
        for(ERC20Token t : x) {
            // The user's address comes from BaseApplication's credentials and is compared as an
            // exact string; received transactions stay when they came from the selected wallet,
            // sent ones when they went to it.
            boolean userIsRecipient = t.getTransactionTo().equals(BaseApplication.getCredentials().getAddress());
            if ( userIsRecipient && !t.getTransactionFrom().equals(selectedWallet) ) continue;
            else if (!userIsRecipient && !t.getTransactionTo().equals(selectedWallet) ) continue;
            trxs.add(t);
        }
        trxs.sort(Collections.reverseOrder(createdAtComparator));
        return trxs;
    }

    private void wireUpPagers() {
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

        // Mirrors the next listener: previous hides on page 1 and next shows again while pages
        // remain after this one.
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
     * Advances one page if there is one, refreshes the adapter with its slice and returns true, or
     * returns false on the last page. The last page ends at totalTransactions, so with 45 rows
     * page 3 shows rows 40 to 44, while middle pages are full 20-row slices.
     */
    private boolean pageForward() {
        int totalPagesCount = getTotalPages();
        if ( (page + 1) > totalPagesCount ) return false;
        page += 1;

        if ( page == 1 )
            erc20TransactionHistoryAdapter.refresh(transactions.subList(0, PAGE_SIZE), tokenSymbol);
        else if ( page == totalPagesCount ) {
            erc20TransactionHistoryAdapter.refresh(transactions.subList(PAGE_SIZE * (page - 1), totalTransactions), tokenSymbol);
        } else erc20TransactionHistoryAdapter.refresh(
                transactions.subList(PAGE_SIZE * (page - 1), PAGE_SIZE * page), tokenSymbol);
        return true;
    }

    /**
     * Steps back one page and returns true, or returns false on page 1. The target page always
     * lies before a later page, so it is full and its slice ends at PAGE_SIZE * page.
     */
    private boolean pageBack() {
        if ( page <= 1 ) return false;
        page -= 1;

        if ( page == 1 ) erc20TransactionHistoryAdapter.refresh(transactions.subList(0, PAGE_SIZE), tokenSymbol);
        else erc20TransactionHistoryAdapter.refresh(
                transactions.subList(PAGE_SIZE * (page - 1), PAGE_SIZE * page), tokenSymbol);

        return true;
    }

    private int getTotalPages() {
        // Rounds up: 45 rows give 2.25, so 3 pages; 40 give exactly 2; 0 give 0.
        return (int) Math.ceil( ( (float) totalTransactions) / ( (float) PAGE_SIZE) );
    }

    /**
     * Stores the token's symbol and asset code, then subscribes once to the view model's ERC-20
     * transaction stream for the wallet address and symbol. Loading runs on the io scheduler and
     * each list reaches bindTransactionUi on the main thread; errors are only logged.
     */
    public void setup(String tokenSymbol, String tokenAssetCode) {
        if (parent == null) parent = (ShopActivity) getActivity();

        this.tokenSymbol = tokenSymbol;
        this.tokenAssetCode = tokenAssetCode;

        if ( !watcherConfigured ) {
            com.dranoren.digitalwallet.crypto.ERC20Token internalERC20Token = new com.dranoren.digitalwallet.crypto.ERC20Token();
            // The address used for loading comes from the app's own ERC20Token class, while
            // filterTransactions reads it from BaseApplication.
            Credentials credentials = internalERC20Token.getCredentials(getContext());
            disposable.add(viewModel.loadAllErc20Transactions(credentials.getAddress(), tokenSymbol)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::bindTransactionUi,
                        e -> Log.e(TAG, "Error retrieving transactions list from database.", e)));
            watcherConfigured = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A subscription dropped in onStop is made again when the fragment starts.
        if ( watcherConfigured && disposable.size() == 0 ) {
            // Cleared so setup gets past its guard and subscribes again with the stored symbol and
            // asset code.
            watcherConfigured = false;
            setup(tokenSymbol, tokenAssetCode);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // clear disposes the current subscription but leaves the container usable, so onStart can
        // add a new one and find its size back at 0 after a stop.
        disposable.clear();
    }

    @Override
    public void refresh() {
        super.refresh();
    }
}
