/*
 * Binds twelve child views of the activity_receive layout, whose root is a ScrollView, to typed
 * fields: two ConstraintLayout containers, image views, a share Button and several text views.
 * inflate builds the tree, adds it to a parent when asked, and passes the root to bind. bind looks
 * each id up in a fixed order, from addressLayout through tvTitle, and constructs an instance only
 * if every lookup succeeds; otherwise it throws a NullPointerException naming the first absent id.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Generated binding class for activity_receive.xml.
 */
public final class ActivityReceiveBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;

    public final ConstraintLayout addressLayout;

    public final ConstraintLayout balanceLayout;

    public final ImageView copyImage;

    /**
     * Declared AppCompatImageView, so bind requires the view under this id to be that class or a
     * subclass.
     */
    public final AppCompatImageView imgWalletPK;

    public final AppCompatImageView ivBack;

    public final ImageView ivSettings;

    public final Button shareBtn;

    public final TextView tvAddress;

    public final TextView tvBLabel;

    public final TextView tvBalance;

    /**
     * Declared AppCompatTextView, unlike the other text fields, so bind needs that class under
     * this id.
     */
    public final AppCompatTextView tvCLEARAddress;

    public final TextView tvTitle;

    /**
     * Private; bind passes every argument only after each lookup returned a non-null view.
     */
    private ActivityReceiveBinding(@NonNull ScrollView rootView,
            @NonNull ConstraintLayout addressLayout, @NonNull ConstraintLayout balanceLayout,
            @NonNull ImageView copyImage, @NonNull AppCompatImageView imgWalletPK,
            @NonNull AppCompatImageView ivBack, @NonNull ImageView ivSettings,
            @NonNull Button shareBtn, @NonNull TextView tvAddress, @NonNull TextView tvBLabel,
            @NonNull TextView tvBalance, @NonNull AppCompatTextView tvCLEARAddress,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.addressLayout = addressLayout;
        this.balanceLayout = balanceLayout;
        this.copyImage = copyImage;
        this.imgWalletPK = imgWalletPK;
        this.ivBack = ivBack;
        this.ivSettings = ivSettings;
        this.shareBtn = shareBtn;
        this.tvAddress = tvAddress;
        this.tvBLabel = tvBLabel;
        this.tvBalance = tvBalance;
        this.tvCLEARAddress = tvCLEARAddress;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityReceiveBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityReceiveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false makes inflate return the layout's own root, which bind needs. The
        // parent, when given, still provides layout params.
        View root = inflater.inflate(R.layout.activity_receive, parent, false);
        if (attachToParent) {
            // Calling with attachToParent true and a null parent fails on this addView.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityReceiveBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Lookups stop at the first failure. If addressLayout exists but balanceLayout does not,
        // the break happens at balanceLayout and the later ids are never looked up.
        missingId: {
            id = R.id.addressLayout;
            ConstraintLayout addressLayout = ViewBindings.findChildViewById(rootView, id);
            if (addressLayout == null) {
                break missingId;
            }

            id = R.id.balanceLayout;
            ConstraintLayout balanceLayout = ViewBindings.findChildViewById(rootView, id);
            if (balanceLayout == null) {
                break missingId;
            }

            id = R.id.copyImage;
            ImageView copyImage = ViewBindings.findChildViewById(rootView, id);
            if (copyImage == null) {
                break missingId;
            }

            id = R.id.imgWalletPK;
            // The found view is cast to AppCompatImageView on assignment. A view of an unrelated
            // class under this id throws ClassCastException rather than reaching the missing-view
            // error.
            AppCompatImageView imgWalletPK = ViewBindings.findChildViewById(rootView, id);
            if (imgWalletPK == null) {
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

            id = R.id.shareBtn;
            // The view under shareBtn must be a Button or a subclass of it, or this assignment
            // throws ClassCastException.
            Button shareBtn = ViewBindings.findChildViewById(rootView, id);
            if (shareBtn == null) {
                break missingId;
            }

            id = R.id.tvAddress;
            TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
            if (tvAddress == null) {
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

            id = R.id.tvCLEARAddress;
            AppCompatTextView tvCLEARAddress = ViewBindings.findChildViewById(rootView, id);
            if (tvCLEARAddress == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if bind is given a view that isn't a
            // ScrollView.
            return new ActivityReceiveBinding((ScrollView) rootView, addressLayout, balanceLayout,
                    copyImage, imgWalletPK, ivBack, ivSettings, shareBtn, tvAddress, tvBLabel,
                    tvBalance, tvCLEARAddress, tvTitle);
        }
        // id holds the last id set before the break. getResourceName turns it into a readable
        // resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
