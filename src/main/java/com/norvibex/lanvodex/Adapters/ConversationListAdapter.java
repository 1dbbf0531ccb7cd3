/*
 * Supplies the values a conversation list row binds, keyed by string names, and draws up to three
 * avatar images for each row. getDataFromKey turns each key into a value, such as a formatted
 * timestamp, an interrupt level of 0, 1 or 2, or a live flag. For "thread_images" it returns the
 * Conversation itself, which ConversationViewBinder.setViewValue passes to setThreadImages.
 * getView binds rows while holding the lock on Utils.syncMapLiveMessages, the same map the
 * "is_live" value reads. setData replaces the backing lists when new conversations arrive.
 */
package com.norvibex.lanvodex.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.List;

public class ConversationListAdapter extends LanvodexListMapAdapter
{
    /**
     * Computed once in the constructor, so later changes to the feature flag or the walkie list
     * are not seen by this adapter. While it is false, every row reports interrupt_type 0 whatever
     * its tags.
     */
    private boolean hasInterruptBase;

    public ConversationListAdapter(Context context, List<Object> data, int resource,
                                   String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        hasInterruptBase = LanvodexApplication.getInstance().getFeatureManager().isInterruptModeAvailable() || ConversationController.getInstance().hasWalkieList();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        Conversation conv = (Conversation) getItem(position);
        // A null item yields a null view rather than a bound row.
        if (conv == null)
            return null;

        // prevent race condition
        synchronized (Utils.syncMapLiveMessages)
        {
            // Uses the same map whose emptiness getDataFromKey checks for "is_live", so that check
            // cannot interleave with changes made under this lock.
            return super.getView(position, convertView, parent);
        }
    }

    @Override
    public Object getDataFromKey(Object item, String key)
    {
        // A null item or an empty key falls through to the final null.
        if (item != null && !TextUtils.isEmpty(key))
        {
            Conversation conv = (Conversation) item;
            if (key.equals("threadid"))
            {
                return conv.getThreadId();
            }
            if (key.equals("subject"))
            {
                return conv.getSubject();
            }
            if (key.equals("preview"))
            {
                return conv.getPreview();
            }
            if (key.equals("timestamp"))
            {
                return Utils.getFormattedTimeDateString(conv.getTimestamp());
            }
            if (key.equals("unread_count"))
            {
                return conv.getUnconsumedCount();
            }
            // Level 0 means no interrupt, 1 means tagged, and 2 means tagged and also the
            // controller's priority thread. For example, with hasInterruptBase true, a tagged
            // thread whose id equals the priority id gives 2, and any other tagged thread gives 1.
            if (key.equals("interrupt_type"))
            {
                int val = 0;
                if (hasInterruptBase && conv.hasInterruptTag())
                {
                    String str = ConversationController.getInstance().getInterruptPriorityThreadId();
                    // If no priority thread is set, str may be null; equals(null) is false, so a
                    // tagged thread then gets level 1.
                    if (conv.getThreadId().equals(str))
                    {
                        val = 2;
                    }
                    else
                    {
                        val = 1;
                    }
                }
                return val;
            }
            if (key.equals("bchat"))
            {
                return conv.isBroadcast();
            }
            if (key.equals("is_live"))
            {
                // True only when the thread is listed as live and the live message map holds at
                // least one entry.
                return Utils.liveConversations.contains(conv.getThreadId()) && !Utils.syncMapLiveMessages.isEmpty();
            }
            if (key.equals("latest_msgtype"))
            {
                MessageHeader header = conv.getLatestMessageHeader();
                // Null when there is no latest header or it has no type.
                return header != null && header.getType() != null ? header.getType() : null;
            }
            if(key.equals("thread_images"))
            {
                // Returns the whole Conversation rather than a display value, because the binder
                // needs participants and profiles to draw the images.
                return conv;
            }
        }

        return null;
    }

    /**
     * For example, a broadcast with 1 participant and 1 team (total 2) is single-line, while one
     * with 2 participants and 1 team (total 3) shows several avatars.
     */
    private static boolean isSingleLineCell(Conversation conv)
    {
        return conv.isSingleLine() || conv.isFavorites() || (conv.isBroadcast() && (conv.getParticipantsCount()+conv.getTeamsCount() <= 2));
    }

    /**
     * Binder for the message thread images
     */
    public static class ConversationViewBinder implements LanvodexSimpleAdapter.ViewBinder
    {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation)
        {
        // Returns true only after drawing "thread_images"; any other key returns false and is left
        // unhandled here.
        switch(textRepresentation)
            {
                case "thread_images":
                    setThreadImages((Conversation)data, view);
                    return true;
                default: return false;
            }
        }

        @SuppressWarnings("unchecked")
        public void setThreadImages(Conversation conv, View parentView)
        {
            // Delegates with 0 for the avatar count.
            setThreadImages(conv, parentView, 0);
        }

