/*
 * Adapts an IndividualMessageFragment to a raw Consumer that casts each accepted object to kotlin
 * Unit and passes it, with the fragment, to a static method of IndividualMessageFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

import kotlin.Unit;

public final class FirstUnitConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public FirstUnitConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    IndividualMessageFragment.$r8$lambda$Jx7UbCdxmhxcnl0eIfG_yrtRxSI(fragment, (Unit) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
