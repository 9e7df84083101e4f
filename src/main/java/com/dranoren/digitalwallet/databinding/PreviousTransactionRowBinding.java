/*
 * Binds the previous_transaction_row layout: a date label and a nested RecyclerView under a
 * ConstraintLayout root. inflate builds the tree and bind resolves both views by ID. A missing ID
 * ends binding with a NullPointerException, so both fields are set whenever an instance exists.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class PreviousTransactionRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView lblDate;

  @NonNull
  public final RecyclerView transactionsRv;

  private PreviousTransactionRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView lblDate, @NonNull RecyclerView transactionsRv) {
    this.rootView = rootView;
    this.lblDate = lblDate;
    this.transactionsRv = transactionsRv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviousTransactionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviousTransactionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.previous_transaction_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up lblDate first, then transactionsRv. The root must be a ConstraintLayout, or the cast
   * in the return throws ClassCastException.
   */
  @NonNull
  public static PreviousTransactionRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.lblDate;
      TextView lblDate = ViewBindings.findChildViewById(rootView, id);
      if (lblDate == null) {
        break missingId;
      }

      id = R.id.transactionsRv;
      RecyclerView transactionsRv = ViewBindings.findChildViewById(rootView, id);
      if (transactionsRv == null) {
        break missingId;
      }

      return new PreviousTransactionRowBinding((ConstraintLayout) rootView, lblDate,
          transactionsRv);
    }
    // When lblDate is present but transactionsRv is absent, id is left at R.id.transactionsRv, and
    // the message carries that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
