/*
 * Groups stored wallet transactions by the local calendar day of their creation time and shows one
 * row per day, newest first, with each row holding a nested list of that day's transactions.
 * splitTransactions builds the day-to-list map and the sorted day strings, and it must run before
 * binding; the constructor and refresh call it first, and refresh then redraws every row. The
 * wallet name and account id are only passed through to each row's inner TransactionsAdapter.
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
import com.dranoren.digitalwallet.db.Transaction;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PreviousTransactionHistoryAdapter extends RecyclerView.Adapter<PreviousTransactionHistoryAdapter.ViewHolder> {
    private final String TAG = PreviousTransactionHistoryAdapter.class.getSimpleName();
    private final Context context;
    private final String walletName, walletAccountId;
    private List<Transaction> transactions;
    /**
     * Keys are days in the locale's long date style and match the entries of dates one to one.
     */
    private Map<String, List<Transaction>> transactionsByDate;
    /**
     * Reversed epoch-day order puts later days first, e.g. epoch day 19001 before 19000.
     */
    private final Comparator<LocalDate> localDateComparator = Comparator.comparing(LocalDate::toEpochDay).reversed();
    private List<String> dates;
    private String filterWallet;

    public PreviousTransactionHistoryAdapter(Context context, String walletName, String walletAccountId, List<Transaction> transactions, String filterWallet) {
        this.context = context;
        this.walletName = walletName;
        this.walletAccountId = walletAccountId;
        this.transactions = transactions;
        this.filterWallet = filterWallet;
        splitTransactions();
    }

    public void refresh(List<Transaction> transactions) {
        Log.d(TAG, "Refreshing transactions with new list: " + transactions);
        this.transactions = transactions;
        splitTransactions();
        notifyDataSetChanged();
    }

    private void splitTransactions() {
        transactionsByDate = new HashMap<>();
        final Set<LocalDate> dates = new HashSet<>();

        for (Transaction transaction : this.transactions) {
            // Transactions whose toAsset returns null are skipped entirely, so they add no day and
            // appear in no row; a list made only of such transactions yields zero rows.
            if (transaction.toAsset() == null) {
                continue;
            }

            // The day comes from getCreatedAtLocal, so grouping follows whatever local time that
            // method returns.
            dates.add(transaction.getCreatedAtLocal().toLocalDate());

            String strDate = transaction.getCreatedAtLocal().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));
            Log.d(TAG, "Transaction date extracted to local as " + strDate);

            // The first transaction on a day creates its list and later ones append to it, keeping
            // input order within a day.
            List<Transaction> dateTransactions = transactionsByDate.getOrDefault(strDate, null);
            if (dateTransactions == null) {
                dateTransactions = new ArrayList<>();
                transactionsByDate.put(strDate, dateTransactions);
            }

            dateTransactions.add(transaction);
        }

        // Sorting the distinct LocalDate values before formatting keeps chronological order, which
        // sorting the locale's strings would not guarantee.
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
        // The position picks a day string, which then looks up that day's transactions in the map.
        String strDate = this.dates.get(position);
        List<Transaction> txsByDate = this.transactionsByDate.get(strDate);
        viewHolder.lblDate.setText(strDate);

        // A fresh layout manager and TransactionsAdapter are built on every bind, so a recycled
        // row shows only the newly bound day; nested scrolling is off so the outer list does the
        // scrolling.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        viewHolder.transactionsRv.setHasFixedSize(true);
        viewHolder.transactionsRv.setNestedScrollingEnabled(false);
        viewHolder.transactionsRv.setLayoutManager(layoutManager);
        viewHolder.transactionsRv.setItemAnimator(new DefaultItemAnimator());

        TransactionsAdapter transactionsAdapter = new TransactionsAdapter(context, this.walletName, this.walletAccountId, txsByDate);
        viewHolder.transactionsRv.setAdapter(transactionsAdapter);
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
