/*
 * Binds the views of the activity_kyc_info layout, whose root is a ConstraintLayout, including an
 * included app bar that gets its own nested binding. inflate builds the tree and passes the root
 * to bind. bind finds seven views in a fixed order, breaks out at the first one absent and throws
 * a NullPointerException naming it. For toolbarLayout it finds the included root as a plain View,
 * hands it to LayoutAppBarWhiteBinding.bind, and stores the resulting binding rather than the
 * View.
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

/**
 * Generated binding class for activity_kyc_info.xml.
 */
public final class ActivityKycInfoBinding implements ViewBinding {
    @NonNull private final ConstraintLayout rootView;

    public final ImageView imageView3;

    public final TextView lblProgressLabel;

    public final ProgressBar progressBar;

    public final RelativeLayout rlCancelButton;

    public final RelativeLayout rlContinueButton;

    public final TextView textView3;

    /**
     * Nested binding for the included app bar. Reach that layout's views through this object, not
     * through the root.
     */
    public final LayoutAppBarWhiteBinding toolbarLayout;

    /**
     * Called only from bind, once every lookup has succeeded.
     */
    private ActivityKycInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView3,
            @NonNull TextView lblProgressLabel, @NonNull ProgressBar progressBar,
            @NonNull RelativeLayout rlCancelButton, @NonNull RelativeLayout rlContinueButton,
            @NonNull TextView textView3, @NonNull LayoutAppBarWhiteBinding toolbarLayout) {
        this.rootView = rootView;
        this.imageView3 = imageView3;
        this.lblProgressLabel = lblProgressLabel;
        this.progressBar = progressBar;
        this.rlCancelButton = rlCancelButton;
        this.rlContinueButton = rlContinueButton;
        this.textView3 = textView3;
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityKycInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityKycInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so the returned view is the layout's root. A non-null parent
        // still provides layout params.
        View root = inflater.inflate(R.layout.activity_kyc_info, parent, false);
        if (attachToParent) {
            // A null parent with attachToParent true fails here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityKycInfoBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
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

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.rlCancelButton;
            RelativeLayout rlCancelButton = ViewBindings.findChildViewById(rootView, id);
            if (rlCancelButton == null) {
                break missingId;
            }

            id = R.id.rlContinueButton;
            RelativeLayout rlContinueButton = ViewBindings.findChildViewById(rootView, id);
            if (rlContinueButton == null) {
                break missingId;
            }

            id = R.id.textView3;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            id = R.id.toolbarLayout;
            // Typed as View because only its presence is checked here. The nested bind on the next
            // lines resolves the included layout's own children.
            View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            // Runs only after the null check above, so the nested bind always receives a non-null
            // view.
            LayoutAppBarWhiteBinding binding_toolbarLayout = LayoutAppBarWhiteBinding.bind(toolbarLayout);

            // The root cast throws ClassCastException if bind is given a view that isn't a
            // ConstraintLayout.
            return new ActivityKycInfoBinding((ConstraintLayout) rootView, imageView3,
                    lblProgressLabel, progressBar, rlCancelButton, rlContinueButton, textView3,
                    binding_toolbarLayout);
        }
        // id still holds the failing lookup's id. For example, it is R.id.progressBar when the
        // first two views exist but progressBar does not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
