/*
 * Runs the app's main drawer screen: it swaps the chat list or contacts fragment into the content
 * frame, starts separate activities for the other drawer entries, and opens conversations from
 * launch intents or from the hotline callback. Each drawer pick maps a menu id to a
 * NAVIGATION_OPTION whose action object does the work, either at once or after the drawer finishes
 * closing. Each resume walks a chain of runtime-permission checks that may show one educational
 * dialog, and the age gate view model is only told permissions are settled once no such dialog is
 * pending. The drawer header shows the signed-in user's profile, fed by a loader or by the shell
 * view model depending on vmPathEnabled.
 */
package com.norvibex.lanvodex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.norvibex.lanvodex.AudioControl.AudioTrackNativeInterface;
import com.norvibex.lanvodex.AudioControl.AudioUtils;
import com.norvibex.lanvodex.ConversationDetailList.ConversationDetail;
import com.norvibex.lanvodex.ConversationDetailList.HotLineStarter;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ConversationList.ConversationListFragment;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.LoadCallback;
import com.norvibex.lanvodex.Intents.DeeplinkParser;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.Profile.MyProfileActivity;
import com.norvibex.lanvodex.Profile.SingleProfileLoader;
import com.norvibex.lanvodex.Settings.AccountSettingsAgeVerificationHelper;
import com.norvibex.lanvodex.Settings.FeedbackActivity;
import com.norvibex.lanvodex.Settings.Settings;
import com.norvibex.lanvodex.Settings.ThemeUtils;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.BundleBuilder;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PermUtilsKt;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.billing.AgeGateViewModel;
import com.norvibex.lanvodex.billing.AgeVerificationFirebaseEvents;
import com.norvibex.lanvodex.billing.AgeVerificationHelper;
import com.norvibex.lanvodex.billing.AgeVerificationManager;
import com.norvibex.lanvodex.billing.ProPlusAiUtil;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.contacts.InviteMembers;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.contacts.LanvodexContactsListFragment;
import com.norvibex.lanvodex.telephony.MicRoutingOptionUtils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the hotline starter (enterHotline), the drawer's item listener and the fragment back
 * stack listener; onCreate registers the last two and onDestroy removes them.
 */
public class MainActivity extends LanvodexMainActivity   implements HotLineStarter, NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener {

    /**
     * Saved-state key for selectedNavigationOption; onSaveInstanceState writes it and onCreate
     * reads it back.
     */
    private static final String EXTRA_SELECTED_ITEM_ID = "selected_item_id";
    /**
     * Loader id for the user's own profile; because initLoader reuses a loader already registered
     * under this id, repeated calls from onPostCreate and every drawer open do not stack up
     * loaders.
     */
    private static final int MY_PROFILE_LOADER_ID = 43;
    private static final RVLog logger = new RVLog(MainActivity.class.getSimpleName());

