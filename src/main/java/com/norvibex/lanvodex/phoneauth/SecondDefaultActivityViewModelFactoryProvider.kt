/*
 * Supplies the activity's default ViewModelProvider.Factory, fetched anew whenever the function is
 * called.
 */
package com.norvibex.lanvodex.phoneauth

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class SecondDefaultActivityViewModelFactoryProvider(
  private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
  override fun invoke(): ViewModelProvider.Factory {
    return activity.defaultViewModelProviderFactory
  }
}
