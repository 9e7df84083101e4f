/*
 * Gives typed access to the transaction_item layout: two AppCompat images and four text views that
 * show an action, a date, a value and its variation. The inflate overloads create the views, and
 * bind looks up the six children by id in a fixed order. bind returns a binding only when every
 * lookup succeeds. Otherwise it throws a NullPointerException naming the first absent id, so
 * callers can rely on every public field being non-null.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class TransactionItemBinding implements ViewBinding {
  /**
   * Root of the item; getRoot returns it for adapters and parents that need the whole view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView actionImage;

  @NonNull
  public final AppCompatImageView logo;

  @NonNull
  public final TextView tvAction;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvValue;

  @NonNull
  public final TextView tvValueVariation;

  private TransactionItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView actionImage, @NonNull AppCompatImageView logo,
      @NonNull TextView tvAction, @NonNull TextView tvDate, @NonNull TextView tvValue,
      @NonNull TextView tvValueVariation) {
    this.rootView = rootView;
    this.actionImage = actionImage;
    this.logo = logo;
    this.tvAction = tvAction;
    this.tvDate = tvDate;
    this.tvValue = tvValue;
    this.tvValueVariation = tvValueVariation;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates detached and without a parent, so the root's layout params come only from the caller
   * when it later adds the view.
   */
  @NonNull
  public static TransactionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransactionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached, so the result is the item root and not the container. Attaching
    // happens below only on request, and a null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.transaction_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransactionItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Every failed lookup breaks to the statement after this block, and id tells which view was
    // missing. If tvDate is absent, for example, actionImage, logo and tvAction are found first
    // and the error names tvDate.
    missingId: {
      id = R.id.actionImage;
      AppCompatImageView actionImage = ViewBindings.findChildViewById(rootView, id);
      if (actionImage == null) {
        break missingId;
      }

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

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvValue;
      TextView tvValue = ViewBindings.findChildViewById(rootView, id);
      if (tvValue == null) {
        break missingId;
      }

      id = R.id.tvValueVariation;
      TextView tvValueVariation = ViewBindings.findChildViewById(rootView, id);
      if (tvValueVariation == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new TransactionItemBinding((ConstraintLayout) rootView, actionImage, logo, tvAction,
          tvDate, tvValue, tvValueVariation);
    }
    // Turns the numeric id into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
