/*
 * The lifecycle library calls callMethods once per event. Calls flagged onAny return at once,
 * because no ON_ANY method is bound. When a MethodCallsLogger is supplied, a method runs only if
 * approveCall allows it for that name. Events other than ON_START and ON_STOP do nothing.
 */
package com.norvibex.lanvodex.System;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Routes lifecycle events to LanvodexApplication: ON_START calls onAppForegrounded and ON_STOP calls
 * onAppBackgrounded.
 */
public class LanvodexApplication_LifecycleAdapter implements GeneratedAdapter {

  /**
   * The application instance that receives the forwarded calls; it is fixed at construction.
   */
  final LanvodexApplication mReceiver;

  LanvodexApplication_LifecycleAdapter(LanvodexApplication receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    // With no logger, each matching event calls the method directly.
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
        mReceiver.onAppBackgrounded();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
        mReceiver.onAppForegrounded();
      }
      return;
    }
  }
}
