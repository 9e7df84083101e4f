/*
 * Binds the rewards-update layout, a LinearLayout root holding three AppCompatImageViews, three
 * RelativeLayout sections, a nested LinearLayout, three labels, a progress bar and a RecyclerView.
 * Both inflate overloads funnel into bind, which resolves twelve children by ID in a fixed order.
 * The private constructor runs only after all twelve are found, so a returned instance never has a
 * null field; a missing one raises an exception naming its ID.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

public final class ActivityUpdateRewardsPkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView image;

  @NonNull
  public final AppCompatImageView imgAddDevice;

  @NonNull
  public final AppCompatImageView imgAddPerson;

  @NonNull
  public final RelativeLayout layoutOpenClearUnited;

  @NonNull
  public final RelativeLayout layoutScanQr;

  @NonNull
  public final LinearLayout layoutSetupSteps;

  @NonNull
  public final RelativeLayout layoutStepThree;

  @NonNull
  public final TextView lblChooseWallet;

  @NonNull
  public final TextView lblRewardsHeading;

  @NonNull
  public final TextView lblSelectedWalletPK;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Nothing here sets an adapter or layout manager, so callers must supply both before wallet
   * items can appear.
   */
  @NonNull
  public final RecyclerView rvChooseWallet;

  private ActivityUpdateRewardsPkBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView image, @NonNull AppCompatImageView imgAddDevice,
      @NonNull AppCompatImageView imgAddPerson, @NonNull RelativeLayout layoutOpenClearUnited,
      @NonNull RelativeLayout layoutScanQr, @NonNull LinearLayout layoutSetupSteps,
      @NonNull RelativeLayout layoutStepThree, @NonNull TextView lblChooseWallet,
      @NonNull TextView lblRewardsHeading, @NonNull TextView lblSelectedWalletPK,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvChooseWallet) {
    this.rootView = rootView;
    this.image = image;
    this.imgAddDevice = imgAddDevice;
    this.imgAddPerson = imgAddPerson;
    this.layoutOpenClearUnited = layoutOpenClearUnited;
    this.layoutScanQr = layoutScanQr;
    this.layoutSetupSteps = layoutSetupSteps;
    this.layoutStepThree = layoutStepThree;
    this.lblChooseWallet = lblChooseWallet;
    this.lblRewardsHeading = lblRewardsHeading;
    this.lblSelectedWalletPK = lblSelectedWalletPK;
    this.progressBar = progressBar;
    this.rvChooseWallet = rvChooseWallet;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateRewardsPkBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateRewardsPkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root that bind expects; attaching, if requested,
    // happens by hand below.
    View root = inflater.inflate(R.layout.activity_update_rewards_pk, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, which makes a non-null parent a precondition of
      // that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateRewardsPkBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below, reporting its ID.
    int id;
    // Search order is fixed: with image present but rvChooseWallet missing, eleven lookups succeed
    // before the twelfth stops it and rvChooseWallet is the ID reported.
    missingId: {
      id = R.id.image;
      AppCompatImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.imgAddDevice;
      AppCompatImageView imgAddDevice = ViewBindings.findChildViewById(rootView, id);
      if (imgAddDevice == null) {
        break missingId;
      }

      id = R.id.imgAddPerson;
      AppCompatImageView imgAddPerson = ViewBindings.findChildViewById(rootView, id);
      if (imgAddPerson == null) {
        break missingId;
      }

      id = R.id.layoutOpenClearUnited;
      RelativeLayout layoutOpenClearUnited = ViewBindings.findChildViewById(rootView, id);
      if (layoutOpenClearUnited == null) {
        break missingId;
      }

      id = R.id.layoutScanQr;
      RelativeLayout layoutScanQr = ViewBindings.findChildViewById(rootView, id);
      if (layoutScanQr == null) {
        break missingId;
      }

      id = R.id.layoutSetupSteps;
      LinearLayout layoutSetupSteps = ViewBindings.findChildViewById(rootView, id);
      if (layoutSetupSteps == null) {
        break missingId;
      }

      id = R.id.layoutStepThree;
      RelativeLayout layoutStepThree = ViewBindings.findChildViewById(rootView, id);
      if (layoutStepThree == null) {
        break missingId;
      }

      id = R.id.lblChooseWallet;
      TextView lblChooseWallet = ViewBindings.findChildViewById(rootView, id);
      if (lblChooseWallet == null) {
        break missingId;
      }

      id = R.id.lblRewardsHeading;
      TextView lblRewardsHeading = ViewBindings.findChildViewById(rootView, id);
      if (lblRewardsHeading == null) {
        break missingId;
      }

      id = R.id.lblSelectedWalletPK;
      TextView lblSelectedWalletPK = ViewBindings.findChildViewById(rootView, id);
      if (lblSelectedWalletPK == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvChooseWallet;
      RecyclerView rvChooseWallet = ViewBindings.findChildViewById(rootView, id);
      if (rvChooseWallet == null) {
        break missingId;
      }

      // Every lookup has succeeded here; the cast still requires the root to be a LinearLayout and
      // throws ClassCastException otherwise.
      return new ActivityUpdateRewardsPkBinding((LinearLayout) rootView, image, imgAddDevice,
          imgAddPerson, layoutOpenClearUnited, layoutScanQr, layoutSetupSteps, layoutStepThree,
          lblChooseWallet, lblRewardsHeading, lblSelectedWalletPK, progressBar, rvChooseWallet);
    }
    // id is left at the failing lookup, so the resolved name matches the view that broke the
    // search.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the full resource name, turning a layout and code mismatch into an
    // immediate, specific failure at bind time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
