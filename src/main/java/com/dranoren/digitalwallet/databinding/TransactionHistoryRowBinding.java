/*
 * Gives typed access to the views of the transaction_history_row layout so a row's image and three
 * labels can be set without repeated lookups. Both inflate overloads build the view tree and pass
 * it to bind. bind finds the five children by id, in a fixed order, and builds the binding only if
 * all of them are present. The first missing child stops the search and throws a
 * NullPointerException that names its id, so a partly filled binding is never returned.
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

public final class TransactionHistoryRowBinding implements ViewBinding {
  /**
   * Row root, exposed only through getRoot, so callers add, remove or recycle the row as one view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgTransactionType;

  @NonNull
  public final TextView lblAccountId;

  @NonNull
  public final TextView lblAmount;

  @NonNull
  public final TextView lblTransactionType;

  @NonNull
  public final RelativeLayout relative1;

  private TransactionHistoryRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgTransactionType, @NonNull TextView lblAccountId,
      @NonNull TextView lblAmount, @NonNull TextView lblTransactionType,
      @NonNull RelativeLayout relative1) {
    this.rootView = rootView;
    this.imgTransactionType = imgTransactionType;
    this.lblAccountId = lblAccountId;
    this.lblAmount = lblAmount;
    this.lblTransactionType = lblTransactionType;
    this.relative1 = relative1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a container, so the caller must supply
   * them when it adds the view.
   */
  @NonNull
  public static TransactionHistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransactionHistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the row itself, because
    // inflating with true would return the parent. The parent is still passed so the root gets
    // layout params that suit it. A true attachToParent needs a non-null parent, or addView
    // throws.
    View root = inflater.inflate(R.layout.transaction_history_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransactionHistoryRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A break leaves this labeled block, skips the return and reaches the throw, with id still set
    // to the failed lookup. For example, a layout without lblAmount breaks after the third lookup,
    // so the message names lblAmount.
    missingId: {
      id = R.id.imgTransactionType;
      ImageView imgTransactionType = ViewBindings.findChildViewById(rootView, id);
      if (imgTransactionType == null) {
        break missingId;
      }

      id = R.id.lblAccountId;
      TextView lblAccountId = ViewBindings.findChildViewById(rootView, id);
      if (lblAccountId == null) {
        break missingId;
      }

      id = R.id.lblAmount;
      TextView lblAmount = ViewBindings.findChildViewById(rootView, id);
      if (lblAmount == null) {
        break missingId;
      }

      id = R.id.lblTransactionType;
      TextView lblTransactionType = ViewBindings.findChildViewById(rootView, id);
      if (lblTransactionType == null) {
        break missingId;
      }

      id = R.id.relative1;
      RelativeLayout relative1 = ViewBindings.findChildViewById(rootView, id);
      if (relative1 == null) {
        break missingId;
      }

      // The cast needs the layout's root element to be a ConstraintLayout; any other root throws
      // ClassCastException here.
      return new TransactionHistoryRowBinding((ConstraintLayout) rootView, imgTransactionType,
          lblAccountId, lblAmount, lblTransactionType, relative1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
