/*
 * Adapts an IndividualMessageFragment to a raw java.util.function.Consumer, forwarding each
 * accepted object to the fragment's onNewEventReceived as an Intent.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;


import java.util.function.Consumer;

public final class NewEventReceivedConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public NewEventReceivedConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    fragment.onNewEventReceived((Intent) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
