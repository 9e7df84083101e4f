/*
 * Binds the organization QR scan layout to typed fields: three option images, a back button, three
 * action rows, a progress bar, a scan container, a text label and two other images. An instance is
 * built only through bind, which is either called directly with an inflated root or reached from
 * the inflate methods after they create the layout. bind checks the twelve required children in
 * declaration order and stops at the first absent one. It reports that child's resource name in a
 * NullPointerException, so no instance ever exists with a null field, and callers may use any
 * field at once.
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

public final class ActivityScanOrganizationQRCodeBinding implements ViewBinding {
    /**
     * The layout root, cast to ConstraintLayout in bind; only getRoot exposes it.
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

    /**
     * Typed as AppCompatImageView, so the assignment in bind throws ClassCastException if the view
     * with this id is some other ImageView.
     */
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
    public final RelativeLayout scanOrgCodeView;

    @NonNull
    public final TextView textView3;

    private ActivityScanOrganizationQRCodeBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView image, @NonNull ImageView imageView3, @NonNull ImageView imgOption1,
            @NonNull ImageView imgOption2, @NonNull ImageView imgOption3,
            @NonNull AppCompatImageView ivBack, @NonNull RelativeLayout layoutBuyAsset,
            @NonNull RelativeLayout layoutLinkClearUnited, @NonNull RelativeLayout layoutPayFriend,
            @NonNull ProgressBar progressBar, @NonNull RelativeLayout scanOrgCodeView,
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
        this.scanOrgCodeView = scanOrgCodeView;
        this.textView3 = textView3;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityScanOrganizationQRCodeBinding inflate(@NonNull LayoutInflater inflater) {
        // Passing no parent means the layout attributes on the root are not turned into layout
        // params; the root comes back unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityScanOrganizationQRCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the inflater hands back the layout root itself; attaching,
        // when asked for, is done below by addView.
        View root = inflater.inflate(R.layout.activity_scan_organization_q_r_code, parent, false);
        // parent may be null only when attachToParent is false, because addView dereferences it
        // otherwise.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityScanOrganizationQRCodeBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, when a break leaves the block, it names the id that
        // failed.
        int id;
        // A break out of this labeled block is the only route to the error below; a full pass
        // returns from inside it.
        missingId: {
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

            id = R.id.scanOrgCodeView;
            RelativeLayout scanOrgCodeView = ViewBindings.findChildViewById(rootView, id);
            if (scanOrgCodeView == null) {
                break missingId;
            }

            id = R.id.textView3;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            // Reached only after all twelve lookups succeed. Casting rootView throws
            // ClassCastException if the layout root is not a ConstraintLayout.
            return new ActivityScanOrganizationQRCodeBinding((ConstraintLayout) rootView, image,
                    imageView3, imgOption1, imgOption2, imgOption3, ivBack, layoutBuyAsset,
                    layoutLinkClearUnited, layoutPayFriend, progressBar, scanOrgCodeView, textView3
                    );
        }
        // getResourceName yields the full package:type/entry name, so a missing progress bar is
        // reported as com.dranoren.digitalwallet:id/progressBar.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws rather than returning null, so a layout without a required view fails when bound
        // and not later at the first use of the field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
