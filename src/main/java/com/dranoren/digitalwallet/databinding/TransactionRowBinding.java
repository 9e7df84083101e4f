/*
 * Binds the transaction_row layout, a label and value pair of text views inside a RelativeLayout,
 * to typed fields. Either inflate overload produces the view tree and passes it to bind. bind
 * finds the three children in order and throws a NullPointerException naming the first id it
 * cannot find.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class TransactionRowBinding implements ViewBinding {
  /**
   * Row root; the binding keeps it private and exposes it through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView lblLabel;

  @NonNull
  public final TextView lblValue;

  @NonNull
  public final RelativeLayout relative1;

  private TransactionRowBinding(@NonNull ConstraintLayout rootView, @NonNull TextView lblLabel,
      @NonNull TextView lblValue, @NonNull RelativeLayout relative1) {
    this.rootView = rootView;
    this.lblLabel = lblLabel;
    this.lblValue = lblValue;
    this.relative1 = relative1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Parentless inflation: the root gets no layout params from a container until the caller
   * attaches it.
   */
  @NonNull
  public static TransactionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransactionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is done separately so the method can
    // return the row root, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.transaction_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransactionRowBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // On a break, id holds the last id tried. If lblValue is missing, lblLabel was found first and
    // the exception names lblValue.
    missingId: {
      id = R.id.lblLabel;
      TextView lblLabel = ViewBindings.findChildViewById(rootView, id);
      if (lblLabel == null) {
        break missingId;
      }

      id = R.id.lblValue;
      TextView lblValue = ViewBindings.findChildViewById(rootView, id);
      if (lblValue == null) {
        break missingId;
      }

      id = R.id.relative1;
      RelativeLayout relative1 = ViewBindings.findChildViewById(rootView, id);
      if (relative1 == null) {
        break missingId;
      }

      // Fails with ClassCastException unless the layout's root element is a ConstraintLayout.
      return new TransactionRowBinding((ConstraintLayout) rootView, lblLabel, lblValue, relative1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
