/*
 * Holds typed references to the views of the activity_sign_transaction layout, rooted at a
 * ScrollView. Both inflate overloads build the tree and pass its root to bind. bind finds the
 * eight required child ids in order and throws a NullPointerException naming the first one absent;
 * only after all eight are found does the private constructor store the views.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivitySignTransactionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout hashView;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final ImageView ivSettings;

  /**
   * Despite the lbl prefix this is an AppCompatEditText, so its text is editable and can change
   * through user input as well as through code.
   */
  @NonNull
  public final AppCompatEditText lblScannedHash;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvAction;

  @NonNull
  public final TextView tvTitle;

  /**
   * Declared as AppCompatImageView like ivBack, while ivSettings is a plain ImageView; the
   * layout's view classes must match these types or bind fails on the cast.
   */
  @NonNull
  public final AppCompatImageView vwScanPK;

  private ActivitySignTransactionBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout hashView, @NonNull AppCompatImageView ivBack,
      @NonNull ImageView ivSettings, @NonNull AppCompatEditText lblScannedHash,
      @NonNull ProgressBar progressBar, @NonNull TextView tvAction, @NonNull TextView tvTitle,
      @NonNull AppCompatImageView vwScanPK) {
    this.rootView = rootView;
    this.hashView = hashView;
    this.ivBack = ivBack;
    this.ivSettings = ivSettings;
    this.lblScannedHash = lblScannedHash;
    this.progressBar = progressBar;
    this.tvAction = tvAction;
    this.tvTitle = tvTitle;
    this.vwScanPK = vwScanPK;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySignTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySignTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches by hand below, so bind always gets the layout
    // root rather than the parent.
    View root = inflater.inflate(R.layout.activity_sign_transaction, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySignTransactionBinding bind(@NonNull View rootView) {
    // On a missing view, id keeps its resource id for the error message.
    int id;
    missingId: {
      id = R.id.hashView;
      LinearLayout hashView = ViewBindings.findChildViewById(rootView, id);
      if (hashView == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivSettings;
      ImageView ivSettings = ViewBindings.findChildViewById(rootView, id);
      if (ivSettings == null) {
        break missingId;
      }

      id = R.id.lblScannedHash;
      AppCompatEditText lblScannedHash = ViewBindings.findChildViewById(rootView, id);
      if (lblScannedHash == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tvAction;
      TextView tvAction = ViewBindings.findChildViewById(rootView, id);
      if (tvAction == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vwScanPK;
      AppCompatImageView vwScanPK = ViewBindings.findChildViewById(rootView, id);
      if (vwScanPK == null) {
        break missingId;
      }

      // The ScrollView cast runs only after all eight lookups succeed; a root of another type
      // throws ClassCastException here.
      return new ActivitySignTransactionBinding((ScrollView) rootView, hashView, ivBack, ivSettings,
          lblScannedHash, progressBar, tvAction, tvTitle, vwScanPK);
    }
    // Turns the id of the first missing view into its resource name for the message below; for
    // example, it gives a name ending in id/hashView when hashView is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
