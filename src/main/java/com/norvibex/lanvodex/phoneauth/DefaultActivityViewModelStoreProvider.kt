/*
 * Function value returning the activity's viewModelStore, looked up when invoked rather than when
 * constructed.
 */
package com.norvibex.lanvodex.phoneauth

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class DefaultActivityViewModelStoreProvider(
  private val activity: ComponentActivity,
) : () -> ViewModelStore {
  override fun invoke(): ViewModelStore {
    return activity.viewModelStore
  }
}
