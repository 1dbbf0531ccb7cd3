/*
 * Holds fixed composable lambdas, each rendering a single string resource in a Text, for the exit
 * and debug-result title, body and button labels. As object fields, each lambda is created once
 * and reused rather than rebuilt on every recomposition.
 */
package com.norvibex.lanvodex.phoneauth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.norvibex.lanvodex.R

object ComposableSingletonsPhoneAuthActivityKt {
  internal val exitBody: @Composable () -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_body))
  }

  internal val exitTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_title))
  }

  /**
   * The RowScope receiver lets these lambdas fill Row-based content slots, such as the content
   * parameter of a Material3 Button.
   */
  internal val debugDoneLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.phone_auth_debug_done))
  }

  internal val debugResultTitle: @Composable () -> Unit = {
      Text(stringResource(R.string.phone_auth_debug_result_title))
  }

  internal val exitConfirmLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_confirm))
  }

  internal val exitCancelLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.auth_entry_exit_cancel))
  }
}
