/*
 * Binds the single button_next view of the activity_kyc_info_completed layout, whose root is a
 * ScrollView. inflate creates the tree and bind looks the button up, throwing a
 * NullPointerException naming its id when it is absent.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Generated binding class for activity_kyc_info_completed.xml.
 */
public final class ActivityKycInfoCompletedBinding implements ViewBinding {
    @NonNull private final ScrollView rootView;

    public final TextView buttonNext;

    private ActivityKycInfoCompletedBinding(@NonNull ScrollView rootView,
            @NonNull TextView buttonNext) {
        this.rootView = rootView;
        this.buttonNext = buttonNext;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityKycInfoCompletedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityKycInfoCompletedBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot false keeps root as the inflated layout's own root for bind. attachToParent
        // true requires a non-null parent.
        View root = inflater.inflate(R.layout.activity_kyc_info_completed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityKycInfoCompletedBinding bind(@NonNull View rootView) {
        // With only one required view, the lookup and the error are done inline, without a labeled
        // block.
        int id = R.id.button_next;
        TextView buttonNext = ViewBindings.findChildViewById(rootView, id);
        if (buttonNext == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // Throws ClassCastException if rootView is not a ScrollView.
        return new ActivityKycInfoCompletedBinding((ScrollView) rootView, buttonNext);
    }
}
