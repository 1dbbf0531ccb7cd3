package com.norvibex.lanvodex.phoneauth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norvibex.lanvodex.R

/**
 * Each val is held once in this object, so every call site reuses the same lambda that shows one
 * string resource.
 */
object ComposableSingletonsPhoneAuthActivityKt {
  internal val lambda183883023: @Composable () -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_body))
  }

  internal val lambda261873294: @Composable () -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_title))
  }

  /**
   * This and the two below take a RowScope receiver, so they can fill Row-based slots such as
   * button content.
   */
  internal val lambda831396262: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.phone_auth_debug_done))
  }

  internal val lambdaNeg1030458625: @Composable () -> Unit = {
      Text(stringResource(R.string.phone_auth_debug_result_title))
  }

  internal val lambdaNeg1672121209: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_confirm))
  }

  internal val lambdaNeg1828101751: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_cancel))
  }
}
