/*
 * Binds the fragment_home_checking layout, whose root is a NestedScrollView, and exposes
 * twenty-one views from it as final public fields. These include image buttons, tab icons, text
 * views, guidelines, layout containers, a FrameLayout container and a circular progress indicator
 * from an imported library. bind looks up twenty of them by id in a fixed order, takes
 * fragmentLayout from the root itself, and throws on the first id it does not find, so a
 * constructed instance never holds a null view. Types are checked only at casts, so a view with
 * the right id but the wrong class fails with ClassCastException.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.dranoren.digitalwallet.R;

/**
 * A view binding class for the resource file fragment_home_checking.xml.
 */
public final class FragmentHomeCheckingBinding implements ViewBinding {
  /**
   * Same object as fragmentLayout; getRoot returns it typed as NestedScrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatImageView addBtn;

  @NonNull
  public final FrameLayout assetListFragmentContainer;

  /**
   * Looked up by id circular_progress. The field name differs from the id, so renaming one does
   * not rename the other.
   */
  @NonNull
  public final CircularProgressIndicator circularProgress;

  @NonNull
  public final AppCompatImageView clearLogo;

  @NonNull
  public final ImageView flagImage;

  /**
   * Not found by id: bind assigns the root view itself here.
   */
  @NonNull
  public final NestedScrollView fragmentLayout;

  @NonNull
  public final Guideline g1;

  @NonNull
  public final Guideline g2;

  @NonNull
  public final Guideline g4;

  @NonNull
  public final AppCompatImageView menuBtn;

  @NonNull
  public final TextView seeAllLbl;

  @NonNull
  public final AppCompatImageView tabCred;

  @NonNull
  public final AppCompatImageView tabReputation;

  @NonNull
  public final AppCompatImageView tabSave;

  @NonNull
  public final AppCompatImageView tabShop;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView txtLabel;

  @NonNull
  public final RelativeLayout view1;

  @NonNull
  public final RelativeLayout view2;

  @NonNull
  public final ConstraintLayout view3;

