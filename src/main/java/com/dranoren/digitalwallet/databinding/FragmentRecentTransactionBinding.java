/*
 * Binds the recent transaction layout's paging labels, history heading and history RecyclerView to
 * typed fields. The inflate overloads inflate the layout and call bind, and bind can also take an
 * existing root. bind checks the five children in order and throws a NullPointerException naming
 * the first id it cannot find.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Only bind creates instances, so every public field of an instance is non-null.
 */
public final class FragmentRecentTransactionBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView lblNextPage;

    @NonNull
    public final TextView lblPageCount;

    @NonNull
    public final TextView lblPreviousPage;

    @NonNull
    public final TextView lblRecentHistory;

    /**
     * The binding only stores this list; nothing here gives it an adapter or layout manager.
     */
    @NonNull
    public final RecyclerView previousTransactionHistoryRv;

    private FragmentRecentTransactionBinding(@NonNull ConstraintLayout rootView,
            @NonNull TextView lblNextPage, @NonNull TextView lblPageCount,
            @NonNull TextView lblPreviousPage, @NonNull TextView lblRecentHistory,
            @NonNull RecyclerView previousTransactionHistoryRv) {
        this.rootView = rootView;
        this.lblNextPage = lblNextPage;
        this.lblPageCount = lblPageCount;
        this.lblPreviousPage = lblPreviousPage;
        this.lblRecentHistory = lblRecentHistory;
        this.previousTransactionHistoryRv = previousTransactionHistoryRv;
    }

    /**
     * Returns the root narrowed to ConstraintLayout.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent and without attaching, so the root is neither placed nor given
     * parent-based layout params.
     */
    @NonNull
    public static FragmentRecentTransactionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is told not to attach, and the add happens here when attachToParent is true;
     * that path calls addView on parent, so parent must be non-null.
     */
    @NonNull
    public static FragmentRecentTransactionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_recent_transaction, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Any addView has already happened, so a failing bind leaves the root attached.
        return bind(root);
    }

    /**
     * rootView must be a ConstraintLayout; the cast at the return throws ClassCastException only
     * after all five lookups succeed.
     */
    @NonNull
    public static FragmentRecentTransactionBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id, which is reported below.
        int id;
        // The first missing view ends the search. For example, with lblPreviousPage absent, id is
        // R.id.lblPreviousPage on exit, and the heading and list are never checked.
        missingId: {
            id = R.id.lblNextPage;
            TextView lblNextPage = ViewBindings.findChildViewById(rootView, id);
            if (lblNextPage == null) {
                break missingId;
            }

            id = R.id.lblPageCount;
            TextView lblPageCount = ViewBindings.findChildViewById(rootView, id);
            if (lblPageCount == null) {
                break missingId;
            }

            id = R.id.lblPreviousPage;
            TextView lblPreviousPage = ViewBindings.findChildViewById(rootView, id);
            if (lblPreviousPage == null) {
                break missingId;
            }

            id = R.id.lblRecentHistory;
            TextView lblRecentHistory = ViewBindings.findChildViewById(rootView, id);
            if (lblRecentHistory == null) {
                break missingId;
            }

            id = R.id.previousTransactionHistoryRv;
            RecyclerView previousTransactionHistoryRv = ViewBindings.findChildViewById(rootView, id);
            if (previousTransactionHistoryRv == null) {
                break missingId;
            }

            return new FragmentRecentTransactionBinding((ConstraintLayout) rootView, lblNextPage,
                    lblPageCount, lblPreviousPage, lblRecentHistory, previousTransactionHistoryRv);
        }
        // Resolves the numeric id to its resource name so the message identifies the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
