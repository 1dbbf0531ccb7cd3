package com.norvibex.lanvodex.phoneauth

import androidx.compose.runtime.Composable

object ComposableSingletonsPhoneAuthBlockedScreenKt {
  /**
   * Passes an empty lambda as the second argument, so invoking it does nothing.
   */
  internal val lambdaNeg1964403230: @Composable () -> Unit = {
      PhoneAuthBlockedScreen(com.norvibex.lanvodex.phoneauth.BlockedReason.FORCE_PASSWORD_RESET, {})
  }

  internal val lambda504481602: @Composable () -> Unit = {
      PhoneAuthBlockedScreen(com.norvibex.lanvodex.phoneauth.BlockedReason.BUSINESS_USER, {})
  }
}
