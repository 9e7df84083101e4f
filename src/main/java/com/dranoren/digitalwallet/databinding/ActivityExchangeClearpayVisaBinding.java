/*
 * Wraps the views of the activity_exchange_clearpay_visa layout in an immutable holder with one
 * typed public field for each view. inflate builds the layout, optionally attaches it, and hands
 * the root to bind. bind looks up every required child by id in a fixed order and calls the
 * private constructor only once all of them are found; otherwise it throws, naming the first
 * absent id. It holds no nested binding, and its root is a NestedScrollView that getRoot returns.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;

/**
 * Built only by bind, because the constructor is private, so every public field is set once and is
 * non-null after construction.
 */
public final class ActivityExchangeClearpayVisaBinding implements ViewBinding {
  /**
   * Exposed through getRoot. bind casts the view it receives to NestedScrollView, so a differently
   * typed root fails with a ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AppCompatEditText etAmount;

  @NonNull
  public final Guideline g2;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final ProgressBar progressBar;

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
  public final AppCompatTextView tvBtcLabel;

  @NonNull
  public final AppCompatTextView tvClrLabel;

  @NonNull
  public final TextView tvLabel;

  @NonNull
  public final TextView tvLabel1;

  @NonNull
  public final TextView tvReceiving;

  @NonNull
  public final TextView tvReceivingV2;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUsdAmount;

  /**
   * A plain View looked up by id like the others. Its absence stops binding just as a missing text
   * field would.
   */
  @NonNull
  public final View viewLine;

  @NonNull
  public final View viewLine2;

  /**
   * Assigns the checked views unchanged and repeats none of bind's null checks.
   */
  private ActivityExchangeClearpayVisaBinding(@NonNull NestedScrollView rootView,
      @NonNull AppCompatEditText etAmount, @NonNull Guideline g2,
      @NonNull AppCompatImageView ivBack, @NonNull ProgressBar progressBar,
      @NonNull TextView tabHalf, @NonNull TextView tabMax, @NonNull TextView tabMin,
      @NonNull LinearLayout tabView, @NonNull TextView tvAction, @NonNull TextView tvBLabel,
      @NonNull TextView tvBalance, @NonNull AppCompatTextView tvBtcLabel,
      @NonNull AppCompatTextView tvClrLabel, @NonNull TextView tvLabel, @NonNull TextView tvLabel1,
      @NonNull TextView tvReceiving, @NonNull TextView tvReceivingV2, @NonNull TextView tvTitle,
      @NonNull TextView tvUsdAmount, @NonNull View viewLine, @NonNull View viewLine2) {
    this.rootView = rootView;
    this.etAmount = etAmount;
    this.g2 = g2;
    this.ivBack = ivBack;
    this.progressBar = progressBar;
    this.tabHalf = tabHalf;
    this.tabMax = tabMax;
    this.tabMin = tabMin;
    this.tabView = tabView;
    this.tvAction = tvAction;
    this.tvBLabel = tvBLabel;
    this.tvBalance = tvBalance;
    this.tvBtcLabel = tvBtcLabel;
    this.tvClrLabel = tvClrLabel;
    this.tvLabel = tvLabel;
    this.tvLabel1 = tvLabel1;
    this.tvReceiving = tvReceiving;
    this.tvReceivingV2 = tvReceivingV2;
    this.tvTitle = tvTitle;
    this.tvUsdAmount = tvUsdAmount;
    this.viewLine = viewLine;
    this.viewLine2 = viewLine2;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout_ attributes yield no LayoutParams until the
   * root is added somewhere.
   */
  @NonNull
  public static ActivityExchangeClearpayVisaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false, since addView is called on it otherwise.
   * The returned binding's root is the inflated layout, not parent.
   */
  @NonNull
  public static ActivityExchangeClearpayVisaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so that inflate returns the layout root. Attaching here would
    // return parent instead, and bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_exchange_clearpay_visa, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExchangeClearpayVisaBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Falling out of this block is possible only through a break, which leaves id holding the
    // absent view's id.
    missingId: {
      // id is set before each lookup so that the break carries the right value. For example, if
      // etAmount is missing, the message names etAmount and no later view is searched for.
      id = R.id.etAmount;
      // The generic lookup casts to AppCompatEditText. A view with this id but a different class
      // fails with a ClassCastException rather than breaking out.
      AppCompatEditText etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
        break missingId;
      }

      id = R.id.g2;
      Guideline g2 = ViewBindings.findChildViewById(rootView, id);
      if (g2 == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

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

      id = R.id.tvBtcLabel;
      AppCompatTextView tvBtcLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvBtcLabel == null) {
        break missingId;
      }

      id = R.id.tvClrLabel;
      AppCompatTextView tvClrLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvClrLabel == null) {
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

      id = R.id.tvReceiving;
      TextView tvReceiving = ViewBindings.findChildViewById(rootView, id);
      if (tvReceiving == null) {
        break missingId;
      }

      id = R.id.tvReceivingV2;
      TextView tvReceivingV2 = ViewBindings.findChildViewById(rootView, id);
      if (tvReceivingV2 == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvUsdAmount;
      TextView tvUsdAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvUsdAmount == null) {
        break missingId;
      }

      id = R.id.viewLine;
      View viewLine = ViewBindings.findChildViewById(rootView, id);
      if (viewLine == null) {
        break missingId;
      }

      id = R.id.viewLine2;
      View viewLine2 = ViewBindings.findChildViewById(rootView, id);
      if (viewLine2 == null) {
        break missingId;
      }

      // The root cast runs only after all twenty-one children are found. A root of the wrong type
      // is therefore detected last.
      return new ActivityExchangeClearpayVisaBinding((NestedScrollView) rootView, etAmount, g2,
          ivBack, progressBar, tabHalf, tabMax, tabMin, tabView, tvAction, tvBLabel, tvBalance,
          tvBtcLabel, tvClrLabel, tvLabel, tvLabel1, tvReceiving, tvReceivingV2, tvTitle,
          tvUsdAmount, viewLine, viewLine2);
    }
    // getResourceName maps the numeric id to its package:id/name text, and an id unknown to these
    // Resources would throw Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
