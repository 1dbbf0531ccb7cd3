/*
 * Supplies direct share targets to the system share sheet. When login credentials exist, it takes
 * the first eight conversations from the controller's sorted list and turns each into a
 * ChooserTarget aimed at the requested activity. Each target carries the conversation subject as
 * its title, an icon chosen for that conversation, and extras naming the thread, so picking it
 * opens the share activity with a thread id already set. Rounded placeholder icons for group and
 * one-to-one chats are built once per request and shared by every target that lacks a profile
 * picture.
 */
package com.norvibex.lanvodex.Share;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections4.CollectionUtils;

@RequiresApi(api = Build.VERSION_CODES.M)
public final class DirectShareService extends ChooserTargetService {

    /**
     * Every target gets the same score, the top of the 0 to 1 range ChooserTarget takes, so no
     * target is ranked above another by score.
     */
    private static final float DEFAULT_SCORE = 1.0f;
    /**
     * Caps how many conversations become targets and also sizes the result list.
     */
    public static final int MAX_DIRECT_SHARE_TARGETS = 8;
    private final String[] excludedPrefixes = { "BC_", "EHL_", "FC_", "PC_" };

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName targetActivityName, IntentFilter matchedFilter) {
        // Without login credentials no conversations are offered, and the share sheet shows no
        // direct targets from this app.
        if (!SessionManager.getInstance().hasLoginCredentials())
            return Collections.emptyList();
        
        ImageCache imageCache = ImageCache.getInstance();
        List<ChooserTarget> targets = new ArrayList<>(MAX_DIRECT_SHARE_TARGETS);
        
        Icon groupConversationIcon = getIconForResource(imageCache, R.drawable.avatar_team_lightblue2);
        Icon directConversationIcon = getIconForResource(imageCache, R.drawable.avatar_default_lightblue2);

        List<Conversation> conversations = ConversationController.getInstance().getSortedConversations(excludedPrefixes);

        // The upper bound is clamped to the list size so short lists do not throw: 3 conversations
        // give 3 targets, and 12 give the first 8.
        for (Conversation conversation : conversations.subList(0, Math.min(MAX_DIRECT_SHARE_TARGETS, conversations.size()))) {
            targets.add(getChooserTargetForChat(targetActivityName, conversation, getIconForChat(imageCache, conversation, directConversationIcon, groupConversationIcon)));
        }
        return targets;
    }

    @NonNull
    private Icon getIconForResource(@NonNull ImageCache imageCache, @DrawableRes int resourceId) {
        try {
            return Icon.createWithBitmap(imageCache.getRoundedBitmapForResource(resourceId));
        } catch (InterruptedException | ExecutionException ex) {
            return Icon.createWithResource(DirectShareService.this, resourceId);
        }
    }

    private Icon getIconForChat(@NonNull ImageCache imageCache, @NonNull Conversation conversation, Icon directConversationIcon, Icon groupConversationIcon) {
        // Conversations that are not hotlines always get the group placeholder, with no profile
        // lookup.
        if (!conversation.isHotLine())
            return groupConversationIcon;

        List<String> receivingParticipantList = conversation.getReceivingParticipantList();

        if (CollectionUtils.isNotEmpty(receivingParticipantList)) {
            // Only the first receiving participant's profile picture is used; a missing profile or
            // bitmap falls through to the one-to-one placeholder.
            Profile profile = ProfilesController.getInstance().getProfileForUserId(receivingParticipantList.get(0), false);
            if (profile != null) {
                Bitmap conversationIconBitmap = imageCache.getProfileImageForNotification(profile);
                if (conversationIconBitmap != null)
                    return Icon.createWithBitmap(conversationIconBitmap);
            }
        }
        return directConversationIcon;
    }

    @NonNull
    private static ChooserTarget getChooserTargetForChat(@NonNull ComponentName targetActivityName, @NonNull Conversation conversation, Icon icon) {
        Bundle extras = new Bundle();
        // The system adds these extras to the share intent when the target is picked, and
        // ShareActivity reads thread_id from it to send without asking for a conversation.
        extras.putString("share_type", "chat");
        extras.putString("thread_id", conversation.getThreadId());
        return new ChooserTarget(
                conversation.getSubject(),
                icon,
                DEFAULT_SCORE,
                targetActivityName,
                extras
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
