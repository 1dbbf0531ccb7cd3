/*
 * Publishes, for one group thread, the participant count and the number of distinct senders with
 * stored sender keys. loadData runs both lookups in an AsyncTask and sets the result on the main
 * thread. It runs once at construction and again for each group_sender_key_processed message for
 * this thread. onActive registers for that message with MessageBroker, and onInactive calls the
 * broker again for that message with a false flag.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.Utils.RVLog;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.whispersystems.libsignal.groups.SenderKeyName;

/*
1. Fetch the participant count for the thread (ConversationController.getConversationWithThreadId)
2. Fetch the active participant count for the thread (LanvodexEncryptionCode.getSenderKeyNamesForThreadId)
3. A group_sender_key_processed event for the thread triggers a reload.
 */
public class PGCActiveUsersLiveData
        extends LiveData<PGCActiveUsersInThread>
        implements NativeMessageObserver {

    static RVLog logger = new RVLog("PGCActiveUsersLiveData");
    /**
     * Thread whose counts are loaded; messages for any other thread id are ignored.
     */
    private String mThreadId;

    public PGCActiveUsersLiveData(Context context, String threadId) {
        this.mThreadId = threadId;
        // The first load starts in the constructor, before anything observes the value.
        loadData();
    }

    @Override
    public void handleMessage(String msg, Object data) {
        switch (msg) {
            case "group_sender_key_processed":
                // The message data is cast to the thread id string.
                String threadId = (String) data;
                // StringUtils.equals treats two nulls as equal and a single null as different, so
                // it never throws here.
                if (!StringUtils.equals(mThreadId, threadId)) return;

                loadData();
                break;
        }
    }

    @Override protected void onActive() {
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_processed", mThreadId, true, false);
    }

    @Override protected void onInactive() {
        MessageBroker.registerObserverForNativeMessage(this, "group_sender_key_processed", false);
    }

    private void loadData() {
        new AsyncTask<Void, Void, PGCActiveUsersInThread>() {
            @Override protected PGCActiveUsersInThread doInBackground(Void... voids) {
                int numOfParticipants = 0;

                Conversation conversation = ConversationController.getInstance().getConversationWithThreadId(mThreadId);
                // An unknown conversation yields 1 participant and 0 active.
                if (conversation == null) return new PGCActiveUsersInThread(1, 0);

                int participantsCount = conversation.getParticipantsCount();

                SenderKeyName[] senderKeyNames = LanvodexEncryptionCode.getInstance().getSenderKeyNamesForThreadId(mThreadId);
                // Sender keys are counted by sender name. Keys for alice on two devices plus bob
                // give 2.
                Set<String> senderNames = new HashSet<>(50);
                if (ArrayUtils.isNotEmpty(senderKeyNames)) {
                    for (SenderKeyName senderKeyName: senderKeyNames) {
                        if(senderNames.contains(senderKeyName.getSender().getName())) continue;
                        senderNames.add(senderKeyName.getSender().getName());
                    }
                }
                numOfParticipants = senderNames.size();
                return new PGCActiveUsersInThread(participantsCount, numOfParticipants);
            }

            @Override protected void onPostExecute(PGCActiveUsersInThread pgcActiveUsersInThread) {
                // onPostExecute runs on the main thread, which setValue requires.
                setValue(pgcActiveUsersInThread);
            }
        }.execute();
    }
}
