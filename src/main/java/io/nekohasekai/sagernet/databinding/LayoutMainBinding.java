/*
 * Binds the main screen layout, whose root is a DrawerLayout, to typed fields: the coordinator
 * containers, two navigation views, the service button with its progress indicator, and the stats
 * bar with status, rx and tx text views. An inflate overload inflates layout_main and passes the
 * root to bind; bind can also be called on an existing view of that layout. bind looks up ten
 * children by id in a fixed order, and the root itself fills drawerLayout, so twelve fields refer
 * to eleven distinct views. Any absent child stops construction with an exception that names its
 * resource.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.widget.ServiceButton;
import io.nekohasekai.sagernet.widget.StatsBar;

import androidx.viewbinding.ViewBindings;

public final class LayoutMainBinding {
  /**
   * Private and returned by getRoot; it refers to the same DrawerLayout object as the public
   * drawerLayout field.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinator;

  /**
   * Not looked up by id: bind assigns the root view here, so this field and getRoot() return the
   * same object.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ServiceButton fab;

  @NonNull
  public final CircularProgressIndicator fabProgress;

  @NonNull
  public final CoordinatorLayout fragmentHolder;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final NavigationView navViewBlack;

  @NonNull
  public final TextView rx;

  @NonNull
  public final StatsBar stats;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView tx;

  private LayoutMainBinding(@NonNull DrawerLayout rootView, @NonNull CoordinatorLayout coordinator,
      @NonNull DrawerLayout drawerLayout, @NonNull ServiceButton fab,
      @NonNull CircularProgressIndicator fabProgress, @NonNull CoordinatorLayout fragmentHolder,
      @NonNull NavigationView navView, @NonNull NavigationView navViewBlack, @NonNull TextView rx,
      @NonNull StatsBar stats, @NonNull TextView status, @NonNull TextView tx) {
    this.rootView = rootView;
    this.coordinator = coordinator;
    this.drawerLayout = drawerLayout;
    this.fab = fab;
    this.fabProgress = fabProgress;
    this.fragmentHolder = fragmentHolder;
    this.navView = navView;
    this.navViewBlack = navViewBlack;
    this.rx = rx;
    this.stats = stats;
    this.status = status;
    this.tx = tx;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the resource are not applied to any
    // container, and the view is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching is done by addView below. A true
    // attachToParent with a null parent throws there.
    View root = inflater.inflate(R.layout.layout_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // coordinator is checked before anything else, then the root is cast, then the remaining
      // nine ids follow in order; this order decides which id the exception names.
      id = R.id.coordinator;
      CoordinatorLayout coordinator = (CoordinatorLayout) ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      // The root is cast only after the coordinator lookup, so a root that is not a DrawerLayout
      // and has no coordinator reports the missing id instead of a ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.fab;
      // The cast throws ClassCastException if the view with this id is of another class; a missing
      // view gives null and is handled by the check below instead.
      ServiceButton fab = (ServiceButton) ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.fabProgress;
      CircularProgressIndicator fabProgress = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, id);
      if (fabProgress == null) {
        break missingId;
      }

      id = R.id.fragment_holder;
      CoordinatorLayout fragmentHolder = (CoordinatorLayout) ViewBindings.findChildViewById(rootView, id);
      if (fragmentHolder == null) {
        break missingId;
      }

      id = R.id.nav_view;
      NavigationView navView = (NavigationView) ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.nav_view_black;
      NavigationView navViewBlack = (NavigationView) ViewBindings.findChildViewById(rootView, id);
      if (navViewBlack == null) {
        break missingId;
      }

      id = R.id.rx;
      TextView rx = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rx == null) {
        break missingId;
      }

      id = R.id.stats;
      StatsBar stats = (StatsBar) ViewBindings.findChildViewById(rootView, id);
      if (stats == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tx;
      TextView tx = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tx == null) {
        break missingId;
      }

      // The same root object fills both the first and the third arguments, once as the private
      // root and once as drawerLayout.
      return new LayoutMainBinding((DrawerLayout) rootView, coordinator, drawerLayout, fab,
          fabProgress, fragmentHolder, navView, navViewBlack, rx, stats, status, tx);
    }
    // For example, if every view through stats is found but status is absent, id holds R.id.status
    // and the message ends with ":id/status".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
