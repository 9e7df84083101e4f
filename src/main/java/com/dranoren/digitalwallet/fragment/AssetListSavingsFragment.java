package com.dranoren.digitalwallet.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.BinanceSmartChain;
import com.dranoren.digitalwallet.crypto.ERC20Token;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.databinding.FragmentAssetListSavingsBinding;
import com.dranoren.digitalwallet.databinding.TokenValueRowSavingsBinding;
import com.dranoren.digitalwallet.helper.Utils;

import java.util.function.BiFunction;

/**
 * The savings list: balances of the Ethereum (ETH, CLEAR Token, GALA) and BNB chain accounts.
 * Each balance is added to the savings total of the parent HomeFragmentSavings. The other rows of
 * the layout have no chain client and stay hidden.
 */
public class AssetListSavingsFragment extends BaseFragment {
    private static final String TAG = "AssetListSavingsFragment";

    private FragmentAssetListSavingsBinding binding;
    // The view that the last load bound.
    private View boundView;
    private Handler uiExecutor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentAssetListSavingsBinding.inflate(inflater, container, false);
        uiExecutor = new Handler(inflater.getContext().getMainLooper());

        for (TokenValueRowSavingsBinding row : new TokenValueRowSavingsBinding[]{binding.assetBTC, binding.assetXRP,
                binding.assetADA, binding.assetDOT, binding.assetDOGE, binding.assetBCH, binding.assetLINK, binding.assetUNI}) {
            row.getRoot().setVisibility(View.GONE);
        }
        return binding.getRoot();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Before the view exists, or within 15 seconds of the last load of a bound view, the shown
        // balances stay; a view not bound yet loads.
        if (binding == null || binding.getRoot() == boundView && !Utils.canUpdateSavingsBalances(requireContext())) {
            return;
        }
        boundView = binding.getRoot();
        Utils.updateSavingsBalancesTime(requireContext());

        bindRow(binding.assetETH, Constants.ETH_ASSET_CODE);
        bindRow(binding.assetCLEAR, Constants.CLEAR_TOKEN_ASSET_CODE);
        bindRow(binding.assetGALA, "GALA");
        bindRow(binding.assetBNB, Constants.BNB_ASSET_CODE);
    }

    private void bindRow(TokenValueRowSavingsBinding row, String code) {
        Context context = requireContext();
        row.lblAssetName.setText(code);
        row.lblUSDValue.setVisibility(View.GONE);
        row.progressOffers.setVisibility(View.VISIBLE);

        loadBalance(context, code, (address, balance) -> {
            uiExecutor.post(() -> {
                row.progressOffers.setVisibility(View.GONE);
                if (balance == null || balance <= 0) {
                    row.lblBalance.setText(R.string.walletZeroBalance);
                } else {
                    row.lblBalance.setText(AssetList.autoFormatDecimals(balance));
                    // A screen left before the balance arrived has no parent to add it to.
                    if (getParentFragment() != null) {
                        ((HomeFragmentSavings) getParentFragment()).addBalance(balance);
                    }
                }
                row.getRoot().setOnClickListener(v -> startActivity(ShopActivity.createShopTransition(
                        context, Wallet.getDefaultWallet(context).getName(), address, code, true)));
            });
            return null;
        });
    }

    /**
     * Looks up the account address and balance of a savings asset off the main thread. The
     * callback gets a null balance when it cannot be read.
     */
    public static void loadBalance(Context context, String code, BiFunction<String, Double, Void> callback) {
        new Thread(() -> {
            try {
                if (code.equals(Constants.BNB_ASSET_CODE)) {
                    BinanceSmartChain binanceSmartChain = new BinanceSmartChain(context);
                    // An empty string is the chain client's failure answer.
                    binanceSmartChain.getBalance(context, balance -> callback.apply(binanceSmartChain.getWallet(),
                            balance.isEmpty() ? null : Double.parseDouble(balance)));
                    return;
                }
                ERC20Token token = new ERC20Token();
                String address = token.getCredentials(context).getAddress();
                Double balance;
                if (code.equals(Constants.ETH_ASSET_CODE)) {
                    balance = token.getBalanceOfEth(address);
                } else if (code.equals(Constants.CLEAR_TOKEN_ASSET_CODE)) {
                    balance = token.getBalanceOfToken(address, Constants.CLEAR_TOKEN_CONTRACT_ADDRESS);
                } else {
                    balance = token.getBalanceOfToken(address, Constants.GALA_CONTRACT_ADDRESS);
                }
                callback.apply(address, balance);
            } catch (Exception e) {
                Log.e(TAG, "Error getting the balance of " + code, e);
                callback.apply(null, null);
            }
        }).start();
    }
}
