/*
 * Adapts an IndividualMessageFragment to a raw Consumer that casts each accepted object to kotlin
 * Unit and passes it, with the fragment, to a static method of IndividualMessageFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

import kotlin.Unit;

public final class ThirdUnitConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public ThirdUnitConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    IndividualMessageFragment.$r8$lambda$O0ULQaw7r4mHex0zqm_o9hrIbxA(fragment, (Unit) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
