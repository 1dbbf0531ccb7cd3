/*
 * Runs the settings screen. onCreate loads the cached preferences, wires each row to another
 * settings screen or a dialog, and sets the labels for translation language and AI summary type.
 * The AI summary type is a single boolean in PreferencesCache: it is read once for the label, read
 * again to preselect the dialog, and written back when a choice is made. The translation label is
 * refreshed on every resume so a change made in the language screen shows on return. The toolbar
 * comes from the theme or from the layout, depending on a version check.
 */
package com.norvibex.lanvodex.Settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.Widget.LanvodexWidgetConfigurationActivity;

public class PreferencesActivity extends LanvodexActivity {

    private final RVLog logger = new RVLog("PreferencesActivity");
    /**
     * Null until onCreate assigns it. Both AI summary methods read it, so they must not run before
     * that point.
     */
    private PreferencesCache prefs;
    /**
     * True means option 2 is chosen. False or a missing entry means option 1.
     */
    public static final String PREF_KEY_AI_SUMMARY_IS_OPTION_2 = "ai_summary_is_option_2";

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // Must match the branch at the end of onCreate. When this returns true, setupActionBar
        // uses the theme's bar. Otherwise the layout's toolbar becomes the support action bar.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        prefs = LanvodexApplication.getInstance().getPreferences();
        // Loads the category and subcategory that showAiSummaryOptionsDialog writes back after a
        // change. This happens before any readBoolean below.
        prefs.readCategory("cat_settings", "sub_cat_notifications");

        findViewById(R.id.st_easyTalkLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesActivity.this.startSettingsActivity(LanvodexWidgetConfigurationActivity.class, null);
            }
        });

        findViewById(R.id.st_voxButtonPositionLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferencesActivity.this.handleVoxPositionChange();
            }
        });

        findViewById(R.id.st_themesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesActivity.this.startSettingsActivity(Themes.class, null);
            }
        });

        findViewById(R.id.st_mark_all_messages_as_heard_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesActivity.this.handleMarkAll();
            }
        });

        findViewById(R.id.translation_language_layout).setOnClickListener(v
                -> startSettingsActivity(TranslateLanguageSelectionActivity.class, null));
        // Sets the label on first creation. onResume calls this again, so on first start it runs
        // twice.
        setTranslationLanguage();

        View aiSummaryLayout = findViewById(R.id.ai_summary_type_layout);
        TextView aiSummarySelectedText = findViewById(R.id.ai_summary_type_selected);

        // Must come after prefs is assigned above.
        loadAndSetAiSummaryPreference(aiSummarySelectedText);

        aiSummaryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAiSummaryOptionsDialog(aiSummarySelectedText);
            }
        });

        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.preferences);
        } else {
            // On newer versions the theme has no action bar. The layout's scrim views get
            // backgrounds and the layout toolbar is installed as the action bar.
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(findViewById(R.id.ma_left_scrim), findViewById(R.id.ma_right_scrim), R.attr.appBackgroundColor);
            setSupportActionBar(findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.preferences);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a language chosen in TranslateLanguageSelectionActivity after returning to this
        // screen.
        setTranslationLanguage();
    }

    private void setTranslationLanguage() {
        ((AppCompatTextView) findViewById(R.id.translation_language_selected)).setText(Utils.getTranslationLanguage(this));
    }

    /**
     * When event is null no tracking call is made. Every shown caller passes null, so only the
     * activity is started.
     */
    private void startSettingsActivity(Class<? extends Activity> clazz, String event) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
        if (event != null) {
            LanvodexApplication.getInstance().trackMixPanelEvent(event, null);
        }
    }

    private void handleVoxPositionChange() {
        VoxPositionDialogFragment dialogFragment = new VoxPositionDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "vox_position_dialog");
    }

    private void handleMarkAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_you_sure_confirmation_title);
        int count = ConversationController.getInstance().getUnReadChatCount("");

        // With no unread chats, count is zero and no dialog is built, so the tap does nothing.
        // With count 3, quantity 3 picks the plural form and also fills the message's number.
        if (count > 0) {
            String msg = getResources().getQuantityString(R.plurals.mark_all_msgs_account_heard_confirm, count, count);
            builder.setMessage(msg);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marking runs on the background executor. The dialog is dismissed right away
                    // without waiting for the marking to finish.
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                        @Override
                        public void run() {
                            // Only these four content types are marked as read.
                            MessageHeader.CONTENT_TYPES[] newType = {MessageHeader.CONTENT_TYPES.TEXT, MessageHeader.CONTENT_TYPES.IMAGE, MessageHeader.CONTENT_TYPES.AUDIO, MessageHeader.CONTENT_TYPES.VIDEO};
                            ConversationController.getInstance().markAllMessagesAsReadByContentType(newType);
                        }
                    });
                    // Skips the dismiss while the activity is finishing. The negative button uses
                    // the same check.
                    if (!(PreferencesActivity.this.isFinishing())) {
                        dialog.dismiss();
                    }
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!(PreferencesActivity.this.isFinishing())) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }

    private void loadAndSetAiSummaryPreference(TextView selectedTextView) {
        // Defaults to false, so a key that was never written shows option 1.
        boolean isOption2Selected = prefs.readBoolean (PREF_KEY_AI_SUMMARY_IS_OPTION_2, false);
        if (isOption2Selected) {
            selectedTextView.setText(R.string.settings_preference_ai_summary_type_option_2);
        } else {
            selectedTextView.setText(R.string.settings_preference_ai_summary_type_option_1); // Default to option 1
        }
    }

    private void showAiSummaryOptionsDialog(TextView textViewToUpdate) {
        final CharSequence[] items = {
                getString(R.string.settings_preference_ai_summary_type_option_1),
                getString(R.string.settings_preference_ai_summary_type_option_2)
        };

        // Maps the stored boolean to the checked index: true gives 1 and false gives 0. This
        // matches the order of items.
        int currentStoredSelection = prefs.readBoolean(PREF_KEY_AI_SUMMARY_IS_OPTION_2, false) ? 1 : 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings_preference_ai_summary_type);
        builder.setSingleChoiceItems(items, currentStoredSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing index 1 stores true. Choosing index 0 stores false.
                boolean selectedAsOption2 = (which == 1);
                prefs.writeBoolean(PREF_KEY_AI_SUMMARY_IS_OPTION_2, selectedAsOption2);
                // Saves the category so the new value is there for readCategory on the next
                // onCreate.
                prefs.write("cat_settings", "sub_cat_notifications");
                // items holds the same strings that loadAndSetAiSummaryPreference uses. The label
                // now matches what the next load will show.
                textViewToUpdate.setText(items[which]);
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
