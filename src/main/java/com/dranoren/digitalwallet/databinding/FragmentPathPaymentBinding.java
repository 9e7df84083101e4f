/*
 * Gives typed references to the views of the path payment layout: source and destination asset
 * rows, amount and memo inputs, labels and a no-offers panel. The two inflate overloads inflate
 * the layout and pass it to bind, or a caller passes an existing root to bind directly. bind
 * resolves the children by id in a fixed order and throws a NullPointerException naming the first
 * id it cannot find. On success it builds the binding with every view.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Instances come only from bind, through the private constructor, so no public field can be null
 * on a built instance.
 */
public final class FragmentPathPaymentBinding implements ViewBinding {
    /**
     * Same object as vwSelectContact, since bind assigns both from the root.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView imgDestinationLogo;

    @NonNull
    public final ImageView imgSourceLogo;

    @NonNull
    public final TextView lblDestinationAmount;

    @NonNull
    public final TextView lblDestinationAssetName;

    @NonNull
    public final TextView lblNoOffersMessage;

    @NonNull
    public final TextView lblPayTitle;

    @NonNull
    public final TextView lblReceiveTitle;

    @NonNull
    public final TextView lblSourceAssetName;

    @NonNull
    public final TextView lblTransactionHeading;

    @NonNull
    public final EditText txtPayMemo;

    @NonNull
    public final EditText txtSourceAmount;

    @NonNull
    public final RelativeLayout vwDestinationAsset;

    @NonNull
    public final LinearLayout vwNoOffers;

    /**
     * A child found by id. It is not the root, even though it shares the ConstraintLayout type
     * with vwSelectContact, so swapping the two still compiles and gives the wrong view.
     */
    @NonNull
    public final ConstraintLayout vwPathPayment;

    /**
     * This is the layout's root, taken from rootView by cast in bind, not a nested child.
     */
    @NonNull
    public final ConstraintLayout vwSelectContact;

    @NonNull
    public final RelativeLayout vwSourceAsset;

