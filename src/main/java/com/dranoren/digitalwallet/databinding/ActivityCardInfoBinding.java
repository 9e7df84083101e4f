/*
 * Binds the activity_card_info layout. Inflation produces the view tree, bind checks and collects
 * six plain views plus an included toolbar section, and the private constructor stores them in
 * final fields. The toolbar is found as a View, then wrapped by LayoutAppBarWhiteBinding.bind, so
 * this binding holds a nested binding for it. A layout lacking any of these IDs makes bind throw
 * rather than return.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityCardInfoBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imageView3;

    @NonNull
    public final TextView lblCurrentStatus;

    @NonNull
    public final TextView lblInfoLabel;

    @NonNull
    public final TextView lblProgressLabel;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RelativeLayout rlContinueButton;

    /**
     * A nested binding built from the view with ID toolbarLayout; it is created in bind only after
     * that view was found.
     */
    @NonNull
    public final LayoutAppBarWhiteBinding toolbarLayout;

    /**
     * Private, so the only route to an instance is bind, which passes the already checked views
     * and the nested toolbar binding.
     */
    private ActivityCardInfoBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imageView3, @NonNull TextView lblCurrentStatus,
            @NonNull TextView lblInfoLabel, @NonNull TextView lblProgressLabel,
            @NonNull ProgressBar progressBar, @NonNull RelativeLayout rlContinueButton,
            @NonNull LayoutAppBarWhiteBinding toolbarLayout) {
        this.rootView = rootView;
        this.imageView3 = imageView3;
        this.lblCurrentStatus = lblCurrentStatus;
        this.lblInfoLabel = lblInfoLabel;
        this.lblProgressLabel = lblProgressLabel;
        this.progressBar = progressBar;
        this.rlContinueButton = rlContinueButton;
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCardInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCardInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching, so inflate returns the layout root itself; with
        // attachToParent true, parent must be non-null because addView is then called on it.
        View root = inflater.inflate(R.layout.activity_card_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCardInfoBinding bind(@NonNull View rootView) {
        // The first missing view breaks out of the block; its ID is reported below.
        int id;
        // id always holds the last ID tried: if lblInfoLabel is absent, the block exits with id
        // equal to R.id.lblInfoLabel, and progressBar, rlContinueButton and toolbarLayout are
        // never looked up.
        missingId: {
            id = R.id.imageView3;
            ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
            if (imageView3 == null) {
                break missingId;
            }

            id = R.id.lblCurrentStatus;
            TextView lblCurrentStatus = ViewBindings.findChildViewById(rootView, id);
            if (lblCurrentStatus == null) {
                break missingId;
            }

            id = R.id.lblInfoLabel;
            TextView lblInfoLabel = ViewBindings.findChildViewById(rootView, id);
            if (lblInfoLabel == null) {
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

            id = R.id.rlContinueButton;
            RelativeLayout rlContinueButton = ViewBindings.findChildViewById(rootView, id);
            if (rlContinueButton == null) {
                break missingId;
            }

            id = R.id.toolbarLayout;
            View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            // The nested bind runs last, so every plain view has already been found when the
            // toolbar section is wrapped.
            LayoutAppBarWhiteBinding binding_toolbarLayout = LayoutAppBarWhiteBinding.bind(toolbarLayout);

            // The root cast requires a ConstraintLayout, the type getRoot returns; a root of
            // another type fails here with a ClassCastException.
            return new ActivityCardInfoBinding((ConstraintLayout) rootView, imageView3,
                    lblCurrentStatus, lblInfoLabel, lblProgressLabel, progressBar, rlContinueButton,
                    binding_toolbarLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message names the first missing ID in lookup order, prefixed by the fixed text.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
