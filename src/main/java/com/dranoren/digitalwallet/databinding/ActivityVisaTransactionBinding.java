/*
 * Binds a transaction layout whose RelativeLayout root holds a logo, amount and asset code labels,
 * a progress label and bar, a header container, a RecyclerView, a plain view and a nested toolbar
 * binding. Both inflate overloads create the tree and call bind, which finds ten children by ID in
 * order. The toolbar child is wrapped with LayoutAppBarWhiteBinding.bind before the last two
 * lookups, and the private constructor runs only after all ten are found.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityVisaTransactionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imgTransactionLogo;

  @NonNull
  public final ConstraintLayout layout1;

  @NonNull
  public final TextView lblAmount;

  @NonNull
  public final TextView lblAssetCode;

  @NonNull
  public final TextView lblProgressLabel;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout rlHeaderIcons;

  /**
   * Holds a binding object rather than a View; the toolbar's inner views are reached through that
   * binding's own fields.
   */
  @NonNull
  public final LayoutAppBarWhiteBinding toolbarLayout;

  @NonNull
  public final RecyclerView transactionRv;

  /**
   * Declared as plain View, so any view class under this ID is accepted without a cast failure.
   */
  @NonNull
  public final View view;

  private ActivityVisaTransactionBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imgTransactionLogo, @NonNull ConstraintLayout layout1,
      @NonNull TextView lblAmount, @NonNull TextView lblAssetCode,
      @NonNull TextView lblProgressLabel, @NonNull ProgressBar progressBar,
      @NonNull RelativeLayout rlHeaderIcons, @NonNull LayoutAppBarWhiteBinding toolbarLayout,
      @NonNull RecyclerView transactionRv, @NonNull View view) {
    this.rootView = rootView;
    this.imgTransactionLogo = imgTransactionLogo;
    this.layout1 = layout1;
    this.lblAmount = lblAmount;
    this.lblAssetCode = lblAssetCode;
    this.lblProgressLabel = lblProgressLabel;
    this.progressBar = progressBar;
    this.rlHeaderIcons = rlHeaderIcons;
    this.toolbarLayout = toolbarLayout;
    this.transactionRv = transactionRv;
    this.view = view;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVisaTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVisaTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the layout root, which bind requires rather than the parent.
    View root = inflater.inflate(R.layout.activity_visa_transaction, parent, false);
    if (attachToParent) {
      // Taken only when attachToParent is true, so parent must be non-null in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVisaTransactionBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below, reporting its ID.
    int id;
    missingId: {
      id = R.id.imgTransactionLogo;
      ImageView imgTransactionLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgTransactionLogo == null) {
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

      id = R.id.lblProgressLabel;
      TextView lblProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (lblProgressLabel == null) {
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

      id = R.id.toolbarLayout;
      // Looked up as a plain View because it is handed straight to the nested binding's bind
      // instead of being stored.
      View toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }
      // The nested bind runs before transactionRv and view are checked; if it throws, that
      // exception leaves this method directly instead of through the missingId label, so the
      // message below is not built for it.
      LayoutAppBarWhiteBinding binding_toolbarLayout = LayoutAppBarWhiteBinding.bind(toolbarLayout);

      id = R.id.transactionRv;
      RecyclerView transactionRv = ViewBindings.findChildViewById(rootView, id);
      if (transactionRv == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      // Stores the nested binding, not the raw toolbar view; the cast requires the root to be a
      // RelativeLayout.
      return new ActivityVisaTransactionBinding((RelativeLayout) rootView, imgTransactionLogo,
          layout1, lblAmount, lblAssetCode, lblProgressLabel, progressBar, rlHeaderIcons,
          binding_toolbarLayout, transactionRv, view);
    }
    // id still holds the failed lookup, so the name resolved is the view that stopped the search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
