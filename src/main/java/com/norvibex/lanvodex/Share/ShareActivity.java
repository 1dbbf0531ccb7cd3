/*
 * Common flow for activities that receive shared content. onCreate runs subclass setup, lets the
 * subclass read the intent, then either sends straight to the thread id found in the intent or
 * opens RevoxSelection to pick one. After sending it opens the conversation through Splash and
 * finishes.
 */
package com.norvibex.lanvodex.Share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.norvibex.lanvodex.ConversationDetailList.RevoxSelection;
import com.norvibex.lanvodex.Intents.Splash;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

public abstract class ShareActivity extends LanvodexActivity {
    /**
     * Final so subclasses cannot change the order: setup must run before content is read, and
     * content must be read before any send.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialActivitySetup();

        Intent shareIntent = getIntent();
        if (shareIntent == null) {
            // There's nothing to share. Close the activity.
            finish();
            return;
        }
        retrieveContentData(shareIntent);
        // A subclass finishes itself from retrieveContentData when it has nothing usable to send.
        if (isFinishing()) {
            return;
        }

        String threadId = shareIntent.getStringExtra("thread_id");
        if (!TextUtils.isEmpty(threadId)) {
            sendMessageAndShowChat(threadId);
        } else {
            startConversationSelectionActivity();
        }
    }

    private void sendMessageAndShowChat(@NonNull String threadId) {
        sendMessage(threadId);
        showConversation(threadId);
        finish();
    }

    private void startConversationSelectionActivity() {
        Intent singleSelectionIntent = new Intent(ShareActivity.this, RevoxSelection.class);
        singleSelectionIntent.putExtra("share_profile", true);
        // Request code 100 is the only one onActivityResult handles; any other code leaves the
        // activity open.
        startActivityForResult(singleSelectionIntent, 100);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    String threadId = data.getStringExtra("thread_id");
                    if (!TextUtils.isEmpty(threadId)) {
                        sendMessageAndShowChat(threadId);
                    }
                }
                // The activity finishes whether the picker returned a thread, was cancelled, or
                // returned no thread id.
                finish();
                break;
        }
    }

    private void showConversation(String threadId) {
        Intent intent = new Intent(LanvodexApplication.getInstance(), Splash.class);
        intent.setAction("Splash.HOTLINE");
        // NEW_TASK opens the chat in its own task, and CLEAR_TOP drops activities above an
        // existing Splash in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!TextUtils.isEmpty(threadId))
            intent.putExtra("thread_id", threadId);
        startActivity(intent);
    }

    protected abstract void initialActivitySetup();

    protected abstract void retrieveContentData(Intent intent);

    protected abstract void sendMessage(String threadId);
}
