/*
 * Binds a bottom-sheet layout: a ConstraintLayout root holding three RelativeLayout option views
 * and three ImageViews. Both inflate overloads create the tree and delegate to bind, which finds
 * the six children by ID in a fixed order and calls the private constructor only when all are
 * present, so every public field of a returned instance is non-null. Callers typically attach
 * click handlers to the option views through these fields.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class AddBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout connectBankView;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final ImageView image2;

  @NonNull
  public final ImageView image3;

  @NonNull
  public final RelativeLayout newWalletView;

  @NonNull
  public final RelativeLayout scanCodeView;

  private AddBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout connectBankView, @NonNull ImageView image1, @NonNull ImageView image2,
      @NonNull ImageView image3, @NonNull RelativeLayout newWalletView,
      @NonNull RelativeLayout scanCodeView) {
    this.rootView = rootView;
    this.connectBankView = connectBankView;
    this.image1 = image1;
    this.image2 = image2;
    this.image3 = image3;
    this.newWalletView = newWalletView;
    this.scanCodeView = scanCodeView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddBottomSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root that bind expects; a given parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.add_bottom_sheet, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, so parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddBottomSheetBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below, reporting its ID.
    int id;
    // connectBankView is checked first and scanCodeView last; if both are missing, only
    // connectBankView is reported.
    missingId: {
      id = R.id.connectBankView;
      RelativeLayout connectBankView = ViewBindings.findChildViewById(rootView, id);
      if (connectBankView == null) {
        break missingId;
      }

      id = R.id.image1;
      ImageView image1 = ViewBindings.findChildViewById(rootView, id);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.image2;
      ImageView image2 = ViewBindings.findChildViewById(rootView, id);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.image3;
      ImageView image3 = ViewBindings.findChildViewById(rootView, id);
      if (image3 == null) {
        break missingId;
      }

      id = R.id.newWalletView;
      RelativeLayout newWalletView = ViewBindings.findChildViewById(rootView, id);
      if (newWalletView == null) {
        break missingId;
      }

      id = R.id.scanCodeView;
      RelativeLayout scanCodeView = ViewBindings.findChildViewById(rootView, id);
      if (scanCodeView == null) {
        break missingId;
      }

      // All six lookups have succeeded; the cast is the final check and throws ClassCastException
      // if the root is another class.
      return new AddBottomSheetBinding((ConstraintLayout) rootView, connectBankView, image1, image2,
          image3, newWalletView, scanCodeView);
    }
    // id is left at the failing lookup, so the full resource name identifies exactly the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
