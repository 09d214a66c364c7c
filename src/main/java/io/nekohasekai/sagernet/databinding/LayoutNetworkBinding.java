/*
 * Binds the network layout, whose only required child is the stunTest button, to a typed holder
 * with a LinearLayout root. inflate inflates layout_network and calls bind, which throws when the
 * button is absent.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutNetworkBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button stunTest;

  private LayoutNetworkBinding(@NonNull LinearLayout rootView, @NonNull Button stunTest) {
    this.rootView = rootView;
    this.stunTest = stunTest;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutNetworkBinding bind(@NonNull View rootView) {
    // With a single view, no labeled block is needed: one null check both detects the missing id
    // and builds the message from its resource name.
    int id = R.id.stunTest;
    Button stunTest = (Button) ViewBindings.findChildViewById(rootView, id);
    if (stunTest == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast comes after the lookup, so a root of another type that still contains the button
    // throws ClassCastException here.
    return new LayoutNetworkBinding((LinearLayout) rootView, stunTest);
  }
}
