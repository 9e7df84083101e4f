/*
 * Shows one combined balance for up to two Stellar wallet clients plus a card balance, and sends
 * asset taps, searches and browsing to other activities. refresh runs at most once per 5 seconds.
 * It gets the active wallet's client from WalletCache if there is none yet, then doRefreshRebind
 * posts bindUi to the main thread and sets up the child asset list. bindUi registers
 * auto-refreshing balance callbacks for the active wallet (only when isClearDevice holds) and for
 * the wallet named "Digital World Wallet". Each callback posts setBalance, which stores that
 * wallet's sum, and updateBalance adds the card amount fetched by getCardBalance.
 */
package com.dranoren.digitalwallet.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.AssetBrowserActivity;
import com.dranoren.digitalwallet.activity.AssetDetailActivity;
import com.dranoren.digitalwallet.activity.BaseActivity;
import com.dranoren.digitalwallet.activity.CardInfoActivity;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ReplenishXLMActivity;
import com.dranoren.digitalwallet.activity.ShopActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.StellarToml;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.FragmentHomeCheckingBinding;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.IProgressHandler;
import com.dranoren.digitalwallet.helper.Utils;
import com.dranoren.digitalwallet.model.CardBalanceResponse;
import com.goterl.lazysodium.exceptions.SodiumException;

import io.reactivex.disposables.CompositeDisposable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.stellar.sdk.AssetTypeCreditAlphaNum12;
import org.stellar.sdk.responses.AccountResponse;

public class HomeFragmentChecking extends BaseFragment implements IAssetSelector {
	private static final String TAG = "HomeFragment";
	private final CompositeDisposable disposable = new CompositeDisposable();
	/**
	 * Created once per fragment instance in balances mode; onCreateView registers this fragment as
	 * its selector, so taps in the list come back through onAssetSelected, onNoTrustLine and the
	 * other IAssetSelector methods.
	 */
	private final AssetListFragment assetList = new AssetListFragment(TokenValueAdapter.ListMode.balances);
	/**
	 * crypto is the active wallet's client and cryptoDW is the "Digital World Wallet" client;
	 * setBalance compares its client argument to cryptoDW by reference to choose which sum to
	 * update.
	 */
	private StellarClient crypto, cryptoDW;
	private FragmentHomeCheckingBinding binding;
	private DashboardActivity parent;
	/**
	 * Static, so one value is shared by every instance; when it holds names, setBalance shows the
	 * zero-balance text and updateBalance ignores the card response.
	 */
	private static final AtomicReference<TokenValueAdapter.ListMode> mode = new AtomicReference<>();
	private Handler uiExecutor;
	private Wallet activeWallet = null;
	/**
	 * totalBalance is always recomputed as mainBalance + dwBalance + walletBalance, each holding
	 * the latest known amount for one source.
	 */
	private float totalBalance = 0;
	private float walletBalance;
	private float mainBalance, dwBalance;
	/**
	 * Cleared by getBalance so that updateBalance applies only the first card response after each
	 * getBalance call.
	 */
	private boolean firstPassCardBalance = false;

	/**
	 * Epoch milliseconds of the last refresh that got past the 5-second throttle; the initial 0
	 * lets the first call through.
	 */
	private long lastRefreshTime = 0;

	/**
	 * Lock making the throttle check and the update of lastRefreshTime in refresh atomic when
	 * refresh is called concurrently.
	 */
	private final Object syncRefresh = new Object();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = FragmentHomeCheckingBinding.inflate(inflater, container, false);
		View view = binding.getRoot();
		// The cast throws ClassCastException if the host activity is not a DashboardActivity.
		parent = (DashboardActivity) getActivity();

		setDefaultWallet();

		assetList.setAssetSelector(this);

		if (getActivity() != null) {
			// Posting to the main looper lets the balance and card callbacks, which may arrive on
			// other threads, update views.
			uiExecutor = new Handler(Looper.getMainLooper());
		}