  /**
   * Only bind calls this, once every lookup has succeeded. The argument order must match the call
   * in bind, because many parameters share a type and a swapped pair would still compile.
   */
  private FragmentHomeCheckingBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatImageView addBtn, @NonNull FrameLayout assetListFragmentContainer,
      @NonNull CircularProgressIndicator circularProgress, @NonNull AppCompatImageView clearLogo,
      @NonNull ImageView flagImage, @NonNull NestedScrollView fragmentLayout, @NonNull Guideline g1,
      @NonNull Guideline g2, @NonNull Guideline g4, @NonNull AppCompatImageView menuBtn,
      @NonNull TextView seeAllLbl, @NonNull AppCompatImageView tabCred,
      @NonNull AppCompatImageView tabReputation, @NonNull AppCompatImageView tabSave,
      @NonNull AppCompatImageView tabShop, @NonNull TextView tvAmount, @NonNull TextView tvTitle,
      @NonNull TextView txtLabel, @NonNull RelativeLayout view1, @NonNull RelativeLayout view2,
      @NonNull ConstraintLayout view3) {
    this.rootView = rootView;
    this.addBtn = addBtn;
    this.assetListFragmentContainer = assetListFragmentContainer;
    this.circularProgress = circularProgress;
    this.clearLogo = clearLogo;
    this.flagImage = flagImage;
    this.fragmentLayout = fragmentLayout;
    this.g1 = g1;
    this.g2 = g2;
    this.g4 = g4;
    this.menuBtn = menuBtn;
    this.seeAllLbl = seeAllLbl;
    this.tabCred = tabCred;
    this.tabReputation = tabReputation;
    this.tabSave = tabSave;
    this.tabShop = tabShop;
    this.tvAmount = tvAmount;
    this.tvTitle = tvTitle;
    this.txtLabel = txtLabel;
    this.view1 = view1;
    this.view2 = view2;
    this.view3 = view3;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the returned root carries no container layout params and is not
   * attached.
   */
  @NonNull
  public static FragmentHomeCheckingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeCheckingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attachToParent is true, because attaching here would
    // return the parent and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.fragment_home_checking, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeCheckingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are missing the error names the earliest
      // one, with addBtn checked before all others.
      id = R.id.addBtn;
      AppCompatImageView addBtn = ViewBindings.findChildViewById(rootView, id);
      if (addBtn == null) {
        break missingId;
      }

      id = R.id.assetListFragmentContainer;
      FrameLayout assetListFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (assetListFragmentContainer == null) {
        break missingId;
      }

      id = R.id.circular_progress;
      // CircularProgressIndicator is an ordinary view here: the lookup returns null if the id is
      // absent and throws ClassCastException if the id belongs to another class.
      CircularProgressIndicator circularProgress = ViewBindings.findChildViewById(rootView, id);
      if (circularProgress == null) {
        break missingId;
      }

      id = R.id.clearLogo;
      AppCompatImageView clearLogo = ViewBindings.findChildViewById(rootView, id);
      if (clearLogo == null) {
        break missingId;
      }

      id = R.id.flagImage;
      ImageView flagImage = ViewBindings.findChildViewById(rootView, id);
      if (flagImage == null) {
        break missingId;
      }

      // findChildViewById searches only below the root, so the root is taken directly. The cast
      // throws ClassCastException if the layout's top view is not a NestedScrollView.
      NestedScrollView fragmentLayout = (NestedScrollView) rootView;

      // Guidelines are looked up like any other view, so a layout without g1, g2 or g4 fails bind
      // just as a missing button would.
      id = R.id.g1;
      Guideline g1 = ViewBindings.findChildViewById(rootView, id);
      if (g1 == null) {
        break missingId;
      }

      id = R.id.g2;
      Guideline g2 = ViewBindings.findChildViewById(rootView, id);
      if (g2 == null) {
        break missingId;
      }

      id = R.id.g4;
      Guideline g4 = ViewBindings.findChildViewById(rootView, id);
      if (g4 == null) {
        break missingId;
      }

      id = R.id.menuBtn;
      AppCompatImageView menuBtn = ViewBindings.findChildViewById(rootView, id);
      if (menuBtn == null) {
        break missingId;
      }

      id = R.id.seeAllLbl;
      TextView seeAllLbl = ViewBindings.findChildViewById(rootView, id);
      if (seeAllLbl == null) {
        break missingId;
      }

      id = R.id.tabCred;
      AppCompatImageView tabCred = ViewBindings.findChildViewById(rootView, id);
      if (tabCred == null) {
        break missingId;
      }

      id = R.id.tabReputation;
      AppCompatImageView tabReputation = ViewBindings.findChildViewById(rootView, id);
      if (tabReputation == null) {
        break missingId;
      }

      id = R.id.tabSave;
      AppCompatImageView tabSave = ViewBindings.findChildViewById(rootView, id);
      if (tabSave == null) {
        break missingId;
      }

      id = R.id.tabShop;
      AppCompatImageView tabShop = ViewBindings.findChildViewById(rootView, id);
      if (tabShop == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.txtLabel;
      TextView txtLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtLabel == null) {
        break missingId;
      }

      id = R.id.view1;
      RelativeLayout view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = R.id.view2;
      RelativeLayout view2 = ViewBindings.findChildViewById(rootView, id);
      if (view2 == null) {
        break missingId;
      }

      id = R.id.view3;
      ConstraintLayout view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      // The rootView cast repeats the one made for fragmentLayout, so both arguments are the same
      // object.
      return new FragmentHomeCheckingBinding((NestedScrollView) rootView, addBtn,
          assetListFragmentContainer, circularProgress, clearLogo, flagImage, fragmentLayout, g1, g2,
          g4, menuBtn, seeAllLbl, tabCred, tabReputation, tabSave, tabShop, tvAmount, tvTitle,
          txtLabel, view1, view2, view3);
    }
    // Example: with every view present up to seeAllLbl but tabCred absent, id holds R.id.tabCred
    // at the break and the message ends in id/tabCred. The ten views already found are discarded
    // and no binding is returned.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
