/*
 * Gives typed access to the fragment_asset_list layout: a ConstraintLayout root with search
 * controls, paging labels, two RecyclerViews and several included rows. Plain children are stored
 * as views. Each included row is found as a bare View and then wrapped by that row type's own
 * bind, so assetCARD, assetNATIVE, assetXLM, baseAsset and assetOrganization hold nested bindings
 * rather than views. Construction happens only through bind, reached from either inflate overload,
 * and it stops at the first missing id with a NullPointerException naming it.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class FragmentAssetListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout addMore;

  /**
   * Holds the nested binding that TokenValueRowBinding.bind produced for the row with id
   * assetCARD, not the row view itself.
   */
  @NonNull
  public final TokenValueRowBinding assetCARD;

  /**
   * The same object as the root returned by getRoot.
   */
  @NonNull
  public final ConstraintLayout assetListCheckingLayout;

  @NonNull
  public final TokenValueRowBinding assetNATIVE;

  /**
   * Built by CreateOrgAssetRowBinding.bind, so it exposes that row's addMore through its own
   * field.
   */
  @NonNull
  public final CreateOrgAssetRowBinding assetOrganization;

  @NonNull
  public final TokenValueRowBinding assetXLM;

  @NonNull
  public final TokenValueRowBinding baseAsset;

  @NonNull
  public final ImageView ivSort;

  @NonNull
  public final RelativeLayout layoutAssetSearch;

  @NonNull
  public final TextView lblBrowse;

  @NonNull
  public final TextView lblNextPage;

  @NonNull
  public final TextView lblOrganizationAccount;

  @NonNull
  public final TextView lblPageCount;

  @NonNull
  public final TextView lblPersonalAccount;

  @NonNull
  public final TextView lblPreviousPage;

  @NonNull
  public final SearchView svAssetSearch;

  @NonNull
  public final RecyclerView tokenValuesOrgRv;

  @NonNull
  public final RecyclerView tokenValuesRv;

  @NonNull
  public final LinearLayout vwAssets;

  @NonNull
  public final LinearLayout vwOrganizationAssets;

  /**
   * Private; every argument comes from bind after its lookups and nested binds have succeeded, so
   * no field is ever null.
   */
  private FragmentAssetListBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout addMore, @NonNull TokenValueRowBinding assetCARD,
      @NonNull ConstraintLayout assetListCheckingLayout,
      @NonNull TokenValueRowBinding assetNATIVE,
      @NonNull CreateOrgAssetRowBinding assetOrganization,
      @NonNull TokenValueRowBinding assetXLM, @NonNull TokenValueRowBinding baseAsset,
      @NonNull ImageView ivSort, @NonNull RelativeLayout layoutAssetSearch,
      @NonNull TextView lblBrowse, @NonNull TextView lblNextPage,
      @NonNull TextView lblOrganizationAccount, @NonNull TextView lblPageCount,
      @NonNull TextView lblPersonalAccount, @NonNull TextView lblPreviousPage,
      @NonNull SearchView svAssetSearch, @NonNull RecyclerView tokenValuesOrgRv,
      @NonNull RecyclerView tokenValuesRv, @NonNull LinearLayout vwAssets,
      @NonNull LinearLayout vwOrganizationAssets) {
    this.rootView = rootView;
    this.addMore = addMore;
    this.assetCARD = assetCARD;
    this.assetListCheckingLayout = assetListCheckingLayout;
    this.assetNATIVE = assetNATIVE;
    this.assetOrganization = assetOrganization;
    this.assetXLM = assetXLM;
    this.baseAsset = baseAsset;
    this.ivSort = ivSort;
    this.layoutAssetSearch = layoutAssetSearch;
    this.lblBrowse = lblBrowse;
    this.lblNextPage = lblNextPage;
    this.lblOrganizationAccount = lblOrganizationAccount;
    this.lblPageCount = lblPageCount;
    this.lblPersonalAccount = lblPersonalAccount;
    this.lblPreviousPage = lblPreviousPage;
    this.svAssetSearch = svAssetSearch;
    this.tokenValuesOrgRv = tokenValuesOrgRv;
    this.tokenValuesRv = tokenValuesRv;
    this.vwAssets = vwAssets;
    this.vwOrganizationAssets = vwOrganizationAssets;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAssetListBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAssetListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached so that root is this layout's own ConstraintLayout, which bind
    // casts; attachToParent true then adds it to parent, which must not be null.
    View root = inflater.inflate(R.layout.fragment_asset_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAssetListBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.addMore;
      LinearLayout addMore = ViewBindings.findChildViewById(rootView, id);
      if (addMore == null) {
        break missingId;
      }

      id = R.id.assetCARD;
      // Typed as View because it is passed straight to TokenValueRowBinding.bind rather than
      // stored.
      View assetCARD = ViewBindings.findChildViewById(rootView, id);
      if (assetCARD == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so any exception thrown inside the row's bind surfaces
      // before a later missing id in this layout is reported.
      TokenValueRowBinding binding_assetCARD = TokenValueRowBinding.bind(assetCARD);

      // Uses the root itself, so no lookup or break is possible for it; the cast throws
      // ClassCastException if the root is another layout class.
      ConstraintLayout assetListCheckingLayout = (ConstraintLayout) rootView;

      id = R.id.assetNATIVE;
      View assetNATIVE = ViewBindings.findChildViewById(rootView, id);
      if (assetNATIVE == null) {
        break missingId;
      }
      TokenValueRowBinding binding_assetNATIVE = TokenValueRowBinding.bind(assetNATIVE);

      id = R.id.assetOrganization;
      View assetOrganization = ViewBindings.findChildViewById(rootView, id);
      if (assetOrganization == null) {
        break missingId;
      }
      // If the row lacks its addMore child, CreateOrgAssetRowBinding.bind throws with that id and
      // this method's id is never used; a row root that is not a ConstraintLayout throws
      // ClassCastException.
      CreateOrgAssetRowBinding binding_assetOrganization = CreateOrgAssetRowBinding.bind(assetOrganization);

      id = R.id.assetXLM;
      View assetXLM = ViewBindings.findChildViewById(rootView, id);
      if (assetXLM == null) {
        break missingId;
      }
      TokenValueRowBinding binding_assetXLM = TokenValueRowBinding.bind(assetXLM);

      id = R.id.baseAsset;
      View baseAsset = ViewBindings.findChildViewById(rootView, id);
      if (baseAsset == null) {
        break missingId;
      }
      TokenValueRowBinding binding_baseAsset = TokenValueRowBinding.bind(baseAsset);

      // The order of these checks decides which id is reported when several are missing: with
      // ivSort and svAssetSearch both absent, the message names ivSort.
      id = R.id.ivSort;
      ImageView ivSort = ViewBindings.findChildViewById(rootView, id);
      if (ivSort == null) {
        break missingId;
      }

      id = R.id.layoutAssetSearch;
      RelativeLayout layoutAssetSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutAssetSearch == null) {
        break missingId;
      }

      id = R.id.lblBrowse;
      TextView lblBrowse = ViewBindings.findChildViewById(rootView, id);
      if (lblBrowse == null) {
        break missingId;
      }

      id = R.id.lblNextPage;
      TextView lblNextPage = ViewBindings.findChildViewById(rootView, id);
      if (lblNextPage == null) {
        break missingId;
      }

      id = R.id.lblOrganizationAccount;
      TextView lblOrganizationAccount = ViewBindings.findChildViewById(rootView, id);
      if (lblOrganizationAccount == null) {
        break missingId;
      }

      id = R.id.lblPageCount;
      TextView lblPageCount = ViewBindings.findChildViewById(rootView, id);
      if (lblPageCount == null) {
        break missingId;
      }

      id = R.id.lblPersonalAccount;
      TextView lblPersonalAccount = ViewBindings.findChildViewById(rootView, id);
      if (lblPersonalAccount == null) {
        break missingId;
      }

      id = R.id.lblPreviousPage;
      TextView lblPreviousPage = ViewBindings.findChildViewById(rootView, id);
      if (lblPreviousPage == null) {
        break missingId;
      }

      id = R.id.svAssetSearch;
      // Declared as the AndroidX appcompat SearchView, so a framework android.widget.SearchView
      // under this id would fail the assignment with ClassCastException.
      SearchView svAssetSearch = ViewBindings.findChildViewById(rootView, id);
      if (svAssetSearch == null) {
        break missingId;
      }

      id = R.id.tokenValuesOrgRv;
      RecyclerView tokenValuesOrgRv = ViewBindings.findChildViewById(rootView, id);
      if (tokenValuesOrgRv == null) {
        break missingId;
      }

      id = R.id.tokenValuesRv;
      RecyclerView tokenValuesRv = ViewBindings.findChildViewById(rootView, id);
      if (tokenValuesRv == null) {
        break missingId;
      }

      id = R.id.vwAssets;
      LinearLayout vwAssets = ViewBindings.findChildViewById(rootView, id);
      if (vwAssets == null) {
        break missingId;
      }

      id = R.id.vwOrganizationAssets;
      LinearLayout vwOrganizationAssets = ViewBindings.findChildViewById(rootView, id);
      if (vwOrganizationAssets == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list, and the five included rows
      // are passed as nested bindings rather than raw views.
      return new FragmentAssetListBinding((ConstraintLayout) rootView, addMore,
          binding_assetCARD, assetListCheckingLayout, binding_assetNATIVE, binding_assetOrganization,
          binding_assetXLM, binding_baseAsset, ivSort, layoutAssetSearch, lblBrowse, lblNextPage,
          lblOrganizationAccount, lblPageCount, lblPersonalAccount, lblPreviousPage, svAssetSearch,
          tokenValuesOrgRv, tokenValuesRv, vwAssets, vwOrganizationAssets);
    }
    // id holds the last id assigned before the break; a missing included row leaves it set to that
    // row's id, such as R.id.assetXLM.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
