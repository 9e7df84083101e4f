/*
 * Holds direct references to the views of the replenish layout, so callers need not look them up
 * again. A caller either inflates the layout through one of the two inflate methods, both of which
 * end in bind, or passes an already inflated root to bind. bind looks up each required child by id
 * in a fixed order and builds the instance only when all nine are found. The first missing child
 * ends the lookup with an exception that names its id, so every field of a returned binding is set
 * and final.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public final class ActivityReplenishXlmBinding implements ViewBinding {
    /**
     * Root of the bound layout, kept private and reached only through getRoot, which satisfies the
     * ViewBinding contract.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout fragContainer;

    @NonNull
    public final ImageView imageView3;

    @NonNull
    public final TextView lblProgressLabel;

    @NonNull
    public final TextView lblReplenishInfo;

    @NonNull
    public final TextView lblReplenishWarning;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RelativeLayout rlBuyXLM;

    @NonNull
    public final RelativeLayout rlCancelButton;

    /**
     * A nested binding for the included app bar, not a raw view, so the app bar's own children are
     * reached through this object.
     */
    @NonNull
    public final LayoutAppBarWhiteBinding toolbarLayout;

    private ActivityReplenishXlmBinding(@NonNull ConstraintLayout rootView,
            @NonNull FrameLayout fragContainer, @NonNull ImageView imageView3,
            @NonNull TextView lblProgressLabel, @NonNull TextView lblReplenishInfo,
            @NonNull TextView lblReplenishWarning, @NonNull ProgressBar progressBar,
            @NonNull RelativeLayout rlBuyXLM, @NonNull RelativeLayout rlCancelButton,
            @NonNull LayoutAppBarWhiteBinding toolbarLayout) {
        this.rootView = rootView;
        this.fragContainer = fragContainer;
        this.imageView3 = imageView3;
        this.lblProgressLabel = lblProgressLabel;
        this.lblReplenishInfo = lblReplenishInfo;
        this.lblReplenishWarning = lblReplenishWarning;
        this.progressBar = progressBar;
        this.rlBuyXLM = rlBuyXLM;
        this.rlCancelButton = rlCancelButton;
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityReplenishXlmBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attaching, so the layout attributes on the root are not
        // turned into layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityReplenishXlmBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching, so the inflater returns the layout's own
        // root rather than parent. A non-null parent still supplies layout params for that root.
        View root = inflater.inflate(R.layout.activity_replenish_xlm, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // without a check.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityReplenishXlmBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that after any break it still holds the id whose
        // lookup failed, which the error message then names.
        int id;
        // Each null lookup breaks out of this block, so reaching the return inside it means all
        // nine views were found.
        missingId: {
            id = R.id.fragContainer;
            FrameLayout fragContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragContainer == null) {
                break missingId;
            }

            id = R.id.imageView3;
            ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
            if (imageView3 == null) {
                break missingId;
            }

            id = R.id.lblProgressLabel;
            TextView lblProgressLabel = ViewBindings.findChildViewById(rootView, id);
            if (lblProgressLabel == null) {
                break missingId;
            }

            id = R.id.lblReplenishInfo;
            TextView lblReplenishInfo = ViewBindings.findChildViewById(rootView, id);
            if (lblReplenishInfo == null) {
                break missingId;
            }

            id = R.id.lblReplenishWarning;
            TextView lblReplenishWarning = ViewBindings.findChildViewById(rootView, id);
            if (lblReplenishWarning == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.rlBuyXLM;
            RelativeLayout rlBuyXLM = ViewBindings.findChildViewById(rootView, id);
            if (rlBuyXLM == null) {
                break missingId;
            }

            id = R.id.rlCancelButton;
            RelativeLayout rlCancelButton = ViewBindings.findChildViewById(rootView, id);
            if (rlCancelButton == null) {
                break missingId;
            }

            id = R.id.toolbarLayout;
            // Looked up as a plain View because it is the root of an included layout, which
            // LayoutAppBarWhiteBinding then wraps.
            View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            LayoutAppBarWhiteBinding binding_toolbarLayout = LayoutAppBarWhiteBinding.bind(toolbarLayout);

            // The cast assumes the layout root is a ConstraintLayout; a root of any other type
            // throws ClassCastException here.
            return new ActivityReplenishXlmBinding((ConstraintLayout) rootView, fragContainer,
                    imageView3, lblProgressLabel, lblReplenishInfo, lblReplenishWarning,
                    progressBar, rlBuyXLM, rlCancelButton, binding_toolbarLayout);
        }
        // Turns the numeric id into its full package:type/entry name, for example
        // com.dranoren.digitalwallet:id/progressBar, so the message says which view is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
