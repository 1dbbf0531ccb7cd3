/*
 * Binds one ConversationDetail to its static onLoadResult handler so the pair can be used wherever
 * a raw Consumer is expected.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

// Forwards LoadResult values to ConversationDetail
    public final class ConversationDetailLoadResultConsumer implements Consumer
    {
        public final ConversationDetail conversationDetail;

        public ConversationDetailLoadResultConsumer(ConversationDetail conversationDetail)
        {
            this.conversationDetail = conversationDetail;
        }

        @Override
        public final void accept(Object obj)
        {
            // A value that is not a LoadResult fails the cast with ClassCastException.
            ConversationDetail.onLoadResult(this.conversationDetail, (LoadResult) obj);
        }

        public Consumer andThen(Consumer consumer)
        {
            return Consumer.super.andThen(consumer);
        }
    }