    /**
     * One-shot layout listener that copies each drawer row's menu item id onto the row view's own
     * id, so the rows can later be found by their menu ids.
     */
    private static class NavigationViewListener  implements View.OnLayoutChangeListener {

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // Only the menu's list view is walked; any other view just has the listener removed
            // below.
            if (view instanceof NavigationMenuView) {
                ViewGroup menuView = (NavigationMenuView) view;
                final int childCount = menuView.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    View child = menuView.getChildAt(j);
                    if (child != null & child instanceof NavigationMenuItemView) {
                        // After this, a row view's id equals its menu item id, for example the
                        // chats row gets R.id.menu_chats.
                        child.setId(((NavigationMenuItemView) child).getItemData().getItemId());
                    }
                }
            }
            // Removed after the first layout, whatever the view was, so rows laid out later keep
            // whatever id they already had.
            view.removeOnLayoutChangeListener(this);
        }
    }

    /**
     * Drawer entries, each pairing the label shown as the action bar title with the action that
     * opens it; showOption maps menu ids to these. CHATLIST's name() is also used as the fragment
     * back stack entry name in showFragment.
     */
    private enum NAVIGATION_OPTION {
        PROFILE(R.string.profile, new StartActivityAction(MyProfileActivity.class)),
        CHATLIST(R.string.chats, new ShowFragmentAction(ConversationListFragment.class)),
        FRIENDS(R.string.contacts, new ShowFragmentAction(LanvodexContactsListFragment.class)),
        UPGRADE_TO_PRO(R.string.upgrade_to_pro, new UpgradeToProAction(PurchaseProAiActivity.class)),
        MY_NOTES(R.string.my_notes, new SelfNoteAction()),
        STARRED(R.string.starred, new StarredAction()),
        INVITE_FRIENDS(R.string.invite_friends, new InviteAction(InviteMembers.class, INVITE_MEMBERS_ACTION)),
        /**
         * Settings opens for a result with request code 0, so its result comes back to
         * onActivityResult with that code.
         */
        SETTINGS(R.string.settings, new StartActivityForResultAction(Settings.class, 0)),
        HELP_FEEDBACK(R.string.help_and_feedback, new StartActivityAction(FeedbackActivity.class));

        /**
         * String resource used by showFragment for both the action bar title and the saved title
         * field.
         */
        private int labelId;
        private NavigationOptionAction action;

        NAVIGATION_OPTION(int labelId, NavigationOptionAction action) {
            this.labelId = labelId;
            this.action = action;
        }
    }

    /**
     * Title put back on the action bar when the drawer closes; showFragment replaces it with the
     * label of the fragment it shows.
     */
    private CharSequence title;
    private DrawerLayout drawerLayout;
    private NavigationView navigationList;
    /**
     * Title shown while the drawer is open; it stays the activity title set in onCreate.
     */
    private CharSequence drawerTitle;
    private ActionBarDrawerToggle drawerToggle;
    private ProfileHolder profileHolder;
    /**
     * True only while showOption runs; onBackStackChanged does not fall back to the chat list
     * while it is set.
     */
    private boolean isShowOptionInProgress;

    private final MyProfileLoaderCallback myProfileLoaderCallback = new MyProfileLoaderCallback();

    /**
     * Menu id of the checked drawer entry. Only chats and contacts are ever stored here, since the
     * other entries open separate screens; onResumeFragments shows this entry again on every
     * fragment resume.
     */
    private int selectedNavigationOption = R.id.menu_chats;
    /**
     * Drawer pick waiting for the drawer to close; set by showOption when not immediate, run and
     * cleared in NavDrawerListener.onDrawerClosed. Only the last pending pick is kept.
     */
    private NAVIGATION_OPTION navigateToOption;
    private Bundle navigateToOptionExtras;

    private AgeGateViewModel ageGateViewModel;

    /**
     * True while one of this screen's permission educational dialogs is shown.
     * The age gate is not advanced while this is set.
     */
    private volatile boolean permissionEducationDialogOpen = false;

    /**
     * Sets up the toolbar before the drawer toggle because the toggle and the home-as-up calls
     * work through the support action bar installed here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both titles start as the activity title; only title changes later.
        title = drawerTitle = getTitle();

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationList = findViewById(R.id.navigation_view);
        View headerView = navigationList.getHeaderView(0);
        View navigationViewHeader = headerView.findViewById(R.id.navigation_view_header);
        // Tapping the header goes through showOption with immediate false, so the profile screen
        // starts only after the drawer has closed.
        navigationViewHeader.setOnClickListener(view -> showOption(R.id.menu_profile, null, false));

        navigationList.setNavigationItemSelectedListener(MainActivity.this);

        // Must run before the navigation menu's first layout, since the listener it attaches fires
        // once and then removes itself.
        assignIdToMenuItemView();

        // The same string serves as both the open and the close description of the toggle.
        drawerToggle = new NavDrawerListener(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_drawer_light);
        drawerToggle.setDrawerIndicatorEnabled(true);

        drawerLayout.addDrawerListener(drawerToggle);

        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // toolbar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Resolves the theme's default drawer profile icon into the shared lanvodexAttrValue so
        // ProfileHolder gets a drawable resource id rather than an attribute.
        lanvodexTheme.resolveAttribute(R.attr.navigationDrawerDefaultProfileIcon, lanvodexAttrValue, true);
        profileHolder = new ProfileHolder(navigationViewHeader, lanvodexAttrValue.resourceId);
        // On the view-model path the header profile and the pro badge refresh come from
        // mainShellViewModel; otherwise the loader and handleMessage handle them.
        if (vmPathEnabled) {
            bindShellViewModel();
        }

        if (savedInstanceState != null) {
            // Falls back to 0 if the key is missing; showOption(0) matches no case and changes
            // nothing, so no fragment would be shown until a later pick.
            selectedNavigationOption = savedInstanceState.getInt(EXTRA_SELECTED_ITEM_ID, 0);
        }

        // Lets an emptied back stack bring the chat list back; removed in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Only the launch intent is checked here; later intents arrive through onNewIntent.
        checkIntentForActions(getIntent());

        FirebaseRemoteConfigManager.INSTANCE.initializeFirebaseRemoteConfig();

        applyEdgeToEdgeScrims();

        // Age gate: run the age check when it is due and show its notices while resumed.
        ageGateViewModel = new ViewModelProvider(this).get(AgeGateViewModel.class);
        // The view model decides when the age check is due and which notice to show; this screen
        // only reacts to its two observable values.
        ageGateViewModel.onHostCreated();
        // A true value starts the age check; false is ignored, so the check is never cancelled
        // from here.
        VmStateBinder.bindResumed(this, ageGateViewModel.getCheckDue(), checkDue -> {
            if (checkDue) {
                startAgeGateCheck();
            }
        });
        // Each notice delivered while resumed is shown once and then acknowledged inside
        // showAgeGateNotice.
        VmStateBinder.bindResumed(this, ageGateViewModel.getNotice(), this::showAgeGateNotice);
    }

    /**
     * On the legacy path an "upgrade_pro" message refreshes the drawer's upgrade entries on the UI
     * thread; on the view-model path the pro badge ticks bound in bindShellViewModel do that
     * instead, so the message is ignored.
     */
    @Override
    public void handleMessage(String type, Object data) {
        super.handleMessage(type, data);
        if (vmPathEnabled) {
            return;
        }
        if ("upgrade_pro".equals(type)) {
            runOnUiThread(MainActivity.this::updateNavigationMenu);
        }
    }

    /**
     * Handles two intent actions; a null or empty action, or any other action, does nothing.
     */
    private void checkIntentForActions(Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "Lanvodex.OpenChat":
                    String threadId = intent.getStringExtra("thread_id");
                    // An OpenChat intent without a thread id is ignored; with one, all of the
                    // intent's extras are forwarded to the conversation screen.
                    if (!TextUtils.isEmpty(threadId)) {
                        enterConversation(threadId, intent.getExtras());
                    }
                    break;

                case "Activity.NAVIGATE":
                    // The navigate_to path is turned into a deep link and handled by navigateTo
                    // below.
                    navigateTo(intent.getStringExtra("navigate_to"));
                    break;

            }
        }
    }

    /**
     * Only the profile and contact list deep links do anything, and both navigate immediately
     * rather than waiting for a drawer close; every other deep link is ignored.
     */
    private void navigateTo(String path) {
        DeeplinkParser.DEEPLINKS deepLinkFromPathString = DeeplinkParser.getDeepLinkFromPathString(path);
        switch (deepLinkFromPathString) {

            case PATH_TYPE_MYPROFILE:
                showOption(R.id.menu_profile, null, true);
                break;

            case PATH_TYPE_CONTACTLIST:
                showOption(R.id.menu_contacts, null, true);
                break;

            default:
                break;
        }

    }

    /**
     * Detaches the listeners registered in onCreate and drops the drawer references after the base
     * class has finished its own teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        navigationList.setNavigationItemSelectedListener(null);
        drawerToggle = null;
        drawerLayout = null;
    }

    /**
     * The plain upgrade entry is always hidden; the pro plus AI entry shows only for a user who is
     * neither a pro plus AI subscriber nor a business user. For example a business user never sees
     * it, whatever the subscription. Called from onStart, onResume, handleMessage and the pro
     * badge ticks.
     */
    private void updateNavigationMenu() {
        boolean showProAi = !ProPlusAiUtil.isProPlusAiUser();
        boolean isBusiness = LanvodexApplication.getInstance().isBusinessUser();

        Menu menu = navigationList.getMenu();
        MenuItem upgradeToPro = menu.findItem(R.id.menu_upgrade);
        MenuItem upgradeToProPlusAi = menu.findItem(R.id.menu_upgrade_pro_plus_ai);

        upgradeToPro.setVisible(false);
        upgradeToProPlusAi.setVisible(showProAi && !isBusiness);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SELECTED_ITEM_ID, selectedNavigationOption);
    }

    /**
     * A themes_changed intent recreates the activity so its views are inflated again with the new
     * theme, and nothing else in that intent is handled.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        if (intent.getBooleanExtra("themes_changed", false)) {
            intent.removeExtra("themes_changed");
            recreate();
            return;
        }

        // A thread id wins over any action: such intents always open the conversation, and only
        // intents without one go through checkIntentForActions.
        String threadId = intent.getStringExtra("thread_id");
        if (TextUtils.isEmpty(threadId)) {
            checkIntentForActions(intent);
        } else {
            enterConversation(threadId, intent.getExtras());
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Refreshes the upgrade entries and reactivates the media session on a background job so the
     * UI thread is not held up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        updateNavigationMenu();
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
            @Override
            public void run() {
               // Re-activate the media session every time the activity is started
               Utils.reActivateMediaSession(MainActivity.this);
            }
        });
    }

    /**
     * Besides refreshing the menu and the age gate, each resume runs the permission chain below
     * and reapplies the edge-to-edge scrims.
     */
    @Override
    protected void onResume() {

        super.onResume();
        updateNavigationMenu();
        // Null only if onCreate did not reach the age gate setup; the view model gets the current
        // login state.
        if (ageGateViewModel != null) {
            ageGateViewModel.onResumed(SessionManager.getInstance().hasLoginCredentials());
        }
        // Kept in a local so the background lambda refers to this exact activity instance.
        MainActivity mainActivity = MainActivity.this;
        // The checks run on a background executor, and at most one branch acts per resume. In
        // order: the notification dialog (Android 13+), the phone state dialog, the Bluetooth
        // dialog (Android 12+), turning mic control off after an upgrade, the phone call dialog,
        // then applying the latest mic control. For example, on an Android 13 device with
        // notifications denied and never asked, only the notification dialog appears; its
        // permission result may then lead to the phone state dialog.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {

            if (BuildConfigUtil.Companion.isTiramasuOrGreater() && !PermUtils.isPostNotificationPermAvailable(mainActivity) && !PermUtils.isPostNotificationPermRequestedByOnBoard() && !PermUtils.isPostNotificationPermRequestedByOnMainActivity()) {
                LanvodexApplication.getInstance().runOnUiThread(() -> showEducationalDialogForNotificationPost());
            }
            else if(!PermUtils.isReadPhoneStateAvailable(mainActivity) && !PermUtils.isPhonePermRequestedByOnBoard() && !PermUtils.isPhonePermRequestedByOnMainActivity()){
                // Reached only when the notification branch did not apply; dialogs are always
                // posted back to the UI thread.
                LanvodexApplication.getInstance().runOnUiThread(()->showEducationalDialogForReadingPhoneState());

            } else if (BuildConfigUtil.Companion.isSOrGreater() && ((!PermUtils.isBluetoothConnectPermAvailable(mainActivity) || !PermUtils.isBluetoothScanPermAvailable(mainActivity)) && !PermUtils.isBluetoothConnectPermRequestedByOnMainActivity())) {
                // Either missing Bluetooth permission, connect or scan, qualifies, but only one
                // requested-before flag, the connect one, stops the dialog.
                LanvodexApplication.getInstance().runOnUiThread(() -> showEducationalDialogForBluetoothConnect());
            } else if(BuildConfigUtil.Companion.isSOrGreater() && MicRoutingOptionUtils.Companion.ifDisableAfterUpgrade()){
                // Runs directly on the background thread, since no dialog is involved.
                AudioUtils.disableMicControl();
            } else if(BuildConfigUtil.Companion.isSOrGreater()&& !PermUtils.isPhoneCallPermissionAvailable(mainActivity) && !PermUtils.isPhoneCallPermRequestedByOnMainActivity() && MicRoutingOptionUtils.Companion.isLatestMicRoutingOptionSelected()){
                // Only offered when the latest mic routing option is the selected one.
                LanvodexApplication.getInstance().runOnUiThread(()->showEducationalDialogForPhoneCall());
            } else if (BuildConfigUtil.Companion.isSOrGreater()  && PermUtils.isPhoneCallPermissionAvailable(mainActivity) && PermUtils.isPhoneCallPermRequestedByOnMainActivity() && MicRoutingOptionUtils.Companion.isLatestMicRoutingOptionSelected() && !AudioTrackNativeInterface.getInstance().isPlaying() && !AudioTrackNativeInterface.getInstance().isRecording()) {
                  // Applied only when the phone call permission is both granted and was requested
                  // from this screen, and audio is neither playing nor recording, so routing never
                  // changes mid-call.
                  AudioUtils.handleLatestMicControl();

            }

            // Let the age gate proceed once no permission dialog is pending.
            mainActivity.notifyAgeGateIfPermissionsSettled();
        });

        // Recomputed on every resume as well as on configuration changes.
        applyEdgeToEdgeScrims();

    }


    public void onConfigurationChangedv2(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        applyEdgeToEdgeScrims();
    }

    /**
     * Unlike applyEdgeToEdgeScrims, pads the content root with the left, right and bottom system
     * bar insets and applies no status bar scrim; it also returns early below Android 15.
     */
    private void applyEdgeToEdgeScrimsv2() {
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            return;
        }
        View contentRoot = findViewById(R.id.ma_content_root);
        if (contentRoot != null) {
            insertSystemBarInsetsLeftRightBottom(contentRoot);
        }
        View scrimLeft = findViewById(R.id.ma_left_scrim);
        View scrimRight = findViewById(R.id.ma_right_scrim);
        View scrimBottom = findViewById(R.id.ma_bottom_scrim);
        if (scrimLeft != null || scrimRight != null) {
            applySideScrims(scrimLeft, scrimRight);
        }
        if (scrimBottom != null) {
            applyBottomScrim(scrimBottom);
        }
    }

    /**
     * NavigationView's list of rows is one of its direct children; each such child gets the
     * one-shot id listener. Any exception is swallowed, leaving the rows with their default ids
     * while the drawer keeps working.
     */
    private void assignIdToMenuItemView() {
        try {
            int childCount = navigationList.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = navigationList.getChildAt(i);
                if (child != null && child instanceof NavigationMenuView) {
                    ((NavigationMenuView) child).addOnLayoutChangeListener(new NavigationViewListener());
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Continues the permission chain one step after a system result. An interrupted request
     * delivers empty arrays; that is reported only for this screen's four request codes and then
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ArrayUtils.isEmpty(permissions) || ArrayUtils.isEmpty(grantResults)) {
            if (requestCode == PermUtils.LANVODEX_PERMISSIONS_PHONE_STATE || requestCode == PermUtils.LANVODEX_PERMISSIONS_NOTIFICATION || requestCode == PermUtils.LANVODEX_PERMISSIONS_BLUETOOTH_ALL || requestCode == PermUtils.LANVODEX_PERMISSIONS_CALL_PHONE) {
                ErrorReporter.report(new Exception("Empty permissions or grant results"));
            }
            return;
        }
        switch (requestCode) {

            // After Bluetooth, the notification dialog (Android 13+) comes next if still needed,
            // else the phone state dialog; the phone call dialog is not reached from here.
            case PermUtils.LANVODEX_PERMISSIONS_BLUETOOTH_ALL:
                boolean denied = grantResults[0] ==PackageManager.PERMISSION_DENIED;
                if (BuildConfigUtil.Companion.isTiramasuOrGreater() && !PermUtils.isPostNotificationPermAvailable(this)) {
                    showEducationalDialogForNotificationPost();
                } else if (!PermUtils.isReadPhoneStateAvailable(this)) {
                    showEducationalDialogForReadingPhoneState();
                }
                break;

            // After the notification request, the phone state dialog follows if that permission is
            // still missing.
            case PermUtils.LANVODEX_PERMISSIONS_NOTIFICATION:
                boolean deniedPhone = grantResults[0] ==PackageManager.PERMISSION_DENIED;
                if(!PermUtils.isReadPhoneStateAvailable(this)){
                    showEducationalDialogForReadingPhoneState();
                }
                break;
            // After phone state, the phone call dialog follows on Android 12+ when that permission
            // is missing, not yet requested here, and the latest mic routing option is selected.
            case PermUtils.LANVODEX_PERMISSIONS_PHONE_STATE:
                PermUtils.trackMixpanelEvents(getMixpanelFromProp(), permissions, grantResults);
                if(BuildConfigUtil.Companion.isSOrGreater() &&!PermUtils.isPhoneCallPermissionAvailable(this) && !PermUtils.isPhoneCallPermRequestedByOnMainActivity()&& MicRoutingOptionUtils.Companion.isLatestMicRoutingOptionSelected()){
                    showEducationalDialogForPhoneCall();
                }
                break;

            case PermUtils.LANVODEX_PERMISSIONS_CALL_PHONE:
                // Only the first grant result counts: granted turns on the latest mic control,
                // anything else turns mic control off.
                if (grantResults[0]==PackageManager.PERMISSION_GRANTED)
                    AudioUtils.handleLatestMicControl();
                else
                    AudioUtils.disableMicControl();

                PermUtils.trackMixpanelEvents(getMixpanelFromProp(), permissions, grantResults);
                break;

        }

    }

    /**
     * Source label attached to the permission analytics events tracked above.
     */
    @Override
    protected String getMixpanelFromProp() {
        return "main_activity";
    }

    /**
     * Reapplies the saved drawer entry at once each time fragments resume; showFragment skips the
     * transaction when that fragment is already visible or resumed, so an ordinary resume leaves
     * the screen as it is.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        showOption(selectedNavigationOption, null, true);
    }

    /**
     * Drawer taps are deferred, so the action runs from onDrawerClosed after showOption closes the
     * drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        showOption(menuItem.getItemId(), null,false);
        return true;
    }

    /**
     * The title is set from the option before the null class check, so it changes even when no
     * fragment is shown.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass, NAVIGATION_OPTION option, Bundle extras) {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(option.labelId);
        title = getString(option.labelId);

        // Caller extras become the new fragment's arguments; a reused chat list fragment ignores
        // them.
        Bundle fragArgs = (extras == null) ? new Bundle() : extras;

        if (fragmentClass ==null){
            return;
        }
        FragmentManager fragMgr = getSupportFragmentManager();
        String tag = fragmentClass.getSimpleName();
        Fragment visibleFrag = fragMgr.findFragmentByTag(tag);
        // A transaction happens only when no fragment with this tag exists or the existing one is
        // neither visible nor resumed.
        if (visibleFrag == null || (!visibleFrag.isVisible() && !visibleFrag.isResumed())) {

            try {
                // The chat list is the base screen and never goes on the back stack. Any other
                // fragment is pushed under the CHATLIST name after popping everything up to and
                // including that name, so the stack holds at most one entry. For example chats,
                // then contacts, then back: the contacts entry pops, the count reaches 0 and
                // onBackStackChanged shows chats.
                boolean addToBackStack = (option != NAVIGATION_OPTION.CHATLIST);
                String backStackTag = NAVIGATION_OPTION.CHATLIST.name();
                fragMgr.popBackStack(backStackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction ft = fragMgr.beginTransaction();
                String fragClassName = fragmentClass.getName();
                // Reuse the existing chat list fragment, otherwise create a new one
                Fragment frag = (option == NAVIGATION_OPTION.CHATLIST && visibleFrag != null) ? visibleFrag : Fragment.instantiate(this, fragClassName, fragArgs);


                ft.replace(R.id.content_frame, frag, tag);
                if (addToBackStack) {
                    ft.addToBackStack(backStackTag);
                }
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();

            }catch(Exception e){
                // Any failure, such as a commit after state was saved, is dropped and leaves the
                // current fragment in place.
                return ;
            }

        }
    }

    /**
     * The first callback marks a dialog open and records in preferences, off the UI thread, that
     * phone permission was asked from the main activity. Continue clears the flag and starts the
     * system request, whose answer goes to onRequestPermissionsResult; the age gate is then
     * re-checked by the next onResume. Skip clears the flag, dismisses and re-checks the age gate
     * straight away.
     */
    private void showEducationalDialogForReadingPhoneState() {
        PermUtilsKt.Companion.showEducationDialogBase(this,
                R.string.read_contact_rationale_title,
                R.string.read_phone_state,
                R.string.skip,
                "chat_list_read_phone_state_dialog",
                () -> {
                    permissionEducationDialogOpen = true;
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
                        if (preferences != null) {
                            preferences.writeBooleanSync("is_phone_permission_requested_mainactivity",true);
                        }
                    });
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    PermUtils.requestForPhoneState(MainActivity.this);
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    dialogInterface.dismiss();
                    notifyAgeGateIfPermissionsSettledAsync();
                    return null;
                }
        );

    }

    @RequiresApi
    private void showEducationalDialogForNotificationPost() {

        // Same flow as the phone state dialog, with its own preference key and the notification
        // permission request.
        PermUtilsKt.Companion.showEducationDialogBase(this,
                R.string.notification_post_permission_title,
                R.string.notification_post_permission,
                R.string.skip,
                "chat_list_notification_post_dialog",
                () -> {
                    permissionEducationDialogOpen = true;
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
                        if (preferences != null) {
                            preferences.writeBooleanSync("is_notification_permission_requested_mainactivity",true);
                        }
                    });
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    PermUtils.requestForNotificationPost(MainActivity.this);
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    dialogInterface.dismiss();
                    notifyAgeGateIfPermissionsSettledAsync();
                    return null;
                }
        );

    }

    @RequiresApi
    private void showEducationalDialogForPhoneCall() {

        // Same flow, but reuses the Bluetooth title, and skipping also turns mic control off
        // before the age gate is re-checked.
        PermUtilsKt.Companion.showEducationDialogBase(this,
                R.string.bluetooth_connect_permission_title,
                R.string.phone_call_permission,
                R.string.skip,
                "chat_list_phone_call_dialog",
                () -> {
                    permissionEducationDialogOpen = true;
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
                        if (preferences != null) {
                            preferences.writeBooleanSync("is_phone_call_permission_requested_mainactivity",true);
                        }
                    });
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    PermUtils.requestForPhoneCallPermission(MainActivity.this);
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    AudioUtils.disableMicControl();
                    dialogInterface.dismiss();
                    notifyAgeGateIfPermissionsSettledAsync();
                    return null;
                }
        );

    }

    @RequiresApi
    private void showEducationalDialogForBluetoothConnect() {

        // Same flow for the Bluetooth permissions, recorded under the Bluetooth connect preference
        // key.
        PermUtilsKt.Companion.showEducationDialogBase(this,
                R.string.bluetooth_connect_permission_title,
                R.string.bluetooth_connect_permission,
                R.string.skip,
                "chat_list_bluetooth_connect_dialog",
                () -> {
                    permissionEducationDialogOpen = true;
                    LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(() -> {
                        PreferencesCache preferences = LanvodexApplication.getInstance().getPreferences();
                        if (preferences != null) {
                            preferences.writeBooleanSync("is_bluetooth_connect_permission_requested_mainactivity",true);
                        }
                    });
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    PermUtils.requestForBluetoothPerms(MainActivity.this);
                    return null;
                },
                (dialogInterface, integer) -> {
                    permissionEducationDialogOpen = false;
                    dialogInterface.dismiss();
                    notifyAgeGateIfPermissionsSettledAsync();
                    return null;
                }
        );

    }

    /**
     * Supervised approval was denied — show a dialog with "Contact support" and "OK" actions.
     * Tapping "Contact support" opens {@link FeedbackActivity}.
     */
    public void showAgeVerificationSupervisedApprovalDeniedDialog() {
        // Checked before posting, so nothing is queued once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        // Posted to the UI thread so this can be called from any thread; a failure while building
        // or showing the dialog is reported instead of crashing.
        runOnUiThread(() -> {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.age_verification_supervised_approval_denied_title)
                        .setMessage(R.string.age_verification_supervised_approval_denied_message)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            // Each button logs the notice action with the current age result
                            // before acting.
                            AgeVerificationFirebaseEvents.noticeAction(
                                    AgeGateViewModel.Notice.APPROVAL_DENIED.name(), "ok", ageGateNoticeResult());
                            dialog.dismiss();
                        })
                        .setNegativeButton(R.string.age_verification_contact_support, (dialog, which) -> {
                            AgeVerificationFirebaseEvents.noticeAction(
                                    AgeGateViewModel.Notice.APPROVAL_DENIED.name(), "contact_support", ageGateNoticeResult());
                            dialog.dismiss();
                            // Contact support dismisses first, then opens the feedback screen.
                            startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
                        })
                        .setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        });
    }

    /** Persistent snackbar asking the user to verify their age in the Play Store. */
    private void showAgeVerificationVerifyInPlayStoreSnackbar() {
        // The snackbar stays until dismissed or its action is used, is coloured from theme
        // attributes, and sits above the compose button when that is visible so it does not cover
        // it.
        runOnUiThread(() -> {
            try {
                // Uses the window's content root; if it is missing, nothing is shown.
                View root = findViewById(android.R.id.content);
                if (root != null) {
                    Snackbar snackbar = Snackbar.make(root,
                                    R.string.age_verification_verify_in_play_store_message,
                                    Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.age_verification_verify_in_play_store_action,
                                    v -> {
                                        AgeVerificationFirebaseEvents.noticeAction(
                                                AgeGateViewModel.Notice.VERIFY_IN_PLAY_STORE.name(), "verify", ageGateNoticeResult());
                                        // The verify action logs the tap, then asks the age
                                        // verification manager to start the Play Store flow from
                                        // this activity.
                                        AgeVerificationManager.INSTANCE.requestUserToVerifyAgeInPlayStore(MainActivity.this);
                                    });
                    int bgColor = ContextCompat.getColor(this,
                            ThemeUtils.getResourceId(this, R.attr.inAppNotifBackgroundColor));
                    int textColor = ContextCompat.getColor(this,
                            ThemeUtils.getResourceId(this, R.attr.inAppContentColor));
                    snackbar.setBackgroundTint(bgColor);
                    snackbar.setTextColor(textColor);
                    snackbar.setActionTextColor(textColor);
                    View compose = findViewById(R.id.compose_button);
                    if (compose != null && compose.getVisibility() == View.VISIBLE) {
                        snackbar.setAnchorView(compose);
                    }
                    snackbar.show();
                }
            } catch (Exception e) {
                // Failures are logged and the notice is simply not shown.
                Utils.handleException(logger, "[AGE_SIG] verify snackbar failed", e);
            }
        });
    }

    private void startAgeGateCheck() {
        // Ignored while finishing or destroyed, since the result would arrive with no screen to
        // show it on.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Guard: only signed-in users reach the age gate.
        if (!SessionManager.getInstance().hasLoginCredentials()) {
            // A signed-out user is reported back to the view model as not logged in rather than
            // starting a check.
            ageGateViewModel.onResumed(false);
            return;
        }
        // The view model is told first, so it knows a check is under way before the asynchronous
        // result comes back.
        ageGateViewModel.onCheckStarted();
        AgeVerificationHelper.checkAgeVerification(this, "main",
                new Function1<AgeVerificationManager.AgeVerificationResult, Unit>() {
                    @Override
                    public Unit invoke(AgeVerificationManager.AgeVerificationResult result) {
                        // Restrictions are applied with the application context, which stays valid
                        // even if this activity is gone when the result arrives; the view model
                        // then turns the result into any notice.
                        AccountSettingsAgeVerificationHelper.applyAgeVerificationRestrictions(
                                MainActivity.this.getApplicationContext(), result);
                        ageGateViewModel.onCheckResult(result);
                        return Unit.INSTANCE;
                    }
                });
    }

    /**
     * Result to attach to age-gate Firebase events. Prefers the last result of the check
     * ({@link AgeGateViewModel#getLastResult()}), falling back to the cached result.
     */
    private AgeVerificationManager.AgeVerificationResult ageGateNoticeResult() {
        // Null view model means no last result, so the cached result is used.
        AgeVerificationManager.AgeVerificationResult local =
                ageGateViewModel != null ? ageGateViewModel.getLastResult() : null;
        return local != null ? local : AgeVerificationManager.getCachedResult();
    }

    /** Shows the pending age gate notice and marks it as shown. */
    private void showAgeGateNotice(AgeGateViewModel.Notice notice) {
        // NONE, or a finishing activity, returns before onNoticeShown, so the notice is not marked
        // as shown.
        if (notice == AgeGateViewModel.Notice.NONE || isFinishing()) {
            return;
        }
        // The shown event is logged before the UI is built.
        AgeVerificationFirebaseEvents.noticeShown(notice.name(), ageGateNoticeResult());
        if (notice == AgeGateViewModel.Notice.APPROVAL_DENIED) {
            showAgeVerificationSupervisedApprovalDeniedDialog();
        } else if (notice == AgeGateViewModel.Notice.VERIFY_IN_PLAY_STORE) {
            showAgeVerificationVerifyInPlayStoreSnackbar();
        }
        // Marked shown after dispatch, including for notice values with no UI branch here.
        ageGateViewModel.onNoticeShown();
    }

    /**
     * Mirrors the conditions in {@link #onResume()} that decide whether a runtime permission
     * educational dialog is shown (or about to be). The age gate waits until this returns false.
     */
    private boolean hasPendingPermissionDialog() {
        // An open educational dialog counts as pending whatever the permission state.
        if (permissionEducationDialogOpen) {
            return true;
        }
        // This and the checks below repeat the notification, phone state, Bluetooth and phone call
        // dialog branches of onResume; the two mic control branches never hold the age gate. For
        // example, on Android 12 with phone state granted but Bluetooth scan missing and never
        // asked here, this returns true and the age gate waits.
        if (BuildConfigUtil.Companion.isTiramasuOrGreater() && !PermUtils.isPostNotificationPermAvailable(this)
                && !PermUtils.isPostNotificationPermRequestedByOnBoard()
                && !PermUtils.isPostNotificationPermRequestedByOnMainActivity()) {
            return true;
        }
        if (!PermUtils.isReadPhoneStateAvailable(this)
                && !PermUtils.isPhonePermRequestedByOnBoard()
                && !PermUtils.isPhonePermRequestedByOnMainActivity()) {
            return true;
        }
        if (BuildConfigUtil.Companion.isSOrGreater()
                && ((!PermUtils.isBluetoothConnectPermAvailable(this) || !PermUtils.isBluetoothScanPermAvailable(this))
                && !PermUtils.isBluetoothConnectPermRequestedByOnMainActivity())) {
            return true;
        }
        return BuildConfigUtil.Companion.isSOrGreater()
                && !PermUtils.isPhoneCallPermissionAvailable(this)
                && !PermUtils.isPhoneCallPermRequestedByOnMainActivity()
                && MicRoutingOptionUtils.Companion.isLatestMicRoutingOptionSelected();
    }

    /**
     * Advances the age gate on the UI thread when no permission dialog is pending.
     */
    private void notifyAgeGateIfPermissionsSettled() {
        // Permission queries run on the caller's thread, which is the background executor from
        // onResume and from the async variant.
        if (hasPendingPermissionDialog()) {
            return;
        }
        LanvodexApplication.getInstance().runOnUiThread(() -> {
            // The flag is read again on the UI thread because a dialog may have opened after the
            // background check.
            if (!isFinishing() && ageGateViewModel != null && !permissionEducationDialogOpen) {
                ageGateViewModel.onPermissionsSettled();
            }
        });
    }

    /**
     * Runs {@link #notifyAgeGateIfPermissionsSettled} on the background executor; used after a
     * permission dialog is dismissed.
     */
    private void notifyAgeGateIfPermissionsSettledAsync() {
        // The dialog skip callbacks run on the UI thread, so this moves the permission queries off
        // it.
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(
                this::notifyAgeGateIfPermissionsSettled);
    }
    @Override
    public void onBackStackChanged() {
        // When the last entry pops, for example pressing back from contacts, the chat list is
        // shown at once and becomes the checked entry.
        FragmentManager mgr = getSupportFragmentManager();
        if (!isShowOptionInProgress) {
            if (mgr.getBackStackEntryCount() == 0) {
                showOption(R.id.menu_chats, null, true);
            }
        }
    }

    /**
     * Maps a menu id to an option, then either runs it now or parks it for onDrawerClosed, and
     * updates which drawer row is checked.
     */
    @Override
    public void showOption(final @IdRes int navigateTo, Bundle extras, boolean immedidate) {
        NAVIGATION_OPTION selected = null;
        isShowOptionInProgress = true;
        // An id with no case, such as 0 from a missing saved value, leaves selected null, so
        // nothing runs and the drawer stays as it is.
        switch (navigateTo) {

            case R.id.menu_chats: {
                selected = NAVIGATION_OPTION.CHATLIST;
                break;
            }


            case R.id.menu_contacts: {
                selected = NAVIGATION_OPTION.FRIENDS;
                break;
            }

            // Both upgrade ids open the same purchase screen.
            case R.id.menu_upgrade_pro_plus_ai:
            case R.id.menu_upgrade: {
                selected = NAVIGATION_OPTION.UPGRADE_TO_PRO;
                break;
            }

            case R.id.menu_invite: {
                selected = NAVIGATION_OPTION.INVITE_FRIENDS;
                break;
            }

            case R.id.menu_profile: {
                selected = NAVIGATION_OPTION.PROFILE;
                break;
            }

            case R.id.menu_starred: {
                selected = NAVIGATION_OPTION.STARRED;
                break;
            }

            case R.id.menu_notes: {
                selected = NAVIGATION_OPTION.MY_NOTES;
                break;
            }

            case R.id.menu_settings: {
                selected = NAVIGATION_OPTION.SETTINGS;
                break;
            }

            case R.id.menu_help: {
                selected = NAVIGATION_OPTION.HELP_FEEDBACK;
                break;
            }
        }
        if (selected != null && selected.action != null) {
            if(immedidate){
                navigateTo(selected, extras);
            }else{
                // Replaces any pick still waiting, so only the last one made before the drawer
                // closes is run.
                navigateToOption = selected;
                navigateToOptionExtras = extras;
            }

            // Both look-ups happen before selectedNavigationOption may change, so old is the
            // previously checked row.
            MenuItem curr = navigationList.getMenu().findItem(navigateTo);
            MenuItem old = navigationList.getMenu().findItem(selectedNavigationOption);

            switch (navigateTo) {

                // Chats and contacts become the stored selection and their rows are checked.
                case R.id.menu_chats: {
                    selectedNavigationOption = navigateTo;
                    curr.setChecked(true);
                    break;
                }

                case R.id.menu_contacts: {
                    selectedNavigationOption = navigateTo;
                    curr.setChecked(true);
                    break;
                }

                // Other entries open separate screens, so their row is unchecked and the previous
                // chats or contacts row is checked again.
                default: {
                    if (curr != null) {
                        curr.setChecked(false);
                    }
                    if (old != null) {
                        old.setChecked(true);
                    }
                }
            }

            // Closing fires onDrawerClosed when the drawer was open, which runs any pick parked
            // above.
            drawerLayout.closeDrawers();
        }
        // Cleared even when the id matched nothing.
        isShowOptionInProgress = false;
    }

    private void navigateTo(NAVIGATION_OPTION option, Bundle extras) {
        // The option's action object decides whether a fragment, an activity or a conversation
        // opens.
        option.action.execute(this, option, extras);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the drawer's restored state is in place so the indicator matches it; the
        // header profile load starts here too.
        drawerToggle.syncState();
        loadMyProfileInfo();
    }

    private void bindShellViewModel() {
        // Each profile value refreshes the header; each pro badge tick refreshes the upgrade
        // entries, and the tick value itself is ignored.
        VmStateBinder.bind(this, mainShellViewModel.getMyProfile(),
                profile -> {
                    if (profileHolder != null) {
                        profileHolder.updateWithProfile(profile);
                    }
                });
        VmStateBinder.bind(this, mainShellViewModel.getProBadgeTicks(),
                ticks -> updateNavigationMenu());
    }

    /**
     * On the view-model path only a refresh is requested; otherwise the loader is keyed by the
     * signed-in user's id under "username", and its result lands in MyProfileLoaderCallback.
     */
    private void loadMyProfileInfo() {
        if (vmPathEnabled) {
            mainShellViewModel.refreshMyProfile();
            return;
        }
        BundleBuilder myProfileLoaderBundle = new BundleBuilder();
        myProfileLoaderBundle.putString("username", SessionManager.getInstance().getUserId());
        Bundle args = myProfileLoaderBundle.build();
        getSupportLoaderManager().initLoader(MY_PROFILE_LOADER_ID, args, myProfileLoaderCallback);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The drawer toggle must be told about configuration changes, and the scrims are rebuilt
        // for the new insets.
        drawerToggle.onConfigurationChanged(newConfig);
        applyEdgeToEdgeScrims();
    }

    private void applyEdgeToEdgeScrims() {
        // Below Android 15 nothing is changed; from there the status bar scrim is always applied,
        // and the side scrims are applied when at least one of them exists.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            return;
        }
        View statusBarScrim = findViewById(R.id.ma_status_bar_scrim);
        applyStatusBarTopScrim(statusBarScrim);
        View scrimLeft = findViewById(R.id.ma_left_scrim);
        View scrimRight = findViewById(R.id.ma_right_scrim);
        View scrimBottom = findViewById(R.id.ma_bottom_scrim);
        if (scrimLeft != null || scrimRight != null) {
            applySideScrims(scrimLeft, scrimRight);
        }
        if (scrimBottom != null) {
            applyBottomScrim(scrimBottom);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A home tap handled by the toggle opens or closes the drawer and hides the keyboard.
        if (drawerToggle.onOptionsItemSelected(item)) {
            Utils.hideKeyboard(navigationList);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void enterHotline(String threadId) {
        // Hotline entries open without extras.
        enterConversation(threadId, null);
    }

    public void enterConversation(String threadId, Bundle extras) {
        // A null or empty thread id does nothing. replaceExtras swaps in the caller's whole bundle
        // first, so the three keys set after it win over any same-named keys in that bundle.
        if (!TextUtils.isEmpty(threadId)) {
            Intent intent = new Intent(this, ConversationDetail.class);
            if (extras != null) {
                intent.replaceExtras(extras);
            }
            intent.putExtra("conv_invoked_by", "MainActivity_EnterConversation");
            intent.putExtra("time_when_invoked", System.currentTimeMillis());
            intent.putExtra("thread_id", threadId);
            startActivity(intent);
        }
    }

    /**
     * A variant build returns an empty id, which enterConversation ignores, so no hotline opens.
     */
    private String hotlineThreadId(String threadId) {
        try {
            if (isVariant()) {
                return "";
            }

            // For the starred chat, a missing conversation is created and its thread id is
            // returned, which may differ from the requested one.
            if (Utils.isStarredChat(threadId)) {
                ConversationController convController = ConversationController.getInstance();
                Conversation conversation = convController.getConversationWithThreadId(threadId);
                if (conversation == null) {
                    conversation = convController.createConversation(Utils.FAVORITES_CHAT_NAME, SessionManager.getInstance().getUserId(), 4);
                }
                return conversation.getThreadId();
            } else if (Utils.isNoteToSelf(threadId)) {
                ConversationController convController = ConversationController.getInstance();
                Conversation conversation = convController.getConversationWithThreadId(threadId);
                if (conversation == null) {
                    conversation = convController.createMyNotesConversation();
                }
                return conversation.getThreadId();
            }
        } catch (Exception e) {
            // Nothing to do here
            return threadId;
        }
            // Any other id, or any exception on the way, returns the id unchanged.
            return threadId;
    }

    /**
     * Holds the drawer header views and fills them from a profile; defaultProfileImage keeps the
     * theme's default icon resource.
     */
    private static class ProfileHolder {
        TextView displayName, username;
        ImageView largeImage, smallImage;
        int defaultProfileImage;
        /**
         * Set while the blurred header image is loading and cleared by either load callback, so
         * overlapping updates do not start more image loads.
         */
        boolean isLoadingImage = false;

        ProfileHolder(View navigationHeaderView, int defaultProfileImageResourceId) {
            displayName = navigationHeaderView.findViewById(R.id.pc_name);
            username = navigationHeaderView.findViewById(R.id.pc_username);
            largeImage = navigationHeaderView.findViewById(R.id.pc_large_image);
            smallImage = navigationHeaderView.findViewById(R.id.pc_profile_picture);
            this.defaultProfileImage = defaultProfileImageResourceId;
        }

        private void updateWithProfile(Profile profile) {
            // A null profile leaves the header unchanged.
            if (profile != null) {

                LanvodexApplication.getInstance().submitGeneralBackgroundJob(new Runnable() {
                    @Override
                    public void run() {
                        // The username comes from the stored profile JSON read on a background
                        // job; a parse error leaves it null and the username view is not touched.
                        JSONObject myProfileObject = null;
                        try {
                            myProfileObject = ProfilesController.getInstance().getMyProfileObject();
                        } catch (JSONException e) {

                        }

                        final JSONObject finalMyProfileObject = myProfileObject;
                        LanvodexApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (finalMyProfileObject != null) {
                                        String username = finalMyProfileObject.optString("username");
                                        // Shown only when non-empty, so an empty username keeps
                                        // whatever the view had.
                                        if (!TextUtils.isEmpty(username)) {
                                            ProfileHolder.this.username.setText(username);
                                            ProfileHolder.this.username.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // ignore
                                }
                            }
                        });
                    }
                });

                // Name and badge are set at once on the calling thread, before the background
                // username read finishes.
                displayName.setText(profile.getFirstLast());
                int badgeResId = getProBadge();
                displayName.setCompoundDrawablesWithIntrinsicBounds(0, 0, badgeResId, 0);

                // Load the small profile picture and the blurred large one
                if (!isLoadingImage) {
                    isLoadingImage = true;
                    ImageCache.getInstance().getProfileImage(profile, smallImage, ImageCache.stubNavProfileBitmap);
                    // A null image or a failure clears the large image; a loaded bitmap is left
                    // for the cache to place.
                    ImageCache.getInstance().fetchBlurredProfilePictureWithSignature(profile, largeImage, new LoadCallback<Bitmap>() {
                        @Override
                        public void onDataLoaded(Bitmap data) {
                            isLoadingImage = false;
                            if (data == null) {
                                largeImage.setImageBitmap(null);
                            }
                        }

                        @Override
                        public void onLoadFailed(String reason) {
                            isLoadingImage = false;
                            largeImage.setImageBitmap(null);
                        }
                    });
                }
            }
        }

        /**
         * Pro plus AI wins over plain pro; 0 means no drawable, which clears the badge in
         * setCompoundDrawablesWithIntrinsicBounds.
         */
        private static int getProBadge() {
            return ProPlusAiUtil.isProPlusAiUser()
                    ? R.drawable.pro_ai
                    : LanvodexApplication.getInstance().isLanvodexPro()
                    ? R.drawable.ic_pro_white
                    : 0;
        }
    }

    private class MyProfileLoaderCallback implements LoaderManager.LoaderCallbacks<Profile> {

        @Override
        public Loader<Profile> onCreateLoader(int id, Bundle args) {
            Loader<Profile> loader = null;
            // loadMyProfileInfo always passes args, so the null case would return no loader.
            if (args != null) {
                String username = args.getString("username");

                loader = new SingleProfileLoader(MainActivity.this, username);
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Profile> loader, Profile data) {
            // Every finished load, including one redelivered by initLoader, refreshes the header.
            profileHolder.updateWithProfile(data);
        }

        @Override
        public void onLoaderReset(Loader<Profile> loader) {
        }
    }

    /**
     * The toggle also swaps the action bar title for the drawer's state and runs picks that were
     * deferred until the drawer closed.
     */
    private final class NavDrawerListener extends ActionBarDrawerToggle {
        public NavDrawerListener(Activity activity, DrawerLayout drawerLayout, int open, int close) {
            super(activity, drawerLayout, open, close);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            // Restores the screen's title and rebuilds the options menu for the closed state.
            getSupportActionBar().setTitle(title);
            invalidateOptionsMenu();
            if (navigateToOption != null) {
                // The pending pick is cleared after it runs.
                navigateTo(navigateToOption, navigateToOptionExtras);
                navigateToOption = null;
                navigateToOptionExtras = null;
            }
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Each open shows the drawer title and reloads the header profile.
            getSupportActionBar().setTitle(drawerTitle);
            invalidateOptionsMenu();
            loadMyProfileInfo();
        }
    }

    /**
     * Shared by every drawer entry; it receives the activity, the option itself and any extras.
     */
    private interface NavigationOptionAction {
        void execute(MainActivity activity, NAVIGATION_OPTION option, Bundle extras);
    }

    /**
     * Shows the given fragment class through the activity's showFragment.
     */
    private static class ShowFragmentAction implements NavigationOptionAction {
        Class<? extends Fragment> fragmentClass;

        ShowFragmentAction(Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        @Override
        public void execute(MainActivity activity, NAVIGATION_OPTION option, Bundle extras) {
            activity.showFragment(fragmentClass, option, extras);
        }
    }

    /**
     * Opens the starred chat, creating it first if needed, through hotlineThreadId.
     */
    private static class StarredAction extends HotlineAction {
        @Override
        String getThreadId() {
            return Utils.getStarredChatThreadId();
        }
    }

    /**
     * Opens the note-to-self chat the same way.
     */
    private static class SelfNoteAction extends HotlineAction {
        @Override
        String getThreadId() {
            return Utils.getNoteToSelfThreadId();
        }
    }

    /**
     * Base for entries that start an activity; subclasses can add extras by overriding getIntent.
     */
    private static abstract class IntentNavigationAction implements NavigationOptionAction {
        Class<? extends Activity> activityClass;

        IntentNavigationAction(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
        }

        Intent getIntent(Context context) {
            return new Intent(context, activityClass);
        }
    }

    private static class StartActivityAction extends IntentNavigationAction {

        StartActivityAction(Class<? extends Activity> activityClass) {
            super(activityClass);
        }

        /**
         * Extras are optional and are added after getIntent, so they override extras the intent
         * already carries.
         */
        @Override
        public void execute(MainActivity activity, NAVIGATION_OPTION option, Bundle extras) {
            Intent intent = getIntent(activity);
            if (extras != null) {
                intent.putExtras(extras);
            }
            activity.startActivity(intent);
        }

        /**
         * Overload without an option; extras are always added.
         */
        public void execute(MainActivity activity, Bundle extras) {
            Intent intent = getIntent(activity);
            intent.putExtras(extras);
            activity.startActivity(intent);
        }
    }

    private static class UpgradeToProAction extends StartActivityAction {

        UpgradeToProAction(Class<? extends Activity> activityClass) {
            super(activityClass);
        }

        /**
         * Adds a source and a feature extra; caller extras with the same keys replace them,
         * because execute merges them later.
         */
        @Override
        Intent getIntent(Context context) {
            Intent intent = super.getIntent(context);
            intent.putExtra("from", "chat_list");
            intent.putExtra("feature", "general");
            return intent;
        }

        @Override
        public void execute(MainActivity activity, NAVIGATION_OPTION option, Bundle extras) {
            super.execute(activity, option, extras);
        }
    }

    private static class StartActivityForResultAction extends IntentNavigationAction {
        int requestCode;

        StartActivityForResultAction(Class<? extends Activity> activityClass, int requestCode) {
            super(activityClass);
            this.requestCode = requestCode;
        }

        /**
         * Caller extras are optional; the result returns with this entry's request code.
         */
        @Override
        public void execute(MainActivity activity, NAVIGATION_OPTION option, Bundle extras) {
            Intent intent = getIntent(activity);
            if (extras != null) {
                intent.putExtras(extras);
            }
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private static class InviteAction extends StartActivityForResultAction {

        InviteAction(Class<? extends Activity> activityClass, int requestCode) {
            super(activityClass, requestCode);
        }

        @Override
        public void execute(MainActivity activity, NAVIGATION_OPTION option, Bundle extras) {
            // The invite screen starts first, then an "/invite" analytics event is tracked with
            // from set to "settings".
            super.execute(activity, option, extras);
            JSONObject prop = null;
            try {
                prop = new JSONObject();
                prop.put("from", "settings");
            } catch (Exception ex) {
                // ignore
            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/invite", prop);
        }
    }

    private abstract static class HotlineAction implements NavigationOptionAction {

        abstract String getThreadId();

        @Override
        public void execute(MainActivity activity, NAVIGATION_OPTION option, Bundle extras) {
            // The subclass's thread id goes through hotlineThreadId before the conversation opens.
            activity.enterHotline(activity.hotlineThreadId(getThreadId()));
        }

    }

    @Override
    public boolean isVariant() {
        // Always false here, so hotlineThreadId resolves starred and note-to-self chats instead of
        // returning an empty id.
        return false;
    }

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // This screen installs its own toolbar as the action bar in onCreate.
        return false;
    }

    @Override
    protected int getContentViewLayoutId() {
        // Layout holding the drawer, the navigation view, the content frame and the scrim views
        // looked up above.
        return R.layout.main_activity;
    }

}
