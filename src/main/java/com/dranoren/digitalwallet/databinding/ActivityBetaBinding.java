/*
 * Binds the activity_beta layout. The inflate overloads create the view tree, and bind looks up
 * four plain views plus one included toolbar section and then stores them in final fields. The
 * toolbar is found as a plain View and wrapped in its own LayoutAppBarWhiteBinding, so callers use
 * that nested binding rather than a raw View. Any absent ID makes bind throw instead of returning
 * a partly filled binding.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityBetaBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imageView3;

    @NonNull
    public final TextView lblBetaInfo;

    @NonNull
    public final TextView lblRealMoney;

    @NonNull
    public final RelativeLayout rlContinueButton;

    /**
     * Holds a binding, not a view: bind wraps the View found under R.id.toolbarLayout with
     * LayoutAppBarWhiteBinding.bind before the constructor runs.
     */
    @NonNull
    public final LayoutAppBarWhiteBinding toolbarLayout;

    private ActivityBetaBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imageView3, @NonNull TextView lblBetaInfo,
            @NonNull TextView lblRealMoney, @NonNull RelativeLayout rlContinueButton,
            @NonNull LayoutAppBarWhiteBinding toolbarLayout) {
        this.rootView = rootView;
        this.imageView3 = imageView3;
        this.lblBetaInfo = lblBetaInfo;
        this.lblRealMoney = lblRealMoney;
        this.rlContinueButton = rlContinueButton;
        this.toolbarLayout = toolbarLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBetaBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBetaBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with false returns the layout's own root, not the parent, which is what bind
        // must receive; attaching is left to the addView call below.
        View root = inflater.inflate(R.layout.activity_beta, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBetaBinding bind(@NonNull View rootView) {
        // The first missing view breaks out of the block; its ID is reported below.
        int id;
        missingId: {
            id = R.id.imageView3;
            ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
            if (imageView3 == null) {
                break missingId;
            }

            id = R.id.lblBetaInfo;
            TextView lblBetaInfo = ViewBindings.findChildViewById(rootView, id);
            if (lblBetaInfo == null) {
                break missingId;
            }

            id = R.id.lblRealMoney;
            TextView lblRealMoney = ViewBindings.findChildViewById(rootView, id);
            if (lblRealMoney == null) {
                break missingId;
            }

            id = R.id.rlContinueButton;
            RelativeLayout rlContinueButton = ViewBindings.findChildViewById(rootView, id);
            if (rlContinueButton == null) {
                break missingId;
            }

            id = R.id.toolbarLayout;
            // Looked up as a plain View because only the ID's presence is checked here; the null
            // check must come first so the nested bind never receives null.
            View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
            if (toolbarLayout == null) {
                break missingId;
            }
            // Runs only after the toolbar ID was found, and its result replaces the raw View in
            // the constructor call.
            LayoutAppBarWhiteBinding binding_toolbarLayout = LayoutAppBarWhiteBinding.bind(toolbarLayout);

            // The cast requires the layout root to be a ConstraintLayout, matching the type
            // getRoot declares.
            return new ActivityBetaBinding((ConstraintLayout) rootView, imageView3, lblBetaInfo,
                    lblRealMoney, rlContinueButton, binding_toolbarLayout);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the full resource name of the first missing ID, for example one
        // ending in id/lblRealMoney.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
