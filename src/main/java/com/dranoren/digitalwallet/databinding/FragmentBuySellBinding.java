/*
 * Binds the fragment_buy_sell layout, exposing its lblChoosePath label and rvPossiblePaths list as
 * final fields once both are found under a ConstraintLayout root. Both inflate overloads end in
 * bind, and the private constructor runs only after both lookups succeed.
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

public final class FragmentBuySellBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView lblChoosePath;

  @NonNull
  public final RecyclerView rvPossiblePaths;

  private FragmentBuySellBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView lblChoosePath, @NonNull RecyclerView rvPossiblePaths) {
    this.rootView = rootView;
    this.lblChoosePath = lblChoosePath;
    this.rvPossiblePaths = rvPossiblePaths;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBuySellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBuySellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params. Attaching is done by addView below, so bind
    // receives the layout's root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_buy_sell, parent, false);
    // A true attachToParent with a null parent throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBuySellBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The label is checked before the list, so if both are absent the error names lblChoosePath.
      id = R.id.lblChoosePath;
      TextView lblChoosePath = ViewBindings.findChildViewById(rootView, id);
      if (lblChoosePath == null) {
        break missingId;
      }

      id = R.id.rvPossiblePaths;
      RecyclerView rvPossiblePaths = ViewBindings.findChildViewById(rootView, id);
      if (rvPossiblePaths == null) {
        break missingId;
      }

      return new FragmentBuySellBinding((ConstraintLayout) rootView, lblChoosePath,
          rvPossiblePaths);
    }
    // Reached only through a break. id still holds the first missing view, and getResourceName
    // converts it to its package:type/entry name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
