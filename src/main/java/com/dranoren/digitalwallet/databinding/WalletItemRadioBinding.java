/*
 * Binds the wallet_item_radio layout, which shows an avatar, a name and a radio button, to typed
 * fields. The inflate overloads create the row and hand it to bind. bind checks the three children
 * by id in order and throws a NullPointerException naming the first missing one. The
 * layoutWalletItem field is not a separate child: it is the root itself.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class WalletItemRadioBinding implements ViewBinding {
  /**
   * Same object as layoutWalletItem; both fields point at the inflated root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView avatarIV;

  /**
   * Set by casting the root, not by an id lookup, so a missing view can never be reported for it.
   */
  @NonNull
  public final ConstraintLayout layoutWalletItem;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final RadioButton radio;

  private WalletItemRadioBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView avatarIV,
      @NonNull ConstraintLayout layoutWalletItem, @NonNull TextView nameTv,
      @NonNull RadioButton radio) {
    this.rootView = rootView;
    this.avatarIV = avatarIV;
    this.layoutWalletItem = layoutWalletItem;
    this.nameTv = nameTv;
    this.radio = radio;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root receives its layout params only when the caller adds
   * it.
   */
  @NonNull
  public static WalletItemRadioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WalletItemRadioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of the inflater call so the row root is returned and not the parent.
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.wallet_item_radio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WalletItemRadioBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A break jumps to the throw below with id naming the failed view. For example, a missing
    // radio is reported only after avatarIV and nameTv are found.
    missingId: {
      id = R.id.avatarIV;
      ImageView avatarIV = ViewBindings.findChildViewById(rootView, id);
      if (avatarIV == null) {
        break missingId;
      }

      // No lookup is needed because the root is this view, so id is not updated here. The cast
      // throws ClassCastException if the root is not a ConstraintLayout.
      ConstraintLayout layoutWalletItem = (ConstraintLayout) rootView;

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.radio;
      RadioButton radio = ViewBindings.findChildViewById(rootView, id);
      if (radio == null) {
        break missingId;
      }

      return new WalletItemRadioBinding((ConstraintLayout) rootView, avatarIV, layoutWalletItem,
          nameTv, radio);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
