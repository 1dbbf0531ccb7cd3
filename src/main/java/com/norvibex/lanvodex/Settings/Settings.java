/*
 * Builds the top-level settings screen. onCreate sets up either a legacy action bar or its own
 * toolbar, depending on a build check, and fills a RecyclerView with every SETTING entry that is
 * not debugOnly. Row taps go through handleSetting to the matching activity, and some taps also
 * log an analytics event. Two view models feed the screen: the settings view model's pro flag
 * drives refreshUI, which rebuilds the upgrade banner, and the phone-claim view model's banner
 * state is pushed into the adapter, which adds or removes the phone-number row. The activity is a
 * banner listener only between onStart and onStop.
 */
package com.norvibex.lanvodex.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvibex.lanvodex.Banner.BannerController;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Notification.LocalNotificationManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.LanvodexSignal.LinkedDevices;
import com.norvibex.lanvodex.billing.PurchaseProAiActivity;
import com.norvibex.lanvodex.contacts.FriendsAndContactsList;
import com.norvibex.lanvodex.contacts.InviteMembers;
import com.norvibex.lanvodex.designsystem.debug.NewScreenDebugActivity;
import com.norvibex.lanvodex.phoneclaim.ClaimBannerState;
import com.norvibex.lanvodex.phoneclaim.ClaimSource;
import com.norvibex.lanvodex.phoneclaim.PhoneClaimActivity;
import com.norvibex.lanvodex.phoneclaim.PhoneClaimViewModel;
import com.norvibex.lanvodex.phoneclaim.debug.PhoneClaimDebugActivity;
import com.norvibex.lanvodex.phoneclaim.ui.PhoneNumberSettingRowKt;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.Flow;

import org.json.JSONObject;

/**
 * Top-level settings screen listing the individual settings sections.
 */
public class Settings extends LanvodexActivity implements BannerController.updateBannerListener {

    /**
     * Test hook: when both this and settingsIsProQueryForTest are set before the activity is
     * created, createSettingsViewModel builds the view model from them instead of using the
     * default factory.
     */
    @VisibleForTesting
    static Flow<Unit> settingsTicksForTest;

    /**
     * Test hook paired with settingsTicksForTest; setting only one of the two leaves the default
     * view model in use.
     */
    @VisibleForTesting
    static Function0<Boolean> settingsIsProQueryForTest;

    /**
     * Singleton captured when the activity is constructed; setupBanner uses this field, while
     * other methods call getInstance() again.
     */
    private BannerController bannerController = BannerController.getInstance();
    /**
     * Created in onCreate; its isPro stream drives refreshUI.
     */
    private SettingsViewModel settingsViewModel;
    /**
     * Its banner state decides whether the PHONE_NUMBER row is listed, and it supplies the
     * verified phone passed on when that row is tapped.
     */
    private PhoneClaimViewModel phoneClaimViewModel;
    private SettingsAdapter settingsAdapter;

    /**
     * The divider for the go pro banner.
     */
    private View vproBannerDivider;

    /**
     * Activity code for starting invite friends activity
     */
    private final int INVITE_MEMBERS_ACTION = 60;


