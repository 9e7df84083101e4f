/*
 * Wraps the four views of the activity_key_derivation_permission layout, rooted at a
 * ConstraintLayout, in final public fields. inflate creates the layout, optionally attaches it to
 * a parent, and passes its root to bind. bind checks each child in order and, before any instance
 * is built, throws a NullPointerException naming the first id it cannot find.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityKeyDerivationPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final Button grantPermissionButton;

  @NonNull
  public final ImageView keyImage;

  @NonNull
  public final TextView titleText;

  private ActivityKeyDerivationPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionText, @NonNull Button grantPermissionButton,
      @NonNull ImageView keyImage, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.descriptionText = descriptionText;
    this.grantPermissionButton = grantPermissionButton;
    this.keyImage = keyImage;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKeyDerivationPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because addView is called on it after
   * inflation.
   */
  @NonNull
  public static ActivityKeyDerivationPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root. Passing parent
    // still lets LayoutInflater derive fitting LayoutParams.
    View root = inflater.inflate(R.layout.activity_key_derivation_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKeyDerivationPermissionBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Only a break reaches the code after this block, so id then names the missing view. If
    // titleText alone is absent, the message ends in id/titleText.
    missingId: {
      id = R.id.descriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.grantPermissionButton;
      Button grantPermissionButton = ViewBindings.findChildViewById(rootView, id);
      if (grantPermissionButton == null) {
        break missingId;
      }

      id = R.id.keyImage;
      ImageView keyImage = ViewBindings.findChildViewById(rootView, id);
      if (keyImage == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout, and a root of any other type throws a
      // ClassCastException here.
      return new ActivityKeyDerivationPermissionBinding((ConstraintLayout) rootView,
          descriptionText, grantPermissionButton, keyImage, titleText);
    }
    // Converts the numeric id into its readable resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
