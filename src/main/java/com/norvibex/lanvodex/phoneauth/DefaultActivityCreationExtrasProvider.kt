/*
 * Produces creation extras for a ViewModel, deferring to the supplied producer and falling back to
 * the activity's defaults when none is given.
 */
package com.norvibex.lanvodex.phoneauth

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class DefaultActivityCreationExtrasProvider(
  private val extrasProducer: (() -> CreationExtras)?,
  private val activity: ComponentActivity,
) : () -> CreationExtras {
  override fun invoke(): CreationExtras {
    // The producer is invoked again on every call.
    return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
  }
}
