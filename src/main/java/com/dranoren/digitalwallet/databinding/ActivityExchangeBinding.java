/*
 * Wraps the views of the activity_exchange layout in one object with a typed, final field for each
 * view, so callers can reach them without doing their own lookups. Control runs from inflate to
 * bind to the private constructor. The one-argument inflate passes no parent, and the
 * three-argument form inflates the layout and may attach it. bind fetches each required child by
 * id and wraps the vwAssetButtons child in its own AssetButtonsBinding. It then either builds the
 * instance or throws, naming the first id it could not find. The root must be a NestedScrollView,
 * which getRoot hands back.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Instances come only from bind, because the constructor is private, and every field is assigned
 * once there and never reassigned.
 */
public final class ActivityExchangeBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the view it is given to NestedScrollView,
   * so a layout whose top view has another type fails there with a ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView etSourceAmount;

  @NonNull
  public final AppCompatEditText etTargetAmount;

  @NonNull
  public final FragmentContainerView fragContainer;

  @NonNull
  public final Guideline g2;

  @NonNull
  public final AppCompatImageView imgExchange;

  @NonNull
  public final ConstraintLayout inputLayout;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final ImageView ivSettings;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ConstraintLayout receivingLayout;

  @NonNull
  public final TextView tabHalf;

  @NonNull
  public final TextView tabMax;

  @NonNull
  public final TextView tabMin;

  @NonNull
  public final LinearLayout tabView;

  @NonNull
  public final TextView tvAction;

  @NonNull
  public final TextView tvBLabel;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvBtcAmount;

  @NonNull
  public final TextView tvClrAmount;

  @NonNull
  public final TextView tvLabel;

  @NonNull
  public final TextView tvLabel1;

  @NonNull
  public final TextView tvNoOffers;

  @NonNull
  public final TextView tvReceiving;

  @NonNull
  public final TextView tvReceivingV1;

  @NonNull
  public final TextView tvReceivingV2;

  @NonNull
  public final AppCompatTextView tvSourceLabel;

  @NonNull
  public final TextView tvTargetLabel;

  @NonNull
  public final TextView tvTitle;

  /**
   * Holds a nested binding rather than a view. bind finds the child with id vwAssetButtons, passes
   * it to AssetButtonsBinding.bind, and stores the result here.
   */
  @NonNull
  public final AssetButtonsBinding vwAssetButtons;

  private ActivityExchangeBinding(@NonNull NestedScrollView rootView, @NonNull View divider,
      @NonNull TextView etSourceAmount, @NonNull AppCompatEditText etTargetAmount,
      @NonNull FragmentContainerView fragContainer, @NonNull Guideline g2,
      @NonNull AppCompatImageView imgExchange, @NonNull ConstraintLayout inputLayout,
      @NonNull AppCompatImageView ivBack, @NonNull ImageView ivSettings,
      @NonNull ProgressBar progressBar, @NonNull ConstraintLayout receivingLayout,
      @NonNull TextView tabHalf, @NonNull TextView tabMax, @NonNull TextView tabMin,
      @NonNull LinearLayout tabView, @NonNull TextView tvAction, @NonNull TextView tvBLabel,
      @NonNull TextView tvBalance, @NonNull TextView tvBtcAmount, @NonNull TextView tvClrAmount,
      @NonNull TextView tvLabel, @NonNull TextView tvLabel1, @NonNull TextView tvNoOffers,
      @NonNull TextView tvReceiving, @NonNull TextView tvReceivingV1,
      @NonNull TextView tvReceivingV2, @NonNull AppCompatTextView tvSourceLabel,
      @NonNull TextView tvTargetLabel, @NonNull TextView tvTitle,
      @NonNull AssetButtonsBinding vwAssetButtons) {
    this.rootView = rootView;
    this.divider = divider;
    this.etSourceAmount = etSourceAmount;
    this.etTargetAmount = etTargetAmount;
    this.fragContainer = fragContainer;
    this.g2 = g2;
    this.imgExchange = imgExchange;
    this.inputLayout = inputLayout;
    this.ivBack = ivBack;
    this.ivSettings = ivSettings;
    this.progressBar = progressBar;
    this.receivingLayout = receivingLayout;
    this.tabHalf = tabHalf;
    this.tabMax = tabMax;
    this.tabMin = tabMin;
    this.tabView = tabView;
    this.tvAction = tvAction;
    this.tvBLabel = tvBLabel;
    this.tvBalance = tvBalance;
    this.tvBtcAmount = tvBtcAmount;
    this.tvClrAmount = tvClrAmount;
    this.tvLabel = tvLabel;
    this.tvLabel1 = tvLabel1;
    this.tvNoOffers = tvNoOffers;
    this.tvReceiving = tvReceiving;
    this.tvReceivingV1 = tvReceivingV1;
    this.tvReceivingV2 = tvReceivingV2;
    this.tvSourceLabel = tvSourceLabel;
    this.tvTargetLabel = tvTargetLabel;
    this.tvTitle = tvTitle;
    this.vwAssetButtons = vwAssetButtons;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attach. Without a parent, LayoutInflater does not
   * turn the root's layout_ attributes into LayoutParams, so whoever adds the root later must
   * supply them.
   */
  @NonNull
  public static ActivityExchangeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and then adds the root by hand, so bind receives the
   * layout's own root rather than the parent. parent must be non-null whenever attachToParent is
   * true, because addView is called on it.
   */
  @NonNull
  public static ActivityExchangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here, even without attaching, lets LayoutInflater build LayoutParams that
    // suit that parent from the root's XML attributes.
    View root = inflater.inflate(R.layout.activity_exchange, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExchangeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A successful run returns from inside this labeled block. Reaching the code after the block
    // therefore means some break fired, and id still holds the view that was absent.
    missingId: {
      // Each id is stored before its lookup, not after. Reversing that order would make the error
      // name the previous view, which was present.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Worked case: divider is found but etSourceAmount is not. When the break runs, id is
      // R.id.etSourceAmount, and the exception message ends in id/etSourceAmount.
      id = R.id.etSourceAmount;
      // The generic return value is cast to the declared local type. A view that has this id but
      // an unrelated class therefore throws a ClassCastException here instead of breaking out.
      TextView etSourceAmount = ViewBindings.findChildViewById(rootView, id);
      if (etSourceAmount == null) {
        break missingId;
      }

      id = R.id.etTargetAmount;
      AppCompatEditText etTargetAmount = ViewBindings.findChildViewById(rootView, id);
      if (etTargetAmount == null) {
        break missingId;
      }

      id = R.id.fragContainer;
      FragmentContainerView fragContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragContainer == null) {
        break missingId;
      }

      id = R.id.g2;
      Guideline g2 = ViewBindings.findChildViewById(rootView, id);
      if (g2 == null) {
        break missingId;
      }

      id = R.id.imgExchange;
      AppCompatImageView imgExchange = ViewBindings.findChildViewById(rootView, id);
      if (imgExchange == null) {
        break missingId;
      }

      id = R.id.inputLayout;
      ConstraintLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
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

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.receivingLayout;
      ConstraintLayout receivingLayout = ViewBindings.findChildViewById(rootView, id);
      if (receivingLayout == null) {
        break missingId;
      }

      // Lookups follow field order. When several views are missing, only the first in this
      // sequence is reported, and the ones after it are never searched for.
      id = R.id.tabHalf;
      TextView tabHalf = ViewBindings.findChildViewById(rootView, id);
      if (tabHalf == null) {
        break missingId;
      }

      id = R.id.tabMax;
      TextView tabMax = ViewBindings.findChildViewById(rootView, id);
      if (tabMax == null) {
        break missingId;
      }

      id = R.id.tabMin;
      TextView tabMin = ViewBindings.findChildViewById(rootView, id);
      if (tabMin == null) {
        break missingId;
      }

      id = R.id.tabView;
      LinearLayout tabView = ViewBindings.findChildViewById(rootView, id);
      if (tabView == null) {
        break missingId;
      }

      id = R.id.tvAction;
      TextView tvAction = ViewBindings.findChildViewById(rootView, id);
      if (tvAction == null) {
        break missingId;
      }

      id = R.id.tvBLabel;
      TextView tvBLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBLabel == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tvBtcAmount;
      TextView tvBtcAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvBtcAmount == null) {
        break missingId;
      }

      id = R.id.tvClrAmount;
      TextView tvClrAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvClrAmount == null) {
        break missingId;
      }

      id = R.id.tvLabel;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      id = R.id.tvLabel1;
      TextView tvLabel1 = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel1 == null) {
        break missingId;
      }

      id = R.id.tvNoOffers;
      TextView tvNoOffers = ViewBindings.findChildViewById(rootView, id);
      if (tvNoOffers == null) {
        break missingId;
      }

      id = R.id.tvReceiving;
      TextView tvReceiving = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiving == null) {
        break missingId;
      }

      id = R.id.tvReceivingV1;
      TextView tvReceivingV1 = ViewBindings.findChildViewById(rootView, id);
      if (tvReceivingV1 == null) {
        break missingId;
      }

      id = R.id.tvReceivingV2;
      TextView tvReceivingV2 = ViewBindings.findChildViewById(rootView, id);
      if (tvReceivingV2 == null) {
        break missingId;
      }

      id = R.id.tvSourceLabel;
      AppCompatTextView tvSourceLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceLabel == null) {
        break missingId;
      }

      id = R.id.tvTargetLabel;
      TextView tvTargetLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetLabel == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.vwAssetButtons;
      // Looked up as a plain View. The views inside it are resolved by AssetButtonsBinding.bind on
      // the next line, not here.
      View vwAssetButtons = ViewBindings.findChildViewById(rootView, id);
      if (vwAssetButtons == null) {
        break missingId;
      }
      // Runs only after the null check, so AssetButtonsBinding.bind always gets a non-null view.
      // Any exception it throws passes straight out of this bind, because nothing here catches it.
      AssetButtonsBinding binding_vwAssetButtons = AssetButtonsBinding.bind(vwAssetButtons);

      // This cast is the only check on the root's type. Every argument is non-null at this point,
      // because each lookup above either succeeded or left the block.
      return new ActivityExchangeBinding((NestedScrollView) rootView, divider, etSourceAmount,
          etTargetAmount, fragContainer, g2, imgExchange, inputLayout, ivBack, ivSettings,
          progressBar, receivingLayout, tabHalf, tabMax, tabMin, tabView, tvAction, tvBLabel,
          tvBalance, tvBtcAmount, tvClrAmount, tvLabel, tvLabel1, tvNoOffers, tvReceiving,
          tvReceivingV1, tvReceivingV2, tvSourceLabel, tvTargetLabel, tvTitle,
          binding_vwAssetButtons);
    }
    // Reached only through a break. getResourceName turns the numeric id into its package:id/name
    // form, so the message points at the layout entry. An id unknown to the root's Resources would
    // raise Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means callers get either a fully populated binding or
    // none at all.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
