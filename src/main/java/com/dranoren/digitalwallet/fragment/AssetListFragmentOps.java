package com.dranoren.digitalwallet.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.BuildConfig;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.KycInfoActivity;
import com.dranoren.digitalwallet.activity.ScanOrganizationQRCodeActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter.ListMode;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.OffersQueue;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.StellarClient;
import com.dranoren.digitalwallet.crypto.StellarToml;
import com.dranoren.digitalwallet.crypto.WalletCache;
import com.dranoren.digitalwallet.databinding.FragmentAssetListBinding;
import com.dranoren.digitalwallet.helper.IAssetSelector;
import com.dranoren.digitalwallet.helper.IBaseFragment;
import com.dranoren.digitalwallet.helper.IProgressHandler;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.model.CardBalanceResponse;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.stellar.sdk.Asset;
import org.stellar.sdk.AssetTypeNative;
import org.stellar.sdk.responses.AccountResponse;

/**
 * Shared operations for the Asset List fragment.
 */
public class AssetListFragmentOps implements IBaseFragment
{
	private FragmentAssetListBinding binding;
	private Activity parent;												// Android UI parent activity
	private static StellarClient crypto;									// Crypto for user's wallet
	private static StellarClient cryptoDW;									// Crypto for user's organization's wallet.
	private LinearLayoutManager mLayoutManager, mLayoutManagerOrg;
	private final AtomicReference<ListMode> mode = new AtomicReference<>();	// Account mode
	private Set<String> excludeAssets;										// Assets keys to exclude in the list.
	private IAssetSelector selector;										// Selector notified of asset events
	private Handler uiExecutor;												// Main UI looper
	private TokenValueAdapter tokenValueAdapter = null, tokenValueOrgAdapter = null;	// Dynamic accounts
	private CursorAdapter mAdapter;											// Search keystroke suggestion adapter (auto-complete)
	private List<OrgCurrency> recentSuggestions;												// Recent search keystroke suggestions (auto-complete)
	private final Map<Integer, StellarToml> suggestionsOrgMap = new HashMap<>();				// Map of org. currency to toml (auto-complete)
	private boolean cardHasBalance = false;									// Whether the card has a nonzero balance.
	private OffersQueue offersQueue;										// Personal account offers queue
	private OffersQueue dwOffersQueue;										// Digital World account offers queue
	private long lastRefreshTime = 0;										// When the last time was it that we refresh the account list?
	private final Object syncRefresh = new Object();						// Refresh sync lock.
	private IProgressHandler progressHandler;								// Progress handler.
	private IStellarRemoteErrorHandler handler;								// IO error handler
	private Fragment self;													// Parent fragment

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		binding = FragmentAssetListBinding.inflate(inflater, container, false);
		View rootView = binding.getRoot();

		// Get the parent activity.
		parent = getActivity();
		if (parent == null)
			Log.w(TAG, "This view fragment has no parent activity.");

		// Create a layout manager for our recycler view, so we can display assets.
		mLayoutManager = new LinearLayoutManager(getActivity());
		mLayoutManagerOrg = new LinearLayoutManager(getActivity());

		// Setup the recycler view
		binding.tokenValuesRv.setHasFixedSize(true); // Makes it a little faster
		binding.tokenValuesRv.setNestedScrollingEnabled(false);
		binding.tokenValuesRv.setLayoutManager(mLayoutManager);
		binding.tokenValuesRv.setItemAnimator(new DefaultItemAnimator()); // Use default animator, for now

		// Setup the organization recycler view
		binding.tokenValuesOrgRv.setHasFixedSize(true); // Makes it a little faster
		binding.tokenValuesOrgRv.setNestedScrollingEnabled(false);
		binding.tokenValuesOrgRv.setLayoutManager(mLayoutManagerOrg);
		binding.tokenValuesOrgRv.setItemAnimator(new DefaultItemAnimator()); // Use default animator, for now

		// Setup UI with sensible defaults
		binding.assetListCheckingLayout.setVisibility(View.GONE);
		binding.baseAsset.getRoot().setVisibility(View.GONE);
		binding.assetNATIVE.getRoot().setVisibility(View.GONE);
		binding.assetCARD.getRoot().setVisibility(View.GONE);

		binding.lblPersonalAccount.setVisibility(View.GONE);
		binding.lblOrganizationAccount.setVisibility(View.GONE);
		binding.tokenValuesRv.setVisibility(View.GONE);
		binding.tokenValuesOrgRv.setVisibility(View.GONE);

		setupAssetSearchBox();
		setupAssetBrowseSort();

		// Setup the UI executor.
		if (getActivity() != null)
		{
			Log.d(TAG, "We have an activity to get a UI executor looper on.");
			uiExecutor = new Handler(getActivity().getMainLooper());
		}

		// Set the browse link to call the selector browse method.
		binding.lblBrowse.setOnClickListener(x -> selector.onAssetBrowse());

		// The add link also calls the selector browse method.
		binding.addMore.setOnClickListener(v -> selector.onAssetBrowse());

		//Scan organization QR code from card
		binding.assetOrganization.getRoot().setOnClickListener(v -> {
			Intent intent = new Intent(getActivity(), ScanOrganizationQRCodeActivity.class);
			parent.startActivity(intent);
		});

