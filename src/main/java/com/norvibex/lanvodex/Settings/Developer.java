/*
 * Builds a developer settings screen in which each row is wired in onCreate to a diagnostic
 * action. The actions open debug activities, toggle values in the shared PreferencesCache, clear
 * caches, drive session, network, prefetch and timeline test paths, or deliberately crash the
 * process. Fixed JSON payloads feed the image prefetch and account-deletion tests, the image ones
 * through messageHeaderFromArgs. Two static dialog callbacks share static fields, so a session
 * event has to be picked before a state for the pair to reach SessionManager. Camera capture keeps
 * photoFile across recreation through onSaveInstanceState and hands it to TestMigrationAsyncTask
 * in onActivityResult, and onStop cancels that task.
 */
package com.norvibex.lanvodex.Settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvibex.lanvodex.Analytics.LanvodexMethodProfiler;
import com.norvibex.lanvodex.DB.MigrationUtils;
import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.DB.TestMigrationAsyncTask;
import com.norvibex.lanvodex.Debug.AudioMessageRetriever;
import com.norvibex.lanvodex.Debug.BasicUnitTestClass;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Network.ImageDownloadManager;
import com.norvibex.lanvodex.Network.RVNetClient;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.timelineAckManager.DaggerTimelineAckComponent;
import com.norvibex.lanvodex.Network.timelineAckManager.TimelineAckInterface;
import com.norvibex.lanvodex.Network.timelineAckManager.TimelineAckModule;
import com.norvibex.lanvodex.Network.timelineAckManager.Variant;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Profile.YourProfileActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StorageControl.STORAGE_TYPES;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.Debug;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.UnitTestableUtils;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.LanvodexSignal.LanvodexSignalConstants;
import com.norvibex.lanvodex.contacts.ContactJobResult;
import com.norvibex.lanvodex.contacts.ContactsHandlerInterface;
import com.norvibex.lanvodex.contacts.FriendsAndContactsList;
import com.norvibex.lanvodex.contacts.MatchedContactsList;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.login.WhatsNew;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the items callback for the network code dialog, so picks from that list
 * arrive in onSelection and go on to setNetworkCode.
 */
public class Developer extends LanvodexActivity implements MaterialDialog.ListCallback {

    private static final RVLog logger = new RVLog("Developer");
    /**
     * A whole put_message envelope, including the fields outside args, handed as a string to
     * SessionManager.testIncomingMessageWhenUserDeletesAccount when the delete-user test row is
     * tapped.
     */
    private static final String test_delete_user_1 = "{\"op\":\"put_message\",\"seqno\":12,\"args\":{\"content_type\":\"text\",\"sub_content_type\":\"remove_participant\",\"message_id\":\"1690983565809_209512639\",\"thread_id\":\"1669239568162_5804697552_cae8c001\",\"from\":\"dave.test_.lanvodex.1000000000004.00000004\",\"subject\":\"Bob, Carol, Dave\",\"to\":[\"alice.examp.lanvodex.1000000000001.00000001\",\"bob.sampl.lanvodex.1000000000002.00000002\",\"carol.sampl.lanvodex.1000000000003.00000003\",\"dave.test_.lanvodex.1000000000004.00000004\"],\"alt_text\":\"Dave Test left the chat.\",\"body\":\"Dave Test left the chat.\",\"notification_type\":\"silent\",\"consumed\":true,\"create_time\":1.690983565809E9,\"normalized_create_time\":1.690983565809E9,\"posted_time\":1.690983565811E9,\"system_generated\":\"hs injected\",\"received_by_routers\":[\"router-91.example\",\"router-1.example\"],\"client_address\":\"192.168.0.102\",\"silent\":true,\"user_ids\":[\"dave.test_.lanvodex.1000000000004.00000004\"]},\"now\":1690983565814}";
    /**
     * The image payloads are read only through messageHeaderFromArgs, which keeps just the "args"
     * object. Only fields under "args" reach MessageHeader; the envelope fields are ignored.
     */
    private static final String test_image_update_1 = "{\"op\":\"put_message\",\"seqno\":2,\"args\":{\"message_id\":\"profile_picture_erin.sampl.lanvodex.1000000000005.00000005\",\"thread_id\":\"HL_alice.examp.lanvodex.1000000000001.00000001_bob.sampl.lanvodex.1000000000002.00000002\",\"from\":\"alice.examp.lanvodex.1000000000001.00000001\",\"create_time\":\"1689760519.47\",\"content_type\":\"image\",\"sub_content_type\":\"image\",\"content_json\":{\"dimensions\":{\"w\":3000,\"h\":4000},\"fmt\":\"jpg\",\"location\":\"https://www.googleapis.com:443/storage/v1/b/example_media/o/1689760518469_2814732138_11ffd94f_v1.jpg?alt=media\"},\"ip\":\"203.0.113.10\",\"normalized_create_time\":1.689760519516E9,\"lang\":\"en\",\"locale\":\"en_IN\",\"received_by_routers\":[\"router-39.example\",\"router-1.example\"],\"client_address\":\"203.0.113.10\",\"system_name\":\"Android\",\"client_version\":\"4.0.19.22655\",\"client_name\":\"lanvodex\",\"model\":\"M2007J17I\",\"sender_name\":\"Alice Example\",\"posted_time\":1.689760519527E9,\"silent\":false,\"to\":[\"alice.examp.lanvodex.1000000000001.00000001\",\"bob.sampl.lanvodex.1000000000002.00000002\"]},\"now\":1689760520791}";
    /**
     * Second image payload; every prefetch case that queues two messages passes this one after
     * test_image_update_1, so the order of the calls is fixed.
     */
    private static final String test_image_update_2 = "{\"op\":\"put_message\",\"seqno\":4,\"args\":{\"message_id\":\"1689760981893_392550288_11ffd94f_v1.jpg\",\"thread_id\":\"HL_alice.examp.lanvodex.1000000000001.00000001_bob.sampl.lanvodex.1000000000002.00000002\",\"from\":\"alice.examp.lanvodex.1000000000001.00000001\",\"create_time\":\"1689760983.527\",\"content_type\":\"image\",\"sub_content_type\":\"image\",\"content_json\":{\"dimensions\":{\"w\":3496,\"h\":4656},\"fmt\":\"jpg\",\"location\":\"https://www.googleapis.com:443/storage/v1/b/example_media/o/1689760981893_392550288_11ffd94f_v1.jpg?alt=media\"},\"ip\":\"203.0.113.10\",\"normalized_create_time\":1.689760983576E9,\"lang\":\"en\",\"locale\":\"en_IN\",\"received_by_routers\":[\"router-39.example\",\"router-1.example\"],\"client_address\":\"203.0.113.10\",\"system_name\":\"Android\",\"client_version\":\"4.0.19.22655\",\"client_name\":\"lanvodex\",\"model\":\"M2007J17I\",\"sender_name\":\"Alice Example\",\"posted_time\":1.689760983586E9,\"silent\":false,\"to\":[\"alice.examp.lanvodex.1000000000001.00000001\",\"bob.sampl.lanvodex.1000000000002.00000002\"]},\"now\":1689760984588}";
    private static final String test_image_update_3 = "{\"op\":\"put_message\",\"seqno\":5,\"args\":{\"message_id\":\"1689762995019_4260228756_11ffd94f_v1.jpg\",\"thread_id\":\"HL_alice.examp.lanvodex.1000000000001.00000001_bob.sampl.lanvodex.1000000000002.00000002\",\"from\":\"alice.examp.lanvodex.1000000000001.00000001\",\"create_time\":\"1689762996.374\",\"content_type\":\"image\",\"sub_content_type\":\"image\",\"content_json\":{\"dimensions\":{\"w\":3496,\"h\":4656},\"fmt\":\"jpg\",\"location\":\"https://www.googleapis.com:443/storage/v1/b/example_media/o/1689762995019_4260228756_11ffd94f_v1.jpg?alt=media\"},\"ip\":\"203.0.113.10\",\"normalized_create_time\":1.6897629964240003E9,\"lang\":\"en\",\"locale\":\"en_IN\",\"received_by_routers\":[\"router-39.example\",\"router-1.example\"],\"client_address\":\"203.0.113.10\",\"system_name\":\"Android\",\"client_version\":\"4.0.19.22655\",\"client_name\":\"lanvodex\",\"model\":\"M2007J17I\",\"sender_name\":\"Alice Example\",\"posted_time\":1.689762996433E9,\"silent\":false,\"to\":[\"alice.examp.lanvodex.1000000000001.00000001\",\"bob.sampl.lanvodex.1000000000002.00000002\"]},\"now\":1689762997293}";
    /**
     * Checked in onActivityResult so that only the camera result started by captureImage goes on
     * to start a migration task; results with other codes reach only the superclass.
     */
    private static final int CAMERA_REQUEST_CODE = 133;

