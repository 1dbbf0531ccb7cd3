package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.norvibex.lanvodex.Network.Backend;
import com.norvibex.lanvodex.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the chat screen tests share: opening a chat as the chat list does, and reading what the screen shows. */
public final class ChatScreen {
    private ChatScreen() {
    }

    /** The first message row the chat shows on screen. */
    public static View shownRow(Activity activity) {
        AbsListView list = listIn(activity.findViewById(R.id.list));
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View body = list.getChildAt(i).findViewById(R.id.cdl_body);
            if (body != null && body.getVisibility() == View.VISIBLE) return list.getChildAt(i);
        }
        return null;
    }

    public static String peerUpdates(Backend b, String key) {
        try {
            return b.pendingUpdates(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** What the chat list hands ConversationDetail when a chat row is tapped. */
    public static Intent open(String threadId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationDetail.class);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("conv_invoked_by", "ConversationListFragment");
        intent.putExtra("time_when_invoked", System.currentTimeMillis());
        return intent;
    }

    /** The message bodies of the chat's rows, top to bottom, as the user sees them scrolling through the list. */
    public static List<String> rows(Activity activity) {
        AbsListView list = listIn(activity.findViewById(R.id.list));
        List<String> out = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView body = row.findViewById(R.id.cdl_body);
            if (body != null && body.getVisibility() == View.VISIBLE) out.add(body.getText().toString());
        }
        return out;
    }

    static AbsListView listIn(View view) {
        if (view instanceof AbsListView) return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView l = listIn(((ViewGroup) view).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The texts the user sees on the activity's screen, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
