/*
 * Tracks which users are mentioned in a message being typed, as a map from user ID to the full
 * name inserted into the text. addMention and reinitUnsentMentions add entries, and checkMentions
 * drops entries whose name no longer appears before redrawing the mention spans on the Editable.
 * createMessageMentions turns the map into an offset, length and user ID for each occurrence in
 * the final text. Matching is plain substring search, so a name is found wherever it occurs.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.text.Editable;

import com.norvibex.lanvodex.MessageControl.MessageMention;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MentionsController {

    public static final String MENTION_TAG_IDENTIFIER = " @";

    private static final RVLog logger = new RVLog(MentionsController.class.getSimpleName());

    /**
     * Keyed by user ID, so adding a user again keeps only the latest name.
     */
    private Map<String, String> mentionsMap;

    public MentionsController() {
        this.mentionsMap = new HashMap<>();
    }

    public void addMention(String userId, String fullName) {

        mentionsMap.put(userId, fullName);
    }

    public void clearMentions() {
        mentionsMap.clear();
    }

    public void checkMentions(Editable s) {
        String string = s.toString();
        Iterator mentionsIterator = mentionsMap.entrySet().iterator();

        while (mentionsIterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) mentionsIterator.next();
            // An entry is dropped once its full name no longer occurs anywhere in the text.
            if (!string.contains(entry.getValue())) {
                mentionsIterator.remove();
            }
        }
        redrawSpan(s);
    }

    private void redrawSpan(Editable s) {
        String string = s.toString();
        // All mention spans are cleared first, so only names still in the map end up highlighted.
        Utils.clearMentionsSpan(s);
        for (Map.Entry<String, String> entry : mentionsMap.entrySet()){
            if (string.contains(entry.getValue())) {
                int  p = string.indexOf(entry.getValue());
                while (p > -1) {
                    try {
                        // An occurrence whose range the span call rejects is skipped and the
                        // search goes on.
                        Utils.setMentionsSpan(s, p, p + entry.getValue().length());
                    } catch (IndexOutOfBoundsException e) {
                    }
                    // Searching from p + 1 also finds overlapping matches; in "Ann and Ann" the
                    // name "Ann" is marked at 0 and 8.
                    p = string.indexOf(entry.getValue(), p + 1);
                }
            }
        }
    }

    public void reinitUnsentMentions(Editable s, ArrayList<String> userIds) {
        // The later profile callback searches the current text, not this snapshot.
        String string = s.toString();
        // Each ID is resolved through ProfilesController; a profile available now is applied at
        // once, and one that arrives later is applied by the callback.
        for (String userId : userIds) {
            Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false, new ProfilesController.ProfileReadyRunnable() {
                @Override
                public void run(Profile mentionedUser) {
                    if (mentionedUser != null) {
                        String current = s.toString();
                        int  p = current.indexOf(mentionedUser.getFirstLast());
                        while (p > -1) {
                            try {
                                Utils.setMentionsSpan(s, p, p + mentionedUser.getFirstLast().length());
                                // A user is recorded only after a span for its name was set.
                                mentionsMap.put(mentionedUser.getUserId(), mentionedUser.getFirstLast());
                            } catch (IndexOutOfBoundsException e) {
                            }
                            p = current.indexOf(mentionedUser.getFirstLast(), p + 1);
                        }
                    }
                }
            });

            if (profile != null) {
                // The immediate path searches the snapshot taken before the loop.
                int  pos = string.indexOf(profile.getFirstLast());
                while (pos > -1) {
                    try {
                        Utils.setMentionsSpan(s, pos, pos + profile.getFirstLast().length());
                        mentionsMap.put(profile.getUserId(), profile.getFirstLast());
                    } catch (IndexOutOfBoundsException e) {
                    }
                    pos = string.indexOf(profile.getFirstLast(), pos + 1);
                }
            }
        }
    }

    public ArrayList<MessageMention> createMessageMentions(String messageText) {
        ArrayList<MessageMention> mentions = new ArrayList<>();
        for (Map.Entry<String, String> entry : mentionsMap.entrySet()){
            // Adds one mention per occurrence, in map order rather than text order; for the name
            // "Bo" in "Hi Bo and Bo" it adds offsets 3 and 10, each with length 2.
            int  p = messageText.indexOf(entry.getValue());
            while (p > -1) {
                mentions.add(new MessageMention(p, entry.getValue().length(), entry.getKey()));
                p = messageText.indexOf(entry.getValue(), p + 1);
            }
        }
        return mentions;
    }
}