    /**
     * Read once when the activity object is constructed; every use below checks it for null and
     * falls back to the same default that the read would use.
     */
    private final PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
    /**
     * Holds only the most recently started task, so onStop can cancel it; starting another task
     * overwrites the reference, and an earlier task is then no longer reachable from here.
     */
    private TestMigrationAsyncTask testMigrationAsyncTask = null;
    /**
     * Target file for the camera capture or the failed-job test; captureImage and testFailedJobs
     * set it, and onCreate rebuilds it from the photo_file key after the activity is recreated.
     */
    private File photoFile = null;
    /**
     * Static, so it holds no reference to the activity and shows its toasts through the dialog's
     * context. The item position picks one of six fixed ImageDownloadManager call sequences; for
     * example, position 3 pauses, queues only the first image and shuts down.
     */
    private static MaterialDialog.ListCallback imageLoaderApiCombinationCallback = (dialog, itemView, which, text) -> {
        String selectedText = text.toString();
        Toast.makeText(dialog.getContext(), "Option Selected " + selectedText + " position=" + which, Toast.LENGTH_LONG).show();
        ImageDownloadManager instance = ImageDownloadManager.Companion.getInstance();
        // Without a downloader instance the callback returns after the first toast, before any
        // case runs, so even the invalid-position message is not shown.
        if (instance == null) {
            return;
        }

        // Prefetch is switched on before every case so that each sequence starts from the same
        // stored state; case 2 is the only one that turns it off again.
        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
        if (preferences != null) {
            preferences.writeBoolean("prefetch_enabled", true);
        }

        switch (which) {
            case 0: {
                try {
                    // Case 0 queues both messages while paused and then resumes. Unlike the other
                    // cases it shows no success toast, so only a failure is reported.
                    instance.pausePrefetching();
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_1));
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_2));
                    instance.resumePrefetch();
                } catch (Exception e) {
                    Toast.makeText(dialog.getContext(), "Operation failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 1: {
                try {
                    instance.pausePrefetching();
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_1));
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_2));
                    // Same calls as case 0, with preloadForPrefetch added after queuing and before
                    // resuming, so this is the one position that exercises preloading.
                    instance.preloadForPrefetch();
                    instance.resumePrefetch();
                    Toast.makeText(dialog.getContext(), "Operation succeeded", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(dialog.getContext(), "Operation failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 2: {
                try {
                    // Prefetch is disabled before queuing so that prefetchMessage runs with the
                    // setting off. The value stays false after the case, so the prefetch checkbox
                    // no longer matches it until the screen is rebuilt.
                    if (preferences != null) {
                        preferences.writeBoolean("prefetch_enabled", false);
                    }

                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_1));
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_2));
                    Toast.makeText(dialog.getContext(), "Operation succeeded", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(dialog.getContext(), "Operation failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 3: {
                try {
                    // Queues only the first image, and does so while paused, then shuts the
                    // manager down without resuming.
                    instance.pausePrefetching();
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_1));
                    instance.shutdown();
                    Toast.makeText(dialog.getContext(), "Operation succeeded", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(dialog.getContext(), "Operation failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 4: {
                try {
                    // Queues both images without pausing and then shuts the manager down, the
                    // unpaused counterpart of case 3.
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_1));
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_2));
                    instance.shutdown();
                    Toast.makeText(dialog.getContext(), "Operation succeeded", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(dialog.getContext(), "Operation failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 5: {
                try {
                    // Plain queuing of both images with no pause, preload, resume or shutdown; the
                    // baseline for comparing the other cases.
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_1));
                    instance.prefetchMessage(Developer.messageHeaderFromArgs(Developer.test_image_update_2));
                    Toast.makeText(dialog.getContext(), "Operation succeeded", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(dialog.getContext(), "Operation failed " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            break;
            // Reached for any position above 5, which happens when the
            // image_downloader_api_combinations array holds more items than there are cases here.
            default: {
                Toast.makeText(dialog.getContext(), "Invalid Operation", Toast.LENGTH_LONG).show();
            }

        }

    };
    /**
     * The last values parsed from the two session dialogs, where -1 means not yet chosen or not
     * parsable. They are static, so they outlive this activity instance and a pick from an earlier
     * visit still counts.
     */
    private static int sessionStateEventValue = -1;
    private static int sessionStateValue = -1;
    /**
     * Only records the chosen event. Nothing is sent until a state is picked later through
     * sessionStateCallback.
     */
    private static MaterialDialog.ListCallback sessionStateEventCallback = new MaterialDialog.ListCallback() {
        @Override
        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            String selectedState = text.toString();
            sessionStateEventValue = getValue(selectedState);
        }
    };


    /**
     * Receives picks from the dialog built in testNetworkCodes, which passes this activity as its
     * items callback; the item text goes to setNetworkCode.
     */
    @Override
    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        String selectedNetworkCode = text.toString();
        setNetworkCode(selectedNetworkCode);
    }

    /**
     * Records the state and, once an event and a state have both parsed to something other than
     * -1, asks SessionManager to test that pair. If the state is picked first, nothing is sent
     * until an event is chosen and a state is picked again.
     */
    private static MaterialDialog.ListCallback sessionStateCallback = new MaterialDialog.ListCallback() {
        @Override
        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            String selectedState = text.toString();
            sessionStateValue = getValue(selectedState);
            if (sessionStateEventValue != -1 && sessionStateValue != -1) {
                SessionManager.getInstance().testSessionStateForGivenEvent(sessionStateEventValue, sessionStateValue);

            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restoring photoFile here lets onActivityResult pass the captured file to the migration
        // task even if the activity was destroyed and recreated while the camera was in front.
        if (bundle != null && bundle.getString("photo_file") != null) {
            photoFile = new File(bundle.getString("photo_file"));
        }
        setContentView(R.layout.settings_developers);
        setupActionBar(R.string.developers);

        // Applies the system bar insets and the gesture insets to the scroll view, but only when
        // the layout contains one.
        View scrollview = findViewById(R.id.st_scrollView);
        if (scrollview != null) {
            insertSystemBarInsets(scrollview);
            addPaddingForSystemGestureInsets(scrollview);
        }

        TextView st_appStatsRelativeLayout = (TextView) findViewById(R.id.st_cpuMonitor);

        st_appStatsRelativeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Developer.this, CPUTrackingActivity.class);
                startActivity( intent );
            }
        });

        if (prefs != null) {
            prefs.readCategory("cat_settings", "sub_cat_developer");
        }

        //***************************************
        // Auto Play Option
        //***************************************
        final CheckBox autoPlayReview = (CheckBox) findViewById(R.id.st_autoPlayReviewCheckBox);
        // Defaults to on when the key is unset or prefs is null, so a fresh install shows the box
        // checked.
        autoPlayReview.setChecked(prefs != null ? prefs.readBoolean("auto_play_review", true) : true);
        autoPlayReview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (prefs != null) {
                    prefs.writeBoolean("auto_play_review", isChecked);
                }
            }
        });
        // Tapping anywhere on the row flips the checkbox, which fires the change listener above,
        // so the preference is written in one place whichever way the user toggles it.
        RelativeLayout autoPlayReviewRelativeLayout = (RelativeLayout) findViewById(R.id.st_autoPlayReviewRelativeLayout);
        autoPlayReviewRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoPlayReview.setChecked(!autoPlayReview.isChecked());

            }
        });

        //***************************************
        // friends
        //***************************************
        RelativeLayout ttfRelativeLayout = (RelativeLayout) findViewById(R.id.st_ttfRelativeLayout);
        ttfRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Developer.this, FriendsAndContactsList.class);
                startActivity(intent);
            }
        });

        //***************************************
        // Matched contacts
        //***************************************
        RelativeLayout matched_contacts_RelativeLayout = (RelativeLayout) findViewById(R.id.st_matched_contacts_RelativeLayout);
        matched_contacts_RelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Developer.this, MatchedContactsList.class);
                startActivity( intent );
            }
        });

        //***************************************
        // Your Profile
        //***************************************
        RelativeLayout yourProfileRelativeLayout = (RelativeLayout) findViewById(R.id.st_yourProfileRelativeLayout);
        yourProfileRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Developer.this, YourProfileActivity.class);
                startActivity(intent);
            }
        });

        //***************************************
        // What's New?
        //***************************************
        RelativeLayout wn = (RelativeLayout) findViewById(R.id.st_wnRelativeLayout);
        wn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Developer.this, WhatsNew.class);
                startActivity(intent);
            }
        });

        //***************************************
        // Dropbox Testing
        //***************************************
        RelativeLayout dts = (RelativeLayout) findViewById(R.id.insert_DropboxTest);
        dts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Developer.this, BasicUnitTestClass.class);
                startActivity(intent);
            }
        });

        //***************************************
        // Prefetch Enabled Option
        //***************************************
        final CheckBox prefetchEnabled = (CheckBox) findViewById(R.id.st_prefetchEnabledCheckBox);
        // Uses the prefetch_enabled key, which the image downloader dialog also writes; a change
        // made there shows here only after the screen is rebuilt.
        prefetchEnabled.setChecked(prefs != null ? prefs.readBoolean("prefetch_enabled", true) : true);
        prefetchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (prefs != null) {
                    prefs.writeBoolean("prefetch_enabled", isChecked);
                }
            }
        });
        RelativeLayout prefetchEnabledRelativeLayout = (RelativeLayout) findViewById(R.id.st_prefetchEnabledRelativeLayout);
        prefetchEnabledRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefetchEnabled.setChecked(!prefetchEnabled.isChecked());

            }
        });

        //***************************************
        // Voice Over Enabled Options
        //***************************************
        final CheckBox voiceOverEnabled = (CheckBox) findViewById(R.id.st_voiceOverEnabledCheckBox);
        // Unlike the other two toggles, this one defaults to off when text_to_speech is unset or
        // prefs is null.
        voiceOverEnabled.setChecked(prefs != null ? prefs.readBoolean("text_to_speech", false) : false);
        voiceOverEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (prefs != null) {
                    prefs.writeBoolean("text_to_speech", isChecked);
                }
            }
        });
        RelativeLayout voiceOverEnabledRelativeLayout = (RelativeLayout) findViewById(R.id.st_voiceOverEnabledRelativeLayout);
        voiceOverEnabledRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voiceOverEnabled.setChecked(!voiceOverEnabled.isChecked());

            }
        });

        //***************************************
        // Flush Image Files
        //***************************************
        RelativeLayout imageRelativeLayout = (RelativeLayout) findViewById(R.id.st_imageRelativeLayout);
        imageRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    StorageManager instance = StorageManager.getInstance();
                    Bundle args = new Bundle();
                    // These two arguments are passed with the image data type to cleanupCache; the
                    // audio row below sends the same pair with the audio type.
                    args.putInt("remove_from", 3003);
                    args.putLong("timestamp", 0L);
                    instance.cleanupCache(STORAGE_TYPES.DATA_TYPE_IMAGE, args);
                    // Shown only when cleanupCache returns without throwing; any exception is
                    // caught silently, so a failure shows no toast at all.
                    Toast.makeText(Developer.this, "Image cache cleared", Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }
            }
        });

        //***************************************
        // Flush Audio Files
        //***************************************
        RelativeLayout audioRelativeLayout = (RelativeLayout) findViewById(R.id.st_audioRelativeLayout);
        audioRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ContentValues values = new ContentValues();
                    // Sets download_status to 0 on every row of the messages table, since the
                    // where clause and its arguments are null, before the audio cache is cleaned.
                    values.put("download_status", 0);
                    RVDB.getInstance().updateTable("messages", values, null, null);
                    StorageManager instance = StorageManager.getInstance();
                    Bundle args = new Bundle();
                    args.putInt("remove_from", 3003);
                    args.putLong("timestamp", 0L);
                    instance.cleanupCache(STORAGE_TYPES.DATA_TYPE_AUDIO, args);
                    Toast.makeText(Developer.this, "Audio cache cleared", Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }
            }
        });

        //***************************************
        // Invalidate Session
        //***************************************
        RelativeLayout invalidateSessionLayout = (RelativeLayout) findViewById(R.id.st_invalidateSessionLayout);
        invalidateSessionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a stop_session request with an empty Rv_session_key query argument and
                // 5000 ms socket and connection timeouts, then hands it to SessionManager.
                SessionManagerRequest req = new SessionManagerRequest();
                try {
                    req.addQueryArg("Rv_session_key", "");
                    req.setEndpoint("stop_session");
                    req.setSocketTimeout(5000);
                    req.setConnectionTimeout(5000);
                    SessionManager.getInstance().request(req);
                } catch (Exception e) {
                    int level = Debug.SessionManager.logLevel;
                }
                // Shown whether or not building or sending the request threw, so the toast does
                // not confirm that the session actually stopped.
                Toast.makeText(Developer.this, "Session Invalidated", Toast.LENGTH_LONG).show();
            }
        });

        //***************************************
        // Set Updates Timeout Preference
        //***************************************
        final EditText updatesTimeout = (EditText) findViewById(R.id.st_updatesTimeoutEditText);
        // Falls back to 120000 when the key is unset or prefs is null, and shows that value as
        // text in the field.
        int initialValue = prefs != null ? prefs.readInt("updates_bg_ttl", 120000) : 120000;
        updatesTimeout.setInputType(InputType.TYPE_CLASS_TEXT);
        updatesTimeout.setText(Integer.toString(initialValue));
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(updatesTimeout.getWindowToken(), 0);

        updatesTimeout.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only on the soft keyboard's Next or Done actions; a hardware key arrives
                // with a non-null event and is left to default handling by returning false.
                if ((event != null) || (!((actionId == EditorInfo.IME_ACTION_NEXT) || (actionId == EditorInfo.IME_ACTION_DONE)))) {
                    return false;
                }
                try {
                    // Text that does not parse leaves both the stored preference and
                    // SessionManager's value unchanged, yet the keyboard is still hidden and the
                    // action is consumed.
                    int val = Integer.parseInt(updatesTimeout.getText().toString());
                    if (prefs != null) {
                        prefs.writeInt("updates_bg_ttl", val);
                    }
                    // Applies the new value to SessionManager right away, in addition to storing
                    // it, so it takes effect without a restart.
                    SessionManager.getInstance().setUpdatesChannelTTLBg(val);
                } catch (NumberFormatException e) { }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(updatesTimeout.getWindowToken(), 0);

                return true;
            }
        });

        //***************************************
        // Crash The App
        //***************************************
        RelativeLayout crashAppLayout = (RelativeLayout) findViewById(R.id.st_crashAppLayout);
        crashAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String userId = SessionManager.getInstance().getUserId();
                // ClassCircularityError is an Error, not an Exception, so catch (Exception) blocks
                // do not stop it. Thrown from a click handler, it ends the process. crashLanvodex
                // does the same with a RuntimeException.
                throw new ClassCircularityError("Intentional crash from : " + userId + " @ : " + new Date(System.currentTimeMillis()));
            }
        });

        //***************************************
        // App LOGS
        //***************************************
        RelativeLayout logLayout = (RelativeLayout) findViewById(R.id.st_logLayout);
        logLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Developer.this, LogCapturer.class);
                startActivity( intent );
            }
        });

        //***************************************
        // App TIMERS
        //***************************************
        RelativeLayout tiemrsLayout = (RelativeLayout) findViewById(R.id.st_dumpTimers);
        tiemrsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dumps the profiler's recorded events; the clear row below calls clearEventsMap
                // on the same singleton, so dumping after clearing shows only events recorded
                // since then.
                LanvodexMethodProfiler.getInstance().dumpEvents();
            }
        });

        RelativeLayout clearTimerLayout = (RelativeLayout) findViewById(R.id.st_clearTimers);
        clearTimerLayout.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        LanvodexMethodProfiler timer = LanvodexMethodProfiler.getInstance();
                        timer.clearEventsMap();
                    }
                });

        //***************************************
        // App AudioMessageRetriever
        //***************************************
        View audioLayout = findViewById(R.id.get_AudioMessage);
        audioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Developer.this, AudioMessageRetriever.class);
                startActivity( intent );
            }
        });

        //***************************************
        // Data Retrieving
        //***************************************
        RelativeLayout dataLayout = (RelativeLayout) findViewById(R.id.st_dataLayout);
        dataLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(Developer.this, DataRetTesting.class);
                startActivity( intent );
            }
        });

        //***************************************
        // Show Router
        //***************************************
        TextView detailText = (TextView) findViewById(R.id.st_routerDetail);
        // Shows the last secure login host name stored in preferences, or an empty string when it
        // is missing or prefs is null.
        detailText.setText(prefs != null ? prefs.read("last_secure_login_host_name", "") : "");

        // Both helpers only attach click handlers; nothing is uploaded or acknowledged until their
        // rows are tapped.
        addUploadAddressBookTest();
        addForcefullyAckTimelineTest();
        //***************************************
        // Set Server Configs Detail
        //***************************************
        TextView serverConfigsDetail = (TextView) findViewById(R.id.st_serverNuxConfigDetail);
        // Shows the variation_key of the NUX server config, or none when that option is absent.
        String serverNuxConfig = ConfigsFromServerUtil.getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "variation_key", "none");
        serverConfigsDetail.setText(serverNuxConfig);

        //***************************************
        // Clear Server Config Option
        //***************************************
        RelativeLayout clearConfigsLayout = (RelativeLayout) findViewById(R.id.st_serverNuxConfigRelativeLayout);
        // Clearing takes a long press rather than a tap. Both config rows call the same
        // clearConfigs, yet each one resets only its own label to none; the other label keeps its
        // old text until the screen is rebuilt.
        clearConfigsLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ConfigsFromServerUtil.clearConfigs();
                serverConfigsDetail.setText("none");
                Toast.makeText(getBaseContext(), "Cleared Configs. Restart App to get new config", Toast.LENGTH_LONG).show();
                return true;
            }
        });



        //***************************************
        // Set Server Configs Detail
        //***************************************
        TextView serverComposeConfigDetail = (TextView) findViewById(R.id.st_serverComposeConfigDetail);
        // The same lookup as the NUX row, but for the compose flow config, with none as the
        // fallback again.
        String serverComposeConfig = ConfigsFromServerUtil.getConfigOptionFromServerString(ConfigsFromServerUtil.COMPOSE_FLOW_CONFIG, "variation_key", "none");
        serverComposeConfigDetail.setText(serverComposeConfig);


        //***************************************
        // Clear Server Config Option
        //***************************************
        RelativeLayout clearComposeConfigsLayout = (RelativeLayout) findViewById(R.id.st_serverComposeConfigRelativeLayout);
        clearComposeConfigsLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ConfigsFromServerUtil.clearConfigs();
                serverComposeConfigDetail.setText("none");
                Toast.makeText(getBaseContext(), "Cleared Configs. Restart App to get new config", Toast.LENGTH_LONG).show();
                return true;
            }
        });

        //***************************************
        // Set Build Branch Detail
        //***************************************
        TextView buildBranchDetail = (TextView) findViewById(R.id.st_buildBranchDetail);
        buildBranchDetail.setText(Info.getGitBranchInfo());

        // Each of these helpers looks up its own row and attaches handlers; showLogs also builds
        // the logger spinners immediately, so this call has a visible effect on its own.
        setEditPrekeyOption();
        showLogs();
        testSSOEndpoints();
        testMigrationToNewJobScheduler();
        testFailedJobs();
        testNetworkCodes();
        setSessionStateEvents();
        testImageDownloader();
        testIncomingTextParserWhenUserDeletesAccount();
        testLanvodexHealth();
        testMessageTableColumnRemoval();
        crashLanvodex();
        testProfileNotFound();
        testTranscriptionMessageStatus();
    }

    /**
     * Prompts for a message ID and looks up its header in MessageController. Status checks run in
     * the order failed, completed, initiated, so a header that reports more than one of these
     * shows only the first match.
     */
    private void testTranscriptionMessageStatus() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_MsgHeaderTranscribeRelativeLayout);
        rl.setOnClickListener((v) -> {
            new MaterialDialog.Builder(Developer.this)
                    .title("Enter Message ID")
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input("Message ID", "", new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            String messageId = input.toString();
                            MessageController msgCtrl = MessageController.getInstance();
                            MessageHeader msgHeader = msgCtrl.messageHeaderForMessageId(messageId);
                            // A null header means MessageController has no header for the typed
                            // ID, including an empty input, and only the not-found toast appears.
                            if (msgHeader != null) {
                                Toast.makeText(getApplicationContext(), "Message Header found", Toast.LENGTH_LONG).show();
                                if (msgHeader.isTranscriptionFailed()) {
                                    Toast.makeText(getApplicationContext(), "Transcription Failed", Toast.LENGTH_LONG).show();
                                } else if (msgHeader.isTranscriptionCompleted()) {
                                    Toast.makeText(getApplicationContext(), "Transcription Completed", Toast.LENGTH_LONG).show();
                                } else if (msgHeader.isTranscriptionInitiated()) {
                                    Toast.makeText(getApplicationContext(), "Transcription Initiated", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Transcription not initiated", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Message Header not found", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).positiveText("Submit")
                    .show();
        });
    }

    /**
     * Clears the negative cache and then requests the fixed id abc with the flag set to true.
     * Message submitted appears at once, while Profile fetched appears only if the callback is
     * invoked.
     */
    private void testProfileNotFound() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_fetchprofile404RL);
        if (rl != null) {
            rl.setOnClickListener((v) -> {
                ProfilesController profilesController = ProfilesController.getInstance();
                profilesController.clearNegativeCache();
                profilesController.getProfileForUserId("abc", true,
                        profileArg -> Toast.makeText(v.getContext(), "Profile fetched", Toast.LENGTH_LONG).show());
                Toast.makeText(v.getContext(), "Message submitted", Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Writes 0 to last_ab_upload, then starts the periodic phone book upload and tracks the job
     * result with the TEST initiator and PERIODIC job type. Any exception is caught silently,
     * leaving only the first toast.
     */
    private void addUploadAddressBookTest() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_uploadAddressBookRelativeLayout);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getBaseContext(), "Uploading Address Book", Toast.LENGTH_SHORT).show();
                LanvodexApplication.getInstance().getInternalService();
                PreferencesCache pref = LanvodexApplication.getInstance().getPreferences();
                if (pref != null) {
                    pref.writeLong("last_ab_upload", 0);
                }
                try {
                    ContactJobResult result = Utils.contactsComponent.getContactsHandlerImpl().initPeriodicPhoneBookUpload(LanvodexApplication.getContext());
                    Utils.contactsComponent.getContactsHandlerImpl().trackJobStatus(result, ContactsHandlerInterface.firebaseEventInitiatorValues.TEST.value, UnitTestableUtils.JobTypes.PERIODIC.getValue());
                } catch (Exception e) { }
            }
        });
    }

    /**
     * Builds a TEST-variant timeline ack handler through the Dagger component, acknowledges up to
     * MessageController's high water mark on the /1/cs/ack_timeline path, and tracks the result as
     * a one-time timeline_complete job.
     */
    private void addForcefullyAckTimelineTest() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_forceAckTimelineRelativeLayout);
        rl.setOnClickListener((v) -> {
            Toast.makeText(getBaseContext(), "Acknowledging timeline using 1/cs/ack_timeline", Toast.LENGTH_SHORT).show();
            try {
                long time = MessageController.getInstance().retrieveHighWaterMark();
                TimelineAckInterface timelineAckImpl = DaggerTimelineAckComponent.builder().timelineAckModule(new TimelineAckModule(Variant.TEST)).build().getTimeAckHandlerImpl();
                // The acknowledgement call runs first and its result is passed straight into
                // trackJobStatus, so tracking always follows the acknowledgement it describes.
                timelineAckImpl.trackJobStatus(timelineAckImpl.acknowledgeTimelineCompleteReceived(LanvodexApplication.getContext(), time, "/1/cs/ack_timeline"), "timeline_complete", UnitTestableUtils.JobTypes.ONE_TIME.getValue());
            } catch (Exception e) {
            }
        });
    }

    /**
     * Saves only the file path; onCreate rebuilds the File from it under the same photo_file key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photo_file", photoFile.getPath());
        }
    }

    /**
     * Cancels with interruption allowed whenever the activity stops, for example when another
     * debug activity opens on top. The field is kept, so a later stop calls cancel on the same
     * task again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (testMigrationAsyncTask != null) {
            testMigrationAsyncTask.cancel(true);
        }
    }

    /**
     * Starts a connection health check and waits up to 10 seconds on the returned Future inside
     * the click handler before reading hasValidSession. An execution failure, an interruption and
     * a timeout each get their own toast and a stack trace.
     */
    private void testLanvodexHealth() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_TestLanvodexHealthRL);
        if (rl != null) {
            // The row's context is captured once when the handler is set up and is reused for
            // every toast the handler shows.
            Context context = rl.getContext();
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Future<?> future = SessionManager.getInstance().checkConnectionHealthInternal();
                    try {
                        future.get(10, TimeUnit.SECONDS);
                        boolean sessionState = SessionManager.getInstance().hasValidSession();
                        Toast.makeText(context, "Has valid session: " + sessionState, Toast.LENGTH_SHORT).show();
                    } catch (ExecutionException e) {
                        Toast.makeText(context, "Operation execution failed", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        Toast.makeText(context, "Operation interrupted", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        Toast.makeText(context, "Operation timedout", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Submits the delete-user envelope to SessionManager and reports at once; the toast confirms
     * only that the message was handed over, not how it was handled.
     */
    private void testIncomingTextParserWhenUserDeletesAccount() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_TestIncomingTxtDeleteUserRL);
        if (rl != null) {
            rl.setOnClickListener((v) -> {
                SessionManager.getInstance().testIncomingMessageWhenUserDeletesAccount(test_delete_user_1);
                Toast.makeText(v.getContext(), "Message submitted", Toast.LENGTH_LONG).show();
            });
        }
    }

    /**
     * Opens the list whose positions map to the cases in imageLoaderApiCombinationCallback, so the
     * order of the image_downloader_api_combinations array has to match those cases.
     */
    private void testImageDownloader() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_TestImageDownloaderRL);
        if (rl != null) {
            rl.setOnClickListener((v) -> {
                new MaterialDialog.Builder(Developer.this)
                        .title("Api combinations")
                        .items(R.array.image_downloader_api_combinations)
                        .itemsCallback(imageLoaderApiCombinationCallback)
                        .show();
            });
        }
    }

    /**
     * Two rows open lists whose item text is parsed by getValue, so each item needs the form
     * label:number. The event row has to be used before the state row for a test to be sent.
     */
    private void setSessionStateEvents() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_SetSessionStateEventRL);
        if (rl != null) {
            rl.setOnClickListener((View) -> {
                new MaterialDialog.Builder(Developer.this)
                        .title("Session State Events")
                        .items(R.array.session_state_machine_events)
                        .itemsCallback(sessionStateEventCallback)
                        .show();
            });
        }

        RelativeLayout uiLayout = findViewById(R.id.st_SetSessionStateRL);
        if (uiLayout != null) {
            uiLayout.setOnClickListener((View) -> {
                new MaterialDialog.Builder(Developer.this)
                        .title("Session States")
                        .items(R.array.session_states)
                        .itemsCallback(sessionStateCallback)
                        .show();
            });
        }

    }

    /**
     * Builds a MessageHeader from the args object of a payload. A payload without args makes
     * getJSONObject throw JSONException, which the prefetch cases catch and show as Operation
     * failed.
     */
    static private MessageHeader messageHeaderFromArgs(String raw) throws JSONException {
        JSONObject obj = new JSONObject(raw);
        JSONObject actualObj = obj.getJSONObject("args");
        return new MessageHeader(actualObj);
    }

    /**
     * Splits on colons and returns the second part as an int; for example A:3 gives 3. Empty or
     * null text, or text that does not split into exactly two parts, such as A:3:4 or just A,
     * gives -1.
     */
    static private int getValue(String raw) {
        String actual = null;
        if (StringUtils.isNotEmpty(raw)) {
            // StringUtils.split drops empty tokens, so A::3 also yields the two parts A and 3 and
            // parses to 3.
            String[] split = StringUtils.split(raw, ":");
            if (ArrayUtils.isNotEmpty(split) && split.length == 2) {
                actual = split[1];
                return Integer.valueOf(actual);
            }
        }

        return -1;
    }

    // Available network codes come from the network_codes string array
    private void testNetworkCodes() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_TestNetworkCodeRL);
        if (rl != null) {
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(Developer.this)
                            .title("Available Network Codes")
                            .items(R.array.network_codes)
                            .itemsCallback(Developer.this)
                            .show();
                }
            });
        }

        // Clears whatever code setNetworkCode set, so later RVNetClient calls stop using the test
        // code.
        RelativeLayout rl1 = (RelativeLayout) findViewById(R.id.st_ResetNetworkCodeTestRL);
        if (rl1 != null) {
            rl1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RVNetClient.getInstance().clearNetworkCodeToTest();
                }
            });
        }
    }

    /**
     * Uses the same label:number parsing as getValue, but an item that does not split into two
     * parts does nothing instead of returning -1. The number goes to setTestNetworkCodeErrorCode
     * until the reset row clears it.
     */
    private void setNetworkCode(String raw) {
        String actual = null;
        if(StringUtils.isNotEmpty(raw)) {
            String[] split = StringUtils.split(raw, ":");
            if (ArrayUtils.isNotEmpty(split) && split.length == 2) {
                actual = split[1];
                int networkCode = Integer.valueOf(actual);
                RVNetClient.getInstance().setTestNetworkCodeErrorCode(networkCode);
            }

        }
    }

    /**
     * Deletes the photo file, first creating a new timestamped path when there is none, and then
     * starts the migration task with that file, so the task always receives a file that has just
     * been deleted.
     */
    private void testFailedJobs() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_FailedJobSchedulerRL);
        if (rl != null) {
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (photoFile != null) {
                        photoFile.delete();
                    } else {
                        // getOutputMediaFileUri only builds a path and creates no file, so this
                        // delete usually finds nothing to remove.
                        photoFile = getOutputMediaFileUri(Developer.this);
                        photoFile.delete();
                    }
                    // Replaces the field that onStop cancels, so this task is the one stopped if
                    // the screen is left while it runs.
                    testMigrationAsyncTask = new TestMigrationAsyncTask(Developer.this);
                    testMigrationAsyncTask.execute(photoFile);
                }
            });
        }
    }

    /**
     * Throws an unchecked RuntimeException carrying the user id and the current time out of the
     * click handler, the Exception counterpart of the crash row in onCreate.
     */
    private void crashLanvodex() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_crashLanvodexRL);
        if (rl != null) {
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String userId = SessionManager.getInstance().getUserId();
                    throw new RuntimeException("Intentional crash from : " + userId + " @ : " + new Date(System.currentTimeMillis()));
                }
            });
        }
    }

    /**
     * Runs removeSenderNameFromMessageTable inside the click handler, on a new MigrationUtils
     * built around the RVDB singleton, and shows no result.
     */
    private void testMessageTableColumnRemoval() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_TestMessageTableRemoveColumnRL);
        if (rl != null) {
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MigrationUtils migrationUtils = new MigrationUtils(RVDB.getInstance());
                    migrationUtils.removeSenderNameFromMessageTable();
                }
            });
        }
    }

    /**
     * The row only starts a camera capture; the migration task runs later, from onActivityResult,
     * and only after the camera reports success.
     */
    private void testMigrationToNewJobScheduler() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.st_upgradeToNewJobSchedulerRL);
        if (rl != null) {
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    captureImage();
                }
            });
        }
    }

    /**
     * Goes on only when some activity can handle ACTION_IMAGE_CAPTURE. Because EXTRA_OUTPUT is
     * set, the camera writes the picture to the content URI that Utils.getUriForFile gives for
     * photoFile.
     */
    private void captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Pick the File where the photo should go
            photoFile = getOutputMediaFileUri(this);
            if (photoFile != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getUriForFile(this, photoFile));
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * Returns a path in a Camera folder under the app-specific external Pictures directory, named
     * IMG_ followed by a yyyyMMdd_HHmmss timestamp and .jpg. Two calls within the same second give
     * the same name, and the file itself is not created.
     */
    public static File getOutputMediaFileUri(Context context) {
        File mediaStorageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Camera");
        /* Create the storage directory if it does not exist*/
        if(!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }

        /* Create a new media file name*/
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Handles only the camera request code. RESULT_OK starts a new migration task with photoFile
     * and replaces the reference that onStop cancels; any other result, including a cancelled
     * capture, shows Error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST_CODE) {
            try {
                if(resultCode == RESULT_OK){
                    testMigrationAsyncTask = new TestMigrationAsyncTask(this);
                    testMigrationAsyncTask.execute(photoFile);
                } else {
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Fills the field with the current prekey count and hides the confirmation view. A Done action
     * that parses shows the confirmation; text that does not parse keeps the old count and leaves
     * it hidden, though the keyboard still closes.
     */
    private void setEditPrekeyOption() {
        final EditText editEditText = findViewById(R.id.st_preKeyCountEditNewCount);
        final TextView editPostView = findViewById(R.id.st_preKeyCountEditPostEdit);
        if (editEditText != null && editPostView != null) {
            editEditText.setText(String.valueOf(LanvodexSignalConstants.getPreKeyCount()));
            editPostView.setVisibility(View.GONE);
            editEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // get value
                        try {
                            LanvodexSignalConstants.setNewPreKeyCount(Integer.parseInt(editEditText.getText().toString()));
                            editPostView.setVisibility(View.VISIBLE);
                        } catch (NumberFormatException e) { }
                        Utils.hideKeyboard(editEditText);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Copies the logger names, sorts them, and adds a name label and a level spinner for each one
     * to logger_spinners. Each spinner is tagged with its logger key, which the reset button and
     * the shared listener use to find the logger.
     */
    public void showLogs() {
        List<String> keys = new ArrayList<String>();

        // Copying the keys while holding the configTable lock gives a consistent snapshot; the
        // sorted copy is then used without the lock.
        synchronized (RVLog.configTable) {
            Set<String> keySet = RVLog.configTable.keySet();
            for (String key : keySet) {
                keys.add(key);
            }
        }
        Collections.sort(keys);
        final LinearLayout ll = (LinearLayout) findViewById(R.id.logger_spinners);
        Button resetButton = (Button) findViewById(R.id.st_resetLogsDefaultButton);
        // Resets every logger, then moves each spinner back to its logger's level, finding
        // spinners by type among the children and the logger by the spinner's tag.
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RVLog.resetLoggersToDefaults();
                for (int i = 0 ; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof Spinner) {
                        String tag = (String) child.getTag();
                        RVLog.LogConfig cfg = RVLog.configTable.get(tag);
                        Spinner spinner = (Spinner) child;
                        // The shared listener has passed its startup count by now, so each change
                        // of selection made here can reach onItemSelected and write the reset
                        // level back to preferences.
                        spinner.setSelection(cfg.level);
                    }
                }
            }
        });
        Iterator<String> iterator = keys.iterator();
        int size = RVLog.configTable.keySet().size();
        // One listener is shared by all spinners and skips as many selection callbacks as there
        // are loggers, matching the one initial callback each new spinner reports.
        LoggerOnItemSelectedListener onSelectedListener = new LoggerOnItemSelectedListener(size);
        while (iterator.hasNext()) {
            String currKey = iterator.next();
            TextView name = new TextView(this);
            name.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            name.setText(currKey);
            name.setTextColor(ContextCompat.getColor(this, R.color.lanvodex_orange2));
            ll.addView(name);
            Spinner s = new Spinner(this);
            s.setTag(currKey);
            RVLog.LogConfig logConfig = RVLog.configTable.get(currKey);
            s.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            // The adapter is built over level_strings, so a spinner position is the level index;
            // setSelection with logConfig.level relies on every level being a valid position in
            // that array.
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, RVLog.level_strings);
            s.setAdapter(adapter);
            s.setSelection(logConfig.level);
            s.setOnItemSelectedListener(onSelectedListener);
            ll.addView(s);
        }
    }

    private void testSSOEndpoints() {
    }

    // Ignores the initial selection callback each spinner fires when it is populated
    private static class LoggerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Number of initial callbacks to ignore, set to the logger count when the listener is
         * built.
         */
        int size = 0;
        /**
         * Callbacks seen so far across all spinners, not per spinner, because one instance serves
         * them all.
         */
        int count = 0;

        public LoggerOnItemSelectedListener(int size) {
            this.size = size;
        }

        /**
         * Once count has reached size, each selection sets the logger named by the spinner's tag
         * to the chosen position. For example, with 4 loggers the first 4 callbacks are skipped
         * and the fifth is applied.
         */
        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
            if (count >= size) {
                String key = (String) parentView.getTag();
                RVLog.configureLogger(key, position);
                // The level is stored under the logger's own name as the preference key, as the
                // position index within level_strings.
                LanvodexApplication.getInstance().getPreferences().writeInt(key, position);
            }

            count++;
        }

        public void onNothingSelected(AdapterView<?> parentView) {
        }
    }

}
