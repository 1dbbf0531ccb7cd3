/*
 * Declares the data-binding base for a what's-new slide: typed references to its button, title,
 * description, image and separator views, plus bindable variables for title, description, icon,
 * button text and a button click listener. The getters only return the stored fields. The setters
 * are abstract, and a generated subclass stores the values and updates the views. The static
 * inflate and bind methods go through ViewDataBinding and DataBindingUtil, which create the
 * concrete binding for R.layout.fragment_whats_new_slides.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public abstract class FragmentWhatsNewSlidesBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatButton actionBtn;

  @NonNull
  public final TextView wniDesc;

  @NonNull
  public final ImageView wniImage;

  @NonNull
  public final View wniSeparator;

  @NonNull
  public final TextView wniTitle;

  @Bindable
  protected View.OnClickListener mActionBtnClickListener;

  @Bindable
  protected String mActionBtnText;

  @Bindable
  protected String mDescription;

  @Bindable
  protected Integer mIcon;

  @Bindable
  protected String mTitle;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks; it is passed straight
   * to ViewDataBinding.
   */
  protected FragmentWhatsNewSlidesBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatButton actionBtn, TextView wniDesc, ImageView wniImage,
      View wniSeparator, TextView wniTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBtn = actionBtn;
    this.wniDesc = wniDesc;
    this.wniImage = wniImage;
    this.wniSeparator = wniSeparator;
    this.wniTitle = wniTitle;
  }

  @Nullable
  public View.OnClickListener getActionBtnClickListener() {
    return mActionBtnClickListener;
  }

  public abstract void setActionBtnClickListener(
      @Nullable View.OnClickListener actionBtnClickListener);

  @Nullable
  public String getActionBtnText() {
    return mActionBtnText;
  }

  public abstract void setActionBtnText(@Nullable String actionBtnText);

  @Nullable
  public String getDescription() {
    return mDescription;
  }

  public abstract void setDescription(@Nullable String description);

  @Nullable
  public Integer getIcon() {
    return mIcon;
  }

  public abstract void setIcon(@Nullable Integer icon);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  public abstract void setTitle(@Nullable String title);

  @NonNull
  public static FragmentWhatsNewSlidesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component from DataBindingUtil, which is null unless the app set one with
    // setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Takes the DataBindingComponent as an Object.
   */
  @Deprecated
  @NonNull
  public static FragmentWhatsNewSlidesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and binds it in one step, treating root and attachToRoot
    // as LayoutInflater does.
    return ViewDataBinding.<FragmentWhatsNewSlidesBinding>inflateInternal(inflater, R.layout.fragment_whats_new_slides, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentWhatsNewSlidesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the result is detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Takes the DataBindingComponent as an Object.
   */
  @Deprecated
  @NonNull
  public static FragmentWhatsNewSlidesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null root and false, so the view gets no parent layout params and is not attached.
    return ViewDataBinding.<FragmentWhatsNewSlidesBinding>inflateInternal(inflater, R.layout.fragment_whats_new_slides, null, false, component);
  }

  /**
   * Wraps an already inflated view; unlike the factories above, it is not annotated NonNull.
   */
  public static FragmentWhatsNewSlidesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Takes the DataBindingComponent as an Object.
   */
  @Deprecated
  public static FragmentWhatsNewSlidesBinding bind(@NonNull View view, @Nullable Object component) {
    // The inherited bind(component, view, layoutId) creates the binding registered for this layout
    // id; the cast assumes that class extends this one.
    return (FragmentWhatsNewSlidesBinding)bind(component, view, R.layout.fragment_whats_new_slides);
  }
}