    /**
     * Rows of the settings list in display order, each with icon, trailing arrow and label
     * resources plus a debugOnly flag. onCreate drops debugOnly entries, and setPhoneClaimState
     * uses ordinal order to place PHONE_NUMBER, so reordering constants moves where that row is
     * inserted.
     */
    enum SETTING {
        INVITE_FRIENDS(R.drawable.invite_settings_icon, R.drawable.arrow_icon, R.string.invite_more_friends, false),
        NOTIFICATIONS(R.drawable.notifications_icon_grey, R.drawable.arrow_icon, R.string.notifications_settings, false),
        AUDIO(R.drawable.audio_icon, R.drawable.arrow_icon, R.string.audio_settings, false),
        /**
         * debugOnly, so onCreate never lists it; handleSetting opens the contacts list for it.
         */
        BLUETOOTH(R.drawable.leave_chat_icon, R.drawable.arrow_icon, R.string.backdoor, true),
        PREFERENCES(R.drawable.nav_settings_icon, R.drawable.arrow_icon, R.string.preferences, false),
        ACCOUNT_SETTINGS(R.drawable.accountprefferences_icon, R.drawable.arrow_icon, R.string.account_settings, false),
        /**
         * Not debugOnly, so it starts in the list; the adapter then removes or re-adds it whenever
         * the phone-claim state changes.
         */
        PHONE_NUMBER(R.drawable.accountprefferences_icon, R.drawable.arrow_icon, R.string.phone_number_setting, false),
        LINKED_DEVICES(R.drawable.linked_devices, R.drawable.arrow_icon, R.string.linked_devices_menu_item, false),
        ABOUT_LANVODEX(R.drawable.aboutvoxer_icon, R.drawable.arrow_icon, R.string.info, false),
        HELP_AND_FEEDBACK(R.drawable.ic_nav_helpfeedback, R.drawable.arrow_icon, R.string.help_and_feedback, false),
        DEVELOPERS(R.drawable.developer_icon, R.drawable.arrow_icon, R.string.developers, true),
        FUNCTION_TESTING(R.drawable.developer_icon, R.drawable.arrow_icon, R.string.functional_testing, true),
        NETWORK_FUNCTION_TESTING(R.drawable.developer_icon, R.drawable.arrow_icon, R.string.network_function_testing, true),
        PHONE_CLAIM_DEBUG(R.drawable.developer_icon, R.drawable.arrow_icon, R.string.phone_claim_debug, true),
        NEW_SCREEN_DEBUG(R.drawable.developer_icon, R.drawable.arrow_icon, R.string.new_screen_debug, true);
        private int iconId;
        private int labelId;
        private int arrowId;
        private boolean debugOnly;

        /**
         * Argument order is icon, arrow, label, so the arrow comes before the label, unlike the
         * field declarations.
         */
        SETTING(@DrawableRes int iconId, @DrawableRes int arrowId, @StringRes int labelId, boolean debugOnly) {
            this.iconId = iconId;
            this.arrowId = arrowId;
            this.labelId = labelId;
            this.debugOnly = debugOnly;
        }
    }


    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // Same check as onCreate, so the theme includes an action bar exactly when onCreate takes
        // the setupActionBar path instead of the toolbar.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        boolean isBuildNumberLessThanMArshmallow = BuildConfigUtil.Companion.isLesserThanVanillaIceCream();

        if (isBuildNumberLessThanMArshmallow) {
            setupActionBar(R.string.settings);
        } else {
            // Newer path: the layout's own toolbar becomes the support action bar, with a status
            // bar scrim applied above it.
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar can return null; the up button and title are set only when it
            // exists.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.settings);
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler);
        List<SETTING> settingList = new ArrayList<>();

        // values() returns constants in declaration order, so the list keeps enum order minus
        // debug-only entries, which the adapter's insertion search depends on.
        for (SETTING setting : SETTING.values()) {
            if (!setting.debugOnly) {
                settingList.add(setting);
            }
        }

