/*
 * Holds typed references to the views of the activity_shop layout, so callers can reach them
 * without their own id lookups. Each inflate overload builds the view tree from
 * R.layout.activity_shop, may add it to a parent, and hands the root to bind. bind looks up every
 * required child id under that root in a fixed order. It throws a NullPointerException naming the
 * first id it cannot find. On success every public field holds a non-null view, and getRoot
 * returns the RelativeLayout the tree hangs from.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;
import com.github.mikephil.charting.charts.LineChart;

/**
 * Immutable once built: every field is final and the constructor is private, so an instance can
 * only come from bind after each lookup has succeeded.
 */
public final class ActivityShopBinding implements ViewBinding {
  /**
   * Root of the inflated tree; it is kept private and exposed through getRoot, the ViewBinding
   * accessor.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView addSigners;

  @NonNull
  public final ConstraintLayout balanceLayout;

  @NonNull
  public final LinearLayout cardNumberLayout;

  @NonNull
  public final LinearLayout changeView;

  @NonNull
  public final FrameLayout fragContainer;

  @NonNull
  public final Guideline g2;

  @NonNull
  public final Guideline g4;

  @NonNull
  public final Guideline g6;

  @NonNull
  public final LinearLayout headerLayout;

  /**
   * Declared as AppCompatImageView, so the view with this id in the layout must be that class or a
   * subclass, or bind fails on the cast.
   */
  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final TextView last4CardNumber;

  /**
   * Chart view from the MPAndroidChart library; bind only checks that it exists and leaves its
   * data and styling to the code using this binding.
   */
  @NonNull
  public final LineChart lineChart;

  /**
   * Two distinct ProgressBars are held, this one and progressBar below; each is found by its own
   * id and nothing here links their visibility.
   */
  @NonNull
  public final ProgressBar loadingGraphProgressBar;

  @NonNull
  public final ImageView lockIssuer;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * The six r-prefixed TextViews are held one by one; nothing here groups them, so any
   * exclusive-selection behaviour must be handled by whoever uses the fields.
   */
  @NonNull
  public final TextView r1m;

  @NonNull
  public final TextView r1y;

  @NonNull
  public final TextView r24h;

  @NonNull
  public final TextView r3m;

  @NonNull
  public final TextView r6m;

  @NonNull
  public final TextView r7d;

  /**
   * Typed as LinearLayout despite its name, so RadioGroup methods such as check or
   * getCheckedRadioButtonId are not available through this field.
   */
  @NonNull
  public final LinearLayout radioGroup;

  @NonNull
  public final ImageView scanCard;

  /**
   * The tab fields mix types: tabBalance and tabPrice are TextViews while tabDistribute,
   * tabExchange, tabReceive, tabSend and tabView are LinearLayouts, so code treating them alike
   * must stick to View-level methods.
   */
  @NonNull
  public final TextView tabBalance;

  @NonNull
  public final LinearLayout tabDistribute;

  @NonNull
  public final LinearLayout tabExchange;

  @NonNull
  public final TextView tabPrice;

  @NonNull
  public final LinearLayout tabReceive;

  @NonNull
  public final LinearLayout tabSend;

  @NonNull
  public final LinearLayout tabView;

  @NonNull
  public final ConstraintLayout toolbarLayout;

  @NonNull
  public final TextView tvBLabel;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvChange;

  @NonNull
  public final TextView tvChangeTitle;

  @NonNull
  public final TextView tvComingSoon;

  @NonNull
  public final TextView tvCurrentPrice;

  @NonNull
  public final TextView tvDistribute;

  @NonNull
  public final TextView tvExchange;

  /**
   * Despite the tv prefix this is an ImageView, so it takes drawables, not text.
   */
  @NonNull
  public final ImageView tvLogo;

  @NonNull
  public final TextView tvReceive;

  @NonNull
  public final TextView tvSend;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvVLabel;

  @NonNull
  public final TextView tvValue;

  @NonNull
  public final ConstraintLayout valueLayout;

  @NonNull
  public final LinearLayout view1;

  @NonNull
  public final ConstraintLayout view3;

  @NonNull
  public final ConstraintLayout view4;

