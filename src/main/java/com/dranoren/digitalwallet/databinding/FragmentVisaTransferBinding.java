/*
 * Wraps an inflated fragment_visa_transfer view tree in typed final fields, so callers reach each
 * view through a field instead of repeated ID lookups. Both inflate overloads build the tree and
 * pass it to bind. bind resolves every view by ID and calls the private constructor only after all
 * lookups succeed. A missing ID ends binding with a NullPointerException that names it, so no
 * instance ever holds a null field. The root must be a ConstraintLayout, and it also serves as
 * vwSelectContact.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class FragmentVisaTransferBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns the same ConstraintLayout that bind received.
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
  public final TextView lblPayTitle;

  @NonNull
  public final TextView lblReceiveTitle;

  @NonNull
  public final TextView lblSourceAmount;

  @NonNull
  public final TextView lblSourceAssetName;

  @NonNull
  public final RelativeLayout vwDestinationAsset;

  @NonNull
  public final ConstraintLayout vwPathPayment;

  /**
   * Same object as rootView: bind casts the root instead of searching for this ID, so this field
   * and getRoot refer to one view.
   */
  @NonNull
  public final ConstraintLayout vwSelectContact;

  @NonNull
  public final RelativeLayout vwSourceAsset;

  private FragmentVisaTransferBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgDestinationLogo, @NonNull ImageView imgSourceLogo,
      @NonNull TextView lblDestinationAmount, @NonNull TextView lblDestinationAssetName,
      @NonNull TextView lblPayTitle, @NonNull TextView lblReceiveTitle,
      @NonNull TextView lblSourceAmount, @NonNull TextView lblSourceAssetName,
      @NonNull RelativeLayout vwDestinationAsset, @NonNull ConstraintLayout vwPathPayment,
      @NonNull ConstraintLayout vwSelectContact, @NonNull RelativeLayout vwSourceAsset) {
    this.rootView = rootView;
    this.imgDestinationLogo = imgDestinationLogo;
    this.imgSourceLogo = imgSourceLogo;
    this.lblDestinationAmount = lblDestinationAmount;
    this.lblDestinationAssetName = lblDestinationAssetName;
    this.lblPayTitle = lblPayTitle;
    this.lblReceiveTitle = lblReceiveTitle;
    this.lblSourceAmount = lblSourceAmount;
    this.lblSourceAssetName = lblSourceAssetName;
    this.vwDestinationAsset = vwDestinationAsset;
    this.vwPathPayment = vwPathPayment;
    this.vwSelectContact = vwSelectContact;
    this.vwSourceAsset = vwSourceAsset;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's XML layout params are not resolved against a container;
   * the caller must add getRoot to a parent itself.
   */
  @NonNull
  public static FragmentVisaTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static FragmentVisaTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root layout params for that container, but attaching is always left
    // false here and done below through addView if asked.
    View root = inflater.inflate(R.layout.fragment_visa_transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a ConstraintLayout holding these IDs, so it can also wrap
   * a tree inflated elsewhere. Lookups run in field order, and the first one that returns null
   * stops binding.
   */
  @NonNull
  public static FragmentVisaTransferBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed check breaks out of this block with id still holding the ID that failed.
    // Reaching the return inside the block means every lookup succeeded.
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

      id = R.id.lblSourceAmount;
      TextView lblSourceAmount = ViewBindings.findChildViewById(rootView, id);
      if (lblSourceAmount == null) {
        break missingId;
      }

      id = R.id.lblSourceAssetName;
      TextView lblSourceAssetName = ViewBindings.findChildViewById(rootView, id);
      if (lblSourceAssetName == null) {
        break missingId;
      }

      id = R.id.vwDestinationAsset;
      RelativeLayout vwDestinationAsset = ViewBindings.findChildViewById(rootView, id);
      if (vwDestinationAsset == null) {
        break missingId;
      }

      id = R.id.vwPathPayment;
      ConstraintLayout vwPathPayment = ViewBindings.findChildViewById(rootView, id);
      if (vwPathPayment == null) {
        break missingId;
      }

      // The root carries this ID, so it is cast rather than looked up and cannot take the
      // missing-ID path; a root of another type throws ClassCastException here instead.
      ConstraintLayout vwSelectContact = (ConstraintLayout) rootView;

      id = R.id.vwSourceAsset;
      RelativeLayout vwSourceAsset = ViewBindings.findChildViewById(rootView, id);
      if (vwSourceAsset == null) {
        break missingId;
      }

      return new FragmentVisaTransferBinding((ConstraintLayout) rootView, imgDestinationLogo,
          imgSourceLogo, lblDestinationAmount, lblDestinationAssetName, lblPayTitle,
          lblReceiveTitle, lblSourceAmount, lblSourceAssetName, vwDestinationAsset, vwPathPayment,
          vwSelectContact, vwSourceAsset);
    }
    // Turns the numeric ID into its resource name. If imgDestinationLogo is found but
    // imgSourceLogo is not, id still holds R.id.imgSourceLogo and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
