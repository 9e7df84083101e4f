/*
 * Binds wallet transaction rows into a RecyclerView from one of three sources, chosen by the
 * constructor: native wallet Transaction records, ERC-20 token transfers, or plain Ether Tx
 * records. Each row shows a direction, a counterparty and an amount or a failure label. A transfer
 * counts as a receive when its destination matches the wallet's own account ID or address;
 * otherwise it counts as a send. The counterparty is a contact name from Utils.contactWalletMap
 * when one is known, otherwise a shortened ID. The isXLM flag and which list is non-null decide
 * the branch onBindViewHolder takes and the size getItemCount reports. Only rows from the native
 * constructor react to taps, opening TransactionActivity with the hash stored in the holder.
 */
package com.dranoren.digitalwallet.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.TransactionActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.db.Transaction;
import com.dranoren.digitalwallet.helper.Utils;

import java.util.List;
import java.util.Locale;

import jfyg.data.ERC20Token;
import jfyg.data.Tx;

import org.web3j.utils.Convert;

public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.ViewHolder> {
    private final String TAG = TransactionsAdapter.class.getSimpleName();
    /**
     * Compared as strings against Tx.isError(): "0" alone sets the receive icon and "1" alone
     * shows the failure text. Any other value matches neither, so that row still prints an amount.
     */
    private final String TRANSACTION_SUCCESS = "0";
    private final String TRANSACTION_FAILED = "1";

    private final Context context;
    private final String walletName;
    private final String walletAccountId;
    /**
     * The wallet's own Ethereum address, read from stored credentials by the two non-native
     * constructors. Token and Ether rows compare each destination to it to tell receives from
     * sends. It stays null in native mode.
     */
    private String address;
    private final List<Transaction> transactions;
    private List<ERC20Token> erc20Transactions = null;
    private List<Tx> ethTransactions = null;
    private String assetCode = null;
    private String tokenSymbol = null;
    /**
     * True only for the native constructor. It picks the binding branch and also decides whether
     * ViewHolder attaches a click listener, so it must be final before the first holder is
     * created.
     */
    private boolean isXLM = true;

    /**
     * Native mode: walletAccountId decides each row's direction, and walletName is passed on to
     * the detail screen when a row is tapped.
     */
    public TransactionsAdapter(Context context, String walletName, String walletAccountId, List<Transaction> transactions) {
        this.context = context;
        this.walletName = walletName;
        this.walletAccountId = walletAccountId;
        this.transactions = transactions;
    }

    /**
     * Ether mode: amounts are converted from wei, and assetCode is only the label after the
     * number. tokenSymbol stays null, which is what routes binding to the Tx branch rather than
     * the token branch.
     */
    public TransactionsAdapter(Context context, List<Tx> transactions, String assetCode) {
        this.context = context;
        this.ethTransactions = transactions;
        this.assetCode = assetCode;
        this.walletAccountId = null;
        this.walletName = null;
        this.transactions = null;
        this.isXLM = false;
        // This is the app's own crypto.ERC20Token helper, not the jfyg data class of the same
        // simple name. It is built only to read the wallet's address from its credentials.
        com.dranoren.digitalwallet.crypto.ERC20Token token = new com.dranoren.digitalwallet.crypto.ERC20Token();
        this.address = token.getCredentials(context).getAddress();
    }

    /**
     * Token mode: rows bind only when tokenSymbol is non-null. assetCode both selects the decimal
     * count and labels the amount.
     */
    public TransactionsAdapter(Context context, List<ERC20Token> transactions, String assetCode, String tokenSymbol) {
        this.context = context;
        this.erc20Transactions = transactions;
        this.assetCode = assetCode;
        this.tokenSymbol = tokenSymbol;
        this.walletAccountId = null;
        this.walletName = null;
        this.transactions = null;
        this.isXLM = false;
        com.dranoren.digitalwallet.crypto.ERC20Token token = new com.dranoren.digitalwallet.crypto.ERC20Token();
        this.address = token.getCredentials(context).getAddress();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All three sources share one row layout. attachToRoot is false because RecyclerView adds
        // the view to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.transaction_history_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (isXLM) {
            if (transactions != null && transactions.size() > 0) {
                Transaction transaction = transactions.get(position);

                // Direction is decided by the destination alone: a payment to walletAccountId is a
                // receive, and anything else takes the send path.
                if (transaction.getTo().equals(walletAccountId)) {
                    // This is a receive payment, show the transaction with a received icon.
                    if (transaction.isSuccessful()) {
                        holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_receive);
                    }
                    holder.lblTransactionType.setText(R.string.accountReceive);

                    // Counterparty label: the contact name when the sender's ID is a key in the
                    // shared contact map, otherwise a shortened form of the ID.
                    if (Utils.contactWalletMap.containsKey(transaction.getFrom())) {
                        holder.lblAccountId.setText(Utils.contactWalletMap.get(transaction.getFrom()));
                    } else {
                        holder.lblAccountId.setText(StellarClient.prettyPrintAccountId(transaction.getFrom()));
                    }
                } else {
                    // This is a send payment, show the transaction with a sent icon.
                    if (transaction.isSuccessful()) {
                        holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_receive);
                    }

                    // A send to this fixed account ID is shown as a card transfer, using the card
                    // icon and card name instead of a counterparty.
                    if (transaction.getTo().equals("GDLD5BYR6OOAMMN6ISA4DNTWWVG3LPLZDFXP476WPOSDUSOXMAREEVXO")) {
                        holder.lblTransactionType.setText(R.string.visaTransfer);
                        holder.lblAccountId.setText(R.string.walletClearCardName);
                        holder.imgTransactionType.setImageResource(R.drawable.ic_card);
                    } else {
                        holder.lblTransactionType.setText(R.string.accountPay);

                        if (Utils.contactWalletMap.containsKey(transaction.getTo())) {
                            holder.lblAccountId.setText(Utils.contactWalletMap.get(transaction.getTo()));
                        } else {
                            holder.lblAccountId.setText(StellarClient.prettyPrintAccountId(transaction.getTo()));
                        }
                        holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_pay);
                    }
                }

                // This runs after the direction branch, so a failed payment's error icon and
                // failure text replace whatever icon and label were set above.
                if (!transaction.isSuccessful()) {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_error);
                    holder.lblAmount.setText(R.string.accountTransactionFailed);
                } else {
                    // The number is formatted by AssetList's per-asset rules from the payment's
                    // asset, then followed by a space and the asset code.
                    holder.lblAmount.setText(String.format("%s %s", AssetList.formatAssetBalance(transaction.toAsset(), transaction.getAmountValue().doubleValue())
                            , transaction.getAssetCode()));
                }

                //we track the transaction hash so when the user taps on the list
                //item, we'll have this to lookup the payment
                holder.transactionHash = transaction.getTransactionHash();
            }
        } else {
            // The token branch needs tokenSymbol, which only the token constructor sets. Ether
            // adapters leave it null and fall through to the Tx branch.
            if (tokenSymbol != null && erc20Transactions != null && erc20Transactions.size() > 0) {
                ERC20Token transaction = erc20Transactions.get(position);

                // No failure check is made in this branch, so every token row shows a direction
                // icon and an amount.
                if (transaction.getTransactionTo().equals(address)) {
                    // This is a receive payment, show the transaction with a received icon.
                    holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_receive);
                    holder.lblTransactionType.setText(R.string.accountReceive);

                    if (Utils.contactWalletMap.containsKey(transaction.getTransactionFrom())) {
                        holder.lblAccountId.setText(Utils.contactWalletMap.get(transaction.getTransactionFrom()));
                    } else {
                        holder.lblAccountId.setText(StellarClient.prettyPrintAccountId(transaction.getTransactionFrom()));
                    }
                } else {
                    // This is a send payment, show the transaction with a sent icon.
                    holder.lblTransactionType.setText(R.string.accountPay);
                    holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_pay);

                    if (Utils.contactWalletMap.containsKey(transaction.getTransactionTo())) {
                        holder.lblAccountId.setText(Utils.contactWalletMap.get(transaction.getTransactionTo()));
                    } else {
                        holder.lblAccountId.setText(StellarClient.prettyPrintAccountId(transaction.getTransactionTo()));
                    }
                }

                // The raw value is in the token's smallest unit: GALA has 8 decimals, the others 18.
                // Amounts of 1 or less get five decimals so small values don't round to zero. For
                // example, 0.00042 shows as "0.00042", while 3.14159 shows as "3.14".
                double value = new java.math.BigDecimal(transaction.getValue()).movePointLeft(assetCode.equals("GALA") ? 8 : 18).doubleValue();
                String formatter = "%.2f";
                if (value <= 1.0d) {
                    formatter = "%.5f";
                }

                // The number uses the device locale, so the decimal separator may be a comma. The
                // label shown is assetCode, not tokenSymbol.
                holder.lblAmount.setText(String.format("%s %s", String.format(Locale.getDefault(), formatter, value), assetCode));

                //we track the transaction hash so when the user taps on the list
                //item, we'll have this to lookup the payment
                holder.transactionHash = transaction.getHash();
            } else if (ethTransactions != null && ethTransactions.size() > 0) {
                Tx transaction = ethTransactions.get(position);

                //if the current user sent the transaction, show that it was sent,
                //otherwise show that the transaction was received.
                if (transaction.getTransactionTo().equals(address)) {
                    // Only a "0" error flag sets the receive icon here. A failed receive gets its
                    // icon from the error check further down.
                    if (transaction.isError().equals(TRANSACTION_SUCCESS)) {
                        holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_receive);
                    }

                    holder.lblTransactionType.setText(R.string.accountReceive);

                    if (Utils.contactWalletMap.containsKey(transaction.getTransactionFrom())) {
                        holder.lblAccountId.setText(Utils.contactWalletMap.get(transaction.getTransactionFrom()));
                    } else {
                        holder.lblAccountId.setText(StellarClient.prettyPrintAccountId(transaction.getTransactionFrom()));
                    }
                } else {
                    holder.lblTransactionType.setText(R.string.accountPay);
                    holder.imgTransactionType.setImageResource(R.drawable.ic_arrow_pay);

                    if (Utils.contactWalletMap.containsKey(transaction.getTransactionTo())) {
                        holder.lblAccountId.setText(Utils.contactWalletMap.get(transaction.getTransactionTo()));
                    } else {
                        holder.lblAccountId.setText(StellarClient.prettyPrintAccountId(transaction.getTransactionTo()));
                    }
                }

                // This check follows the direction branch, so the error icon overrides the pay
                // icon as well as the receive icon.
                if (transaction.isError().equals(TRANSACTION_FAILED)) {
                    holder.imgTransactionType.setImageResource(R.drawable.ic_error);
                    holder.lblAmount.setText(R.string.accountTransactionFailed);
                } else {
                    // Ether has 18 decimals. For example, 1500000000000000000 wei becomes 1.5 and
                    // is shown as "1.50", while 420000000000000 wei becomes 0.00042 and stays
                    // "0.00042" under the five-decimal format.
                    double value = Convert.fromWei(transaction.getValue(), Convert.Unit.ETHER).doubleValue();

                    String formatter = "%.2f";
                    if (value <= 1.0d) {
                        formatter = "%.5f";
                    }

                    holder.lblAmount.setText(String.format("%s %s", String.format(Locale.getDefault(), formatter, value), assetCode));
                }

                //we track the transaction hash so when the user taps on the list
                //item, we'll have this to lookup the payment
                holder.transactionHash = transaction.getHash();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Each constructor assigns only one of the three lists, so the first non-null one gives
        // the row count. When none is set, the list shows zero rows.
        if (transactions != null) {
            return transactions.size();
        } else if (ethTransactions != null) {
            return ethTransactions.size();
        } else if (erc20Transactions != null) {
            return erc20Transactions.size();
        }
        return 0;
    }

    /**
     * Non-static so the holder can read isXLM, context, walletName and TAG from the enclosing
     * adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView lblTransactionType;
        private final TextView lblAccountId;
        private final TextView lblAmount;
        private final ImageView imgTransactionType;
        /**
         * Overwritten on every bind, so a recycled holder always carries the hash of the row it
         * currently shows.
         */
        private String transactionHash;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            lblTransactionType = itemView.findViewById(R.id.lblTransactionType);
            lblAccountId = itemView.findViewById(R.id.lblAccountId);
            lblAmount = itemView.findViewById(R.id.lblAmount);
            imgTransactionType = itemView.findViewById(R.id.imgTransactionType);

            // only native wallet transactions can be opened in detail
            if (isXLM) {
                // transactionHash is read when the row is tapped, not when the listener is
                // attached, so the one listener per holder opens whichever transaction was bound
                // last.
                itemView.setOnClickListener(view -> {
                    Log.d(TAG, "Clicked on transaction with " + transactionHash);

                    //show the transaction details activity
                    Intent transactionIntent = TransactionActivity.buildViewTransactionIntent(context, transactionHash, walletName);
                    context.startActivity(transactionIntent);
                });
            }
        }
    }
}
