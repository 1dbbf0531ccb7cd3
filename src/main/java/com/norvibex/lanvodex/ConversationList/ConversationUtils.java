/*
 * Helpers that open conversation screens and find or create hotline conversations for a profile.
 * showConversation routes the thread id through MainActivity, while openConversation(Context,
 * String) starts ConversationDetail directly. openHotlineConversation builds the hotline thread id
 * from the other user's id and the signed-in user's id, reuses a matching conversation or creates
 * one, and then shows it. openConversation(Context, Profile) records a tracking event, creates the
 * conversation and adds the contact, and returns null if any step throws.
 */
package com.norvibex.lanvodex.ConversationList;

import android.content.Context;
import android.content.Intent;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.contacts.BasicProfile;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import org.json.JSONObject;

/*
 * This class provides helper methods for opening a conversation detail list
 * and creating a hotline conversation
 */

public class ConversationUtils {

    public static void showConversation(Context context, String threadId) {
        Intent i;
        i = new Intent(context, MainActivity.class);
        i.putExtra("thread_id", threadId);
        // With CLEAR_TOP, an existing MainActivity in the task gets the intent and the activities
        // above it are removed, instead of a new copy being stacked on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    public static void openHotlineConversation(Context context, Profile p) throws Exception {
        Conversation c;
        String thirdPartyUserName = p.getUserId();
        String hotlineTId = getHotlineThreadId(thirdPartyUserName);
        ConversationController convCtrl = ConversationController.getInstance();
        c = convCtrl.getConversationWithThreadId(hotlineTId);
        // When no conversation exists under the hotline id, one is created from the profile's
        // display name and user id.
        if (null == c) {
            c = convCtrl.createConversation(p.getFirstLast(), p.getUserId());
        }
        showConversation(context, c.getThreadId());
    }

    public static void openConversation(Context context, String threadId) {
        Intent i = new Intent(context, ConversationDetail.class);
        i.putExtra("thread_id", threadId);
        context.startActivity(i);
    }

    /**
     * Puts the other user's id first and the signed-in user's id last. Example: "bob" with own id
     * "amy" gives "HL_bob_amy". The capacity of 50 is only the initial size, and longer ids grow
     * the buffer.
     */
    public static String getHotlineThreadId(String thirdPartyUserName) {
        BasicProfile myProfile = ProfilesController.getInstance().getMyProfile();
        final StringBuilder threadIdBuffer = new StringBuilder(50)
                .append("HL_")
                .append(thirdPartyUserName)
                .append('_')
                .append(myProfile.getUserId());
        return threadIdBuffer.toString();
    }

    public static Conversation openConversation(Context context, Profile p) {
        Conversation c;
        try {
            JSONObject param = new JSONObject();
            param.put("type", "hotline");
            param.put("from", "profile");
            param.put("count", 1);
            // Tracking is in its own try block, so a failure there is printed and never stops the
            // conversation from being created.
            LanvodexApplication.getInstance().trackMixPanelEvent("/startchat", Utils.addUserTypeToFirebaseEvents(param));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // When the profile is the signed-in user, the conversation is named with the
            // note_to_self string resource.
            String name = SessionManager.getInstance().isMyUsername(p.getUserId()) ?
                    context.getString(R.string.note_to_self) : p.getFirstLast();
            c = ConversationController.getInstance().createConversation(name, p.getUserId());
            ContactsController.getInstance().addContactIfIsnt(p.getUserId());
        } catch (Exception e) {
            e.printStackTrace();
            // Callers must handle null, which means creating the conversation or adding the
            // contact threw.
            return null;
        }
        return c;
    }
}
