/*
 * Wraps the inflated activity_asset_detail layout so callers reach each of its views through a
 * typed field instead of repeated findViewById calls. Either inflate overload turns the layout
 * resource into a view tree and hands it to bind. bind looks up every required ID under that root
 * in a fixed order and passes the results to the private constructor. The constructor only stores
 * references, so an instance reflects the views that were present when bind ran. A layout missing
 * any listed ID never yields an instance: bind throws instead, naming the first absent ID.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Implements ViewBinding, so generic code can reach the layout root through getRoot; every public
 * field is final and is set exactly once, in the constructor.
 */
public final class ActivityAssetDetailBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot; bind casts the incoming root to
     * ConstraintLayout, so a root of any other type fails there with a ClassCastException.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ConstraintLayout assetLayout;

    @NonNull
    public final Guideline g2;

    @NonNull
    public final Guideline g4;

    @NonNull
    public final Guideline g6;

    @NonNull
    public final ImageView imgAssetLogo;

    @NonNull
    public final AppCompatImageView imgBuy;

    @NonNull
    public final ImageView imgOrgLogo;

    @NonNull
    public final AppCompatImageView imgVisit;

    @NonNull
    public final AppCompatImageView imgWatch;

    @NonNull
    public final AppCompatImageView ivBack;

    @NonNull
    public final RelativeLayout layoutProgress;

    @NonNull
    public final NestedScrollView layoutScroll;

    @NonNull
    public final TextView lblAssetCode;

    @NonNull
    public final TextView lblBuy;

    @NonNull
    public final TextView lblBy;

    @NonNull
    public final TextView lblProgressLabel;

    @NonNull
    public final TextView lblVisit;

    @NonNull
    public final TextView lblWatch;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RecyclerView rvAssetDetails;

    @NonNull
    public final ConstraintLayout view3;

    @NonNull
    public final LinearLayout vwBuyAsset;

    @NonNull
    public final LinearLayout vwVisit;

    @NonNull
    public final LinearLayout vwWatchAsset;

    /**
     * Private so that instances come only from bind, which has already null-checked every
     * argument; the body just copies each reference into its field.
     */
    private ActivityAssetDetailBinding(@NonNull ConstraintLayout rootView,
            @NonNull ConstraintLayout assetLayout, @NonNull Guideline g2, @NonNull Guideline g4,
            @NonNull Guideline g6, @NonNull ImageView imgAssetLogo, @NonNull AppCompatImageView imgBuy,
            @NonNull ImageView imgOrgLogo, @NonNull AppCompatImageView imgVisit,
            @NonNull AppCompatImageView imgWatch, @NonNull AppCompatImageView ivBack,
            @NonNull RelativeLayout layoutProgress, @NonNull NestedScrollView layoutScroll,
            @NonNull TextView lblAssetCode, @NonNull TextView lblBuy, @NonNull TextView lblBy,
            @NonNull TextView lblProgressLabel, @NonNull TextView lblVisit, @NonNull TextView lblWatch,
            @NonNull ProgressBar progressBar, @NonNull RecyclerView rvAssetDetails,
            @NonNull ConstraintLayout view3, @NonNull LinearLayout vwBuyAsset,
            @NonNull LinearLayout vwVisit, @NonNull LinearLayout vwWatchAsset) {
        this.rootView = rootView;
        this.assetLayout = assetLayout;
        this.g2 = g2;
        this.g4 = g4;
        this.g6 = g6;
        this.imgAssetLogo = imgAssetLogo;
        this.imgBuy = imgBuy;
        this.imgOrgLogo = imgOrgLogo;
        this.imgVisit = imgVisit;
        this.imgWatch = imgWatch;
        this.ivBack = ivBack;
        this.layoutProgress = layoutProgress;
        this.layoutScroll = layoutScroll;
        this.lblAssetCode = lblAssetCode;
        this.lblBuy = lblBuy;
        this.lblBy = lblBy;
        this.lblProgressLabel = lblProgressLabel;
        this.lblVisit = lblVisit;
        this.lblWatch = lblWatch;
        this.progressBar = progressBar;
        this.rvAssetDetails = rvAssetDetails;
        this.view3 = view3;
        this.vwBuyAsset = vwBuyAsset;
        this.vwVisit = vwVisit;
        this.vwWatchAsset = vwWatchAsset;
    }

    /**
     * Returns the same instance on every call, the view bind received, with the return type
     * narrowed from View to ConstraintLayout.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAssetDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the root gets no layout parameters from a parent, and attachToParent
        // must be false because there is nothing to add the view to.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAssetDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, even when attaching, because with true
        // LayoutInflater.inflate returns the parent rather than the new layout root, and bind
        // needs the layout root; a given parent still supplies the root's layout parameters.
        View root = inflater.inflate(R.layout.activity_asset_detail, parent, false);
        // Attachment happens here after inflation; passing attachToParent true requires a non-null
        // parent, since addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so if a view is missing the exception is thrown with the
        // root already added to the parent.
        return bind(root);
    }

    /**
     * Can also be called directly on a view tree inflated elsewhere; it performs no inflation of
     * its own and only looks up and checks views.
     */
    @NonNull
    public static ActivityAssetDetailBinding bind(@NonNull View rootView) {
        // The first missing view breaks out of the block; its ID is reported below.
        int id;
        // id is reassigned before each lookup, so at any break it holds exactly the ID that came
        // back null; if imgBuy is absent, the block exits with id equal to R.id.imgBuy and no
        // later lookup runs.
        missingId: {
            // Lookups run in this fixed order, so when several IDs are missing only the earliest
            // is reported: with both g4 and vwVisit absent, the message names g4.
            id = R.id.assetLayout;
            // findChildViewById is generic and returns whatever type the local variable declares,
            // so a view with this ID but an incompatible class fails here with a
            // ClassCastException rather than producing null.
            ConstraintLayout assetLayout = ViewBindings.findChildViewById(rootView, id);
            if (assetLayout == null) {
                break missingId;
            }

            id = R.id.g2;
            Guideline g2 = ViewBindings.findChildViewById(rootView, id);
            if (g2 == null) {
                break missingId;
            }

            id = R.id.g4;
            Guideline g4 = ViewBindings.findChildViewById(rootView, id);
            if (g4 == null) {
                break missingId;
            }

            id = R.id.g6;
            Guideline g6 = ViewBindings.findChildViewById(rootView, id);
            if (g6 == null) {
                break missingId;
            }

            id = R.id.imgAssetLogo;
            ImageView imgAssetLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgAssetLogo == null) {
                break missingId;
            }

            id = R.id.imgBuy;
            AppCompatImageView imgBuy = ViewBindings.findChildViewById(rootView, id);
            if (imgBuy == null) {
                break missingId;
            }

            id = R.id.imgOrgLogo;
            ImageView imgOrgLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgOrgLogo == null) {
                break missingId;
            }

            id = R.id.imgVisit;
            AppCompatImageView imgVisit = ViewBindings.findChildViewById(rootView, id);
            if (imgVisit == null) {
                break missingId;
            }

            id = R.id.imgWatch;
            AppCompatImageView imgWatch = ViewBindings.findChildViewById(rootView, id);
            if (imgWatch == null) {
                break missingId;
            }

            id = R.id.ivBack;
            AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.layoutProgress;
            RelativeLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
            if (layoutProgress == null) {
                break missingId;
            }

            id = R.id.layoutScroll;
            NestedScrollView layoutScroll = ViewBindings.findChildViewById(rootView, id);
            if (layoutScroll == null) {
                break missingId;
            }

            id = R.id.lblAssetCode;
            TextView lblAssetCode = ViewBindings.findChildViewById(rootView, id);
            if (lblAssetCode == null) {
                break missingId;
            }

            id = R.id.lblBuy;
            TextView lblBuy = ViewBindings.findChildViewById(rootView, id);
            if (lblBuy == null) {
                break missingId;
            }

            id = R.id.lblBy;
            TextView lblBy = ViewBindings.findChildViewById(rootView, id);
            if (lblBy == null) {
                break missingId;
            }

            id = R.id.lblProgressLabel;
            TextView lblProgressLabel = ViewBindings.findChildViewById(rootView, id);
            if (lblProgressLabel == null) {
                break missingId;
            }

            id = R.id.lblVisit;
            TextView lblVisit = ViewBindings.findChildViewById(rootView, id);
            if (lblVisit == null) {
                break missingId;
            }

            id = R.id.lblWatch;
            TextView lblWatch = ViewBindings.findChildViewById(rootView, id);
            if (lblWatch == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.rvAssetDetails;
            RecyclerView rvAssetDetails = ViewBindings.findChildViewById(rootView, id);
            if (rvAssetDetails == null) {
                break missingId;
            }

            id = R.id.view3;
            ConstraintLayout view3 = ViewBindings.findChildViewById(rootView, id);
            if (view3 == null) {
                break missingId;
            }

            id = R.id.vwBuyAsset;
            LinearLayout vwBuyAsset = ViewBindings.findChildViewById(rootView, id);
            if (vwBuyAsset == null) {
                break missingId;
            }

            id = R.id.vwVisit;
            LinearLayout vwVisit = ViewBindings.findChildViewById(rootView, id);
            if (vwVisit == null) {
                break missingId;
            }

            id = R.id.vwWatchAsset;
            LinearLayout vwWatchAsset = ViewBindings.findChildViewById(rootView, id);
            if (vwWatchAsset == null) {
                break missingId;
            }

            // Reached only when all 24 lookups succeeded. The arguments must follow the
            // constructor's parameter order, and many share a type (six TextViews, four
            // AppCompatImageViews), so two swapped arguments would still compile and bind the
            // wrong view to a field.
            return new ActivityAssetDetailBinding((ConstraintLayout) rootView, assetLayout, g2, g4,
                    g6, imgAssetLogo, imgBuy, imgOrgLogo, imgVisit, imgWatch, ivBack,
                    layoutProgress, layoutScroll, lblAssetCode, lblBuy, lblBy, lblProgressLabel,
                    lblVisit, lblWatch, progressBar, rvAssetDetails, view3, vwBuyAsset, vwVisit,
                    vwWatchAsset);
        }
        // getResourceName returns the full package:type/entry name, for example
        // com.dranoren.digitalwallet:id/vwVisit, so the message identifies the view exactly.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers see a NullPointerException whose message is the fixed prefix plus the resource
        // name, such as Missing required view with ID: com.dranoren.digitalwallet:id/g2.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
