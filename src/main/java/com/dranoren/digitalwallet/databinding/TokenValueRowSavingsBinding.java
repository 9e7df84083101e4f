/*
 * Binds the token_value_row_savings layout, which has the same views and IDs as token_value_row
 * plus one more text view, lblAssetHint. inflate builds the tree under a ConstraintLayout root and
 * passes it to bind. bind resolves all nine views by ID in field order and creates the instance
 * only when every lookup returns a view. The first missing ID raises a NullPointerException naming
 * it, so no field is ever null.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class TokenValueRowSavingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final AppCompatImageView imgLogo;

  /**
   * Sole view not present in TokenValueRowBinding; code that handles both row types must treat
   * this field separately.
   */
  @NonNull
  public final TextView lblAssetHint;

  @NonNull
  public final TextView lblAssetName;

  @NonNull
  public final AppCompatTextView lblBalance;

  @NonNull
  public final TextView lblUSDValue;

  @NonNull
  public final ProgressBar progressOffers;

  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final LinearLayout view11;

  /**
   * Only bind calls this, and only after each of the nine lookups has returned a view.
   */
  private TokenValueRowSavingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView6, @NonNull AppCompatImageView imgLogo,
      @NonNull TextView lblAssetHint, @NonNull TextView lblAssetName,
      @NonNull AppCompatTextView lblBalance, @NonNull TextView lblUSDValue,
      @NonNull ProgressBar progressOffers, @NonNull RelativeLayout relativeLayout,
      @NonNull LinearLayout view11) {
    this.rootView = rootView;
    this.imageView6 = imageView6;
    this.imgLogo = imgLogo;
    this.lblAssetHint = lblAssetHint;
    this.lblAssetName = lblAssetName;
    this.lblBalance = lblBalance;
    this.lblUSDValue = lblUSDValue;
    this.progressOffers = progressOffers;
    this.relativeLayout = relativeLayout;
    this.view11 = view11;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TokenValueRowSavingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TokenValueRowSavingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null for the addView call; inflation itself
    // never attaches.
    View root = inflater.inflate(R.layout.token_value_row_savings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in declaration order, with lblAssetHint checked between imgLogo and lblAssetName.
   * A null result skips the rest and goes to the exception.
   */
  @NonNull
  public static TokenValueRowSavingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      AppCompatImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.lblAssetHint;
      TextView lblAssetHint = ViewBindings.findChildViewById(rootView, id);
      if (lblAssetHint == null) {
        break missingId;
      }

      id = R.id.lblAssetName;
      TextView lblAssetName = ViewBindings.findChildViewById(rootView, id);
      if (lblAssetName == null) {
        break missingId;
      }

      id = R.id.lblBalance;
      AppCompatTextView lblBalance = ViewBindings.findChildViewById(rootView, id);
      if (lblBalance == null) {
        break missingId;
      }

      id = R.id.lblUSDValue;
      TextView lblUSDValue = ViewBindings.findChildViewById(rootView, id);
      if (lblUSDValue == null) {
        break missingId;
      }

      id = R.id.progressOffers;
      ProgressBar progressOffers = ViewBindings.findChildViewById(rootView, id);
      if (progressOffers == null) {
        break missingId;
      }

      // Looked up by the ID relative_layout, unlike the field name; a missing view is reported
      // under that ID.
      id = R.id.relative_layout;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      id = R.id.view11;
      LinearLayout view11 = ViewBindings.findChildViewById(rootView, id);
      if (view11 == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups; a root that is not a ConstraintLayout
      // throws ClassCastException rather than the missing-ID exception.
      return new TokenValueRowSavingsBinding((ConstraintLayout) rootView, imageView6, imgLogo,
          lblAssetHint, lblAssetName, lblBalance, lblUSDValue, progressOffers, relativeLayout,
          view11);
    }
    // If lblAssetHint is the first ID not found, id still holds R.id.lblAssetHint, and the message
    // names it even when later views exist.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
