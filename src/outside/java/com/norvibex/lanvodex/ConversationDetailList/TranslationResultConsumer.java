/*
 * Adapts an IndividualMessageFragment to a raw Consumer: each accepted object is cast to
 * TranslationResult and passed, together with the fragment, to a static method of
 * IndividualMessageFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.translate.TranslationResult;


import java.util.function.Consumer;

public final class TranslationResultConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public TranslationResultConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    IndividualMessageFragment.$r8$lambda$yqFO6_NwTHk6r17qO1AWpPmm0jw(fragment, (TranslationResult) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
