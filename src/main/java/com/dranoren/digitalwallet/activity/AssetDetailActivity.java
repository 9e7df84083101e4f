/*
 * Shows details for one asset and lets the user watch, unwatch or buy it. onCreate reads the asset
 * code and issuer from the launching intent, looks up the currency and its organization through
 * AssetList, and wires the watch, visit, buy and back buttons unless the lookup set noAsset. Each
 * onResume starts a load task that, after a 250 ms delay, fills the RecyclerView with label/value
 * rows: from the organization and currency when an organization was found, otherwise from fixed
 * rows. Watch toggling asks crypto about the account's trustline and balance before changing the
 * trustline or only the local watch list, then returns to the dashboard. ProgressHandler tracks
 * the two task keys and hides its label and bar when each completes.
 */
package com.dranoren.digitalwallet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.Constants;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.adapter.LabelValueAdapter;
import com.dranoren.digitalwallet.adapter.TokenValueAdapter;
import com.dranoren.digitalwallet.crypto.AssetList;
import com.dranoren.digitalwallet.crypto.OrgCurrency;
import com.dranoren.digitalwallet.crypto.OrgDocumentation;
import com.dranoren.digitalwallet.crypto.OrgPrincipal;
import com.dranoren.digitalwallet.crypto.StellarToml;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.databinding.ActivityAssetDetailBinding;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.model.LabelValueModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.stellar.sdk.AssetTypeCreditAlphaNum;
import org.stellar.sdk.AssetTypeCreditAlphaNum12;
import org.stellar.sdk.AssetTypeCreditAlphaNum4;
import org.stellar.sdk.responses.AccountResponse;

public class AssetDetailActivity extends BaseActivity {
    private static final String TAG = "AssetDetailActivity";

    /**
     * Keys for ProgressHandler; onCreate sets both to hide on completion, and each start must be
     * matched by a completion with the same key.
     */
    private static final String CHANGE_TRUST_TASK = "asset/changeTrust";
    private static final String LOAD_DETAILS_TASK = "asset/details";

    /**
     * Intent extra names shared by buildViewAssetDetailsIntent, which writes them, and onCreate,
     * which reads them.
     */
    private static final String ASSET_CODE_EXTRA = "assetCode";
    private static final String ASSET_ISSUER_EXTRA = "assetIssuer";

    /**
     * Set only by alertUserNoAsset; when true, onCreate leaves the watch, visit, buy and back
     * views without click listeners.
     */
    private boolean noAsset = false;
    private String issuer;
    private String code;

    /**
     * Stay null when there is no code, no issuer or no match in AssetList; triggerDetailLoad,
     * promptExternalWebsite and navigateToAssetWebsite branch on whether org is null.
     */
    private OrgCurrency currency;
    private StellarToml org;

    private ActivityAssetDetailBinding binding;

    private ProgressHandler progressHandler;

