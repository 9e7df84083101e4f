/*
 * Shows label and value pairs as rows and turns a tap on a row into the action its LabelValueModel
 * names: copy to the clipboard, open a link, compose an email, open the dialer, or run a web
 * search. Binding stores the row's model in its holder, and the click listener, set once in the
 * holder's constructor, reads that field. A recycled holder therefore acts on whichever model was
 * bound to it last. Every action except copy posts startActivity to a Handler on the context's
 * main looper, so the activity is launched from the main thread.
 */
package com.dranoren.digitalwallet.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.model.LabelValueModel;

import java.util.List;

public class LabelValueAdapter extends RecyclerView.Adapter<LabelValueAdapter.ViewHolder> {
    private final String TAG = "TransactionAdapter";
    private final Context context;
    private List<LabelValueModel> detailsList;

    public LabelValueAdapter(Context context, List<LabelValueModel> transactionDetailDtoList) {
        this.context = context;
        this.detailsList = transactionDetailDtoList;
        Log.d(TAG, "Transaction detail initialized with " + transactionDetailDtoList);
    }

    /**
     * Swaps in the new list reference rather than copying it and redraws every row, so the
     * caller's list becomes the adapter's data.
     */
    public void refresh(List<LabelValueModel> transactionDetailDtos) {
        this.detailsList = transactionDetailDtos;
        notifyDataSetChanged();
        Log.d(TAG, "Transaction detail refreshed with " + transactionDetailDtos);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transaction_row, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // A position past the end of the list leaves the row's views and stored model untouched.
        if (detailsList != null && detailsList.size() > position) {
            LabelValueModel model = detailsList.get(position);
            viewHolder.lblLabel.setText(model.getLabel());
            viewHolder.lblValue.setText(model.getValue());
            viewHolder.model = model;
        }
    }

    @Override
    public int getItemCount() {
        return detailsList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblLabel;
        private final TextView lblValue;
        LabelValueModel model;

        public ViewHolder(View itemView) {
            super(itemView);

            lblLabel = itemView.findViewById(R.id.lblLabel);
            lblValue = itemView.findViewById(R.id.lblValue);

            itemView.setOnClickListener(bill -> {
                // An action that matches no case falls through the switch, and the tap does
                // nothing.
                switch (this.model.getAction()) {
                    case copy:
                        copyToClipboard(this.model);
                        break;
                    case visit:
                        visitUrl(this.model);
                        break;
                    case email:
                        sendEmail(this.model);
                        break;
                    case call:
                        callNumber(this.model);
                        break;
                    case search:
                        internetSearch(this.model);
                        break;
                }
            });
        }
    }

    private void copyToClipboard(LabelValueModel model) {
        // When the system returns no clipboard service, nothing is copied and the failure toast is
        // shown instead.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The label becomes the clip's description and the value becomes the copied text.
            ClipData clip = ClipData.newPlainText(model.getLabel(), model.getValue());
            clipboard.setPrimaryClip(clip);
            BaseApplication.getInstance().threadSafeToast(context.getString(R.string.copiedToClipboard));
        } else {
            BaseApplication.getInstance().threadSafeToast(context.getString(R.string.copiedToClipboardFailed));
        }
    }

    private void visitUrl(LabelValueModel model) {
        new Handler(context.getMainLooper()).post(() -> {
            Intent builder = new Intent(
                    Intent.ACTION_VIEW,
                    model.getUri()
            );
            context.startActivity(builder);
        });
    }

    private void sendEmail(LabelValueModel model) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The bare mailto: data with ACTION_SENDTO limits the handlers to email apps; the address
        // travels in EXTRA_EMAIL, and the subject fills the format string with the model's extra.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{model.getValue()});
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.assetDetailsEmailSubject), model.getExtra()));

        // resolveActivity returns null when no installed app handles the intent; the method then
        // does nothing, which keeps startActivity from throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            new Handler(context.getMainLooper()).post(() -> {
                context.startActivity(intent);
            });
        }
    }

    private void callNumber(LabelValueModel model) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still has to
        // place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts(
                "tel", model.getValue(), null));
        new Handler(context.getMainLooper()).post(() -> {
            context.startActivity(intent);
        });
    }

    private void internetSearch(LabelValueModel model) {
        // The extra is a comma-separated list of terms that are joined with plus signs to form the
        // query, e.g. "Ether,price" becomes q=Ether+price.
        String[] parts = model.getExtra().split(",");
        String query = String.join("+", parts);
        String link = String.format("https://duckduckgo.com/?q=%s", query);
        Uri uri = Uri.parse(link);
        new Handler(context.getMainLooper()).post(() -> {
            Intent builder = new Intent(
                    Intent.ACTION_VIEW,
                    uri
            );
            context.startActivity(builder);
        });
    }
}