  /**
   * The argument order must match the call in bind exactly; many parameters share a type such as
   * TextView or LinearLayout, so swapping two would still compile and silently bind the wrong
   * views.
   */
  private ActivityShopBinding(@NonNull RelativeLayout rootView, @NonNull ImageView addSigners,
      @NonNull ConstraintLayout balanceLayout, @NonNull LinearLayout cardNumberLayout,
      @NonNull LinearLayout changeView, @NonNull FrameLayout fragContainer, @NonNull Guideline g2,
      @NonNull Guideline g4, @NonNull Guideline g6, @NonNull LinearLayout headerLayout,
      @NonNull AppCompatImageView ivBack, @NonNull TextView last4CardNumber,
      @NonNull LineChart lineChart, @NonNull ProgressBar loadingGraphProgressBar,
      @NonNull ImageView lockIssuer, @NonNull ProgressBar progressBar, @NonNull TextView r1m,
      @NonNull TextView r1y, @NonNull TextView r24h, @NonNull TextView r3m, @NonNull TextView r6m,
      @NonNull TextView r7d, @NonNull LinearLayout radioGroup, @NonNull ImageView scanCard,
      @NonNull TextView tabBalance, @NonNull LinearLayout tabDistribute,
      @NonNull LinearLayout tabExchange, @NonNull TextView tabPrice,
      @NonNull LinearLayout tabReceive, @NonNull LinearLayout tabSend, @NonNull LinearLayout tabView,
      @NonNull ConstraintLayout toolbarLayout, @NonNull TextView tvBLabel,
      @NonNull TextView tvBalance, @NonNull TextView tvChange, @NonNull TextView tvChangeTitle,
      @NonNull TextView tvComingSoon, @NonNull TextView tvCurrentPrice,
      @NonNull TextView tvDistribute, @NonNull TextView tvExchange, @NonNull ImageView tvLogo,
      @NonNull TextView tvReceive, @NonNull TextView tvSend, @NonNull TextView tvTitle,
      @NonNull TextView tvVLabel, @NonNull TextView tvValue, @NonNull ConstraintLayout valueLayout,
      @NonNull LinearLayout view1, @NonNull ConstraintLayout view3,
      @NonNull ConstraintLayout view4) {
    // Plain assignments with no checks; the non-null guarantee comes from bind, which reaches this
    // constructor only after every lookup returned a view.
    this.rootView = rootView;
    this.addSigners = addSigners;
    this.balanceLayout = balanceLayout;
    this.cardNumberLayout = cardNumberLayout;
    this.changeView = changeView;
    this.fragContainer = fragContainer;
    this.g2 = g2;
    this.g4 = g4;
    this.g6 = g6;
    this.headerLayout = headerLayout;
    this.ivBack = ivBack;
    this.last4CardNumber = last4CardNumber;
    this.lineChart = lineChart;
    this.loadingGraphProgressBar = loadingGraphProgressBar;
    this.lockIssuer = lockIssuer;
    this.progressBar = progressBar;
    this.r1m = r1m;
    this.r1y = r1y;
    this.r24h = r24h;
    this.r3m = r3m;
    this.r6m = r6m;
    this.r7d = r7d;
    this.radioGroup = radioGroup;
    this.scanCard = scanCard;
    this.tabBalance = tabBalance;
    this.tabDistribute = tabDistribute;
    this.tabExchange = tabExchange;
    this.tabPrice = tabPrice;
    this.tabReceive = tabReceive;
    this.tabSend = tabSend;
    this.tabView = tabView;
    this.toolbarLayout = toolbarLayout;
    this.tvBLabel = tvBLabel;
    this.tvBalance = tvBalance;
    this.tvChange = tvChange;
    this.tvChangeTitle = tvChangeTitle;
    this.tvComingSoon = tvComingSoon;
    this.tvCurrentPrice = tvCurrentPrice;
    this.tvDistribute = tvDistribute;
    this.tvExchange = tvExchange;
    this.tvLogo = tvLogo;
    this.tvReceive = tvReceive;
    this.tvSend = tvSend;
    this.tvTitle = tvTitle;
    this.tvVLabel = tvVLabel;
    this.tvValue = tvValue;
    this.valueLayout = valueLayout;
    this.view1 = view1;
    this.view3 = view3;
    this.view4 = view4;
  }

