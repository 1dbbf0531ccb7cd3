package com.norvibex.lanvodex.Intents;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Profile.PublicProfileByUsername;
import com.norvibex.lanvodex.Settings.Settings;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.contacts.ComposeActivity;

import java.util.List;

/**
 * Turns an app link (https://web.messenger.example/&lt;path&gt;, or a shared profile link
 * https://share.example/u/&lt;username&gt;) into the activities to start. The first path segment
 * names the screen; chat and profile links carry the thread id or the username as the second
 * segment (the same paths the install referrer carries: /chats/, /contact/, /profile/, /u/).
 * Every route starts with the main activity, so back leads to the chat list.
 */
public class DeeplinkParser {

    /**
     * Extra value of "fired_from" on a chat opened from a link to a chat the user is not in yet:
     * ConversationDetail then adds the user to that chat.
     */
    public static final String EXTRA_TAG_FROM_DEEP_LINK_PARSER = "deep_link_parser";

    public enum DEEPLINKS {
        PATH_TYPE_LAUNCH("launch"),
        PATH_TYPE_COMPOSE("compose"),
        PATH_TYPE_SETTINGS("settings"),
        PATH_TYPE_CONTACTLIST("contacts"),
        PATH_TYPE_MYPROFILE("myprofile"),
        PATH_TYPE_CHAT("chats"),
        PATH_TYPE_PROFILE("profile"),
        PATH_TYPE_CONTACT("contact"),
        PATH_TYPE_U_PROFILE("u");

        private final String path;

        DEEPLINKS(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * The link type for a path segment, case-insensitive. An unknown or null path gives
     * PATH_TYPE_LAUNCH, the main screen.
     */
    public static DEEPLINKS getDeepLinkFromPathString(String path) {
        if (path != null) {
            for (DEEPLINKS deeplink : DEEPLINKS.values()) {
                if (deeplink.getPath().equalsIgnoreCase(path)) {
                    return deeplink;
                }
            }
        }
        return DEEPLINKS.PATH_TYPE_LAUNCH;
    }

    /**
     * The main activity with Activity.NAVIGATE, which switches it to the screen named by path.
     */
    public static Intent buildMainActivityNavigationIntent(String path, Context context) {
        Intent intent = new Intent(context, LanvodexApplication.MAIN_ACTIVITY_CLASS);
        intent.setAction(IntentConstants.ACTION_NAVIGATE);
        intent.putExtra(IntentConstants.EXTRA_TAG_NAVIGATE_TO, path);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The activities for the link, or null when the link names no known screen.
     */
    public static Intent[] parseDeepLink(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (segments == null || segments.isEmpty()) {
            return null;
        }
        String first = segments.get(0);
        String argument = segments.size() > 1 ? segments.get(1) : null;
        DEEPLINKS deeplink = null;
        for (DEEPLINKS candidate : DEEPLINKS.values()) {
            if (candidate.getPath().equalsIgnoreCase(first)) {
                deeplink = candidate;
            }
        }
        if (deeplink == null) {
            return null;
        }

        Intent main = new Intent(context, LanvodexApplication.MAIN_ACTIVITY_CLASS);
        main.setAction(Intent.ACTION_MAIN);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        switch (deeplink) {
            case PATH_TYPE_COMPOSE:
                return new Intent[]{main, new Intent(context, ComposeActivity.class)};
            case PATH_TYPE_SETTINGS:
                return new Intent[]{main, new Intent(context, Settings.class)};
            case PATH_TYPE_CONTACTLIST:
            case PATH_TYPE_MYPROFILE:
                return new Intent[]{buildMainActivityNavigationIntent(deeplink.getPath(), context)};
            case PATH_TYPE_CHAT:
                if (argument == null || argument.isEmpty()) {
                    return new Intent[]{main};
                }
                Intent chat = new Intent(context, ConversationDetail.class);
                chat.putExtra(IntentConstants.EXTRA_TAG_THREADID, argument);
                chat.putExtra(IntentConstants.EXTRA_TAG_CONV_DETAIL_INVOKED_BY, "DeeplinkParser");
                chat.putExtra(IntentConstants.EXTRA_TAG_TIME_INVOKED, System.currentTimeMillis());
                // A chat the user is not a member of yet is joined first.
                if (ConversationController.getInstance().getConversationWithThreadId(argument) == null) {
                    chat.putExtra(IntentConstants.EXTRA_TAG_FIRED_FROM, EXTRA_TAG_FROM_DEEP_LINK_PARSER);
                }
                return new Intent[]{main, chat};
            case PATH_TYPE_PROFILE:
            case PATH_TYPE_CONTACT:
            case PATH_TYPE_U_PROFILE:
                if (argument == null || argument.isEmpty()) {
                    return new Intent[]{buildMainActivityNavigationIntent(DEEPLINKS.PATH_TYPE_MYPROFILE.getPath(), context)};
                }
                Intent profile = new Intent(context, PublicProfileByUsername.class);
                profile.putExtra(IntentConstants.EXTRA_TAG_PUBLIC_USERNAME, argument);
                return new Intent[]{main, profile};
            case PATH_TYPE_LAUNCH:
            default:
                return new Intent[]{main};
        }
    }
}
