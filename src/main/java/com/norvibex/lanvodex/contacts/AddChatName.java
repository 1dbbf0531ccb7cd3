/*
 * Lets the user name a new chat or rename an existing one, and returns the outcome to the calling
 * activity as a result code plus the chat name and thread id. For a new chat, onCreate prefills
 * the name from team names, recipient first names and the user's own name. It then creates the
 * conversation at once with that name and the broadcast flag. The Done button later renames it to
 * whatever the field holds and, if the switch was turned on, enables admin control. The rename
 * flag, broadcast flag, admin-control choice and thread id are kept across recreation, and a
 * non-empty thread id stops the chat from being created a second time.
 */
package com.norvibex.lanvodex.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BillingUtils;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class AddChatName extends LanvodexActivity {

    /**
     * Result codes passed to setResult: 678 for a created chat, 679 for a failed creation, 680 for
     * a rename.
     */
    public static final int NEW_CHAT_CREATED = 678;
    public static final int NEW_CHAT_FAILED = NEW_CHAT_CREATED + 1;
    public static final int CHAT_RENAMED = NEW_CHAT_FAILED + 1;

    /**
     * Intent extra keys; INTENTKEY_ADDCHAT_TEAMS and INTENTKEY_RENAMECHAT are also reused as keys
     * in the saved-state bundle.
     */
    public static final String INTENTKEY_BROADCAST = "broadcast_chat";
    public static final String INTENTKEY_RECIPIENTS = "recipients";
    public static final String INTENTKEY_TEAMS = "teams";
    public static final String INTENTKEY_ADDCHAT_TEAMS = "addchat_teams";
    public static final String INTENTKEY_RENAMECHAT = "rename_chat";
    public static final String INTENTKEY_CHATNAME = "chat_name";
    private static final String INTENTKEY_ADMIN_CONTROL = "admin_control";

    private List<String> participants; // these are the participants
    private List<String> recipients; //these are the selected recipients
    private List<String> teams;     // this is the selected List of teams
    /**
     * Mirrors the admin-control switch; for a new chat it is applied only when Done is pressed,
     * and it is saved across recreation.
     */
    private boolean isAdminControl = false;
    /**
     * Selects the broadcast flag sent at creation and the broadcast icon in the action bar.
     */
    private boolean isBroadcast = false;

    private Button doneButton;
    /**
     * True when the screen renames the existing chat identified by threadId instead of creating
     * one.
     */
    private boolean renameChat = false;
    /**
     * Starts empty, is replaced by the intent or saved state (null when no thread_id was given),
     * and is set by createNewChat once the conversation exists.
     */
    private String threadId = "";

    static RVLog logger = new RVLog("AddChatName");

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // The theme's own action bar is used only below that platform level; from that level on,
        // onCreate installs the layout's Toolbar instead.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_chat_name);

        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.add_chat_name_title);
        } else {
            // insets compat for the status and gesture bars
            View statusBarScrim = findViewById(R.id.cdl_status_bar_scrim);
            applyStatusBarTopScrim(statusBarScrim);
            View gestureBarScrim = findViewById(R.id.cdl_gesture_bar_scrim);
            applyBottomScrimWithCustomBackground(gestureBarScrim, R.attr.voxerbackgroundColor);
            // explicit toolbar setup
            Toolbar actionBar = findViewById(R.id.toolbar);
            setSupportActionBar(actionBar);

            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                supportActionBar.setDisplayShowTitleEnabled(true);
                supportActionBar.setTitle(R.string.add_chat_name_title);
            }
        }

        TextView adminControlTitle = (TextView) findViewById(R.id.acn_control_title);
        View informationalOverlay = findViewById(R.id.acn_informational_overlay);
        Intent acProfiles = getIntent();
        // The "rename_chat" literal is the same key as INTENTKEY_RENAMECHAT; thread_id is absent
        // for a brand-new chat, which leaves threadId null.
        renameChat = acProfiles.getBooleanExtra("rename_chat", false);
        threadId = acProfiles.getStringExtra("thread_id");
        isBroadcast = acProfiles.getBooleanExtra(INTENTKEY_BROADCAST, false);


        // Name generation is on unless the intent's INTENTKEY_ADDCHAT_TEAMS extra is true; after
        // recreation, the saved bundle's values replace those read from the intent.
        boolean generateChatName = true;
        if (savedInstanceState != null && savedInstanceState.containsKey(INTENTKEY_ADDCHAT_TEAMS)) {
            generateChatName = savedInstanceState.getBoolean(INTENTKEY_ADDCHAT_TEAMS);
            renameChat = savedInstanceState.getBoolean(INTENTKEY_RENAMECHAT);
            isAdminControl = savedInstanceState.getBoolean(INTENTKEY_ADMIN_CONTROL);
            isBroadcast = savedInstanceState.getBoolean(INTENTKEY_BROADCAST);
            threadId = savedInstanceState.getString("thread_id");
        } else if (getIntent().getBooleanExtra(INTENTKEY_ADDCHAT_TEAMS, false)) {
            generateChatName = false;
        }

        // Draws the pro badge at the end of the admin-control title for pro users only; a resource
        // id of 0 means no drawable.
        adminControlTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, (LanvodexApplication.getInstance().getFeatureManager().isLanvodexProUser() ? R.drawable.pro_badge_icon_orange : 0), 0);

        if (isBroadcast) {
            getSupportActionBar().setIcon(R.drawable.broadcast_icon_white);
        }
        // Renaming hides the admin-control controls and prefills the current chat name, and no
        // name is generated; the control layout is INVISIBLE rather than GONE, so its space stays
        // reserved.
        if (renameChat) {
            adminControlTitle.setVisibility(View.GONE);
            findViewById(R.id.acn_control_layout).setVisibility(View.INVISIBLE);
            informationalOverlay.setVisibility(View.GONE);
            EditText titleEditText = (EditText) findViewById(R.id.acn_groupName);
            titleEditText.setText(getIntent().getStringExtra(INTENTKEY_CHATNAME));
            generateChatName = false;
        } else {
            // Without teams, every recipient id goes into participants. With teams, the caller
            // must also supply the teams list, because the name loops and createNewChat read both
            // lists without null checks.
            Bundle extras = getIntent().getExtras();
            if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
                recipients = extras.getStringArrayList(INTENTKEY_RECIPIENTS);
                teams = extras.getStringArrayList(INTENTKEY_TEAMS);
            } else {
                participants = extras.getStringArrayList(INTENTKEY_RECIPIENTS);
            }

        }
        if (generateChatName) {
            ProfilesController profilesController = ProfilesController.getInstance();
            List<String> participantNames = new ArrayList<>();
            if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
                // Teams whose profile cannot be found are skipped, while every recipient
                // contributes its first name.
                for (int i = 0; i < teams.size(); i++) {
                    BasicProfile basicProfile = TeamsController.getInstance().getTeamForTeamId(teams.get(i));
                    if (basicProfile != null) {
                        participantNames.add(basicProfile.getName());
                    }
                }

                for (int i = 0; i < recipients.size(); i++) {
                    participantNames.add(profilesController.getFirstNameForUser(recipients.get(i)));
                }
            } else {
                for (int i = 0; i < participants.size(); i++) {
                    participantNames.add(profilesController.getFirstNameForUser(participants.get(i)));
                }
            }
            // The user's own name always comes last: teams ["Ops"], recipients ["Ana", "Ben"] and
            // own name "Cy" give Ops, Ana, Ben, Cy before joining.
            BasicProfile myProfile = profilesController.getMyProfile();
            if (myProfile != null) {
                participantNames.add(myProfile.getName());
            }
            String joinNames = Utils.join(participantNames, ", ", 3);
            // The joined text is cut to at most 30 characters: a 42-character result keeps its
            // first 30, and a 12-character one is kept whole.
            joinNames = joinNames.substring(0, Math.min(30, joinNames.length()));
            Collections.sort(participantNames);
            EditText titleEditText = (EditText) findViewById(R.id.acn_groupName);
            titleEditText.setText(joinNames);
        }

        doneButton = (Button) findViewById(R.id.acn_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first keeps a double tap from renaming or exiting twice; it is
                // re-enabled only when validation fails, because every other path finishes the
                // activity.
                doneButton.setEnabled(false);
                if (!validateForm()) {
                    doneButton.setEnabled(true);
                    return;
                }
                // the chat already exists at this point, so the entered name is applied in both cases
                String newChatName = renameChat();
                if (renameChat) {
                    exit(CHAT_RENAMED, newChatName);
                } else {
                    // the chat was created in onCreate before the switch could be turned on
                    if (isAdminControl) {
                        ConversationController.getInstance().setAdminControl(threadId, true);
                    }
                    exit(NEW_CHAT_CREATED, newChatName);
                }
            }
        });
        SwitchCompat adminControlSwitch = findViewById(R.id.acn_control_switch);
        // Restores the saved choice so a recreated screen shows the same switch state.
        adminControlSwitch.setChecked(isAdminControl);
        if (LanvodexApplication.getInstance().getFeatureManager().isAdminControlChatAvailable()) {

            informationalOverlay.setVisibility(View.GONE);
            // Only the field changes here; the choice reaches the conversation through
            // setAdminControl when Done is pressed.
            adminControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    isAdminControl = b;
                }
            });

        } else {
            // Without the feature, the overlay covers the disabled switch, and a tap on it opens
            // the admin-control purchase flow.
            informationalOverlay.setVisibility(View.VISIBLE);
            informationalOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BillingUtils.navigateToPurchaseAdminControl(AddChatName.this, "chat_create");
                }
            });
            adminControlSwitch.setEnabled(false);
        }

        // A thread id from the intent or saved state means the chat already exists, so recreation
        // does not create a second one; TextUtils.isEmpty also covers the null left when no
        // thread_id extra was given.
        if (!renameChat && TextUtils.isEmpty(threadId)) {
            createNewChat();
        }
    }

    private boolean validateForm() {
        EditText nameText = (EditText) findViewById(R.id.acn_groupName);
        // Names that are empty after trimming, such as "   ", show the validation dialog and
        // return false; the trim is only for this check, so the saved name keeps its surrounding
        // spaces.
        if (nameText.getText().toString().trim().length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.create();
            builder.setMessage(getString(R.string.add_chat_validation_message));
            builder.show();
            return false;
        }

        return true;
    }

    private void createNewChat() {
        // Uses whatever the field holds during onCreate, which is the generated name, or empty
        // text when generation was off.
        String name = ((EditText) findViewById(R.id.acn_groupName)).getText().toString();
        Set<String> recipientSet;
        Set<String> teamSet = null;
        if (LanvodexApplication.getInstance().getFeatureManager().isTeamsAvailable()) {
            // Copying into sets drops duplicate ids; teamSet stays null when teams are
            // unavailable.
            recipientSet = new HashSet<>(recipients);
            teamSet = new HashSet<>(teams);
        } else {
            recipientSet = new HashSet<>(participants);
        }
        try {
            // conversation flags: 1 = admin control, 2 = broadcast
            int flags = 0;
            // Example: a broadcast without admin control gives flags 2, and with both set it gives
            // 3.
            flags = isAdminControl ? flags | 1 : flags;
            flags = isBroadcast ? flags | 2 : flags;
            threadId = ConversationController.getInstance().createConversation(name, recipientSet, teamSet, flags).getThreadId();
            JSONObject props = new JSONObject();
            props.put("state", isAdminControl ? "on" : "off");
            props.put("from", "chat_create");
            LanvodexApplication.getInstance().trackMixPanelEvent("/admin_control", props);
            // Example: 2 recipients plus 1 team count as 3 and report "group", a single recipient
            // with no teams reports "hotline", and broadcast overrides both.
            int recipientCount = recipientSet.size() + (teamSet != null ? teamSet.size() : 0);
            JSONObject startChatProps = new JSONObject();
            startChatProps.put("type", isBroadcast ? "broadcast" : (recipientCount > 1 ? "group" : "hotline"));
            startChatProps.put("from", "contacts");
            startChatProps.put("count", recipientCount);
            LanvodexApplication.getInstance().trackMixPanelEvent("/startchat", Utils.addUserTypeToFirebaseEvents(startChatProps));
        } catch (Exception e) {
            setResult(NEW_CHAT_FAILED);
            String text = getResources().getString(R.string.chat_create_failure);
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }
    }

    /**
     * The caller reads the name under "data_string" and the thread id under "thread_id".
     */
    private void exit(int resultCode, String newChatName) {
        Intent rv = new Intent();
        rv.putExtra("data_string", newChatName);
        rv.putExtra("thread_id", threadId);
        setResult(resultCode, rv);
        finish();
    }

    private String renameChat() {
        EditText nameText = (EditText) findViewById(R.id.acn_groupName);
        final String chatName = nameText.getText().toString();
        // chatName is captured as final, so the background task renames to the text read now even
        // if the field changes later.
        Runnable backgroundTask = new Runnable() {
            public void run() {

                ConversationController.getInstance().renameConversationSubject(threadId, chatName);
            }
        };
        // The rename is queued, not awaited, so the returned name can reach the caller before the
        // conversation is actually renamed.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(backgroundTask);
        return chatName;
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The rename and teams flags are saved from the intent, not from the fields; admin
        // control, broadcast and the thread id come from the current fields.
        outBundle.putBoolean(INTENTKEY_ADDCHAT_TEAMS, getIntent().getBooleanExtra(INTENTKEY_ADDCHAT_TEAMS, false));
        outBundle.putBoolean(INTENTKEY_RENAMECHAT, getIntent().getBooleanExtra(INTENTKEY_RENAMECHAT, false));
        outBundle.putBoolean(INTENTKEY_ADMIN_CONTROL, isAdminControl);
        outBundle.putBoolean(INTENTKEY_BROADCAST, isBroadcast);
        outBundle.putString("thread_id", threadId);
    }
}
