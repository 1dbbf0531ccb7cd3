/*
 * Small messaging activity that is started with an action string holding one of the BEHAVIOR
 * codes, plus extras naming a thread, a message and a URL. setUpFromIntent resolves the
 * conversation, and setBehavior then picks one of four modes: an attach chooser for camera,
 * gallery, Giphy or Dropbox; a compose box that sends text; a read-only view of one message; or
 * handing a URL to another app. Picked GIFs and Dropbox links come back through onActivityResult
 * and are sent through the shared BasicMessagingDefaultImpl, and most paths end by finishing the
 * activity. The unsent draft is saved to the conversation in onStop and restored when the compose
 * view is built.
 */
package com.norvibex.lanvodex.MessagingUtilities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.dropbox.chooser.android.DbxChooser;
import com.norvibex.lanvodex.ConversationList.Conversation;
import com.norvibex.lanvodex.ConversationList.ConversationController;
import com.norvibex.lanvodex.Giphy.GiphyView;
import com.norvibex.lanvodex.ImageControl.CameraManager;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.ImagePicker;
import com.norvibex.lanvodex.ImageControl.LegacyImagePicker;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.ReverseGeocodeRunnable;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.PredictiveBackController;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONObject;

public class QuickMessagingActivity extends LanvodexActivity {

    /**
     * Behavior codes read from the intent action by setUpFromIntent; any other value makes
     * setBehavior finish the activity.
     */
    public static final int BEHAVIOR_PIC_SENDER = 2001;
    public static final int BEHAVIOR_TEXT_SENDER = 2002;
    public static final int BEHAVIOR_TEXT_VIEWER = 2003;
    public static final int BEHAVIOR_FILE_VIEWER = 2004;
    private static final int BASE = 2000;

    /**
     * Request codes matched in onActivityResult; REQUEST_CAMERA is routed to the camera manager or
     * the image picker, while the Giphy and Dropbox results are handled in this class.
     */
    private static final int REQUEST_CAMERA = 10;
    private static final int REQUEST_GIPHY_CHOOSE = 16;
    private static final int REQUEST_DROPBOX_CHOOSE = 30;
    /**
     * Permission request codes handled by onRequestPermissionsResult; both of them retry the last
     * picker choice.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE_GALLERY = 10;
    /**
     * Maximum length in chars that the send button accepts; a 2001-char message is refused with a
     * toast.
     */
    private static final int TEXT_LIMIT = 2000;

