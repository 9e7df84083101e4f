/*
 * Gives typed access to the asset_buttons layout: a LinearLayout root, five icon images and five
 * RelativeLayout button containers. Both inflate overloads end in bind, and bind can also be
 * handed a view that is already inflated. bind resolves every child by id before the private
 * constructor runs, so a finished binding holds only non-null references. A missing child instead
 * aborts with a NullPointerException that names the resource.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class AssetButtonsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as AppCompatImageView while the other icons are plain ImageView. bind assigns the
   * generic lookup result to this type, so a view of another class under imgBuyAsset fails with
   * ClassCastException rather than with the missing-view error.
   */
  @NonNull
  public final AppCompatImageView imgBuyAsset;

  @NonNull
  public final ImageView imgPayAsset;

  @NonNull
  public final ImageView imgReceiveAsset;

  @NonNull
  public final ImageView imgSellAsset;

  @NonNull
  public final ImageView imgTransactions;

  @NonNull
  public final RelativeLayout vwBuyButton;

  @NonNull
  public final RelativeLayout vwChargeButton;

  @NonNull
  public final RelativeLayout vwHistory;

  @NonNull
  public final RelativeLayout vwPayButton;

  @NonNull
  public final RelativeLayout vwSellButton;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; the constructor
   * stores the references without checking them.
   */
  private AssetButtonsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView imgBuyAsset, @NonNull ImageView imgPayAsset,
      @NonNull ImageView imgReceiveAsset, @NonNull ImageView imgSellAsset,
      @NonNull ImageView imgTransactions, @NonNull RelativeLayout vwBuyButton,
      @NonNull RelativeLayout vwChargeButton, @NonNull RelativeLayout vwHistory,
      @NonNull RelativeLayout vwPayButton, @NonNull RelativeLayout vwSellButton) {
    this.rootView = rootView;
    this.imgBuyAsset = imgBuyAsset;
    this.imgPayAsset = imgPayAsset;
    this.imgReceiveAsset = imgReceiveAsset;
    this.imgSellAsset = imgSellAsset;
    this.imgTransactions = imgTransactions;
    this.vwBuyButton = vwBuyButton;
    this.vwChargeButton = vwChargeButton;
    this.vwHistory = vwHistory;
    this.vwPayButton = vwPayButton;
    this.vwSellButton = vwSellButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AssetButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params for the root, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AssetButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout's own root view, which bind
    // needs; attaching happens separately below, and a non-null parent still supplies layout
    // params.
    View root = inflater.inflate(R.layout.asset_buttons, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AssetButtonsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      // id is updated before each lookup so that after a break it still holds the id that failed;
      // a missing vwHistory, for example, leaves id == R.id.vwHistory.
      id = R.id.imgBuyAsset;
      AppCompatImageView imgBuyAsset = ViewBindings.findChildViewById(rootView, id);
      if (imgBuyAsset == null) {
        break missingId;
      }

      id = R.id.imgPayAsset;
      ImageView imgPayAsset = ViewBindings.findChildViewById(rootView, id);
      if (imgPayAsset == null) {
        break missingId;
      }

      id = R.id.imgReceiveAsset;
      ImageView imgReceiveAsset = ViewBindings.findChildViewById(rootView, id);
      if (imgReceiveAsset == null) {
        break missingId;
      }

      id = R.id.imgSellAsset;
      ImageView imgSellAsset = ViewBindings.findChildViewById(rootView, id);
      if (imgSellAsset == null) {
        break missingId;
      }

      id = R.id.imgTransactions;
      ImageView imgTransactions = ViewBindings.findChildViewById(rootView, id);
      if (imgTransactions == null) {
        break missingId;
      }

      id = R.id.vwBuyButton;
      RelativeLayout vwBuyButton = ViewBindings.findChildViewById(rootView, id);
      if (vwBuyButton == null) {
        break missingId;
      }

      id = R.id.vwChargeButton;
      RelativeLayout vwChargeButton = ViewBindings.findChildViewById(rootView, id);
      if (vwChargeButton == null) {
        break missingId;
      }

      id = R.id.vwHistory;
      RelativeLayout vwHistory = ViewBindings.findChildViewById(rootView, id);
      if (vwHistory == null) {
        break missingId;
      }

      id = R.id.vwPayButton;
      RelativeLayout vwPayButton = ViewBindings.findChildViewById(rootView, id);
      if (vwPayButton == null) {
        break missingId;
      }

      id = R.id.vwSellButton;
      RelativeLayout vwSellButton = ViewBindings.findChildViewById(rootView, id);
      if (vwSellButton == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a root of another class throws ClassCastException even
      // when every child was found.
      return new AssetButtonsBinding((LinearLayout) rootView, imgBuyAsset, imgPayAsset,
          imgReceiveAsset, imgSellAsset, imgTransactions, vwBuyButton, vwChargeButton, vwHistory,
          vwPayButton, vwSellButton);
    }
    // getResourceName turns the failed id into its full resource name, giving a message that ends
    // in id/vwHistory for the example above; only the first missing child is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