		return rootView;
	}

	/**
	 * Whether the pager click listeners have been wired up already.
	 */
	private boolean wired = false;
	/**
	 * Installs the page buttons at most once per instance, so repeated browse-mode setup does not
	 * stack listeners. It must run after tokenValueAdapter exists, because the listeners read it
	 * when clicked.
	 */
	private void wireUpPagers()
	{
		// We can only wire up once.
		if (wired)
			return;

		// Next page on click.
		binding.lblNextPage.setOnClickListener((v) -> {
			// pageForward() returning false means there is no next page, so the next button is
			// hidden instead of the label being updated.
			if (tokenValueAdapter.pageForward())
			{
				int pages = tokenValueAdapter.getTotalPages();
				int currentPage = tokenValueAdapter.getPage();
				binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), tokenValueAdapter.getPage(), pages));
				// On the last page the next button is hidden. Anywhere past page 1, the previous
				// button is shown again.
				if (currentPage == pages)
					binding.lblNextPage.setVisibility(View.INVISIBLE);
				if (currentPage > 1)
					binding.lblPreviousPage.setVisibility(View.VISIBLE);
			}
			else
				binding.lblNextPage.setVisibility(View.INVISIBLE);
		});

		// Previous page on click.
		binding.lblPreviousPage.setOnClickListener((v) -> {
			// This mirrors the next-page handler. A false return from pageBack() hides the
			// previous button.
			if (tokenValueAdapter.pageBack())
			{
				int pages = tokenValueAdapter.getTotalPages();
				int currentPage = tokenValueAdapter.getPage();
				binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), tokenValueAdapter.getPage(), pages));
				// On page 1 the previous button is hidden. Any page before the last shows the next
				// button again.
				if (currentPage == 1)
					binding.lblPreviousPage.setVisibility(View.INVISIBLE);
				if (currentPage < pages)
					binding.lblNextPage.setVisibility(View.VISIBLE);
			}
			else
				binding.lblPreviousPage.setVisibility(View.INVISIBLE);
		});

		wired = true;
	}

	/**
	 * Does the card (crypto card) have a balance, that we know of so far?
	 *
	 * @return true if the last card balance request succeeded.
	 */
	public boolean cardHasBalance()
	{
		return cardHasBalance;
	}

	/**
	 * The log tag for this class.
	 */
	private static final String TAG = "AssetListFragmentOps";

	@Override
	public FragmentActivity getActivity()
	{
		// Every call that needs an Activity goes through the hosting fragment, so setSelf() must
		// be called before onCreateView() or setup().
		return self.getActivity();
	}

	/**
	 * The setup UI for sorting the asset list.
	 */
	private void setupAssetBrowseSort()
	{
		// Install click listener for the sort hamburger icon button.
		binding.ivSort.setOnClickListener(x -> {
			if (tokenValueAdapter == null)
				return;

			// Get the options.
			String[] options = new String[]{ "A - Z", "Z - A", "Type", "# of Accounts", "Dollars first" };

			// Setup the menu with a callback to sort by that column.
			new AlertDialog.Builder(parent).setTitle("Sort by")
					.setSingleChoiceItems(options, tokenValueAdapter.getSelectedSortOption(), (dialog, col) -> {
						// The chosen dialog index is passed straight to the adapter as the sort
						// column, so the order of the options array must match the adapter's sort
						// options.
						tokenValueAdapter.sort(col);
						dialog.dismiss();
					})
					.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
					.create().show();
		});
	}

	/**
	 * The setup UI for asset selection, currency searching for order management.
	 */
	private void setupAssetSearchBox()
	{
		String[] cols = new String[] { "currency" };
		int[] txtIds = new int[] { android.R.id.text1 };

		// Create the adapter to use on the search box search list.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null, cols, txtIds, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		// The search box listeners and the suggestions adapter are attached here, so calling this
		// again replaces the adapter with a fresh one.
		wireSearchBox();
	}

	/**
	 * Sets the search box text on the form.
	 *
	 * @param resource     The string resource ID to use.
	 */
	public void setSearchBoxText(int resource)
	{
		// This makes the search layout and the browse link visible along with the hint.
		binding.svAssetSearch.setQueryHint(this.getActivity().getString(resource));
		binding.layoutAssetSearch.setVisibility(View.VISIBLE);
		binding.lblBrowse.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the search layout and hides the browse link. The heading text is not displayed.
	 *
	 * @param heading The heading text label to use.
	 */
	public void setHeading(String heading)
	{
		// The heading string is not used. Only the visibility of the search layout and the browse
		// link changes.
		binding.layoutAssetSearch.setVisibility(View.VISIBLE);
		binding.lblBrowse.setVisibility(View.GONE);
	}

	/**
	 * Sets the heading label.
	 *
	 * @param resource The string resource ID to use.
	 */
	public void setHeading(int resource)
	{
		setHeading(parent.getString(resource));
	}

	/**
	 * Sets the asset selector that monitors our traversals.
	 *
	 * @param selector A variable that monitors selection events.
	 */
	public void setAssetSelector(final IAssetSelector selector)
	{
		this.selector = selector;
	}

	/**
	 * Sets the fragment that hosts these operations.
	 *
	 * @param self The hosting fragment.
	 */
	public void setSelf(Fragment self)
	{
		Log.d(TAG, "Self fragment set to " + self);
		this.self = self;
	}

	/**
	 * Update this view with the specified crypto.
	 *
	 * @param c The crypto instance to bind to this asset view.
	 * @param mode The account mode (amounts, price, names, etc.)
	 * @param assetExclusions A list of assets to exclude from the list box.
	 */
	public void setup(final StellarClient c, final ListMode mode, final List<Asset> assetExclusions)
	{
		// Crypto and mode.
		AssetListFragmentOps.crypto = c;
		// Code that reads mode later sees this value, including adapters created afterwards with
		// mode.get().
		this.mode.set(mode);

		OrgCurrency chosenBaseAsset = ValueSettingsActivity.getChosenBaseAsset(getActivity());
		// Offers are priced against the base asset chosen in settings, or the native asset when
		// none is chosen.
		offersQueue = new OffersQueue(c, chosenBaseAsset == null ? AssetList.nativeAsset : chosenBaseAsset.toAsset());

		// Set up the Digital World wallet client if we don't have it yet.
		if (cryptoDW == null)
		{
			try
			{
				// The Digital World client is created asynchronously. Until this callback runs,
				// cryptoDW and dwOffersQueue stay null. Code that reads them before then, such as
				// updateNATIVE, has to cope with null.
				WalletCache.getClient("Digital World Wallet", getHandler(), getProgressHandler(), true, cryptoDW -> {

					// Keep the initialized client and build its offers queue.
					AssetListFragmentOps.cryptoDW = cryptoDW;
					// Both offer queues use the same base asset rule, so personal and organization
					// values are shown in the same unit.
					dwOffersQueue = new OffersQueue(AssetListFragmentOps.cryptoDW, chosenBaseAsset == null ? AssetList.nativeAsset : chosenBaseAsset.toAsset());
					return null;
				});
			}
			catch (SodiumException e)
			{
				Log.e(TAG, "Error setting up stellar client for wallet Digital World Wallet", e);
				String errorString = String.format(parent.getString(R.string.walletSetupError), "Digital World Wallet");
				BaseApplication.getInstance().threadSafeToast(errorString);
			}
		}
		else
			dwOffersQueue = new OffersQueue(cryptoDW, chosenBaseAsset == null ? AssetList.nativeAsset : chosenBaseAsset.toAsset());

		// Various exclusions.
		excludeAssets = new HashSet<String>();

		// If this is not a clear device we exclude the native, clear and base assets
		if (!BaseApplication.isClearDevice())
		{
			// A null asset is passed to get the key used for the native entry. The base asset's
			// key is built as "code:issuer" from resources.
			excludeAssets.add(AssetList.getAssetKey(null));
			excludeAssets.add(AssetList.getAssetKey(AssetList.clearAsset));
			excludeAssets.add(String.format("%s:%s", parent.getString(R.string.baseAssetCode), parent.getString(R.string.baseAssetIssuer)));
		}

		// Exclusions defined on the outside.
		for (Asset asset : assetExclusions)
			excludeAssets.add(AssetList.getAssetKey(asset));

		// Logging our exclusion set.
		Log.i(TAG, "Asset list exclusions set to: " + excludeAssets);

		// Everything else we do on the UI thread.
		uiExecutor.post(() -> {

			// If we're not browsing, then we are the front page dynamic list showing balances for an account. There are a few special card-related assets we should always show here.
			if (!mode.equals(ListMode.browse))
			{
				// Setup the static balance entries: base, card, NATIVE. Asset accounts will show up in the variable list area.
				setupStaticBase();
				setupStaticCard();
				setupStaticNative();

				binding.lblPersonalAccount.setVisibility(View.VISIBLE);
				binding.lblOrganizationAccount.setVisibility(View.VISIBLE);
				binding.tokenValuesOrgRv.setVisibility(View.VISIBLE);
				binding.assetListCheckingLayout.setVisibility(View.VISIBLE);

				binding.addMore.setVisibility(View.VISIBLE);
			}
			else
			{
				// Hide the static entries, but leave the rest.
				binding.baseAsset.getRoot().setVisibility(View.INVISIBLE);
				binding.assetXLM.getRoot().setVisibility(View.GONE);
				binding.assetNATIVE.getRoot().setVisibility(View.GONE);
				binding.assetCARD.getRoot().setVisibility(View.GONE);

				binding.lblPersonalAccount.setVisibility(View.GONE);
				binding.lblOrganizationAccount.setVisibility(View.GONE);
				binding.tokenValuesRv.setVisibility(View.VISIBLE);
				binding.tokenValuesOrgRv.setVisibility(View.GONE);
				binding.assetListCheckingLayout.setVisibility(View.VISIBLE);
				binding.assetOrganization.getRoot().setVisibility(View.GONE);

				wireUpPagers();
				setHeading(R.string.browseTitle);
				setupAssetSearchBox();

				// Browse mode does not get an add button.
				binding.addMore.setVisibility(View.GONE);
			}
		});


	}

	/**
	 * Is this asset excluded? true if so, false otherwise.
	 *
	 * @param asset The asset to test.
	 * @return true if this asset should be excluded, false otherwise.
	 */
	private boolean isExcluded(final Asset asset)
	{
		// Membership uses the same key format as AssetList.getAssetKey, so an exclusion only
		// matches when its key is built the same way.
		return excludeAssets.contains(AssetList.getAssetKey(asset));
	}

	/**
	 * Sets up the static asset for the card balance entry in the list.
	 */
	private void setupStaticCard()
	{
		// no clear card for the digitalwallet build
		if (BuildConfig.FLAVOR.equals("digitalwallet"))
			binding.assetCARD.getRoot().setVisibility(View.GONE);
		else {
			// Setup the static card asset UI.
			binding.assetCARD.getRoot().setVisibility(View.VISIBLE);
			TextView lblAsset = binding.assetCARD.getRoot().findViewById(R.id.lblAssetName);
			lblAsset.setText(R.string.walletClearCardName);
			ImageView imgLogo = binding.assetCARD.getRoot().findViewById(R.id.imgLogo);
			imgLogo.setImageResource(R.drawable.ic_card);
			imgLogo.setBackgroundColor(Color.TRANSPARENT);

			// Make it visible.
			binding.assetCARD.getRoot().setVisibility(View.VISIBLE);

			final AtomicReference<ListMode> mode = this.mode;
			Log.d(TAG, "Setting up static ClearCARD entry with mode " + mode);

			final TextView lblUSDValue = binding.assetCARD.getRoot().findViewById(R.id.lblUSDValue);
			lblUSDValue.setVisibility(View.VISIBLE);
			final TextView lblBalance = binding.assetCARD.getRoot().findViewById(R.id.lblBalance);
			// The balance label stays hidden in every mode. Only the text differs in balances
			// mode.
			if (mode.get() == ListMode.balances)
			{
				lblBalance.setText(R.string.walletZeroBalance);
				lblBalance.setVisibility(View.GONE);
			}
			else // browse or named mode, not balance
				lblBalance.setVisibility(View.GONE);

			// Worry about null selectors when the event is fired.
			binding.assetCARD.getRoot().setOnClickListener((v) -> {
				// The selector is read at click time, so it may be set after these entries are set
				// up.
				if (selector != null)
					selector.onAssetSelected(null, null);
				else
					Log.w(TAG, "No XLM asset selector set for asset list fragment.");
			});
		}
	}

	/**
	 * Sets up the static asset. XLM. Nothing else can override this.
	 */
	private void setupStaticStellar()
	{
		// An excluded native asset hides the whole XLM row, and no click listener is attached.
		if (isExcluded(AssetList.nativeAsset))
			binding.assetXLM.getRoot().setVisibility(View.GONE);
		else
		{
			// Setup the static asset UI.
			TextView lblAsset = binding.assetXLM.getRoot().findViewById(R.id.lblAssetName);
			lblAsset.setText("XLM");

			ImageView imgLogo = binding.assetXLM.getRoot().findViewById(R.id.imgLogo);
			imgLogo.setImageResource(R.drawable.ic_stellar);
			imgLogo.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			imgLogo.setBackgroundResource(R.drawable.circle_xlm_bg);

			// Make it visible.
			binding.assetXLM.getRoot().setVisibility(View.VISIBLE);

			final AtomicReference<ListMode> mode = this.mode;
			Log.d(TAG, "Setting up static stellar entry with mode " + mode.get());

			final TextView lblUSDValue = binding.assetXLM.getRoot().findViewById(R.id.lblUSDValue);
			final TextView lblBalance = binding.assetXLM.getRoot().findViewById(R.id.lblBalance);
			if (mode.get() == ListMode.balances)
			{
				// Show the checking state.
				lblUSDValue.setText(R.string.walletFindingOffers);
				lblUSDValue.setVisibility(View.VISIBLE);
				lblBalance.setVisibility(View.VISIBLE);

			}
			else // browse or named mode
			{
				lblUSDValue.setVisibility(View.INVISIBLE);
				lblBalance.setVisibility(View.INVISIBLE);
			}

			// Worry about null selectors when the event is fired.
			binding.assetXLM.getRoot().setOnClickListener((v) -> {
				if (selector != null)
					selector.onAssetSelected(null, "XLM");
				else
					Log.w(TAG, "No XLM asset selector set for asset list fragment.");
			});
		}
	}

	/**
	 * Sets up the static base asset. This is not shown in the digitalwallet build.
	 */
	private void setupStaticBase()
	{
		// no base token in the digitalwallet build
		if (BuildConfig.FLAVOR.equals("digitalwallet"))
			binding.baseAsset.getRoot().setVisibility(View.GONE);
		else {

			// Setup the static crypto asset UI.
			TextView lblAsset = binding.baseAsset.getRoot().findViewById(R.id.lblAssetName);
			lblAsset.setText(R.string.baseAssetName);
			ImageView imgLogo = binding.baseAsset.getRoot().findViewById(R.id.imgLogo);
			Picasso.get()
					.load(R.drawable.base_icon)
					.transform(new RoundedTransformationBuilder()
							.cornerRadius(100f)
							.build())
					.placeholder(R.drawable.ic_refresh)
					.error(R.drawable.ic_error)
					.into(imgLogo);
			imgLogo.setPadding(0, 0, 0, 0);
			imgLogo.setBackgroundColor(parent.getColor(R.color.tokenValueRowGray));

			// Make it visible.
			binding.baseAsset.getRoot().setVisibility(View.VISIBLE);

			final AtomicReference<ListMode> mode = this.mode;
			Log.d(TAG, "Setting up static base asset entry with mode " + mode.get());

			final TextView lblUSDValue = binding.baseAsset.getRoot().findViewById(R.id.lblUSDValue);
			final TextView lblBalance = binding.baseAsset.getRoot().findViewById(R.id.lblBalance);
			if (mode.get() == ListMode.balances)
			{
				// Show the static price, the initial state. Code to update the price is elsewhere.
				lblUSDValue.setText(R.string.walletClearDefaultUSD);
				lblUSDValue.setVisibility(View.VISIBLE);
				lblBalance.setVisibility(View.VISIBLE);

			}
			// Browse mode or named mode
			else
			{
				lblUSDValue.setVisibility(View.INVISIBLE);
				lblBalance.setVisibility(View.INVISIBLE);
			}

			// Worry about null selectors when the event is fired.
			binding.baseAsset.getRoot().setOnClickListener((v) -> {
				if (selector != null)
					selector.onAssetSelected(parent.getString(R.string.baseAssetIssuer), parent.getString(R.string.baseAssetCode));
				else
					Log.w(TAG, "No CLEAR asset selector set for asset list fragment.");
			});
		}
	}

	/**
	 * Sets up the static NATIVE asset, if it isn't excluded.
	 */
	private void setupStaticNative()
	{
		// The NATIVE row is tied to the native asset's exclusion key. On non-Clear devices,
		// setup() always adds that key, so this row is hidden there.
		if (isExcluded(AssetList.nativeAsset))
			binding.assetNATIVE.getRoot().setVisibility(View.GONE);
		else
		{
			// Setup the static crypto asset UI.
			TextView lblAsset = binding.assetNATIVE.getRoot().findViewById(R.id.lblAssetName);
			lblAsset.setText("NATIVE Coin");
			ImageView imgLogo = binding.assetNATIVE.getRoot().findViewById(R.id.imgLogo);
			imgLogo.setImageResource(R.drawable.ic_native_original);
			imgLogo.setBackgroundColor(Color.TRANSPARENT);

			// Make it visible.
			binding.assetNATIVE.getRoot().setVisibility(View.VISIBLE);

			final AtomicReference<ListMode> mode = this.mode;
			Log.d(TAG, "Setting up static NATIVE entry with mode " + mode.get());

			final TextView lblUSDValue = binding.assetNATIVE.getRoot().findViewById(R.id.lblUSDValue);
			final TextView lblBalance = binding.assetNATIVE.getRoot().findViewById(R.id.lblBalance);
			if (mode.get() == ListMode.balances)
			{
				// Show the static price, the initial state. Code to update the price is elsewhere.
				lblUSDValue.setText(R.string.walletClearDefaultUSD);
				lblUSDValue.setVisibility(View.VISIBLE);
				lblBalance.setVisibility(View.VISIBLE);

			}
			else // browse or named mode, not balance
			{
				lblUSDValue.setVisibility(View.INVISIBLE);
				lblBalance.setVisibility(View.INVISIBLE);
			}

			// Worry about null selectors when the event is fired.
			binding.assetNATIVE.getRoot().setOnClickListener((v) -> {
				if (selector != null)
					selector.onAssetSelected(null, "NATIVE");
				else
					Log.w(TAG, "No NATIVE asset selector set for asset list fragment.");
			});
		}
	}

	/**
	 * Wires up the asset search box so we get notified when a new string is entered.
	 */
	private void wireSearchBox()
	{
		// Register the on query text listener.
		binding.svAssetSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextChange(String newText)
			{
				if (tokenValueAdapter != null)
					tokenValueAdapter.filter(newText);
				showSuggestions(newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return true;
			}
		});

		// Set a suggestion listener.
		binding.svAssetSearch.setOnSuggestionListener(new SearchView.OnSuggestionListener()
		{
			@Override
			public boolean onSuggestionSelect(int position)
			{
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position)
			{
				// Get the toml for this suggestion.
				final StellarToml toml = suggestionsOrgMap.get(position);
				if (toml == null)
				{
					Log.w(TAG, "The selected asset from search is null...");
					return false;
				}

				// Clear the query after a selection.
				final OrgCurrency currency = recentSuggestions.get(position);
				binding.svAssetSearch.setQuery("", false);

				// Selected this token from search.
				selector.onAssetSearched(toml, currency);

				// Default action
				return false;
			}
		});

		// Attach the suggestions adapter and keep the search box expanded.
		binding.svAssetSearch.setSuggestionsAdapter(mAdapter);
		binding.svAssetSearch.setIconifiedByDefault(false);
	}

	/**
	 * Fills the search suggestions with the currencies of the listed organizations that match.
	 */
	private void showSuggestions(String query)
	{
		List<StellarToml> orgs = AssetList.searchAssets(query.toLowerCase(Locale.ROOT), 10);
		MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, "currency" });
		recentSuggestions = new ArrayList<>();
		suggestionsOrgMap.clear();
		for (StellarToml toml : orgs == null || query.isEmpty() ? new ArrayList<StellarToml>() : orgs)
			for (OrgCurrency currency : toml.getOrgCurrencies())
			{
				suggestionsOrgMap.put(recentSuggestions.size(), toml);
				cursor.addRow(new Object[] { recentSuggestions.size(), currency.getCode() + " " + currency.getName() });
				recentSuggestions.add(currency);
			}
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void refresh()
	{
		// Throttle the account list refresh to at most once every 5 seconds.
		synchronized (syncRefresh)
		{
			// This allows at most one refresh every 5000 ms. The first call always passes because
			// lastRefreshTime starts at 0. The timestamp is taken after the work has been started,
			// not after it finishes.
			if (Instant.now().toEpochMilli() - lastRefreshTime > 5000)
			{
				bindExistingTokens();
				// The card prompt text is posted to the UI thread, while the balance binding
				// continues asynchronously.
				uiExecutor.post(this::getClearCardBalance);
				lastRefreshTime = Instant.now().toEpochMilli();
			}
			else
				Log.d(TAG, "Not refreshing account list; it hasn't been 5 seconds yet.");
		}
	}


	@Override
	public String getUniqueTag()
	{
		return TAG;
	}

	/**
	 * Shows the card prompt on the card balance label.
	 */
	private void getClearCardBalance()
	{
		TextView lblbalance = binding.assetCARD.getRoot().findViewById(R.id.lblBalance);
		lblbalance.setText(R.string.walletGetClearCard);
	}

	private void bindExistingTokens()
	{
		final AtomicReference<ListMode> mode = this.mode;
		// Only balances mode fetches wallet data. Other modes bind an empty list, so the adapters
		// still get created.
		if (mode.get() == ListMode.balances)
		{
			// Show progress bar for balances load.
			getProgressHandler().onTaskStarted("crypto/rebind", parent.getString(R.string.browseLoadingAssets));
			// The rebind task is completed in rebindPaging(), or directly when no balances come
			// back.
			getProgressHandler().setCompletedBehavior("crypto/rebind", ProgressBehavior.hide);

			// Refresh the card balance first, then the wallet balances.
			refreshCardBalance(() -> {
				if (crypto != null)
				{
					crypto.getBalancesAutoRefresh((balances) -> {
						try
						{
							// If there were no balances returned, leave the current message up, and return.
							if (balances == null)
							{
								Log.d(TAG, "No balances returned from wallet; not binding anything.");
								this.getProgressHandler().onTaskCompleted("crypto/rebind");
								return null;
							}

							// Refresh and recreate the token adapter.
							refreshCreateTokenAdapter(balances);
							return null;
						}
						catch (final NullPointerException ex)
						{
							Log.e(TAG, "Null pointer exception binding existing tokens", ex);
						}

						// We always return null.
						return null;
					});
				}
			});
		}
		else
		{
			// Not in balances mode; bind an empty balances list.
			getProgressHandler().onTaskStarted("crypto/rebind", "Refreshing Accounts");
			Log.d(TAG, "The adapter is not in balances mode; binding empty balances list. Mode = " + mode.get());
			// An empty array still goes through the organization fetch and adapter creation.
			// Paging then completes the progress task.
			refreshCreateTokenAdapter(new AccountResponse.Balance[0]);
		}
	}

	/**
	 * Refresh the card balance and then perform a callback to the supplied runnable.
	 */
	private void refreshCardBalance(final Runnable run)
	{
		// The callback runs whether or not a card response arrives. The UI update is posted only
		// for a non-null response.
		BaseApplication.getInstance().getApi().getVisaCardBalance(cardBalanceResponse -> {
			if (cardBalanceResponse != null)
				uiExecutor.post(() -> updateCardBalance(cardBalanceResponse));
			run.run();
			return null;
		});
	}

	/**
	 * Sets up the card balance information on the UI thread once it arrives.
	 *
	 * @param cardResponse The card response from ClearCARD.
	 */
	private void updateCardBalance(final CardBalanceResponse cardResponse)
	{
		// If we're not showing balances on this account, don't change what's going on on the UI.
		final AtomicReference<ListMode> mode = this.mode;
		Log.d(TAG, "Updating Digital Wallet card balances with mode " + mode);
		// Names mode leaves the card row untouched. Balances and browse modes both update it.
		if (mode.get() == ListMode.names)
			return;

		// If we can't find a card, then work toward getting one.
		final TextView lblAmount = binding.assetCARD.getRoot().findViewById(R.id.lblUSDValue);
		final TextView lblBalance = binding.assetCARD.getRoot().findViewById(R.id.lblBalance);
		// Any failed response clears cardHasBalance. The label then shows either a status check or
		// a sign-up prompt, depending on KYC progress.
		if (cardResponse == null || !cardResponse.isSuccess())
		{
			// No card balance. In this case we have no balance.
			cardHasBalance = false;
			Log.d(TAG, "Digital Wallet Card balance error is: " + (cardResponse == null ? null : cardResponse.getError()));

			// See if we have started asking KYC questions.
			if (KycInfoActivity.hasKycStarted())
				lblAmount.setText(R.string.walletClearCardCheckStatus);

				// Not yet; we're in the sign up phase.
			else
				lblAmount.setText(R.string.walletClearCardSignUp);

			return;
		}

		// Show the card balance.
		cardHasBalance = true;
		// getData() is assumed to be present whenever isSuccess() is true.
		lblAmount.setText(cardResponse.getData().getFormattedAmount());
	}

	/**
	 * Creates or refreshes the personal and organization token adapters.
	 *
	 * @param balances The updated crypto balances of the personal wallet.
	 */
	private void refreshCreateTokenAdapter(final AccountResponse.Balance[] balances)
	{
		// This follows the same lazy static initialization as setup(). Whichever path runs first
		// creates the shared organization client.
		if (cryptoDW == null)
		{
			try
			{
				WalletCache.getClient("Digital World Wallet", getHandler(), getProgressHandler(), true, cryptoDW -> {

					// Keep the initialized client.
					AssetListFragmentOps.cryptoDW = cryptoDW;
					// The organization balances are fetched first. The personal balances are
					// captured, and both are bound together on the UI thread.
					cryptoDW.getBalancesAutoRefresh(dwBalances -> {

						uiExecutor.post(() ->
						{
							// Update static assets.
							updateNATIVE(dwBalances);

							if (BaseApplication.isClearDevice() || !BuildConfig.FLAVOR.equals("digitalwallet"))
								updateBase(balances); // we have to rebind our UI elements to the existing balance data

							// Each adapter is created once and then refreshed in place, so the
							// RecyclerView keeps the same adapter across refreshes.
							if (tokenValueAdapter == null)
							{
								// Both adapters share one exclusion set and one selector. Each
								// gets its own offers queue and wallet label.
								tokenValueAdapter = new TokenValueAdapter(getActivity(), balances, selector, mode.get(), progressHandler, excludeAssets, offersQueue, "Default Wallet", this::rebindPaging);
								binding.tokenValuesRv.setAdapter(tokenValueAdapter);
							}
							else
								tokenValueAdapter.refresh(balances, excludeAssets);

							if (tokenValueOrgAdapter == null)
							{
								// The organization adapter also reports to rebindPaging, which
								// only reads the personal adapter's pages.
								tokenValueOrgAdapter = new TokenValueAdapter(getActivity(), dwBalances, selector, mode.get(), progressHandler, excludeAssets, dwOffersQueue, "Digital World Wallet", this::rebindPaging);
								binding.tokenValuesOrgRv.setAdapter(tokenValueOrgAdapter);
							}
							else
								tokenValueOrgAdapter.refresh(dwBalances, excludeAssets);
						});

						return null;
					});

					return null;
				});
			}
			catch (SodiumException e)
			{
				Log.e(TAG, "Error setting up stellar client for wallet Digital World Wallet", e);
				String errorString = String.format(parent.getString(R.string.walletSetupError), "Digital World Wallet");
				BaseApplication.getInstance().threadSafeToast(errorString);
			}
		}

		else
		{
			// Update the token adapters.
			cryptoDW.getBalancesAutoRefresh(dwBalances -> {

				uiExecutor.post(() ->
				{
					// Update static assets.
					updateNATIVE(dwBalances);

					if (BaseApplication.isClearDevice() || !BuildConfig.FLAVOR.equals("digitalwallet"))
						updateBase(balances); // we have to rebind our UI elements to the existing balance data

					if (tokenValueAdapter == null)
					{
						tokenValueAdapter = new TokenValueAdapter(getActivity(), balances, selector, mode.get(), progressHandler, excludeAssets, offersQueue, "Default Wallet", this::rebindPaging);
						binding.tokenValuesRv.setAdapter(tokenValueAdapter);
					}
					else
						tokenValueAdapter.refresh(balances, excludeAssets);

					if (tokenValueOrgAdapter == null)
					{
						tokenValueOrgAdapter = new TokenValueAdapter(getActivity(), dwBalances, selector, mode.get(), progressHandler, excludeAssets, dwOffersQueue, "Digital World Wallet", this::rebindPaging);
						binding.tokenValuesOrgRv.setAdapter(tokenValueOrgAdapter);
					}
					else
						tokenValueOrgAdapter.refresh(dwBalances, excludeAssets);
				});

				return null;
			});
		}
	}

	/**
	 * Called when paging binds complete.
	 */
	private void rebindPaging()
	{
		// UI changes happen on the UI thread.
		uiExecutor.post(() ->
		{
			final TokenValueAdapter adapter = tokenValueAdapter;

			// Paging labels reflect tokenValueAdapter alone, whichever adapter finished binding.
			int pageCount = adapter.getTotalPages();
			Log.d(TAG, String.format("Found %d pages of tokens to bind.", pageCount));
			// With zero pages, the count label and the next button are left as they were.
			if (pageCount > 0)
			{
				binding.lblPageCount.setText(String.format(parent.getString(R.string.pageXofY), adapter.getPage(), pageCount));
				binding.lblPageCount.setVisibility(View.VISIBLE);
				// When the current page is already the last, next is hidden. Next is shown only
				// when there are at least two pages.
				if (pageCount == adapter.getPage())
					binding.lblNextPage.setVisibility(View.INVISIBLE);
				else if (pageCount > 1)
					binding.lblNextPage.setVisibility(View.VISIBLE);
			}

			// Now that this is complete, we dismiss the wait dialog.
			this.getProgressHandler().onTaskCompleted("crypto/rebind");
		});
	}

	/**
	 * Our crypto asset, updated whenever balances change.
	 */
	private void updateBase(final AccountResponse.Balance[] balances)
	{
		// Find out how much of our crypto we have...
		final List<AccountResponse.Balance> result = AssetList.filterBalances(balances, parent.getString(R.string.baseAssetIssuer), parent.getString(R.string.baseAssetCode));

		// If we're not showing balances on this account, don't change what's going on on the UI.
		final AtomicReference<ListMode> mode = this.mode;
		Log.d(TAG, "Updating CLEAR balances with mode " + mode);
		if (mode.get() == ListMode.names)
			return;

		// Hide the progress bar.
		getProgressHandler().setCompletedBehavior("crypto/rebind", ProgressBehavior.hide);

		final TextView lblBalance = binding.baseAsset.getRoot().findViewById(R.id.lblBalance);
		final TextView lblUSDV = binding.baseAsset.getRoot().findViewById(R.id.lblUSDValue);
		// Exactly one match counts as a balance. Zero or several matches are both treated as a
		// missing trust line.
		if (result.size() == 1)
		{
			final AccountResponse.Balance b = result.get(0);
			lblBalance.setText(AssetList.autoFormatDecimals(b.getBalance()));
			// Locale.ENGLISH forces a dot decimal separator. For example, a balance of
			// "12.3456789" becomes "12.35" followed by the base currency string.
			lblUSDV.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(b.getBalance()), parent.getString(R.string.baseCurrency)));
		}
		else
		{
			// Our token is not trusted on this account. We can't know the balance until we obtain trust.
			Log.w(TAG, parent.getString(R.string.baseAssetCode) + " is not trusted by this wallet; attempting to trust using selector " + selector);

			// Invoke a sub-handler that can get this account trusted.
			if (selector != null)
				selector.onNoTrustLine(parent.getString(R.string.baseAssetIssuer), parent.getString(R.string.baseAssetCode));

			// Show zero balance in such scenarios.
			lblBalance.setText(R.string.walletZeroBalance);
			lblUSDV.setText(R.string.walletClearDefaultUSD);
		}
	}

	/**
	 * Updates the XLM offer price and number of tokens.
	 *
	 * @param balances The balances of the account.
	 */
	private void updateXLM(final AccountResponse.Balance[] balances)
	{
		// Get our native balance on the account
		final AssetTypeNative ant = new AssetTypeNative();
		// This keeps only native-type entries. A Stellar account normally has exactly one native
		// balance.
		List<AccountResponse.Balance> result = Stream.of(balances).filter((ast) -> ast.getAssetType().equals(ant.getType()))
				.collect(Collectors.toList());

		// If we're not showing balances on this account, don't change what's going on on the UI.
		final AtomicReference<ListMode> mode = this.mode;
		Log.d(TAG, "Updating XLM balances with mode " + mode);
		if (mode.get() == ListMode.names)
			return;

		// Set UI to loading status
		final TextView lblBalance = binding.assetXLM.getRoot().findViewById(R.id.lblBalance);
		final TextView lblUSDV = binding.assetXLM.getRoot().findViewById(R.id.lblUSDValue);
		if (result.size() == 1)
		{
			final AccountResponse.Balance b = result.get(0);
			lblBalance.setText(AssetList.autoFormatDecimals(b.getBalance()));

			final ProgressBar bar = binding.assetXLM.getRoot().findViewById(R.id.progressOffers);
			bar.setVisibility(View.VISIBLE);
			lblUSDV.setText(R.string.walletFindingOffers);

			// Find the best offer, if we can.
			offersQueue.getBestOffer(b, (offer) -> {

				// Run the UI update on the executor UI thread.
				uiExecutor.post(() ->
				{
					// Hide the progress bar.
					bar.setVisibility(View.GONE);
					if (offer != null)
					{
						// Set the value of the asset to be the value * the exchange rate.
						lblUSDV.setText(String.format("%s %s", AssetList.autoFormatDecimals(offer * Double.parseDouble(b.getBalance())), ValueSettingsActivity.getChosenBaseAssetCode(lblUSDV.getContext()).equals("CLEAR") ? "USD" : ValueSettingsActivity.getChosenBaseAssetCode(lblUSDV.getContext())));
					}
					else
						lblUSDV.setText(R.string.accountNoOffers);
				});

				// We always return null.
				return null;
			}, 250, true);
		}
		else
		{
			// Show zero balance in such scenarios.
			lblBalance.setText(R.string.walletZeroBalance);
			lblUSDV.setText(R.string.walletClearDefaultUSD);
		}
	}

	/**
	 * Updates the NATIVE offer price and number of tokens.
	 *
	 * @param balances The balances of the organization account.
	 */
	private void updateNATIVE(final AccountResponse.Balance[] balances)
	{
		// Get our native balance on the account
		final AssetTypeNative ant = new AssetTypeNative();
		// The organization's native balance drives the NATIVE row, not the personal wallet.
		List<AccountResponse.Balance> result = Stream.of(balances).filter((ast) -> ast.getAssetType().equals(ant.getType()))
				.collect(Collectors.toList());

		// If we're not showing balances on this account, don't change what's going on on the UI.
		final AtomicReference<ListMode> mode = this.mode;
		Log.d(TAG, "Updating NATIVE balances with mode " + mode);
		if (mode.get() == ListMode.names)
			return;

		// Set UI to loading status
		final TextView lblBalance = binding.assetNATIVE.getRoot().findViewById(R.id.lblBalance);
		final TextView lblUSDV = binding.assetNATIVE.getRoot().findViewById(R.id.lblUSDValue);
		if (result.size() == 1)
		{
			final AccountResponse.Balance b = result.get(0);
			lblBalance.setText(AssetList.autoFormatDecimals(b.getBalance()));

			final ProgressBar bar = binding.assetNATIVE.getRoot().findViewById(R.id.progressOffers);
			bar.setVisibility(View.VISIBLE);
			lblUSDV.setText(R.string.walletFindingOffers);

			// Find the best offer, if we can.
			if(dwOffersQueue != null)
			{
				dwOffersQueue.getBestOffer(b, (offer) -> {

					// Run the UI update on the executor UI thread.
					uiExecutor.post(() ->
					{
						// Hide the progress bar.
						bar.setVisibility(View.GONE);
						if (offer != null)
							lblUSDV.setText(String.format("%s %s", AssetList.autoFormatDecimals(offer * Double.parseDouble(b.getBalance())), ValueSettingsActivity.getChosenBaseAssetCode(lblUSDV.getContext())));
						else
							lblUSDV.setText(R.string.accountNoOffers);
					});

					// We always return null.
					return null;

				}, 250, true);
			}
		}
		else  // Show zero balance in such scenarios.
		{
			lblBalance.setText(R.string.walletZeroBalance);
			lblUSDV.setText(R.string.walletClearDefaultUSD);
		}
	}

	@Override
	public IProgressHandler getProgressHandler()
	{
		return progressHandler;
	}

	@Override
	public void setProgressHandler(IProgressHandler handler) { this.progressHandler = handler; }

	@Override
	public IStellarRemoteErrorHandler getHandler() { return handler; }
	@Override public void setErrorHandler(IStellarRemoteErrorHandler handler) { this.handler = handler; }

}