    /**
     * Plain assignment of views already checked by bind; nothing is validated here.
     */
    private FragmentPathPaymentBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView imgDestinationLogo, @NonNull ImageView imgSourceLogo,
            @NonNull TextView lblDestinationAmount, @NonNull TextView lblDestinationAssetName,
            @NonNull TextView lblNoOffersMessage, @NonNull TextView lblPayTitle,
            @NonNull TextView lblReceiveTitle, @NonNull TextView lblSourceAssetName,
            @NonNull TextView lblTransactionHeading, @NonNull EditText txtPayMemo,
            @NonNull EditText txtSourceAmount, @NonNull RelativeLayout vwDestinationAsset,
            @NonNull LinearLayout vwNoOffers, @NonNull ConstraintLayout vwPathPayment,
            @NonNull ConstraintLayout vwSelectContact, @NonNull RelativeLayout vwSourceAsset) {
        this.rootView = rootView;
        this.imgDestinationLogo = imgDestinationLogo;
        this.imgSourceLogo = imgSourceLogo;
        this.lblDestinationAmount = lblDestinationAmount;
        this.lblDestinationAssetName = lblDestinationAssetName;
        this.lblNoOffersMessage = lblNoOffersMessage;
        this.lblPayTitle = lblPayTitle;
        this.lblReceiveTitle = lblReceiveTitle;
        this.lblSourceAssetName = lblSourceAssetName;
        this.lblTransactionHeading = lblTransactionHeading;
        this.txtPayMemo = txtPayMemo;
        this.txtSourceAmount = txtSourceAmount;
        this.vwDestinationAsset = vwDestinationAsset;
        this.vwNoOffers = vwNoOffers;
        this.vwPathPayment = vwPathPayment;
        this.vwSelectContact = vwSelectContact;
        this.vwSourceAsset = vwSourceAsset;
    }

    /**
     * Returns the root as ConstraintLayout, the same object exposed as vwSelectContact.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * No parent and no attaching, so the caller must add the returned root to a view group itself.
     */
    @NonNull
    public static FragmentPathPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches, but parent still lets it build fitting layout params; when
     * attachToParent is true the add happens here, and parent must then be non-null because
     * addView is called on it.
     */
    @NonNull
    public static FragmentPathPaymentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_path_payment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Any addView has already happened, so a missing-view exception from bind leaves the root
        // attached to parent.
        return bind(root);
    }

    /**
     * rootView must be a ConstraintLayout, or a cast fails. findChildViewById searches under
     * rootView, which is why the root's own id field is filled by a cast instead.
     */
    @NonNull
    public static FragmentPathPaymentBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id, which is reported below.
        int id;
        // Each break leaves id holding the id that failed. For example, if lblPayTitle is absent,
        // id is R.id.lblPayTitle on exit, and none of the views after it are checked.
        missingId: {
            id = R.id.imgDestinationLogo;
            ImageView imgDestinationLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgDestinationLogo == null) {
                break missingId;
            }

            id = R.id.imgSourceLogo;
            ImageView imgSourceLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgSourceLogo == null) {
                break missingId;
            }

            id = R.id.lblDestinationAmount;
            TextView lblDestinationAmount = ViewBindings.findChildViewById(rootView, id);
            if (lblDestinationAmount == null) {
                break missingId;
            }

            id = R.id.lblDestinationAssetName;
            TextView lblDestinationAssetName = ViewBindings.findChildViewById(rootView, id);
            if (lblDestinationAssetName == null) {
                break missingId;
            }

            id = R.id.lblNoOffersMessage;
            TextView lblNoOffersMessage = ViewBindings.findChildViewById(rootView, id);
            if (lblNoOffersMessage == null) {
                break missingId;
            }

            id = R.id.lblPayTitle;
            TextView lblPayTitle = ViewBindings.findChildViewById(rootView, id);
            if (lblPayTitle == null) {
                break missingId;
            }

            id = R.id.lblReceiveTitle;
            TextView lblReceiveTitle = ViewBindings.findChildViewById(rootView, id);
            if (lblReceiveTitle == null) {
                break missingId;
            }

            id = R.id.lblSourceAssetName;
            TextView lblSourceAssetName = ViewBindings.findChildViewById(rootView, id);
            if (lblSourceAssetName == null) {
                break missingId;
            }

            id = R.id.lblTransactionHeading;
            TextView lblTransactionHeading = ViewBindings.findChildViewById(rootView, id);
            if (lblTransactionHeading == null) {
                break missingId;
            }

            id = R.id.txtPayMemo;
            EditText txtPayMemo = ViewBindings.findChildViewById(rootView, id);
            if (txtPayMemo == null) {
                break missingId;
            }

            id = R.id.txtSourceAmount;
            EditText txtSourceAmount = ViewBindings.findChildViewById(rootView, id);
            if (txtSourceAmount == null) {
                break missingId;
            }

            id = R.id.vwDestinationAsset;
            RelativeLayout vwDestinationAsset = ViewBindings.findChildViewById(rootView, id);
            if (vwDestinationAsset == null) {
                break missingId;
            }

            id = R.id.vwNoOffers;
            LinearLayout vwNoOffers = ViewBindings.findChildViewById(rootView, id);
            if (vwNoOffers == null) {
                break missingId;
            }

            id = R.id.vwPathPayment;
            ConstraintLayout vwPathPayment = ViewBindings.findChildViewById(rootView, id);
            if (vwPathPayment == null) {
                break missingId;
            }

            // The cast comes after fourteen lookups, so a root of the wrong type throws
            // ClassCastException only when all fourteen views were found; if one is missing, the
            // missing-id error wins.
            ConstraintLayout vwSelectContact = (ConstraintLayout) rootView;

            id = R.id.vwSourceAsset;
            RelativeLayout vwSourceAsset = ViewBindings.findChildViewById(rootView, id);
            if (vwSourceAsset == null) {
                break missingId;
            }

            // Reached only after all fifteen id lookups succeeded.
            return new FragmentPathPaymentBinding((ConstraintLayout) rootView, imgDestinationLogo,
                    imgSourceLogo, lblDestinationAmount, lblDestinationAssetName,
                    lblNoOffersMessage, lblPayTitle, lblReceiveTitle, lblSourceAssetName,
                    lblTransactionHeading, txtPayMemo, txtSourceAmount, vwDestinationAsset,
                    vwNoOffers, vwPathPayment, vwSelectContact, vwSourceAsset);
        }
        // Resolves the numeric id to its full resource name so the message names the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
