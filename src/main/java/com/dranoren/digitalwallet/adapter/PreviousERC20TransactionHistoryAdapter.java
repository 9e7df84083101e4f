/*
 * Groups on-chain transaction records by local calendar day and shows one row per day, newest day
 * first, with each row holding a nested list of that day's transactions. It works in one of two
 * modes, chosen by whether tokenSymbol is set: the Tx constructor leaves it null and the
 * ERC20Token constructor sets it. splitTransactions, onBindViewHolder and the two refresh methods
 * all branch on that field. splitTransactions must run before any binding, because it builds the
 * day-to-list map and the ordered dates list that getItemCount and onBindViewHolder read; the
 * constructors and refresh methods call it first.
 */
package com.dranoren.digitalwallet.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.R;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jfyg.data.ERC20Token;
import jfyg.data.Tx;

public class PreviousERC20TransactionHistoryAdapter extends RecyclerView.Adapter<PreviousERC20TransactionHistoryAdapter.ViewHolder> {
    private final String TAG = "PreviousTransactionHistoryAdapter";
    private final Context context;
    private final String assetCode;
    private List<Tx> transactions;
    /**
     * Keyed by the day formatted in the device locale's long date style, the same string stored in
     * dates, so each dates entry looks up its list directly.
     */
    private Map<String, List<Tx>> transactionsByDate;
    private Map<String, List<ERC20Token>> erc20TransactionsByDate;
    private String tokenSymbol;
    private List<ERC20Token> erc20Transactions;
    /**
     * Orders days by epoch day, reversed, so later days come first: epoch day 19001 sorts before
     * 19000.
     */
    private final Comparator<LocalDate> localDateComparator = Comparator.comparing(LocalDate::toEpochDay).reversed();
    /**
     * Formatted day strings in display order; its size is the row count.
     */
    private List<String> dates;

    public PreviousERC20TransactionHistoryAdapter(Context context, List<Tx> transactions, String assetCode) {
        this.context = context;
        this.transactions = transactions;
        this.assetCode = assetCode;
        splitTransactions();
    }

    public PreviousERC20TransactionHistoryAdapter(Context context, List<ERC20Token> transactions, String assetCode, String tokenSymbol) {
        this.context = context;
        this.erc20Transactions = transactions;
        this.assetCode = assetCode;
        this.tokenSymbol = tokenSymbol;
        splitTransactions();
    }

    public void refresh(List<Tx> transactions) {
        Log.d(TAG, "Refreshing transactions with new list: " + transactions);
        this.transactions = transactions;
        splitTransactions();
        notifyDataSetChanged();
    }

    /**
     * Setting tokenSymbol before splitTransactions sends the split and later binds down the ERC20
     * branch.
     */
    public void refresh(List<ERC20Token> transactions, String tokenSymbol) {
        Log.d(TAG, "Refreshing transactions with new list: " + transactions);
        this.tokenSymbol = tokenSymbol;
        this.erc20Transactions = transactions;
        splitTransactions();
        notifyDataSetChanged();
    }

