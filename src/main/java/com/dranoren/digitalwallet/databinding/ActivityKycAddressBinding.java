/*
 * Holds typed references to the eleven child views of the activity_kyc_address layout, whose root
 * is a ScrollView. inflate builds the view tree, adds it to a parent when asked, and hands the
 * root to bind. bind looks each id up in a fixed order and builds an instance only when every view
 * is found; otherwise it throws a NullPointerException naming the first absent id. The constructor
 * is private, so callers get instances only through inflate or bind.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Generated binding class for activity_kyc_address.xml.
 */
public final class ActivityKycAddressBinding implements ViewBinding {
    /**
     * Kept as the layout's root type, so getRoot returns a ScrollView and callers need no cast.
     */
    @NonNull private final ScrollView rootView;

    public final TextView buttonCancel;

    public final TextView buttonNext;

    public final TextView lblHeading;

    public final TextView lblUserName;

    public final AppCompatEditText txtAddressLine1;

    public final AppCompatEditText txtAddressLine2;

    public final AutoCompleteTextView txtAddressType;

    public final AppCompatEditText txtCity;

    public final AutoCompleteTextView txtCountry;

    public final AutoCompleteTextView txtState;

    public final AppCompatEditText txtZipCode;

    /**
     * Only bind calls this, and only after every lookup returned a view, so none of the fields is
     * null.
     */
    private ActivityKycAddressBinding(@NonNull ScrollView rootView, @NonNull TextView buttonCancel,
            @NonNull TextView buttonNext, @NonNull TextView lblHeading, @NonNull TextView lblUserName,
            @NonNull AppCompatEditText txtAddressLine1, @NonNull AppCompatEditText txtAddressLine2,
            @NonNull AutoCompleteTextView txtAddressType, @NonNull AppCompatEditText txtCity,
            @NonNull AutoCompleteTextView txtCountry, @NonNull AutoCompleteTextView txtState,
            @NonNull AppCompatEditText txtZipCode) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonNext = buttonNext;
        this.lblHeading = lblHeading;
        this.lblUserName = lblUserName;
        this.txtAddressLine1 = txtAddressLine1;
        this.txtAddressLine2 = txtAddressLine2;
        this.txtAddressType = txtAddressType;
        this.txtCity = txtCity;
        this.txtCountry = txtCountry;
        this.txtState = txtState;
        this.txtZipCode = txtZipCode;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityKycAddressBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the inflated root gets no layout params from a container and is
        // attached to nothing.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityKycAddressBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns the layout's own root rather than
        // the parent. A given parent still supplies layout params. Attaching is done by hand
        // below.
        View root = inflater.inflate(R.layout.activity_kyc_address, parent, false);
        // attachToParent true needs a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityKycAddressBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        // Each lookup sets id first, so after a break id holds exactly the failing id. For
        // example, if both txtCity and txtZipCode are absent, the break comes at txtCity and the
        // message names txtCity.
        missingId: {
            id = R.id.button_cancel;
            // findChildViewById searches the views under rootView and returns null when none has
            // the id. The assignment casts the result, so a view of another class under this id
            // throws ClassCastException instead of the missing-view error.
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

            id = R.id.txtAddressLine1;
            AppCompatEditText txtAddressLine1 = ViewBindings.findChildViewById(rootView, id);
            if (txtAddressLine1 == null) {
                break missingId;
            }

            id = R.id.txtAddressLine2;
            AppCompatEditText txtAddressLine2 = ViewBindings.findChildViewById(rootView, id);
            if (txtAddressLine2 == null) {
                break missingId;
            }

            id = R.id.txtAddressType;
            AutoCompleteTextView txtAddressType = ViewBindings.findChildViewById(rootView, id);
            if (txtAddressType == null) {
                break missingId;
            }

            id = R.id.txtCity;
            AppCompatEditText txtCity = ViewBindings.findChildViewById(rootView, id);
            if (txtCity == null) {
                break missingId;
            }

            id = R.id.txtCountry;
            AutoCompleteTextView txtCountry = ViewBindings.findChildViewById(rootView, id);
            if (txtCountry == null) {
                break missingId;
            }

            id = R.id.txtState;
            AutoCompleteTextView txtState = ViewBindings.findChildViewById(rootView, id);
            if (txtState == null) {
                break missingId;
            }

            id = R.id.txtZipCode;
            AppCompatEditText txtZipCode = ViewBindings.findChildViewById(rootView, id);
            if (txtZipCode == null) {
                break missingId;
            }

            // The cast assumes the root passed in is a ScrollView; any other root type throws
            // ClassCastException.
            return new ActivityKycAddressBinding((ScrollView) rootView, buttonCancel, buttonNext,
                    lblHeading, lblUserName, txtAddressLine1, txtAddressLine2, txtAddressType,
                    txtCity, txtCountry, txtState, txtZipCode);
        }
        // Reached only after a break. getResourceName turns the int id into its resource name, in
        // package:type/entry form, so the error names the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
