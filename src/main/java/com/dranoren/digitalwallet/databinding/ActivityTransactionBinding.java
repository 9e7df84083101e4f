/*
 * Binds the transaction screen layout: a RelativeLayout root holding a toolbar with back icon and
 * title, a header with logo, amount and asset code, status and progress labels, a Button and a
 * RecyclerView. Both inflate overloads create the tree and delegate to bind, which looks up each
 * of the fourteen child views by ID in a fixed order. Only when all fourteen are found does it
 * call the private constructor, so every public field of a returned instance is non-null;
 * otherwise it throws naming the first missing ID.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityTransactionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgTransactionLogo;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final ConstraintLayout layout1;

  @NonNull
  public final TextView lblAmount;

  @NonNull
  public final TextView lblAssetCode;

  /**
   * Typed as Button; bind assigns the lookup result to a Button variable, so any other view class
   * under this ID fails with ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final Button lblCheckTransfer;

  @NonNull
  public final TextView lblMoreDetails;

  @NonNull
  public final TextView lblProgressLabel;

  @NonNull
  public final TextView lblTransferStatus;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout rlHeaderIcons;

  @NonNull
  public final ConstraintLayout toolbar;

  /**
   * No adapter or layout manager is set in this class, so the caller must attach them before the
   * list shows anything.
   */
  @NonNull
  public final RecyclerView transactionRv;

  @NonNull
  public final TextView tvTitle;

  private ActivityTransactionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imgTransactionLogo, @NonNull AppCompatImageView ivBack,
      @NonNull ConstraintLayout layout1, @NonNull TextView lblAmount,
      @NonNull TextView lblAssetCode, @NonNull Button lblCheckTransfer,
      @NonNull TextView lblMoreDetails, @NonNull TextView lblProgressLabel,
      @NonNull TextView lblTransferStatus, @NonNull ProgressBar progressBar,
      @NonNull RelativeLayout rlHeaderIcons, @NonNull ConstraintLayout toolbar,
      @NonNull RecyclerView transactionRv, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.imgTransactionLogo = imgTransactionLogo;
    this.ivBack = ivBack;
    this.layout1 = layout1;
    this.lblAmount = lblAmount;
    this.lblAssetCode = lblAssetCode;
    this.lblCheckTransfer = lblCheckTransfer;
    this.lblMoreDetails = lblMoreDetails;
    this.lblProgressLabel = lblProgressLabel;
    this.lblTransferStatus = lblTransferStatus;
    this.progressBar = progressBar;
    this.rlHeaderIcons = rlHeaderIcons;
    this.toolbar = toolbar;
    this.transactionRv = transactionRv;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the layout's root, not the parent, which bind requires; the
    // parent still supplies layout params when given.
    View root = inflater.inflate(R.layout.activity_transaction, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so a null parent with true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTransactionBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below, reporting its ID.
    int id;
    // Checks follow the field order; if both ivBack and tvTitle are missing, the error names only
    // ivBack, since it is checked second and tvTitle last.
    missingId: {
      id = R.id.imgTransactionLogo;
      ImageView imgTransactionLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgTransactionLogo == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.layout1;
      ConstraintLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = R.id.lblAmount;
      TextView lblAmount = ViewBindings.findChildViewById(rootView, id);
      if (lblAmount == null) {
        break missingId;
      }

      id = R.id.lblAssetCode;
      TextView lblAssetCode = ViewBindings.findChildViewById(rootView, id);
      if (lblAssetCode == null) {
        break missingId;
      }

      id = R.id.lblCheckTransfer;
      Button lblCheckTransfer = ViewBindings.findChildViewById(rootView, id);
      if (lblCheckTransfer == null) {
        break missingId;
      }

      id = R.id.lblMoreDetails;
      TextView lblMoreDetails = ViewBindings.findChildViewById(rootView, id);
      if (lblMoreDetails == null) {
        break missingId;
      }

      id = R.id.lblProgressLabel;
      TextView lblProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (lblProgressLabel == null) {
        break missingId;
      }

      id = R.id.lblTransferStatus;
      TextView lblTransferStatus = ViewBindings.findChildViewById(rootView, id);
      if (lblTransferStatus == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rlHeaderIcons;
      RelativeLayout rlHeaderIcons = ViewBindings.findChildViewById(rootView, id);
      if (rlHeaderIcons == null) {
        break missingId;
      }

      id = R.id.toolbar;
      ConstraintLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transactionRv;
      RecyclerView transactionRv = ViewBindings.findChildViewById(rootView, id);
      if (transactionRv == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // All fourteen locals are non-null at this point; the cast is the last check and throws
      // ClassCastException if the root is not a RelativeLayout.
      return new ActivityTransactionBinding((RelativeLayout) rootView, imgTransactionLogo, ivBack,
          layout1, lblAmount, lblAssetCode, lblCheckTransfer, lblMoreDetails, lblProgressLabel,
          lblTransferStatus, progressBar, rlHeaderIcons, toolbar, transactionRv, tvTitle);
    }
    // id still holds the value of the failed lookup, so the resource name resolved here is exactly
    // the view that stopped the search.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the full resource name, so a layout change that drops or
    // renames a view shows up as a crash at bind time rather than later at first field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
