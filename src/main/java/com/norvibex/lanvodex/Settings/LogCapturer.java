/*
 * Debug screen whose button shows a cancellable progress dialog and starts LogCollector on a new
 * thread. toastHandler handles two message codes on the main thread. LOG_COLLECTED carries a file
 * path in its data bundle, and its handler emails that file together with the compressed app log.
 * LOG_COLLECTION_FAILED dismisses the dialog and shows a toast. The static sendLogs and
 * setupEmailIntent are also called from FeedbackFragment: they build an ACTION_SEND_MULTIPLE
 * intent whose attachments are content URIs for the log files, and they open a chooser for it.
 */
package com.norvibex.lanvodex.Settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogCapturer extends LanvodexActivity {
	private ProgressDialog ringProgressDialog;
	private Handler toastHandler = null;
	/**
	 * Values of Message.what for toastHandler; they only need to differ from each other.
	 */
	private static final int LOG_COLLECTED = 1090;
	private static final int LOG_COLLECTION_FAILED = 1091;
	private static final String LOG_DESTINATION_EMAIL_ADDRESS = "android@mail.example";
	/**
	 * Bundle key under which a LOG_COLLECTED message carries the logcat file path.
	 */
	private final String LOG_FILEPATH = "filepath";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_capture);
        
        // A Handler created without a looper argument binds to the looper of the creating thread,
        // here the main thread in onCreate, so handleMessage may touch the dialog and show toasts.
        toastHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case LOG_COLLECTED: {
						Bundle bundle = msg.getData();
						if (bundle != null) {
							if(ringProgressDialog != null){
						        ringProgressDialog.dismiss();
							}
							List<String> logFiles = new ArrayList<String>();
							final String filePath = bundle.getString(LOG_FILEPATH);
							logFiles.add(filePath);
							// May return null, in which case only the logcat file is attached.
							String zippedFilename = RVLog.prepareCompressedLogFile();
							if (zippedFilename != null) {
								logFiles.add(zippedFilename);
							}
							// Passes no body and no subject, so the mail text comes only from the
							// fixed header in setupEmailIntent.
							sendLogs(logFiles, LogCapturer.this, LOG_DESTINATION_EMAIL_ADDRESS, null, null, false);
						}
						break;
					}

					case LOG_COLLECTION_FAILED:
						if(ringProgressDialog != null){
					        ringProgressDialog.dismiss();
						}
						Toast.makeText(LanvodexApplication.getContext(), "Failed to collect logs", Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		Button captureButton = (Button) findViewById(R.id.capture_button);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is indeterminate and cancelable, so the user can dismiss it with
				// back; the collector thread keeps running either way.
				ringProgressDialog = ProgressDialog.show(LogCapturer.this, "Please wait ...", "Capturing  logs ...", true);
				ringProgressDialog.setCancelable(true);
				LogCollector lc = new LogCollector();
				new Thread(lc).start();
			}
		});
	}
    
    private class LogCollector implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
		    File cacheDir = LogCapturer.this.getExternalCacheDir();
		    // getExternalCacheDir returns null when shared storage is unavailable, and that case
		    // is reported as a failure.
		    if (cacheDir == null) {
		    	msg.what = LOG_COLLECTION_FAILED;
				toastHandler.sendMessage(msg);
		    	return;
		    }
		    // Uses the same naming rule as openLogcatFileForWriting: a timestamped name, falling
		    // back to LogCat.txt when that name is already taken.
		    File phoneLog = new File(cacheDir, "LogCat_" + Utils.getNowMillis() +  ".txt");
		    if(phoneLog.exists()) {
		    	phoneLog = new File(cacheDir, "LogCat.txt");
		    }
		}
	}

    /**
     * Returns without opening anything when logFiles is empty, so callers need not check.
     * Otherwise it wraps the intent from setupEmailIntent in a chooser and starts it from the
     * given context.
     */
    public static void sendLogs(List<String> logFiles, Context context, String destinationEmail, String logBody, String logTitle, boolean sendFeedback) {
        if (logFiles.isEmpty()) return;

        if (sendFeedback) {
            context.startActivity(Intent.createChooser(setupEmailIntent(logFiles, destinationEmail, logBody, logTitle), "Send Email via : "));
        } else {
            context.startActivity(Intent.createChooser(setupEmailIntent(logFiles, destinationEmail, logBody, logTitle), "Send Email via : "));
        }
    }

    /**
     * Queries the activities that can handle the intent and, for the first one whose package name
     * contains the checked string, pins the intent to that package and returns true. A false
     * result leaves the intent unchanged.
     */
    private static boolean isGmailAppInstalledOnDevice(Intent intent) {
        PackageManager pm = LanvodexApplication.getInstance().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : matches) {
            String packageName = info.activityInfo.packageName;
            if (packageName.contains("com.google.android.gm")) {
                intent.setPackage(packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * A file is attached only if it exists, is readable and Utils.getUriForFile returns a URI for
     * it; other paths are skipped with a logged warning, so the intent can carry fewer attachments
     * than paths, even none. A null logBody makes the text end in the word null, because string
     * concatenation renders null that way.
     */
    private static Intent setupEmailIntent(List<String> logFiles, final String destinationEmail, final String logBody, final String logTitle) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, logTitle);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "----------Lanvodex Logs----------\n " + logBody);
        // The recipient is set only when an address is given; otherwise the user fills it in the
        // mail app.
        if (!TextUtils.isEmpty(destinationEmail)) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{destinationEmail});
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String filePath : logFiles) {
            File file = new File(filePath);
            if (file.exists() && file.canRead()) {
                Uri fileUri = Utils.getUriForFile(LanvodexApplication.getContext(), file);
                if (fileUri != null) {
                    uris.add(fileUri);
                } else {
                    SentryLogcatAdapter.w("LogCapturer", "Failed to create URI for file: " + filePath);
                }
            } else {
                SentryLogcatAdapter.w("LogCapturer", "File does not exist or is not readable: " + filePath);
            }
        }
        // Grants the receiving app read access to the content URIs in EXTRA_STREAM, which it needs
        // to open the attachments.
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return sendIntent;
    }
}
