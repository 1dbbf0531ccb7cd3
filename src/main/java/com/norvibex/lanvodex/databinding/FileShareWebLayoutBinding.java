/*
 * Wraps a layout whose RelativeLayout root contains a single WebView, the only view the holder
 * exposes. The inflate overloads build the tree and pass it to bind, which succeeds only if that
 * WebView is found by id and otherwise throws naming its id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class FileShareWebLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final WebView fileShareWeb;

  private FileShareWebLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull WebView fileShareWeb) {
    this.rootView = rootView;
    this.fileShareWeb = fileShareWeb;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileShareWebLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileShareWebLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false so it only uses parent for layout parameters; addView attaches on
    // request and needs a non-null parent.
    View root = inflater.inflate(R.layout.file_share_web_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileShareWebLayoutBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, any failure leaves id at R.id.file_share_web, so the message always
    // names that view.
    missingId: {
      id = R.id.file_share_web;
      WebView fileShareWeb = ViewBindings.findChildViewById(rootView, id);
      if (fileShareWeb == null) {
        break missingId;
      }

      return new FileShareWebLayoutBinding((RelativeLayout) rootView, fileShareWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
