/*
 * Exercises the message-posting path from a test screen. doInBackground builds an image message
 * addressed to the user's helper-bot thread, wraps it in a SessionManagerRequest for the
 * post_message endpoint with the given file as the streaming upload, and hands it to
 * PostMessageDropbox. It then calls
 * MigrationUtils.transferExistingPersistentJobsToNewJobScheduler. A progress dialog and a
 * Successfull or Failed alert bracket this on the UI thread, and the result reflects only whether
 * either call threw.
 */
package com.norvibex.lanvodex.DB;

import android.app.Activity;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Network.SessionManagerRequest;
import com.norvibex.lanvodex.Utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMigrationAsyncTask extends AsyncTask<File, Void, Boolean> {
    private String mTitle = "Test Migration to Job Scheduler";
    private String mDescriptionProgress = "In Progress";
    private String mSuccessResult = "Successfull";
    private String mFailedResult = "Failed";
    private MaterialDialog progressDialog = null;
    private WeakReference<Activity> mActivityRef;

    public TestMigrationAsyncTask(Activity activity) {
        mActivityRef = new WeakReference<>(activity);
    }


    /**
     * Sets priority 5 and the whole JSON as the post body; optString copies message_id and
     * thread_id and gives an empty string when a key is absent.
     */
    private static SessionManagerRequest createRequestObject(@NonNull JSONObject messageJsonObject) {
        SessionManagerRequest request = new SessionManagerRequest();

        String messagePostEndpoint = "2/cs/post_message";
        int priority = 5;

        request.setEndpoint(messagePostEndpoint);
        request.setPriority(priority);
        request.setPostBody(messageJsonObject.toString());
        request.setMessageId(messageJsonObject.optString("message_id"));
        request.setThreadId(messageJsonObject.optString("thread_id"));
        request.setContentType(MessageHeader.CONTENT_TYPES.IMAGE);

        return request;
    }

    /**
     * Builds the common fields: a fresh message id, the thread id, the current user as from, and
     * the current time in seconds as text. putOpt skips null values, so a null user id leaves from
     * out rather than failing.
     */
    private static JSONObject createSkeletonMessageJsonObject(String threadId) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String user_id = SessionManager.getInstance().getUserId();
        jsonObject.putOpt("message_id", Utils.generateMessagingId());
        jsonObject.putOpt("thread_id", threadId);
        jsonObject.putOpt("from", user_id);
        jsonObject.putOpt("create_time", Utils.getNowSecsAsString());

        return jsonObject;
    }

    private static JSONObject createImageJSONObject() throws JSONException {
        // The thread id is HL_, the user id, an underscore and the helper bot id; for user id u1
        // it begins HL_u1_.
        String lanvodexBotThreadId = String.format("%s%s_%s", "HL_",
                SessionManager.getInstance().getUserId(), "helper.bot@mail.example");

        JSONObject jsonObject = createSkeletonMessageJsonObject(lanvodexBotThreadId);
        // Replaces the skeleton's id with a second newly generated one.
        jsonObject.put("message_id", Utils.generateMessagingId());
        jsonObject.put("content_type", MessageHeader.CONTENT_TYPES.IMAGE.toString());
        jsonObject.put("sub_content_type", MessageHeader.CONTENT_TYPES.IMAGE.toString());

        JSONObject content_json = new JSONObject();
        JSONObject dimensions = new JSONObject();
        dimensions.put("w", 100);
        dimensions.put("h", 100);
        content_json.put("dimensions", dimensions);
        content_json.put("fmt", "png");
        // content_json goes in as a nested object, so toString writes it as JSON rather than as a
        // quoted string.
        jsonObject.put("content_json", content_json);

        return jsonObject;
    }

    @Override
    protected Boolean doInBackground(File... files) {
        boolean status = false;

        try {
            // An empty files array, or a null file at getAbsolutePath, throws inside the try and
            // ends as a Failed result.
            File file = files[0];
            PostMessageDropbox dropbox = new PostMessageDropbox();
            JSONObject jsonObject = createImageJSONObject();
            SessionManagerRequest request = createRequestObject(jsonObject);
            request.setStreamingFilePath(file.getAbsolutePath());
            request.setContentType(MessageHeader.CONTENT_TYPES.IMAGE);
            dropbox.issueDropboxRequest(request);
            MigrationUtils migrationUtils = new MigrationUtils(RVDB.getInstance());
            migrationUtils.transferExistingPersistentJobsToNewJobScheduler();
            status = true;
        } catch (Exception e) {
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        MaterialDialog alert;
        // Unlike the message-table test, this checks only that the activity is still referenced,
        // not whether it is finishing.
        if (progressDialog != null && mActivityRef.get() != null) {
            progressDialog.dismiss();
            progressDialog = null;
            if (result) {
                alert = new MaterialDialog.Builder(mActivityRef.get())
                        .title(mTitle)
                        .positiveText("OK")
                        .content(mSuccessResult)
                        .build();
            } else {
                alert = new MaterialDialog.Builder(mActivityRef.get())
                        .title(mTitle)
                        .positiveText("OK")
                        .content(mFailedResult)
                        .build();
            }

            alert.show();
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new MaterialDialog.Builder(mActivityRef.get())
                .title(mTitle)
                .content(mDescriptionProgress)
                .progress(true, 0)
                .build();
        progressDialog.show();
    }
}
