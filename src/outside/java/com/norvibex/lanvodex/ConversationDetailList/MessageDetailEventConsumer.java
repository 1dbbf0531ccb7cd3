/*
 * Adapts an IndividualMessageFragment to a raw Consumer: each accepted object is cast to
 * MessageDetailEvent and handed, with the fragment, to a static method of
 * IndividualMessageFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

public final class MessageDetailEventConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public MessageDetailEventConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    IndividualMessageFragment.$r8$lambda$fV9BGiVSpKjzKfSgMDjkI_H3CC4(fragment, (MessageDetailEvent) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