    private void splitTransactions() {
        // A set, so each local day counts once however many transactions fall on it; sorting
        // LocalDate values rather than formatted strings keeps chronological order whatever text
        // the locale produces.
        final Set<LocalDate> dates = new HashSet<>();
        if (tokenSymbol != null) {
            erc20TransactionsByDate = new HashMap<>();

            for (ERC20Token transaction : this.erc20Transactions) {
                // The timestamp string is read as seconds since the epoch and moved into the
                // device's default time zone, so the day a transaction falls on depends on that
                // zone; a non-numeric timestamp makes Long.parseLong throw NumberFormatException.
                LocalDateTime createdAtUTC = LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(transaction.getTimeStamp())), TimeZone.getDefault().toZoneId());
                dates.add(createdAtUTC.toLocalDate());

                String strDate = createdAtUTC.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
                Log.d(TAG, "Transaction date extracted to local as " + strDate);

                // getOrDefault with null acts like get: the first transaction of a day creates
                // that day's list and later ones append to it, keeping input order within the day.
                // For example, three transactions on two days give two map entries of sizes 2 and
                // 1, and a dates list of size 2.
                List<ERC20Token> dateTransactions = erc20TransactionsByDate.getOrDefault(strDate, null);
                if (dateTransactions == null) {
                    dateTransactions = new ArrayList<>();
                    erc20TransactionsByDate.put(strDate, dateTransactions);
                }

                dateTransactions.add(transaction);
            }
        } else {
            transactionsByDate = new HashMap<>();

            for (Tx transaction : this.transactions) {
                LocalDateTime createdAtUTC = LocalDateTime.ofInstant(Instant.ofEpochSecond(Long.parseLong(transaction.getTimeStamp())), TimeZone.getDefault().toZoneId());
                dates.add(createdAtUTC.toLocalDate());

                String strDate = createdAtUTC.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
                Log.d(TAG, "Transaction date extracted to local as " + strDate);

                List<Tx> dateTransactions = transactionsByDate.getOrDefault(strDate, null);
                if (dateTransactions == null) {
                    dateTransactions = new ArrayList<>();
                    transactionsByDate.put(strDate, dateTransactions);
                }

                dateTransactions.add(transaction);
            }
        }

        // Each distinct LocalDate is formatted with the same localized long style used for the map
        // keys, so the sorted strings match those keys.
        this.dates = Stream.of(dates.toArray(new LocalDate[0]))
                .sorted(this.localDateComparator)
                .map(date -> date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)))
                .collect(Collectors.toList());
        Log.d(TAG, String.format("Found %s unique dates in the transaction list.", this.dates));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.previous_transaction_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The position indexes the sorted dates, and the formatted day fetches that day's
        // transactions from the map.
        String strDate = this.dates.get(position);
        if (tokenSymbol == null) {
            List<Tx> txsByDate = this.transactionsByDate.get(strDate);
            viewHolder.lblDate.setText(strDate);

            // Each bind builds a fresh layout manager and TransactionsAdapter for the nested list,
            // so a recycled row never keeps the previous day's inner adapter.
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            viewHolder.transactionsRv.setHasFixedSize(true);
            // With nested scrolling off, the outer list scrolls as a whole while the inner one
            // lays out its rows inline.
            viewHolder.transactionsRv.setNestedScrollingEnabled(false);
            viewHolder.transactionsRv.setLayoutManager(layoutManager);
            viewHolder.transactionsRv.setItemAnimator(new DefaultItemAnimator());

            TransactionsAdapter transactionsAdapter = new TransactionsAdapter(context, txsByDate, assetCode);
            viewHolder.transactionsRv.setAdapter(transactionsAdapter);
        } else {
            List<ERC20Token> txsByDate = this.erc20TransactionsByDate.get(strDate);
            viewHolder.lblDate.setText(strDate);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            viewHolder.transactionsRv.setHasFixedSize(true);
            viewHolder.transactionsRv.setNestedScrollingEnabled(false);
            viewHolder.transactionsRv.setLayoutManager(layoutManager);
            viewHolder.transactionsRv.setItemAnimator(new DefaultItemAnimator());

            // The ERC20 list goes to the TransactionsAdapter constructor that takes an extra
            // string argument, here "CLEAR".
            TransactionsAdapter transactionsAdapter = new TransactionsAdapter(context, txsByDate, assetCode, "CLEAR");
            viewHolder.transactionsRv.setAdapter(transactionsAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return dates.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblDate;
        private final RecyclerView transactionsRv;

        public ViewHolder(View itemView) {
            super(itemView);
            transactionsRv = itemView.findViewById(R.id.transactionsRv);
            lblDate = itemView.findViewById(R.id.lblDate);
        }
    }
}
