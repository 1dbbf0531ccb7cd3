/*
 * Resolves a public profile from a username passed in the launching intent and shows it.
 * setProfile first looks for an exact username match among the profiles known to
 * ContactsController. If none matches, it shows a modal loading dialog and asks the view model to
 * fetch the profile. The fetch result comes back through the binding set up in onCreate and runs
 * either the success runnable or the failure runnable. A failure dialog that would appear while
 * the activity is stopped is held back and shown on the next onStart, and closing it finishes the
 * activity.
 */
package com.norvibex.lanvodex.Profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.ErrorReporter;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.contacts.ContactsController;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PublicProfileByUsername extends PublicProfileActivity {

    /**
     * Read from the "public_username" extra; it is null when the extras lack that key, and
     * setProfile then searches and fetches with null.
     */
    String username;
    static final RVLog logger = new RVLog(PublicProfileByUsername.class.getSimpleName());


    /**
     * Kept in step with onStart/onStop so the failure path can tell whether a dialog fragment may
     * be shown right now.
     */
    boolean isStopped = false;
    /**
     * Set when a failure arrives while stopped; onStart consumes it and clears it after showing
     * the dialog.
     */
    boolean showFailDialogOnStart = false;

    private DialogFragment loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            username = extras.getString("public_username");

            // Created before super.onCreate, so the loading dialog already exists if setProfile is
            // reached during the superclass's creation.
            loadingDialog = new ProfileLoadingDialogFragment();
            super.onCreate(savedInstanceState);
            bindProfileByUsernameEvents();
        } else {
            // Without extras there is no username, so the screen reports and closes itself.
            // super.onCreate is still called because Android requires every onCreate to reach it.
            ErrorReporter.report(new Exception("No extras found in intent for PublicProfileByUsername"));
            finish();
            super.onCreate(savedInstanceState);
        }
    }

    private void bindProfileByUsernameEvents() {
        // Each fetch event is handled here: a Found result becomes the shown profile, and any
        // other result, or an exception while applying a Found one, goes down the failure path.
        VmStateBinder.bind(this, publicProfileViewModel.getProfileByUsernameEvents(), (ProfileByUsernameResult result) -> {
            // A result that arrives after the user has cancelled the loading dialog or closed the
            // failure dialog is dropped, so nothing is drawn on a closing screen.
            if (isFinishing()) {
                return;
            }

            if (result instanceof ProfileByUsernameResult.Found) {
                try {
                    ProfileByUsernameResult.Found found = (ProfileByUsernameResult.Found) result;
                    initializeProfile(found.getProfile());

                    ProfileFetchSuccessRunnable profileFetchSuccessRunnable = new ProfileFetchSuccessRunnable();
                    profileFetchSuccessRunnable.run();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                    ProfileFetchFailedRunnable profileFetchFailedRunnable = new ProfileFetchFailedRunnable();
                    profileFetchFailedRunnable.run();
                }
            } else {
                ProfileFetchFailedRunnable profileFetchFailedRunnable = new ProfileFetchFailedRunnable();
                profileFetchFailedRunnable.run();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
        if (showFailDialogOnStart) {
            ProfileFetchFailedRunnable runnable = new ProfileFetchFailedRunnable();
            runnable.run();
            showFailDialogOnStart = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    final class ProfileFetchSuccessRunnable implements Runnable {
        @Override
        public void run() {
            // Uses the profile field that initializeProfile has just set, so initializeProfile
            // must run before this runnable.
            setUIFromProfile(profile);
            loadFriends();
            dismissLoadingDialog();
        }
    }

    final class ProfileFetchFailedRunnable implements Runnable {
        @Override
        public void run() {
            // A fragment dialog shown after onStop can fail because the activity state is already
            // saved, so the dialog is postponed until onStart.
            if (isStopped) {
                showFailDialogOnStart = true;
            } else {
                // The loading dialog is removed first so that the failure dialog is the only one
                // left on screen.
                dismissLoadingDialog();
                DialogFragment profileLoadFailedDialog = new ProfileLoadFailedDialogFragment();
                profileLoadFailedDialog.show(getSupportFragmentManager(), ProfileLoadFailedDialogFragment.TAG);
            }
        }
    }

    @Override
    protected void setProfile() {
        // Opened without extras, the screen is already finishing and has no username to look up.
        if (isFinishing()) return;
        // Only profiles whose username equals the requested one exactly are applied. If the search
        // returns no such profile, the profile is fetched.
        List<Profile> profiles = ContactsController.getInstance().searchProfiles(username);

        if (!profiles.isEmpty()) {
            // Each profile whose username matches exactly is applied in turn, so if several match,
            // the last one is what remains shown.
            for (Profile profile : profiles) {
                if (StringUtils.equals(username, profile.getProfileUsername())) {
                    initializeProfile(profile);
                    setUIFromProfile(profile);
                    loadFriends();
                }
            }
        }
        // initializeProfile sets profileLoaded, so the network fetch only runs when no local match
        // was applied.
        if (!profileLoaded) {
            showLoadingDialog();
            publicProfileViewModel.fetchProfileByUsername(username);
        }
    }

    /**
     * Makes the given profile current: sets profile and userId, marks it loaded, then fills in the
     * user data held outside the profile.
     */
    void initializeProfile(Profile found) {
        profile = found;
        profileLoaded = true;
        userId = profile.getUserId();
        initializeNonProfileUserInfo();
    }

    private void showLoadingDialog() {
        loadingDialog.show(getSupportFragmentManager(), ProfileLoadingDialogFragment.TAG);
    }

    void dismissLoadingDialog() {
        // Allows state loss so the dialog can still be dismissed after the activity state has been
        // saved.
        loadingDialog.dismissAllowingStateLoss();
    }

    public static final class ProfileLoadingDialogFragment extends LanvodexDialogFragment {
        public static final String TAG = "ProfileLoadingDialogFragment";

        /**
         * Cancelling the loading dialog abandons the whole screen instead of leaving an empty
         * profile behind.
         */
        @Override public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Activity ctx = getActivity();
            ctx.finish();
        }

        @Override @NonNull public Dialog onCreateDialog(Bundle inState) {
            Activity ctx = getActivity();
            ProgressDialog pd = new ProgressDialog(ctx);
            pd.setMessage(ctx.getString(R.string.loading));
            // Back presses and outside touches do not close the dialog, so the Cancel button is
            // the only way out during loading, and it closes the activity.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setIndeterminate(true);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    ctx.finish();
                }});
            return pd;
        }
    }

    public static final class ProfileLoadFailedDialogFragment extends LanvodexDialogFragment {
        public static final String TAG = "ProfileLoadFailedDialogFragment";

        @Override @NonNull public Dialog onCreateDialog(Bundle inState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setTitle(R.string.profile_info_load_failed)
                    .setMessage(R.string.profile_info_load_failed_message)
                    .setPositiveButton(android.R.string.ok, null);
            return builder.create();
        }

        /**
         * Runs for the OK button and for a cancel alike, so any way of closing this dialog closes
         * the profile screen.
         */
        @Override public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity ctx = getActivity();
            ctx.finish();
        }
    }
}