    private RecyclerView rvAssetDetails;
    /**
     * Created by the first bindOrgDetails call and refreshed in place on later resumes.
     */
    private LabelValueAdapter labelValueAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityAssetDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Color the status bar to match the title gradient.
        Window window = getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorGradientBg2));
        // Change status bar text color to dark.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvAssetDetails = binding.rvAssetDetails;
        rvAssetDetails.setHasFixedSize(true);
        rvAssetDetails.setNestedScrollingEnabled(false);
        rvAssetDetails.setLayoutManager(linearLayoutManager);
        rvAssetDetails.setItemAnimator(new DefaultItemAnimator());

        progressHandler = new ProgressHandler(
                AssetDetailActivity.this,
                binding.lblProgressLabel,
                binding.progressBar);
        // Both tasks hide the progress label and bar once completed instead of leaving a finished
        // state on screen.
        progressHandler.setCompletedBehavior(LOAD_DETAILS_TASK, ProgressBehavior.hide);
        progressHandler.setCompletedBehavior(CHANGE_TRUST_TASK, ProgressBehavior.hide);

        code = getIntent().getStringExtra(ASSET_CODE_EXTRA);
        issuer = getIntent().getStringExtra(ASSET_ISSUER_EXTRA);

        // A missing code flags noAsset. With a code and an issuer, the lookup sets currency and
        // org, or flags noAsset when nothing matches. With a code but no issuer, nothing is
        // flagged and currency and org stay null, so the page continues and later shows the fixed
        // rows from bindNativeAsset.
        if (code != null) {
            if (issuer != null) {
                currency = AssetList.findAssetDetails(issuer, code);

                if (currency != null) {
                    org = currency.getOrganization();
                } else {
                    alertUserNoAsset();
                }
            }
        } else {
            alertUserNoAsset();
        }

        if (!noAsset) {
            // A base asset cannot be unwatched, so the control is greyed and a tap only shows a
            // toast.
            if (AssetList.isAssetBase(this,
                    (AssetTypeCreditAlphaNum) AssetTypeCreditAlphaNum.create(null, code, issuer)))
            {
                binding.imgWatch.setImageResource(R.drawable.ic_unwatch);
                binding.imgWatch.setImageTintList(ColorStateList.valueOf(Color.LTGRAY));
                binding.lblWatch.setTextColor(Color.LTGRAY);
                binding.lblWatch.setText(R.string.assetDetailUnwatch);

                binding.vwWatchAsset.setOnClickListener(v ->
                        BaseApplication.getInstance().threadSafeToast("Cannot unwatch base asset")
                );
            } else {
                // Other assets show watch or unwatch from the current stored state; a tap goes to
                // toggleAssetWatch, which changes it.
                if (TokenValueAdapter.isAssetWatched(this, issuer, code)) {
                    binding.imgWatch.setImageResource(R.drawable.ic_unwatch);
                    binding.lblWatch.setText(R.string.assetDetailUnwatch);
                } else {
                    binding.imgWatch.setImageResource(R.drawable.ic_watch);
                    binding.lblWatch.setText(R.string.assetDetailWatch);
                }

                binding.vwWatchAsset.setOnClickListener(this::toggleAssetWatch);
            }

            binding.vwVisit.setOnClickListener(v -> promptExternalWebsite());
            binding.vwBuyAsset.setOnClickListener(this::transitionBuyAsset);
            binding.ivBack.setOnClickListener(view -> onBackPressed());
        }
    }

    /**
     * Opens the dashboard and finishes this screen; used after each successful watch change and
     * when no default wallet exists.
     */
    private void returnToMainActivity() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the asset as watched before opening the shop for it with the default wallet's name,
     * issuer and code, then finishes this screen.
     */
    private void transitionBuyAsset(View view) {
        // Make it watched, since we're buying it. Need
        // it to show up.
        TokenValueAdapter.addStaticAsset(this, issuer, code);

        Wallet wallet = Wallet.getDefaultWallet(this);

        // Without a default wallet there is nothing to buy with, so the user goes back to the
        // dashboard instead of the shop.
        if (wallet != null) {
            startActivity(ShopActivity.createShopTransition(this, wallet.getName(), issuer, code, false));
            finish();
        } else {
            returnToMainActivity();
        }
    }

    /**
     * The limit is picked from the watched state before any network work: "0" to remove the
     * trustline when watched, Constants.MAX_ASSET_LIMIT to add one when not. The trustline check
     * then picks one of four paths: only toggle the local list, check the balance and then remove
     * the trustline, or change the trustline directly.
     */
    private void toggleAssetWatch(View view) {
        final String limit;

        if (TokenValueAdapter.isAssetWatched(this, issuer, code)) {
            runOnUiThread(() -> progressHandler.onTaskStarted(CHANGE_TRUST_TASK, "Removing from watch list . . ."));
            limit = "0";
        } else {
            runOnUiThread(() -> progressHandler.onTaskStarted(CHANGE_TRUST_TASK, "Adding to watch list . . ."));
            limit = Constants.MAX_ASSET_LIMIT; // Near the max trustline limit.
        }

        // Codes longer than 4 characters need the 12-character asset type: "USD" (3 characters)
        // becomes AlphaNum4, "ABCDE" (5 characters) becomes AlphaNum12.
        final AssetTypeCreditAlphaNum asset = (code.length() > 4)
                ? new AssetTypeCreditAlphaNum12(code, issuer)
                : new AssetTypeCreditAlphaNum4(code, issuer);

        crypto.hasTrustLine(asset, hasTrustLine -> {
            // The watched state is read again inside the callback, so the branches follow the
            // state at the time the trustline answer arrives.
            if (TokenValueAdapter.isAssetWatched(this, issuer, code)
                    && !hasTrustLine) {
                // Watched but without a trustline: only remove it from the watched list.
                runOnUiThread(() -> {
                    TokenValueAdapter.toggleStaticAsset(this, issuer, code);
                    returnToMainActivity();
                });
            } else if (hasTrustLine && !TokenValueAdapter.isAssetWatched(this, issuer, code)) {
                // Add this asset to the watched assets, but trustline already exists.
                runOnUiThread(() -> {
                    TokenValueAdapter.toggleStaticAsset(this, issuer, code);
                    returnToMainActivity();
                });
            } else if (limit.equals("0")) {
                // If the trustline exists already and the user is unwatching, check to
                // ensure the trustline doesn't have a balance.
                crypto.getBalancesAutoRefresh(balances -> {
                    // Scans for the balance whose code and issuer match this asset. If no entry
                    // matches, neither changeTrust nor onTaskCompleted runs.
                    for (AccountResponse.Balance balance : balances) {
                        if (balance.getAssetCode() != null
                                && balance.getAssetIssuer().isPresent()
                                && balance.getAssetIssuer() != null
                                && balance.getAssetIssuer().isPresent()
                                && balance.getAssetCode().get().equals(code)
                                && balance.getAssetIssuer().get().equals(issuer))
                        {
                            // Only a zero balance lets the trustline be removed; "0.0000000"
                            // parses to 0.0 and passes, while a null or nonzero balance shows the
                            // toast and ends the task.
                            if (balance.getBalance() != null && Double.parseDouble(balance.getBalance()) == 0) {
                                changeTrust(asset, limit);
                            } else {
                                BaseApplication
                                        .getInstance()
                                        .threadSafeToast("Cannot unwatch an asset with a balance.");

                                runOnUiThread(() -> progressHandler.onTaskCompleted(CHANGE_TRUST_TASK));
                            }

                            // Stops at the first matching balance, so at most one trust change or
                            // toast follows.
                            break;
                        }
                    }

                    return null;
                });
            } else {
                // Reached, for example, when the asset is neither watched nor trusted; a trustline
                // is created with the large limit.
                changeTrust(asset, limit);
            }

            return null;
        });
    }

    /**
     * Submits the trustline change and reads a three-way result: true toggles the local watch list
     * and returns to the dashboard, null reports that the issuer account does not exist, and false
     * reports a general failure.
     */
    private void changeTrust(AssetTypeCreditAlphaNum asset, String limit) {
        crypto.trustAsset(
                asset,
                limit,
                (result) -> {

                    if (result != null && result) {
                        runOnUiThread(() -> {
                            TokenValueAdapter.toggleStaticAsset(this, issuer, code);
                            returnToMainActivity();
                        });
                    } else if (result == null) {
                        BaseApplication
                                .getInstance()
                                .threadSafeToast("The specified issuer account doesn't exist.");
                    } else {
                        BaseApplication
                                .getInstance()
                                .threadSafeToast("Something went wrong. Please try again.");
                    }

                    // Ends the change task on every path, including success, where the screen is
                    // already finishing.
                    runOnUiThread(() -> progressHandler.onTaskCompleted(CHANGE_TRUST_TASK));
                    return null;
                }
        );
    }

    /**
     * Fixed rows for the native asset: logo, "NATIVE" code, organization name, description, a
     * website row that carries its Uri, plus phone and address rows. No email row is added.
     */
    private List<LabelValueModel> bindNativeAsset() {
        Log.d(TAG, "Binding hard-coded native asset information.");
        binding.imgAssetLogo.setImageResource(R.drawable.ic_native_original);
        binding.lblAssetCode.setText("NATIVE");

        List<LabelValueModel> orgDetails = new ArrayList<>();

        addLabel(orgDetails, R.string.assetDetailsOrgName, "Digital World");
        addLabel(orgDetails, R.string.assetDetailsOrgDescription, "The Digital World is a new millennium of sovereignty, privacy, health, & unity for all people.");

        Uri website = Uri.parse("https://native-org.example/");

        addLabel(orgDetails, R.string.assetDetailsWebsite, website.toString(), website);

        String phone = "";
        addCallLabel(orgDetails, phone);
        String address = "";
        addLabel(orgDetails, R.string.assetDetailOrgAddress, address);

        return orgDetails;
    }

    /**
     * Fixed rows for the card, used when the screen was opened without an asset code. Adds the
     * same rows as the native asset plus an email row.
     */
    private List<LabelValueModel> bindClearCard() {
        Log.d(TAG, "Binding hard-coded Digital Wallet Card information.");
        binding.imgAssetLogo.setImageResource(R.drawable.ic_card);
        binding.lblAssetCode.setText(R.string.walletClearCardName);

        List<LabelValueModel> orgDetails = new ArrayList<>();

        addLabel(orgDetails, R.string.assetDetailsOrgName, "Example Card Issuer");
        addLabel(orgDetails, R.string.assetDetailsOrgDescription, "Example Card Issuer provides the Digital Wallet Visa card as a way to turn your CLEAR Rewards into USD that you can spend anywhere Visa is accepted.");

        Uri website = Uri.parse("https://card-issuer.example/card");

        addLabel(orgDetails, R.string.assetDetailsWebsite, website.toString(), website);

        String email = "sales@card-issuer.example";
        addEmailLabel(orgDetails, email);
        String phone = "+1.555.010.0100";
        addCallLabel(orgDetails, phone);
        String address = "100 Example Street, Example City, U.S.A.";
        addLabel(orgDetails, R.string.assetDetailOrgAddress, address);

        return orgDetails;
    }

    /**
     * Records the missing asset and shows a toast, but does not close the screen; onResume still
     * runs triggerDetailLoad.
     */
    private void alertUserNoAsset() {
        noAsset = true;
        BaseApplication.getInstance().threadSafeToast(getString(R.string.assetDetailsNoAsset));
    }

    /**
     * Runs on every resume, so details are rebuilt each time the screen returns. The work is
     * posted to a Handler created on the calling main thread and runs 250 ms later.
     */
    private void triggerDetailLoad() {
        progressHandler.onTaskStarted(LOAD_DETAILS_TASK,
                getString(R.string.assetDetailTaskDescription));
        // Load the details after a short delay.
        new Handler().postDelayed(() -> {
            List<LabelValueModel> details;

            // With an organization, its logo (when documentation exists) and the currency image
            // load through Picasso, which shows a refresh icon while loading and an error icon on
            // failure; the rows come from extractOrgDetails.
            if (org != null) {
                if (org.getOrgDocumentation() != null) {
                    Log.d(TAG, "Attempting org logo load from " +
                            org.getOrgDocumentation().getLogo());
                    Picasso.get()
                            .load(org.getOrgDocumentation().getLogo())
                            .placeholder(R.drawable.ic_refresh)
                            .error(R.drawable.ic_error)
                            .into(binding.imgOrgLogo);
                }

                Log.d(TAG, "Attempting asset image load from " + currency.getImage());
                Picasso.get()
                        .load(currency.getImage())
                        .placeholder(R.drawable.ic_refresh)
                        .error(R.drawable.ic_error)
                        .into(binding.imgAssetLogo);
                binding.lblAssetCode.setText(code);

                details = extractOrgDetails();
            } else {
                // Without an organization, a null code gives the card rows; any non-null code,
                // including a failed lookup or a missing issuer, gives the native asset rows.
                details = code == null ? bindClearCard() : bindNativeAsset();
            }

            bindOrgDetails(details);
        }, 250);
    }

    @Override
    protected void onResume() {
        super.onResume();
        triggerDetailLoad();
    }

    /**
     * Runs on the UI thread, creating the adapter once and refreshing it afterwards, then ends the
     * load task.
     */
    private void bindOrgDetails(List<LabelValueModel> orgDetails) {
        runOnUiThread(() -> {
            if (labelValueAdapter == null) {
                labelValueAdapter = new LabelValueAdapter(this, orgDetails);
                rvAssetDetails.setAdapter(labelValueAdapter);
            } else {
                labelValueAdapter.refresh(orgDetails);
            }

            progressHandler.onTaskCompleted(LOAD_DETAILS_TASK);
        });
    }

    /**
     * Null values add no row, so absent fields simply drop out of the list.
     */
    private void addLabel(List<LabelValueModel> orgDetails, int labelResource, String value) {
        if (value != null) {
            orgDetails.add(new LabelValueModel(labelResource, value));
        }
    }

    /**
     * Phone row whose tap action is call.
     */
    private void addCallLabel(List<LabelValueModel> orgDetails, String phone) {
        if (phone != null) {
            orgDetails.add(new LabelValueModel(
                    R.string.assetDetailsOrgPhone,
                    phone,
                    LabelValueModel.ClickAction.call
            ));
        }
    }

    /**
     * Email row whose tap action is email; the current asset code is passed along as the row's
     * extra value.
     */
    private void addEmailLabel(List<LabelValueModel> orgDetails, String email) {
        if (email != null) {
            orgDetails.add(new LabelValueModel(
                    R.string.assetDetailsOrgEmail,
                    email,
                    LabelValueModel.ClickAction.email,
                    code
            ));
        }
    }

    /**
     * Variant that attaches a Uri to the row, used for the website and the attested address.
     */
    private void addLabel(List<LabelValueModel> orgDetails, int labelResource, String value, Uri uri) {
        if (value != null) {
            orgDetails.add(new LabelValueModel(labelResource, value, uri));
        }
    }

    /**
     * Builds rows in display order: organization documentation fields, then currency fields, then
     * one row per principal. Expects org and currency to be set, which triggerDetailLoad checks
     * through org.
     */
    private List<LabelValueModel> extractOrgDetails() {
        Log.d(TAG, "Assembling org and currency information for " + org);

        List<LabelValueModel> orgDetails = new ArrayList<>();

        OrgDocumentation documentation = org.getOrgDocumentation();
        if (documentation != null) {
            addLabel(orgDetails, R.string.assetDetailsOrgName, documentation.getName());
            addLabel(orgDetails, R.string.assetDetailsOrgDba, documentation.getDba());
            addLabel(orgDetails, R.string.assetDetailsOrgDescription, documentation.getDescription());
            addLabel(orgDetails, R.string.assetDetailsWebsite, documentation.getUrl().toString(), documentation.getUrl());
            addEmailLabel(orgDetails, documentation.getEmail());
            addCallLabel(orgDetails, documentation.getPhone());
            addLabel(orgDetails, R.string.assetDetailsOrgLicense, documentation.getLicenseNumber());
            addLabel(orgDetails, R.string.assetDetailsOrgLicenseType, documentation.getLicenseType());
            addLabel(orgDetails, R.string.assetDetailsOrgLicenseAuthority, documentation.getLicensingAuthority());
            // The address row carries the attestation Uri when one exists; otherwise it is plain
            // text.
            if (documentation.getPhysicalAddressAttestation() != null) {
                addLabel(orgDetails, R.string.assetDetailOrgAddress, documentation.getPhysicalAddress(), documentation.getPhysicalAddressAttestation());
            } else {
                addLabel(orgDetails, R.string.assetDetailOrgAddress, documentation.getPhysicalAddress());
            }
        }

        addLabel(orgDetails, R.string.assetDetailsDescription, currency.getDesc());
        addLabel(orgDetails, R.string.assetDetailsStatus, currency.getStatus());
        addLabel(orgDetails, R.string.assetDetailRedemptionInstructions, currency.getRedemptionInstructions());
        addLabel(orgDetails, R.string.assetDetailConditions, currency.getConditions());
        addLabel(orgDetails, R.string.assetDetailsApprovalCriteria, currency.getApprovalCriteria());
        // The regulated row is always added, showing the localized yes or no.
        addLabel(orgDetails, R.string.assetDetailsRegulated, localized(currency.isRegulated() ? R.string.yes : R.string.no));
        // Anchor symbol and type are shown only for anchored assets.
        if (currency.isAssetAnchored()) {
            addLabel(orgDetails, R.string.assetDetailsAnchoredSymbol, currency.getAnchorAssetSymbol());
            addLabel(orgDetails, R.string.assetDetailsAnchorType, currency.getAnchorAssetType());
        }
        // A fixed number above zero is formatted in the default locale, for example 1000000
        // becomes "1000000". Zero or less becomes null, and addLabel then skips the row.
        addLabel(orgDetails,
                R.string.assetDetailsFixedNumber,
                currency.getFixedNumber() > 0 ? String.format(Locale.getDefault(), "%d", currency.getFixedNumber()) : null);
        if (currency.getCollateralAddressMessages() != null) {
            // Collateral messages are joined with newlines so each shows on its own line within
            // one row.
            addLabel(orgDetails, R.string.assetDetailsCollateral, String.join("\n", currency.getCollateralAddressMessages()));
        }

        if (org.getOrgPrincipals() != null) {
            // Each principal row is labelled with the principal's name and shows their email. Its
            // tap action is search, with a query made of the name, a comma, and the organization
            // name with spaces turned into plus signs; "Org Name" becomes "Org+Name".
            for (final OrgPrincipal principal : org.getOrgPrincipals()) {
                orgDetails.add(
                        new LabelValueModel(
                                String.format(getString(R.string.assetDetailsOrgPrincipal), principal.getName()),
                                principal.getEmail(),
                            LabelValueModel.ClickAction.search,
                                String.join(
                                        ",",
                                        principal.getName(),
                                        documentation.getName().replace(" ", "+")
                                )
                        )
                );
            }
        }

        return orgDetails;
    }

    private String localized(int stringResource) {
        return getString(stringResource);
    }

    /**
     * Builds the launch intent with the code and issuer extras that onCreate reads back.
     */
    public static Intent buildViewAssetDetailsIntent(Context context, String code, String issuer) {

        Intent intent = new Intent(context, AssetDetailActivity.class);
        intent.putExtra(ASSET_CODE_EXTRA, code);
        intent.putExtra(ASSET_ISSUER_EXTRA, issuer);

        return intent;
    }







    /**
     * Asks for confirmation before leaving the app when the organization's URL contains neither of
     * the two listed hosts. When org is null, or the URL matches one of them, the site opens
     * without a prompt.
     */
    private void promptExternalWebsite() {
        if (org != null &&
                !org.getOrgDocumentation().getUrl().toString().contains("native-org.example") &&
                !org.getOrgDocumentation().getUrl().toString().contains("native-org-global.example"))
        {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.assetDetailsConfirmWebsite)
                    .setPositiveButton(R.string.yes, (dialog1, which) -> navigateToAssetWebsite())
                    .setNegativeButton(R.string.no, null)
                    .create();
            dialog.show();
        } else {
            navigateToAssetWebsite();
        }

    }

    /**
     * Picks the URL in the same way triggerDetailLoad picks rows: the organization's URL, the card
     * page when there is no code, otherwise a Stellar lumens page.
     */
    private void navigateToAssetWebsite() {
        Uri urlToUse;

        if (org != null) {
            urlToUse = org.getOrgDocumentation().getUrl();
        } else if (code == null) {
            urlToUse = Uri.parse("https://card-issuer.example/card");
        } else {
            urlToUse = Uri.parse("https://stellar.org/lumens");
        }

        runOnUiThread(() -> startActivity(new Intent(Intent.ACTION_VIEW, urlToUse)));
    }
}
