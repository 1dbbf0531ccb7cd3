/*
 * Adapts an IndividualMessageFragment to a raw Consumer: each accepted object is cast to
 * AudioUiEvent and passed, with the fragment, to a static method of IndividualMessageFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

public final class AudioUiEventConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public AudioUiEventConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    IndividualMessageFragment.$r8$lambda$I38zawuj_PZlOW3x3vgifUNfBAg(fragment, (AudioUiEvent) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
