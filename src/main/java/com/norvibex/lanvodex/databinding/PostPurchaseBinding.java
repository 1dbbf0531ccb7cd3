/*
 * Holds typed references to the views of the post_purchase layout: a ScrollView root, a title and
 * a subtitle, four feature title and description pairs, one extra description, and the upgradeDone
 * button. Both inflate overloads delegate to bind. bind checks the children in a fixed order and
 * throws on the first one missing, so any binding that exists has every field set.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norvibex.lanvodex.R;

public final class PostPurchaseBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView featureDesc1;

  @NonNull
  public final TextView featureDesc2;

  @NonNull
  public final TextView featureDesc3;

  /**
   * The name comes from the featureDesc3_1 id with the underscore dropped; it is a separate view
   * from featureDesc3.
   */
  @NonNull
  public final TextView featureDesc31;

  @NonNull
  public final TextView featureDesc4;

  @NonNull
  public final TextView featureTitle1;

  @NonNull
  public final TextView featureTitle2;

  @NonNull
  public final TextView featureTitle3;

  @NonNull
  public final TextView featureTitle4;

  /**
   * This is the same object as the private rootView, because the root ScrollView itself carries
   * this id.
   */
  @NonNull
  public final ScrollView rootId;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final Button upgradeDone;

  /**
   * The constructor is private, so only bind can create instances, after its null checks.
   * Arguments are assigned by position and most share the TextView type, so swapping two of them
   * would still compile.
   */
  private PostPurchaseBinding(@NonNull ScrollView rootView, @NonNull TextView featureDesc1,
      @NonNull TextView featureDesc2, @NonNull TextView featureDesc3,
      @NonNull TextView featureDesc31, @NonNull TextView featureDesc4,
      @NonNull TextView featureTitle1, @NonNull TextView featureTitle2,
      @NonNull TextView featureTitle3, @NonNull TextView featureTitle4,
      @NonNull ScrollView rootId, @NonNull TextView subTitle, @NonNull TextView title,
      @NonNull Button upgradeDone) {
    this.rootView = rootView;
    this.featureDesc1 = featureDesc1;
    this.featureDesc2 = featureDesc2;
    this.featureDesc3 = featureDesc3;
    this.featureDesc31 = featureDesc31;
    this.featureDesc4 = featureDesc4;
    this.featureTitle1 = featureTitle1;
    this.featureTitle2 = featureTitle2;
    this.featureTitle3 = featureTitle3;
    this.featureTitle4 = featureTitle4;
    this.rootId = rootId;
    this.subTitle = subTitle;
    this.title = title;
    this.upgradeDone = upgradeDone;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static PostPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not turned into layout params, so whoever
    // adds getRoot to a container must supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PostPurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root. Attaching is done by hand afterwards,
    // and a true flag with a null parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.post_purchase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PostPurchaseBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are missing the exception names the first
      // one. For example, with both title and upgradeDone absent it reports title.
      id = R.id.featureDesc1;
      TextView featureDesc1 = ViewBindings.findChildViewById(rootView, id);
      if (featureDesc1 == null) {
        break missingId;
      }

      id = R.id.featureDesc2;
      TextView featureDesc2 = ViewBindings.findChildViewById(rootView, id);
      if (featureDesc2 == null) {
        break missingId;
      }

      id = R.id.featureDesc3;
      TextView featureDesc3 = ViewBindings.findChildViewById(rootView, id);
      if (featureDesc3 == null) {
        break missingId;
      }

      id = R.id.featureDesc3_1;
      TextView featureDesc31 = ViewBindings.findChildViewById(rootView, id);
      if (featureDesc31 == null) {
        break missingId;
      }

      id = R.id.featureDesc4;
      TextView featureDesc4 = ViewBindings.findChildViewById(rootView, id);
      if (featureDesc4 == null) {
        break missingId;
      }

      id = R.id.featureTitle1;
      TextView featureTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (featureTitle1 == null) {
        break missingId;
      }

      id = R.id.featureTitle2;
      TextView featureTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (featureTitle2 == null) {
        break missingId;
      }

      id = R.id.featureTitle3;
      TextView featureTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (featureTitle3 == null) {
        break missingId;
      }

      id = R.id.featureTitle4;
      TextView featureTitle4 = ViewBindings.findChildViewById(rootView, id);
      if (featureTitle4 == null) {
        break missingId;
      }

      // The root is taken by cast between lookups because it needs no search. A root that is not a
      // ScrollView fails here with a ClassCastException, not the missing-view exception.
      ScrollView rootId = (ScrollView) rootView;
      id = R.id.subTitle;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.upgradeDone;
      Button upgradeDone = ViewBindings.findChildViewById(rootView, id);
      if (upgradeDone == null) {
        break missingId;
      }

      return new PostPurchaseBinding((ScrollView) rootView, featureDesc1, featureDesc2,
          featureDesc3, featureDesc31, featureDesc4, featureTitle1, featureTitle2, featureTitle3,
          featureTitle4, rootId, subTitle, title, upgradeDone);
    }
    // id still holds the lookup that failed, and getResourceName resolves it through the view's
    // own resources into the full name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
