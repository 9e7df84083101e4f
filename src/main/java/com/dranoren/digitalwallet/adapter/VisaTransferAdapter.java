/*
 * Renders card transfers in the shared transaction row layout, labelling each one as a card
 * transfer to the card name. onBindViewHolder chooses the icon and the amount text from the
 * transfer's status and stores its accounting ID in the holder. Tapping a row opens
 * VisaTransactionActivity for that ID.
 */
package com.dranoren.digitalwallet.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.VisaTransactionActivity;
import com.dranoren.digitalwallet.db.VisaTransfer;

import java.util.List;

public class VisaTransferAdapter extends RecyclerView.Adapter<VisaTransferAdapter.ViewHolder> {
    private final List<VisaTransfer> transactions;
    private final Context context;
    private final String TAG = VisaTransferAdapter.class.getSimpleName();

    public VisaTransferAdapter(Context context, List<VisaTransfer> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transaction_history_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VisaTransfer transfer = transactions.get(position);
        holder.lblTransactionType.setText(R.string.visaTransfer);
        holder.lblAccountId.setText(R.string.walletClearCardName);

        // Failed, canceled, expired and undefined statuses show the error icon with the status
        // name. Pending and review-required show a refresh icon. Any other status counts as
        // completed and shows the formatted amount. Status text comes from Enum.name(), so it
        // appears exactly as the constant, e.g. "ReviewRequired".
        switch (transfer.getStatus()) {
            case Failed:
            case Canceled:
            case Expired:
            case Undefined:
                //show error
                holder.imgTransactionType.setImageResource(R.drawable.ic_error);
                holder.lblAmount.setText(transfer.getStatus().name());
                // Only this case tints the icon. SRC_IN keeps the drawable's shape and paints it
                // solid white.
                holder.imgTransactionType.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                break;
            case Pending:
            case ReviewRequired:
                holder.imgTransactionType.setImageResource(R.drawable.ic_refresh);
                holder.lblAmount.setText(transfer.getStatus().name());
                break;
            default:
                //this transfer completed successfully, show it.
                holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_receive);
                holder.lblAmount.setText(transfer.getFormattedAmount());
                break;
        }

        //we track the accounting ID so when the user taps on the list
        //item, we'll have this to lookup the details
        holder.accountingId = transfer.getAccountingId();
    }

    @Override
    public int getItemCount() {
        // The list must be non-null. VisaTransferHistoryAdapter passes the group stored for one
        // date key, which always holds at least one transfer.
        return transactions.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView lblTransactionType;
        private final TextView lblAccountId;
        private final TextView lblAmount;
        private final ImageView imgTransactionType;
        private String accountingId;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            lblTransactionType = itemView.findViewById(R.id.lblTransactionType);
            lblAccountId = itemView.findViewById(R.id.lblAccountId);
            lblAmount = itemView.findViewById(R.id.lblAmount);
            imgTransactionType = itemView.findViewById(R.id.imgTransactionType);

            // accountingId is read when tapped, so a recycled holder opens the transfer it was
            // most recently bound to.
            itemView.setOnClickListener(view -> {
                //Visa transaction clicked on, we need to show the transaction
                Log.d(TAG, "Clicked on transaction with " + accountingId);

                //show the transaction details activity
                Intent transactionIntent = VisaTransactionActivity.buildViewTransactionIntent(context, accountingId);
                context.startActivity(transactionIntent);
            });
        }
    }
}
