/*
 * Collects message previews for a stacked notification, keeping one preview per thread and
 * ordering threads by conversation timestamp, newest first. addNewMessage ignores message ids
 * already seen, stores the latest preview for the thread and re-sorts the thread list. The
 * iterator from getOrderedMessagePreviews walks that order and looks each preview up in the map.
 * Writers lock on orderedThreadIdList, which keeps the list, the map and the seen ids changing
 * together.
 */
package com.norvibex.lanvodex.Notification;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

final class StackNotifMessageInfo {

    private static final int MESSAGE_ID_LIST_LIMIT = 50;

    private static final int INIT_LIST_CAPACITY = 15;

    private final List<String> orderedThreadIdList = new ArrayList<>(INIT_LIST_CAPACITY);
    private final Map<String, String> threadIdToMessagePreviewMap = new ConcurrentHashMap<>(INIT_LIST_CAPACITY);
    /**
     * Records message ids already added, with capacity MESSAGE_ID_LIST_LIMIT; only its keys are
     * used, and every value is null.
     */
    private final LocalNotificationManager.MRUMessageIdMap messageIdList = new LocalNotificationManager.MRUMessageIdMap(MESSAGE_ID_LIST_LIMIT);

    private final Comparator<String> convTimestampComparator = new ConvTimestampComparator();
    /**
     * Each call to iterator() starts a fresh position at the first thread, so the same Iterable
     * can be looped over repeatedly.
     */
    private final Iterable<String> messageIterable = new Iterable<String>() {

        @Override
        public Iterator<String> iterator() {
            return new OrderedMessageIterator();
        }
    };

    void addNewMessage(@NonNull String messageId, @NonNull String threadId, @NonNull String messagePreview) {
        synchronized (orderedThreadIdList) {
            // A duplicate message id returns before anything changes, so a re-delivered message
            // neither replaces the preview nor reorders threads.
            if (messageIdList.containsKey(messageId)) {
                return;
            }

            messageIdList.put(messageId, null);
            // A later message on the same thread overwrites the earlier preview, while the thread
            // stays in the list only once.
            threadIdToMessagePreviewMap.put(threadId, messagePreview);

            if (!orderedThreadIdList.contains(threadId)) {
                orderedThreadIdList.add(threadId);
            }

            // Sorting after every insert keeps the list in timestamp order even when existing
            // conversations' timestamps have moved.
            Collections.sort(orderedThreadIdList, convTimestampComparator);
        }
    }

    void clear() {
        synchronized (orderedThreadIdList) {
            orderedThreadIdList.clear();
            threadIdToMessagePreviewMap.clear();
            messageIdList.clear();
        }
    }


    Iterable<String> getOrderedMessagePreviews() {
        return messageIterable;
    }

    int size() {
        return orderedThreadIdList.size();
    }

    LocalNotificationManager.MRUMessageIdMap getMessageList() {
        return messageIdList;
    }

    /**
     * Message ids stay in messageIdList, so messages of this thread that were already seen are
     * still ignored by addNewMessage.
     */
    void removeMessagePreviewForChat(String threadId) {
        synchronized (orderedThreadIdList) {
            orderedThreadIdList.remove(threadId);
            threadIdToMessagePreviewMap.remove(threadId);
        }
    }

    private final class OrderedMessageIterator implements Iterator<String> {

        private int currentPos = 0;

        @Override
        public boolean hasNext() {
            return (currentPos < orderedThreadIdList.size());
        }

        @Override
        public String next() {
            // Past the end, next returns an empty string instead of throwing.
            final int pos = currentPos++;
            if (pos >= orderedThreadIdList.size()) {
                return "";
            }

            return threadIdToMessagePreviewMap.get(orderedThreadIdList.get(pos));
        }


        @Override
        public void remove() {
        }
    }

    private static final class ConvTimestampComparator implements Comparator<String> {
        @Override
        public int compare(String threadId1, String threadId2) {
            if (StringUtils.equalsIgnoreCase(threadId1, threadId2)) {
                return 0;
            }

            final ConversationController conversationController = ConversationController.getInstance();

            final Conversation conv1 = conversationController.getConversationWithThreadId(threadId1);
            final Conversation conv2 = conversationController.getConversationWithThreadId(threadId2);
            if (conv1 == conv2) {
                return 0;
            } else if (conv1 == null) {
                return 1;
            } else if (conv2 == null) {
                return -1;
            }

            // sort latest first
            return -Double.compare(conv1.getTimestamp(), conv2.getTimestamp());
        }
    }
}
