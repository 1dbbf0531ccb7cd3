/*
 * Wraps the static ConversationDetail.onCellUpdate handler as a raw Consumer bound to one
 * ConversationDetail instance, which is passed as the first argument.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

// Forwards CellUpdate values to ConversationDetail
        public final class ConversationDetailCellUpdateConsumer implements Consumer
        {
            public final ConversationDetail conversationDetail;

            public ConversationDetailCellUpdateConsumer(ConversationDetail conversationDetail)
            {
                this.conversationDetail = conversationDetail;
            }

            @Override
            public final void accept(Object obj)
            {
                // Anything other than a CellUpdate fails the cast with ClassCastException before
                // the handler runs.
                ConversationDetail.onCellUpdate(this.conversationDetail, (CellUpdate) obj);
            }

            public Consumer andThen(Consumer consumer)
            {
                return Consumer.super.andThen(consumer);
            }
        }
