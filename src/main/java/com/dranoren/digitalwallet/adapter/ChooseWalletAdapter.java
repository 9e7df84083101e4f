/*
 * Lists the cached wallets as radio rows and tracks one chosen wallet, reporting each choice to
 * the owning UpdateRewardsPkActivity through onWalletSelected. The constructor copies the cache's
 * wallet set into a list once, so row order follows that set's iteration order and later cache
 * changes are not seen. The selection lives in one field that both binding and the row click
 * listener write. Binding derives every row's ticked state from that field, and a click calls
 * notifyDataSetChanged so all rows are derived again.
 */
package com.dranoren.digitalwallet.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.UpdateRewardsPkActivity;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChooseWalletAdapter extends RecyclerView.Adapter<ChooseWalletAdapter.ViewHolder> {
    private final String TAG = ChooseWalletAdapter.class.getSimpleName();
    /**
     * Activity that receives onWalletSelected, both when a default wallet is selected during
     * binding and when the user clicks a row.
     */
    private final UpdateRewardsPkActivity context;
    private List<Wallet> wallets = new ArrayList<>();
    /**
     * Stays null until a default wallet's row is bound or a row is clicked, so getSelectedWallet
     * returns null before either happens.
     */
    private Wallet selectedWallet = null;

    public ChooseWalletAdapter(UpdateRewardsPkActivity context) {
        this.context = context;
        Set<Wallet> wallets = WalletCache.getInstance(context).getWallets();
        // A null set from the cache leaves the list empty, so getItemCount returns 0 and nothing
        // is bound.
        if(wallets != null){
            this.wallets.addAll(wallets);
        }
    }

    public Wallet getSelectedWallet() {
        return selectedWallet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wallet_item_radio, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // A wallet marked default becomes the selection when its row is first bound, unless the
        // user has picked one; after that a row is ticked only if it holds the selection.
        if(wallets != null && wallets.size() > 0){
            Wallet wallet = wallets.get(position);
            viewHolder.nameTv.setText(wallet.getName());
            // Before a selection exists, the default flag decides the tick; afterwards equals
            // against the selection decides it, so only the chosen wallet's row is ticked.
            viewHolder.checkbox.setChecked(selectedWallet == null ? wallet.isDefault() : wallet.equals(selectedWallet));
            if(wallet.isDefault() && selectedWallet == null){
                selectedWallet = wallet;
                context.onWalletSelected(wallet);
            }
        }
    }

    @Override
    public int getItemCount() {
        return wallets.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private CompoundButton checkbox;
        private TextView nameTv;

        public ViewHolder(View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.radio);
            nameTv = itemView.findViewById(R.id.nameTv);
            ConstraintLayout layoutWalletItem = itemView.findViewById(R.id.layoutWalletItem);
            // Clicking anywhere on the row ticks this row's button; the other rows are rebound, so
            // the one ticked before is unticked.
            layoutWalletItem.setOnClickListener(view -> {
                checkbox.setChecked(true);
                // getAdapterPosition gives the clicked row's current position, which indexes the
                // wallets list.
                selectedWallet = wallets.get(getAdapterPosition());
                context.onWalletSelected(selectedWallet);
                notifyDataSetChanged();

            });
        }
    }
}
