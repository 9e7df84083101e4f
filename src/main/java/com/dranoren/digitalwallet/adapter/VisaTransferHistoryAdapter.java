/*
 * Groups card transfers by the local calendar day they were created and shows one row per day,
 * newest first, each holding a nested list drawn by VisaTransferAdapter. splitVisaTransfers builds
 * a map from a formatted date label to that day's transfers, plus the ordered list of labels. The
 * constructor and refresh run it before any binding; refresh then redraws every row. Rows look up
 * their transfers by label string, so both sides must format dates the same way.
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
import com.dranoren.digitalwallet.db.VisaTransfer;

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

public class VisaTransferHistoryAdapter extends RecyclerView.Adapter<VisaTransferHistoryAdapter.ViewHolder> {

    private final Context context;
    private List<VisaTransfer> transfers;
    /**
     * Keys are LONG-style localized date labels, the same strings held in dates, so every entry in
     * dates has a group here.
     */
    private Map<String, List<VisaTransfer>> visaTransfersByDate;
    private List<String> dates;
    private final String TAG = VisaTransferHistoryAdapter.class.getSimpleName();
    /**
     * Compares by epoch day and reverses, so the most recent day sorts first.
     */
    private final Comparator<LocalDate> localDateComparator = Comparator.comparing(LocalDate::toEpochDay).reversed();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final RecyclerView transactionsRv;
        private final TextView lblDate;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            transactionsRv = itemView.findViewById(R.id.transactionsRv);
            lblDate = itemView.findViewById(R.id.lblDate);
        }
    }

    public VisaTransferHistoryAdapter(Context context, List<VisaTransfer> transfers) {
        this.context = context;
        this.transfers = transfers;
        splitVisaTransfers();
    }

    /**
     * Replaces the whole list and regroups it before notifyDataSetChanged, so each date row
     * rebinds with a fresh nested adapter.
     */
    public void refresh(List<VisaTransfer> newList) {
        Log.d(TAG, "Refreshing VisaTransfers with new list: " + newList);

        this.transfers = newList;
        splitVisaTransfers();

        notifyDataSetChanged();
    }

    private void splitVisaTransfers() {
        // Built anew on each call so groups from an earlier list don't linger after a refresh.
        visaTransfersByDate = new HashMap<>();
        List<LocalDate> localDateList;
        Set<LocalDate> localDateHashSet = new HashSet<>();

        //sort through all the VisaTransfers, map them according to the date of their creation
        //as well as keep track of all the unique dates we have in our transaction history so
        //we can show the dates in the proper order in our RecyclerView.
        for (VisaTransfer transaction : transfers) {
            // The set drops repeated days, leaving one entry per distinct creation date for
            // ordering.
            localDateHashSet.add(transaction.getCreatedAtLocal().toLocalDate());

            //create a date stamp for this VisaTransfer's date
            String date = transaction.getCreatedAtLocal().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG));

            Log.d(TAG, "VisaTransfer date extracted to local as " + date);

            //Check if a VisaTransfer entry for that date exists. If there is no entry for that
            //date, we need to create one.
            List<VisaTransfer> tmpList = visaTransfersByDate.getOrDefault(date, null);
            if (tmpList == null) {
                tmpList = new ArrayList<>();
                visaTransfersByDate.put(date, tmpList);
            }
            tmpList.add(transaction);
        }

        // HashSet order is arbitrary, so the days are sorted here. For example, transfers on epoch
        // days 19000, 18998 and 19000 yield the ordered days [19000, 18998].
        localDateList = Stream.of(localDateHashSet.toArray(new LocalDate[0]))
                .sorted(localDateComparator)
                .collect(Collectors.toList());

        // Uses the same LONG localized formatter as the map keys, so each label finds its group in
        // onBindViewHolder.
        dates = localDateList.stream()
                .map(date -> date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)))
                .collect(Collectors.toList());

        Log.d(TAG, String.format("Found %s unique dates in the VisaTransfer list.", dates));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.previous_transaction_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position indexes the ordered labels, and each label then fetches that day's
        // transfers from the map.
        String date = dates.get(position);
        List<VisaTransfer> transactions = visaTransfersByDate.get(date);

        holder.lblDate.setText(date);

        // A new layout manager and adapter are attached on every bind, so a recycled row never
        // keeps the previous day's transfers.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        holder.transactionsRv.setHasFixedSize(true);
        // Disabling nested scrolling leaves scrolling to the outer list, so the inner list does
        // not scroll on its own inside a row.
        holder.transactionsRv.setNestedScrollingEnabled(false);
        holder.transactionsRv.setLayoutManager(layoutManager);
        holder.transactionsRv.setItemAnimator(new DefaultItemAnimator());

        VisaTransferAdapter transferHistoryAdapter = new VisaTransferAdapter(context, transactions);

        holder.transactionsRv.setAdapter(transferHistoryAdapter);
    }

    @Override
    public int getItemCount() {
        // One row per distinct date, not per transfer. An empty transfer list gives zero rows.
        return dates.size();
    }
}
