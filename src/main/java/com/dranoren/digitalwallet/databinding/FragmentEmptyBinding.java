/*
 * Binds the fragment_empty layout, whose only bound view is its ConstraintLayout root, so bind
 * does no id lookups and cannot report a missing child. inflate uses the same inflate-then-attach
 * order as the other bindings: inflate without attaching, add to the parent only when asked, then
 * bind.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.dranoren.digitalwallet.R;

/**
 * A view binding class for the resource file fragment_empty.xml.
 */
public final class FragmentEmptyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout fragmentLayout;

  private FragmentEmptyBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fragmentLayout) {
    this.rootView = rootView;
    this.fragmentLayout = fragmentLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmptyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEmptyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_empty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmptyBinding bind(@NonNull View rootView) {
    // An explicit check is needed here because no lookup exists that would otherwise fail. A null
    // root throws NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // fragmentLayout is the root itself, not a found child, so fragmentLayout and rootView refer
    // to the same object. A root of another class fails at this cast.
    ConstraintLayout fragmentLayout = (ConstraintLayout) rootView;

    return new FragmentEmptyBinding((ConstraintLayout) rootView, fragmentLayout);
  }
}
