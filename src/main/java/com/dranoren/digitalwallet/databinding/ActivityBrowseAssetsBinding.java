/*
 * Binds the activity_browse_assets layout, whose root is a RelativeLayout rather than the
 * ConstraintLayout used by the other bindings here. inflate builds the tree and delegates to bind,
 * which finds six views in a fixed order, casts the root and passes everything to the private
 * constructor. An absent ID ends bind with an exception naming it, so a returned instance always
 * has every field set.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Each public field is final and non-null once construction succeeds; the root stays private
 * behind getRoot.
 */
public final class ActivityBrowseAssetsBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final FrameLayout assetListFragmentContainer;

    @NonNull
    public final ConstraintLayout headerLayout;

    @NonNull
    public final AppCompatImageView ivBack;

    @NonNull
    public final TextView lblProgressLabel;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView tvTitle;

    private ActivityBrowseAssetsBinding(@NonNull RelativeLayout rootView,
            @NonNull FrameLayout assetListFragmentContainer,
            @NonNull ConstraintLayout headerLayout, @NonNull AppCompatImageView ivBack,
            @NonNull TextView lblProgressLabel, @NonNull ProgressBar progressBar,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.assetListFragmentContainer = assetListFragmentContainer;
        this.headerLayout = headerLayout;
        this.ivBack = ivBack;
        this.lblProgressLabel = lblProgressLabel;
        this.progressBar = progressBar;
        this.tvTitle = tvTitle;
    }

    /**
     * Narrows ViewBinding's View return type to RelativeLayout, so callers get layout-specific
     * methods without casting.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBrowseAssetsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBrowseAssetsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false keeps the layout's own root as the value handed to bind; attachment
        // happens afterwards through addView, which needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.activity_browse_assets, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBrowseAssetsBinding bind(@NonNull View rootView) {
        // The first missing view breaks out of the block; its ID is reported below.
        int id;
        missingId: {
            // First in the lookup order, so if this view is missing along with any other, its ID
            // is the one reported.
            id = R.id.assetListFragmentContainer;
            FrameLayout assetListFragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (assetListFragmentContainer == null) {
                break missingId;
            }

            id = R.id.headerLayout;
            ConstraintLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
            if (headerLayout == null) {
                break missingId;
            }

            id = R.id.ivBack;
            AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.lblProgressLabel;
            TextView lblProgressLabel = ViewBindings.findChildViewById(rootView, id);
            if (lblProgressLabel == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // Arguments must follow the constructor's parameter order; lblProgressLabel and
            // tvTitle are both TextView, so exchanging them would still compile yet bind each
            // field to the other view.
            return new ActivityBrowseAssetsBinding((RelativeLayout) rootView,
                    assetListFragmentContainer, headerLayout, ivBack, lblProgressLabel, progressBar,
                    tvTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // Turns the numeric ID at the break into its full resource name for the exception message.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
