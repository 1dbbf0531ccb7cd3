/*
 * Collects a free-text comment and turns it into an email draft with log files attached, using one
 * of two paths chosen once in onCreate by a remote config flag. With the flag on, a
 * FeedbackViewModel builds the payload, and onViewCreated observes its ready signal to open the
 * email chooser. With the flag off, SendFeedbackTask works off the main thread: it joins the
 * comment text with the device details from buildAppInfoString, writes a logcat dump and adds the
 * compressed app log, then opens the chooser in onPostExecute. Both paths report to the host
 * activity through FeedbackFragmentInteractionListener, which onAttach requires and onDetach
 * clears.
 */
package com.norvibex.lanvodex.Settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.BuildConfig;
import com.norvibex.lanvodex.Network.ConnectivityListener;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A fragment that collects user feedback and sends it together with the app logs.
 * Activities that contain this fragment must implement the
 * {@link FeedbackFragment.FeedbackFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class FeedbackFragment extends LanvodexFragment {
	private EditText commentBox;
	private Button submitButton;
	private View rootLayout;

	private FeedbackFragmentInteractionListener mListener;
    private FeedbackViewModel mVm;
    /**
     * Read once per fragment instance. mVm is only created when this is true, so every use of mVm
     * sits behind a check of this flag.
     */
    private boolean mVmPathEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
		if (mVmPathEnabled) {
			// Scoped to this fragment, so the same view model instance is returned after a
			// configuration change instead of a new one.
			mVm = new ViewModelProvider(this).get(FeedbackViewModel.class);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = inflater.inflate(R.layout.fragment_feedback, container, false);

		submitButton = (rootLayout).findViewById(R.id.feedback_submit);
		submitButton.setOnClickListener(new SubmitButtonClickListener());
        ViewCompat.setElevation(submitButton, getActivity().getResources().getDimension(R.dimen.elevation_normal));

		commentBox = (rootLayout).findViewById(R.id.feedback_comments);
		// Focus goes to the comment box first and the keyboard is then forced up, so typing can
		// start at once; SHOW_FORCED asks the input method to show even without an explicit user
		// request.
		commentBox.requestFocus();
		showKeyboard();

		return rootLayout;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// On the task path nothing is observed, and sending is driven entirely by the click
		// listener.
		if (!mVmPathEnabled) return;

		// Each published payload opens the chooser with the payload's files, address, body and
		// subject, then reports success; mListener is null-checked because onDetach clears it.
		VmStateBinder.bind(this, mVm.getPayloadReady(), payload -> {
			LogCapturer.sendLogs(payload.getLogFiles(), getActivity(),
				payload.getDestinationEmail(), payload.getBody(),
				payload.getSubject(), true);
			if (mListener != null) mListener.successSendingFeedback();
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casting here makes a host that lacks the interface fail at attach time, not at the first
		// callback; the rethrown exception names the activity.
		try {
			mListener = (FeedbackFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Once this is cleared, the task's onPostExecute and the payload callback skip their
		// listener calls.
		mListener = null;
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Builds the body in a fixed order: a header, the tracking name of the current theme, a blank
	 * line, and the comment followed by two newlines. The theme id is used directly as an index
	 * into THEMEIDMAP, so it must be within that array. For example, the comment "Crash" with
	 * tracking name T gives "Bug types:\nCurrent Theme type:\nT\n\nCrash\n\n". As a side effect it
	 * fires an analytics event with empty properties, and any exception from that call is
	 * swallowed so the text is still returned.
	 */
	private String buildFeedbackFormString(CharSequence comments) {
		StringBuilder resultStrBuilder = new StringBuilder("Bug types:\n");
		resultStrBuilder.append("Current Theme type:\n");
		resultStrBuilder.append(String.format("%s\n", Preferences.THEMES.THEMEIDMAP[ThemeUtils.getCurrentThemeId()].trackingName));
		resultStrBuilder.append("\n");
		resultStrBuilder.append(comments).append("\n\n");
		try {
			JSONObject props = new JSONObject();
			LanvodexApplication.getInstance().trackMixPanelEvent("/android_beta_review", props);
		} catch (Exception e) {}
		return resultStrBuilder.toString();
	}

	/**
	 * Returns one line per device or account detail, joined by newlines in a fixed order. The
	 * final serial line holds one of three fixed values: business users get the first, other users
	 * get the second or third depending on whether they are Pro. The method is static so the
	 * background task can call it without a fragment instance.
	 */
	public static String buildAppInfoString() {
		LanvodexApplication application = LanvodexApplication.getInstance();

		String str = "Android version : " + Build.VERSION.RELEASE;
		String langStr = "Locale : " + Locale.getDefault().toString();
		String timezoneString = "Timezone : " + TimeZone.getDefault().getDisplayName();
		String networkTypeStr = "Network type : " + ConnectivityListener.getInstance().getLastKnownNetworkType();
		String deviceType = "Device type=" + android.os.Build.DEVICE + " " + android.os.Build.MODEL;
		String osStr = "OS.ARCH : " + System.getProperty("os.arch");

		String carrierName = "Carrier : " + Utils.getMyNetworkOperatorName();
		String lanvodexSku = "lanvodex";
		String deviceSerialRes = null;
		String businessId = "";

		if (application.isBusinessUser()) {
			// Defaults to empty when no business_id is stored, which in turn suppresses the
			// Business ID line below.
			businessId = application.getPreferences().read("business_id", "");

			deviceSerialRes = new StringBuilder().append("Serial : ").append("8uS1NEss").toString();
		} else {
			if (application.isLanvodexPro()) {
				deviceSerialRes = new StringBuilder().append("Serial : ").append("pR0FF35ti0n4L").toString();
			} else {
				deviceSerialRes = new StringBuilder().append("Serial : ").append("PHR33451N833R").toString();
			}
		}

		String userName = "Username : " + SessionManager.getInstance().getUserId();
		String retInfoBuilder = carrierName + "\n" +
			str + "\n" +
			"Lanvodex version : " + "5.3.12.23230" + "\n" +
			langStr + "\n" +
			deviceType + "\n" +
			"System : " + "Android" + "\n" +
			osStr + "\n" +
			lanvodexSku + "\n" +
			userName + "\n" +
			timezoneString + "\n" +
			networkTypeStr + "\n" +
			"Install Id : " + Utils.getInstallId() + "\n" +
			"Device Id :" + Utils.getAndroidId() + "\n" +
			deviceSerialRes;

		// Only business users can reach this with a value, and only when their stored id is
		// non-empty.
		if (!TextUtils.isEmpty(businessId)) {
			retInfoBuilder = retInfoBuilder + "\nBusiness ID: " + businessId;
		}

		return retInfoBuilder;
	}

	/**
	 * An empty comment only shows a toast. On the view model path, the button is disabled and the
	 * sending indication shown only when sendFeedback returns true. On the task path, the task's
	 * onPreExecute does both before the background work starts.
	 */
	private class SubmitButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Utils.hideKeyboard(view);
			if (TextUtils.isEmpty(commentBox.getText())) {
				Toast.makeText(getActivity(), R.string.feedback_please_enter,
					Toast.LENGTH_SHORT).show();
			} else if (mVmPathEnabled) {
				if (mVm.sendFeedback(buildFeedbackFormString(commentBox.getText()))) {
					submitButton.setEnabled(false);
					mListener.showSendingIndication();
				}
			} else {
				new SendFeedbackTask(FeedbackFragment.this)
					.execute(buildFeedbackFormString(commentBox.getText()));
			}
		}
	}

	/**
	 * showSendingIndication marks the start of sending; successSendingFeedback follows once the
	 * email chooser has been started.
	 */
	public interface FeedbackFragmentInteractionListener {
		void successSendingFeedback();

        void showSendingIndication();

		void errorSendingFeedback();
	}

	/**
	 * Holds the fragment only through a weak reference, so the task does not keep it alive; each
	 * UI callback re-reads the reference and skips its work when the fragment is gone. logFiles
	 * and feedbackSb are filled in doInBackground and read in onPostExecute, which AsyncTask runs
	 * afterwards on the main thread.
	 */
	@SuppressLint("StaticFieldLeak")
	private static final class SendFeedbackTask extends AsyncTask<String, Void, Void> {
		private final WeakReference<FeedbackFragment> fragmentRef;
		private final List<String> logFiles = new ArrayList<>();
		private StringBuilder feedbackSb;

        private static final String LOG_DESTINATION_EMAIL_ADDRESS = "support@mail.example";

		private SendFeedbackTask(FeedbackFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			FeedbackFragment feedbackFragment = fragmentRef.get();

			if (feedbackFragment != null) {
				feedbackFragment.submitButton.setEnabled(false);
				feedbackFragment.mListener.showSendingIndication();
			}
		}

		@Override
		protected Void doInBackground(String... strings) {
            try {
                // Every input string is followed by a blank line, and the app info block comes
                // after them; the click listener passes a single string, the form text.
                feedbackSb = new StringBuilder();
                for (String string : strings) {
                    feedbackSb.append(string).append("\n\n");
                }
                feedbackSb.append(FeedbackFragment.buildAppInfoString()).append("\n\n");
                // With no external cache dir, the logcat step is skipped and only the compressed
                // app log is attached.
                File cacheDir = LanvodexApplication.getContext().getExternalCacheDir();
                if (cacheDir != null) {
                    File phoneLog = openLogcatFileForWriting(cacheDir);
                    // collect phone log
                    try {
                        String logCatFPath = phoneLog.getAbsolutePath();
                        // The path is added before logcat runs. The -d flag dumps the buffer and
                        // exits, -f writes to the file, and exec returns without waiting for the
                        // process to finish.
                        logFiles.add(logCatFPath);
                        String execStr = "logcat -d -f " + logCatFPath;
                        Runtime.getRuntime().exec(execStr);
                    }
                    catch (Exception e) {
                    }
                }
                // collect app log
                logFiles.add(RVLog.prepareCompressedLogFile());
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Names the file after the current time, so a value of 1234 gives LogCat_1234.txt. If a
         * file with that name already exists, it falls back to the fixed name LogCat.txt in the
         * same directory.
         */
        private static File openLogcatFileForWriting(File cacheDir) {
            File phoneLog = new File(cacheDir, "LogCat_" + Utils.getNowMillis() +  ".txt");
            if (phoneLog.exists()) {
                phoneLog = new File(cacheDir, "LogCat.txt");
            }
            return phoneLog;
        }

        @Override
		protected void onPostExecute(Void voidResult) {
			super.onPostExecute(voidResult);

			// add version code and version name to the mail subject
			String vcPrefix = "*** PLEASE DO NOT CHANGE *** Lanvodex : ";
			int versionCode = BuildConfig.VERSION_CODE;
			String versionName = "5.3.12.23230";
			final String versionCodeStr = " Version Code <%d> ";
			final String versionNameStr = ", VersionName <%s>";
			// Locale.US keeps the digits ASCII. Result: "*** PLEASE DO NOT CHANGE *** Lanvodex :
			// Version Code <1302205554> , VersionName <5.3.12.23230>", with two spaces after the
			// colon.
			String versionCodeSb = String.format(Locale.US, vcPrefix + versionCodeStr + versionNameStr, versionCode, versionName);
			FeedbackFragment oFeedbackFragment = fragmentRef.get();

			// The chooser needs an activity and success is reported to the listener, so when the
			// fragment, its listener or its activity is gone, nothing is sent.
			if (oFeedbackFragment != null && oFeedbackFragment.mListener != null
					&& oFeedbackFragment.getActivity() != null) {
				LogCapturer.sendLogs(logFiles, oFeedbackFragment.getActivity(),
					LOG_DESTINATION_EMAIL_ADDRESS, feedbackSb.toString(), versionCodeSb, true);

				oFeedbackFragment.mListener.successSendingFeedback();
			}
		}
	}
}
