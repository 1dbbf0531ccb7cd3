/*
 * Declares the data-binding holder for the Bluetooth preferences layout and exposes its eight
 * views as public final fields that the constructor sets once. Every inflate and bind entry point
 * ends in ViewDataBinding's inflateInternal or bind for R.layout.bluetooth_prefs_fragment, and
 * that library call produces the concrete binding object. The overloads without a component
 * argument supply DataBindingUtil.getDefaultComponent(), so both the current and the deprecated
 * paths build the binding the same way. The class is abstract, so instances come only from those
 * library calls, not from direct construction.
 */
package com.norvibex.lanvodex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.R;

public abstract class BluetoothPrefsFragmentBinding extends ViewDataBinding {
  @NonNull
  public final TextView bluetoothStatusLabel;

  @NonNull
  public final View stBtDivider;

  @NonNull
  public final SwitchCompat stBtEnabledCheckBox;

  @NonNull
  public final ConstraintLayout stBtEnabledRelativeLayout;

  @NonNull
  public final RecyclerView stBtMainLayout;

  @NonNull
  public final LinearLayout stBtPrefsContainer;

  @NonNull
  public final TextView stBtUseHeadset;

  @NonNull
  public final FrameLayout stBtdeviceListContainer;

  /**
   * The first three arguments go straight to ViewDataBinding: the binding component, the root view
   * and the number of observable local fields. The remaining views are stored as given, with no
   * null checks here.
   */
  protected BluetoothPrefsFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView bluetoothStatusLabel, View stBtDivider, SwitchCompat stBtEnabledCheckBox,
      ConstraintLayout stBtEnabledRelativeLayout, RecyclerView stBtMainLayout,
      LinearLayout stBtPrefsContainer, TextView stBtUseHeadset,
      FrameLayout stBtdeviceListContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bluetoothStatusLabel = bluetoothStatusLabel;
    this.stBtDivider = stBtDivider;
    this.stBtEnabledCheckBox = stBtEnabledCheckBox;
    this.stBtEnabledRelativeLayout = stBtEnabledRelativeLayout;
    this.stBtMainLayout = stBtMainLayout;
    this.stBtPrefsContainer = stBtPrefsContainer;
    this.stBtUseHeadset = stBtUseHeadset;
    this.stBtdeviceListContainer = stBtdeviceListContainer;
  }

  @NonNull
  public static BluetoothPrefsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use {@link #inflate(LayoutInflater, ViewGroup, boolean)} instead.
   */
  @Deprecated
  @NonNull
  public static BluetoothPrefsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BluetoothPrefsFragmentBinding>inflateInternal(inflater, R.layout.bluetooth_prefs_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static BluetoothPrefsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload inflates without a parent, so the returned root carries no layout parameters
    // from a container until it is added to one.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use {@link #inflate(LayoutInflater)} instead.
   */
  @Deprecated
  @NonNull
  public static BluetoothPrefsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BluetoothPrefsFragmentBinding>inflateInternal(inflater, R.layout.bluetooth_prefs_fragment, null, false, component);
  }

  /**
   * Passing the default component makes binding an existing view follow the same path as the
   * deprecated two-argument overload.
   */
  public static BluetoothPrefsFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated Use {@link #bind(View)} instead.
   */
  @Deprecated
  public static BluetoothPrefsFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type, so view must be the root of an inflated
    // bluetooth_prefs_fragment layout; the layout id tells the library which binding class to
    // create.
    return (BluetoothPrefsFragmentBinding) bind(component, view, R.layout.bluetooth_prefs_fragment);
  }
}
