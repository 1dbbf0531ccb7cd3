/*
 * Concrete binding for the Bluetooth cell: it collects the layout's views into an array, hands
 * them to the parent, and copies the device name into btDeviceName. Updates go through the
 * mDirtyFlags bitmask, guarded by synchronized(this). setDevice and invalidateAll set bits and
 * request a rebind, and executeBindings takes and clears the mask before writing the text.
 */
package com.norvibex.lanvodex.databinding;

import android.bluetooth.BluetoothDevice;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.norvibex.lanvodex.R;

public class SettingsBluetoothCellBindingImpl extends SettingsBluetoothCellBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Maps view ids to slots of the bindings array that the constructor reads, so bt_audioImage
    // lands at index 4 and is passed as btAudioImage.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.bt_device_subtext, 2);
    sViewsWithIds.put(R.id.bt_pttImage, 3);
    sViewsWithIds.put(R.id.bt_audioImage, 4);
  }
  @NonNull
  private final android.widget.RelativeLayout mboundView0;

  public SettingsBluetoothCellBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // 5 is the array size, covering slots 0 to 4.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private SettingsBluetoothCellBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (android.widget.ImageView) bindings[4]
      , (android.widget.TextView) bindings[1]
      , (android.widget.TextView) bindings[2]
      , (android.widget.ImageView) bindings[3]
      );
    this.btDeviceName.setTag(null);
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Marks everything dirty so the first binding pass writes the name, which is null while no
    // device is set.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Assigning bit 1 alone is enough, because executeBindings tests the combined mask 0x3.
        mDirtyFlags = 2;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // 4 is the variable id of device; any other id returns false without changing anything.
    if (4 == variableId) {
      setDevice((BluetoothDevice) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setDevice(@Nullable BluetoothDevice Device) {
    this.mDevice = Device;
    synchronized(this) {
      // Sets bit 0, which falls inside the 0x3 mask, so the next pass rewrites the name.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Taking and clearing the mask under the lock means a setDevice during this pass sets a fresh
    // bit and schedules another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String javaLangStringDeviceName = null;
    // Read once into a local, so both checks below see the same device even if setDevice runs
    // meanwhile.
    android.bluetooth.BluetoothDevice device = mDevice;

    if ((dirtyFlags & 0x3L) != 0) {
                // With no device, or a device whose getName returns null, the text is set to null.
                if (device != null) {
                    // read device.name
                    javaLangStringDeviceName = device.getName();
                }
    }
    if ((dirtyFlags & 0x3L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.btDeviceName, javaLangStringDeviceName);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): device
      flag 1 (0x2L): null
    flag mapping end*/
}