        @SuppressWarnings("unchecked")
        public void setThreadImages(Conversation conv, View parentView, int numAvatars)
        {
            // The three image views are looked up once and cached on the row's tag, so recycled
            // rows skip the search.
            List<LetterImageView> ivList  = (List<LetterImageView>) parentView.getTag(R.id.clc_threadImage_container);
            if(ivList == null)
            {
                ivList = Utils.findViewsById(parentView, R.id.clc_threadImage, R.id.clc_threadImage2, R.id.clc_threadImage3);
                parentView.setTag(R.id.clc_threadImage_container, ivList);
            }
            MessageHeader mh = conv.getLatestMessageHeader();
            boolean isSingleLine = ConversationListAdapter.isSingleLineCell(conv);
            List<BasicProfile> profiles;
            // Single-line cells look up the other party; the rest look up the sender of the latest
            // message, or "" when there is none. Only the hot-line branch uses the resulting
            // profile.
            String lookupId;
            if(isSingleLine)
                lookupId = conv.getSingleLineWith();
            else
                lookupId = mh != null ? mh.getFrom() : "";
            Profile p = ProfilesController.getInstance().getProfileForUserId(lookupId, false);
            // Single-line cells show only the first image
            if(isSingleLine)
            {
                // Only the first image stays in use; the others are hidden. Single-line cells that
                // are neither favorites nor hot lines leave this first image as the recycled view
                // had it.
                LetterImageView lastUserImage = ivList.get(0);
                for(int index = 1; index < ivList.size(); index++)
                {
                    ivList.get(index).setVisibility(View.GONE);
                }
                if(conv.isFavorites())
                {
                    // Any pending download for this view is cancelled so that a late result cannot
                    // overwrite the fixed icon.
                    ImageCache.getInstance().cancelDownloadForImageView(lastUserImage);
                    lastUserImage.setImageResource(R.drawable.fav_icon);
                }
                else if(conv.isHotLine())
                {
                    ImageCache.getInstance().cancelDownloadForImageView(lastUserImage);

                    lastUserImage.setLetter(p == null ? conv.getSubject() : p.getDisplayName()); // the default value when profile is null

                    // A remote image is requested only for an existing, non-deleted user with a
                    // usable URL; otherwise the stub bitmap is shown.
                    if(p != null && !isUserDeleted(p.getUserId()) && hasValidImageUrl(p))
                    {
                        // default image
                        ImageCache.getInstance().getProfileImage(p, lastUserImage, ImageCache.stubProfileBitmap);
                    }
                    else
                    {
                        lastUserImage.setImageBitmap(ImageCache.stubProfileBitmap);
                    }
                }
            }
            else
            {
                int numUsers;
                // Fills the slots in participant order up to the smaller of the two sizes. For
                // example, 3 image views and 2 profiles fill slots 0 and 1 with the profiles, and
                // the next loop resets slot 2.
                profiles = ProfilesController.getInstance().getOrderedParticipants(conv);
                for (numUsers = 0; (numUsers < ivList.size()) && (numUsers < profiles.size()); numUsers++)
                {
                    LetterImageView lastUserImage = ivList.get(numUsers);
                    BasicProfile prof = profiles.get(numUsers);

                    if (isUserDeleted(prof.getUserId()))
                    {
                        lastUserImage.setImageBitmap(ImageCache.stubProfileBitmap);
                    }
                    else
                    {
                        if (hasValidImageUrl(prof))
                        {
                            ImageCache.getInstance().getProfileImage(prof, lastUserImage, ImageCache.stubProfileBitmap);
                        }
                        else
                        {
                            lastUserImage.setImageBitmap(ImageCache.stubProfileBitmap);
                        }
                    }

                    lastUserImage.setLetter(prof.getDisplayName());
                    lastUserImage.setVisibility(View.VISIBLE);
                }
                // Leftover slots are reset to the stub with no letter but stay visible, because
                // recycled views may still hold an earlier row's avatar.
                for(; numUsers < ivList.size(); numUsers++)
                {
                    LetterImageView lastUserImage = ivList.get(numUsers);
                    lastUserImage.setImageBitmap(ImageCache.stubProfileBitmap);
                    lastUserImage.setLetter(null);
                    lastUserImage.setVisibility(View.VISIBLE);
                }
            }
        }

        private boolean isUserDeleted(String userId) {
            return ProfilesController.isUserDeleted(userId);
        }

        private boolean hasValidImageUrl(BasicProfile p) {
            // A URL counts as usable unless it is null, blank after trimming, or the literal text
            // "null".
            return (p != null
                    && (p.getImageUrl() != null && !p.getImageUrl().trim().isEmpty())
                    && (!p.getImageUrl().equals("null")));
        }
    }

    public static int getPreviewImageResource(MessageHeader.CONTENT_TYPES contentType)
    {
        // Null input and unlisted content types return 0. VIDEO shares the audio icon, and
        // TEAMS_CHANGED shares the text icon.
        int resId = 0;
        if(contentType != null)
        {
            switch(contentType)
            {
                case VIDEO:
                case AUDIO:
                case AUDIO_UPDATE:
                    resId = R.drawable.ic_message_audio;
                    break;
                case TEXT:
                case TEAMS_CHANGED:
                    resId = R.drawable.ic_message_text;
                    break;
                case IMAGE:
                    resId = R.drawable.ic_message_photo;
                    break;
                case FILE_SHARE:
                    resId = R.drawable.ic_message_file;
                    break;
            }
        }
        return resId;
    }

    public void setData(List<Object> data)
    {
        if(data == null)
        {
            // A null list becomes an empty list, so the copy below never fails.
            data = new ArrayList<>();
        }
        mBaseData = data;
        // mBaseData keeps the caller's list itself, while the current and cumulative fields share
        // one new copy, so later edits to the caller's list do not reach them.
        mCurrentData = mCumulativeData = new ArrayList<>(mBaseData);
    }
}
