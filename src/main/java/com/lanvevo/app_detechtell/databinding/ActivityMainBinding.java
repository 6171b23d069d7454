/*
 * Binds the main screen's view tree, rooted at a NestedScrollView, to typed fields: a settings
 * button, an image, a branding row, four Material switches and two status texts. inflate creates
 * the tree from the layout resource and passes its root to bind. bind resolves the nine children
 * by ID in a fixed order and either builds the binding or throws, naming the first one absent.
 * Callers then read the public final fields, which the private constructor sets once.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.lanvevo.app_detechtell.R;

/**
 * getRoot returns the scroll view itself, and the other fields are views found beneath it.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final ImageView ivDetective;

  @NonNull
  public final LinearLayout llBrandingText;

  @NonNull
  public final SwitchMaterial switchMonitoring;

  @NonNull
  public final SwitchMaterial switchOptBattery;

  @NonNull
  public final SwitchMaterial switchOptNotif;

  @NonNull
  public final SwitchMaterial switchUsageAccess;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStatusSubtitle;

  private ActivityMainBinding(@NonNull NestedScrollView rootView, @NonNull Button btnSettings,
      @NonNull ImageView ivDetective, @NonNull LinearLayout llBrandingText,
      @NonNull SwitchMaterial switchMonitoring, @NonNull SwitchMaterial switchOptBattery,
      @NonNull SwitchMaterial switchOptNotif, @NonNull SwitchMaterial switchUsageAccess,
      @NonNull TextView tvStatus, @NonNull TextView tvStatusSubtitle) {
    this.rootView = rootView;
    this.btnSettings = btnSettings;
    this.ivDetective = ivDetective;
    this.llBrandingText = llBrandingText;
    this.switchMonitoring = switchMonitoring;
    this.switchOptBattery = switchOptBattery;
    this.switchOptNotif = switchOptNotif;
    this.switchUsageAccess = switchUsageAccess;
    this.tvStatus = tvStatus;
    this.tvStatusSubtitle = tvStatusSubtitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false, so the result is unattached and its root layout
    // attributes are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach; parent only supplies layout params and attachment
    // happens through addView, so attachToParent true with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // The nine lookups run in the order the fields are declared, and the first null breaks out
    // with id set to it; a missing switchOptBattery stops the run before switchOptNotif is ever
    // looked up.
    missingId: {
      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.ivDetective;
      ImageView ivDetective = ViewBindings.findChildViewById(rootView, id);
      if (ivDetective == null) {
        break missingId;
      }

      id = R.id.llBrandingText;
      LinearLayout llBrandingText = ViewBindings.findChildViewById(rootView, id);
      if (llBrandingText == null) {
        break missingId;
      }

      id = R.id.switchMonitoring;
      SwitchMaterial switchMonitoring = ViewBindings.findChildViewById(rootView, id);
      if (switchMonitoring == null) {
        break missingId;
      }

      id = R.id.switchOptBattery;
      SwitchMaterial switchOptBattery = ViewBindings.findChildViewById(rootView, id);
      if (switchOptBattery == null) {
        break missingId;
      }

      id = R.id.switchOptNotif;
      SwitchMaterial switchOptNotif = ViewBindings.findChildViewById(rootView, id);
      if (switchOptNotif == null) {
        break missingId;
      }

      id = R.id.switchUsageAccess;
      SwitchMaterial switchUsageAccess = ViewBindings.findChildViewById(rootView, id);
      if (switchUsageAccess == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvStatusSubtitle;
      TextView tvStatusSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusSubtitle == null) {
        break missingId;
      }

      // Casting rootView to NestedScrollView throws ClassCastException if bind is handed a view of
      // another type.
      return new ActivityMainBinding((NestedScrollView) rootView, btnSettings, ivDetective,
          llBrandingText, switchMonitoring, switchOptBattery, switchOptNotif, switchUsageAccess,
          tvStatus, tvStatusSubtitle);
    }
    // getResourceName turns the numeric id back into the package:type/entry form used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
