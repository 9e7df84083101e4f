/*
 * Holds typed references to the views of the activity_clearpay_visa layout so callers can use them
 * without repeated id lookups. Both inflate overloads build the view tree and pass it to bind.
 * bind looks up every required child id in a fixed order and throws a NullPointerException that
 * names the first id it cannot find. A successful bind yields an object whose final fields are all
 * non-null, including a nested LayoutAppBarWhiteBinding for the toolbar view. getRoot returns the
 * outer RelativeLayout.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityClearpayVisaBinding implements ViewBinding {
    /**
     * Exposed only through getRoot. bind casts the passed view to RelativeLayout only after all
     * child lookups succeed, so a root of another type fails with ClassCastException rather than
     * with the missing-view message.
     */
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final AppCompatSeekBar amountSeekbar;
    @NonNull
    public final AppCompatButton btnConfirm;
    @NonNull
    public final FrameLayout fragContainer;
    @NonNull
    public final ImageView imgPayAsset;
    @NonNull
    public final ImageView imgTransactions;
    @NonNull
    public final ConstraintLayout layout1;
    @NonNull
    public final ConstraintLayout layoutAssetDetail;
    @NonNull
    public final TextView lblAssetCode;
    @NonNull
    public final TextView lblAssetDivider;
    @NonNull
    public final TextView lblCurrentBalance;
    @NonNull
    public final ProgressBar progressBar;
    /**
     * This field holds a binding object, not a raw view. bind looks up the toolbarLayout view and
     * passes it to LayoutAppBarWhiteBinding.bind, so that layout's children are reached through
     * this field.
     */
    @NonNull
    public final LayoutAppBarWhiteBinding toolbarLayout;
    @NonNull
    public final EditText txtAmount;
    @NonNull
    public final View view;
    @NonNull
    public final View vwDivider;
    @NonNull
    public final RelativeLayout vwHistory;
    @NonNull
    public final RelativeLayout vwPayButton;
    @NonNull
    public final NestedScrollView vwScrollbar;

    /**
     * The constructor is private, so instances come only from bind, which has already null-checked
     * every argument. The fields are final and are never reassigned.
     */
    private ActivityClearpayVisaBinding(@NonNull RelativeLayout rootView,
            @NonNull AppCompatSeekBar amountSeekbar, @NonNull AppCompatButton btnConfirm,
            @NonNull FrameLayout fragContainer, @NonNull ImageView imgPayAsset,
            @NonNull ImageView imgTransactions, @NonNull ConstraintLayout layout1,
            @NonNull ConstraintLayout layoutAssetDetail, @NonNull TextView lblAssetCode,
            @NonNull TextView lblAssetDivider, @NonNull TextView lblCurrentBalance,
            @NonNull ProgressBar progressBar, @NonNull LayoutAppBarWhiteBinding toolbarLayout,
            @NonNull EditText txtAmount, @NonNull View view, @NonNull View vwDivider,
            @NonNull RelativeLayout vwHistory, @NonNull RelativeLayout vwPayButton,
            @NonNull NestedScrollView vwScrollbar) {
        this.rootView = rootView;
        this.amountSeekbar = amountSeekbar;
        this.btnConfirm = btnConfirm;
        this.fragContainer = fragContainer;
        this.imgPayAsset = imgPayAsset;
        this.imgTransactions = imgTransactions;
        this.layout1 = layout1;
        this.layoutAssetDetail = layoutAssetDetail;
        this.lblAssetCode = lblAssetCode;
        this.lblAssetDivider = lblAssetDivider;
        this.lblCurrentBalance = lblCurrentBalance;
        this.progressBar = progressBar;
        this.toolbarLayout = toolbarLayout;
        this.txtAmount = txtAmount;
        this.view = view;
        this.vwDivider = vwDivider;
        this.vwHistory = vwHistory;
        this.vwPayButton = vwPayButton;
        this.vwScrollbar = vwScrollbar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent and no attaching, so the root's layout_ attributes from the XML
     * are not turned into layout params.
     */
    @NonNull
    public static ActivityClearpayVisaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityClearpayVisaBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToParent false and attaches afterwards with addView, while
        // the inflater can still use parent to build the root's layout params. When attachToParent
        // is true, parent must be non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_clearpay_visa, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The root is added to parent before bind runs, so if a required id is missing the
        // exception is thrown while the root is already attached.
        return bind(root);
    }

    /**
     * Can also be called directly on an already inflated tree. Each lookup uses
     * ViewBindings.findChildViewById, which searches the children of rootView, not rootView
     * itself, and returns null when no child matches.
     */
    @NonNull
    public static ActivityClearpayVisaBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the one to report.
        int id;
        // Labeled block: each break skips the constructor call and falls through to the error path
        // with id still set to the view that was not found. Example: if amountSeekbar and
        // btnConfirm are found but fragContainer is not, the block exits with id equal to
        // R.id.fragContainer.
        missingId: {
            id = R.id.amountSeekbar;
            // The generic result is cast to the declared type. A view with this id but an
            // incompatible class throws ClassCastException here instead of producing the
            // missing-view message.
            AppCompatSeekBar amountSeekbar = ViewBindings.findChildViewById(rootView, id);
            if (amountSeekbar == null) {
                break missingId;
            }

            id = R.id.btnConfirm;
            AppCompatButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
            if (btnConfirm == null) {
                break missingId;
            }

            id = R.id.fragContainer;
            FrameLayout fragContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragContainer == null) {
                break missingId;
            }

            id = R.id.imgPayAsset;
            ImageView imgPayAsset = ViewBindings.findChildViewById(rootView, id);
            if (imgPayAsset == null) {
                break missingId;
            }

            id = R.id.imgTransactions;
            ImageView imgTransactions = ViewBindings.findChildViewById(rootView, id);
            if (imgTransactions == null) {
                break missingId;
            }

            id = R.id.layout1;
            ConstraintLayout layout1 = ViewBindings.findChildViewById(rootView, id);
            if (layout1 == null) {
                break missingId;
            }

            id = R.id.layoutAssetDetail;
            ConstraintLayout layoutAssetDetail = ViewBindings.findChildViewById(rootView, id);
            if (layoutAssetDetail == null) {
                break missingId;
            }

            id = R.id.lblAssetCode;
            TextView lblAssetCode = ViewBindings.findChildViewById(rootView, id);
            if (lblAssetCode == null) {
                break missingId;
            }

            id = R.id.lblAssetDivider;
            TextView lblAssetDivider = ViewBindings.findChildViewById(rootView, id);
            if (lblAssetDivider == null) {
                break missingId;
            }

            id = R.id.lblCurrentBalance;
            TextView lblCurrentBalance = ViewBindings.findChildViewById(rootView, id);
            if (lblCurrentBalance == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.toolbarLayout;
            View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            // Runs only after the null check above, so LayoutAppBarWhiteBinding.bind always
            // receives a real view. An exception thrown inside it propagates directly and does not
            // go through the missingId path.
            LayoutAppBarWhiteBinding binding_toolbarLayout = LayoutAppBarWhiteBinding.bind(toolbarLayout);

            id = R.id.txtAmount;
            EditText txtAmount = ViewBindings.findChildViewById(rootView, id);
            if (txtAmount == null) {
                break missingId;
            }

            id = R.id.view;
            // Declared as plain View, so a view of any class with this id passes; only its
            // presence is checked.
            View view = ViewBindings.findChildViewById(rootView, id);
            if (view == null) {
                break missingId;
            }

            id = R.id.vwDivider;
            View vwDivider = ViewBindings.findChildViewById(rootView, id);
            if (vwDivider == null) {
                break missingId;
            }

            id = R.id.vwHistory;
            RelativeLayout vwHistory = ViewBindings.findChildViewById(rootView, id);
            if (vwHistory == null) {
                break missingId;
            }

            id = R.id.vwPayButton;
            RelativeLayout vwPayButton = ViewBindings.findChildViewById(rootView, id);
            if (vwPayButton == null) {
                break missingId;
            }

            id = R.id.vwScrollbar;
            NestedScrollView vwScrollbar = ViewBindings.findChildViewById(rootView, id);
            if (vwScrollbar == null) {
                break missingId;
            }

            // Reached only when every lookup succeeded. Argument order must match the
            // constructor's, because many parameters share a type: two ImageViews, two
            // ConstraintLayouts, three TextViews, two Views and two RelativeLayouts. A swap would
            // compile but store the wrong view in a field.
            return new ActivityClearpayVisaBinding((RelativeLayout) rootView, amountSeekbar,
                    btnConfirm, fragContainer, imgPayAsset, imgTransactions, layout1,
                    layoutAssetDetail, lblAssetCode, lblAssetDivider, lblCurrentBalance,
                    progressBar, binding_toolbarLayout, txtAmount, view, vwDivider, vwHistory,
                    vwPayButton, vwScrollbar);
        }
        // getResourceName turns the numeric id into its package:type/entry name, so the message is
        // readable. In the example above the message ends in id/fragContainer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
