/*
 * Binds the views of the activity_contact_transactions layout, whose root is a ScrollView, to
 * typed final fields. inflate builds the tree and delegates to bind. bind looks up eight required
 * child ids in order and throws a NullPointerException that names the first one missing. The
 * private constructor runs only when all eight are present.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityContactTransactionsBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    /**
     * Typed as FragmentContainerView, so the lookup in bind throws ClassCastException if a
     * different view class uses this id.
     */
    @NonNull
    public final FragmentContainerView fragContainer;
    @NonNull
    public final AppCompatImageView imgContactLogo;
    @NonNull
    public final AppCompatImageView ivBack;
    @NonNull
    public final TextView lblSelectedContactName;
    @NonNull
    public final TextView lblSelectedContactPK;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final View separator;
    @NonNull
    public final TextView tvAction;

    /**
     * Called only from bind, after every argument has passed its null check.
     * lblSelectedContactName and lblSelectedContactPK share a type, so swapping them in the call
     * would compile but bind each field to the other view.
     */
    private ActivityContactTransactionsBinding(@NonNull ScrollView rootView,
            @NonNull FragmentContainerView fragContainer, @NonNull AppCompatImageView imgContactLogo,
            @NonNull AppCompatImageView ivBack, @NonNull TextView lblSelectedContactName,
            @NonNull TextView lblSelectedContactPK, @NonNull ProgressBar progressBar,
            @NonNull View separator, @NonNull TextView tvAction) {
        this.rootView = rootView;
        this.fragContainer = fragContainer;
        this.imgContactLogo = imgContactLogo;
        this.ivBack = ivBack;
        this.lblSelectedContactName = lblSelectedContactName;
        this.lblSelectedContactPK = lblSelectedContactPK;
        this.progressBar = progressBar;
        this.separator = separator;
        this.tvAction = tvAction;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityContactTransactionsBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the returned root is detached and its layout_
        // attributes are not turned into layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityContactTransactionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // If attachToParent is true, parent must be non-null because addView is called on it
        // directly. Attaching happens before bind, so a bind failure leaves the root already
        // inside parent.
        View root = inflater.inflate(R.layout.activity_contact_transactions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityContactTransactionsBinding bind(@NonNull View rootView) {
        // Stops at the first missing view; id then holds the one to report.
        int id;
        // Each failed lookup breaks out of this block with id naming that view. Example: a layout
        // without ivBack exits with id equal to R.id.ivBack, after fragContainer and
        // imgContactLogo were already found.
        missingId: {
            id = R.id.fragContainer;
            FragmentContainerView fragContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragContainer == null) {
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

            id = R.id.lblSelectedContactName;
            TextView lblSelectedContactName = ViewBindings.findChildViewById(rootView, id);
            if (lblSelectedContactName == null) {
                break missingId;
            }

            id = R.id.lblSelectedContactPK;
            TextView lblSelectedContactPK = ViewBindings.findChildViewById(rootView, id);
            if (lblSelectedContactPK == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.separator;
            View separator = ViewBindings.findChildViewById(rootView, id);
            if (separator == null) {
                break missingId;
            }

            id = R.id.tvAction;
            TextView tvAction = ViewBindings.findChildViewById(rootView, id);
            if (tvAction == null) {
                break missingId;
            }

            // The root is cast only after all child lookups. A root that is not a ScrollView but
            // has every id therefore fails with ClassCastException, not with the missing-view
            // message.
            return new ActivityContactTransactionsBinding((ScrollView) rootView, fragContainer,
                    imgContactLogo, ivBack, lblSelectedContactName, lblSelectedContactPK,
                    progressBar, separator, tvAction);
        }
        // Resolves the id to its resource name for the message. The exception type is
        // NullPointerException even though no null was dereferenced.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
