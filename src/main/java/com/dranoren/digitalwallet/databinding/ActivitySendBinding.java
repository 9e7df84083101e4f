/*
 * Gives typed access to each view of the send-screen layout without repeated id lookups. Both
 * inflate overloads load R.layout.activity_send and pass the result to bind. bind looks up the 22
 * required child views by id and builds the binding only when every one is found. If one is
 * missing, bind stops at the first gap and throws a NullPointerException naming that id. After
 * construction every field is final, so a binding always refers to one fixed view tree.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private;
 * each public field is set exactly once.
 */
public final class ActivitySendBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout addressView;

    @NonNull
    public final ConstraintLayout balanceLayout;

    @NonNull
    public final AppCompatImageView imgArrow;

    @NonNull
    public final AppCompatImageView imgContactLogo;

    @NonNull
    public final AppCompatImageView ivBack;

    @NonNull
    public final ImageView ivSettings;

    @NonNull
    public final AppCompatEditText lblScannedPK;

    @NonNull
    public final TextView lblSelectedContactName;

    @NonNull
    public final CheckBox lockIssuerCheckBox;

    @NonNull
    public final LinearLayout memoView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView tvAction;

    @NonNull
    public final AppCompatTextView tvAdvanceMemo;

    @NonNull
    public final TextView tvBLabel;

    @NonNull
    public final TextView tvBalance;

    @NonNull
    public final AppCompatEditText tvCLRAmount;

    @NonNull
    public final AppCompatTextView tvClrLabel;

    @NonNull
    public final TextView tvLabel;

    @NonNull
    public final AppCompatEditText tvMemo;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final View vwDivider;

    @NonNull
    public final AppCompatImageView vwScanPK;

    /**
     * The constructor checks nothing itself; bind calls it only after confirming that every
     * argument is non-null.
     */
    private ActivitySendBinding(@NonNull ScrollView rootView, @NonNull LinearLayout addressView,
            @NonNull ConstraintLayout balanceLayout, @NonNull AppCompatImageView imgArrow,
            @NonNull AppCompatImageView imgContactLogo, @NonNull AppCompatImageView ivBack,
            @NonNull ImageView ivSettings, @NonNull AppCompatEditText lblScannedPK,
            @NonNull TextView lblSelectedContactName, @NonNull CheckBox lockIssuerCheckBox,
            @NonNull LinearLayout memoView, @NonNull ProgressBar progressBar,
            @NonNull TextView tvAction, @NonNull AppCompatTextView tvAdvanceMemo,
            @NonNull TextView tvBLabel, @NonNull TextView tvBalance,
            @NonNull AppCompatEditText tvCLRAmount, @NonNull AppCompatTextView tvClrLabel,
            @NonNull TextView tvLabel, @NonNull AppCompatEditText tvMemo, @NonNull TextView tvTitle,
            @NonNull View vwDivider, @NonNull AppCompatImageView vwScanPK) {
        this.rootView = rootView;
        this.addressView = addressView;
        this.balanceLayout = balanceLayout;
        this.imgArrow = imgArrow;
        this.imgContactLogo = imgContactLogo;
        this.ivBack = ivBack;
        this.ivSettings = ivSettings;
        this.lblScannedPK = lblScannedPK;
        this.lblSelectedContactName = lblSelectedContactName;
        this.lockIssuerCheckBox = lockIssuerCheckBox;
        this.memoView = memoView;
        this.progressBar = progressBar;
        this.tvAction = tvAction;
        this.tvAdvanceMemo = tvAdvanceMemo;
        this.tvBLabel = tvBLabel;
        this.tvBalance = tvBalance;
        this.tvCLRAmount = tvCLRAmount;
        this.tvClrLabel = tvClrLabel;
        this.tvLabel = tvLabel;
        this.tvMemo = tvMemo;
        this.tvTitle = tvTitle;
        this.vwDivider = vwDivider;
        this.vwScanPK = vwScanPK;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySendBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the inflated tree stays detached and the caller must
        // attach the root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySendBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated with false, so the call returns the layout's own root
        // rather than the parent. A non-null parent still lets LayoutInflater build the root's
        // layout params from it.
        View root = inflater.inflate(R.layout.activity_send, parent, false);
        // When attachToParent is true, parent must be non-null despite the annotation, or addView
        // throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // Attached or not, the root goes through the same lookups, so a broken layout fails here
        // in both overloads.
        return bind(root);
    }

    @NonNull
    public static ActivitySendBinding bind(@NonNull View rootView) {
        // Each required view is looked up in turn; the first missing one is reported below.
        int id;
        // The labelled block lets each failed lookup jump straight to the error path with id still
        // holding the failing view's id. Reaching the code after the block therefore always means
        // a lookup failed, because success returns from inside. The ids are checked in field
        // order. For example, if addressView is found but balanceLayout is not, id equals
        // R.id.balanceLayout at the break and the message names it.
        missingId: {
            id = R.id.addressView;
            // findChildViewById searches the views below rootView and returns its result cast to
            // the declared type. A view with the right id but a different class therefore fails
            // with ClassCastException at this assignment rather than being treated as missing.
            LinearLayout addressView = ViewBindings.findChildViewById(rootView, id);
            if (addressView == null) {
                break missingId;
            }

            id = R.id.balanceLayout;
            ConstraintLayout balanceLayout = ViewBindings.findChildViewById(rootView, id);
            if (balanceLayout == null) {
                break missingId;
            }

            id = R.id.imgArrow;
            AppCompatImageView imgArrow = ViewBindings.findChildViewById(rootView, id);
            if (imgArrow == null) {
                break missingId;
            }

            id = R.id.imgContactLogo;
            AppCompatImageView imgContactLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgContactLogo == null) {
                break missingId;
            }

            id = R.id.ivBack;
            AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ivSettings;
            ImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
            if (ivSettings == null) {
                break missingId;
            }

            id = R.id.lblScannedPK;
            AppCompatEditText lblScannedPK = ViewBindings.findChildViewById(rootView, id);
            if (lblScannedPK == null) {
                break missingId;
            }

            id = R.id.lblSelectedContactName;
            TextView lblSelectedContactName = ViewBindings.findChildViewById(rootView, id);
            if (lblSelectedContactName == null) {
                break missingId;
            }

            id = R.id.lockIssuerCheckBox;
            CheckBox lockIssuerCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (lockIssuerCheckBox == null) {
                break missingId;
            }

            id = R.id.memoView;
            LinearLayout memoView = ViewBindings.findChildViewById(rootView, id);
            if (memoView == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.tvAction;
            TextView tvAction = ViewBindings.findChildViewById(rootView, id);
            if (tvAction == null) {
                break missingId;
            }

            id = R.id.tvAdvanceMemo;
            AppCompatTextView tvAdvanceMemo = ViewBindings.findChildViewById(rootView, id);
            if (tvAdvanceMemo == null) {
                break missingId;
            }

            id = R.id.tvBLabel;
            TextView tvBLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvBLabel == null) {
                break missingId;
            }

            id = R.id.tvBalance;
            TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
            if (tvBalance == null) {
                break missingId;
            }

            id = R.id.tvCLRAmount;
            AppCompatEditText tvCLRAmount = ViewBindings.findChildViewById(rootView, id);
            if (tvCLRAmount == null) {
                break missingId;
            }

            id = R.id.tvClrLabel;
            AppCompatTextView tvClrLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvClrLabel == null) {
                break missingId;
            }

            id = R.id.tvLabel;
            TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvLabel == null) {
                break missingId;
            }

            id = R.id.tvMemo;
            AppCompatEditText tvMemo = ViewBindings.findChildViewById(rootView, id);
            if (tvMemo == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.vwDivider;
            // Declared as plain View, so whatever widget class carries this id is accepted.
            View vwDivider = ViewBindings.findChildViewById(rootView, id);
            if (vwDivider == null) {
                break missingId;
            }

            id = R.id.vwScanPK;
            AppCompatImageView vwScanPK = ViewBindings.findChildViewById(rootView, id);
            // This is the last lookup; reaching the constructor below requires all 22 views to be
            // non-null.
            if (vwScanPK == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a ScrollView. Any other root type throws
            // ClassCastException here, after all child lookups have already succeeded.
            return new ActivitySendBinding((ScrollView) rootView, addressView, balanceLayout,
                    imgArrow, imgContactLogo, ivBack, ivSettings, lblScannedPK,
                    lblSelectedContactName, lockIssuerCheckBox, memoView, progressBar, tvAction,
                    tvAdvanceMemo, tvBLabel, tvBalance, tvCLRAmount, tvClrLabel, tvLabel, tvMemo,
                    tvTitle, vwDivider, vwScanPK);
        }
        // getResourceName converts the numeric id into its readable resource name, so the message
        // identifies the view by its layout name rather than an integer.
        String missingId = rootView.getResources().getResourceName(id);
        // The error is reported as a NullPointerException whose message ends with that resource
        // name, and no partial binding is ever returned.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
