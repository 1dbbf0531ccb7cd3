/*
 * Declares the typed views of the activity_purchase_pro layout together with one bindable Boolean,
 * enableInputs, for data binding. The class is abstract: a subclass supplies setEnableInputs and
 * the code that applies the value to the views. Each static inflate or bind overload routes
 * through ViewDataBinding.inflateInternal or ViewDataBinding.bind with this layout ID, and the
 * data binding library decides which concrete instance to return. Overloads with no component
 * argument pass DataBindingUtil.getDefaultComponent().
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public abstract class ActivityPurchaseProBinding extends ViewDataBinding {
  @NonNull
  public final Barrier barrier2;

  @NonNull
  public final AppCompatButton billingCycleMonthly;

  @NonNull
  public final TextView billingCycleMonthlySubtext;

  @NonNull
  public final AppCompatButton billingCycleYearly;

  @NonNull
  public final ConstraintLayout bottomSheet;

  @NonNull
  public final AppCompatImageButton closeBtn;

  @NonNull
  public final TextView disclaimer;

  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout featuresContainer;

  @NonNull
  public final Barrier headerBarrier;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final TextView monthlyHeaderText;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final CoordinatorLayout rootContainer;

  @NonNull
  public final AppCompatTextView subtitle;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final AppCompatButton upgradeBtn;

  @NonNull
  public final TextView yearlyHeaderText;

  @Bindable
  protected Boolean mEnableInputs;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks, and the subclass
   * shown here passes 0.
   */
  protected ActivityPurchaseProBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Barrier barrier2, AppCompatButton billingCycleMonthly, TextView billingCycleMonthlySubtext,
      AppCompatButton billingCycleYearly, ConstraintLayout bottomSheet,
      AppCompatImageButton closeBtn, TextView disclaimer, View divider,
      LinearLayout featuresContainer, Barrier headerBarrier, AppCompatImageView icon,
      TextView monthlyHeaderText, NestedScrollView nestedScrollView, CoordinatorLayout rootContainer,
      AppCompatTextView subtitle, AppCompatTextView title, AppCompatButton upgradeBtn,
      TextView yearlyHeaderText) {
    // The superclass stores the component and root before the view fields are assigned, in the
    // order required by Java constructors.
    super(_bindingComponent, _root, _localFieldCount);
    this.barrier2 = barrier2;
    this.billingCycleMonthly = billingCycleMonthly;
    this.billingCycleMonthlySubtext = billingCycleMonthlySubtext;
    this.billingCycleYearly = billingCycleYearly;
    this.bottomSheet = bottomSheet;
    this.closeBtn = closeBtn;
    this.disclaimer = disclaimer;
    this.divider = divider;
    this.featuresContainer = featuresContainer;
    this.headerBarrier = headerBarrier;
    this.icon = icon;
    this.monthlyHeaderText = monthlyHeaderText;
    this.nestedScrollView = nestedScrollView;
    this.rootContainer = rootContainer;
    this.subtitle = subtitle;
    this.title = title;
    this.upgradeBtn = upgradeBtn;
    this.yearlyHeaderText = yearlyHeaderText;
  }

  /**
   * Implementations store the value, mark it dirty and schedule a rebind, so the views change on
   * the next binding pass rather than within this call.
   */
  public abstract void setEnableInputs(@Nullable Boolean enableInputs);

  @Nullable
  public Boolean getEnableInputs() {
    // Returns the last value passed to setEnableInputs rather than reading any view state, and
    // null before the first call.
    return mEnableInputs;
  }

  @NonNull
  public static ActivityPurchaseProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is looked up on each call, not cached.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as {@link #inflate(LayoutInflater, ViewGroup, boolean)}, with the
   * DataBindingComponent passed as an Object.
   */
  @Deprecated
  @NonNull
  public static ActivityPurchaseProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Unlike the view-binding classes, attaching to root is done by inflateInternal itself from
    // the attachToRoot flag.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_purchase_pro, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPurchaseProBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as {@link #inflate(LayoutInflater)}, with the DataBindingComponent passed as an Object.
   */
  @Deprecated
  @NonNull
  public static ActivityPurchaseProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and no attach, so the root's layout_* attributes are not applied until
    // the caller adds the view somewhere.
    return ViewDataBinding.<ActivityPurchaseProBinding>inflateInternal(inflater, R.layout.activity_purchase_pro, null, false, component);
  }

  public static ActivityPurchaseProBinding bind(@NonNull View view) {
    // Binds an already-inflated view of this layout, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Same as {@link #bind(View)}, with the DataBindingComponent passed as an Object.
   */
  @Deprecated
  public static ActivityPurchaseProBinding bind(@NonNull View view, @Nullable Object component) {
    // The library's bind returns a general ViewDataBinding, which is cast here; the view must come
    // from activity_purchase_pro for the cast to succeed.
    return (ActivityPurchaseProBinding)bind(component, view, R.layout.activity_purchase_pro);
  }
}
