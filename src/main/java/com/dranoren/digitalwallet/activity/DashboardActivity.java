/*
 * Runs the main dashboard: a checking home fragment, a savings home fragment and an empty fragment
 * share one container. Switching between them hides the current one and shows another, and an
 * ellipse under the bottom tab bar follows the selected tab. The active fragment is refreshed on
 * each resume, tab change and swipe-to-refresh. The user tab opens an external contact picker, and
 * its result starts ContactTransactionActivity for the chosen contact. Errors from the fragments
 * come back through the IStellarRemoteErrorHandler methods, which log or show a toast.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.crypto.IStellarRemoteErrorHandler;
import com.dranoren.digitalwallet.crypto.Wallet;
import com.dranoren.digitalwallet.databinding.ActivityDashboardBinding;
import com.dranoren.digitalwallet.fragment.BaseFragment;
import com.dranoren.digitalwallet.fragment.EmptyFragment;
import com.dranoren.digitalwallet.fragment.HomeFragmentChecking;
import com.dranoren.digitalwallet.fragment.HomeFragmentSavings;
import com.dranoren.digitalwallet.helper.ProgressBehavior;
import com.dranoren.digitalwallet.helper.ProgressHandler;
import com.dranoren.digitalwallet.helper.Utils;
import com.dranoren.dlt.DecryptedMqttMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DashboardActivity extends AppCompatActivity implements IStellarRemoteErrorHandler {

    private static final String TAG = "DashboardActivity";
    public final HomeFragmentSavings homeFragmentSavings = new HomeFragmentSavings();
    public final HomeFragmentChecking homeFragmentChecking = new HomeFragmentChecking();
    public final EmptyFragment emptyFragment = new EmptyFragment();
    private final FragmentManager fm = getSupportFragmentManager();
    /**
     * The four tabs that clearTabSelection resets; the QR tab is not in this list and is reset
     * separately.
     */
    private final List<ImageView> tabItems = new ArrayList<>();
    /**
     * Null until the first loadFragment call, which then treats homeFragmentChecking as the
     * previous fragment.
     */
    private BaseFragment active = null;
    private Wallet activeWallet = null;
    /**
     * Request code that onActivityResult matches for the contact picker.
     */
    private static final int CONTACT_LIST_REQUEST_CODE = 765;
    private ActivityDashboardBinding binding;
    private ProgressHandler progressHandler;
    /**
     * The last tab chosen through selectTab; clicking the selected QR tab clicks this tab again.
     */
    private ImageView selectedTab;
    private Handler uiExecutor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments are added anew below, so none is restored from the saved state.
        super.onCreate(null);
        binding = ActivityDashboardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorGradientBg2));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setDefaultWallet();
        homeFragmentChecking.setErrorHandler(this);
        homeFragmentSavings.setErrorHandler(this);
        emptyFragment.setErrorHandler(this);
        // Each fragment is added hidden under its own tag ("3" empty, "2" savings, "1" checking),
        // so switching only toggles visibility.
        fm.beginTransaction().add(R.id.container, emptyFragment, "3").hide(emptyFragment).commit();
        fm.beginTransaction().add(R.id.container, homeFragmentSavings, "2").hide(homeFragmentSavings).commit();
        fm.beginTransaction().add(R.id.container, homeFragmentChecking, "1").hide(homeFragmentChecking).commit();
        // One handler shared by all three fragments; the "crypto/rebind" task hides progress when
        // it completes.
        progressHandler = new ProgressHandler(this, binding.lblProgressLabel, binding.progressBar);
        progressHandler.setCompletedBehavior("crypto/rebind", ProgressBehavior.hide);
        homeFragmentChecking.setProgressHandler(progressHandler);
        homeFragmentSavings.setProgressHandler(progressHandler);
        emptyFragment.setProgressHandler(progressHandler);
        configTabItem();
        // Created last; onResume, which posts to it, runs after onCreate.
        uiExecutor = new Handler(getMainLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.tabQR.setImageResource(R.drawable.ic_scan);
        // On the first resume active is null, so checking is loaded and the home tab is clicked,
        // which also selects it and moves the ellipse. The active fragment is refreshed on every
        // resume.
        uiExecutor.post(() -> {
            if (active == null) {
                loadFragment(homeFragmentChecking);
                binding.tabHome.performClick();
            }
            active.refresh();
        });
    }

    private void configTabItem() {
        tabItems.clear();
        tabItems.add(binding.tabHome);
        tabItems.add(binding.tabWallet);
        tabItems.add(binding.tabStar);
        tabItems.add(binding.tabUser);
        binding.tabHome.setOnClickListener(view -> {
            selectTab(binding.tabHome);
            loadFragment(homeFragmentChecking);
        });
        binding.tabWallet.setOnClickListener(view -> {
            selectTab(binding.tabWallet);
            loadFragment(homeFragmentSavings);
        });
        binding.tabStar.setOnClickListener(view -> {
            selectTab(binding.tabStar);
            loadFragment(emptyFragment);
        });
        binding.tabUser.setOnClickListener(view -> {
            // This tab needs the external contacts package. The picker is launched by explicit
            // component with ACTION_PICK on the contacts URI, and its result arrives in
            // onActivityResult under code 765.
            if (Utils.doesPackageExist(this, "com.dranoren.clearnames")) {
                ComponentName componentName = new ComponentName("com.dranoren.clearnames",
                        "com.dranoren.clearnames.activities.InsertOrEditContactActivity");
                Intent startMain = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                startMain.setComponent(componentName);
                startActivityForResult(startMain, CONTACT_LIST_REQUEST_CODE);
            } else {
                BaseActivity.threadSafeToast(this, "ClearDID Contacts is not installed.");
            }
        });
        binding.tabQR.setOnClickListener(view -> toggleQRTab());
        binding.vwSwipeRefresh.setOnRefreshListener(() -> {
            active.refresh();
            // The spinner is stopped right after refresh is called and does not wait for any work
            // that refresh starts.
            binding.vwSwipeRefresh.setRefreshing(false);
        });
        binding.ivSettings.setOnClickListener(v -> startActivity(new Intent(DashboardActivity.this, ValueSettingsActivity.class)));

        binding.ivSign.setOnClickListener(v -> startActivity(SignTransactionActivity.createSignTransition(DashboardActivity.this, "Digital World Wallet")));

    }

    /**
     * If the QR tab is selected, the last regular tab is clicked again. Otherwise the cross icon
     * is shown and the scanner opens, and onResume restores the scan icon on return.
     */
    private void toggleQRTab() {
        if (binding.tabQR.isSelected()) {
            selectedTab.performClick();
        } else {
            binding.tabQR.setImageResource(R.drawable.ic_cross);
            startActivity(new Intent(this, ScanQRCodeActivity.class));
        }
    }

    private void setDefaultWallet() {
        activeWallet = Wallet.getDefaultWallet(getApplicationContext());
    }

    private void selectTab(ImageView tab) {
        // Null and already selected tabs are ignored, so clicking the current tab again only
        // reloads its fragment.
        if (tab == null || tab.isSelected()) return;
        clearTabSelection();
        tab.setSelected(true);
        moveActiveEllipse(tab.getId());
        selectedTab = tab;
    }

    /**
     * Copies the bottom bar's constraints and pins the ellipse's start and end to the tab's start
     * and end, which centres it under the tab. It pins the ellipse's top to the tab's bottom, then
     * applies the change with an animated transition.
     */
    private void moveActiveEllipse(int tabId) {
        ConstraintSet set = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.bottomTab);
        set.clone(constraintLayout);
        set.connect(R.id.activeEllipse, ConstraintSet.START, tabId, ConstraintSet.START);
        set.connect(R.id.activeEllipse, ConstraintSet.END, tabId, ConstraintSet.END);
        set.connect(R.id.activeEllipse, ConstraintSet.TOP, tabId, ConstraintSet.BOTTOM);
        TransitionManager.beginDelayedTransition(constraintLayout);
        set.applyTo(constraintLayout);

    }

    /**
     * Each of the four tabs is deselected and given a black SRC_IN tint, and the QR tab gets its
     * scan icon back.
     */
    private void clearTabSelection() {
        for (ImageView imageView : tabItems) {
            imageView.setSelected(false);
            imageView.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.SRC_IN);
        }
        binding.tabQR.setSelected(false);
        binding.tabQR.setImageResource(R.drawable.ic_scan);
    }

    /**
     * Hides the previous fragment and shows the given one in one transaction, then refreshes it.
     * On the first call the already hidden homeFragmentChecking stands in as the previous
     * fragment. Loading the current fragment again hides and shows it and refreshes it.
     */
    public void loadFragment(BaseFragment fragment) {
        BaseFragment oldActive = null;
        if (active == null) active = homeFragmentChecking;
        oldActive = active;
        active = fragment;
        fm.beginTransaction().hide(oldActive).show(active).commit();
        active.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. A contact URI opens ContactTransactionActivity with asset
        // code "CLEAR", a missing URI shows the accountNoContact toast, and other request codes
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CONTACT_LIST_REQUEST_CODE:
                    if (data != null && data.getData() != null) {
                        startActivity(ContactTransactionActivity.createContactTransactionTransition(DashboardActivity.this, "CLEAR", data.getData()));
                    } else {
                        BaseActivity.threadSafeToast(this, getString(R.string.accountNoContact));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onToastStringResource(int value) {
        // Shows the string resource through BaseApplication's thread-safe toast.
        BaseApplication.getInstance().threadSafeToast(this.getString(value));
    }

    @Override
    public void onRemoteError(RemoteException e) {
        // The handlers from here on only log; a notification is logged at error level and not
        // otherwise handled.
        Log.e(TAG, "Remote error handler.", e);

    }

    @Override
    public void onGenericError(Exception e) {
        Log.e(TAG, "Generic error handler.", e);
    }

    @Override
    public void onIOError(IOException e) {
        Log.e(TAG, "IO error handler.", e);
    }

    @Override
    public void onNotificationReceived(DecryptedMqttMessage notification) {
        Log.e(TAG, "Notification received.");
    }
}