		setupListeners();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		binding.circularProgress.setProgress(100, 100);
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		// The list is attached under its unique tag; commit is asynchronous, so the child fragment
		// is added on a later main-thread pass.
		fragmentTransaction.replace(R.id.assetListFragmentContainer, assetList, assetList.getUniqueTag()).commit();

	}

	private void setupListeners() {
		binding.menuBtn.setOnClickListener(view -> {
			startActivity(new Intent(getActivity(), ValueSettingsActivity.class));
		});

		binding.clearLogo.setOnClickListener(view -> {

		});


		binding.addBtn.setOnClickListener(view -> {
			showAddBottomSheet();
		});
	}

	private void getBalance() {
		try {
			firstPassCardBalance = false;
			// The client arrives through the callback, while SodiumException is thrown
			// synchronously and is reported as a toast naming the wallet.
			WalletCache.getClient(activeWallet.getName(), this.getHandler(), this.getProgressHandler(), true,
					sc -> {
						crypto = sc;
						// The callback may fire repeatedly as balances refresh, so every delivery
						// is posted to the main thread before setBalance touches views.
						sc.getBalancesAutoRefresh(balances -> {
							uiExecutor.post(() -> setBalance(sc, balances));  // UI thread work here
							return null;
						});

						// TODO: Just refreshes the card balance, doesn't pass the value.
						getCardBalance(() -> {
							// Registers a second auto-refresh listener on the same client; its
							// callback only logs when balances is null and binds nothing.
							crypto.getBalancesAutoRefresh(balances -> {
								if (balances == null) {
									Log.d(TAG, "No balances returned from wallet; not binding anything.");
									return null;
								}
								return null;
							});
						});

						return null;
					});
		} catch (SodiumException e) {
			Log.e(TAG, "Error setting up stellar client for wallet " + activeWallet, e);
			String errorMessage = String.format(getString(R.string.walletSetupError), activeWallet);
			BaseApplication.getInstance().threadSafeToast(errorMessage);
		}
	}

	private void getDwBalance () {
		try {
			// Same flow as getBalance but for the fixed wallet name; a null client is reported
			// with the same toast as a setup exception.
			WalletCache.getClient("Digital World Wallet", this.getHandler(), this.getProgressHandler(), true, stellarClient -> {
				cryptoDW = stellarClient;
				if (cryptoDW != null) {
					stellarClient.getBalancesAutoRefresh(balances -> {
						uiExecutor.post(() -> setBalance(cryptoDW, balances));
						return null;
					});
				} else {
					Log.e(TAG, "Error setting up digital world client for wallet " + "Digital World Wallet");
					String errorMessage = String.format(getString(R.string.walletSetupError), "Digital World Wallet");
					BaseApplication.getInstance().threadSafeToast(errorMessage);
				}
				return null;
			});
		} catch (SodiumException e) {
			Log.e(TAG, "Error setting up digital world client for wallet " + "Digital World Wallet", e);
			String errorMessage = String.format(getString(R.string.walletSetupError), "Digital World Wallet");
			BaseApplication.getInstance().threadSafeToast(errorMessage);
		}
	}

	/**
	 * andThen runs on the API callback's thread straight after updateBalance is posted, so it can
	 * start before updateBalance has run on the main thread.
	 */
	private void getCardBalance(final Runnable andThen) {
		BaseApplication.getInstance().getApi().getVisaCardBalance(res ->{
            uiExecutor.post(() -> updateBalance(res));
            andThen.run();
            return null;
        });
	}

	private void updateBalance(final CardBalanceResponse res) {
		if (!firstPassCardBalance) {
			firstPassCardBalance = true;
			Log.d(TAG, "Updating Digital Wallet card balances with mode " + mode);
			// Only the first response per getBalance pass reaches here; in names mode, or when the
			// response is null or failed, walletBalance keeps its previous value.
			if (mode.get() != TokenValueAdapter.ListMode.names) {
				if (res != null && res.isSuccess()) {
					walletBalance = res.getData().getAmount();
					// The card amount is added to the latest wallet sums kept by setBalance.
					totalBalance = mainBalance + dwBalance + walletBalance;
					DecimalFormat d = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
					// Example in an English locale: a total of 0 prints "0.00", 0.5 prints
					// "0.5000", and 1234.5 prints "1,234.50"; negative totals fall through to the
					// last pattern.
					if (totalBalance == 0)
						d.applyPattern("0.00");
					else if(totalBalance < 1 && totalBalance > 0)
						d.applyPattern("#,#0.0000");
					else
						d.applyPattern("#,###,###,###.00");
					binding.tvAmount.setText(d.format(totalBalance));
					// Posted rather than run inline, so the text refit happens in a later
					// main-thread message after the new text is set.
					uiExecutor.post(() -> {
						Utils.refitText(binding.tvAmount, 15.0f, 40.0f);
					});
				} else {
					Log.d(TAG, "Digital Wallet Card balance error is: " + (res == null ? null : res.getError()));
				}
			}
		}
	}

	private void setBalance(final StellarClient sc, final AccountResponse.Balance[] ab) {
		Log.d(TAG, "Updating total balance with mode " + mode);
		// This branch does not return: when ab is non-empty, the code below still overwrites the
		// zero text with the computed total.
		if (mode.get() == TokenValueAdapter.ListMode.names) {
			binding.tvAmount.setText(R.string.walletZeroBalance);
			uiExecutor.post(() -> {
				Utils.refitText(binding.tvAmount, 15.0f, 40.0f);
			});
		}
		if (ab != null && ab.length >= 1) {
			float sum = 0;
			for (AccountResponse.Balance bb : ab) {

				// For "Default Wallet" the test below counts an entry only when its code is
				// "CLEAR", or when no code is present but an issuer is. For example, CLEAR 10,
				// another issued asset 5 and native 2 sum to 10.
				if (sc.getWalletName().equals("Default Wallet")) {
					// Default wallet counts CLEAR and other issued assets, but not the native balance.
					if ((bb.getAssetCode() == null || !bb.getAssetCode().isPresent() || bb.getAssetCode().get().equals("CLEAR"))
							&& (bb.getAssetCode().isPresent() || bb.getAssetIssuer().isPresent())) {
						// sum is a float, so each parsed double is narrowed when it is added.
						sum += Double.parseDouble(bb.getBalance());
					}
				} else {
					// Every other wallet sums all entries, native balance included.
					sum += Double.parseDouble(bb.getBalance());
				}
			}
			// A client that is not cryptoDW is treated as the main wallet, so a later delivery
			// from either client replaces only its own sum.
			if (sc == cryptoDW)
				dwBalance = sum;
			else
				mainBalance = sum;
			totalBalance = mainBalance + dwBalance + walletBalance;

			DecimalFormat d = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
			if (totalBalance == 0)
				d.applyPattern("0.00");
			else if(totalBalance < 1 && totalBalance > 0)
				d.applyPattern("#,#0.0000");
			else
				d.applyPattern("#,###,###,###.00");
			binding.tvAmount.setText(d.format(totalBalance));
		} else {
			// A null or empty array leaves every stored sum unchanged and only shows the
			// zero-balance text.
			binding.tvAmount.setText(R.string.walletZeroBalance);
		}

		uiExecutor.post(() -> {
			Utils.refitText(binding.tvAmount, 15.0f, 40.0f);
		});
	}

	private void setDefaultWallet() {
		// Stays null when the fragment is detached or no default wallet is returned; bindUi then
		// shows the wallet-name error.
		activeWallet = Wallet.getDefaultWallet(getApplicationContext());

	}

	// TODO: Move this to BaseFragment?
	private Context getApplicationContext() {
		final Activity activity = getActivity();
		return (activity != null) ? activity.getApplicationContext() : null;
	}

	/**
	 * Needs a client and an attached activity. bindUi and showing the list are posted to the main
	 * thread, but assetList.setup and refresh run on the calling thread first, which can be a
	 * WalletCache callback thread.
	 */
	private void doRefreshRebind() {
		if (crypto != null) {
			if (getActivity() != null) {
				uiExecutor.post(() -> {
					bindUi();
					getChildFragmentManager().beginTransaction().show(assetList).commitAllowingStateLoss();
				});
				assetList.setup(crypto, Collections.emptyList());
				assetList.refresh();

				crypto.isXLMLow(getApplicationContext(), isLow -> {
					if (isLow) { // pop up xlm replenish modal
						if (uiExecutor != null) {
							// The intent is built with the activity attached now; the activity
							// itself starts one second later from the main thread.
							Intent replIntent = ReplenishXLMActivity.buildReplenishXLMIntent(getActivity(), crypto.getWalletName());
							uiExecutor.postDelayed(() -> startActivity(replIntent), 1000);
						} else {
							Log.w(TAG, "XLM balance is getting low, but on UI thread to transition on.");
						}
					} else {
						Log.d(TAG, "XLM balance is high enough for day-to-day.");
					}
					return null;
				});
			}
		}
	}

	@Override
	public void refresh() {
		synchronized (syncRefresh) {
			// Example: with lastRefreshTime 7000, a call at 10000 (diff 3000) is skipped and one
			// at 12001 (diff 5001) runs; lastRefreshTime is stamped after the async work is
			// started, not after it finishes.
			if (Instant.now().toEpochMilli() - lastRefreshTime > 5000L) {
				Log.d(TAG, "Refreshing wallet status in UI.");
				// totalBalance is reset here; setBalance recomputes it from each wallet's latest
				// balances.
				totalBalance = 0;
				// On the first refresh the client is fetched asynchronously and rebinding waits
				// for it; later refreshes rebind at once.
				if (crypto == null) {
					try {
						Log.d(TAG, "Retreiving wallet from cache for " + activeWallet.getName());
						WalletCache.getClient(activeWallet.getName(), this.getHandler(), this.getProgressHandler(), true, stellarClient -> {
							crypto = stellarClient;
							doRefreshRebind();
							return null;
						});
					} catch (SodiumException e) {
						Log.e(TAG, "Error setting up stellar client for wallet " + activeWallet, e);
						String errorMessage = String.format(getString(R.string.walletSetupError), activeWallet);
						BaseApplication.getInstance().threadSafeToast(errorMessage);
					}
				} else {
					doRefreshRebind();
				}
				lastRefreshTime = Instant.now().toEpochMilli();
			} else {
				Log.d(TAG, "Not refreshing home fragment checking; it hasn't been 5 seconds yet.");
			}
		}
	}

	private void bindUi() {
		if (activeWallet != null) {
			// Each call registers new auto-refresh callbacks; the active wallet's balance is only
			// fetched on devices where isClearDevice holds, the other wallet always.
			if (BaseApplication.isClearDevice()) {
				getBalance();
			}
			getDwBalance();
		} else {
			binding.tvAmount.setText(R.string.walletNameError);
		}

	}

	public void showAddBottomSheet() {
		AddBottomSheetfragment addBottomSheetfragment = AddBottomSheetfragment.newInstance();
		if (getActivity() != null) {
			addBottomSheetfragment.show(getActivity().getSupportFragmentManager(), "AddBottomSheetfragment=> ");
		}
	}



	@Override
	public void onStop() {
		super.onStop();
		disposable.clear();
	}
	
	private void bindSellView() {
	}
	
	@Override
	public void onAssetSelected(String issuer, String code) {
		// Routing: the fixed issuer goes to the active wallet, any other issuer to "Digital World
		// Wallet"; with no issuer, code NATIVE goes to "Digital World Wallet" and other codes to
		// the active wallet.
		if (issuer != null || code != null) {  // stellar
			if (issuer != null)
				startActivity(issuer.equals("GB6ROSEWBGPBTW5KKHDNG2PZD6GZUYCAU2ATBVWCYPJFNVQ2CFLBBSII") ? ShopActivity.createShopTransition(getActivity(), activeWallet.getName(), issuer, code, false) : ShopActivity.createShopTransition(getActivity(), "Digital World Wallet", issuer, code, false));
			else
				startActivity(code.equals("NATIVE") ? ShopActivity.createShopTransition(getActivity(), "Digital World Wallet", issuer, code, false) : ShopActivity.createShopTransition(getActivity(), activeWallet.getName(), issuer, code, false));
		} else { // digital wallet
			// Both values null means the card entry: the shop opens for the active wallet if the
			// card has a balance, otherwise the card info screen opens.
			if (assetList.cardHasBalance()) {
				startActivity(ShopActivity.createShopTransition(getActivity(), activeWallet.getName(), null, null, false));
			} else {
				startActivity(CardInfoActivity.getTransitionIntent(getActivity()));
			}
		}
	}

	@Override
	public void onAssetSearched(StellarToml stellarToml, OrgCurrency currency) {
		// The detail screen's watch toggle reads the static client too, as for browsing.
		BaseActivity.crypto = cryptoDW;
		Intent intent = AssetDetailActivity.buildViewAssetDetailsIntent(getActivity(), currency.getCode(), currency.getIssuer());
		requireActivity().startActivity(intent);
	}

	@Override
	public void onNoTrustLine(String issuer, String code) {
		Log.d(TAG, String.format("No trust line exists for %s and %s", issuer, code));

		// Only CLEAR gets a trust line created automatically, on the active wallet's client with
		// the limit "102400000000"; other codes are only logged, and a null or false result shows
		// a toast.
		if (code.equals("CLEAR")) {
			Log.i(TAG, "Trust line for CLEAR does not exist. Auto-creating it...");
			// CLEAR has five characters, within the 5 to 12 character range of the AlphaNum12
			// asset type.
			AssetTypeCreditAlphaNum12 asset = new AssetTypeCreditAlphaNum12(code, issuer);
			crypto.trustAsset(asset, "102400000000", success -> {
				if (success == null || !success) {
					BaseApplication.getInstance().threadSafeToast(getString(R.string.walletUnableToTrustClear));
				}
				return null;
			});
		}
	}


	@Override
	public void onAssetBrowse() {
		// Sets the static client shared through BaseActivity to the "Digital World Wallet" client
		// before the browser opens.
		BaseActivity.crypto = cryptoDW;
		startActivity(AssetBrowserActivity.browseAssetsIntent(getActivity(), TokenValueAdapter.ListMode.browse));
	}
	

	@Override
	public void setProgressHandler(IProgressHandler progressHandler) {
		super.setProgressHandler(progressHandler);
		// The child list is given the same progress handler as this fragment, and setErrorHandler
		// below does the same for errors.
		assetList.setProgressHandler(progressHandler);
	}
	
	@Override
	public void setErrorHandler(IStellarRemoteErrorHandler errorHandler) {
		super.setErrorHandler(errorHandler);
		assetList.setErrorHandler(errorHandler);
	}
	
}
