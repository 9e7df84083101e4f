/*
 * Binds the views of the activity_dashboard layout to typed final fields, including four Guideline
 * objects and five tab image views. inflate delegates to bind, which looks up each required child
 * id in a fixed order and throws a NullPointerException naming the first one missing.
 * dashboardLayout is the exception: it is not looked up but taken from the root view itself. As a
 * result, dashboardLayout and getRoot return the same RelativeLayout.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityDashboardBinding implements ViewBinding {
    /**
     * Refers to the same object as dashboardLayout, because bind passes the cast root as both
     * constructor arguments.
     */
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final ImageView activeEllipse;
    @NonNull
    public final ConstraintLayout bottomTab;
    @NonNull
    public final FrameLayout container;
    /**
     * Not checked by a lookup in bind, because it refers to the root, and findChildViewById does
     * not search the root itself.
     */
    @NonNull
    public final RelativeLayout dashboardLayout;
    /**
     * Guidelines are required like any other child, so removing any of g1 to g4 from the layout
     * makes bind throw.
     */
    @NonNull
    public final Guideline g1;
    @NonNull
    public final Guideline g2;
    @NonNull
    public final Guideline g3;
    @NonNull
    public final Guideline g4;
    @NonNull
    public final ImageView ivSettings;
    @NonNull
    public final ImageView ivSign;
    @NonNull
    public final TextView lblProgressLabel;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final AppCompatImageView tabHome;
    @NonNull
    public final AppCompatImageView tabQR;
    @NonNull
    public final AppCompatImageView tabStar;
    @NonNull
    public final AppCompatImageView tabUser;
    @NonNull
    public final AppCompatImageView tabWallet;
    @NonNull
    public final SwipeRefreshLayout vwSwipeRefresh;

    /**
     * Many parameters share a type: four Guidelines, five AppCompatImageViews and three
     * ImageViews. The call in bind must therefore keep this exact order, since a swap compiles but
     * stores the wrong view.
     */
    private ActivityDashboardBinding(@NonNull RelativeLayout rootView,
            @NonNull ImageView activeEllipse, @NonNull ConstraintLayout bottomTab,
            @NonNull FrameLayout container, @NonNull RelativeLayout dashboardLayout,
            @NonNull Guideline g1, @NonNull Guideline g2, @NonNull Guideline g3,
            @NonNull Guideline g4, @NonNull ImageView ivSettings, @NonNull ImageView ivSign,
            @NonNull TextView lblProgressLabel, @NonNull ProgressBar progressBar,
            @NonNull AppCompatImageView tabHome, @NonNull AppCompatImageView tabQR,
            @NonNull AppCompatImageView tabStar, @NonNull AppCompatImageView tabUser,
            @NonNull AppCompatImageView tabWallet, @NonNull SwipeRefreshLayout vwSwipeRefresh) {
        this.rootView = rootView;
        this.activeEllipse = activeEllipse;
        this.bottomTab = bottomTab;
        this.container = container;
        this.dashboardLayout = dashboardLayout;
        this.g1 = g1;
        this.g2 = g2;
        this.g3 = g3;
        this.g4 = g4;
        this.ivSettings = ivSettings;
        this.ivSign = ivSign;
        this.lblProgressLabel = lblProgressLabel;
        this.progressBar = progressBar;
        this.tabHome = tabHome;
        this.tabQR = tabQR;
        this.tabStar = tabStar;
        this.tabUser = tabUser;
        this.tabWallet = tabWallet;
        this.vwSwipeRefresh = vwSwipeRefresh;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
        // Returns a detached tree. Because no parent is given, the root's layout_ attributes are
        // not turned into layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets the inflater build layout params from parent
        // without adding the view; addView then attaches it. When attachToParent is true, parent
        // must be non-null.
        View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDashboardBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the one to report.
        int id;
        // A break leaves id set to the view that failed. Example: if activeEllipse, bottomTab and
        // container are found but g1 is absent, the block exits with id equal to R.id.g1.
        missingId: {
            id = R.id.activeEllipse;
            ImageView activeEllipse = ViewBindings.findChildViewById(rootView, id);
            if (activeEllipse == null) {
                break missingId;
            }

            id = R.id.bottomTab;
            ConstraintLayout bottomTab = ViewBindings.findChildViewById(rootView, id);
            if (bottomTab == null) {
                break missingId;
            }

            id = R.id.container;
            FrameLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            // Taken from the root without a lookup, so no null check is needed. If the root is not
            // a RelativeLayout, this cast throws ClassCastException before g1 to g4 are searched.
            RelativeLayout dashboardLayout = (RelativeLayout) rootView;

            id = R.id.g1;
            Guideline g1 = ViewBindings.findChildViewById(rootView, id);
            if (g1 == null) {
                break missingId;
            }

            id = R.id.g2;
            Guideline g2 = ViewBindings.findChildViewById(rootView, id);
            if (g2 == null) {
                break missingId;
            }

            id = R.id.g3;
            Guideline g3 = ViewBindings.findChildViewById(rootView, id);
            if (g3 == null) {
                break missingId;
            }

            id = R.id.g4;
            Guideline g4 = ViewBindings.findChildViewById(rootView, id);
            if (g4 == null) {
                break missingId;
            }

            id = R.id.ivSettings;
            ImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
            if (ivSettings == null) {
                break missingId;
            }

            id = R.id.ivSign;
            ImageView ivSign = ViewBindings.findChildViewById(rootView, id);
            if (ivSign == null) {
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

            id = R.id.tabHome;
            AppCompatImageView tabHome = ViewBindings.findChildViewById(rootView, id);
            if (tabHome == null) {
                break missingId;
            }

            id = R.id.tabQR;
            AppCompatImageView tabQR = ViewBindings.findChildViewById(rootView, id);
            if (tabQR == null) {
                break missingId;
            }

            id = R.id.tabStar;
            AppCompatImageView tabStar = ViewBindings.findChildViewById(rootView, id);
            if (tabStar == null) {
                break missingId;
            }

            id = R.id.tabUser;
            AppCompatImageView tabUser = ViewBindings.findChildViewById(rootView, id);
            if (tabUser == null) {
                break missingId;
            }

            id = R.id.tabWallet;
            AppCompatImageView tabWallet = ViewBindings.findChildViewById(rootView, id);
            if (tabWallet == null) {
                break missingId;
            }

            id = R.id.vwSwipeRefresh;
            SwipeRefreshLayout vwSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
            if (vwSwipeRefresh == null) {
                break missingId;
            }

            // This second cast of the root cannot fail, because the same cast already succeeded at
            // the dashboardLayout step.
            return new ActivityDashboardBinding((RelativeLayout) rootView, activeEllipse,
                    bottomTab, container, dashboardLayout, g1, g2, g3, g4, ivSettings, ivSign,
                    lblProgressLabel, progressBar, tabHome, tabQR, tabStar, tabUser, tabWallet,
                    vwSwipeRefresh);
        }
        // Converts the numeric id to its package:type/entry form so the message names the view; in
        // the example above it ends in id/g1.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
