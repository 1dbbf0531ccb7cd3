/*
 * Adapts an IndividualMessageFragment to a raw Consumer: each accepted object is cast to
 * SummarizationResult and passed, together with the fragment, to a static method of
 * IndividualMessageFragment.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import com.norvibex.lanvodex.summarization.SummarizationResult;


import java.util.function.Consumer;

public final class SummarizationResultConsumer
  implements Consumer {
  public final IndividualMessageFragment fragment;

  public SummarizationResultConsumer(IndividualMessageFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void accept(Object object) {
    IndividualMessageFragment.$r8$lambda$3SWQU_anFB1gRCwO3cOJJDeWlOo(fragment, (SummarizationResult) object);
  }

  @Override
  public Consumer andThen(Consumer after) {
    return Consumer.super.andThen(after);
  }
}
