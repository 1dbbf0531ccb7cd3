/*
 * Declares the typed view references and factory methods for the pre_purchase layout, and each
 * subclass fills the fields in its constructor. Every inflate overload ends in
 * ViewDataBinding.inflateInternal and every bind in ViewDataBinding.bind, both keyed to
 * R.layout.pre_purchase. Which subclass comes back is decided by the data binding library, not by
 * this class.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;

public abstract class PrePurchaseBinding extends ViewDataBinding {
  /**
   * This field is nullable because one subclass passes null here, for cdlStatusBarScrim and for
   * toolbar, while the other supplies real views. Callers must check these three fields before
   * use.
   */
  @Nullable
  public final View cdlGestureBarScrim;

  @Nullable
  public final View cdlStatusBarScrim;

  @NonNull
  public final Button prepurchaseFreeTrialButton;

  @NonNull
  public final View prepurchaseGreyBanner;

  @NonNull
  public final RecyclerView prepurchasePerksList;

  @NonNull
  public final TextView prepurchaseProIcon;

  @NonNull
  public final TextView prepurchaseTitleText;

  /**
   * This is the root ConstraintLayout, taken from slot 0 of the mapped bindings in both
   * subclasses.
   */
  @NonNull
  public final ConstraintLayout rootIdV2;

  @Nullable
  public final Toolbar toolbar;

  /**
   * _localFieldCount is the number of observable fields the binding watches; both subclasses pass
   * 0.
   */
  protected PrePurchaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View cdlGestureBarScrim, View cdlStatusBarScrim, Button prepurchaseFreeTrialButton,
      View prepurchaseGreyBanner, RecyclerView prepurchasePerksList, TextView prepurchaseProIcon,
      TextView prepurchaseTitleText, ConstraintLayout rootIdV2, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cdlGestureBarScrim = cdlGestureBarScrim;
    this.cdlStatusBarScrim = cdlStatusBarScrim;
    this.prepurchaseFreeTrialButton = prepurchaseFreeTrialButton;
    this.prepurchaseGreyBanner = prepurchaseGreyBanner;
    this.prepurchasePerksList = prepurchasePerksList;
    this.prepurchaseProIcon = prepurchaseProIcon;
    this.prepurchaseTitleText = prepurchaseTitleText;
    this.rootIdV2 = rootIdV2;
    this.toolbar = toolbar;
  }

  @NonNull
  public static PrePurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component, so callers of this overload never pass one
    // themselves.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PrePurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<PrePurchaseBinding>inflateInternal(inflater, R.layout.pre_purchase, root, attachToRoot, component);
  }

  @NonNull
  public static PrePurchaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PrePurchaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<PrePurchaseBinding>inflateInternal(inflater, R.layout.pre_purchase, null, false, component);
  }

  public static PrePurchaseBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PrePurchaseBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from pre_purchase, because the library
    // resolves the binding class from that layout id.
    return (PrePurchaseBinding)bind(component, view, R.layout.pre_purchase);
  }
}
