/*
 * Adapts ConversationDetail's static onAudioUiEvent handler to a raw java.util.function.Consumer,
 * keeping the target ConversationDetail and passing it along with each value.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

// Forwards AudioUiEvent values to ConversationDetail
        public final class ConversationDetailAudioUiEventConsumer implements Consumer
        {
            public final ConversationDetail conversationDetail;

            public ConversationDetailAudioUiEventConsumer(ConversationDetail conversationDetail)
            {
                this.conversationDetail = conversationDetail;
            }

            @Override
            public final void accept(Object obj)
            {
                // The unchecked cast throws ClassCastException for any value that is not an
                // AudioUiEvent.
                ConversationDetail.onAudioUiEvent(this.conversationDetail, (AudioUiEvent) obj);
            }

            public Consumer andThen(Consumer consumer)
            {
                return Consumer.super.andThen(consumer);
            }
        }
