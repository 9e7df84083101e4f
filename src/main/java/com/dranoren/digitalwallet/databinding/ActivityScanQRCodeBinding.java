/*
 * Gives typed access to the twelve required views of the QR scan layout, among them three option
 * images, three action rows, a back button, a progress bar and the scanCodeView container. The
 * inflate methods inflate activity_scan_q_r_code and hand its root to bind; bind may also be
 * called on a root inflated elsewhere. Each required id is resolved under the root in a fixed
 * order, and the first one not found aborts with a NullPointerException that carries its resource
 * name. A returned binding therefore has every field set, and since each field is final, none
 * changes afterwards.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityScanQRCodeBinding implements ViewBinding {
    /**
     * Kept as the concrete ConstraintLayout type so that getRoot can return it without a cast.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView image;

    @NonNull
    public final ImageView imageView3;

    @NonNull
    public final ImageView imgOption1;

    @NonNull
    public final ImageView imgOption2;

    @NonNull
    public final ImageView imgOption3;

    @NonNull
    public final AppCompatImageView ivBack;

    @NonNull
    public final RelativeLayout layoutBuyAsset;

    @NonNull
    public final RelativeLayout layoutLinkClearUnited;

    @NonNull
    public final RelativeLayout layoutPayFriend;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final RelativeLayout scanCodeView;

    @NonNull
    public final TextView textView3;

    /**
     * Private, so an instance can only be obtained through bind, which checks every argument
     * first.
     */
    private ActivityScanQRCodeBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView image, @NonNull ImageView imageView3, @NonNull ImageView imgOption1,
            @NonNull ImageView imgOption2, @NonNull ImageView imgOption3,
            @NonNull AppCompatImageView ivBack, @NonNull RelativeLayout layoutBuyAsset,
            @NonNull RelativeLayout layoutLinkClearUnited, @NonNull RelativeLayout layoutPayFriend,
            @NonNull ProgressBar progressBar, @NonNull RelativeLayout scanCodeView,
            @NonNull TextView textView3) {
        this.rootView = rootView;
        this.image = image;
        this.imageView3 = imageView3;
        this.imgOption1 = imgOption1;
        this.imgOption2 = imgOption2;
        this.imgOption3 = imgOption3;
        this.ivBack = ivBack;
        this.layoutBuyAsset = layoutBuyAsset;
        this.layoutLinkClearUnited = layoutLinkClearUnited;
        this.layoutPayFriend = layoutPayFriend;
        this.progressBar = progressBar;
        this.scanCodeView = scanCodeView;
        this.textView3 = textView3;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityScanQRCodeBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with no parent; the root is returned unattached, and the
        // caller must add it to a window or container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityScanQRCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while keeping attachToRoot false lets the inflater build layout params
        // for the root from parent without adding the root yet.
        View root = inflater.inflate(R.layout.activity_scan_q_r_code, parent, false);
        if (attachToParent) {
            // Adds the root only on request; a true flag with a null parent ends in a
            // NullPointerException from this call.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityScanQRCodeBinding bind(@NonNull View rootView) {
        // Reused for every lookup, so after a break it holds the id that was not found.
        int id;
        missingId: {
            // Lookups run in field order, so when several views are absent the error names the
            // earliest one. For example, with both image and textView3 missing, image is the one
            // reported.
            id = R.id.image;
            ImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.imageView3;
            ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
            if (imageView3 == null) {
                break missingId;
            }

            id = R.id.imgOption1;
            ImageView imgOption1 = ViewBindings.findChildViewById(rootView, id);
            if (imgOption1 == null) {
                break missingId;
            }

            id = R.id.imgOption2;
            ImageView imgOption2 = ViewBindings.findChildViewById(rootView, id);
            if (imgOption2 == null) {
                break missingId;
            }

            id = R.id.imgOption3;
            ImageView imgOption3 = ViewBindings.findChildViewById(rootView, id);
            if (imgOption3 == null) {
                break missingId;
            }

            id = R.id.ivBack;
            // The generic lookup is cast to AppCompatImageView on assignment, so a view with this
            // id of another class throws ClassCastException here instead of yielding null.
            AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.layoutBuyAsset;
            RelativeLayout layoutBuyAsset = ViewBindings.findChildViewById(rootView, id);
            if (layoutBuyAsset == null) {
                break missingId;
            }

            id = R.id.layoutLinkClearUnited;
            RelativeLayout layoutLinkClearUnited = ViewBindings.findChildViewById(rootView, id);
            if (layoutLinkClearUnited == null) {
                break missingId;
            }

            id = R.id.layoutPayFriend;
            RelativeLayout layoutPayFriend = ViewBindings.findChildViewById(rootView, id);
            if (layoutPayFriend == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.scanCodeView;
            RelativeLayout scanCodeView = ViewBindings.findChildViewById(rootView, id);
            if (scanCodeView == null) {
                break missingId;
            }

            id = R.id.textView3;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            // Builds the binding only after all twelve checks pass; rootView must be a
            // ConstraintLayout for this cast to succeed.
            return new ActivityScanQRCodeBinding((ConstraintLayout) rootView, image, imageView3,
                    imgOption1, imgOption2, imgOption3, ivBack, layoutBuyAsset, layoutLinkClearUnited,
                    layoutPayFriend, progressBar, scanCodeView, textView3);
        }
        // Converts the failing numeric id into its resource name for the message, for example
        // com.dranoren.digitalwallet:id/scanCodeView.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
