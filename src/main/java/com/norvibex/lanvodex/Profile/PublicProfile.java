/*
 * Shows another user's public profile, or the user's own, and lets the viewer start a hotline with
 * them, add, block, unblock or delete them, or switch off their notifications. onCreate resolves
 * the themed resources and wires the picture and main button. It then looks for a profile in the
 * profiles cache, in a later callback, or in the intent extras, and reads the contact flags from
 * the contacts cache. The flags isContact, isDeleted, isBlocked, isMyProfile and
 * areNotificationsDisallowed are shared state: click handlers and menu actions change them and
 * call invalidateOptionsMenu, and onPrepareOptionsMenu then restyles the button and menu items
 * from them. Each contact change is reported to the caller through a setResult code whose intent
 * carries the user id.
 */
package com.norvibex.lanvodex.Profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.billing.PrePurchase;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.ConversationDetailList.PictureView;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.MainActivity;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/* Reads the following extras:
 *      "username" (or "user_id")
 *      "first"
 *      "last"
 *      "image_id"
 *      "city"
 *      "country"
 *      "geo"
 */
public class PublicProfile extends LanvodexActivity {
    static RVLog logger = new RVLog("PublicProfile");
    /**
     * Key for the fallback id extra read in onCreate, and also the key under which every result
     * intent returns the affected user id.
     */
    public static final String EXTRA_TAG_USER_ID = "user_id";
    /**
     * When this boolean extra is true, onCreate does not build a profile from the intent extras if
     * the cache has none.
     */
    public static final String EXTRA_TAG_SKIP = "temp_skip";

    private TextView userNameText;
    private TextView fullName;
    private TextView email;
    private LetterImageView profilePicture;
    private TextView locationText;
    private Button addOrVoxButton;

    private ImageView proBadgeIcon;

    /**
     * Stays null until the cache, DelayedProfileCreationObserver or the intent extras supply a
     * profile; the button and picture handlers return or do nothing while it is null.
     */
    private Profile profile = null;
    /**
     * The contact flags below start false and are filled from the cached contact record in
     * onCreate, then changed locally by the add, unblock and notification actions.
     */
    private boolean isContact = false;
    private boolean isMyProfile = false;
    private boolean isDeleted = false;
    private boolean isBlocked = false;
    private boolean areNotificationsDisallowed = false;

    /**
     * Theme-resolved drawable ids, filled once in onCreate and used by the menu icons and the
     * button backgrounds.
     */
    private int resourceDeleteIcon;
    private int resourceBlockIcon;
    private int resourceAddVoxButton;
    private int resourceBlockButton;
    private int resourceVoxButton;

    /**
     * Compared with the selected item id in onOptionsItemSelected to run the notifications toggle.
     */
    private static final int NOTIFICATIONS_DISALLOWED_ACTION_ID = 2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.setContentView( R.layout.public_profile);

        // lanvodexAttrValue is one shared TypedValue, so each resourceId must be copied out before
        // the next resolveAttribute call overwrites it.
        lanvodexTheme.resolveAttribute(R.attr.contactsBlockIcon, lanvodexAttrValue, true);
        resourceBlockIcon = lanvodexAttrValue.resourceId;
        lanvodexTheme.resolveAttribute(R.attr.contactsDeleteIcon, lanvodexAttrValue, true);
        resourceDeleteIcon = lanvodexAttrValue.resourceId;
        lanvodexTheme.resolveAttribute(R.attr.contactsAddButton, lanvodexAttrValue, true);
        resourceAddVoxButton = lanvodexAttrValue.resourceId;
        lanvodexTheme.resolveAttribute(R.attr.contactsBlockButton, lanvodexAttrValue, true);
        resourceBlockButton = lanvodexAttrValue.resourceId;
        lanvodexTheme.resolveAttribute(R.attr.contactsVoxButton, lanvodexAttrValue, true);
        resourceVoxButton = lanvodexAttrValue.resourceId;