    private static final RVLog logger = new RVLog(QuickMessagingActivity.class.getSimpleName());
    private Button sendButton = null;
    private EditText textMsgBox = null;
    /**
     * Last picker choice, set by openPickerActivity: openCamera selects camera over gallery, and
     * from is the origin passed on to the picker. Result routing and the post-permission retry
     * both read them again.
     */
    private boolean openCamera = false;
    private String from = "";
    private CameraManager cameraManager = null;
    private ImagePicker imagePicker = null;
    private BasicMessagingDefaultImpl messageHelper;
    private Intent sentIntent;
    /**
     * Conversation for threadId; every mode needs it, so setUpFromIntent finishes the activity
     * when it cannot be found.
     */
    private Conversation conv;
    private TextView subjectName;
    private String threadId;
    private String messageId;
    private String fileUrl;
    private PredictiveBackController predictiveBack;
    private Dialog dialog;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(@NonNull Bundle savedInstanceState) {
        // The orientation is set before super.onCreate. Only on Android 8.0 (API 26) is it left
        // unspecified; every other version is locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);

        setupPredictiveBackHandling();

        Intent intent = getIntent();

        if (null != intent) {
            setUpFromIntent(intent);
        }

        // On Android 13 and later the image picker is created and registered here, during
        // onCreate, so that openPickerActivity finds it ready later.
        if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {
            if (imagePicker == null) {
                imagePicker = new ImagePicker();
            }

            imagePicker.registerObserver(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent reruns the whole setup, so the new action's mode replaces whatever this
        // instance was showing.
        if (null != intent) {
            setUpFromIntent(intent);
        }
        super.onNewIntent(intent);
    }

    private void setupPredictiveBackHandling() {
        // Attaches a controller with an empty callback and turns its interception off.
        predictiveBack = PredictiveBackController.attach(this,
                getOnBackPressedDispatcher(), () -> {});
        predictiveBack.setIntercepting(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the draft into the conversation, and setUpTextMessageView puts it back the next
        // time the compose view opens. In the other modes textMsgBox stays null and nothing is
        // saved.
        if (null != textMsgBox && null != conv)
            conv.setUnsentTextMessageContent(textMsgBox.getText().toString());
    }

    private void setUpFromIntent(@NonNull Intent intent) {
        // The action string holds the numeric behavior code, for example "2002" for the text
        // sender.
        int behavior = Integer.parseInt(intent.getAction());
        fileUrl = intent.getStringExtra("data_string");
        threadId = intent.getStringExtra("thread_id");
        messageId = intent.getStringExtra("message_id");
        conv = ConversationController.getInstance().getConversationWithThreadId(threadId);

        // No mode can work without a conversation, so the user gets a toast and the activity
        // closes before any view is set.
        if (null == conv) {
            Toast.makeText(this, R.string.conversation_error_message, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        messageHelper = BasicMessagingDefaultImpl.getInstance();
        sentIntent = intent.getParcelableExtra("data_intent");
        // An optional data_intent extra is handed to the shared messaging helper as its end
        // intent.
        if (null != sentIntent) {
            messageHelper.setEndIntent(sentIntent);
        }

        setBehavior(behavior);
    }

    private void setBehavior(int behavior) {
        switch (behavior) {
            case BEHAVIOR_PIC_SENDER:
                setUpImageMessageView();
                break;

            case BEHAVIOR_TEXT_SENDER:
                setUpTextMessageView();
                break;

            case BEHAVIOR_TEXT_VIEWER:
                setUpMessageViewer();
                break;

            case BEHAVIOR_FILE_VIEWER:
                setUpWebViewer();
                break;

            default:
                finish();
                break;
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. This activity shows nothing itself, an
     * empty URL opens nothing, and the activity then finishes.
     */
    private void setUpWebViewer() {
        if (!TextUtils.isEmpty(fileUrl)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(fileUrl));
            startActivity(i);
        }
        finish();
    }

    private void setUpImageMessageView() {
        showChooserOptions();
    }

    private void showChooserOptions() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attach));
        View layout = LayoutInflater.from(this).inflate(R.layout.media_select_choice, null);
        builder.setView(layout);
        // Cancelling the chooser closes the activity, because this mode sets no content view of
        // its own.
        builder.setOnCancelListener(dialog -> QuickMessagingActivity.this.finish());

        dialog = builder.create();

        // Each choice starts its picker first. It then dismisses the dialog unless that choice
        // already finished the activity, as the pre-Android-13 gallery path does.
        layout.findViewById(R.id.giphy_icon_layout).setOnClickListener(v -> {
            chooseFromGiphy("widget");
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.cam_icon_layout).setOnClickListener(v -> {
            openPickerActivity("widget", true);
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.gallery_icon_layout).setOnClickListener(v -> {
            openPickerActivity("widget", false);
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.dropbox_icon_layout).setOnClickListener(v -> {
            chooseFromDropbox();
            if (!isFinishing()) {
                dialog.dismiss();
            }
        });

        // A dialog is not shown for an activity that is already finishing.
        if (!isFinishing())
            dialog.show();
    }

    private void chooseFromGiphy(String origin) {
        // The chosen GIF comes back under REQUEST_GIPHY_CHOOSE and is sent from onActivityResult.
        Intent intent = new Intent(QuickMessagingActivity.this, GiphyView.class);
        intent.putExtra("fired_from", origin);
        intent.putExtra("thread_id", threadId);
        LanvodexApplication.getInstance().setMixPanelProfileProperty("/send_widget_giphy", "true");
        startActivityForResult(intent, REQUEST_GIPHY_CHOOSE);
    }

    private void chooseFromDropbox() {
        // Asks the Dropbox chooser for a preview link. The chosen file comes back under
        // REQUEST_DROPBOX_CHOOSE, and dismissing the chooser's install prompt finishes the
        // activity.
        new DbxChooser("YOUR_DROPBOX_APP_KEY").forResultType(DbxChooser.ResultType.PREVIEW_LINK)
                .setInstallDialogDismissListener(new DropboxInstallDialogDismissListener()).launch(this,
                REQUEST_DROPBOX_CHOOSE);

        LanvodexApplication.getInstance().setMixPanelProfileProperty("/used_dropbox", "true");
    }

    /**
     * Sends a camera result to the helper that the last choice used: the camera manager when
     * openCamera is set and one exists, otherwise the image picker if there is one. With neither
     * helper present, the result is dropped.
     */
    public void handleOnActivityResultForCameraRequest(int requestCode, int resultCode, @NonNull Intent data) {
        if (openCamera && (null != cameraManager)) {
            cameraManager.onActivityResult(requestCode, resultCode, data);
        } else if (null != imagePicker) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Repeats the last picker choice from the saved openCamera and from values, and is called once
     * the permissions are granted. Unlike openPickerActivity, it creates the image picker when it
     * is missing, and its pre-Android-13 path starts LegacyImagePicker without finishing this
     * activity.
     */
    public void startPhotoPickerOrCamera() {
        if (openCamera) {
            if (cameraManager == null)
                cameraManager = new CameraManager();

            cameraManager.create(from, threadId, this);

        } else if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {

            if (imagePicker == null)
                imagePicker = new ImagePicker();

            imagePicker.create(from, threadId, QuickMessagingActivity.this);

        } else {
            Intent intent = new Intent(QuickMessagingActivity.this, LegacyImagePicker.class);
            intent.putExtra("fired_from", from);
            intent.putExtra("thread_id", threadId);
            startActivity(intent);
        }
    }

    /**
     * useCamera is a flag: true opens the camera, false the gallery. Both the flag and the
     * origin are kept so that result routing and the post-permission retry repeat the same choice.
     * Below Android 13, LegacyImagePicker is started without a result.
     */
    private void openPickerActivity(String origin, boolean useCamera) {
        openCamera = useCamera;
        from = origin;

        // The camera always gets a fresh CameraManager, and handleOnActivityResultForCameraRequest
        // later routes the camera result to it.
        if (useCamera) {
            cameraManager = new CameraManager();
            cameraManager.create(origin, threadId, this);
        } else {

            if (BuildConfigUtil.Companion.isTiramasuOrGreater()) {

                // On Android 13 and later, onCreate has already built and registered the picker;
                // when it is null, the gallery choice opens nothing.
                if (imagePicker != null) {
                    imagePicker.create(origin, threadId, this);
                }

            } else {
                Intent intent = new Intent(QuickMessagingActivity.this, LegacyImagePicker.class);
                intent.putExtra("fired_from", origin);
                intent.putExtra("thread_id", threadId);
                startActivity(intent);
                // The legacy picker runs on its own, so this activity closes right away.
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
            case CAMERA_PERMISSION_REQUEST_CODE_GALLERY:

                // The choice is retried only when the first two results are both granted;
                // otherwise a long toast says the storage permission is required.
                if (ArrayUtils.isNotEmpty(grantResults) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    startPhotoPickerOrCamera();
                } else {
                    Toast.makeText(LanvodexApplication.getInstance().getApplicationContext(),
                            getString(R.string.storage_perm_required),
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Camera results are handed to the helper, and then the activity closes.
            case REQUEST_CAMERA:
                handleOnActivityResultForCameraRequest(requestCode, resultCode, data);
                finish();
                break;

            case REQUEST_GIPHY_CHOOSE:
                // A chosen GIF arrives as its location plus a width and height, each 0 when
                // missing. It is sent to threadId and reported with the widget origin, and the
                // activity finishes whether or not a GIF was chosen.
                if (resultCode == RESULT_OK) {
                    String loc = data.getStringExtra("location");
                    final int w = data.getIntExtra("w", 0);
                    final int h = data.getIntExtra("h", 0);
                    BasicMessagingDefaultImpl.getInstance().sendGiphyFileShareMessage(loc, w, h, threadId, "file_giphy");
                    BasicMessagingDefaultImpl.reportSentPictureMessage("widget", "file_giphy", threadId, false);
                }

                finish();
                break;

            case REQUEST_DROPBOX_CHOOSE:

                if (resultCode == RESULT_OK) {

                    // Wraps the returned intent so that the name, link, size, icon and thumbnails
                    // can be read from it.
                    DbxChooser.Result result = new DbxChooser.Result(data);

                    try {

                        JSONObject file = new JSONObject();

                        // Thumbnails are copied key by key into a nested JSON object; when there
                        // are none, file_thumbnail_uri_list is left out.
                        if (null != result.getThumbnails()) {

                            Map<String, Uri> uris = result.getThumbnails();
                            Set<String> uriKeys = uris.keySet();
                            JSONObject thumbnailUriList = new JSONObject();

                            for (String key : uriKeys) {
                                thumbnailUriList.put(key, uris.get(key));
                            }

                            file.putOpt("file_thumbnail_uri_list", thumbnailUriList);
                        }

                        String resultName = result.getName();
                        // Files without a dot get an empty extension
                        int dotIndex = resultName.lastIndexOf(".");
                        // For "report.pdf", lastIndexOf gives 6 and the extension is ".pdf" with
                        // its dot; "a.b.txt" gives ".txt".
                        String resultExtension = dotIndex >= 0
                                ? resultName.substring(dotIndex, resultName.length())
                                : "";

                        // Appending "" turns each value into its string form before it goes into
                        // the JSON.
                        file.putOpt("file_link_uri", result.getLink() + "");
                        file.putOpt("file_name", resultName + "");
                        file.putOpt("file_size", result.getSize() + "");
                        file.putOpt("file_icon_uri", result.getIcon() + "");
                        file.putOpt("file_extension", resultExtension);
                        file.putOpt("provider", "dropbox");

                        // The message carries the link as its text and the file description under
                        // "file".
                        JSONObject fileShareContent = new JSONObject();
                        fileShareContent.putOpt("text", result.getLink() + "");
                        fileShareContent.put("file", file);

                        messageHelper.sendFileShareMessage(fileShareContent, threadId);

                        // Analytics bundle for the sent file, tagged with the widget origin, the
                        // Dropbox source and the file extension.
                        Bundle b = new Bundle();
                        b.putString("from", "widget");
                        b.putString("media_type", "file");
                        b.putString("attach_src", "file_dbox");
                        b.putString("file_type", resultExtension);
                        BasicMessagingDefaultImpl.addPrivateChatProp(b, threadId);
                        BasicMessagingDefaultImpl.reportSentMessage("/message_sent", b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        finish();
                    }
                }
                finish();
                break;

            default:
                // An unexpected request code is reported as an error, and the activity closes.
                String error = "Unknown requestCode " + requestCode;
                ErrorReporter.report(new Exception(error));
                finish();
                break;
        }
    }

    private void setUpTextMessageView() {
        setContentView(R.layout.wdgt_quickmessaging_layout);
        ImageView cancelView = (ImageView) findViewById(R.id.wdgt_img_close);
        // The close icon goes through the back dispatcher, which is the same path the system back
        // button takes.
        cancelView.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        sendButton = (Button) findViewById(R.id.cdl_sendButton);
        sendButton.setOnClickListener(sendButtonOnclickListener);
        subjectName = (TextView) findViewById(R.id.wdgt_convo_subject);
        subjectName.setText(conv.getSubject());

        textMsgBox = (EditText) findViewById(R.id.cdl_textField);
        textMsgBox.addTextChangedListener(textBarWatcher);
        // The keyboard's send action clicks the send button, so both paths go through the checks
        // in sendButtonOnclickListener.
        textMsgBox.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendButton.performClick();
                return true;
            }
            return false;
        });


        // Restores the draft saved by onStop and places the cursor after its last character.
        textMsgBox.setText(conv.getUnsentTextMessage());
        textMsgBox.setSelection(conv.getUnsentTextMessage().length());
    }

    private void setUpMessageViewer() {
        setContentView(R.layout.wdgt_quickmessaging_layout);

        // Read-only mode hides the send controls and shows the message body container.
        findViewById(R.id.wdgt_lyt_button_container).setVisibility(View.GONE);
        findViewById(R.id.wdgt_lyt_txtMsg_container).setVisibility(View.VISIBLE);

        ImageView cancelView = (ImageView) findViewById(R.id.wdgt_img_close);
        cancelView.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // The header lookup runs as a background job, and views are touched only inside the
        // runOnUiThread block. A null header is reported and leaves the view unfilled, and any
        // exception thrown here is reported too.
        LanvodexApplication.getInstance().submitGeneralBackgroundJob(() -> {
            try {
                MessageHeader header = MessageController.getInstance().messageHeaderForMessageId(messageId);
                if (null == header) {
                    ErrorReporter.report(new Exception("QuickMessagingActivity empty message header"));
                    return;
                }
                LanvodexApplication.getInstance().runOnUiThread(() -> {
                    subjectName = (TextView) findViewById(R.id.wdgt_convo_subject);
                    ProfilesController profilesController = ProfilesController.getInstance();
                    Profile profile = profilesController.getProfileForUserId(header.getFrom(), false);
                    String convoSubj = profilesController.getFirstNameForUser(header.getFrom());
                    subjectName.setText(convoSubj);
                    TextView body = (TextView) findViewById(R.id.cdl_body);
                    // A recalled (hidden) message shows the recall notice in place of its body.
                    if (header.getMeta().isHidden()) {
                        body.setText(getString(R.string.message_recall));
                    } else {
                        body.setText(header.getBody());
                    }

                    ImageView cdl_profileImage = (ImageView) findViewById(R.id.cdl_profileImage);
                    ImageCache.getInstance().getProfileImage(profile, cdl_profileImage);

                    TextView timestampView = (TextView) findViewById(R.id.cdl_timestamp);
                    // The timestamp is treated as seconds: 12.5 becomes 12500 ms.
                    Date date = new Date((long) (header.getTimestamp() * 1000.0));
                    timestampView.setText(Utils.timeFormatter.format(date));

                    String geoString = header.getGeoString();
                    // A location is shown only when the geo JSON already holds a rev_geo name.
                    // Otherwise, or when the string is not valid JSON, a low-priority
                    // ReverseGeocodeRunnable is queued for this message, and this view shows no
                    // location.
                    if (!TextUtils.isEmpty(geoString)) {
                        try {
                            JSONObject geoJson = new JSONObject(geoString);
                            if (geoJson.has("rev_geo")) {

                                findViewById(R.id.cdl_location).setVisibility(View.VISIBLE);
                                TextView locationText = (TextView) findViewById(R.id.cdl_locationText);
                                String loc = geoJson.optString("rev_geo");
                                locationText.setText(loc);
                                locationText.setVisibility(View.VISIBLE);

                            } else {
                                ReverseGeocodeRunnable reverseGeocodeRunnable = new ReverseGeocodeRunnable(threadId,
                                        messageId, geoString);
                                LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(reverseGeocodeRunnable);
                            }
                        } catch (Exception e) {
                            ReverseGeocodeRunnable reverseGeocodeRunnable = new ReverseGeocodeRunnable(threadId,
                                    messageId, geoString);
                            LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorLowPriority(reverseGeocodeRunnable);
                        }
                    }
                });
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        });
    }

    /**
     * The checks run in order. An empty box does nothing, whitespace-only text clears the box, and
     * more than TEXT_LIMIT chars shows a toast and keeps the text. Any other text is trimmed and
     * sent, and the activity closes.
     */
    private View.OnClickListener sendButtonOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final int len = (null == textMsgBox.getText()) ? 0 : textMsgBox.getText().length();

            if (0 == len) {
                return;
            }

            if (textMsgBox.getText().toString().trim().length() == 0) {
                textMsgBox.setText("");
                return;
            }

            if (len > TEXT_LIMIT) {
                Toast.makeText(LanvodexApplication.getContext(),
                        getString(R.string.text_exceeded),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The box is cleared before sending, so the draft that onStop saves after a send is
            // empty.
            String s = textMsgBox.getText().toString().trim();
            textMsgBox.setText("");

            // A failed send is ignored, and the activity still finishes.
            try {
                messageHelper.sendTextMessage(s, threadId, "widget", "Widget_Keyboard");
            } catch (Exception ignored) {

            }

            finish();
        }

    };

    private TextWatcher textBarWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            //intercept the enter keypress and instead send the message
            if (s.length() == 1 && s.charAt(s.length() - 1) == '\n') {
                textMsgBox.setText("");
                sendButton.performClick();
                return;
            }

            // An empty box shows the deactivated background, and any text shows the active one.
            if (s.length() == 0) {
                sendButton.setBackgroundResource(R.drawable.deactivated_button_bg);
            } else {
                sendButton.setBackgroundResource(R.drawable.lanvodex_android_blue_button_selector);
            }

            //send on two subsequent newlines
            if (s.length() >= 3 && s.charAt(s.length() - 1) == '\n' && s.charAt(s.length() - 2) == '\n') {
                sendButton.setBackgroundResource(R.drawable.deactivated_button_bg);
                sendButton.performClick();
            }
        }
    };

    /**
     * Drops the references held by the activity and dismisses the chooser dialog if one was
     * created, so the dialog does not outlive the activity.
     */
    private void Cleanup() {
        sendButtonOnclickListener = null;
        textBarWatcher = null;
        conv = null;
        messageHelper = null;
        sentIntent = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs after the superclass has handled destruction.
        super.onDestroy();
        Cleanup();
    }

    /**
     * Closes the activity when the Dropbox chooser's install dialog is dismissed.
     */
    private class DropboxInstallDialogDismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    }
}
