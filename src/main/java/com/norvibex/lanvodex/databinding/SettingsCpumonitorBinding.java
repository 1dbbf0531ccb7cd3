/*
 * Binds the CPU monitor settings layout: a LinearLayout root holding one EditText and three
 * Buttons. inflate inflates R.layout.settings_cpumonitor and passes the root to bind. bind casts
 * the root, looks up the four views in order, and either returns a holder of final fields or
 * throws NullPointerException naming the first absent id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class SettingsCpumonitorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind fills both from one cast of the root.
   */
  @NonNull
  public final LinearLayout rootId;

  @NonNull
  public final EditText stCpuintervalEdit;

  @NonNull
  public final Button stCpusendBtn;

  @NonNull
  public final Button stStartmonitorBtn;

  @NonNull
  public final Button stStopmonitorBtn;

  /**
   * Private, so instances come only from bind, after all four lookups succeed.
   */
  private SettingsCpumonitorBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout rootId,
      @NonNull EditText stCpuintervalEdit, @NonNull Button stCpusendBtn,
      @NonNull Button stStartmonitorBtn, @NonNull Button stStopmonitorBtn) {
    this.rootView = rootView;
    this.rootId = rootId;
    this.stCpuintervalEdit = stCpuintervalEdit;
    this.stCpusendBtn = stCpusendBtn;
    this.stStartmonitorBtn = stStartmonitorBtn;
    this.stStopmonitorBtn = stStopmonitorBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsCpumonitorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsCpumonitorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root, not the parent, is handed to bind. A true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.settings_cpumonitor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsCpumonitorBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported.
    int id;
    missingId: {
      // Unchecked cast: a root that is not a LinearLayout throws ClassCastException before any
      // lookup.
      LinearLayout rootId = (LinearLayout) rootView;

      id = R.id.st_cpuinterval_edit;
      EditText stCpuintervalEdit = ViewBindings.findChildViewById(rootView, id);
      if (stCpuintervalEdit == null) {
        break missingId;
      }

      id = R.id.st_cpusend_btn;
      Button stCpusendBtn = ViewBindings.findChildViewById(rootView, id);
      if (stCpusendBtn == null) {
        break missingId;
      }

      id = R.id.st_startmonitor_btn;
      Button stStartmonitorBtn = ViewBindings.findChildViewById(rootView, id);
      if (stStartmonitorBtn == null) {
        break missingId;
      }

      // Checked last, so the error names this id only when the other three views were found.
      id = R.id.st_stopmonitor_btn;
      Button stStopmonitorBtn = ViewBindings.findChildViewById(rootView, id);
      if (stStopmonitorBtn == null) {
        break missingId;
      }

      return new SettingsCpumonitorBinding((LinearLayout) rootView, rootId, stCpuintervalEdit,
          stCpusendBtn, stStartmonitorBtn, stStopmonitorBtn);
    }
    // For example, a missing st_cpusend_btn gives a message ending in id/st_cpusend_btn.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
