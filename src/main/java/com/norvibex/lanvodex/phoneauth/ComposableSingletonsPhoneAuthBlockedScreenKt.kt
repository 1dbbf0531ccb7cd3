/*
 * Holds two fixed composable lambdas that render PhoneAuthBlockedScreen for FORCE_PASSWORD_RESET
 * and BUSINESS_USER with an empty callback, created once and reused.
 */
package com.norvibex.lanvodex.phoneauth

import androidx.compose.runtime.Composable

object ComposableSingletonsPhoneAuthBlockedScreenKt {
  internal val forcePasswordResetScreen: @Composable () -> Unit = {
      PhoneAuthBlockedScreen(com.norvibex.lanvodex.phoneauth.BlockedReason.FORCE_PASSWORD_RESET, {})
  }

  internal val businessUserScreen: @Composable () -> Unit = {
      PhoneAuthBlockedScreen(com.norvibex.lanvodex.phoneauth.BlockedReason.BUSINESS_USER, {})
  }
}
