/*
 * Confirmation dialog fragment offering two resets: all private chats, or one private group chat
 * by thread id. Each factory stores a type code, string resource ids for title, body and buttons,
 * and for the group case the thread id in the fragment arguments, which the framework restores
 * when it recreates the fragment. onCreateDialog reads the type back and builds the matching
 * AlertDialog. Confirming the full reset runs forceReactivateMyDevice on the high-priority
 * background executor, while confirming the group reset calls
 * createGroupChatRegenerateSenderKeyForThreadId directly in the click handler; cancel only
 * dismisses.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

public class ResetPrivateChatDialog extends LanvodexDialogFragment {

    public static final String TAG = "ResetPrivateChatDialog";

    /**
     * Type codes start at 1, so a missing type key, which getInt reads as 0, matches neither.
     */
    private static final String dialogTypeIdKey = "dialogType_Id";
    private static final int mResetAllPrivateChatDialogType = 1;
    private static final int mResetPrivateGroupChatDialogType = 2;

    /**
     * Argument keys under which the factories store resource ids; the builders read title, body
     * and button labels back through them.
     */
    private static final String headerRsrcIdKey = "header_RsrcsId_key";
    private static final String bodyRsrcIdKey = "body_RsrcsId_key";
    private static final String positiveRsrcIdKey = "positive_RsrcsId_key";
    private static final String negativeRsrcIdKey = "negative_RsrcsId_key";
    private static final String threadIdKey = "threadId_key";

    /**
     * Builds the full-reset variant; no thread id is stored.
     */
    public static ResetPrivateChatDialog createFragmentToResetAllPrivateChats() {
        ResetPrivateChatDialog dialog = new ResetPrivateChatDialog();
        Bundle args = new Bundle();
        args.putInt(dialogTypeIdKey, mResetAllPrivateChatDialogType);

        args.putInt(headerRsrcIdKey, R.string.reset_private_chats);
        args.putInt(bodyRsrcIdKey, R.string.reset_all_private_chats_body);
        args.putInt(positiveRsrcIdKey, R.string.reset_button);
        args.putInt(negativeRsrcIdKey, R.string.cancel);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Builds the per-thread variant; threadId is stored as given and passed on unchanged when the
     * user confirms.
     */
    public static ResetPrivateChatDialog createFragmentToResetPrivateGroupChat(String threadId) {
        ResetPrivateChatDialog dialog = new ResetPrivateChatDialog();
        Bundle args = new Bundle();
        args.putInt(dialogTypeIdKey, mResetPrivateGroupChatDialogType);

        args.putString(threadIdKey, threadId);

        args.putInt(headerRsrcIdKey, R.string.reset_private_chat);
        args.putInt(bodyRsrcIdKey, R.string.reset_private_chat_body);
        args.putInt(positiveRsrcIdKey, R.string.reset_button);
        args.putInt(negativeRsrcIdKey, R.string.cancel);

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns null when there are no arguments or the type is unknown; for example a fragment made
     * with new instead of a factory has no arguments and gets no dialog.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        Dialog dialog = null;
        if (null != args) {
            int dialogType = args.getInt(dialogTypeIdKey);
            if (dialogType == mResetAllPrivateChatDialogType) {
                dialog = getResetAllPrivateChatDialog(args);
            } else if (dialogType == mResetPrivateGroupChatDialogType) {
                dialog = getResetPrivateGroupChatDialog(args);
            }
        }
        return dialog;
    }

    private Dialog getResetAllPrivateChatDialog(Bundle args) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(args.getInt(bodyRsrcIdKey))
                .setTitle(args.getInt(headerRsrcIdKey))
                .setPositiveButton(args.getInt(positiveRsrcIdKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Reactivation is queued on a background executor, so the click handler
                        // returns right after dismissing.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                LanvodexEncryptionCode.getInstance().forceReactivateMyDevice();
                            }
                        };
                        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(runnable);
                    }
                })
                .setNegativeButton(args.getInt(negativeRsrcIdKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();

    }

    private Dialog getResetPrivateGroupChatDialog(Bundle args) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(args.getInt(bodyRsrcIdKey))
                .setTitle(args.getInt(headerRsrcIdKey))
                .setPositiveButton(args.getInt(positiveRsrcIdKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Runs on the click handler's thread, unlike the full reset, reading the
                        // thread id from the arguments this listener captured.
                        PrivateGroupChatManager.getInstance().createGroupChatRegenerateSenderKeyForThreadId(args.getString(threadIdKey));
                    }
                })
                .setNegativeButton(args.getInt(negativeRsrcIdKey), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        return builder.create();

    }

}
