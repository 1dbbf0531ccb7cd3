/*
 * Adds Android Wear features to a message notification builder. For image or video messages it
 * tries to set a cached picture as the card background, and it can add a reply action that
 * collects text through RemoteInput and sends it to TextMessageSenderService. It also appends a
 * second page listing recent messages of the thread. addWearableFeaturesToNotification drives the
 * rest: the page is built by querying the thread's messages, turning each row into a MessageHeader
 * and a preview line, and joining them as big text.
 */
package com.norvibex.lanvodex.Notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessagingUtilities.TextMessageSenderService;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.ProfilesController;

class LanvodexWearableExtention {

    /**
     * Upper bound on the number of previews on the list page; fewer are shown when the cursor
     * holds fewer rows.
     */
    public static final int WEAR_NOTIF_PREV_MSG_LIST_NUM = 15;

    /**
     * Request code for the reply PendingIntent, shared by all threads; the per-thread data URI
     * keeps their intents apart.
     */
    private static final int SEND_TEXT_MESSAGE = 31;

    NotificationCompat.Builder addWearableFeaturesToNotification(NotificationCompat.Builder notifBuilder,
                                                                 String threadId, String id,
                                                                 MessageHeader.CONTENT_TYPES messageType,
                                                                 boolean addReplyAction) {
        // Keeps the app icon shown on the wearable card.
        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setHintHideIcon(false);

        // Sets a custom background for the card.
        switch (messageType) {
            // Image and video share the same handling, and getImagePreview picks the cache key by
            // type. Other content types keep the default background, and a missing bitmap skips it
            // too.
            case IMAGE: {
                Bitmap bitmap = getImagePreview(id, messageType);
                if (bitmap != null) wearableExtender.setBackground(bitmap);
            }
            break;
            case VIDEO: {
                Bitmap bitmap = getImagePreview(id, messageType);
                if (bitmap != null) wearableExtender.setBackground(bitmap);
            }
            break;
        }

        Context appCtx = LanvodexApplication.getContext();
        if (addReplyAction) {
            NotificationCompat.Action action = createReplyWithTextMessageAction(appCtx,
                    threadId, R.string.reply_with_text_msg, "android_wear_notif_action", R.drawable.wear_txtmsg_reply);

            // The action is added to the wearable extender, not to the phone notification's own
            // actions.
            wearableExtender.addAction(action);
        }

        // Any exception while building the list page is swallowed, so the builder is still
        // extended and returned, just without the extra page.
        try {
            Notification notification = buildMessageListPage(appCtx, threadId);
            if (notification != null) wearableExtender.addPage(notification);
        } catch (Exception e) {
        }

        // The caller's builder is changed in place; the returned object is the same one passed in.
        notifBuilder
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .extend(wearableExtender);

        return notifBuilder;
    }

    /**
     * Returns null when no conversation matches the thread id. Otherwise the page uses the
     * conversation subject as its title and the message list as its big text.
     */
    private Notification buildMessageListPage(@NonNull Context context, @NonNull String threadId) {
        Conversation conv = ConversationController.getInstance().getConversationWithThreadId(threadId);
        if (conv == null) return null;

        String title = conv.getSubject();
        Cursor cursor = MessageController.getInstance().queryConversationMessages(threadId, 1, "desc");
        CharSequence stringList;
        NotificationCompat.BigTextStyle bigTextStyle;
        try {
            stringList = createMessageListString(cursor, conv, context);
            bigTextStyle = new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title)
                    .bigText(stringList);
        } finally {
            // Closing in finally releases the cursor even if building the preview text throws.
            if (cursor != null) cursor.close();
        }

        return new NotificationCompat.Builder(context, "other_notif_channel_updated_importance")
                .setStyle(bigTextStyle)
                .build();
    }

    @NonNull
    private CharSequence createMessageListString(@NonNull Cursor cursor, @NonNull Conversation chat, @NonNull Context context) {
        // An empty cursor yields an empty string, so the page still builds with only its title.
        if (!cursor.moveToFirst()) return "";

        // For example, 40 rows give 15 previews and 6 rows give 6, read from the first row on.
        // Each preview is followed by two newlines, leaving a blank line between entries.
        final int prevMessageCount = Math.min(WEAR_NOTIF_PREV_MSG_LIST_NUM, cursor.getCount());
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        for (int i = 1; i <= prevMessageCount; i++) {
            if (cursor.isAfterLast()) break;
            stringBuilder.append(generateSingleMessagePreview(new MessageHeader(cursor), chat, context))
                    .append('\n')
                    .append('\n');
            cursor.moveToNext();
        }

        return stringBuilder;
    }

    private CharSequence generateSingleMessagePreview(MessageHeader message, Conversation chat, Context context) {
        final String senderName = ProfilesController.getInstance().getFirstNameForUser(message.getFrom());

        return ConversationController.generatePreview(message.getType(), MessageHeader.getContentTypeFromString(message.getSubType()),
                message.getContentJson(), message.getBody(), chat, context, senderName, true);
    }

    @Nullable
    private Bitmap getImagePreview(@NonNull String id, @NonNull MessageHeader.CONTENT_TYPES messageType) {
        String cacheId = id;
        // Video messages are cached under a derived thumbnail id, so the lookup uses that id
        // instead of the message id.
        if (messageType == MessageHeader.CONTENT_TYPES.VIDEO) {
            cacheId = Utils.getVideoMessageThumbnailID(id);
        }

        return ImageCache.getInstance().getImageFromLocalStorageForWearNotif(cacheId);
    }

    static NotificationCompat.Action createReplyWithTextMessageAction(Context context, String threadId,
                                                                      @StringRes int actionStringId,
                                                                      String from,
                                                                      @DrawableRes int iconResId) {
        final String replyLabel = context.getString(actionStringId);
        // The typed reply comes back in the result bundle under this key, with the same label as
        // the action.
        final RemoteInput remoteInput = new RemoteInput.Builder("wear_remote_input")
                .setLabel(replyLabel)
                .build();

        // The thread id in the data URI makes intents for different threads unequal under
        // Intent.filterEquals. Each thread therefore keeps its own PendingIntent despite the
        // shared request code.
        final Uri uri = new Uri.Builder()
                .scheme("lanvodex://")
                .path(threadId)
                .build();

        int piFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 a PendingIntent must declare its mutability, and it must be mutable so
        // the system can add the RemoteInput results to the intent.
        if (BuildConfigUtil.Companion.isSOrGreater()) {
            piFlag |= PendingIntent.FLAG_MUTABLE;
        }

        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take these extras.
        PendingIntent replyPendingIntent = PendingIntent.getService(context, SEND_TEXT_MESSAGE,
                new Intent(context, TextMessageSenderService.class)
                        .setData(uri)
                        .putExtra("thread_id", threadId)
                        .putExtra("from", from),
                piFlag);

        return new NotificationCompat.Action.Builder(iconResId, replyLabel, replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();
    }
}
