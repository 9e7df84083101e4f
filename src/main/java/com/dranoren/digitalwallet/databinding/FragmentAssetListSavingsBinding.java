/*
 * Binds the fragment_asset_list_savings layout: it inflates the layout or takes an already
 * inflated root, looks up twelve asset rows and the vwAssets container by id, and exposes them as
 * final public fields. Each asset row is wrapped in its own TokenValueRowSavingsBinding, so
 * callers reach a row's inner views through that nested object. Callers go through inflate or
 * bind. The private constructor only stores what bind found, and a missing view stops construction
 * with an exception, so no field is ever left null.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class FragmentAssetListSavingsBinding implements ViewBinding {
  /**
   * This is the top view of the inflated layout. It stays private and is reached through getRoot,
   * which meets the ViewBinding contract with the narrower ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Binding for the row with id assetADA. The asset fields below follow the same pattern, each
   * built from the row view with the same-named id.
   */
  @NonNull
  public final TokenValueRowSavingsBinding assetADA;

  @NonNull
  public final TokenValueRowSavingsBinding assetBCH;

  @NonNull
  public final TokenValueRowSavingsBinding assetBNB;

  @NonNull
  public final TokenValueRowSavingsBinding assetBTC;

  @NonNull
  public final TokenValueRowSavingsBinding assetCLEAR;

  @NonNull
  public final TokenValueRowSavingsBinding assetDOGE;

  @NonNull
  public final TokenValueRowSavingsBinding assetDOT;

  @NonNull
  public final TokenValueRowSavingsBinding assetETH;

  @NonNull
  public final TokenValueRowSavingsBinding assetGALA;

  @NonNull
  public final TokenValueRowSavingsBinding assetLINK;

  @NonNull
  public final TokenValueRowSavingsBinding assetUNI;

  @NonNull
  public final TokenValueRowSavingsBinding assetXRP;

  /**
   * Container found by id vwAssets, held as a plain LinearLayout with no nested binding.
   */
  @NonNull
  public final LinearLayout vwAssets;

  /**
   * Only bind calls this, after every lookup has succeeded, so each argument is non-null and the
   * fields never change afterwards.
   */
  private FragmentAssetListSavingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TokenValueRowSavingsBinding assetADA, @NonNull TokenValueRowSavingsBinding assetBCH,
      @NonNull TokenValueRowSavingsBinding assetBNB, @NonNull TokenValueRowSavingsBinding assetBTC,
      @NonNull TokenValueRowSavingsBinding assetCLEAR,
      @NonNull TokenValueRowSavingsBinding assetDOGE,
      @NonNull TokenValueRowSavingsBinding assetDOT, @NonNull TokenValueRowSavingsBinding assetETH,
      @NonNull TokenValueRowSavingsBinding assetGALA,
      @NonNull TokenValueRowSavingsBinding assetLINK, @NonNull TokenValueRowSavingsBinding assetUNI,
      @NonNull TokenValueRowSavingsBinding assetXRP, @NonNull LinearLayout vwAssets) {
    this.rootView = rootView;
    this.assetADA = assetADA;
    this.assetBCH = assetBCH;
    this.assetBNB = assetBNB;
    this.assetBTC = assetBTC;
    this.assetCLEAR = assetCLEAR;
    this.assetDOGE = assetDOGE;
    this.assetDOT = assetDOT;
    this.assetETH = assetETH;
    this.assetGALA = assetGALA;
    this.assetLINK = assetLINK;
    this.assetUNI = assetUNI;
    this.assetXRP = assetXRP;
    this.vwAssets = vwAssets;
  }

  /**
   * Returns the same ConstraintLayout that bind received; the narrower return type overrides the
   * View getter of ViewBinding.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent: the root gets no layout params from a container and is
   * returned unattached, so the caller must add it somewhere itself.
   */
  @NonNull
  public static FragmentAssetListSavingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssetListSavingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attachToParent is true, because inflating
    // with attach true would return the parent instead of the layout's root. Passing parent still
    // lets the inflater build matching layout params.
    View root = inflater.inflate(R.layout.fragment_asset_list_savings, parent, false);
    // When attachToParent is true the parent must be non-null, or addView throws a
    // NullPointerException after inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required id in a fixed order, assetADA first and vwAssets last, and builds the
   * binding only when all thirteen are found. A root that is not a ConstraintLayout fails at the
   * final cast with ClassCastException.
   */
  @NonNull
  public static FragmentAssetListSavingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      View assetADA;
      // id is set before each lookup so that, after a break, it still names the view that was not
      // found.
      id = R.id.assetADA;
      // findChildViewById searches below the root and returns null when no descendant has this id.
      assetADA = ViewBindings.findChildViewById(rootView, id);
      if (assetADA == null) {
        break missingId;
      }
      // A row's nested binding is built right after its view is found, so a failure inside
      // TokenValueRowSavingsBinding.bind surfaces before any later id is checked.
      TokenValueRowSavingsBinding binding_assetADA = TokenValueRowSavingsBinding.bind(assetADA);

      View assetBCH;
      id = R.id.assetBCH;
      assetBCH = ViewBindings.findChildViewById(rootView, id);
      if (assetBCH == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetBCH = TokenValueRowSavingsBinding.bind(assetBCH);

      View assetBNB;
      id = R.id.assetBNB;
      assetBNB = ViewBindings.findChildViewById(rootView, id);
      if (assetBNB == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetBNB = TokenValueRowSavingsBinding.bind(assetBNB);

      View assetBTC;
      id = R.id.assetBTC;
      assetBTC = ViewBindings.findChildViewById(rootView, id);
      if (assetBTC == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetBTC = TokenValueRowSavingsBinding.bind(assetBTC);

      View assetCLEAR;
      id = R.id.assetCLEAR;
      assetCLEAR = ViewBindings.findChildViewById(rootView, id);
      if (assetCLEAR == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetCLEAR = TokenValueRowSavingsBinding.bind(assetCLEAR);

      View assetDOGE;
      id = R.id.assetDOGE;
      assetDOGE = ViewBindings.findChildViewById(rootView, id);
      if (assetDOGE == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetDOGE = TokenValueRowSavingsBinding.bind(assetDOGE);

      View assetDOT;
      id = R.id.assetDOT;
      assetDOT = ViewBindings.findChildViewById(rootView, id);
      if (assetDOT == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetDOT = TokenValueRowSavingsBinding.bind(assetDOT);

      View assetETH;
      id = R.id.assetETH;
      assetETH = ViewBindings.findChildViewById(rootView, id);
      if (assetETH == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetETH = TokenValueRowSavingsBinding.bind(assetETH);

      View assetGALA;
      id = R.id.assetGALA;
      assetGALA = ViewBindings.findChildViewById(rootView, id);
      if (assetGALA == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetGALA = TokenValueRowSavingsBinding.bind(assetGALA);

      View assetLINK;
      id = R.id.assetLINK;
      assetLINK = ViewBindings.findChildViewById(rootView, id);
      if (assetLINK == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetLINK = TokenValueRowSavingsBinding.bind(assetLINK);

      View assetUNI;
      id = R.id.assetUNI;
      assetUNI = ViewBindings.findChildViewById(rootView, id);
      if (assetUNI == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetUNI = TokenValueRowSavingsBinding.bind(assetUNI);

      View assetXRP;
      id = R.id.assetXRP;
      assetXRP = ViewBindings.findChildViewById(rootView, id);
      if (assetXRP == null) {
        break missingId;
      }
      TokenValueRowSavingsBinding binding_assetXRP = TokenValueRowSavingsBinding.bind(assetXRP);

      LinearLayout vwAssets;
      id = R.id.vwAssets;
      // The lookup's type is taken from the assignment, so a view with this id but a different
      // class fails with ClassCastException rather than returning null.
      vwAssets = ViewBindings.findChildViewById(rootView, id);
      if (vwAssets == null) {
        break missingId;
      }

      return new FragmentAssetListSavingsBinding((ConstraintLayout) rootView, binding_assetADA,
          binding_assetBCH, binding_assetBNB, binding_assetBTC, binding_assetCLEAR,
          binding_assetDOGE, binding_assetDOT, binding_assetETH, binding_assetGALA,
          binding_assetLINK, binding_assetUNI, binding_assetXRP, vwAssets);
    }
    // Example: if assetADA, assetBCH and assetBNB are present but assetBTC is not, three row
    // bindings are built and then discarded, id holds R.id.assetBTC at the break, and
    // getResourceName turns it into the package:type/entry form, giving a message ending in
    // id/assetBTC.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
