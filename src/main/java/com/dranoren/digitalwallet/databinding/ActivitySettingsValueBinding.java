/*
 * Wraps the settings layout so callers get typed references to its views instead of looking each
 * one up by id. Callers obtain an instance through one of the two inflate overloads, or through
 * bind on a view tree that already exists; both paths end in bind. bind resolves every listed id
 * under the root, in a fixed order, before the private constructor runs. Because of this, an
 * instance only exists when all forty child views were found. The views are then held in final
 * fields for the life of the binding.
 */
package com.dranoren.digitalwallet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dranoren.digitalwallet.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Only bind calls the private constructor. Any instance therefore carries a non-null reference for
 * every field, and each field is assigned exactly once.
 */
public final class ActivitySettingsValueBinding implements ViewBinding {
  /**
   * Holds the root that getRoot returns. It is typed as LinearLayout because bind casts the root
   * to that class; a layout whose top element is a different class fails with a ClassCastException
   * in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field below holds the view found under the R.id constant of the same name. The
   * field's declared class must match the class of that view in the layout, or the cast in bind
   * fails.
   */
  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TextView ddlApiServer;

  /**
   * ddlApiServer1 is declared as a plain Spinner, while ddlNetwork1 below is declared as
   * AppCompatSpinner. Changing either element's class in the layout means changing the field type,
   * the constructor parameter and the local in bind together.
   */
  @NonNull
  public final Spinner ddlApiServer1;

  @NonNull
  public final TextView ddlNetwork;

  @NonNull
  public final AppCompatSpinner ddlNetwork1;

  @NonNull
  public final ImageView imageView6;

  @NonNull
  public final AppCompatImageView imgAssetLogo;

  @NonNull
  public final AppCompatImageView imgBaseAssetArrow;

  @NonNull
  public final AppCompatImageView ivBack;

  @NonNull
  public final RelativeLayout layoutContact;

  @NonNull
  public final TextView lblApiServer;

  @NonNull
  public final TextView lblBaseAsset;

  @NonNull
  public final TextView lblBetaUpdates;

  @NonNull
  public final TextView lblChangeRewardsPK;

  @NonNull
  public final TextView lblCheckUpdates;

  @NonNull
  public final TextView lblChosenBaseAsset;

  @NonNull
  public final TextView lblContactUs;

  @NonNull
  public final TextView lblEmailLabel;

  @NonNull
  public final TextView lblGetDid;

  @NonNull
  public final TextView lblResetTransactions;

  @NonNull
  public final TextView lblRewardsPK;

  @NonNull
  public final TextView lblRewardsUpdated;

  @NonNull
  public final TextView lblUpdatedDate;

  /**
   * Like every other field, progressBar is only a reference. Its visibility and progress are left
   * to whatever code holds this binding.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout rlApiServer;

  @NonNull
  public final RelativeLayout rlBaseAsset;

  @NonNull
  public final RelativeLayout rlBetaUpdates;

  @NonNull
  public final RelativeLayout rlCheckUpdates;

  @NonNull
  public final RelativeLayout rlEmail;

  @NonNull
  public final RelativeLayout rlGetDid;

  @NonNull
  public final RelativeLayout rlNetwork;

  @NonNull
  public final RelativeLayout rlResetTransactions;

  @NonNull
  public final RelativeLayout rlRewardsPK;

  @NonNull
  public final RelativeLayout rlRewardsUpdated;

  /**
   * Typed as the Material library's SwitchMaterial. The layout element under switchBetaUpdates
   * must be that class or a subclass of it.
   */
  @NonNull
  public final SwitchMaterial switchBetaUpdates;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView tvTitle;

  /**
   * The only editable input widget held here. Reading or watching its text is left to the caller.
   */
  @NonNull
  public final EditText txtEmail;

