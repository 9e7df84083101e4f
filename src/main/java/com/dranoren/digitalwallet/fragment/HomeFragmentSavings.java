/*
 * Shows a running savings total above an embedded AssetListSavingsFragment: addBalance adds
 * amounts to a static total and posts the formatted value to tvAmount on the main thread, and
 * refresh clears the total before asking the child list to refresh.
 */
package com.dranoren.digitalwallet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.activity.DashboardActivity;
import com.dranoren.digitalwallet.activity.ValueSettingsActivity;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.databinding.FragmentHomeSavingsBinding;
import com.dranoren.digitalwallet.helper.Utils;

import io.reactivex.disposables.CompositeDisposable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class HomeFragmentSavings extends BaseFragment{
	private static final String TAG = "HomeFragment";
	private final CompositeDisposable disposable = new CompositeDisposable();
	private final AssetListSavingsFragment assetListSavings = new AssetListSavingsFragment();
	private FragmentHomeSavingsBinding binding;
	private DashboardActivity parent;
	private static final AtomicReference<TokenValueAdapter.ListMode> mode = new AtomicReference<>();
	private Handler uiExecutor;
	/**
	 * Static, so the total is shared by every instance and survives recreation of the fragment
	 * until refresh resets it.
	 */
	private static double balance = 0;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = FragmentHomeSavingsBinding.inflate(inflater, container, false);
		View view = binding.getRoot();
		parent = (DashboardActivity) getActivity();

		if (getActivity() != null) {
			uiExecutor = new Handler(getActivity().getMainLooper());
		}

		setupListeners();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The progress ring starts empty, out of a maximum of 100.
		binding.circularProgress.setProgress(0, 100);
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.assetListFragmentContainer, assetListSavings, assetListSavings.getUniqueTag()).commit();

	}

	private void setupListeners() {
		binding.menuBtn.setOnClickListener(view -> {
			startActivity(new Intent(getActivity(), ValueSettingsActivity.class));
		});
	}

	/**
	 * Example in an English locale: after adding 0.25 the text is "0.2500"; after reaching 1234.5
	 * it is "1,234.50". Totals below 1, negative ones included, get four decimals.
	 */
	public void addBalance(double amount) {
		DecimalFormat d = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());

		balance += amount;

		if(balance < 1)
			d.applyPattern("#,#0.0000");
		else
			d.applyPattern("#,###,###,###.00");

		// The posted task reads balance when it runs, so when several additions happen in quick
		// succession it shows the total at that moment.
		uiExecutor.post(() ->{
					binding.tvAmount.setText(d.format(balance));
					Utils.refitText(binding.tvAmount, 15.0f, 40.0f);

				}
		);
	}

	@Override
	public void onStop() {
		super.onStop();
		disposable.clear();
	}

	@Override
	public void refresh() {
		super.refresh();
		// Reset before the child list refreshes, so amounts added afterwards build the total from
		// zero.
		balance = 0.0;
		assetListSavings.refresh();
	}
}
