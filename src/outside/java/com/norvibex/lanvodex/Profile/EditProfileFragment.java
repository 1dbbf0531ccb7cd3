/*
 * Shows the signed-in user's own profile (name, email, city, phone, username and picture) and lets
 * them change the picture, share a profile link, open the note-to-self or favorites conversation,
 * or open a purchase screen from a banner. initProfileFields copies the profile document and
 * public Profile from ProfilesController into the views, and sets refreshProfile when either is
 * missing so that onStart tries again. A new picture comes from the camera, from the gallery
 * through a preview screen, or, for contact type 1, from a server request. Each path sets
 * profilePictureBitmap or the reset flags, then calls updateImageUrl before saveProfile, which
 * writes the document to the database and uploads it. The database completion callback then runs
 * initProfileFields again on the UI thread. Pro status messages arrive between onStart and onStop
 * and show or hide the banner.
 */
package com.norvibex.lanvodex.Profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvibex.lanvodex.billing.PrePurchase;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.ConversationDetailList.HotLineStarter;
import com.norvibex.lanvodex.ConversationDetailList.PicturePreview;
import com.norvibex.lanvodex.ConversationDetailList.PictureView;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.DB.Batcher;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Network.RVNetClientDelegate;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Network.SimpleRVNetClientDelegate;
import com.norvibex.lanvodex.Preferences.AssetsManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.System.NativeMessageObserver;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.LetterImageView;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends Fragment implements RVNetClientDelegate, NativeMessageObserver
{
    public static final String GALLERY_TEMPORARY_IMAGE = "gallery_image";

    private static final int EDIT_ACTION_ID = 12;
    /**
     * Request code for the EditProfileInfo screen. onActivityResult dispatches on request codes,
     * so this value must stay distinct from 3, 10 and 11.
     */
    public static final int EDIT_PROFILE_INFO_REQUEST = 0;
    /**
     * Only this result code makes onActivityResult reload the fields; EDIT_PROFILE_UNCHANGE or any
     * other result leaves the views as they are.
     */
    public static final int EDIT_PROFILE_CHANGE = 1;
    public static final int EDIT_PROFILE_UNCHANGE = 2;

    /**
     * The camera app writes to this file name in the camera storage directory, and
     * onActivityResult rebuilds the same path to read it back, so both places must use this one
     * constant.
     */
    private final static String CAMERA_TEMPORARY_IMAGE = "lanvodex_temporary_image.jpg";
    public final static int CAMERA_PIC_REQUEST = 10;
    public final static int GALLERY_PIC_REQUEST = 11;
    /**
     * The preview screen reports a picked picture with the literal result code 2 and the decoded
     * file path in the "profilePic" extra.
     */
    public final static int PIC_PREVIEW_REQ = 3;

    private static final RVLog logger = new RVLog("EditProfile");
    private static final String BUNDLE_KEY_SAVEDPROFILE = "savedProfile";

    private LetterImageView profilePicture;
    private ImageView profilePictureCamera;
    private TextView fullName;
    private TextView email;
    private TextView location;
    private TextView phone;
    private TextView profileUserName;

    private Button noteToSelfButton;
    private Button favButton;
    private Button shareProfileButton;

    /**
     * Public Profile of the current user. updateImageUrl changes its image URL, and saveProfile
     * then passes it to ProfilesController.updateProfile.
     */
    private Profile myPublicProfile;
    /**
     * Profile document object; null means it has not synced yet, and the share, edit-info and
     * field-filling code all check for that before using it.
     */
    private JSONObject myProfile = null;
    /**
     * Cropped picture from the camera or the preview screen. While it is non-null,
     * initProfileFields shows it instead of loading by URL, and the image-URL code points the
     * profile at "profile_picture_" plus the user id.
     */
    private Bitmap profilePictureBitmap = null;
    /**
     * Progress dialog for the server image fetch. Each end of the fetch, and both destroy
     * callbacks, dismiss it and set it back to null, so a null value means nothing is showing.
     */
    private ProgressDialog loadingImageDialog = null;
    /**
     * Set by the dialog's cancel listener. The success handler checks it, so a fetch the user
     * cancelled neither changes nor saves the picture.
     */
    private volatile boolean isFBPictureFetchCanceled = false;
    /**
     * When true, the next onStart re-reads all fields and clears it. It is set when the profile
     * was not ready and whenever the edit-info screen is launched.
     */
    private boolean refreshProfile = false;
    /**
     * Set only by the third picker option; it makes type-1 profiles take resetImageUrlToThis and
     * clears image_id in the document. initProfileFields clears it.
     */
    private boolean shouldResetImageId = false;
    private boolean shouldResetImageUrl = false;
    /**
     * Image URL taken from the server response, applied to type-1 profiles by updateImageUrl while
     * shouldResetImageId is set.
     */
    private volatile String resetImageUrlToThis = "";
    /**
     * One callback instance serves every database write of the profile document; it holds this
     * fragment only weakly.
     */
    private final Batcher.DBCompletion dbCompletion = new ProfileDocDBWriteCallback(this);

    private ViewGroup vproBannerView;

    /**
     * Returns true only when both the profile document and the public Profile are non-null; a
     * JSONException while reading the document gives false. It reads no fragment state, so it can
     * be called without an instance.
     */
    public static boolean isProfileReady() {
        boolean success = false;
        try {
            JSONObject myProfileDoc = ProfilesController.getInstance().getMyProfileObject();
            Profile myPrivateProfile = ProfilesController.getInstance().getMyProfile();
            if (myPrivateProfile != null && myProfileDoc != null)
                success = true;
        } catch (JSONException e) {
        }
        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called, and the edit menu item
        // never appears.
        setHasOptionsMenu(true);
    }

    /**
     * This method will be called after onCreate()
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.profile_edit, container, false);

        profilePicture = (LetterImageView) v.findViewById(R.id.pe_profilePicture);
        profilePictureCamera = (ImageView) v.findViewById(R.id.camera);

        fullName = (TextView) v.findViewById(R.id.pe_full_name);
        email = (TextView) v.findViewById(R.id.pe_email);
        location = (TextView) v.findViewById(R.id.pe_location);
        phone = (TextView) v.findViewById(R.id.pe_phone_number);
        profileUserName = (TextView) v.findViewById(R.id.pe_username);

        noteToSelfButton = (Button) v.findViewById(R.id.pe_noteToSelfButton);
        favButton = (Button) v.findViewById(R.id.pe_favButton);

        // The host activity is cast both to LanvodexActivity and to HotLineStarter. For the
        // variant, the note-to-self button is relabelled as edit profile and the favorites button
        // is made INVISIBLE, which keeps its space in the layout.
        LanvodexActivity a = (LanvodexActivity)getActivity();
        if (a != null){
            if (((HotLineStarter)a).isVariant()){
                noteToSelfButton.setText(R.string.edit_profile);
                favButton.setVisibility(View.INVISIBLE);
            }else{
                favButton.setVisibility(View.VISIBLE);
            }
        }
        // Each button's listener keeps its own thread id; variant hosts ignore it, because
        // enterHotline then passes an empty id.
        noteToSelfButton.setOnClickListener(new EnterHotlineClickListener(Utils.getNoteToSelfThreadId()));
        favButton.setOnClickListener(new EnterHotlineClickListener(Utils.getFavoritesThreadId()));
        shareProfileButton = (Button) v.findViewById(R.id.pe_shareProfile);
        shareProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text needs the username from the document, so sharing waits until the
                // document has synced.
                if (myProfile == null) {
                    Toast.makeText(getActivity(), getString(R.string.profile_is_syncing),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // optString returns an empty string when there is no username, so the link then
                // ends with no name.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Vox me on Lanvodex! https://share.example/u/" + myProfile.optString("username"));
                sendIntent.setType("text/plain");
                // The analytics event records type "self". The put uses a literal key and value,
                // so the ignored JSONException is not expected here.
                JSONObject properties = new JSONObject();
                try {
                    properties.put("type","self");
                } catch (JSONException e) {
                }
                LanvodexApplication.getInstance().trackMixPanelEvent("/share_profile", properties);
                startActivity(sendIntent);
            }
        });

        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an image URL, a tap opens the full-screen viewer; with none, it opens the
                // same picker as the camera icon.
                if (myPublicProfile != null && !TextUtils.isEmpty(myPublicProfile.getImageUrl()))
                {
                    FragmentActivity a = getActivity();
                    Intent i = new Intent(a, PictureView.class);
                    i.putExtra("image_id", myPublicProfile.getImageUrl());
                    i.putExtra("from", getString(R.string.you));
                    i.putExtra("profile_picture", true);
                    startActivity(i);
                    a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    editProfilePicture();
                }
            }
        });

        vproBannerView = (ViewGroup) v.findViewById(R.id.go_pro_banner_ref);
        // Business users never see the banner. Others get a click that opens the purchase screen
        // at the group-chat slide, with "me_profile" as the source.
        if (LanvodexApplication.getInstance().isBusinessUser()) {
            vproBannerView.setVisibility(View.GONE);
        } else {
            vproBannerView.setVisibility(View.VISIBLE);
            vproBannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent nextView = new Intent(getActivity(), PrePurchase.class);
                    nextView.putExtra("from", "me_profile");
                    nextView.putExtra("feature", PrePurchase.PURCHASE_SLIDES.PURCHASE_GROUPCHAT.strMPEvent);
                    nextView.putExtra("start_page", PrePurchase.PURCHASE_SLIDES.PURCHASE_GROUPCHAT.ordinal());
                    startActivity(nextView);
                }
            });
            // The close button is hidden, so the banner cannot be dismissed from this screen.
            vproBannerView.findViewById(R.id.bep_closeButton).setVisibility(View.INVISIBLE);
            AssetsManager assetsMgr = LanvodexApplication.getInstance().getAssetsManager();
            TextView vproText = (TextView) vproBannerView.findViewById(R.id.bep_text_head);
            TextView vproDesc = (TextView) vproBannerView.findViewById(R.id.bep_text_desc);
            // Header and description come from the "probanner" assets, and the layout's current
            // text is passed as the fallback.
            vproText.setText(Utils.makeProTextHighlight(getActivity(), assetsMgr.getText("probanner", "pro_header", (String) vproText.getText())));
            vproDesc.setText(Utils.makeProTextHighlight(getActivity(), assetsMgr.getText("probanner", "pro_description", (String) vproDesc.getText())));
        }

        profilePictureCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editProfilePicture();
            }
        });
        // The fields are filled only after every view reference above has been bound.
        initProfileFields(savedInstanceState);
        return v;
    }

    /**
     * Clears the picture-reset state, then fills the views. The two null checks throw inside the
     * try, so after any failure the finally block toasts and sets refreshProfile for a retry in
     * onStart. The DB completion callback and the edit-info result call it again.
     */
    public void initProfileFields(Bundle savedInstanceState) {
        shouldResetImageId = false;
        shouldResetImageUrl = false;
        resetImageUrlToThis = "";

        // Any exception, not only the two thrown below, ends here silently; the finally block
        // decides what to do from the null checks alone.
        try {
            myProfile = ProfilesController.getInstance().getMyProfileObject();
            if (myProfile == null)
                throw new Exception("Profile Document is not fetched from server yet.");
            myPublicProfile = ProfilesController.getInstance().getMyProfile();
            if (myPublicProfile == null)
                throw new Exception("Our own Public Profile is not fetched from server yet.");

            fullName.setText(myPublicProfile.getFirstLast());
            profilePicture.setLetter(myPublicProfile.getFirstLast());
            email.setText(myProfile.optString("email"));
            location.setText(myProfile.optString("city"));
            phone.setText(myProfile.optString("phone"));

            // The username view is only ever made visible here, never hidden again, so an empty
            // username leaves it in its layout state.
            if (!TextUtils.isEmpty(myProfile.optString("username"))) {
                profileUserName.setVisibility(View.VISIBLE);
                profileUserName.setText(myProfile.optString("username"));
            }

            // An empty dialing code falls back to "+1"; with number "123456" the view reads "+1
            // 123456".
            String dc = Utils.getMyDialingCode();
            if (dc.length() == 0) {
                dc = "+1";
            }
            // The phone from the document wins, and the device number without its dialing code is
            // the fallback. If both are empty the text becomes the code plus a space, but the view
            // is hidden.
            String phoneText = phone.getText().toString();
            if (TextUtils.isEmpty(phoneText))
                phoneText = Utils.getMyPhoneNumberMinusDialingCode();
            phone.setText(dc + " " + phoneText);
            if (TextUtils.isEmpty(phoneText))
                phone.setVisibility(View.GONE);
            else
                phone.setVisibility(View.VISIBLE);

            // The city line is hidden when the document has no city.
            if (TextUtils.isEmpty(location.getText()))
                location.setVisibility(View.GONE);
            else
                location.setVisibility(View.VISIBLE);

            // A picture picked in this fragment keeps showing on later refreshes instead of being
            // reloaded by URL from the image cache.
            if (profilePictureBitmap == null)
                ImageCache.getInstance().getImage(myPublicProfile.getImageUrl(), profilePicture);
            else
                profilePicture.setImageBitmap(profilePictureBitmap);
        }
        catch (Exception e) {
        }
        finally {
            // The finally block runs after both normal and failed fills, so a missing document or
            // profile always gets the syncing toast and a retry flag.
            if (myProfile == null || myPublicProfile == null)
            {
                Toast.makeText(getActivity(), getString(R.string.profile_is_syncing),
                        Toast.LENGTH_LONG).show();
                refreshProfile = true;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState){
        super.onSaveInstanceState(savedState);
    }

    /**
     * Variant hosts always enter with an empty thread id. Otherwise, the favorites or note-to-self
     * conversation is looked up and created for the current user if missing, then entered; any
     * other thread id does nothing. Exceptions are swallowed, so a failed creation shows nothing.
     */
    private void enterHotline(String threadId) {
        try {
            LanvodexActivity a = (LanvodexActivity)getActivity();
            if (a == null)
                return;
            HotLineStarter starter = (HotLineStarter)a;

            if (starter.isVariant()){
                starter.enterHotline("");
            }else{

                ConversationController conversationController = ConversationController.getInstance();
                Conversation conv = conversationController.getConversationWithThreadId(threadId);
                if (Utils.isFavoritesChat(threadId)){
                    if (conv == null){
                        // Only the favorites conversation is created with the extra argument 4;
                        // note-to-self uses the two-argument overload.
                        conv =
                                conversationController.createConversation(Utils.FAVORITES_CHAT_NAME, SessionManager.getInstance().getUserId(), 4);
                    }
                    starter.enterHotline(conv.getThreadId());
                }else if (Utils.isNoteToSelf(threadId)){
                    if (conv == null){
                        conv =
                                conversationController.createConversation(getString(R.string.note_to_self), SessionManager.getInstance().getUserId());
                    }
                    starter.enterHotline(conv.getThreadId());
                }
            }
        }catch(Exception ex){
        }
    }

    @Override
    public void handleMessage(String messageType, Object message){
        // Only "upgrade_pro" is handled, and its payload must be a Boolean; other message types
        // are ignored.
        if (messageType.equals("upgrade_pro"))
        {
            Boolean upgraded = (Boolean)message;
            refreshUI(upgraded);
        }
    }

    /**
     * Posting to the banner view runs the change on the UI thread, whatever thread delivered the
     * message. Business users always have the banner hidden; others have it hidden only when
     * upgraded is true.
     */
    private void refreshUI(final Boolean upgraded) {
        if(vproBannerView != null) {
            vproBannerView.post(new Runnable() {
                @Override
                public void run() {
                    if (vproBannerView != null) {
                        if (LanvodexApplication.getInstance().isBusinessUser()) {
                            vproBannerView.setVisibility(View.GONE);
                        } else {

                            if (upgraded) {
                                vproBannerView.setVisibility(View.GONE);
                            } else {
                                vproBannerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retries the fill after a failed first attempt, or after returning from the edit-info
        // screen.
        if (refreshProfile) {
            initProfileFields(null);
            refreshProfile = false;
        }

        // Registered here and unregistered in onStop, so pro messages are received only while the
        // fragment is started; the two calls must stay paired.
        MessageBroker.registerObserverForNativeMessage(this, "upgrade_pro", true);
    }

    @Override
    public void onStop() {
        super.onStop();

        MessageBroker.registerObserverForNativeMessage(this, "upgrade_pro", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs the banner with the current pro state, since any message sent while stopped was
        // not received.
        refreshUI(LanvodexApplication.getInstance().isLanvodexPro());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog may outlive the view during a fetch; dismissing and nulling it here makes the
        // same check in onDestroy a no-op.
        if (loadingImageDialog != null)
        {
            loadingImageDialog.dismiss();
            loadingImageDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingImageDialog != null)
        {
            loadingImageDialog.dismiss();
            loadingImageDialog = null;
        }
    }



    /**
     * Returns the doc's "profile" object after editing it in place, not a copy, so the caller's
     * doc changes too. For contact type 1, a reset clears image_id and a new bitmap sets it to
     * "profile_picture_<lanvodexId>"; with neither, the object is left as it was. For other types,
     * image_id is always set unless both reset flags are on, in which case image_id and image_url
     * are both cleared. Returns null if "profile" is missing.
     */
    private JSONObject updatedMyProfilePic(JSONObject myProfileDoc) {
        JSONObject myProfile = null;
        String userId = myPublicProfile.getUserId();
        try {

            myProfile = myProfileDoc.getJSONObject("profile");
            if (myPublicProfile.getContactType() == 1) {

                if (shouldResetImageId)
                    myProfile.put("image_id", "");
                else if (profilePictureBitmap != null)
                    myProfile.put("image_id", "profile_picture_" + userId);
            } else {
                // along with image url reset, image id needs to be reset as well
                if (shouldResetImageId && shouldResetImageUrl) {
                    myProfile.put("image_id", "");
                    myProfile.put("image_url", "");
                } else
                    myProfile.put("image_id", "profile_picture_" + userId);
            }

        } catch (JSONException e) {
        }
        return myProfile;
    }

    // must be called before updating my doc (saving)
    private boolean updateImageUrl() {
        // Reports whether the public profile's image URL was changed. For type 1: a reset uses
        // resetImageUrlToThis, a bitmap gives "profile_picture_" plus the user id (user "u7" gives
        // "profile_picture_u7"), and neither gives false. For other types the URL is always
        // rewritten and the result is true.
        boolean imageUrlWasChanged = true;
        if (myPublicProfile.getContactType() == 1) {
            if (shouldResetImageId) {
                myPublicProfile.setImageUrl(resetImageUrlToThis);
            } else if (profilePictureBitmap != null) {
                myPublicProfile.setImageUrl("profile_picture_" + myPublicProfile.getUserId());
            } else {
                imageUrlWasChanged = false;
            }
        } else {
            if (shouldResetImageId && shouldResetImageUrl)
                myPublicProfile.setImageUrl("");
            else
                myPublicProfile.setImageUrl("profile_picture_" + myPublicProfile.getUserId());
        }
        return imageUrlWasChanged;
    }

    private void saveNewProfilePic() throws Exception {
        // The profile is saved only when its URL changed, but the local picture store is updated
        // either way with the current bitmap.
        boolean imageUrlWasChanged = updateImageUrl();
        if (imageUrlWasChanged)
            saveProfile();

        // Update the stored profile picture
        ProfilesController.getInstance().updateMyProfilePicture(profilePictureBitmap);
    }

    /**
     * The order matters. The public profile is updated first, then the shared document's "profile"
     * object is edited in place, the whole document goes to the database, and only the inner
     * object is uploaded. The DB callback refreshes the fields; the upload callback toasts on
     * failure.
     */
    private void saveProfile() throws Exception{
        ProfilesController profilesController = ProfilesController.getInstance();
        profilesController.updateProfile(myPublicProfile);
        JSONObject myProfileDoc = profilesController.getMyProfileDoc();
        JSONObject myProfile = updatedMyProfilePic(myProfileDoc);
        profilesController.updateMyProfileDocInDb(myProfileDoc, dbCompletion);
        profilesController.uploadMyProfileDocToServer(new ProfileUploadCallbacks(getActivity()), myProfile);
    }

    /**
     * Business users get no edit menu, so the edit-info screen cannot be opened from here for
     * them.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!LanvodexApplication.getInstance().isBusinessUser()){
            inflater.inflate(R.menu.edit_profile_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        int itemId = item.getItemId();
        // Only the edit item is handled here; every other item goes to the superclass.
        if (itemId == R.id.edit){
            startEditProfileInfo();
        }else{
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Passes the document to the editor as a JSON string and waits for a result under
     * EDIT_PROFILE_INFO_REQUEST. refreshProfile is set even when only the toast shows, so the next
     * onStart re-reads the fields.
     */
    void startEditProfileInfo(){
        if (myProfile != null) {
            Intent editProfileIntent = new Intent(getActivity(), EditProfileInfo.class);
            editProfileIntent.putExtra("myProfile", myProfile.toString());
            startActivityForResult(editProfileIntent, EDIT_PROFILE_INFO_REQUEST);
        } else {
            Toast.makeText(getActivity(), getString(R.string.profile_is_syncing),
                    Toast.LENGTH_LONG).show();
        }
        refreshProfile = true;
    }

    /**
     * Fetches the current user's public profile from the server and takes its image_url as the new
     * picture. It needs a non-empty session key and user id; otherwise it only shows the error
     * toast. A cancellable progress dialog covers the request, and every outcome dismisses it.
     */
    private void retrieveFacebookImage()
    {
        SessionManager sessionManager;
        String sessionKey;
        String currentUser;
        JSONArray postBodyJSONArray;

        sessionManager = SessionManager.getInstance();
        sessionKey = sessionManager.getSessionKey();
        currentUser = SessionManager.getInstance().getUserId();
        postBodyJSONArray = new JSONArray();

        if (sessionKey != null &&
            sessionKey.length() != 0 &&
            currentUser != null &&
            currentUser.length() != 0)
        {
            // Clears a cancel left over from an earlier fetch so it cannot block this one.
            isFBPictureFetchCanceled = false;

            loadingImageDialog = new ProgressDialog(getActivity());
            loadingImageDialog.setMessage(getResources().getString(R.string.please_wait));
            loadingImageDialog.setIndeterminate(true);
            loadingImageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isFBPictureFetchCanceled = true;
                }
            });
            // The dialog is shown only while the activity is not finishing, though the request is
            // still sent.
            if (!getActivity().isFinishing())
                loadingImageDialog.show();

            try
            {
                String postBody;
                JSONObject uids;

                // For user "u7" the post body is {"uids":["u7"]}.
                postBodyJSONArray.put(currentUser);
                uids = new JSONObject().put("uids", postBodyJSONArray);
                postBody = uids.toString();

                {
                    SessionManagerRequest r;

                    r = new SessionManagerRequest();
                    r.setEpochAsModifiedSince();
                    r.setEndpoint("2/cs/public_profiles");
                    r.addQueryArg("Rv_session_key", "");
                    r.setPostBody(postBody);
                    r.setScanMode(0);
                    // Each callback re-checks that the host activity exists and is not finishing,
                    // and moves to its UI thread before touching the dialog or the views.
                    r.setDelegate(new RVNetClientDelegate()
                    {
                        @Override
                        public void didFailWithError(SessionManagerRequest smRequest, String errorMsg, int errorCode)
                        {
                            // A failed request dismisses the dialog and shows the fetch error
                            // toast.
                            final LanvodexActivity a = (LanvodexActivity) getActivity();
                            if (a != null && !a.isFinishing())
                            {
                                a.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loadingImageDialog != null)
                                        {
                                            loadingImageDialog.dismiss();
                                            loadingImageDialog = null;
                                        }
                                        Toast.makeText(getActivity(), getString(R.string.error_occured_fetch_fb_image), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public SessionManager.RequestResult didSucceedWithStatusCode(
                                                SessionManagerRequest smRequest,
                                                int statusCode,
                                                String eTag)
                        {
                            return null;
                        }

                        @Override
                        public void didReceiveChunk(SessionManagerRequest smRequest, int length, byte[] buffer) {}

                        @Override
                        public void didSuccessfullyConnect(SessionManagerRequest smRequest) {}

                        @Override
                        public void didReceiveJSONObject(SessionManagerRequest smRequest, JSONObject jsonObject)
                        {
                            // optString returns an empty string for a missing key, so a response
                            // without image_url takes the same error path as an empty one.
                            final String imageUrl = jsonObject.optString("image_url");
                            final LanvodexActivity a = (LanvodexActivity) getActivity();
                            if (a != null && !a.isFinishing())
                            {
                                if (imageUrl.length() > 0)
                                {
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A cancelled fetch skips the update, but the dialog
                                            // is still dismissed below.
                                            if (!isFBPictureFetchCanceled)
                                            {
                                                resetImageUrlToThis = imageUrl;
                                                ImageCache.getInstance().getImage(resetImageUrlToThis, profilePicture);
                                                try
                                                {
                                                    // The return value is ignored and the profile is
                                                    // always saved. For type 1 with the reset flag from
                                                    // the picker, the URL becomes the fetched one and
                                                    // the document's image_id is cleared.
                                                    updateImageUrl();
                                                    saveProfile();
                                                }
                                                catch (Exception e)
                                                {
                                                    Toast.makeText(getActivity(), getString(R.string.profile_cam_error) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            if (loadingImageDialog != null)
                                            {
                                                loadingImageDialog.dismiss();
                                                loadingImageDialog = null;
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    a.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loadingImageDialog != null)
                                            {
                                                loadingImageDialog.dismiss();
                                                loadingImageDialog = null;
                                            }
                                            Toast.makeText(getActivity(), getString(R.string.error_occured_fetch_fb_image), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    sessionManager.request(r);
                }
            }
            catch (Exception e)
            {
                // Building the JSON body can throw; that path also dismisses the dialog and
                // toasts, so no request is sent.
                if (loadingImageDialog != null) {
                    loadingImageDialog.dismiss();
                    loadingImageDialog = null;
                }
                Toast.makeText(getActivity(), getString(R.string.error_occured_fetch_fb_image), Toast.LENGTH_SHORT).show();
            }
        }
        else
            Toast.makeText(getActivity(), getString(R.string.error_occured_fetch_fb_image), Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks a camera app to write a full-size photo to the fixed temporary file. If the image cache
     * has no camera storage directory, it only shows a toast and launches nothing.
     */
    public void takePhoto(){
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File file;
        try {
            ImageCache imageCache = ImageCache.getInstance();
            File path = imageCache.getExternalFileStorageForCamera();
            if (path == null){
                Toast.makeText(LanvodexApplication.getContext(),
                        getString(R.string.media_mount_improper), Toast.LENGTH_LONG).show();
                return;
            }

            file = new File(path, CAMERA_TEMPORARY_IMAGE);
        }catch(Exception ex){
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        LanvodexApplication.getInstance().launchingExternalIntent();
        startActivityForResult(intent, CAMERA_PIC_REQUEST);
    }

    /**
     * The picked image does not go straight to saving: onActivityResult first forwards it to the
     * preview screen.
     */
    public void choosePhoto() {
        Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        Intent newIntent = Intent.createChooser(intent, "Select Picture");
        startActivityForResult(newIntent, GALLERY_PIC_REQUEST);
    }

    /**
     * Shows the picture source list when the public profile is loaded, and the syncing toast
     * otherwise. The order of the option array must match the index checks in the click handler: 0
     * camera, 1 gallery, 2 server image for type 1 only.
     */
    private void editProfilePicture() {
        if (myPublicProfile != null) {
            AlertDialog.Builder getImageFrom = new AlertDialog.Builder(getActivity());
            getImageFrom.setTitle(getString(R.string.select_from)+":");

            CharSequence opsChars[];
            // contact type 1 can also take the picture from Facebook
            if (myPublicProfile.getContactType() == 1)
                opsChars = new CharSequence[] {getResources().getString(R.string.camera), getResources().getString(R.string.gallery), getResources().getString(R.string.facebook_image)};
            else
                opsChars = new CharSequence[] {getResources().getString(R.string.camera), getResources().getString(R.string.gallery)};

            getImageFrom.setItems(opsChars, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which ==0){
                        takePhoto();
                    }else if (which ==1){
                        choosePhoto();
                    }else if(which == 2){
                        // The flag is set before the fetch starts, so updateImageUrl in the
                        // success handler applies the fetched URL.
                        shouldResetImageId = true;
                        retrieveFacebookImage();
                    }
                    dialog.dismiss();
                }
            });
            // The dialog is shown only while the activity exists and is not finishing.
            if (getActivity() != null && !getActivity().isFinishing())
                getImageFrom.show();
        } else {
            Toast.makeText(getActivity(), getString(R.string.profile_is_syncing),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode
                               , int resultCode
                               , Intent data) {
        if (requestCode == EDIT_PROFILE_INFO_REQUEST){
            // Only EDIT_PROFILE_CHANGE reloads the fields; any other result code leaves them as
            // they are.
            if (resultCode == EDIT_PROFILE_CHANGE)
                initProfileFields(null);
        }else if (requestCode == CAMERA_PIC_REQUEST){
            if (resultCode == Activity.RESULT_OK){
                try {

                    ImageCache imageCache = ImageCache.getInstance();

                    File path = imageCache.getExternalFileStorageForCamera();
                    if (path == null) {

                        Toast.makeText(LanvodexApplication.getContext(),
                                getString(R.string.media_mount_improper), Toast.LENGTH_LONG).show();

                    } else {
                        // The path is rebuilt from the same directory and file name that takePhoto
                        // gave the camera.
                        String imageFile = path + "/" + CAMERA_TEMPORARY_IMAGE;


                        Bitmap fullSizePicture = ImageCache.decodeFile(imageFile);

                        profilePictureBitmap = ImageCache.createProfilePicture(fullSizePicture);
                        // Any download the image cache still has pending for this view is
                        // cancelled before the new bitmap is set.
                        imageCache.cancelDownloadForImageView(this.profilePicture);
                        this.profilePicture.setImageBitmap(profilePictureBitmap);

                        saveNewProfilePic();
                    }
                }catch (Exception ex){
                    Toast.makeText(getActivity(), getString(R.string.profile_cam_error) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }else if (requestCode == GALLERY_PIC_REQUEST){
            if (resultCode == Activity.RESULT_OK){
                // The gallery URI is passed to the preview screen, which returns under
                // PIC_PREVIEW_REQ.
                Intent picPreview = new Intent(getActivity() , PicturePreview.class);
                picPreview.setData(data.getData());
                picPreview.putExtra("preview_request", "profile_pic_edit");
                picPreview.putExtra("fired_from", "chatScreen");
                startActivityForResult(picPreview, PIC_PREVIEW_REQ);
            }
        }else if (requestCode == PIC_PREVIEW_REQ){
            // Result code 2 comes with the path of a file the preview wrote. The file is decoded
            // and cropped, then deleted before saving; the delete result is ignored.
            if (resultCode == 2){
                try {
                    String imageFile = data.getStringExtra("profilePic");
                    Bitmap fullSizePicture = BitmapFactory.decodeFile(imageFile);

                    profilePictureBitmap = ImageCache.createProfilePicture(fullSizePicture);
                    this.profilePicture.setImageBitmap(profilePictureBitmap);
                    File file = new File(imageFile);
                    file.delete();
                    saveNewProfilePic();
                }catch (Exception ex){
                    Toast.makeText(getActivity(), getString(R.string.profile_save_fail) + ": " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The fragment's own delegate methods do nothing; the requests made in this class use separate
     * delegate objects.
     */
    @Override
    public void didFailWithError(SessionManagerRequest request, String errorMsg,
            int errorCode)
    {
    }

    @Override
    public SessionManager.RequestResult didSucceedWithStatusCode(
            SessionManagerRequest request, int statusCode,
            String eTag)
    {
        return null;
    }

    @Override
    public void didReceiveChunk(SessionManagerRequest request, int length,
            byte[] buffer)
    {
    }

    @Override
    public void didSuccessfullyConnect(SessionManagerRequest request)
    {
    }

    @Override
    public void didReceiveJSONObject(SessionManagerRequest request,
            JSONObject json)
    {
    }

    /**
     * Holds the fragment weakly, so a pending database write does not keep it alive. After a
     * successful write it refills the fields on the UI thread, but only while the fragment is
     * visible and its activity is not finishing.
     */
    private static final class ProfileDocDBWriteCallback implements Batcher.DBCompletion {
        private final WeakReference<EditProfileFragment> fragWeakRef;

        ProfileDocDBWriteCallback(EditProfileFragment frag) {
            fragWeakRef = new WeakReference<EditProfileFragment>(frag);
        }

        @Override
        public void run(long rowId, int executedOperation) {
            final EditProfileFragment frag = fragWeakRef.get();
            if (frag != null && frag.isVisible()) {
                final LanvodexActivity a = (LanvodexActivity) frag.getActivity();
                if (a != null && !a.isFinishing()) {
                    a.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frag.initProfileFields(null);
                        }
                    });
                }
            }
        }

        @Override
        public void exception(long rowId, String e) {
            // Write failures always toast through the application context, whether or not the
            // fragment still exists.
            Toast.makeText(LanvodexApplication.getContext(), R.string.profile_pic_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the activity weakly and shows a centered save-failure toast on error, only while that
     * activity is alive; the other callbacks come from SimpleRVNetClientDelegate.
     */
    private static final class ProfileUploadCallbacks extends SimpleRVNetClientDelegate {
        private final RVLog logger = new RVLog("ProfileUploadCallbacks");
        private final WeakReference<Activity> activityWeakRef;

        ProfileUploadCallbacks(Activity activity) {
            activityWeakRef = new WeakReference<Activity>(activity);
        }


        @Override
        public void didFailWithError(SessionManagerRequest smRequest, String errorMsg, int errorCode){
            final Activity activity = activityWeakRef.get();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast info = Toast.makeText(LanvodexApplication.getContext(), R.string.profile_save_fail, Toast.LENGTH_SHORT);
                        info.setGravity(Gravity.CENTER, 0, 0);
                        info.show();
                    }
                });
            }
        }

        @Override
        public SessionManager.RequestResult didSucceedWithStatusCode(SessionManagerRequest smRequest, int statusCode, String eTag) {
            return null;
        }
    }

    /**
     * A non-static inner class, so it can call the fragment's enterHotline; the thread id is fixed
     * when the listener is created.
     */
    private final class EnterHotlineClickListener implements View.OnClickListener
    {
        private final String threadId;

        public EnterHotlineClickListener(String threadId) {
            this.threadId = threadId;
        }
        @Override
        public void onClick(View v) {
            enterHotline(threadId);
        }
    }

}
