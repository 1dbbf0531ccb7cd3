/*
 * Adapts an IndividualMessageFragment to a raw Consumer: each accepted object is cast to
 * AiOperationResult and passed, together with the fragment, to a static method of
 * IndividualMessageFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

public final class AiOperationResultConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public AiOperationResultConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    IndividualMessageFragment.$r8$lambda$EjQ3pTOKP82Ot4bzjhrTq0F0Ego(fragment, (AiOperationResult) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