  /**
   * Takes the forty-one views in the same order that bind passes them. Adding a view means adding
   * a field, a parameter, an assignment, a lookup in bind and an argument in the final call, all
   * in matching positions.
   */
  private ActivitySettingsValueBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout container, @NonNull TextView ddlApiServer,
      @NonNull Spinner ddlApiServer1, @NonNull TextView ddlNetwork,
      @NonNull AppCompatSpinner ddlNetwork1, @NonNull ImageView imageView6,
      @NonNull AppCompatImageView imgAssetLogo, @NonNull AppCompatImageView imgBaseAssetArrow,
      @NonNull AppCompatImageView ivBack, @NonNull RelativeLayout layoutContact,
      @NonNull TextView lblApiServer, @NonNull TextView lblBaseAsset,
      @NonNull TextView lblBetaUpdates, @NonNull TextView lblChangeRewardsPK,
      @NonNull TextView lblCheckUpdates, @NonNull TextView lblChosenBaseAsset,
      @NonNull TextView lblContactUs, @NonNull TextView lblEmailLabel, @NonNull TextView lblGetDid,
      @NonNull TextView lblResetTransactions, @NonNull TextView lblRewardsPK,
      @NonNull TextView lblRewardsUpdated, @NonNull TextView lblUpdatedDate,
      @NonNull ProgressBar progressBar, @NonNull RelativeLayout rlApiServer,
      @NonNull RelativeLayout rlBaseAsset, @NonNull RelativeLayout rlBetaUpdates,
      @NonNull RelativeLayout rlCheckUpdates, @NonNull RelativeLayout rlEmail,
      @NonNull RelativeLayout rlGetDid, @NonNull RelativeLayout rlNetwork,
      @NonNull RelativeLayout rlResetTransactions, @NonNull RelativeLayout rlRewardsPK,
      @NonNull RelativeLayout rlRewardsUpdated, @NonNull SwitchMaterial switchBetaUpdates,
      @NonNull TextView textView1, @NonNull TextView textView4, @NonNull TextView textView8,
      @NonNull TextView tvTitle, @NonNull EditText txtEmail) {
    // Plain assignments with no checks. The non-null guarantee comes entirely from bind having
    // rejected any missing view before reaching the constructor.
    this.rootView = rootView;
    this.container = container;
    this.ddlApiServer = ddlApiServer;
    this.ddlApiServer1 = ddlApiServer1;
    this.ddlNetwork = ddlNetwork;
    this.ddlNetwork1 = ddlNetwork1;
    this.imageView6 = imageView6;
    this.imgAssetLogo = imgAssetLogo;
    this.imgBaseAssetArrow = imgBaseAssetArrow;
    this.ivBack = ivBack;
    this.layoutContact = layoutContact;
    this.lblApiServer = lblApiServer;
    this.lblBaseAsset = lblBaseAsset;
    this.lblBetaUpdates = lblBetaUpdates;
    this.lblChangeRewardsPK = lblChangeRewardsPK;
    this.lblCheckUpdates = lblCheckUpdates;
    this.lblChosenBaseAsset = lblChosenBaseAsset;
    this.lblContactUs = lblContactUs;
    this.lblEmailLabel = lblEmailLabel;
    this.lblGetDid = lblGetDid;
    this.lblResetTransactions = lblResetTransactions;
    this.lblRewardsPK = lblRewardsPK;
    this.lblRewardsUpdated = lblRewardsUpdated;
    this.lblUpdatedDate = lblUpdatedDate;
    this.progressBar = progressBar;
    this.rlApiServer = rlApiServer;
    this.rlBaseAsset = rlBaseAsset;
    this.rlBetaUpdates = rlBetaUpdates;
    this.rlCheckUpdates = rlCheckUpdates;
    this.rlEmail = rlEmail;
    this.rlGetDid = rlGetDid;
    this.rlNetwork = rlNetwork;
    this.rlResetTransactions = rlResetTransactions;
    this.rlRewardsPK = rlRewardsPK;
    this.rlRewardsUpdated = rlRewardsUpdated;
    this.switchBetaUpdates = switchBetaUpdates;
    this.textView1 = textView1;
    this.textView4 = textView4;
    this.textView8 = textView8;
    this.tvTitle = tvTitle;
    this.txtEmail = txtEmail;
  }

  /**
   * Returns the same LinearLayout that was handed to bind. This is what an activity would pass to
   * setContentView.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * A convenience form for the case with no parent.
   */
  @NonNull
  public static ActivitySettingsValueBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root gets no layout params from a parent, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it. When attachToParent is true, parent must be non-null, since
   * the code calls parent.addView directly.
   */
  @NonNull
  public static ActivitySettingsValueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, so that inflate returns the layout's own root rather
    // than the parent. When parent is non-null, LayoutInflater still uses it to build layout
    // params for the root.
    View root = inflater.inflate(R.layout.activity_settings_value, parent, false);
    // Attaching is done here by hand, after inflation, so that root stays the inflated view that
    // bind expects.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing id in the freshly inflated layout surfaces as the NullPointerException thrown by
    // bind.
    return bind(root);
  }

  /**
   * Resolves each id under rootView in the order written and returns a binding only if every
   * lookup succeeds. The first lookup that returns null stops the search.
   */
  @NonNull
  public static ActivitySettingsValueBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup currently being tried. After a break it still names the
    // view that was not found, which is what the error message reports.
    int id;
    // A labeled block is used in place of a method-level return or exception per lookup: each
    // failure jumps to the single error path after the block. Normal completion never reaches that
    // path, because the block ends with a return.
    missingId: {
      id = R.id.container;
      // findChildViewById is generic, so the result is cast to the declared local type at this
      // assignment. A view of the wrong class therefore throws ClassCastException here rather than
      // returning null.
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      // This null test, repeated after every lookup, is the only check that the layout contains
      // the id. For example, if both ddlNetwork1 and ivBack are absent, the break happens at
      // ddlNetwork1, and ivBack is never looked up.
      if (container == null) {
        break missingId;
      }

      id = R.id.ddlApiServer;
      TextView ddlApiServer = ViewBindings.findChildViewById(rootView, id);
      if (ddlApiServer == null) {
        break missingId;
      }

      id = R.id.ddlApiServer1;
      Spinner ddlApiServer1 = ViewBindings.findChildViewById(rootView, id);
      if (ddlApiServer1 == null) {
        break missingId;
      }

      id = R.id.ddlNetwork;
      TextView ddlNetwork = ViewBindings.findChildViewById(rootView, id);
      if (ddlNetwork == null) {
        break missingId;
      }

      id = R.id.ddlNetwork1;
      AppCompatSpinner ddlNetwork1 = ViewBindings.findChildViewById(rootView, id);
      if (ddlNetwork1 == null) {
        break missingId;
      }

      id = R.id.imageView6;
      ImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
      if (imageView6 == null) {
        break missingId;
      }

      id = R.id.imgAssetLogo;
      AppCompatImageView imgAssetLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgAssetLogo == null) {
        break missingId;
      }

      id = R.id.imgBaseAssetArrow;
      AppCompatImageView imgBaseAssetArrow = ViewBindings.findChildViewById(rootView, id);
      if (imgBaseAssetArrow == null) {
        break missingId;
      }

      id = R.id.ivBack;
      AppCompatImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.layoutContact;
      RelativeLayout layoutContact = ViewBindings.findChildViewById(rootView, id);
      if (layoutContact == null) {
        break missingId;
      }

      id = R.id.lblApiServer;
      TextView lblApiServer = ViewBindings.findChildViewById(rootView, id);
      if (lblApiServer == null) {
        break missingId;
      }

      id = R.id.lblBaseAsset;
      TextView lblBaseAsset = ViewBindings.findChildViewById(rootView, id);
      if (lblBaseAsset == null) {
        break missingId;
      }

      id = R.id.lblBetaUpdates;
      TextView lblBetaUpdates = ViewBindings.findChildViewById(rootView, id);
      if (lblBetaUpdates == null) {
        break missingId;
      }

      id = R.id.lblChangeRewardsPK;
      TextView lblChangeRewardsPK = ViewBindings.findChildViewById(rootView, id);
      if (lblChangeRewardsPK == null) {
        break missingId;
      }

      id = R.id.lblCheckUpdates;
      TextView lblCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (lblCheckUpdates == null) {
        break missingId;
      }

      id = R.id.lblChosenBaseAsset;
      TextView lblChosenBaseAsset = ViewBindings.findChildViewById(rootView, id);
      if (lblChosenBaseAsset == null) {
        break missingId;
      }

      id = R.id.lblContactUs;
      TextView lblContactUs = ViewBindings.findChildViewById(rootView, id);
      if (lblContactUs == null) {
        break missingId;
      }

      id = R.id.lblEmailLabel;
      TextView lblEmailLabel = ViewBindings.findChildViewById(rootView, id);
      if (lblEmailLabel == null) {
        break missingId;
      }

      id = R.id.lblGetDid;
      TextView lblGetDid = ViewBindings.findChildViewById(rootView, id);
      if (lblGetDid == null) {
        break missingId;
      }

      id = R.id.lblResetTransactions;
      TextView lblResetTransactions = ViewBindings.findChildViewById(rootView, id);
      if (lblResetTransactions == null) {
        break missingId;
      }

      id = R.id.lblRewardsPK;
      TextView lblRewardsPK = ViewBindings.findChildViewById(rootView, id);
      if (lblRewardsPK == null) {
        break missingId;
      }

      id = R.id.lblRewardsUpdated;
      TextView lblRewardsUpdated = ViewBindings.findChildViewById(rootView, id);
      if (lblRewardsUpdated == null) {
        break missingId;
      }

      id = R.id.lblUpdatedDate;
      TextView lblUpdatedDate = ViewBindings.findChildViewById(rootView, id);
      if (lblUpdatedDate == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rlApiServer;
      RelativeLayout rlApiServer = ViewBindings.findChildViewById(rootView, id);
      if (rlApiServer == null) {
        break missingId;
      }

      id = R.id.rlBaseAsset;
      RelativeLayout rlBaseAsset = ViewBindings.findChildViewById(rootView, id);
      if (rlBaseAsset == null) {
        break missingId;
      }

      id = R.id.rlBetaUpdates;
      RelativeLayout rlBetaUpdates = ViewBindings.findChildViewById(rootView, id);
      if (rlBetaUpdates == null) {
        break missingId;
      }

      id = R.id.rlCheckUpdates;
      RelativeLayout rlCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (rlCheckUpdates == null) {
        break missingId;
      }

      id = R.id.rlEmail;
      RelativeLayout rlEmail = ViewBindings.findChildViewById(rootView, id);
      if (rlEmail == null) {
        break missingId;
      }

      id = R.id.rlGetDid;
      RelativeLayout rlGetDid = ViewBindings.findChildViewById(rootView, id);
      if (rlGetDid == null) {
        break missingId;
      }

      id = R.id.rlNetwork;
      RelativeLayout rlNetwork = ViewBindings.findChildViewById(rootView, id);
      if (rlNetwork == null) {
        break missingId;
      }

      id = R.id.rlResetTransactions;
      RelativeLayout rlResetTransactions = ViewBindings.findChildViewById(rootView, id);
      if (rlResetTransactions == null) {
        break missingId;
      }

      id = R.id.rlRewardsPK;
      RelativeLayout rlRewardsPK = ViewBindings.findChildViewById(rootView, id);
      if (rlRewardsPK == null) {
        break missingId;
      }

      id = R.id.rlRewardsUpdated;
      RelativeLayout rlRewardsUpdated = ViewBindings.findChildViewById(rootView, id);
      if (rlRewardsUpdated == null) {
        break missingId;
      }

      id = R.id.switchBetaUpdates;
      // The same lookup pattern applies to the Material switch. A layout that declares it under
      // another class fails at this assignment, not at the null check.
      SwitchMaterial switchBetaUpdates = ViewBindings.findChildViewById(rootView, id);
      if (switchBetaUpdates == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = ViewBindings.findChildViewById(rootView, id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.txtEmail;
      // The last required view. Reaching the return below means all forty lookups returned
      // non-null.
      EditText txtEmail = ViewBindings.findChildViewById(rootView, id);
      if (txtEmail == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout happens only here, after every child has been found.
      // A layout whose top element has the wrong class therefore fails on this line, unless a
      // child id was already missing.
      return new ActivitySettingsValueBinding((LinearLayout) rootView, container, ddlApiServer,
          ddlApiServer1, ddlNetwork, ddlNetwork1, imageView6, imgAssetLogo, imgBaseAssetArrow,
          ivBack, layoutContact, lblApiServer, lblBaseAsset, lblBetaUpdates, lblChangeRewardsPK,
          lblCheckUpdates, lblChosenBaseAsset, lblContactUs, lblEmailLabel, lblGetDid,
          lblResetTransactions, lblRewardsPK, lblRewardsUpdated, lblUpdatedDate, progressBar,
          rlApiServer, rlBaseAsset, rlBetaUpdates, rlCheckUpdates, rlEmail, rlGetDid, rlNetwork,
          rlResetTransactions, rlRewardsPK, rlRewardsUpdated, switchBetaUpdates, textView1,
          textView4, textView8, tvTitle, txtEmail);
    }
    // Turns the saved id back into its resource name for the message. For a missing txtEmail,
    // getResourceName gives a name of the form com.dranoren.digitalwallet:id/txtEmail.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views are reported as a NullPointerException carrying the resource name, rather than
    // as a null field found later. A caller that catches it gets no partial binding, since the
    // constructor was never reached.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
