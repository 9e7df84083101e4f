/*
 * Binds the token_value_row layout: text views, two images, a ProgressBar and two containers, all
 * under a ConstraintLayout root. inflate builds the tree and passes it to bind. bind finds each of
 * the eight views by ID in field order and builds the instance only after all are found. A missing
 * ID raises a NullPointerException naming it, so every field is non-null. Views keep whatever
 * state callers give them; the binding itself stores nothing else.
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

public final class TokenValueRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final AppCompatImageView imgLogo;

  @NonNull
  public final TextView lblAssetName;

  @NonNull
  public final AppCompatTextView lblBalance;

  @NonNull
  public final TextView lblUSDValue;

  @NonNull
  public final ProgressBar progressOffers;

  /**
   * Filled from the ID relative_layout, whose name differs from this field's, so search the layout
   * under that ID.
   */
  @NonNull
  public final RelativeLayout relativeLayout;

  @NonNull
  public final LinearLayout view11;

  private TokenValueRowBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView6,
      @NonNull AppCompatImageView imgLogo, @NonNull TextView lblAssetName,
      @NonNull AppCompatTextView lblBalance, @NonNull TextView lblUSDValue,
      @NonNull ProgressBar progressOffers, @NonNull RelativeLayout relativeLayout,
      @NonNull LinearLayout view11) {
    this.rootView = rootView;
    this.imageView6 = imageView6;
    this.imgLogo = imgLogo;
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
  public static TokenValueRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TokenValueRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always left false here; addView below needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.token_value_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree with a ConstraintLayout root and these eight IDs. The root is cast in the
   * return, so a root of another type throws ClassCastException only after every lookup has
   * succeeded.
   */
  @NonNull
  public static TokenValueRowBinding bind(@NonNull View rootView) {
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

      // This lookup uses the snake-case ID, so a failure here reports relative_layout, not
      // relativeLayout.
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

      return new TokenValueRowBinding((ConstraintLayout) rootView, imageView6, imgLogo, lblAssetName,
          lblBalance, lblUSDValue, progressOffers, relativeLayout, view11);
    }
    // If the first seven views resolve but view11 does not, id still holds R.id.view11, and its
    // resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
