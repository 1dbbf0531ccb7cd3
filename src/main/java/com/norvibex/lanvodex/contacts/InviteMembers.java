/*
 * Shows the device's address-book contacts, lets the user tick some or all of them, and sends
 * invitations by direct SMS, by an email chooser and by conversation-start requests. A remote flag
 * read once in onCreate picks one of two paths. On the ViewModel path, InviteMembersViewModel owns
 * the rows, selection and query, and InviteMembersRowAdapter draws them. On the legacy path,
 * ContactsController answers through initData, ContactLoadTask sorts the contacts off the main
 * thread, and CustomInvitesAdapter with ContactsSearchFilter draws and filters them against the
 * shared selectedSet. Both paths end in sendNotificationsToSelectedContacts, which sends the
 * invites, logs analytics, returns the invited names and finishes the activity.
 */
package com.norvibex.lanvodex.contacts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Intents.UrlUtils;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Settings.LanvodexPermissionsDialogFragment;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.ConfigsFromServerUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.PermUtils;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexListActivity;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the contacts retrieval callback so ContactsController can deliver results through
 * initData and onEmptyResults. The scroll-listener methods have empty bodies.
 */
public class InviteMembers extends LanvodexListActivity implements AbsListView.OnScrollListener, ContactsController.ContactsRetrievalCallback {
    private static final RVLog logger = new RVLog("InviteMembers");

    private SearchView          searchView                  = null;

    /**
     * Legacy-path selection, shared by the adapter's click handler, select-all and the send flow.
     * On the ViewModel path it is only refilled as a mirror just before sending. Contact defines
     * no equals or hashCode, so membership is by object identity.
     */
    private Set<Contact>        selectedSet                 = new HashSet<>();
    /**
     * Key of the string list of invited names put into the result intent;
     * formatInvitationSentMessage reads the same key back.
     */
    public static final String EXTRA_INVITED_NAMES = "invited_names";
    /**
     * Set just before finish after a send; onPause passes it to
     * PredictiveBackController.shouldRunExitSideEffect when deciding whether to log a cancel.
     */
    private boolean             invitesSent                 = false;
    /**
     * Makes logInviteCancelAnalytics log the cancel event at most once per activity instance.
     */
    private boolean             inviteCancelApplied         = false;
    private PredictiveBackController predictiveBack;
    Button                      sendMessage;
    Button                      selectAllButton;

    private CustomInvitesAdapter invitesAdapter;
    private InviteMembersViewModel inviteMembersViewModel;
    private InviteMembersRowAdapter inviteRowAdapter;

    /**
     * Read once in onCreate from a remote flag. It decides which adapter loadUIComponents creates
     * and which selection source every later handler consults.
     */
    private boolean vmPathEnabled;
    /**
     * Result code set at the start of onCreate, so the caller gets it unless a send replaces it
     * with RESULT_OK and the names list.
     */
    public static final int HIDE_NOTIFICATION = 100;
    private View emptyView = null;
    private MenuItem selectAllMenu;
    /**
     * True after select-all on the legacy path, and copied from the ViewModel on the ViewModel
     * path. It switches the send loop into bulk mode: SMS or email only, no conversations, and the
     * sent lists are uploaded.
     */
    private boolean isSelectAll = false;

    /**
     * The full sorted legacy list. ContactLoadTask replaces it, the search filter and select-all
     * read from it, and addToMap and removeFromMap add or remove temporary contacts in it.
     */
    private List<Contact> phoneContactListData = new LinkedList<>();
    /**
     * Maps each section key to its start position, as supplied by ContactsController.
     * getPositionForSection looks positions up here.
     */
    private Map<String, Integer> alphaIndexerMap = new LinkedHashMap<String, Integer>();
    /**
     * The send loop keeps taking contacts only while the count of successful direct SMS is at most
     * this value.
     */
    private static final int SMS_SEND_LIMIT = 3000;

    /**
     * When set, createInviteMembersViewModel builds the ViewModel with this repository through a
     * custom factory instead of the default provider.
     */
    @VisibleForTesting
    static InviteMembersRepository inviteMembersRepositoryForTest;

