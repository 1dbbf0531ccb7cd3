/*
 * Suspending block that passes the captured photo Uri to the activity's handlePickedPhoto and
 * ignores the scope argument.
 */
package com.norvibex.lanvodex.phoneauth

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

private class PickedPhotoHandler(
  private val activity: PhoneAuthActivity,
  private val uri: Uri,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    activity.handlePickedPhoto(uri)
  }
}
