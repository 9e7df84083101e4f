/*
 * Binds the six child views of the activity_kyc_usernames layout, whose root is a RelativeLayout,
 * to typed fields. inflate builds the tree, optionally adds it to a parent, and passes the root to
 * bind. bind checks each id in a fixed order and returns an instance only if all six are present;
 * otherwise it throws a NullPointerException naming the first one missing.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Generated binding class for activity_kyc_usernames.xml.
 */
public final class ActivityKycUsernamesBinding implements ViewBinding {
    /**
     * Stored as RelativeLayout, the root type of this layout, so getRoot returns it with that
     * type.
     */
    @NonNull private final RelativeLayout rootView;

    public final TextView buttonCancel;

    public final TextView buttonNext;

    public final TextView lblHeading;

    public final AppCompatEditText txtFirstName;

    public final AppCompatEditText txtLastName;

    public final AppCompatEditText txtMiddleName;

    /**
     * Private, so every instance comes from bind with all six views checked non-null.
     */
    private ActivityKycUsernamesBinding(@NonNull RelativeLayout rootView,
            @NonNull TextView buttonCancel, @NonNull TextView buttonNext,
            @NonNull TextView lblHeading, @NonNull AppCompatEditText txtFirstName,
            @NonNull AppCompatEditText txtLastName, @NonNull AppCompatEditText txtMiddleName) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonNext = buttonNext;
        this.lblHeading = lblHeading;
        this.txtFirstName = txtFirstName;
        this.txtLastName = txtLastName;
        this.txtMiddleName = txtMiddleName;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityKycUsernamesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityKycUsernamesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false, so inflate returns the layout root that bind expects; a given
        // parent only supplies layout params here.
        View root = inflater.inflate(R.layout.activity_kyc_usernames, parent, false);
        if (attachToParent) {
            // Needs a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityKycUsernamesBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Lookups run cancel, next, heading, then first, last and middle name. With txtLastName
        // and txtMiddleName both absent, the error names txtLastName.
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

            id = R.id.txtFirstName;
            // Assigning to AppCompatEditText casts the found view, so a view of another class
            // under this id throws ClassCastException.
            AppCompatEditText txtFirstName = ViewBindings.findChildViewById(rootView, id);
            if (txtFirstName == null) {
                break missingId;
            }

            id = R.id.txtLastName;
            AppCompatEditText txtLastName = ViewBindings.findChildViewById(rootView, id);
            if (txtLastName == null) {
                break missingId;
            }

            id = R.id.txtMiddleName;
            AppCompatEditText txtMiddleName = ViewBindings.findChildViewById(rootView, id);
            if (txtMiddleName == null) {
                break missingId;
            }

            // Throws ClassCastException if the root handed to bind is not a RelativeLayout.
            return new ActivityKycUsernamesBinding((RelativeLayout) rootView, buttonCancel,
                    buttonNext, lblHeading, txtFirstName, txtLastName, txtMiddleName);
        }
        // Only reached after a break; the resource name of the failing id makes the message
        // identify the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
