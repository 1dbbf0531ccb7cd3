/*
 * Exposes the static ConversationDetail.onMessageListSnapshot handler as a raw Consumer tied to a
 * single ConversationDetail instance.
 */
package com.norvibex.lanvodex.ConversationDetailList;


import java.util.function.Consumer;

// Forwards MessageListSnapshot values to ConversationDetail
            public final class ConversationDetailMessageListSnapshotConsumer implements Consumer
            {
                public final ConversationDetail conversationDetail;

                public ConversationDetailMessageListSnapshotConsumer(ConversationDetail conversationDetail)
                {
                    this.conversationDetail = conversationDetail;
                }

                @Override
                public final void accept(Object obj)
                {
                    // A non-MessageListSnapshot value fails the unchecked cast with
                    // ClassCastException.
                    ConversationDetail.onMessageListSnapshot(this.conversationDetail, (MessageListSnapshot) obj);
                }

                /**
                 * Delegates to the default andThen: the returned Consumer runs this one and then
                 * the given one, and a null argument throws NullPointerException.
                 */
                public Consumer andThen(Consumer consumer)
                {
                    return Consumer.super.andThen(consumer);
                }
            }
