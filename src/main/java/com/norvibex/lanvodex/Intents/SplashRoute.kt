package com.norvibex.lanvodex.Intents

/** The full routing decision: a destination plus ordered invite/analytics effects. */
data class SplashRoute(val destination: SplashDestination, val effects: List<SplashEffect>)
