/*
 * Binds the login layout's view tree to typed fields, so callers reach the logo, branding row,
 * email field, verify button and progress bar without repeated lookups. inflate builds the tree
 * from the layout resource and hands its root to bind. bind resolves each child by ID and either
 * passes them all to the private constructor or throws. The instance only holds references, set
 * once and never reassigned.
 */
package com.lanvevo.app_detechtell.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanvevo.app_detechtell.R;

/**
 * Instances come only from bind, since the constructor is private, and every field is non-null
 * because bind throws before construction if a view is absent.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnVerify;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout llBrandingText;

  @NonNull
  public final ProgressBar progressBar;

  private ActivityLoginBinding(@NonNull LinearLayout rootView, @NonNull Button btnVerify,
      @NonNull EditText etEmail, @NonNull ImageView ivLogo, @NonNull LinearLayout llBrandingText,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.btnVerify = btnVerify;
    this.etEmail = etEmail;
    this.ivLogo = ivLogo;
    this.llBrandingText = llBrandingText;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater: parent only supplies layout params and
    // addView attaches afterwards, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    // A break skips the return and lands on the throw, with id still holding the lookup that
    // failed; if etEmail and ivLogo are both absent, the message names etEmail because it is
    // checked first.
    missingId: {
      id = R.id.btnVerify;
      Button btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.llBrandingText;
      LinearLayout llBrandingText = ViewBindings.findChildViewById(rootView, id);
      if (llBrandingText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a tree with a root of another type throws
      // ClassCastException.
      return new ActivityLoginBinding((LinearLayout) rootView, btnVerify, etEmail, ivLogo,
          llBrandingText, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