        SettingsAdapter.OnItemClickListener l = new SettingsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SETTING setting) {
                handleSetting(setting);
            }

        };

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter keeps this same list object and mutates it when the phone row is added or
        // removed.
        settingsAdapter = new SettingsAdapter(this, settingList);
        settingsAdapter.setOnItemClickListener(l);
        recyclerView.setAdapter(settingsAdapter);

        // Must be assigned before refreshUI can run, since setupBanner changes its visibility.
        vproBannerDivider = findViewById(R.id.st_go_pro_banner_divider);

        settingsViewModel = createSettingsViewModel();
        // Each emitted pro flag is handed to refreshUI.
        VmStateBinder.bind(this, settingsViewModel.isPro(), this::refreshUI);

        phoneClaimViewModel = new ViewModelProvider(this).get(PhoneClaimViewModel.class);
        // Each new banner state goes to the adapter, which may add or remove the phone-number row
        // and redraws the list.
        VmStateBinder.bind(this, phoneClaimViewModel.getBannerState(), v -> settingsAdapter.setPhoneClaimState(v));
    }

    /**
     * Uses a hand-built factory only when both test hooks are set; otherwise the default provider
     * creates the view model. The unchecked cast holds because get asks for SettingsViewModel.
     */
    private SettingsViewModel createSettingsViewModel() {
        if (settingsTicksForTest != null && settingsIsProQueryForTest != null) {
            return new ViewModelProvider(
                    this,
                    new ViewModelProvider.Factory() {

                        @NonNull
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                            return (T) new SettingsViewModel(settingsTicksForTest, settingsIsProQueryForTest);
                        }
                    }).get(SettingsViewModel.class);
        }
        return new ViewModelProvider(this).get(SettingsViewModel.class);
    }

    /**
     * Maps a tapped row to its destination. Cases that pass a path string have it logged by
     * startSettingsActivity; NOTIFICATIONS and AUDIO log the same path. Invite friends and linked
     * devices use helpers because they add extras or expect a result.
     */
    private void handleSetting(SETTING setting) {
        switch (setting) {
            case INVITE_FRIENDS:
                handleInviteFriends();
                break;
            case LINKED_DEVICES:
                handleLinkedDevices();
                break;
            case NOTIFICATIONS:
                startSettingsActivity(NotificationSettingsActivity.class, "/audio_and_notifications");
                break;
            case AUDIO:
                startSettingsActivity(AudioSettings.class, "/audio_and_notifications");
                break;
            case ACCOUNT_SETTINGS:
                startSettingsActivity(AccountSettings.class, "/account");
                break;
            case PHONE_NUMBER:
                // The banner state's current value must be non-null at tap time, since
                // getVerifiedPhone is called on it directly.
                startActivity(PhoneClaimActivity.Companion.createIntent(
                        this,
                        ClaimSource.SETTINGS,
                        phoneClaimViewModel.getBannerState().getValue().getVerifiedPhone()));
                break;
            case PREFERENCES:
                startSettingsActivity(PreferencesActivity.class, null);
                break;
            case ABOUT_LANVODEX:
                startSettingsActivity(Info.class, null);
                break;
            case HELP_AND_FEEDBACK:
                startSettingsActivity(FeedbackActivity.class, null);
                break;
            case DEVELOPERS:
                startSettingsActivity(Developer.class, null);
                break;
            case FUNCTION_TESTING:
                startSettingsActivity(FunctionTesting.class, null);
                break;
            case NETWORK_FUNCTION_TESTING:
                startSettingsActivity(NetworkFunctionTesting.class, null);
                break;
            case PHONE_CLAIM_DEBUG:
                startSettingsActivity(PhoneClaimDebugActivity.class, null);
                break;
            case NEW_SCREEN_DEBUG:
                startSettingsActivity(NewScreenDebugActivity.class, null);
                break;
            case BLUETOOTH:
                startSettingsActivity(FriendsAndContactsList.class, null);
                break;
        }
    }

    /**
     * Starts clazz with no extras; a non-null control is then logged as an event with no
     * properties, and a null control logs nothing.
     */
    private void startSettingsActivity(Class<? extends Activity> clazz, String control) {
        startActivity(new Intent(this, clazz));
        if (control != null) {
            LanvodexApplication.getInstance().trackMixPanelEvent(control, null);
        }
    }

    private void handleLinkedDevices() {
        // The "from" extra tells LinkedDevices it was opened from settings.
        Intent intent = new Intent(this, LinkedDevices.class).putExtra("from", "settings");
        startActivity(intent);
    }

    /**
     * Starts InviteMembers for a result so onActivityResult can show a confirmation, then logs the
     * invite event tagged from=settings.
     */
    private void handleInviteFriends() {
        Intent intent = new Intent(this, InviteMembers.class);
        startActivityForResult(intent, INVITE_MEMBERS_ACTION);
        // If building the JSON throws, the exception is swallowed and the event is still tracked
        // with whatever options holds.
        JSONObject options = null;
        try {
            options = new JSONObject();
            options.put("from", "settings");
        } catch (Exception ignored) {
        }

        LanvodexApplication.getInstance().trackMixPanelEvent("/invite", options);
    }

    /**
     * Pops up a dialog to ask user if they really want to mark ALL messages as heard.
     * If the user chooses yes, all text, image, audio and video messages are marked as read in the background.
     */
    private void handleMarkAll() {
        AlertDialog.Builder sb = new AlertDialog.
                Builder(this);
        sb.setTitle(R.string.are_you_sure_confirmation_title);
        // The dialog is built and shown only when this count is above zero; with zero the method
        // returns without any UI.
        int count = ConversationController.getInstance().getUnReadChatCount("");
        if (count > 0) {
            // count both picks the plural form and fills its placeholder, so a count of 3 yields
            // the plural text with 3 in it.
            sb.setMessage(getResources().getQuantityString(R.plurals.mark_all_msgs_account_heard_confirm, count, count));
            sb.setCancelable(true);

            sb.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Marking runs on a background executor so the UI thread is not
                            // blocked; the dialog is dismissed right away without waiting for it
                            // to finish.
                            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(new Runnable() {
                                @Override
                                public void run() {
                                    MessageHeader.CONTENT_TYPES contentTypes[] = {MessageHeader.CONTENT_TYPES.TEXT,
                                            MessageHeader.CONTENT_TYPES.IMAGE,
                                            MessageHeader.CONTENT_TYPES.AUDIO,
                                            MessageHeader.CONTENT_TYPES.VIDEO};
                                    ConversationController.getInstance().markAllMessagesAsReadByContentType(contentTypes);
                                }
                            });
                            // Dismissal is skipped when the activity is already finishing.
                            if (!isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    });
            sb.setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (!isFinishing()) {
                                dialog.dismiss();
                            }
                        }
                    });
            sb.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the invite request is handled here, and its result data goes to
        // formatInvitationSentMessage; every other request code is passed to the superclass.
        if (requestCode == INVITE_MEMBERS_ACTION) {
            // 100 is the result code InviteMembers returns when nothing was sent
            if (resultCode != 100)
                LocalNotificationManager.getInstance().sendAnInAppNotification(
                        this,
                        InviteMembers.formatInvitationSentMessage(this, data),
                        "", null);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister call in onStop, so banner updates reach this screen only
        // while it is started.
        BannerController.getInstance().registerBannerListener(this);
    }

    private void gotoUpgradeScreen(int index) {

        // Opens the purchase screen tagged as coming from settings for the general feature.
        Intent intent = new Intent(this, PurchaseProAiActivity.class);
        intent.putExtra("from", "settings");
        intent.putExtra("feature", "general");
        startActivity(intent);
        return;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the onStart registration so the controller stops calling back into a stopped
        // activity.
        BannerController.getInstance().unregisterBannerListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the pro flag from the application on every resume, alongside the view model
        // stream, and asks the phone-claim view model to refresh its banner state.
        refreshUI(LanvodexApplication.getInstance().isLanvodexPro());
        phoneClaimViewModel.checkBannerStatus(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * runOnUiThread lets this be called from any thread and runs at once when already on the UI
     * thread. The banner type is chosen first, then the view is generated from it.
     */
    private void refreshUI(Boolean isLanvodexPro) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setupBanner(isLanvodexPro);

                updateBanner();
            }
        });
    }

    /**
     * The upgrade banner and its divider show only for users who are neither business users nor
     * pro. For example, a business user who is not pro gets banner type NONE and a hidden divider.
     */
    private void setupBanner(boolean isLanvodexPro) {

        boolean showUpgradeBanner = !LanvodexApplication.getInstance().isBusinessUser();
        if (showUpgradeBanner && !isLanvodexPro) {
            BannerController.createProPlusAiBanner(getApplicationContext(), true);
            vproBannerDivider.setVisibility(View.VISIBLE);
        } else {
            bannerController.setBannerType(BannerController.BANNER_TYPE.NONE, null);
            vproBannerDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateBanner() {
        // Builds the banner view from whatever type the controller currently holds.
        BannerController.getInstance().generateBannerView(this);
    }

    @Override
    public void handleIntent(Intent intent) {
        // A click_through on the vpro_banner opens the upgrade screen; a dismiss action does
        // nothing.
        String action = intent.getAction();
        String bannerType = intent.getStringExtra("banner_id");

        if (action.equals("click_through")) {
            if (bannerType.equals("vpro_banner")) {
                gotoUpgradeScreen(0);
            }
        } else if (action.equals("dismiss")) {
        }
    }

    /**
     * Adapter over the activity's mutable SETTING list with two row kinds: inflated default rows
     * and a Compose row for PHONE_NUMBER.
     */
    private static class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

        private static final int VIEW_TYPE_DEFAULT = 0;
        private static final int VIEW_TYPE_PHONE_NUMBER = 1;

        private List<SETTING> settings;
        private OnItemClickListener mListener;
        /**
         * Used to render the phone row until the first setPhoneClaimState call replaces it.
         */
        private ClaimBannerState phoneClaimState = new ClaimBannerState(true, false, null);

        private Context context;

        public SettingsAdapter(Context context, List<SETTING> settings) {
            this.settings = settings;
            this.context = context;
        }

        public int getCount() {
            return settings.size();
        }

        /**
         * Stores the state, then syncs list membership: PHONE_NUMBER is inserted only if absent,
         * before the first entry with a higher ordinal, and removed only if present, so it never
         * appears twice.
         */
        void setPhoneClaimState(ClaimBannerState phoneClaimState) {
            this.phoneClaimState = phoneClaimState;
            boolean targetContainsSetting = PhoneNumberSettingRowKt.shouldShowPhoneNumberRow(phoneClaimState);
            boolean currentContainsSetting = settings.contains(SETTING.PHONE_NUMBER);
            if (targetContainsSetting && !currentContainsSetting) {
                // find first item after
                int position = settings.size();
                // Example: with INVITE_FRIENDS, NOTIFICATIONS, AUDIO, PREFERENCES,
                // ACCOUNT_SETTINGS, LINKED_DEVICES, ... the first later ordinal is LINKED_DEVICES
                // at index 5, so PHONE_NUMBER goes at 5; if no later entry exists it is appended.
                for (int i = 0; i < settings.size(); i++) {
                    SETTING s = settings.get(i);
                    if (s.ordinal() > SETTING.PHONE_NUMBER.ordinal()) {
                        position = i;
                        break;
                    }
                }
                settings.add(position, SETTING.PHONE_NUMBER);
            } else if (!targetContainsSetting && currentContainsSetting) {
                settings.remove(SETTING.PHONE_NUMBER);
            }

            // A full refresh, since insertion or removal shifts positions and the phone row's
            // content depends on the new state.
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // PHONE_NUMBER has its own view type so RecyclerView never reuses a ComposeView holder
            // for a default row or the reverse.
            if (settings.get(position) == SETTING.PHONE_NUMBER) {
                return VIEW_TYPE_PHONE_NUMBER;
            }
            return VIEW_TYPE_DEFAULT;
        }

        @Override
        public SettingsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_PHONE_NUMBER) {
                // The Compose row is built in code at full width and wrapped height. Its holder
                // neither looks up child views nor sets a click listener; taps arrive through the
                // callback set in onBindViewHolder.
                ComposeView composeView = new ComposeView(context);
                composeView.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ViewHolder(composeView, true);
            }
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.settings_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SettingsAdapter.ViewHolder holder, int position) {
            SETTING setting = settings.get(position);
            if (setting == SETTING.PHONE_NUMBER && holder.itemView instanceof ComposeView composeView) {
                // Renders the phone row from the latest state; its tap callback goes to the same
                // listener as the other rows.
                PhoneNumberSettingRowKt.bindPhoneNumberSettingRow(
                        composeView,
                        phoneClaimState,
                        () -> {
                            if (mListener != null) {
                                mListener.onItemClick(holder.itemView, SETTING.PHONE_NUMBER);
                            }
                        });
                return;
            }
            // A zero resource id clears the image instead of being passed to setImageResource; the
            // arrow below follows the same rule.
            if (setting.iconId == 0) {
                holder.imageView.setImageDrawable(null);
            } else {
                holder.imageView.setImageResource(setting.iconId);
            }
            if (setting.arrowId == 0) {
                holder.arrowImage.setImageDrawable(null);
            } else {
                holder.arrowImage.setImageResource(setting.arrowId);
            }
            holder.textView.setText(setting.labelId);
        }

        @Override
        public int getItemCount() {
            return settings.size();
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mListener = listener;
        }

        public interface OnItemClickListener {
            void onItemClick(View itemView, Settings.SETTING setting);
        }

        /**
         * Default rows look up their child views and handle their own clicks. The Compose
         * constructor leaves those fields null, which holds because onBindViewHolder returns
         * before touching them for that row.
         */
        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView imageView;
            private TextView textView;
            private ImageView arrowImage;


            public ViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                textView = itemView.findViewById(R.id.text);
                arrowImage = itemView.findViewById(R.id.arrow);

                itemView.setOnClickListener(this);
            }

            public ViewHolder(View itemView, boolean composeRow) {
                super(itemView);
            }

            @Override
            public void onClick(View v) {
                // The setting is looked up by layout position at click time, so a tap maps to the
                // current list even after the phone row is inserted or removed.
                if (mListener != null) mListener.onItemClick(v, settings.get(getLayoutPosition()));
            }
        }
    }

}
