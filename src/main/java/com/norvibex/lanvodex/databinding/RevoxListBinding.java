/*
 * Holds typed references to the revox_list layout, a LinearLayout root wrapping one ListView. Both
 * inflate overloads end in bind, which either returns a binding with both views set or throws an
 * exception naming the missing id.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class RevoxListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout rootId;

  private RevoxListBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
      @NonNull LinearLayout rootId) {
    this.rootView = rootView;
    this.list = list;
    this.rootId = rootId;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RevoxListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RevoxListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.revox_list, parent, false);
    // The root is attached by hand after inflation, so a true flag with a null parent throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RevoxListBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      // This is the framework id android.R.id.list, not an app id, so the layout must declare the
      // ListView as @android:id/list for the lookup to succeed.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // rootId and the private rootView are one object, obtained by cast; a root of another type
      // throws a ClassCastException.
      LinearLayout rootId = (LinearLayout) rootView;

      return new RevoxListBinding((LinearLayout) rootView, list, rootId);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
