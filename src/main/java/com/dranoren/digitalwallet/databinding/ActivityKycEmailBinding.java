/*
 * Binds the five child views of the activity_kyc_email layout, rooted in a ScrollView, to typed
 * fields. inflate creates the tree and passes its root to bind. bind looks the views up in order
 * and either returns a fully populated instance or throws a NullPointerException naming the first
 * missing id.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Generated binding class for activity_kyc_email.xml.
 */
public final class ActivityKycEmailBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;

    public final TextView buttonCancel;

    public final TextView buttonNext;

    public final TextView lblHeading;

    public final TextView lblUserName;

    public final AppCompatEditText txtEmail;

    /**
     * Only bind calls this, after all five lookups returned non-null views.
     */
    private ActivityKycEmailBinding(@NonNull ScrollView rootView, @NonNull TextView buttonCancel,
            @NonNull TextView buttonNext, @NonNull TextView lblHeading, @NonNull TextView lblUserName,
            @NonNull AppCompatEditText txtEmail) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonNext = buttonNext;
        this.lblHeading = lblHeading;
        this.lblUserName = lblUserName;
        this.txtEmail = txtEmail;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityKycEmailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityKycEmailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false makes the call return the layout's root, which bind
        // needs. The parent is still used for layout params.
        View root = inflater.inflate(R.layout.activity_kyc_email, parent, false);
        if (attachToParent) {
            // Throws if attachToParent is true while parent is null.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityKycEmailBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // The lookup order decides which id is reported when several are missing. If button_cancel
        // is absent, the message names it even if txtEmail is also gone.
        missingId: {
            id = R.id.button_cancel;
            TextView buttonCancel = ViewBindings.findChildViewById(rootView, id);
            if (buttonCancel == null) {
                break missingId;
            }

            id = R.id.button_next;
            TextView buttonNext = ViewBindings.findChildViewById(rootView, id);
            if (buttonNext == null) {
                break missingId;
            }

            id = R.id.lblHeading;
            TextView lblHeading = ViewBindings.findChildViewById(rootView, id);
            if (lblHeading == null) {
                break missingId;
            }

            id = R.id.lblUserName;
            TextView lblUserName = ViewBindings.findChildViewById(rootView, id);
            if (lblUserName == null) {
                break missingId;
            }

            id = R.id.txtEmail;
            // If the view found under txtEmail isn't an AppCompatEditText, this assignment throws
            // ClassCastException, not the missing-view error.
            AppCompatEditText txtEmail = ViewBindings.findChildViewById(rootView, id);
            if (txtEmail == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the given root is not a ScrollView.
            return new ActivityKycEmailBinding((ScrollView) rootView, buttonCancel, buttonNext,
                    lblHeading, lblUserName, txtEmail);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
