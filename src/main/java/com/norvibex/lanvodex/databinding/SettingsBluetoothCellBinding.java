/*
 * Abstract data binding for a list cell that shows a Bluetooth device; it exposes four views and a
 * bindable device whose setter is left to the subclass. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with R.layout.settings_bluetooth_cell, and bind ends in
 * ViewDataBinding.bind with the same layout. The overloads that take no component pass
 * DataBindingUtil.getDefaultComponent().
 */
package com.norvibex.lanvodex.databinding;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public abstract class SettingsBluetoothCellBinding extends ViewDataBinding {
  /**
   * Written by the subclass's setDevice and read by getDevice; null until a device is set.
   */
  @Bindable
  protected BluetoothDevice mDevice;

  @NonNull
  public final ImageView btAudioImage;

  @NonNull
  public final TextView btDeviceName;

  @NonNull
  public final TextView btDeviceSubtext;

  @NonNull
  public final ImageView btPttImage;

  /**
   * _localFieldCount is the number of observable fields the subclass tracks. The Impl passes 0,
   * and its onFieldChange always returns false.
   */
  protected SettingsBluetoothCellBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView btAudioImage, TextView btDeviceName, TextView btDeviceSubtext,
      ImageView btPttImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btAudioImage = btAudioImage;
    this.btDeviceName = btDeviceName;
    this.btDeviceSubtext = btDeviceSubtext;
    this.btPttImage = btPttImage;
  }

  /**
   * Implementations store the device, mark it dirty and request a rebind, so the views change on
   * the next binding pass rather than at once.
   */
  public abstract void setDevice(@Nullable BluetoothDevice device);

  @Nullable
  public BluetoothDevice getDevice() {
    return mDevice;
  }

  @NonNull
  public static SettingsBluetoothCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingsBluetoothCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the cell is added to root during inflation, as LayoutInflater does.
    return ViewDataBinding.<SettingsBluetoothCellBinding>inflateInternal(inflater, R.layout.settings_bluetooth_cell, root, attachToRoot, component);
  }

  @NonNull
  public static SettingsBluetoothCellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingsBluetoothCellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SettingsBluetoothCellBinding>inflateInternal(inflater, R.layout.settings_bluetooth_cell, null, false, component);
  }

  public static SettingsBluetoothCellBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SettingsBluetoothCellBinding bind(@NonNull View view, @Nullable Object component) {
    return (SettingsBluetoothCellBinding)bind(component, view, R.layout.settings_bluetooth_cell);
  }
}
