/*
 * Binds the shop_item layout: a logo image and four text views under a LinearLayout root. inflate
 * builds the tree and hands it to bind. bind resolves all five views by ID in field order, then
 * calls the constructor. The first ID that is not found ends binding with a NullPointerException
 * naming it.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ShopItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView logo;

  @NonNull
  public final TextView tvAction;

  @NonNull
  public final TextView tvActionValue;

  @NonNull
  public final TextView tvAmount1;

  @NonNull
  public final TextView tvAmount2;

  private ShopItemBinding(@NonNull LinearLayout rootView, @NonNull AppCompatImageView logo,
      @NonNull TextView tvAction, @NonNull TextView tvActionValue, @NonNull TextView tvAmount1,
      @NonNull TextView tvAmount2) {
    this.rootView = rootView;
    this.logo = logo;
    this.tvAction = tvAction;
    this.tvActionValue = tvActionValue;
    this.tvAmount1 = tvAmount1;
    this.tvAmount2 = tvAmount2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShopItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since addView is called on it after inflation
   * with attaching left off.
   */
  @NonNull
  public static ShopItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.shop_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree whose root is a LinearLayout holding these five IDs. Its root is cast in the
   * return and is not looked up by ID.
   */
  @NonNull
  public static ShopItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup leaves this block with id still holding the ID that failed.
    missingId: {
      id = R.id.logo;
      AppCompatImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.tvAction;
      TextView tvAction = ViewBindings.findChildViewById(rootView, id);
      if (tvAction == null) {
        break missingId;
      }

      id = R.id.tvActionValue;
      TextView tvActionValue = ViewBindings.findChildViewById(rootView, id);
      if (tvActionValue == null) {
        break missingId;
      }

      id = R.id.tvAmount1;
      TextView tvAmount1 = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount1 == null) {
        break missingId;
      }

      id = R.id.tvAmount2;
      TextView tvAmount2 = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount2 == null) {
        break missingId;
      }

      return new ShopItemBinding((LinearLayout) rootView, logo, tvAction, tvActionValue, tvAmount1,
          tvAmount2);
    }
    // Example: if logo, tvAction and tvActionValue resolve but tvAmount1 does not, binding stops
    // there without looking up tvAmount2, and the message names tvAmount1.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