        userNameText = findViewById(R.id.pp_username_text);
        fullName = findViewById(R.id.pp_full_name);
        email = findViewById(R.id.pp_email);
        profilePicture = findViewById(R.id.pp_profilePicture);
        // Opening the full-size picture needs a known profile, because its image url and display
        // name are passed to PictureView.
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profile != null){
                    Intent imageViewIntent = new Intent(PublicProfile.this, PictureView.class);
                    imageViewIntent.putExtra("image_id", profile.getImageUrl());
                    imageViewIntent.putExtra("from", profile.getFirstLast());
                    imageViewIntent.putExtra("profile_picture", true);
                    startActivity(imageViewIntent);
                    PublicProfile.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                }
            }
        });
        proBadgeIcon = findViewById(R.id.pp_pro_badge);
        locationText = findViewById(R.id.pp_location);
        addOrVoxButton = findViewById(R.id.pp_addContactOrVoxButton);

        addOrVoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onClick(View arg0) {
                // The button's role is decided from the flags at click time. The user's own
                // profile or an active contact (not deleted, not blocked) starts a hotline. Any
                // other state takes the add path.
                if (profile == null){
                    return;
                }
                if (isMyProfile || (isContact && !isDeleted && !isBlocked)){
                    try {
                        // this is a voxing button
                        JSONObject props = new JSONObject();
                        props.put("type", "hotline");
                        props.put("from", "profile");
                        props.put("count", 1);
                        // The analytics event is sent before the conversation is created, so it is
                        // recorded even if a later step throws into the empty catch.
                        LanvodexApplication.getInstance().trackMixPanelEvent("/startchat",props);

                        // The returned conversation supplies the thread id that MainActivity is
                        // told to open.
                        Conversation conv = ConversationController.getInstance().createConversation(profile.getFirstLast(), profile.getUserId());
                        // The user's own profile is never added as a contact; for others the add
                        // is skipped if they are already one.
                        if (!isMyProfile) ContactsController.getInstance().addContactIfIsnt(profile.getUserId());
                        Intent startHotlineIntent = new Intent (PublicProfile.this, MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and
                        // finishes the activities above it, including this screen.
                        startHotlineIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startHotlineIntent.putExtra("thread_id", conv.getThreadId());
                        startActivity(startHotlineIntent);
                    } catch (Exception e) {
                    }
                }else{
                    // this is an adding button
                    ContactsController.getInstance().modifyContact(profile.getUserId(), ContactsController.CONTACT_ACTION_ADD, "", "");
                    // Result code 6 tells the caller the user was added.
                    Intent data = new Intent();
                    data.putExtra(PublicProfile.EXTRA_TAG_USER_ID, profile.getUserId());
                    setResult(6, data);
                    // The flags are set at once, without waiting on the controller, so the redrawn
                    // menu shows the active-contact state: the button becomes the vox button and
                    // delete and block become visible.
                    isContact = true;
                    isDeleted = false;
                    isBlocked = false;
                    // invalidateOptionsMenu makes the system call onPrepareOptionsMenu again, and
                    // that is where the button text and background actually change.
                    invalidateOptionsMenu();
                }
            }
        });

        // With no extras at all, profile stays null, so the views keep their layout defaults and
        // the button does nothing.
        Bundle extras = getIntent().getExtras();

        if (extras != null){
            // "username" wins over "user_id"; the second key is read only when the first is
            // absent.
            String userId = extras.getString("username");
            boolean skip = extras.getBoolean(EXTRA_TAG_SKIP);
            if (userId == null){
                userId = extras.getString(EXTRA_TAG_USER_ID);
            }

            // Both lookups read local caches; the profiles call may also return null now and
            // report the profile later through the observer.
            ContactsController.ContactRecord contactRecord = ContactsController.getInstance().getContactRecordFromCache(userId);
            profile = ProfilesController.getInstance().getProfileForUserId(userId, true, new DelayedProfileCreationObserver(this));
            if (profile != null){
                // Bot users never get the add or vox button.
                boolean botUser = Utils.isLanvodexBotUser(profile.getUserId());
                addOrVoxButton.setVisibility(botUser ? View.GONE : View.VISIBLE);
            }
            // Any cached record counts as a contact, even one flagged deleted or blocked;
            // onPrepareOptionsMenu tells those cases apart.
            if (contactRecord != null) {
                isContact = true;
                isDeleted = contactRecord.deleted;
                isBlocked = contactRecord.blocked;
                areNotificationsDisallowed = contactRecord.notifications_disallowed;
            }
            else
            {
                isContact = false;
            }
            // Decided from the session alone, so the own-profile check holds even when no contact
            // record exists.
            isMyProfile = SessionManager.getInstance().isMyUsername(userId);

            // Fallback when neither cache had a profile. The "image_id" extra is stored as
            // "image_url", and a missing int extra reads as 0, so account_level 0 means no pro
            // badge.
            if (!skip && profile == null){
                try {
                    JSONObject profileJSON = new JSONObject();
                    profileJSON.put("username", userId);
                    profileJSON.put("first", extras.getString("first"));
                    profileJSON.put("last", extras.getString("last"));
                    profileJSON.put("image_url", extras.getString("image_id"));
                    profileJSON.put("city", extras.getString("city"));
                    profileJSON.put("country", extras.getString("country"));
                    profileJSON.put("geo", extras.getString("geo"));
                    profileJSON.put("profile_username", extras.getString("profile_username"));
                    profileJSON.put("account_level", extras.getInt("account_level"));
                    profileJSON.put("type", extras.getInt("type"));

                    // build a profile from the intent extras
                    profile = new Profile(profileJSON);
                } catch (JSONException e) {
                }
            }

            // The UI is filled only when one of the sources produced a profile; a later callback
            // fills it otherwise.
            if (profile != null){
                setUiFromProfile(profile);
            }
        }
    }

    /**
     * Copies a profile into the views. It is called from onCreate and, on the UI thread, from the
     * delayed observer; each text view is hidden when its text is empty so no blank row remains.
     */
    private void setUiFromProfile(Profile profile) {
        userNameText.setText(profile.getProfileUsername());
        fullName.setText(profile.getFirstLast());
        // The letter placeholder is taken from the name just shown, so it matches what the user
        // sees while the image loads.
        profilePicture.setLetter(fullName.getText().toString());
        if (TextUtils.isEmpty(fullName.getText())){
            fullName.setVisibility(View.GONE);
        }else{
            fullName.setVisibility(View.VISIBLE);
        }
        email.setText(profile.getEmail());
        if (TextUtils.isEmpty(email.getText())){
            email.setVisibility(View.GONE);
        }else{
            email.setVisibility(View.VISIBLE);
        }
        setupActionBar(profile.getFirstLast());
        // A null city becomes "", which hides the location row instead of showing the text "null".
        String text = profile.getCity() != null ? profile.getCity() : "";
        locationText.setText(text);
        if (TextUtils.isEmpty(text)){
            locationText.setVisibility(View.GONE);
        }else{
            locationText.setVisibility(View.VISIBLE);
        }
        // The image is loaded into the picture view through the image cache.
        ImageCache.getInstance().getImage(profile.getImageUrl(), profilePicture);
        // Checked again here because a profile delivered later by the observer skips the
        // visibility check in onCreate.
        addOrVoxButton.setVisibility(Utils.isLanvodexBotUser(profile.getUserId()) ? View.GONE : View.VISIBLE);

        // Level 1 shows the badge; INVISIBLE rather than GONE keeps its space in the layout.
        if (profile.getAccountLevel() == 1)
            proBadgeIcon.setVisibility(View.VISIBLE);
        else
            proBadgeIcon.setVisibility(View.INVISIBLE);

        View learnAbtPro = findViewById(R.id.learn_abt_pro);
        // The "learn about pro" link shows only when the viewer is not pro and the viewed profile
        // is level 1; it opens the purchase screen.
        if (!LanvodexApplication.getInstance().isLanvodexPro() && profile.getAccountLevel() == 1)
        {
            learnAbtPro.setVisibility(View.VISIBLE);
            learnAbtPro.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent purchaseIntent = new Intent(PublicProfile.this, PrePurchase.class);
                    purchaseIntent.putExtra("from", "pro_contact");
                    purchaseIntent.putExtra("feature", "general");
                    PublicProfile.this.startActivity(purchaseIntent);
                }
            });
        }
        else
            learnAbtPro.setVisibility(View.GONE);

    }

    /**
     * Only inflates the menu and sets the themed icons; which items show is decided in
     * onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.public_profile_menu, menu);
        MenuItem deleteItem = menu.findItem(R.id.delete);
        deleteItem.setIcon(resourceDeleteIcon);
        MenuItem blockItem = menu.findItem(R.id.block);
        blockItem.setIcon(resourceBlockIcon);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps the flags to the menu and button. For example, a blocked contact gets the unblock
     * label, and a click on it takes the add path in the button handler, which sends an ADD action
     * and clears isBlocked. A non-blocked deleted contact gets "add" with block visible, and a
     * non-contact gets the same.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteItem = menu.findItem(R.id.delete);
        MenuItem blockItem = menu.findItem(R.id.block);
        if (isMyProfile){
            deleteItem.setVisible(false);
            blockItem.setVisible(false);
            addOrVoxButton.setBackgroundResource(resourceVoxButton);
            addOrVoxButton.setText(getString(R.string.note_to_self));
        }else if (isContact){
            if (!isDeleted && !isBlocked){
                addOrVoxButton.setBackgroundResource(resourceVoxButton);
                addOrVoxButton.setText(getString(R.string.vox));
                deleteItem.setVisible(true);
                blockItem.setVisible(true);
                blockItem.setIcon(resourceBlockIcon);
            }else{
                deleteItem.setVisible(false);
                if (isBlocked){
                    addOrVoxButton.setBackgroundResource(resourceBlockButton);
                    addOrVoxButton.setText(getString(R.string.unblock_contact));
                    blockItem.setVisible(false);
                    // The location icon switches to the blocked variant here and back to the plain
                    // one at 303; the other branches leave it as it is.
                    locationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pp_blocked_location_icon, 0, 0, 0);
                }else{
                    addOrVoxButton.setBackgroundResource(resourceAddVoxButton);
                    addOrVoxButton.setText(getString(R.string.add));
                    deleteItem.setVisible(false);
                    blockItem.setVisible(true);
                    blockItem.setIcon(resourceBlockIcon);
                    locationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pp_location_icon, 0, 0, 0);
                }
            }
        }else {
            // not a contact: offer to add or block
            addOrVoxButton.setBackgroundResource(resourceAddVoxButton);
            addOrVoxButton.setText(getString(R.string.add));
            deleteItem.setVisible(false);
            blockItem.setVisible(true);
            blockItem.setIcon(resourceBlockIcon);
        }
        // Returning true lets the prepared menu be shown.
        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item sets ret to true; anything else goes to the superclass.
        boolean ret = false;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
            ret = true;
        }else if (itemId == R.id.delete){
            // isFinishing is checked both before the dialog is built and before it is shown, so no
            // dialog is shown for a finishing activity.
            if (!isFinishing()){
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alerts_and_states_warning)
                        .setTitle(R.string.delete_contact)
                        .setMessage(R.string.delete_contact_desc)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                ContactsController.getInstance().modifyContact(profile.getUserId(), ContactsController.CONTACT_ACTION_DELETE, "", "");
                                Intent data = new Intent();
                                data.putExtra(PublicProfile.EXTRA_TAG_USER_ID, profile.getUserId());
                                // Result code 3 reports a delete, and the screen closes right
                                // away.
                                setResult(3, data);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                if (!isFinishing()){
                    alert.show();
                }
            }
            ret = true;
        }else if (itemId == R.id.block){
            // When already blocked, this item unblocks at once with no dialog, by re-adding the
            // contact, and reports result code 5.
            if (isBlocked){
                ContactsController.getInstance().modifyContact(profile.getUserId(), ContactsController.CONTACT_ACTION_ADD, "", "");
                Intent data = new Intent();
                data.putExtra(PublicProfile.EXTRA_TAG_USER_ID, profile.getUserId());
                setResult(5, data);
                isBlocked = false;
                isDeleted = false;
                isContact = true;
                // The flags now describe an active contact, so the redraw shows the vox button.
                invalidateOptionsMenu();
                LanvodexApplication.getInstance().trackMixPanelEvent("/profile/unblock",null);
            }else{
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alerts_and_states_warning)
                        .setTitle(R.string.block_contact)
                        .setMessage(R.string.block_contact_desc)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                ContactsController.getInstance().modifyContact(profile.getUserId(), ContactsController.CONTACT_ACTION_BLOCK, "", "");
                                Intent data = new Intent();
                                data.putExtra(PublicProfile.EXTRA_TAG_USER_ID, profile.getUserId());
                                // Result code 2 reports a block; like delete, it closes the
                                // screen.
                                setResult(2, data);
                                finish();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                if (!isFinishing()){
                    alert.show();
                }
            }
            ret = true;
        }else if (itemId == NOTIFICATIONS_DISALLOWED_ACTION_ID){
            // Re-allowing notifications happens at once; disallowing needs the user to confirm in
            // a dialog first.
            if (areNotificationsDisallowed){
                ContactsController.getInstance().modifyContact(profile.getUserId(), ContactsController.CONTACT_ACTION_UNBLOCK_NOTIFICATIONS_FROM_CONTACT, "", "");
                areNotificationsDisallowed = false;
                invalidateOptionsMenu();
            }else{
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alerts_and_states_warning)
                        .setTitle(R.string.notifications_disallowed)
                        .setMessage(R.string.notifications_disallowed_desc)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                ContactsController.getInstance().modifyContact(profile.getUserId(), ContactsController.CONTACT_ACTION_BLOCK_NOTIFICATIONS_FROM_CONTACT, "", "");
                                areNotificationsDisallowed = true;
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create();
                if (!isFinishing()){
                    alert.show();
                }
            }
            ret = true;
        }
        else
        {
            // Items not handled here are passed to the superclass.
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume(){
        super.onResume();
        // Redraws the menu and button on every return to the screen so they match the current
        // flags.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Fade transition on leaving, the same as the one used when opening the picture view.
        this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    /**
     * Holds the activity only through a WeakReference, so a pending profile lookup does not keep a
     * closed screen in memory.
     */
    private static final class DelayedProfileCreationObserver implements ProfilesController.ProfileReadyRunnable {
        private WeakReference<PublicProfile> contextRef;

        public DelayedProfileCreationObserver(PublicProfile context) {
            contextRef = new WeakReference<PublicProfile>(context);
        }

        @Override
        public void run(final Profile profile) {
            if (profile != null){
                final PublicProfile context = contextRef.get();
                // The result is dropped if the activity was collected or is finishing. The field
                // is set on the calling thread, while the view update is posted to the UI thread.
                if (context != null && !context.isFinishing()){
                    context.profile = profile;
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            context.setUiFromProfile(profile);
                        }
                    });
                }
            }
        }
    }

}
