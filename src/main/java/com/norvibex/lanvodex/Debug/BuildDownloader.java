/*
 * Debug screen that downloads a Lanvodex APK or a JSON version file over HTTP and shows progress
 * in an overlay. The activity picks a file name from the spinner, the text field or the launching
 * intent, normalizes it and builds a URL under a fixed builds host. An AsyncTask then streams the
 * response in 4 KB chunks to a listener. ApkDownloadHelper writes the chunks to a file on external
 * storage and, on success, enables the open button and may launch the installer.
 * VersionDownloadHelper buffers the chunks, parses them as JSON and posts a message when the
 * version code is above a fixed value. Result codes link the steps: -1 means success, and any
 * other code is a failure.
 */
package com.norvibex.lanvodex.Debug;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.Utils.ByteArrayList;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves a specified Lanvodex build and downloads it to a location
 * on the device.  Opens the downloaded package after it's done
 * if auto download was requested.
 */
public class BuildDownloader extends LanvodexActivity {

    private static final String HOST_SPECIFIER = "http://builds.example/ConsumerEnterprise/";
    private static final String DEBUG = "Debug/";
    private static final String RELEASE = "Release/";

    private static final String PREFIX = "Lanvodex-";
    private static final String Enterprise_String = "Enterprise";
    private static final String Debug_String = "debug-";
    private final static String HOST = "http://";
    private static final String APK_SUFFIX = ".apk";
    private static final String VERSION_FILE = PREFIX + "Enterprise-apkinfo.json";

    public static final String KEY_FILE_PATH = "key_filepath";
    public static final String KEY_DOWNLOAD_AUTO = "key_download";
    /**
     * Taken from the launching intent when that intent has extras. Otherwise it stays true, so a
     * download started by hand also opens the installer on success.
     */
    private boolean autoDownload = true;

    private TextView statusView;
    private View loadingView;
    /**
     * Name of the APK being fetched. It is set by the spinner, the text field or retrieveBuild,
     * and openDownloadedApp reads it again to find the downloaded file.
     */
    private String fileName;
    /**
     * Kept so that onDestroy can cancel the most recent download.
     */
    private DownloadTask downloadTask;

