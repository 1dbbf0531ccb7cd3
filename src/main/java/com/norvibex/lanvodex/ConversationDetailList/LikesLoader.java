/*
 * Loads the people who liked one message, paired with when they liked it. While loading is
 * started, an observer listens for "like" native messages on this message id. Each such message
 * triggers a reload on the main handler. A reload reads the stored message header and matches each
 * returned profile to its like timestamp.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.Profile;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Loads profiles and timestamps of people who liked a message.
 */
class LikesLoader extends ReceiptLoader<LikesLoader.LikesInfo> {
    private final String     messageId;
    private final NativeMessageObserver  observer = new MessageObserver();

    LikesLoader(Context c, String messageId) {
        super(c);
        this.messageId = messageId;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // This registration is paired with the call in onStopLoading, which differs only in the
        // fourth argument.
        MessageBroker.registerObserverForNativeMessage(observer, "like", messageId, true, false);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();

        MessageBroker.registerObserverForNativeMessage(observer, "like", messageId, false, false);
    }

    @Override
    public List<LikesInfo> loadInBackground() {
        super.loadInBackground();

        MessageHeader msg = MessageController.getInstance().messageHeaderForMessageIdFromPersistentStorage(messageId);

        // A header missing from storage yields an empty list rather than null.
        if (msg == null) {
            return Collections.emptyList();
        }

        ConcurrentHashMap<String, Double> likes = msg.getMeta().getLikes();
        // Output order follows this profile collection, not the order of the likes map.
        Collection<Profile> profiles = getProfileList(likes.keySet());
        List<LikesInfo> result = new ArrayList<>(profiles.size());

        for (Profile p : profiles) {
            Double likeDate = likes.get(p.getUserId());

            // Profiles whose user id has no entry in the likes map are dropped.
            if (likeDate != null) {
                LikesInfo info = new LikesInfo();
                info.profile = p;
                info.timestamp = likeDate;

                result.add(info);
            }
        }

        return result;
    }


    private class MessageObserver implements NativeMessageObserver {
        @Override
        public void handleMessage(String message, Object obj) {
            if (message == null || !message.equals("like")) {
                return;
            }

            // forceLoad runs on the main handler's thread, not on the thread that called
            // handleMessage.
            Utils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    forceLoad();
                }
            });
        }
    }

    static class LikesInfo {
        Profile profile;
        /**
         * Unboxed from the Double stored under the profile's user id in the message's likes map.
         */
        double timestamp;
    }
}
