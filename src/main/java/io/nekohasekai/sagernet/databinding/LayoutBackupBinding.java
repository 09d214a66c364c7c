/*
 * Wraps the backup screen layout, exposing three action buttons, three checkboxes and a reset
 * button as typed, non-null fields. An inflate overload inflates layout_backup and hands the
 * result to bind, or a caller can use bind on an existing view. bind looks up each child in a
 * fixed order and stops with a NullPointerException naming the first absent id, so callers never
 * receive a partly filled binding. The root stays private and is reached through getRoot, which
 * returns the same LinearLayout that was passed to bind.
 */
package io.nekohasekai.sagernet.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sagernet.R;

import androidx.viewbinding.ViewBindings;

public final class LayoutBackupBinding {
  /**
   * The view handed to bind, cast to LinearLayout; it is not looked up by id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button actionExport;

  @NonNull
  public final Button actionImportFile;

  @NonNull
  public final Button actionShare;

  @NonNull
  public final CheckBox backupConfigurations;

  @NonNull
  public final CheckBox backupRules;

  @NonNull
  public final CheckBox backupSettings;

  @NonNull
  public final Button resetSettings;

  private LayoutBackupBinding(@NonNull LinearLayout rootView, @NonNull Button actionExport,
      @NonNull Button actionImportFile, @NonNull Button actionShare,
      @NonNull CheckBox backupConfigurations, @NonNull CheckBox backupRules,
      @NonNull CheckBox backupSettings, @NonNull Button resetSettings) {
    this.rootView = rootView;
    this.actionExport = actionExport;
    this.actionImportFile = actionImportFile;
    this.actionShare = actionShare;
    this.backupConfigurations = backupConfigurations;
    this.backupRules = backupRules;
    this.backupSettings = backupSettings;
    this.resetSettings = resetSettings;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout parameters from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutBackupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; when attaching is requested, it happens through addView after
    // inflation has finished. A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.layout_backup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutBackupBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are absent, only the first one in the
      // sequence is reported, starting with action_export.
      id = R.id.action_export;
      Button actionExport = (Button) ViewBindings.findChildViewById(rootView, id);
      if (actionExport == null) {
        break missingId;
      }

      id = R.id.action_import_file;
      Button actionImportFile = (Button) ViewBindings.findChildViewById(rootView, id);
      if (actionImportFile == null) {
        break missingId;
      }

      id = R.id.action_share;
      Button actionShare = (Button) ViewBindings.findChildViewById(rootView, id);
      if (actionShare == null) {
        break missingId;
      }

      id = R.id.backup_configurations;
      CheckBox backupConfigurations = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (backupConfigurations == null) {
        break missingId;
      }

      id = R.id.backup_rules;
      CheckBox backupRules = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (backupRules == null) {
        break missingId;
      }

      id = R.id.backup_settings;
      CheckBox backupSettings = (CheckBox) ViewBindings.findChildViewById(rootView, id);
      if (backupSettings == null) {
        break missingId;
      }

      id = R.id.reset_settings;
      Button resetSettings = (Button) ViewBindings.findChildViewById(rootView, id);
      if (resetSettings == null) {
        break missingId;
      }

      // The cast to LinearLayout happens only after all seven children have been found, so a root
      // of another type passes every lookup and then throws ClassCastException here.
      return new LayoutBackupBinding((LinearLayout) rootView, actionExport, actionImportFile,
          actionShare, backupConfigurations, backupRules, backupSettings, resetSettings);
    }
    // getResourceName returns the name in package:type/entry form, so a missing reset_settings
    // ends the message with ":id/reset_settings" after the package.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