    private boolean isDebugVariant = false;
    public static final String VERSION_CODE= "versionCode";
    public static final String BUILD_NUMBER = "BuildNumber";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.build_chooser);
        setupActionBar("Download Lanvodex Builds");
        Intent i = getIntent();
        View btn = findViewById(R.id.btn_retrieve_save);
        View opener = findViewById(R.id.btn_open);
        View chkVersion = findViewById(R.id.btn_chk_version);
        loadingView = findViewById(R.id.loading_message_overlay);
        Spinner sp = (Spinner) findViewById(R.id.build_spinner);
        btn.setOnClickListener(new retriveAndSave());
        chkVersion.setOnClickListener(new checkVersionListener());
        opener.setEnabled(false);

        statusView = (TextView) loadingView.findViewById(R.id.dialog_message);
        // Indexed by spinner position, so its order has to match the order of the spinner's
        // entries.
        final String[] buildVariants = new String[]{"Lanvodex-Enterprise.apk","Lanvodex-debug-stable.apk","Lanvodex-debug-android-rc.apk",};
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                fileName = buildVariants[pos];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                fileName = "";
            }
        });

        // A launching intent with extras can ask for an immediate download of the file named under
        // KEY_FILE_PATH. getBoolean returns false when its key is absent, so extras without
        // KEY_DOWNLOAD_AUTO turn auto-open off.
        if(i!=null)
        {
            Bundle extras = i.getExtras();
            if(extras!=null)
            {
                String fName = extras.getString(KEY_FILE_PATH);
                autoDownload = extras.getBoolean(KEY_DOWNLOAD_AUTO);
                if (autoDownload)
                {
                    retrieveBuild(fName);
                }
            }
        }
    }

    /**
     * Starts a version check without showing the loading overlay. The results still reach the
     * activity through the version helper's weak reference.
     */
    public static void checkVersionNumber(BuildDownloader activity)
    {
            String fileName = VERSION_FILE;
            String url = constructUrl(fileName);
            final DownloadTask task = new DownloadTask(new DownloadTask.VersionDownloadHelper(activity));
            task.execute(url);

    }

    /**
     * Called from the download thread, so the text update is posted to the UI thread.
     */
    public void refreshStatus(final String status, final int percentComplete)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(status + " " + percentComplete + "%");
            }
        });
    }

    /**
     * A result of -1 marks a successful APK download. Only then is the open button enabled and, if
     * autoDownload is set, the installer launched at once.
     */
    private void done(final String status, int result)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(status);
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
        if(result == -1)
        {
            View opener = findViewById(R.id.btn_open);
            opener.setEnabled(true);
            opener.setOnClickListener(new openClickListener());
        }
        if(autoDownload && result == -1)
            openDownloadedApp();
    }

    /**
     * Only hides the overlay; the version comparison itself happens in
     * VersionDownloadHelper.onComplete.
     */
    void actOnVersion()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void openDownloadedApp()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file is looked up by the current fileName in the same directory that the APK helper
        // writes to.
        intent.setDataAndType(Uri.fromFile(new File(DownloadTask.ApkDownloadHelper.getDownloadRootPath(), fileName)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void retrieveBuild(String fName)
    {
        // The name is normalized before the URL and the saved file name are built from it, so the
        // two always use the same name.
        fName = cleanseFileName(fName);
        fileName = fName;
        loadingView.setVisibility(View.VISIBLE);

        String url;
        url = constructUrl(fName);
        // Passing true deletes any earlier copy of the same file before the download starts.
        downloadTask = new DownloadTask(new DownloadTask.ApkDownloadHelper(this,fName, true));
        downloadTask.execute(url);
    }

    private void retrieveVersionFile()
    {
        loadingView.setVisibility(View.VISIBLE);
        String fName = VERSION_FILE;

        String url;
        url = constructUrl(fName);
        downloadTask = new DownloadTask(new DownloadTask.VersionDownloadHelper(this));
        downloadTask.execute(url);
    }

    /**
     * For example, "stable" has no "Lanvodex-" prefix, so it becomes "Lanvodex-debug-stable" and
     * then gets the suffix to give "Lanvodex-debug-stable.apk". An empty name becomes
     * "Lanvodex-Enterprise.apk", which already passes both checks.
     */
    private String cleanseFileName(String fName)
    {
        if(TextUtils.isEmpty(fName))
            fName = "Lanvodex-Enterprise.apk";

        if(!fName.contains(PREFIX))
            fName = PREFIX + Debug_String + fName;

        if(!fName.endsWith(APK_SUFFIX))
            fName = fName + APK_SUFFIX;

        return fName;
    }

    /**
     * Builds the URL from the host prefix, the Debug/ folder and the file name, for both APKs and
     * the version file.
     */
    private static String constructUrl(String fName)
    {
        CharSequence s = TextUtils.concat(HOST_SPECIFIER, DEBUG, fName);
        return s.toString();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // cancel(true) may interrupt the background read. The task then reports through
        // onCancelled instead of onPostExecute.
        if(downloadTask!=null)
            downloadTask.cancel(true);
    }

    /**
     * Static, so it holds no implicit reference to the activity; all feedback goes through the
     * listener.
     */
    private static class DownloadTask extends AsyncTask<String,Integer,Result>
    {
        public static final String CONNECTING = " Connecting to Server ";
        public static final String DOWNLOAD_FAILED = " Download Failed ";
        public static final String DOWNLOAD_SUCCESS = " Download Complete ";
        public static final String PROGRESS = " Downloading ";

        private BuildDownloaderListener downloaderInterface;

        public DownloadTask(BuildDownloaderListener downloaderInterface)
        {
            this.downloaderInterface = downloaderInterface;
        }

        @Override
        protected Result doInBackground(String... strings)
        {
            HttpURLConnection connection = null;
            InputStream input = null;
            try
            {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // onConnected fires before the status code is checked. So the APK helper has
                // already opened its output file even for an error response, and onFailure later
                // deletes that file.
                if(downloaderInterface!=null)
                    downloaderInterface.onConnected();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // A non-200 response returns its HTTP status as the result code, which can
                    // never equal the success code -1.
                    return new Result(connection.getResponseMessage(), connection.getResponseCode());
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();
                // The same buffer is reused for every read, so listeners must copy or write the
                // first count bytes before the next read.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return new Result("User initiated", Result.CANCELLED_BY_USER);
                    }
                    total += count;
                    // For example, with a content length of 8192, the first 4096-byte chunk
                    // reports 4096*100/8192 = 50 percent. If the server sent no length (-1),
                    // progress stays at 0.
                    if (downloaderInterface!=null)
                        // percentage only if total length is known
                        downloaderInterface.onReceiveData(data, fileLength > 0 ? (int) (total * 100 / fileLength) : 0, count);
                }
            } catch (Exception e)
            {
                // Any exception, such as a malformed URL or a dropped connection, becomes
                // GENERIC_ERROR, and the finally block still closes the stream and disconnects.
                return new Result(e.toString(), Result.GENERIC_ERROR);
            }
            finally
            {
                try
                {
                    if (input != null)
                        input.close();
                } catch (IOException ignored)
                {
                }

                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            // -1 is the success code that onPostExecute and done test for.
            return new Result("File Download Complete", -1);
        }

        @Override
        protected void onCancelled(Result result)
        {
            if(downloaderInterface!=null)
                downloaderInterface.onFailure(result);
        }

        @Override
        protected void onPostExecute(Result result)
        {
            // A null result would be treated as success, but doInBackground always returns a
            // Result.
            if(result!=null&&result.code!=-1)
            {
                if(downloaderInterface!=null)
                    downloaderInterface.onFailure(result);
            }
            else
            if(downloaderInterface!=null)
                downloaderInterface.onComplete();
        }

        /**
         * Collects the whole response in memory, because the JSON can only be parsed after the
         * last chunk has arrived.
         */
        private static class VersionDownloadHelper implements BuildDownloaderListener
        {
            private WeakReference<BuildDownloader> actRef;
            private ByteArrayList byteArrayList;

            public VersionDownloadHelper(BuildDownloader activity)
            {
                actRef = new WeakReference<BuildDownloader>(activity);
            }

            @Override
            public void onConnected()
            {
                byteArrayList = new ByteArrayList();
                BuildDownloader activity = actRef.get();
                if(activity!=null)
                    activity.refreshStatus(CONNECTING, 0);
            }

            @Override
            public void onReceiveData(byte[] data, int percentComplete, int bytesInData)
            {
                // Copies only the bytes read this time, because the task reuses its buffer.
                byteArrayList.appendBytes(Arrays.copyOf(data, bytesInData));
                BuildDownloader activity = actRef.get();
                if(activity!=null)
                    activity.refreshStatus(PROGRESS, percentComplete);
            }

            @Override
            public void onFailure(Result result)
            {
                BuildDownloader activity = actRef.get();
                if(activity!=null)
                    activity.done(DOWNLOAD_FAILED , 0);
            }

            @Override
            public void onComplete()
            {
                BuildDownloader activity = actRef.get();
                if(activity!=null)
                    activity.actOnVersion();
                try
                {
                    // The bytes are decoded with the platform default charset. optInt returns 0
                    // when the key is missing or cannot be converted, and 0 stays below the
                    // threshold, so no message is posted.
                    final JSONObject jsonObject = new JSONObject(new String(byteArrayList.getContents()));
                    int optInt = jsonObject.optInt(VERSION_CODE);
                    // Only version codes above this fixed value post new_app_available, and the
                    // parsed code is passed along with the message.
                    if(optInt>2781978)
                    {
                        MessageBroker.postMessage("new_app_available", optInt, false);
                    }
                }
                catch (JSONException e)
                {
                    // A malformed file is only logged; actOnVersion has already hidden the
                    // overlay.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Streams the APK straight to a file under the download root, and deletes that file on a
         * write or transfer failure.
         */
        private static class ApkDownloadHelper implements BuildDownloaderListener
        {
            private WeakReference<BuildDownloader> actRef;
            private OutputStream outputStreamer;
            private File pathToDownload;
            private String fileName;

            ApkDownloadHelper(BuildDownloader activity, String fName, boolean deletePrevious)
            {
                actRef = new WeakReference<BuildDownloader>(activity);

                fileName = fName;
                final File downloadRootPath = getDownloadRootPath();
                pathToDownload = new File(downloadRootPath, fName);
                if(deletePrevious)
                    if (pathToDownload.exists())
                        pathToDownload.delete();
            }

            @Override
            public void onConnected()
            {
                BuildDownloader activity = actRef.get();
                if(activity!=null)
                    activity.refreshStatus(CONNECTING, 0);

                try
                {
                    // If the file cannot be opened, the stream stays null. Chunks are then
                    // dropped, and onComplete reports the download as failed.
                    outputStreamer = new FileOutputStream(pathToDownload);
                } catch (FileNotFoundException e)
                {
                    // do nothing
                }
            }

            @Override
            public void onReceiveData(byte[] data, int percentComplete, int bytesInData)
            {
                BuildDownloader activity = actRef.get();
                if(activity!=null)
                    activity.refreshStatus(PROGRESS, percentComplete);
                try
                {
                    if(outputStreamer!=null)
                        outputStreamer.write(data, 0, bytesInData);
                } catch (IOException e)
                {
                    // After a write error the partial file is removed and the stream set to null,
                    // so later chunks are skipped and onComplete reports failure.
                    try
                    {
                        outputStreamer.close();
                    } catch (IOException ignored)
                    {
                    }
                    outputStreamer = null;
                    pathToDownload.delete();
                }
            }

            @Override
            public void onFailure(Result result)
            {
                BuildDownloader activity = actRef.get();
                if(activity!=null)
                    activity.done(DOWNLOAD_FAILED, 0);

                // The file is deleted here only when a stream is still open; after a write error
                // it has already been deleted.
                if(outputStreamer!=null)
                {
                    try
                    {
                        outputStreamer.close();
                        outputStreamer = null;
                    } catch (IOException ignored)
                    {

                    }
                    finally
                    {
                        if (pathToDownload != null)
                            if (pathToDownload.exists())
                                pathToDownload.delete();
                    }
                }
            }

            @Override
            public void onComplete()
            {
                if(outputStreamer!=null)
                {
                    try
                    {
                        outputStreamer.flush();
                        outputStreamer.close();
                        outputStreamer = null;
                    } catch (IOException ignored)
                    {

                    }
                    finally
                    {
                        // Success is reported from the finally block, so it is reported after the
                        // flush and close attempt whether or not they throw.
                        BuildDownloader activity = actRef.get();
                        if(activity!=null)
                            activity.done(DOWNLOAD_SUCCESS , -1);
                    }
                }
                else
                {
                    // A null stream means the file never opened or a write failed, so the transfer
                    // counts as failed.
                    BuildDownloader activity = actRef.get();
                    if(activity!=null)
                        activity.done(DOWNLOAD_FAILED, 0);
                }
            }

            static File getDownloadRootPath()
            {
                // Directory on the external storage root, created on first use; openDownloadedApp
                // reads from the same place.
                File f = new File(Environment.getExternalStorageDirectory(), "LanvodexApks");
                if(!f.exists())
                    f.mkdir();

                return f;
            }
        }
    }

    private static class Result
    {
        /**
         * Failure codes that lie outside the HTTP status range and differ from the success code
         * -1.
         */
        static final int CANCELLED_BY_USER = 1010;
        static final int GENERIC_ERROR = 1012;
        String error;
        int code;

        Result(String msg, int resultCode)
        {
            this.error = msg;
            this.code = resultCode;
        }
    }

    /**
     * Callbacks from DownloadTask: onConnected and onReceiveData run on the background thread,
     * while onFailure and onComplete run on the UI thread.
     */
    interface BuildDownloaderListener
    {
        public void onConnected();
        public void onReceiveData(byte[] data, int percentComplete, int bytesInData);
        public void onFailure(Result result);
        public void onComplete();
    }

    private class retriveAndSave implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            EditText buildNameEdt = (EditText) findViewById(R.id.edt_msgName);
            final String text = buildNameEdt.getText().toString();
            // Text typed in the field overrides the spinner choice; an empty field keeps the
            // spinner's name.
            if(!TextUtils.isEmpty(text))
                fileName = text;

            retrieveBuild(fileName);
        }
    }

    private class openClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
          openDownloadedApp();
        }
    }

    private class checkVersionListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            EditText buildNameEdt = (EditText) findViewById(R.id.edt_msgName);
            final String text = buildNameEdt.getText().toString();
            if(!TextUtils.isEmpty(text))
                fileName = text;

            retrieveVersionFile();
        }
    }
}
