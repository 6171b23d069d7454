/*
 * Binds the recent-apps screen's view tree to typed fields: five buttons, three Material cards,
 * the suspect icon and texts, a RecyclerView of recent apps, two LinearLayout containers, and
 * title and subtitle texts. inflate builds the tree from its layout resource and calls bind. bind
 * resolves eighteen children by ID, reuses the root itself as scrollView, and either constructs
 * the binding or throws, naming the first child absent. The private constructor only stores
 * references, so every field is final and non-null after construction.
 */
package com.lanvevo.app_detechtell.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.lanvevo.app_detechtell.R;

/**
 * Holds nineteen public view references plus rootView, and scrollView and rootView point at the
 * same object.
 */
public final class ActivityRecentAppsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnNotThis;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnRetryUninstall;

  @NonNull
  public final Button btnUninstall;

  @NonNull
  public final Button btnViewSafeModeGuide;

  @NonNull
  public final MaterialCardView cvHistory;

  @NonNull
  public final MaterialCardView cvSafeModeWarning;

  @NonNull
  public final MaterialCardView cvSuspect;

  @NonNull
  public final ImageView ivSuspectIcon;

  @NonNull
  public final LinearLayout llContent;

  @NonNull
  public final RecyclerView rvRecentApps;

  /**
   * Not found by ID: bind assigns the root view cast to NestedScrollView, so this is the same
   * object getRoot returns.
   */
  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Typed as LinearLayout rather than TextView, so no setText is available on it; callers work
   * with it as a container.
   */
  @NonNull
  public final LinearLayout tvEmptyMessage;

  @NonNull
  public final TextView tvRecentSubtitle;

  @NonNull
  public final TextView tvRecentTitle;

  @NonNull
  public final TextView tvSuspectName;

  @NonNull
  public final TextView tvSuspectPkg;

  @NonNull
  public final TextView tvSuspectReasons;

  @NonNull
  public final TextView tvVerdictTitle;

  private ActivityRecentAppsBinding(@NonNull NestedScrollView rootView,
      @NonNull Button btnNotThis, @NonNull Button btnRefresh, @NonNull Button btnRetryUninstall,
      @NonNull Button btnUninstall, @NonNull Button btnViewSafeModeGuide,
      @NonNull MaterialCardView cvHistory, @NonNull MaterialCardView cvSafeModeWarning,
      @NonNull MaterialCardView cvSuspect, @NonNull ImageView ivSuspectIcon,
      @NonNull LinearLayout llContent, @NonNull RecyclerView rvRecentApps,
      @NonNull NestedScrollView scrollView, @NonNull LinearLayout tvEmptyMessage,
      @NonNull TextView tvRecentSubtitle, @NonNull TextView tvRecentTitle,
      @NonNull TextView tvSuspectName, @NonNull TextView tvSuspectPkg,
      @NonNull TextView tvSuspectReasons, @NonNull TextView tvVerdictTitle) {
    this.rootView = rootView;
    this.btnNotThis = btnNotThis;
    this.btnRefresh = btnRefresh;
    this.btnRetryUninstall = btnRetryUninstall;
    this.btnUninstall = btnUninstall;
    this.btnViewSafeModeGuide = btnViewSafeModeGuide;
    this.cvHistory = cvHistory;
    this.cvSafeModeWarning = cvSafeModeWarning;
    this.cvSuspect = cvSuspect;
    this.ivSuspectIcon = ivSuspectIcon;
    this.llContent = llContent;
    this.rvRecentApps = rvRecentApps;
    this.scrollView = scrollView;
    this.tvEmptyMessage = tvEmptyMessage;
    this.tvRecentSubtitle = tvRecentSubtitle;
    this.tvRecentTitle = tvRecentTitle;
    this.tvSuspectName = tvSuspectName;
    this.tvSuspectPkg = tvSuspectPkg;
    this.tvSuspectReasons = tvSuspectReasons;
    this.tvVerdictTitle = tvVerdictTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecentAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, producing a detached tree whose root layout
    // attributes are not applied against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecentAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater; parent only provides layout params here, and
    // addView attaches afterwards, which requires parent to be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_recent_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecentAppsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // Lookups run top to bottom in field order, and a null result breaks to the throw with id
    // unchanged; for a tree lacking both cvSuspect and rvRecentApps, the message names cvSuspect.
    missingId: {
      id = R.id.btnNotThis;
      // findChildViewById is generic, so the type comes from the variable; a view with this ID of
      // a different class throws ClassCastException at the assignment instead of giving null.
      Button btnNotThis = ViewBindings.findChildViewById(rootView, id);
      if (btnNotThis == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnRetryUninstall;
      Button btnRetryUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryUninstall == null) {
        break missingId;
      }

      id = R.id.btnUninstall;
      Button btnUninstall = ViewBindings.findChildViewById(rootView, id);
      if (btnUninstall == null) {
        break missingId;
      }

      id = R.id.btnViewSafeModeGuide;
      Button btnViewSafeModeGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnViewSafeModeGuide == null) {
        break missingId;
      }

      id = R.id.cvHistory;
      MaterialCardView cvHistory = ViewBindings.findChildViewById(rootView, id);
      if (cvHistory == null) {
        break missingId;
      }

      id = R.id.cvSafeModeWarning;
      MaterialCardView cvSafeModeWarning = ViewBindings.findChildViewById(rootView, id);
      if (cvSafeModeWarning == null) {
        break missingId;
      }

      id = R.id.cvSuspect;
      MaterialCardView cvSuspect = ViewBindings.findChildViewById(rootView, id);
      if (cvSuspect == null) {
        break missingId;
      }

      id = R.id.ivSuspectIcon;
      ImageView ivSuspectIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSuspectIcon == null) {
        break missingId;
      }

      id = R.id.llContent;
      LinearLayout llContent = ViewBindings.findChildViewById(rootView, id);
      if (llContent == null) {
        break missingId;
      }

      id = R.id.rvRecentApps;
      RecyclerView rvRecentApps = ViewBindings.findChildViewById(rootView, id);
      if (rvRecentApps == null) {
        break missingId;
      }

      // The root is used directly rather than searched for; the cast throws ClassCastException if
      // rootView is not a NestedScrollView.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.tvEmptyMessage;
      LinearLayout tvEmptyMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMessage == null) {
        break missingId;
      }

      id = R.id.tvRecentSubtitle;
      TextView tvRecentSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentSubtitle == null) {
        break missingId;
      }

      id = R.id.tvRecentTitle;
      TextView tvRecentTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentTitle == null) {
        break missingId;
      }

      id = R.id.tvSuspectName;
      TextView tvSuspectName = ViewBindings.findChildViewById(rootView, id);
      if (tvSuspectName == null) {
        break missingId;
      }

      id = R.id.tvSuspectPkg;
      TextView tvSuspectPkg = ViewBindings.findChildViewById(rootView, id);
      if (tvSuspectPkg == null) {
        break missingId;
      }

      id = R.id.tvSuspectReasons;
      TextView tvSuspectReasons = ViewBindings.findChildViewById(rootView, id);
      if (tvSuspectReasons == null) {
        break missingId;
      }

      id = R.id.tvVerdictTitle;
      TextView tvVerdictTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVerdictTitle == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups succeed; the root is cast again for the rootView
      // parameter, which matches the earlier scrollView value.
      return new ActivityRecentAppsBinding((NestedScrollView) rootView, btnNotThis, btnRefresh,
          btnRetryUninstall, btnUninstall, btnViewSafeModeGuide, cvHistory, cvSafeModeWarning,
          cvSuspect, ivSuspectIcon, llContent, rvRecentApps, scrollView, tvEmptyMessage,
          tvRecentSubtitle, tvRecentTitle, tvSuspectName, tvSuspectPkg, tvSuspectReasons,
          tvVerdictTitle);
    }
    // id holds the value set just before the failed lookup, and getResourceName renders it as
    // package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
