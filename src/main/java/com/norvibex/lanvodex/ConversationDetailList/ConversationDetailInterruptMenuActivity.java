/*
 * Settings screen for one conversation's interrupt mode, opened with a "thread_id" intent extra. A
 * switch turns interrupts on or off, and a checkbox marks the thread as the priority thread. Each
 * change shows a progress dialog, asks ConversationController.toggleInterruptsForChat to apply it,
 * and broadcasts the new hasInterrupt and isPriority flags through
 * ConversationDetailMenuActivity.broadcastFeatureIntent. While the screen is started it observes
 * "mod_flags_complete"; on that message it dismisses the dialog and setInterruptState redraws both
 * controls on the UI thread. setInterruptState also puts a control back when the user declines a
 * dialog.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.LanvodexActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationDetailInterruptMenuActivity extends LanvodexActivity implements NativeMessageObserver {
    /**
     * Preference key that records whether the one-time new-user analytics event has already been
     * sent.
     */
    public static final String UNIQUE_INTERRUPT_USER_EVENT = "unique_interrupt_user_event";
    static RVLog logger = new RVLog("ConversationDetailInterruptMenuActivity");

    private String threadId;
    private Conversation conv;
    private View interruptPriorityItem;
    private TextView interruptPriorityLabel;
    private CompoundButton interruptToggle;
    private CheckBox interruptPriorityToggle;
    private ConversationController controller;
    private boolean updatingToggle;

    /**
     * The latest progress dialog. handleMessage acts on a completion only once some change has
     * created a dialog.
     */
    private ProgressDialog modifyConversationDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setInterruptState uses threadId and conv without null checks, so the extra must name a
        // conversation the controller knows.
        this.threadId = getIntent().getStringExtra("thread_id");
        controller = ConversationController.getInstance();

        conv = controller.getConversationWithThreadId(threadId);

        setContentView(R.layout.conversation_hotline_interrupt_menu);
        setupActionBar(R.string.interrupt_mode);

        interruptPriorityItem = findViewById(R.id.chm_interruptPriorityItem);
        interruptToggle = findViewById(R.id.chm_interruptToggle);
        interruptPriorityLabel = findViewById(R.id.chm_interruptPriorityLabel);
        interruptPriorityToggle = findViewById(R.id.chm_interruptPriorityCheckBox);

        // setChecked in setInterruptState also fires this listener whenever it changes the switch
        // state; the updatingToggle flag keeps that sync from reaching changeInterruptState.
        interruptToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (!updatingToggle)
                    changeInterruptState(isChecked);
            }
        });

        // A click listener fires only on user clicks, not on the setChecked calls in
        // setInterruptState, so this control needs no updatingToggle guard.
        interruptPriorityToggle.setOnClickListener(new CompoundButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = ((CompoundButton) v).isChecked();
                // Checking the box while some priority thread id is already set asks for
                // confirmation first. Yes makes this thread the priority, and No redraws the
                // controls so the box returns to its stored state.
                if (isChecked && !TextUtils.isEmpty(controller.getInterruptPriorityThreadId())) {
                    new AlertDialog.Builder(ConversationDetailInterruptMenuActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.interrupt_priority_setting_label)
                            .setMessage(getText(R.string.interrupt_priority_setting_prompt))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changePriorityThread(true);
                                }

                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setInterruptState();
                                }
                            })
                            .show();
                } else {
                    // Unchecking, or checking when no priority thread exists, applies the change
                    // at once.
                    changePriorityThread(isChecked);
                }
            }
        });

        setInterruptState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back; every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        }

        return true;
    }



    /**
     * Redraws both controls from conv's interrupt tag and the controller's priority id. Without a
     * tag, the priority row is disabled and greyed, and its checkbox keeps whatever checked state
     * it had.
     */
    public void setInterruptState()
    {
        updatingToggle = true;
        TypedValue outValue = new TypedValue();
        if(conv.hasInterruptTag())
        {
            interruptToggle.setChecked(true);

            lanvodexTheme.resolveAttribute(R.attr.settingListItemGray, outValue, true);

            interruptPriorityItem.setClickable(true);
            // Applies the style resolved from the theme attribute above, normal when enabled and
            // disabled-grey otherwise.
            interruptPriorityLabel.setTextAppearance(this, outValue.resourceId);
            interruptPriorityToggle.setEnabled(true);

            if (threadId.equals(controller.getInterruptPriorityThreadId())) {
                interruptPriorityToggle.setChecked(true);
            } else {
                interruptPriorityToggle.setChecked(false);
            }

        } else {
            interruptToggle.setChecked(false);

            lanvodexTheme.resolveAttribute(R.attr.settingListItemGrayDisabled, outValue, true);

            interruptPriorityItem.setClickable(false);
            interruptPriorityLabel.setTextAppearance(this, outValue.resourceId);
            interruptPriorityToggle.setEnabled(false);
        }
        updatingToggle = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so completions that arrive while the screen is
        // stopped are not delivered here.
        MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", true);
    }
    @Override
    public void onStop()
    {
        super.onStop();
        MessageBroker.registerObserverForNativeMessage(this, "mod_flags_complete", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Show the dialog while the server is processing your request
    private void showModifyConversationDialog()
    {
        modifyConversationDialog = new ProgressDialog(this);
        modifyConversationDialog.setMessage(getResources().getString(R.string.please_wait));
        modifyConversationDialog.setIndeterminate(true);
        // The user may dismiss the dialog before the server replies; handleMessage still calls
        // dismiss and redraws.
        modifyConversationDialog.setCancelable(true);
        modifyConversationDialog.show();
    }

    /**
     * Turning interrupts off always proceeds and also clears priority. Turning them on proceeds
     * only when canAddInterruptThread("") allows it; otherwise an alert appears and its OK button
     * flips the switch back.
     */
    private void changeInterruptState(boolean interruptState)
    {
        if(!isFinishing() == true)
        {
            // The analytics event is sent before the request is checked, so it is also sent for an
            // "on" request that is then refused.
            sendMixPanelEvent(interruptState);
            if (!interruptState) {
                showModifyConversationDialog();
                controller.toggleInterruptsForChat(threadId, false, false );
                ConversationDetailMenuActivity.broadcastFeatureIntent(this.threadId, new String[]{"hasInterrupt", "isPriority"}, new boolean[]{false, false});
            } else {
                if (controller.canAddInterruptThread("")) {
                    showModifyConversationDialog();
                    // The thread keeps its priority status only if it already held it. For
                    // example, when the priority id equals this threadId, the call is
                    // toggleInterruptsForChat(threadId, true, true) and the broadcast is {true,
                    // true}.
                    boolean keepPriority = threadId.equals(controller.getInterruptPriorityThreadId());
                    controller.toggleInterruptsForChat(threadId, true, keepPriority);
                    ConversationDetailMenuActivity.broadcastFeatureIntent(this.threadId, new String[]{"hasInterrupt", "isPriority"}, new boolean[]{true, keepPriority});
                } else {
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.alerts_and_states_warning)
                            .setTitle(R.string.interrupt_mode)
                            .setMessage(getResources().getString(R.string.set_interrupt_mode_prompt))
                            .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setInterruptState();
                                }
                            })
                            .show();
                }
            }
        }
    }

    /**
     * Checking an already-priority thread does nothing and shows no dialog. Unchecking keeps
     * interrupts on and clears only the priority flag.
     */
    private void changePriorityThread(boolean isChecked) {
        if (!isFinishing()) {
            if (isChecked) {
                if (!threadId.equals(controller.getInterruptPriorityThreadId())) {
                    showModifyConversationDialog();
                    controller.toggleInterruptsForChat(threadId, true, true);
                    ConversationDetailMenuActivity.broadcastFeatureIntent(this.threadId, new String[]{"hasInterrupt", "isPriority"}, new boolean[]{true, true});
                }
            } else {
                showModifyConversationDialog();
                controller.toggleInterruptsForChat(threadId, true, false);
                ConversationDetailMenuActivity.broadcastFeatureIntent(this.threadId, new String[]{"hasInterrupt", "isPriority"}, new boolean[]{true, false});
            }
        }

    }

    private void updateInterruptStateUI()
    {
        // runOnUiThread runs the redraw at once when already on the UI thread, and otherwise posts
        // it there, because the views may only be touched on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInterruptState();
            }
        });
    }

    private void sendMixPanelEvent(boolean interruptModeEnabled)
    {
        // The flag is stored as the string "true" or "false", not as a JSON boolean.
        JSONObject mixpanelObj = new JSONObject();
        try {
            if(interruptModeEnabled)
                mixpanelObj.put("Interruptmode_On", "true");
            else
                mixpanelObj.put("Interruptmode_On", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/interrupt_mode", mixpanelObj);

        //Sending unique user event.
        SharedPreferences prefs = getSharedPreferences("lanvodex_prefs", MODE_PRIVATE);
        boolean trackInterruptUser = prefs.getBoolean(UNIQUE_INTERRUPT_USER_EVENT,false);
        // One-time event, sent when the stored flag is unset and interrupts are being enabled while
        // the controller reports no interrupt thread yet. The count is read before toggleInterruptsForChat is called for
        // this change. The flag then stays true in lanvodex_prefs.
        if(!trackInterruptUser && interruptModeEnabled && controller.getNumInterruptThreads() == 0)
        {
            try {
                // This adds to the same object sent above, so the new-user event carries both
                // Interruptmode_On and isBusinessUser.
                mixpanelObj.put("isBusinessUser", LanvodexApplication.getInstance().isBusinessUser());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/interrupt_mode/new_user", mixpanelObj);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(UNIQUE_INTERRUPT_USER_EVENT,true);
            editor.apply();
        }
    }

    @Override
    public void handleMessage(String message, Object arg) {
        if(message.equals("mod_flags_complete"))
        {
            // A completion is ignored until this screen has shown a progress dialog.
            if(modifyConversationDialog!=null)
            {
                modifyConversationDialog.dismiss();
                updateInterruptStateUI();
            }
        }
    }
}
