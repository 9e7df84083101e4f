/*
 * Wraps the card_input_dialog layout: a LinearLayout root that holds an EditText and a title
 * TextView. Both inflate overloads route into bind, which looks up the two children, fails with a
 * NullPointerException naming the first missing id, and otherwise builds the binding through the
 * private constructor.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class CardInputDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText cardInputDialog;

  @NonNull
  public final TextView cardInputDialogTitle;

  /**
   * Refers to the same LinearLayout object that getRoot returns.
   */
  @NonNull
  public final LinearLayout customDialogLayoutDesignUserInput;

  private CardInputDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText cardInputDialog, @NonNull TextView cardInputDialogTitle,
      @NonNull LinearLayout customDialogLayoutDesignUserInput) {
    this.rootView = rootView;
    this.cardInputDialog = cardInputDialog;
    this.cardInputDialogTitle = cardInputDialogTitle;
    this.customDialogLayoutDesignUserInput = customDialogLayoutDesignUserInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CardInputDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CardInputDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root; calling with attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.card_input_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CardInputDialogBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.cardInputDialog;
      EditText cardInputDialog = ViewBindings.findChildViewById(rootView, id);
      if (cardInputDialog == null) {
        break missingId;
      }

      id = R.id.cardInputDialogTitle;
      TextView cardInputDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (cardInputDialogTitle == null) {
        break missingId;
      }

      // Taken from the root itself instead of looked up, so this reference can never be the
      // missing one; a root that is not a LinearLayout throws ClassCastException here.
      LinearLayout customDialogLayoutDesignUserInput = (LinearLayout) rootView;

      return new CardInputDialogBinding((LinearLayout) rootView, cardInputDialog,
          cardInputDialogTitle, customDialogLayoutDesignUserInput);
    }
    // id still holds the failed lookup, either cardInputDialog or cardInputDialogTitle, which are
    // checked in that order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
