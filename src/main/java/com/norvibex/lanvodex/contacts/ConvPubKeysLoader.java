/*
 * Loader that reports whether encrypted messaging can proceed in one conversation. It delivers
 * false when no conversation matches the thread id, and true when a session already exists.
 * Otherwise it requests the participants' public keys and delivers the callback's outcome.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Context;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Utils.BaseNormalLoader;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexEncryptionCode;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ConvPubKeysLoader extends BaseNormalLoader<Boolean>
{
    private RVLog        logger                                       = new RVLog("ConvPubKeysLoader");
    /**
     * Used both to look up the conversation and to check for an existing session.
     */
    private final String threadId;


    public ConvPubKeysLoader(Context context, String threadId)
    {
        super(context);
        this.threadId = threadId;
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();
        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conv == null)
        {
            safeDeliverResult(false);
        }
        else
        {
            if (LanvodexEncryptionCode.getInstance().doesSessionExistForHotline(threadId))
            {
                safeDeliverResult(true);
            }
            else
            {
                List<String> userIds = conv.getReceivingParticipantList();
                // A null or empty participant list delivers false without making a key request.
                if (CollectionUtils.isEmpty(userIds))
                {
                    logger.error("Unable to get participants in the conversation");
                    safeDeliverResult(false);
                }
                else
                    LanvodexEncryptionCode.getInstance().requestPublicKeysForUserId(userIds, new PublicKeyLoadCallback());
            }
        }
    }

    /**
     * Maps the key request's outcome to the result: onSuccess delivers true and onFailure delivers
     * false.
     */
    private class PublicKeyLoadCallback implements LanvodexEncryptionCode.UserPublicKeyLoadCallback
    {
        @Override
        public void onSuccess()
        {
            safeDeliverResult(true);
        }

        @Override
        public void onFailure()
        {
            safeDeliverResult(false);
        }
    }
}
