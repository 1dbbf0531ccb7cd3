/*
 * Lets the static ConversationDetail.onPageResult handler serve as a raw Consumer by holding the
 * ConversationDetail it should update.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

// Forwards PageResult values to ConversationDetail
    public final class ConversationDetailPageResultConsumer implements Consumer
    {
        public final ConversationDetail conversationDetail;

        public ConversationDetailPageResultConsumer(ConversationDetail conversationDetail)
        {
            this.conversationDetail = conversationDetail;
        }

        @Override
        public final void accept(Object obj)
        {
            // The cast throws ClassCastException when the value is not a PageResult.
            ConversationDetail.onPageResult(this.conversationDetail, (PageResult) obj);
        }

        public Consumer andThen(Consumer consumer)
        {
            return Consumer.super.andThen(consumer);
        }
    }
