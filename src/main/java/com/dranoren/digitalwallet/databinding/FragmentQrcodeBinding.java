/*
 * Binds the QR code layout's tab labels, tab container, action label and title to typed fields,
 * reached through the inflate overloads or directly from bind, which throws a NullPointerException
 * naming the first child id it cannot find.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Built only by bind through the private constructor, so no public field is null on an instance.
 */
public final class FragmentQrcodeBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView tabReceive;

    @NonNull
    public final TextView tabSend;

    @NonNull
    public final LinearLayout tabView;

    @NonNull
    public final TextView tvAction;

    @NonNull
    public final TextView tvTitle;

    private FragmentQrcodeBinding(@NonNull ScrollView rootView, @NonNull TextView tabReceive,
            @NonNull TextView tabSend, @NonNull LinearLayout tabView, @NonNull TextView tvAction,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.tabReceive = tabReceive;
        this.tabSend = tabSend;
        this.tabView = tabView;
        this.tvAction = tvAction;
        this.tvTitle = tvTitle;
    }

    /**
     * Returns the root narrowed to ScrollView.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * No parent and no attaching: the caller places the returned root itself.
     */
    @NonNull
    public static FragmentQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent only informs layout params during inflation; the add is done here when attachToParent
     * is true, and parent must then be non-null.
     */
    @NonNull
    public static FragmentQrcodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_qrcode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView must be a ScrollView, or the cast at the return fails, and that cast runs only
     * after all five lookups succeed.
     */
    @NonNull
    public static FragmentQrcodeBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id, which is reported below.
        int id;
        // Lookups run in field order. If tabSend is absent, id stays R.id.tabSend when the block
        // exits, and tabView, tvAction and tvTitle are not looked up.
        missingId: {
            id = R.id.tabReceive;
            TextView tabReceive = ViewBindings.findChildViewById(rootView, id);
            if (tabReceive == null) {
                break missingId;
            }

            id = R.id.tabSend;
            TextView tabSend = ViewBindings.findChildViewById(rootView, id);
            if (tabSend == null) {
                break missingId;
            }

            id = R.id.tabView;
            LinearLayout tabView = ViewBindings.findChildViewById(rootView, id);
            if (tabView == null) {
                break missingId;
            }

            id = R.id.tvAction;
            TextView tvAction = ViewBindings.findChildViewById(rootView, id);
            if (tvAction == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new FragmentQrcodeBinding((ScrollView) rootView, tabReceive, tabSend, tabView,
                    tvAction, tvTitle);
        }
        // Turns the numeric id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