  /**
   * Returns the narrower RelativeLayout type rather than View, so callers get layout-specific
   * methods without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for the three-argument form with no parent and no attach, so the caller must attach
   * getRoot() somewhere itself.
   */
  @NonNull
  public static ActivityShopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; a parent, when given, only supplies LayoutParams for the
    // root. Attaching by hand below means bind receives the inflated root rather than the parent,
    // which LayoutInflater would return if attaching.
    View root = inflater.inflate(R.layout.activity_shop, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true; with a null parent this
      // call throws.
      parent.addView(root);
    }
    // Inflation can succeed and this still throw, when the inflated layout lacks one of the
    // required ids.
    return bind(root);
  }

  /**
   * Accepts any view, inflated here or elsewhere, as long as it is a RelativeLayout and has a
   * descendant for every required id.
   */
  @NonNull
  public static ActivityShopBinding bind(@NonNull View rootView) {
    // On a missing view, id keeps its resource id for the error message.
    int id;
    // Labeled block: each failed lookup breaks out to the shared throw below and skips the
    // constructor call, so no partial binding is ever built.
    missingId: {
      // Lookups stop at the first miss, so if both addSigners and lineChart were absent the error
      // would name only addSigners.
      id = R.id.addSigners;
      // findChildViewById searches below rootView, and its result is cast to the local's type; a
      // view with the right id but the wrong class fails with ClassCastException rather than the
      // missing-view error.
      ImageView addSigners = ViewBindings.findChildViewById(rootView, id);
      if (addSigners == null) {
        break missingId;
      }

      id = R.id.balanceLayout;
      ConstraintLayout balanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (balanceLayout == null) {
        break missingId;
      }

      id = R.id.cardNumberLayout;
      LinearLayout cardNumberLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardNumberLayout == null) {
        break missingId;
      }

      id = R.id.changeView;
      LinearLayout changeView = ViewBindings.findChildViewById(rootView, id);
      if (changeView == null) {
        break missingId;
      }

      id = R.id.fragContainer;
      FrameLayout fragContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragContainer == null) {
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

      id = R.id.g6;
      Guideline g6 = ViewBindings.findChildViewById(rootView, id);
      if (g6 == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.last4CardNumber;
      TextView last4CardNumber = ViewBindings.findChildViewById(rootView, id);
      if (last4CardNumber == null) {
        break missingId;
      }

      id = R.id.lineChart;
      LineChart lineChart = ViewBindings.findChildViewById(rootView, id);
      if (lineChart == null) {
        break missingId;
      }

      id = R.id.loadingGraphProgressBar;
      ProgressBar loadingGraphProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingGraphProgressBar == null) {
        break missingId;
      }

      id = R.id.lockIssuer;
      ImageView lockIssuer = ViewBindings.findChildViewById(rootView, id);
      if (lockIssuer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.r1m;
      TextView r1m = ViewBindings.findChildViewById(rootView, id);
      if (r1m == null) {
        break missingId;
      }

      id = R.id.r1y;
      TextView r1y = ViewBindings.findChildViewById(rootView, id);
      if (r1y == null) {
        break missingId;
      }

      id = R.id.r24h;
      TextView r24h = ViewBindings.findChildViewById(rootView, id);
      if (r24h == null) {
        break missingId;
      }

      id = R.id.r3m;
      TextView r3m = ViewBindings.findChildViewById(rootView, id);
      if (r3m == null) {
        break missingId;
      }

      id = R.id.r6m;
      TextView r6m = ViewBindings.findChildViewById(rootView, id);
      if (r6m == null) {
        break missingId;
      }

      id = R.id.r7d;
      TextView r7d = ViewBindings.findChildViewById(rootView, id);
      if (r7d == null) {
        break missingId;
      }

      id = R.id.radioGroup;
      LinearLayout radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = R.id.scanCard;
      ImageView scanCard = ViewBindings.findChildViewById(rootView, id);
      if (scanCard == null) {
        break missingId;
      }

      id = R.id.tabBalance;
      TextView tabBalance = ViewBindings.findChildViewById(rootView, id);
      if (tabBalance == null) {
        break missingId;
      }

      id = R.id.tabDistribute;
      LinearLayout tabDistribute = ViewBindings.findChildViewById(rootView, id);
      if (tabDistribute == null) {
        break missingId;
      }

      id = R.id.tabExchange;
      LinearLayout tabExchange = ViewBindings.findChildViewById(rootView, id);
      if (tabExchange == null) {
        break missingId;
      }

      id = R.id.tabPrice;
      TextView tabPrice = ViewBindings.findChildViewById(rootView, id);
      if (tabPrice == null) {
        break missingId;
      }

      id = R.id.tabReceive;
      LinearLayout tabReceive = ViewBindings.findChildViewById(rootView, id);
      if (tabReceive == null) {
        break missingId;
      }

      id = R.id.tabSend;
      LinearLayout tabSend = ViewBindings.findChildViewById(rootView, id);
      if (tabSend == null) {
        break missingId;
      }

      id = R.id.tabView;
      LinearLayout tabView = ViewBindings.findChildViewById(rootView, id);
      if (tabView == null) {
        break missingId;
      }

      id = R.id.toolbarLayout;
      ConstraintLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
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

      id = R.id.tvChange;
      TextView tvChange = ViewBindings.findChildViewById(rootView, id);
      if (tvChange == null) {
        break missingId;
      }

      id = R.id.tvChangeTitle;
      TextView tvChangeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvChangeTitle == null) {
        break missingId;
      }

      id = R.id.tvComingSoon;
      TextView tvComingSoon = ViewBindings.findChildViewById(rootView, id);
      if (tvComingSoon == null) {
        break missingId;
      }

      id = R.id.tvCurrentPrice;
      TextView tvCurrentPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentPrice == null) {
        break missingId;
      }

      id = R.id.tvDistribute;
      TextView tvDistribute = ViewBindings.findChildViewById(rootView, id);
      if (tvDistribute == null) {
        break missingId;
      }

      id = R.id.tvExchange;
      TextView tvExchange = ViewBindings.findChildViewById(rootView, id);
      if (tvExchange == null) {
        break missingId;
      }

      id = R.id.tvLogo;
      ImageView tvLogo = ViewBindings.findChildViewById(rootView, id);
      if (tvLogo == null) {
        break missingId;
      }

      id = R.id.tvReceive;
      TextView tvReceive = ViewBindings.findChildViewById(rootView, id);
      if (tvReceive == null) {
        break missingId;
      }

      id = R.id.tvSend;
      TextView tvSend = ViewBindings.findChildViewById(rootView, id);
      if (tvSend == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvVLabel;
      TextView tvVLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvVLabel == null) {
        break missingId;
      }

      id = R.id.tvValue;
      TextView tvValue = ViewBindings.findChildViewById(rootView, id);
      if (tvValue == null) {
        break missingId;
      }

      id = R.id.valueLayout;
      ConstraintLayout valueLayout = ViewBindings.findChildViewById(rootView, id);
      if (valueLayout == null) {
        break missingId;
      }

      id = R.id.view1;
      LinearLayout view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      id = R.id.view3;
      ConstraintLayout view3 = ViewBindings.findChildViewById(rootView, id);
      if (view3 == null) {
        break missingId;
      }

      id = R.id.view4;
      ConstraintLayout view4 = ViewBindings.findChildViewById(rootView, id);
      if (view4 == null) {
        // view4 is the last lookup, so getting past this check means every required id was found.
        break missingId;
      }

      // The RelativeLayout cast runs only after all lookups pass; a root of another type throws
      // ClassCastException here instead of the missing-view error.
      return new ActivityShopBinding((RelativeLayout) rootView, addSigners, balanceLayout,
          cardNumberLayout, changeView, fragContainer, g2, g4, g6, headerLayout, ivBack,
          last4CardNumber, lineChart, loadingGraphProgressBar, lockIssuer, progressBar, r1m, r1y,
          r24h, r3m, r6m, r7d, radioGroup, scanCard, tabBalance, tabDistribute, tabExchange, tabPrice,
          tabReceive, tabSend, tabView, toolbarLayout, tvBLabel, tvBalance, tvChange, tvChangeTitle,
          tvComingSoon, tvCurrentPrice, tvDistribute, tvExchange, tvLogo, tvReceive, tvSend, tvTitle,
          tvVLabel, tvValue, valueLayout, view1, view3, view4);
    }
    // getResourceName turns the numeric id into its full resource name; for example, an absent
    // tvTitle gives a name ending in id/tvTitle, which makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of inflate and bind get no compile-time
    // signal, and a missing view surfaces as a crash unless it is caught.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
