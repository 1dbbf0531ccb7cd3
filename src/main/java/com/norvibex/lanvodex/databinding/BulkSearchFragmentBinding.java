/*
 * Declares typed view handles and bindable variables for the bulk_search_fragment layout: an icon,
 * a RecyclerView, a ProgressBar and a TextView, plus one text string and three visibility
 * integers. Callers get an instance through the static inflate or bind methods, which pass this
 * layout resource to the data binding library. The object returned is a concrete subclass that
 * implements the four setters and pushes the stored values into the views on its next rebind. The
 * getters only read the protected fields, so they return the last value a setter stored, not what
 * the views currently show.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;

public abstract class BulkSearchFragmentBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView text;

  @Bindable
  protected String mUiText;

  /**
   * The visibility fields hold View visibility constants as boxed Integers, so null is allowed;
   * the subclass unboxes null to 0 before applying it.
   */
  @Bindable
  protected Integer mListVisibility;

  @Bindable
  protected Integer mProgressVisibility;

  @Bindable
  protected Integer mTextVisibility;

  protected BulkSearchFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView icon, RecyclerView list, ProgressBar progressBar, TextView text) {
    super(_bindingComponent, _root, _localFieldCount);
    this.icon = icon;
    this.list = list;
    this.progressBar = progressBar;
    this.text = text;
  }

  @Nullable
  public String getUiText() {
    return mUiText;
  }

  @Nullable
  public Integer getListVisibility() {
    return mListVisibility;
  }

  @Nullable
  public Integer getProgressVisibility() {
    return mProgressVisibility;
  }

  @Nullable
  public Integer getTextVisibility() {
    return mTextVisibility;
  }

  /**
   * The setters are abstract so the concrete binding can record which variable changed and
   * schedule a rebind, as well as store the value.
   */
  public abstract void setUiText(@Nullable String uiText);

  public abstract void setListVisibility(@Nullable Integer listVisibility);

  public abstract void setProgressVisibility(@Nullable Integer progressVisibility);

  public abstract void setTextVisibility(@Nullable Integer textVisibility);

  /**
   * Inflates with the default binding component; when attachToRoot is true, the inflated tree is
   * added to root.
   */
  @NonNull
  public static BulkSearchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static BulkSearchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BulkSearchFragmentBinding>inflateInternal(inflater, R.layout.bulk_search_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static BulkSearchFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static BulkSearchFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BulkSearchFragmentBinding>inflateInternal(inflater, R.layout.bulk_search_fragment, null, false, component);
  }

  /**
   * Wraps a view that has already been inflated from this layout instead of inflating a new one.
   */
  public static BulkSearchFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static BulkSearchFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    return (BulkSearchFragmentBinding)bind(component, view, R.layout.bulk_search_fragment);
  }
}
