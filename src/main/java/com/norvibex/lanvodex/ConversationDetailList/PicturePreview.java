/*
 * Shows an image, given as the intent's data URI, in a zoomable view and lets the user confirm or
 * cancel. onCreate reads the request type, thread id, message id and caller tag from the extras
 * and starts an asynchronous load through ImageCache, whose callback stores the bitmap and hides
 * the empty state. For a profile-picture edit, confirming writes that bitmap as a JPEG to a fixed
 * cache file and returns its path with result code DONE_RESULT. Otherwise it sends the URI as a
 * picture message to the thread. Both confirm and cancel then close the screen through the back
 * dispatcher.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.ImageControl.LoadCallback;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.UIHelpers.TouchImageView;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.File;
import java.io.FileOutputStream;

public class PicturePreview extends LanvodexActivity  {
	
	private TouchImageView imageView;
	/**
	 * Set only by the load callback and cleared after confirming. If OK is pressed before loading
	 * finishes, it is still null, so the compress call throws and the catch turns that into a
	 * toast.
	 */
	private Bitmap bitmap;
    private BasicMessagingDefaultImpl messageHelper;
    private ImageCache imgCacheInstance;
    private String threadId;
    private String imageMessageId;  

    private Uri selectedImageUri;
    /**
     * Blocks a second OK tap from saving or sending twice. It is reset in onResume and after a
     * failed attempt.
     */
    private boolean isImageSendButtonPressed;
    static RVLog logger = new RVLog("PicturePreview");
    public static final String PROFILE_PIC_PATH = "profilePic";
    public static final String PROFILE_PIC_EDIT = "profile_pic_edit";
    public static final String FROM_CHATSCREEN = "chatScreen";
    public static final String PREVIEW_REQ = "preview_request";
    public static final String FROM_WIDGET = "widget";
    public static final int DONE_RESULT = 2;
    String firedFrom = FROM_CHATSCREEN;
    String requestType;
    public PicturePreview() {
    	// Both helpers are singletons fetched once when the activity object is built.
    	messageHelper = BasicMessagingDefaultImpl.getInstance();
    	imgCacheInstance = ImageCache.getInstance();
    }
           
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// requestWindowFeature has to run before the content view is set, which is why it precedes
    	// super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_preview);

		imageView = findViewById(R.id.ppv_imageView);
		final View emptyStateView = findViewById(R.id.emptyState_container);
		// The empty-state view stays visible until the load callback hides it.
		emptyStateView.setVisibility(View.VISIBLE);
        imageView.setMaxZoom(5f);

        Bundle extras = getIntent().getExtras();
		// Without extras there is nothing to preview, so the screen closes at once.
		if (extras != null)  {
			try {

                String requestVal = extras.getString(PREVIEW_REQ);
                requestType = requestVal;
                if(requestVal != null && requestVal.equals(PROFILE_PIC_EDIT)) {
                    setupActionBar(R.string.update_photo);
                } else {
                    setupActionBar(R.string.share_photo);
                }

                //Make filename unique
                imageMessageId = Utils.generateImageMessageId(extras.getString("message_id"));
                threadId = extras.getString("thread_id");
                firedFrom = extras.getString("fired_from");
                selectedImageUri = getIntent().getData();
                // This inner catch only shows a toast and keeps the screen open. For example, a
                // missing data URI makes toString throw here. Failures elsewhere in the block
                // reach the outer catch, which also closes the screen.
                try {
                    imgCacheInstance.fetchPicasaPicture(imageMessageId, selectedImageUri.toString(),
                            imageView , new LoadCallback<Bitmap>() {

                                @Override
                                public void onDataLoaded(Bitmap data) {
                                    bitmap = data;
                                    emptyStateView.setVisibility(View.GONE);
                                    setSupportProgressBarIndeterminateVisibility(false);
                                }

                                @Override
                                public void onLoadFailed(String msg) {}
                            });

                    setSupportProgressBarIndeterminateVisibility(true);
                } catch (Exception e) {
                    Toast.makeText(LanvodexApplication.getContext() ,"Failed to load/send image. " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
			} catch (Exception e) {
				Toast.makeText(this ,"Failed to load image." + (e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_SHORT).show();
                getOnBackPressedDispatcher().onBackPressed();
			}	    
		} else {
            getOnBackPressedDispatcher().onBackPressed();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen allows OK to be used again.
        isImageSendButtonPressed = false;
    }
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.picture_preview_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	// Handles when a option menu item is selected.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.cancel:
                getOnBackPressedDispatcher().onBackPressed();
                break;
            case R.id.ok:

                try {
                    if (!isImageSendButtonPressed) {
                        isImageSendButtonPressed = true;
                        String requestVal = requestType;
                        if (requestVal != null && requestVal.equals(PROFILE_PIC_EDIT)) {
                            // Save the profile picture to a fixed file in the internal cache
                            final String capturePath = ImageCache.InternalFileCachePath + "/gallery_image";
                            // The same path is reused on every save, so each profile picture
                            // overwrites the previous file. JPEG quality is 90.
                            File mediaFile = new File(capturePath);

                            try (FileOutputStream out = new FileOutputStream(mediaFile)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            }
                            final Intent returnData = new Intent();
                            returnData.putExtra(PROFILE_PIC_PATH, capturePath);
                            // The caller receives result code 2 with the file path under the
                            // PROFILE_PIC_PATH extra.
                            setResult(DONE_RESULT, returnData);
                        } else {
                            sendPictureMessage();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(this , "Failed to capture/send image. " +e.getMessage(), Toast.LENGTH_SHORT).show();
                    isImageSendButtonPressed = false; // allow the user try again
                } finally {
                    // Runs on success and failure alike, so the screen always closes after OK and
                    // the bitmap reference is dropped.
                    bitmap = null;
                    getOnBackPressedDispatcher().onBackPressed();
                }
                break;
            default:
                // Items other than cancel and OK are left to the superclass.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Exceptions are shown in a toast here, so the caller's catch never sees a failed send.
     */
    private void sendPictureMessage() {
        try {
            messageHelper.sendPictureMessage(selectedImageUri, threadId, imageMessageId, "Gallery_Single");
            // The send is reported only when sendPictureMessage returns without throwing, tagged
            // with the caller and the photo_library source.
            BasicMessagingDefaultImpl.reportSentPictureMessage(firedFrom, "photo_library", threadId, false);
        } catch(Exception e) {
            Toast.makeText(this, "Failed to send image. " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