    /**
     * Toggle for the bottom select-all button. The button's current label decides the mode, so
     * both branches update the label and the menu title together to keep the two controls in step.
     */
    private final View.OnClickListener selectAllListner = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String deSelect = getResources().getString(R.string.deselect_all);
            // Compared without regard to case against the localized deselect text; a match means
            // select-all is active and this click undoes it.
            if (selectAllButton.getText().toString().equalsIgnoreCase(deSelect)) {
                selectAllButton.setText(getResources().getString(R.string.select_all));
                selectAllMenu.setTitle(getResources().getString(R.string.select_all));
                // Only the store for the active path exists, because loadUIComponents creates the
                // legacy adapter only when the ViewModel path is off; the null checks skip the
                // other one.
                if (invitesAdapter != null) {
                    invitesAdapter.deselectAllItems();
                }
                if (vmPathEnabled && inviteMembersViewModel != null) {
                    inviteMembersViewModel.deselectAll();
                }
                // Recomputes the count shown on the send button after the selection changed.
                toggleSendButton();
                selectAllButton.setBackgroundResource(R.drawable.lanvodex_orange_button_selector);

                // The deselect event carries the server variation key, defaulting to "none". A
                // JSONException only prints its stack trace and the event is still sent.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.putOpt("server_config", ConfigsFromServerUtil
                            .getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "variation_key", "none"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LanvodexApplication.getInstance().trackMixPanelEvent("/invite/deselect_all", jsonObject);
            } else {
                selectAllButton.setText(deSelect);
                selectAllMenu.setTitle(deSelect);
                if (invitesAdapter != null) {
                    // The argument true makes selectAllItems refresh the list; the method also
                    // sets isSelectAll.
                    invitesAdapter.selectAllItems(true);
                }
                if (vmPathEnabled && inviteMembersViewModel != null) {
                    inviteMembersViewModel.selectAll();
                }
                toggleSendButton();
                selectAllButton.setBackgroundResource(R.drawable.lanvodex_grey_button_selector);
            }
        }
    };
    private boolean isEducationDialogDisplayed = false;
    private LanvodexPermissionsDialogFragment alertDialog;

    /**
     * Reloads contacts on every resume while the read permission is held. Otherwise it shows the
     * settings dialog, but only once, because alertDialog stays non-null after the first show. The
     * dialog is also held back while the educational dialog from onCreate is up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean permGranted = PermUtils.isReadContactsPermAvailable(InviteMembers.this);
        if (permGranted) {
            reload();
        } else {
            FragmentManager contactsPermFragManager = getSupportFragmentManager();
            if (alertDialog == null && !isEducationDialogDisplayed) {
                alertDialog = LanvodexPermissionsDialogFragment.newInstance(getString(R.string.contacts_perm_required_settings));
                alertDialog.show(contactsPermFragManager, "permissions_alert");
            }
        }
    }

    @Override
    protected String getMixpanelFromProp() {
        return "invite";
    }

    /**
     * Returns true on the same older releases for which onCreate uses setupActionBar instead of
     * the layout toolbar, so the theme and the layout agree.
     */
    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    /**
     * Order matters here. The ViewModel must exist before loadUIComponents, which picks the
     * adapter from vmPathEnabled. Binding needs the inviteRowAdapter that loadUIComponents
     * creates. Loading starts only after the views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_list);

        setResult(HIDE_NOTIFICATION);

        // On the ViewModel path the instance comes from ViewModelProvider scoped to this activity,
        // and resetForNewScreen runs each time onCreate runs.
        vmPathEnabled = FirebaseRemoteConfigManager.isScreenViewModelMigration2Enabled();
        if (vmPathEnabled) {
            inviteMembersViewModel = createInviteMembersViewModel();
            inviteMembersViewModel.resetForNewScreen();
        }

        // Older releases keep the themed action bar; newer ones draw scrims and use the layout toolbar.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.invite_list_title);
        } else {
            // The newer layout draws its own status-bar, gesture-bar and side scrims, painted with
            // the theme's appBackgroundColor.
            View statusBarScrim = findViewById(R.id.cdl_status_bar_scrim);
            applyStatusBarTopScrim(statusBarScrim);
            applyBottomScrimWithCustomBackground(
                    findViewById(R.id.cdl_gesture_bar_scrim),
                    R.attr.appBackgroundColor
            );
            applySideScrimsWithCustomBackground(
                    findViewById(R.id.ma_left_scrim),
                    findViewById(R.id.ma_right_scrim),
                    R.attr.appBackgroundColor
            );

            // The up arrow enabled here is handled in onOptionsItemSelected through
            // android.R.id.home.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.invite_list_title);
            }
        }

        loadUIComponents();
        if (vmPathEnabled) {
            bindInviteMembersViewModel();
        }

        // Logs the screen-open event with the caller's "fired_from" extra.
        trackMixpanelEvent(getIntent());

        // The flag is set before the dialog so that onResume, which runs right after onCreate,
        // does not also show the settings dialog on top of it.
        boolean permIsGranted = PermUtils.isReadContactsPermAvailable(this);
        if (!permIsGranted) {
            isEducationDialogDisplayed = true;
            showEducationalDialogForReadingContact();
        } else {
            reload();
        }

        setupPredictiveBackHandling();
    }

    /**
     * Returns the ViewModel scoped to this activity. When a test repository is set, the factory
     * constructs the ViewModel with it. A provider factory runs only when no instance is already
     * stored for this activity, so a recreated activity keeps its existing ViewModel.
     */
    private InviteMembersViewModel createInviteMembersViewModel() {
        if (inviteMembersRepositoryForTest == null) {
            return new ViewModelProvider(this).get(InviteMembersViewModel.class);
        }
        // A test repository is injected through a custom factory.
        return new ViewModelProvider(
                this,
                new ViewModelProvider.Factory() {
                    @Override
                    @NonNull
                    @SuppressWarnings("unchecked")
                    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                        // The cast is unchecked because the factory ignores modelClass; it is only
                        // ever asked for InviteMembersViewModel.
                        return (T) new InviteMembersViewModel(inviteMembersRepositoryForTest);
                    }
                }
        ).get(InviteMembersViewModel.class);
    }

    /**
     * On every state emission, resubmits the rows and refreshes the send button label. Once
     * loading has finished, it picks an empty message: "no contacts" when the base list is empty,
     * or "no search result" when an active query filters every row out. setEmptyView with length 0
     * hides the bottom panel, and it is shown again only when rows are present.
     */
    private void bindInviteMembersViewModel() {
        VmStateBinder.bind(this, inviteMembersViewModel.getState(), state -> {
            inviteRowAdapter.submit(state.getItems());
            toggleSendButton();
            if (!state.isLoading()) {
                if (state.getBaseRowCount() == 0) {
                    setEmptyView(getString(R.string.invites_no_contacts), false, 0, false);
                } else if (state.getItems().isEmpty() && state.getQueryActive()) {
                    setEmptyView(getString(R.string.no_search_result), false, 0, false);
                }
                if (!state.getItems().isEmpty()) {
                    toggleBottomPanel(true);
                }
            }
        });
    }

    /**
     * The positive button asks for the permission, and the answer arrives in
     * onRequestPermissionsResult. Skip reloads anyway: on the ViewModel path reload does nothing
     * without the permission, while the legacy path still asks the controller. Both buttons clear
     * isEducationDialogDisplayed so that a later resume may show the settings dialog.
     */
    private void showEducationalDialogForReadingContact() {
        Utils.showAlertDialog(this,
                R.string.read_contact_rationale_title,
                R.string.read_contact_rationale,
                (dialog, which) -> {
                    PermUtils.requestForContacts(this);
                    Utils.trackContactsDialogMixpanelEvent("invite_member_read_contacts_dialog", "ok");
                    isEducationDialogDisplayed = false;
                },
                (dialog, which) -> {
                    reload();
                    Utils.trackContactsDialogMixpanelEvent("invite_member_read_contacts_dialog", "cancel");
                    isEducationDialogDisplayed = false;
                },
                R.string.skip
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // read contacts
            case PermUtils.LANVODEX_PERMISSIONS_CONTACTS:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as denied.
                boolean permGranted = ArrayUtils.isNotEmpty(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permGranted) {
                    reload();
                } else {
                    onPermissionDenied();
                }
                break;

            // send SMS
            case PermUtils.LANVODEX_PERMISSIONS_SMS:
                // Granting SMS resumes the send that was started by the Send button, using
                // whichever selection store the active path uses.
                if (ArrayUtils.isNotEmpty(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (vmPathEnabled) {
                        if (inviteMembersViewModel != null) {
                            sendNotificationsToSelectedContacts(vmSelectedContacts());
                        }
                    } else if (invitesAdapter != null) {
                        sendNotificationsToSelectedContacts(invitesAdapter.getSelectedSet());
                    }
                } else {
                    // Uses the application context, so the toast does not depend on this
                    // activity's window.
                    Toast toast = Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(),
                            getString(R.string.sms_perm_required),
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs the screen-open event. A missing or empty "fired_from" extra is logged as "settings",
     * and a failure to build the JSON is ignored.
     */
    private static void trackMixpanelEvent(@NonNull Intent startIntent) {
        String from = startIntent.getStringExtra("fired_from");
        if (TextUtils.isEmpty(from)) {
            from = "settings";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("from", from);
        } catch (Exception ex) {
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/invite", jsonObject);
    }

    private void onPermissionDenied() {
        String msg = getString(R.string.contacts_perm_required);
        // needsHelp true adds an underlined link to the app's settings under the message; length 0
        // also hides the bottom invite panel.
        setEmptyView(msg, false, 0, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subscribes to the controller's contacts-loaded message, which handleMessage turns into a
        // reload.
        MessageBroker.registerObserverForNativeMessage(this, "contacts_controller_loaded_ab", false);
    }

    @Override
    public void onEmptyResults() {
        setEmptyView(getString(R.string.invites_no_contacts), false, 0, false);
    }

    /**
     * May be called off the main thread, so the task is created and executed on the UI thread as
     * AsyncTask requires. The raw collection is cast to PhoneContact without checking.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void initData(final Collection<?> c, final Map<String, Integer> alphaIdxMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ContactLoadTask task = new ContactLoadTask((Collection<PhoneContact>) c, alphaIdxMap);
                task.execute();
            }
        });
    }

    /**
     * Builds one Contact per PhoneContact in iteration order; it runs inside doInBackground,
     * before sorting.
     */
    private List<Contact> createContactsList(final Collection<PhoneContact> phoneContacts) {
        List<Contact> output = new ArrayList<>(phoneContacts.size());

        for (PhoneContact pc : phoneContacts) {
            Contact c = Contact.newContact(pc);
            output.add(c);
        }

        return output;
    }

    @Override
    public void handleMessage(String type, Object data) {
        super.handleMessage(type, data);
        if ("contacts_controller_loaded_ab".equals(type)) {
            // The message may arrive on any thread, so the reload is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    }

    /**
     * The ViewModel path checks the permission again because reload is also reached from the skip
     * button and from the broker message. The legacy path asks the controller to fetch, and the
     * results come back through the callback methods.
     */
    private void reload() {
        if (vmPathEnabled) {
            if (inviteMembersViewModel != null && PermUtils.isReadContactsPermAvailable(this)) {
                inviteMembersViewModel.loadOrRefresh();
            }
        } else {
            ContactsController.getInstance().fetchPhoneContactList(InviteMembers.this);
        }
    }

    private void loadUIComponents() {
        ListView listView = getListView();
        // Exactly one adapter is created, matching the active path. The legacy adapter starts over
        // the current list, which is empty at first, and has no sections until ContactLoadTask
        // sets them.
        if (!vmPathEnabled) {
            invitesAdapter = new CustomInvitesAdapter(InviteMembers.this, R.layout.invite_cell, phoneContactListData, null);
        } else {
            inviteRowAdapter = new InviteMembersRowAdapter(position -> onVmRowClick(position));
        }
        // A ViewStub can be inflated only once, so the inflated view is kept and reused.
        if (emptyView == null) {
            ViewStub emptyStub = findViewById(R.id.emptyStub);
            emptyView = emptyStub.inflate();
        }
        listView.setEmptyView(emptyView);
        listView.setAdapter(vmPathEnabled ? inviteRowAdapter : invitesAdapter);

        sendMessage = findViewById(R.id.il_inviteButton);
        // Stays disabled until toggleSendButton sees at least one selected contact.
        sendMessage.setEnabled(false);
        sendMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without the SMS permission, the click only requests it, even when the selection
                // holds only emails. The send then continues from onRequestPermissionsResult.
                boolean permIsGranted = PermUtils.isSmsPermAvailable(InviteMembers.this);
                if (!permIsGranted) {
                    PermUtils.requestForSMS(InviteMembers.this);
                    return;
                }
                if (vmPathEnabled) {
                    if (inviteMembersViewModel != null) {
                        sendNotificationsToSelectedContacts(vmSelectedContacts());
                    }
                } else if (invitesAdapter != null) {
                    sendNotificationsToSelectedContacts(invitesAdapter.getSelectedSet());
                }
            }
        });

        selectAllButton = findViewById(R.id.il_selectAllButton);
        selectAllButton.setVisibility(View.VISIBLE);
        selectAllButton.setOnClickListener(selectAllListner);

        // A remote option can hide the bottom select-all button; the default true keeps it
        // visible.
        boolean showSelectAllBottom = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(ConfigsFromServerUtil.NUX_CONFIG,
                "select_all_invite_bottom", true);
        if (!showSelectAllBottom) {
            selectAllButton.setVisibility(View.GONE);
        }
    }

    // Toggles a row's selection; on selecting, lets the user pick a phone or email when the row has several.
    private void onVmRowClick(int position) {
        // Clicks that arrive before setup, or at a position with no item, are ignored.
        if (inviteMembersViewModel == null || inviteRowAdapter == null) {
            return;
        }
        InviteMembersViewModel.InviteListItem item = inviteRowAdapter.itemAt(position);
        if (item == null) {
            return;
        }
        InviteContactRow row = item.getRow();
        // A chooser opens only when no effective phone is set. A row with several phones asks for
        // a phone; otherwise a row with no effective email and several emails asks for an email.
        // The row is selected at once, before the dialog is answered.
        if (!inviteMembersViewModel.isSelected(row.getStableId())) {
            if (TextUtils.isEmpty(item.getEffectivePhone())) {
                if (row.getPhoneList().size() > 1) {
                    showChooserForRow(row, true);
                } else if (TextUtils.isEmpty(item.getEffectiveEmail()) && row.getEmailList().size() > 1) {
                    showChooserForRow(row, false);
                }
            }
            inviteMembersViewModel.select(row.getStableId());
            LanvodexApplication.getInstance().trackMixPanelEvent("/invite/select", null);
        } else {
            inviteMembersViewModel.deselect(row.getStableId());
        }
    }

    // The chosen phone/email is stored in the ViewModel.
    private void showChooserForRow(final InviteContactRow row, final boolean isPhoneList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InviteMembers.this);
        builder.setTitle(getString(R.string.select_from) + ":");
        final List<String> options = isPhoneList ? row.getPhoneList() : row.getEmailList();
        builder.setItems(options.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (inviteMembersViewModel != null) {
                    if (isPhoneList) {
                        inviteMembersViewModel.setChosenPhone(row.getStableId(), options.get(which));
                    } else {
                        inviteMembersViewModel.setChosenEmail(row.getStableId(), options.get(which));
                    }
                }
                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only when an option is picked.
        builder.setCancelable(false);
        // Skips showing the dialog while the activity is finishing, so no dialog is attached to a
        // closing window.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Posts its work to the UI thread, so the filter, the task and the binder can all call it. The
     * progress view is shown only when showProgress is true. needsHelp adds a settings link.
     * length 0 hides the bottom panel, and every call in this class passes 0.
     */
    void setEmptyView(final String message, final boolean showProgress, int length, final boolean needsHelp) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (emptyView != null) {
                    TextView tv = emptyView.findViewById(R.id.textView_Empty1);
                    tv.setGravity(Gravity.CENTER);
                    View progressView = emptyView.findViewById(R.id.progressView_Empty);
                    tv.setText(message);
                    if (!showProgress) {
                        progressView.setVisibility(View.GONE);
                    } else {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    if (needsHelp) {
                        TextView subText = (TextView) emptyView.findViewById(R.id.textView_Empty2);
                        subText.setGravity(Gravity.CENTER);

                        final SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.open_settings) + " >");
                        // The underline spans the whole link text, including the trailing " >".
                        sb.setSpan(new UnderlineSpan(), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        subText.setText(sb, TextView.BufferType.EDITABLE);
                        subText.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                // NEW_TASK opens the system app-details screen in its own task,
                                // outside this activity's back stack.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        });
                    }
                }
                if (length == 0) {
                    toggleBottomPanel(false);
                }
            }
        });
    }

    private void toggleBottomPanel(boolean show) {
        View bottomPanel = findViewById(R.id.il_inviteButtonLayout);
        if (show) {
            bottomPanel.setVisibility(View.VISIBLE);
        } else {
            bottomPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Legacy refresh used after filtering or a chooser pick. If rows remain it shows the bottom
     * panel; otherwise it shows "no search result", which also hides the panel.
     */
    private void updateAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (invitesAdapter != null) {
                    invitesAdapter.notifyDataSetChanged();
                    if (invitesAdapter.underLyingDataSet.size() > 0) {
                        toggleBottomPanel(true);
                    } else {
                        setEmptyView(getString(R.string.no_search_result), false, 0, false);
                    }
                }
            }
        });
    }

    // Maps the ViewModel's selected rows to Contact objects for sending.
    private Set<Contact> vmSelectedContacts() {
        // Builds fresh Contact objects on every call, in the ViewModel's order. Only the fields
        // the send loop reads are filled; the search keys and the phone and email lists stay
        // empty.
        Set<Contact> selected = new LinkedHashSet<>();
        for (InviteContactRow row : inviteMembersViewModel.selectedInviteRows()) {
            Contact contact = new Contact();
            contact.name = row.getDisplayName();
            contact.phoneContact = row.getLegacy();
            contact.preferedPhone = row.getPreferredPhone();
            contact.preferedEmail = row.getPreferredEmail();
            contact.hasPhone = row.getHasPhone();
            contact.hasEmail = row.getHasEmail();
            selected.add(contact);
        }
        return selected;
    }

    /**
     * Bulk mode, when isSelectAll is true, texts well-formed preferred numbers or collects the
     * email of contacts with no phone. Per-contact mode builds a conversation and a participant
     * set for each contact, texts any contact with hasPhone, and collects emails. Afterwards it
     * opens one email chooser, sends one start-threads request, logs analytics, returns the
     * invited names and finishes. An empty selection sends nothing but still finishes with
     * RESULT_OK and an empty names list.
     */
    private void sendNotificationsToSelectedContacts(Set<Contact> selectedSet) {
        if (vmPathEnabled && inviteMembersViewModel != null) {
            // Mirror the ViewModel selection into the activity's tracking state.
            isSelectAll = inviteMembersViewModel.isSelectAllMode();
            this.selectedSet.clear();
            this.selectedSet.addAll(selectedSet);
        }

        ConversationController conversationController = ConversationController.getInstance();
        List<JSONObject> convJSONObjectList = new ArrayList<>();
        List<Set<String>> participants = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(selectedSet)) {
            String smsMessageForProfile;
            // Without a profile the SMS text is a server-configurable generic text. With a profile
            // it is the user variant, filled with the profile URL and the username.
            Profile profile = ProfilesController.getInstance().getMyProfile();
            if (profile == null) {
                smsMessageForProfile = ConfigsFromServerUtil.getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "invite_text_sms",
                        getString(R.string.invite_text_sms));
            } else {
                String url = UrlUtils.buildProfileUrl(this, profile.getProfileUsername());
                smsMessageForProfile = ConfigsFromServerUtil.getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "invite_text_sms_user",
                        getString(R.string.invite_text_sms_user, url), profile.getProfileUsername());
            }
            int directMsgsSent = 0;
            int directEmailCount = 0;
            List<String> emails = new ArrayList<>();
            List<String> directInvitesSmsSent = new ArrayList<>();
            Iterator<Contact> it = selectedSet.iterator();
            // Stops early once the success count passes SMS_SEND_LIMIT; remaining selected
            // contacts are neither texted nor emailed.
            while (it.hasNext() && directMsgsSent <= SMS_SEND_LIMIT) {
                Contact contact = it.next();
                String mobileNumber = contact.preferedPhone;
                String email = contact.preferedEmail;

                if (isSelectAll) {
                    // In bulk mode the phone takes precedence: a contact's email is used only when
                    // hasPhone is false.
                    if (contact.hasPhone) {
                        if (!TextUtils.isEmpty(mobileNumber) && PhoneNumberUtils.isWellFormedSmsAddress(mobileNumber)) {

                            // The number is recorded before the send, so the uploaded list also
                            // holds numbers whose SMS did not succeed.
                            directInvitesSmsSent.add(mobileNumber);

                            // User has given explicit permission to send invite via SMS
                            if (Utils.sendDirectSMS(this, mobileNumber, smsMessageForProfile, "normal")) {
                                directMsgsSent++;
                            }
                        }
                    } else if (!TextUtils.isEmpty(email)) {
                        emails.add(contact.preferedEmail);
                        directEmailCount++;
                    }
                } else {

                    // A failure for one contact is reported, and the loop moves on to the next
                    // contact.
                    try {

                        convJSONObjectList.add(conversationController.createConvJSONObjectHelper(contact.name, null, false, true, 0));

                        Set<String> contactIds = new HashSet<>();
                        contactIds.add(contact.phoneContact.getContactId());
                        participants.add(contactIds);

                        // Unlike bulk mode, this branch texts any contact with hasPhone, without
                        // the well-formed address check.
                        if (contact.hasPhone) {

                            // User has given explicit permission to send invite via SMS
                            if (Utils.sendDirectSMS(this, contact.preferedPhone, smsMessageForProfile, "normal")) {
                                directMsgsSent++;
                            }
                        }

                        if (contact.hasEmail && !TextUtils.isEmpty(contact.preferedEmail)) {
                            emails.add(contact.preferedEmail);
                            directEmailCount++;
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                }
            }

            // All collected addresses go into one email chooser, not one per contact.
            if (emails.size() > 0) {
                openEmailClient(profile, emails);
            }

            // All conversations go out in one request, with the participant sets in the same order
            // as the conversation objects.
            if (convJSONObjectList.size() > 0) {
                try {
                    conversationController.sendStartThreadsRequest(convJSONObjectList, participants, null);

                } catch (Exception e) {
                    ErrorReporter.report(e);
                }

            }
            // Only bulk mode uploads the texted numbers and the emails.
            if (isSelectAll) {
                ContactsController.getInstance().uploadInvitedFriends(directInvitesSmsSent, emails);
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("sms_count", directMsgsSent);
                jsonObject.put("email_count", directEmailCount);
                // With a profile the logged text is the server template, not the filled message;
                // otherwise the generic message that was sent is logged.
                if (profile != null) {
                    jsonObject.put("sms_text", ConfigsFromServerUtil.getStringFromServerIfExist("invite_text_sms_user", getString(R.string.invite_text_sms_user)));
                } else {
                    jsonObject.put("sms_text", smsMessageForProfile);
                }
                jsonObject.putOpt("server_config", ConfigsFromServerUtil
                        .getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "variation_key", "none"));
            } catch (JSONException e) {

            }
            LanvodexApplication.getInstance().trackMixPanelEvent("/invite/sent", Utils.addUserTypeToFirebaseEvents(jsonObject));

            // Marks in preferences that invites were sent whenever the selection was not empty.
            if (this.selectedSet.size() > 0) {
                LanvodexApplication.getInstance().getPreferences().write("user_invites_sent", "true");
            }

            String SelectAll = getResources().getString(R.string.select_all);
            // The label reads "select all" when select-all is not active, so this event fires
            // after a per-contact send.
            if (selectAllButton.getText().toString().equalsIgnoreCase(SelectAll)) {
                JSONObject selectAllProps = new JSONObject();
                try {
                    selectAllProps.put("sent_count", selectedSet.size());
                    selectAllProps.putOpt("server_config", ConfigsFromServerUtil
                            .getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "variation_key", "none"));
                } catch (JSONException e) {
                }
                LanvodexApplication.getInstance().trackMixPanelEvent("/invite/select_all", selectAllProps);
            }
        }

        // The names are gathered before this.selectedSet is cleared, because on the legacy path
        // the parameter is that same set.
        ArrayList<String> invitedNames = new ArrayList<>();
        if (selectedSet != null) {
            for (Contact contact : selectedSet) {
                if (contact != null && !TextUtils.isEmpty(contact.name)) {
                    invitedNames.add(contact.name);
                }
            }
        }
        this.selectedSet.clear();
        Intent result = new Intent();
        result.putStringArrayListExtra(EXTRA_INVITED_NAMES, invitedNames);
        setResult(RESULT_OK, result);
        invitesSent = true;
        finish();
    }

    /**
     * A single address goes in To. Several go in BCC, with the sender's own address in To when it
     * is known, so recipients do not see each other. The sender's address comes from the profile
     * JSON "email" field, falling back to the Profile object. If no activity can handle the
     * intent, nothing happens.
     */
    private void openEmailClient(Profile myProfile, List<String> emails) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward email apps.
        emailIntent.setType("message/rfc822");
        String[] newEmails = emails.toArray(new String[emails.size()]);
        if (newEmails.length == 1) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, newEmails);
        } else {
            emailIntent.putExtra(Intent.EXTRA_BCC, newEmails);
            String senderEmail = "";
            Profile myProfile1 = ProfilesController.getInstance().getMyProfile();
            try {
                JSONObject profileObject = ProfilesController.getInstance().getMyProfileObject();
                if (profileObject != null)
                    senderEmail = profileObject.optString("email");
            } catch (JSONException e) {

            }
            if (TextUtils.isEmpty(senderEmail) && myProfile1 != null) {
                senderEmail = myProfile1.getEmail();
            }

            if (!TextUtils.isEmpty(senderEmail)) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{senderEmail});
            }

        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));
        if (myProfile == null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_email_body));
        } else {
            emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_email_body_user, myProfile.getProfileUsername(), myProfile.getName()));
        }
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {

        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * The same toggle as selectAllListner, but driven by the menu title. Its deselect branch logs
     * the event without a payload.
     */
    private MenuItem.OnMenuItemClickListener selectAllMenuItemClickListener =
            new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String deSelect = getResources().getString(R.string.deselect_all);

                    if (selectAllMenu.getTitle().toString().equalsIgnoreCase(deSelect)) {
                        selectAllMenu.setTitle(getResources().getString(R.string.select_all));
                        selectAllButton.setText(getResources().getString(R.string.select_all));
                        if (invitesAdapter != null) {
                            invitesAdapter.deselectAllItems();
                        }
                        if (vmPathEnabled && inviteMembersViewModel != null) {
                            inviteMembersViewModel.deselectAll();
                        }
                        toggleSendButton();
                        selectAllButton.setBackgroundResource(R.drawable.lanvodex_orange_button_selector);

                        LanvodexApplication.getInstance()
                                .trackMixPanelEvent("/invite/deselect_all", null);
                    } else {
                        selectAllMenu.setTitle(deSelect);
                        selectAllButton.setText(deSelect);
                        if (invitesAdapter != null) {
                            invitesAdapter.selectAllItems(true);
                        }
                        if (vmPathEnabled && inviteMembersViewModel != null) {
                            inviteMembersViewModel.selectAll();
                        }
                        toggleSendButton();
                        selectAllButton.setBackgroundResource(R.drawable.lanvodex_grey_button_selector);
                    }
                    return true;
                }
            };


    /**
     * Hides the OK item and wires the select-all item and the search view. A remote option can
     * show select-all in the toolbar and hide search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.searchview, menu);

        MenuItem contentItem = menu.findItem(R.id.menu_ok).setVisible(false);
        contentItem.setEnabled(false);

        //Select All
        selectAllMenu = menu.findItem(R.id.invite_select_all);
        selectAllMenu.setOnMenuItemClickListener(selectAllMenuItemClickListener);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the search and restores the full list on both paths, so a
                // leftover filter never stays applied.
                if (!hasFocus) {
                    searchItem.collapseActionView();

                    // false sets the empty text without submitting it.
                    searchView.setQuery("", false);
                    if (vmPathEnabled && inviteMembersViewModel != null) {
                        inviteMembersViewModel.setQuery("");
                    }
                    if (invitesAdapter != null) {
                        invitesAdapter.setUnderLyingDataSet(phoneContactListData);
                        updateAdapter();
                    }
                } else {
                    LanvodexApplication.getInstance().trackMixPanelEvent("/invite/search", null);
                }
            }
        });

        // The default false keeps search in the toolbar and the select-all item hidden.
        boolean showSelectAllTop = ConfigsFromServerUtil.getConfigOptionFromServerBoolean(ConfigsFromServerUtil.NUX_CONFIG,
                "select_all_invite_top", false);
        if (showSelectAllTop) {
            selectAllMenu.setVisible(true);
            searchItem.setVisible(false);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity. Every item returns true; the select-all item has its
        // own listener, which also returns true and so consumes its click.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    /**
     * Lower-cases the query. The ViewModel path filters through setQuery, and the legacy path
     * through ContactsSearchFilter, which filters asynchronously. Submit clears focus and restores
     * the full list, so a submitted search ends the filtering.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            if (vmPathEnabled && inviteMembersViewModel != null) {
                inviteMembersViewModel.setQuery(query.toLowerCase());
            }

            if (invitesAdapter != null) {
                invitesAdapter.getFilter().filter(query.toLowerCase());
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            searchView.clearFocus();

            if (vmPathEnabled && inviteMembersViewModel != null) {
                inviteMembersViewModel.setQuery("");
            }
            if (invitesAdapter != null) {
                invitesAdapter.setUnderLyingDataSet(phoneContactListData);
                updateAdapter();
            }
            return true;
        }
    };

    /**
     * Attaches the back controller with an empty callback and interception turned off; the exit
     * analytics are handled in onPause instead.
     */
    private void setupPredictiveBackHandling() {
        predictiveBack = PredictiveBackController.attach(
                this,
                getOnBackPressedDispatcher(),
                () -> {
                });
        predictiveBack.setIntercepting(false);
    }

    /**
     * Null, missing or empty names give the generic text. One name gives the text with that name.
     * More names give the first name plus the count of others; for example, [a, b, c] passes "a"
     * and 2.
     */
    public static String formatInvitationSentMessage(Context context, Intent result) {
        List<String> invitedNames = result == null ? null : result.getStringArrayListExtra(EXTRA_INVITED_NAMES);
        if (invitedNames == null || invitedNames.isEmpty()) {
            return context.getString(R.string.invitation_sent);
        }
        if (invitedNames.size() == 1) {
            return context.getString(R.string.invitation_sent_to, invitedNames.get(0));
        }
        return context.getString(R.string.invitations_sent_to_multiple, invitedNames.get(0), invitedNames.size() - 1);
    }

    /**
     * Later calls return at once, so the cancel event is logged at most once per instance.
     */
    private void logInviteCancelAnalytics() {
        if (inviteCancelApplied) {
            return;
        }
        inviteCancelApplied = true;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("server_config", ConfigsFromServerUtil
                    .getConfigOptionFromServerString(ConfigsFromServerUtil.NUX_CONFIG, "variation_key", "none"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LanvodexApplication.getInstance().trackMixPanelEvent("/invite/cancel", jsonObject);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Whether the exit counts as a cancel is decided from finishing, configuration change,
        // invitesSent and the already-logged flag.
        if (PredictiveBackController.shouldRunExitSideEffect(
                isFinishing(),
                isChangingConfigurations(),
                invitesSent,
                inviteCancelApplied
        )) {
            logInviteCancelAnalytics();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MessageBroker.registerObserverForNativeMessage(this, "contacts_controller_loaded_ab", false);
    }

    private void toggleSendButton() {
        // Takes the count from the ViewModel on its path, or from selectedSet otherwise. For
        // example, 3 selected shows the invite label, two spaces and "(3)", and enables the
        // button; 0 disables it.
        final int selectedContactsCount = vmPathEnabled
                ? (inviteMembersViewModel != null ? inviteMembersViewModel.selectedCount() : 0)
                : selectedSet.size();
        if (selectedContactsCount > 0) {
            sendMessage.setEnabled(true);
            sendMessage.setText(getString(R.string.invite) + "  " + "(" + selectedContactsCount + ")");
        } else {
            sendMessage.setEnabled(false);
            sendMessage.setText(getString(R.string.invite));
        }
    }

    /**
     * Legacy row model. With no equals or hashCode, sets and list removal match by identity.
     * Temporary contacts are built from typed text and have no phoneContact.
     */
    static class Contact {
        PhoneContact phoneContact;
        List<String> phone = new ArrayList<>();
        boolean hasPhone;
        boolean hasEmail;
        String photoUri;
        List<String> email = new ArrayList<>();
        String name;
        String preferedPhone;
        String preferedEmail;
        String contactId;
        boolean isAdded;
        boolean isSelected;
        List<String> searchKeys = new ArrayList<>();
        boolean isTemporaryContact;

        /**
         * The text serves as both name and id. An email-shaped value sets hasEmail and the
         * preferred email; otherwise a well-formed SMS address sets hasPhone and the preferred
         * phone; otherwise neither flag is set, and a click shows the invalid message.
         */
        static Contact newTemporaryContact(String contactName) {
            Contact contact = new Contact();
            contact.name = contactName;
            contact.contactId = contactName;
            contact.isTemporaryContact = true;
            contact.photoUri = "TEMP";
            if (Utils.isValidEmail(contactName)) {
                contact.hasEmail = true;
                contact.preferedEmail = contact.name;
            } else if (PhoneNumberUtils.isWellFormedSmsAddress(contact.name)) {
                contact.hasPhone = true;
                contact.preferedPhone = contact.name;
            }
            return contact;
        }

        /**
         * hasPhone is true when there is a preferred phone or any number in the list. hasEmail
         * looks only at the preferred email, so a contact with a non-empty email list but no
         * preferred email has hasEmail false.
         */
        static Contact newContact(PhoneContact pc) {
            Contact contact = new Contact();
            contact.phoneContact = pc;
            contact.photoUri = pc.getImageUrl();
            contact.name = pc.getDisplayName();
            contact.preferedPhone = pc.getPhone();
            contact.phone = pc.getPhoneList();
            contact.preferedEmail = pc.getEmail();
            contact.email = pc.getEmailList();
            contact.searchKeys.addAll(pc.getSearchKeys());

            contact.hasPhone = StringUtils.isNotEmpty(contact.preferedPhone)
                    || CollectionUtils.isNotEmpty(contact.phone);
            contact.hasEmail = StringUtils.isNotEmpty(contact.preferedEmail);
            return contact;
        }

        @Override
        public String toString() {
            return " Id : " + contactId + " PhotoUri :  " + photoUri + " Name : " + name + " Phone List : " + phone + " Email List : " + email;
        }
    }

    /**
     * Converts and sorts off the main thread. Then, on the main thread, it installs the new list,
     * clears the selection because the old objects are no longer in the list, and rebuilds the
     * sections.
     */
    private final class ContactLoadTask extends AsyncTask<Void, Void, List<Contact>> {
        private Collection<PhoneContact> data;
        private Map<String, Integer> alphaIndexerMap;

        private ContactLoadTask(Collection<PhoneContact> data, Map<String, Integer> alphaIndexerMap) {
            this.data = data;
            this.alphaIndexerMap = alphaIndexerMap;
        }

        @Override
        protected List<Contact> doInBackground(Void... params) {
            List<Contact> output = createContactsList(data);
            Collections.sort(output, new ContactNameComparator());
            return output;
        }

        @Override
        protected void onPostExecute(List<Contact> output) {
            super.onPostExecute(output);

            selectedSet.clear();

            // An empty result shows the no-contacts message, and the empty list is still installed
            // below.
            if (CollectionUtils.isEmpty(output)) onEmptyResults();

            phoneContactListData = output;
            // sections and the map are set together from the same map, so every section key has a
            // stored position.
            InviteMembers.this.alphaIndexerMap = alphaIndexerMap;

            invitesAdapter.setUnderLyingDataSet(phoneContactListData);
            invitesAdapter.setAlphaIndexer(alphaIndexerMap.keySet());
            invitesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null name counts as empty text, and names compare without regard to case, so a null name
     * sorts first and "bob" comes before "Carl".
     */
    private static class ContactNameComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact contact1, Contact contact2) {
            String name1 = StringUtils.defaultString(contact1.name);
            String name2 = StringUtils.defaultString(contact2.name);

            return name1.compareToIgnoreCase(name2);
        }
    }

    /**
     * getCount and getView read underLyingDataSet, not the ArrayAdapter's own list, so swapping
     * underLyingDataSet is how filtering changes what is shown. Selection is kept in the
     * activity's selectedSet.
     */
    private class CustomInvitesAdapter extends ArrayAdapter<Contact> implements View.OnClickListener, Filterable, SectionIndexer {

        private Context context;

        String[] sections;

        private List<Contact> underLyingDataSet;

        public CustomInvitesAdapter(Context context, int textViewResourceId,
                                    List<Contact> objects, String[] sections) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.underLyingDataSet = objects;
            this.sections = sections;
        }

        public void setUnderLyingDataSet(List<Contact> list) {
            this.underLyingDataSet = list;
        }

        /**
         * Copies the keys in the set's iteration order; for the LinkedHashMap key set supplied
         * here, that is the order the controller inserted them.
         */
        public void setAlphaIndexer(Set<String> a) {
            this.sections = new String[a.size()];
            a.toArray(sections);
        }

        class ViewHolder {
            public TextView name;
            public TextView label;
            public LetterImageView image;
            public CheckBox chkBox;
            public int position;
        }

        /**
         * Created on the first getFilter call and reused afterwards.
         */
        Filter mFilter;

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ContactsSearchFilter();
            }
            return mFilter;
        }

        @Override
        public int getCount() {
            return underLyingDataSet.size();
        }

        public Set<Contact> getSelectedSet() {
            return selectedSet;
        }

        /**
         * Builds the holder only for new views and reads it back from the tag for recycled ones.
         * The position is stored so the shared click listener can find the contact. The checkbox
         * is set again from selectedSet on every bind because recycled views keep their old state.
         * The label prefers the phone, then the email, then the invite text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.invite_cell, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) rowView.findViewById(R.id.ic_name);
                holder.image = (LetterImageView) rowView.findViewById(R.id.ic_profilePicture);
                holder.chkBox = (CheckBox) rowView.findViewById(R.id.ic_chkBox);
                holder.label = (TextView) rowView.findViewById(R.id.ic_phoneNumber);
                rowView.setTag(holder);
            }
            holder = (ViewHolder) rowView.getTag();
            holder.position = position;


            Contact contact = underLyingDataSet.get(position);
            holder.name.setText(contact.name);
            holder.image.setLetter(contact.name);
            ImageCache.getInstance().getImage(contact.photoUri, holder.image);

            if (selectedSet.contains(contact)) {
                holder.chkBox.setChecked(true);
            } else {
                holder.chkBox.setChecked(false);
            }

            if (contact.hasPhone && !TextUtils.isEmpty(contact.preferedPhone)) {
                holder.label.setText(contact.preferedPhone);
            } else if (contact.hasEmail && !TextUtils.isEmpty(contact.preferedEmail)) {
                holder.label.setText(contact.preferedEmail);
            } else {
                holder.label.setText(getString(R.string.invite_text));
            }
            holder.label.setTextColor(getResources().getColor(R.color.lanvodex_light_grey));
            // One listener, the adapter itself, serves every row; onClick finds the contact
            // through the holder's position.
            rowView.setOnClickListener(this);

            return rowView;
        }

        @Override
        public void onClick(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            final Contact contact = underLyingDataSet.get(holder.position);
            // A temporary contact with a valid email or phone is added to the list and selected.
            // Otherwise the label turns red with the invalid message and nothing is selected.
            if (contact.isTemporaryContact) {
                if (contact.hasEmail) {
                    addToSelectedList(contact);
                    holder.chkBox.setChecked(true);
                    holder.label.setText("Invitee Added");
                } else if (contact.hasPhone) {
                    addToSelectedList(contact);
                    holder.chkBox.setChecked(true);
                    holder.label.setText("Invitee Added");
                } else {
                    holder.label.setText("Not a valid Email or Phone ");
                    holder.label.setTextColor(Color.RED);
                }
            } else {
                // When selecting, a preferred value is shown. A contact with several numbers or
                // emails and no preferred one opens the chooser, but is added to the selection
                // right away.
                if (!selectedSet.contains(contact)) {
                    //add to the list
                    if (!TextUtils.isEmpty(contact.preferedPhone)) {
                        holder.label.setText(contact.preferedPhone);
                    } else if (contact.phone.size() > 1) {
                        showChooser(contact, true);
                    } else if (!TextUtils.isEmpty(contact.preferedEmail)) {
                        holder.label.setText(contact.preferedEmail);
                    } else if (contact.email.size() > 1) {
                        showChooser(contact, false);
                    }
                    selectedSet.add(contact);
                    holder.chkBox.setChecked(true);
                    LanvodexApplication.getInstance().trackMixPanelEvent("/invite/select", null);
                } else {
                    // Deselecting restores the label with the same phone, email, invite-text order
                    // as getView.
                    selectedSet.remove(contact);
                    contact.isSelected = false;

                    if (contact.isTemporaryContact) {
                        removeFromMap(contact);
                    }

                    holder.chkBox.setChecked(false);
                    if (contact.hasPhone && !TextUtils.isEmpty(contact.preferedPhone)) {
                        holder.label.setText(contact.preferedPhone);
                    } else {
                        if (contact.hasEmail && !TextUtils.isEmpty(contact.preferedEmail)) {
                            holder.label.setText(contact.preferedEmail);
                        } else {
                            holder.label.setText(getString(R.string.invite_text));
                        }
                    }
                }
            }
            toggleSendButton();
        }

        /**
         * Puts the temporary contact into the full list before selecting it, then updates the send
         * button.
         */
        private void addToSelectedList(Contact contact) {
            addToMap(contact);
            selectedSet.add(contact);
            contact.isSelected = true;
            toggleSendButton();
        }

        /**
         * Works over the full list, not only the filtered rows. It selects contacts with a
         * preferred phone, several numbers (the first becomes preferred), a preferred email, or
         * several emails (the first becomes preferred), checked in that order. Contacts matching
         * none of these are not selected.
         */
        public void selectAllItems(boolean flag) {
            for (Contact contact : phoneContactListData) {
                if (!TextUtils.isEmpty(contact.preferedPhone)) {
                    selectedSet.add(contact);
                } else if (contact.phone.size() > 1) {
                    contact.preferedPhone = contact.phone.get(0);
                    selectedSet.add(contact);
                } else if (!TextUtils.isEmpty(contact.preferedEmail)) {
                    selectedSet.add(contact);
                } else if (contact.email.size() > 1) {
                    contact.preferedEmail = contact.email.get(0);
                    selectedSet.add(contact);
                }
            }

            // Refreshes the list only when asked; the callers here pass true.
            if (flag) {
                notifyDataSetChanged();
            }
            isSelectAll = true;
        }

        /**
         * Clears every selection, refreshes the rows and leaves bulk mode.
         */
        public void deselectAllItems() {
            selectedSet.clear();
            notifyDataSetChanged();
            isSelectAll = false;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        /**
         * Section n maps to sections[n].
         * With keys [A, B, C], section 2 returns the start position stored for "C".
         */
        @Override
        public int getPositionForSection(int section) {
            if (sections == null) {
                return 0;
            } else {
                int offset = section;
                return alphaIndexerMap.get(sections[offset]);
            }
        }

        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }
    }

    private class ContactsSearchFilter extends Filter {

        /**
         * Runs on the Filter's worker thread and reads the full list. An empty constraint returns
         * the whole list, temporary contacts included. Otherwise it keeps non-temporary contacts
         * whose search keys contain the text, without regard to case; for example, "ann" matches
         * the key "Joanna".
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                results.values = phoneContactListData;
                results.count = phoneContactListData.size();
                return results;
            }

            List<Contact> filteredList = new ArrayList<>();

            for (Contact contact : phoneContactListData) {

                if (contact.isTemporaryContact) {
                    continue;
                }

                if (constraintMatchesAnyKey(constraint, contact.searchKeys)) {
                    filteredList.add(contact);
                }
            }

            results.values = filteredList;
            results.count = filteredList.size();
            return results;
        }

        private boolean constraintMatchesAnyKey(CharSequence constraint, List<String> keys) {
            for (String key : keys) {
                if (StringUtils.containsIgnoreCase(key, constraint)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count > 0) {
                //noinspection unchecked
                invitesAdapter.setUnderLyingDataSet((List<Contact>) results.values);
                updateAdapter();
            } else {
                List<Contact> emptyList = new ArrayList<>(1);
                invitesAdapter.setUnderLyingDataSet(emptyList);
                updateAdapter();
            }
        }
    }

    /**
     * Stores the pick on the Contact itself, so the choice lasts across filter changes and is what
     * the send loop reads. The dialog is not cancelable, and it is not shown while the activity is
     * finishing.
     */
    private void showChooser(final Contact contact, final boolean isPhoneList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(InviteMembers.this);
        builder.setTitle(getString(R.string.select_from) + ":");
        final CharSequence[] options;
        if (isPhoneList) {
            options = contact.phone.toArray(new CharSequence[contact.phone.size()]);
        } else {
            options = contact.email.toArray(new CharSequence[contact.email.size()]);
        }
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isPhoneList) {
                    contact.preferedPhone = contact.phone.get(which);
                } else {
                    contact.preferedEmail = contact.email.get(which);
                }
                updateAdapter();
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Only temporary contacts are appended to the full list, so they appear once the filter is
     * reset.
     */
    private void addToMap(Contact contact) {
        if (contact.isTemporaryContact) {
            phoneContactListData.add(contact);
        }
    }

    /**
     * Removes a temporary contact and points the adapter back at the full list, which also drops
     * any active filter.
     */
    private void removeFromMap(Contact contact) {
        if (contact.isTemporaryContact) {
            phoneContactListData.remove(contact);
            invitesAdapter.setUnderLyingDataSet(phoneContactListData);
            updateAdapter();
        }
    }
}
