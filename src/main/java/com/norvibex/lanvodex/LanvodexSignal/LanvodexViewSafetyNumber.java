/*
 * Shows a contact's safety number screen: onCreate binds the views and reads the "username" and
 * "thread_id" extras. It then fills the number synchronously from the Signal fingerprint and
 * starts a profile loader. The loader callback fills in the name, avatar and explanatory texts
 * once SingleProfileLoader delivers a Profile, then destroys the loader. Both steps rely on userId
 * and on the view fields that onCreate sets before calling them.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.os.Bundle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Profile.SingleProfileLoader;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BundleBuilder;
import com.norvibex.lanvodex.LanvodexActivity;

import org.whispersystems.libsignal.fingerprint.Fingerprint;

public class LanvodexViewSafetyNumber extends LanvodexActivity{

    private ImageView profileImageView;
    private TextView userNameTextView;
    private TextView securityNumberTextView;
    private TextView messageTextView;
    private TextView safetyNumChangeReasonsList;
    private String userId;
    private String threadId;
    /**
     * Placeholder shown when no fingerprint is available; it is laid out in the same five-digit
     * blocks with two-space gaps as the formatted fingerprint.
     */
    private final String defaultSecurityNumber = "00000  00000  00000  00000\n00000  00000  00000  00000\n00000  00000  00000  00000";
    /**
     * Loader ID passed to initLoader; onLoadFinished destroys whichever loader finishes by that
     * loader's own ID.
     */
    private static final int MY_PROFILE_LOADER_ID = 42;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_security_number);
        setupActionBar(R.string.view_security_number);

        profileImageView    = (ImageView) findViewById(R.id.profile_avatar);
        userNameTextView    = (TextView) findViewById(R.id.profile_user_name);
        securityNumberTextView = (TextView) findViewById(R.id.security_number);
        messageTextView = (TextView) findViewById(R.id.verify_security_num_msg);
        safetyNumChangeReasonsList = (TextView) findViewById(R.id.vs_scrt_safety_change_reason);

        // Both initialize calls below read userId, so the extras must be read before them.
        userId =  getIntent().getStringExtra("username");
        threadId =  getIntent().getStringExtra("thread_id");
        initializeProfile();
        initializeSecretNumber();
    }

    /**
     * The regex puts two spaces after every five characters unless they end the string, so
     * "1234567890" becomes "12345  67890" with no trailing gap.
     */
    private void initializeSecretNumber () {
        Fingerprint fingerprint = LanvodexSignalUtils.getFingerprintForHotlineChatWith(userId);
        // Split the fingerprint digits into blocks of five separated by two spaces
        if (fingerprint != null)
           securityNumberTextView.setText(fingerprint.getDisplayableFingerprint().getDisplayText().replaceAll("(.{5})(?!$)", "$1  "));
        else securityNumberTextView.setText(defaultSecurityNumber);
    }

    /**
     * userId travels to the loader in a Bundle because onCreateLoader only sees the args it is
     * given, not the activity's fields.
     */
    private void initializeProfile() {
        Bundle args = new BundleBuilder()
                .putString("username", userId)
                .build();
        LoaderManager loaderManager = getSupportLoaderManager();
        loaderManager.initLoader(MY_PROFILE_LOADER_ID, args, new LanvodexViewSafetyNumber.MyProfileLoaderCallback());
    }

    private class MyProfileLoaderCallback implements LoaderManager.LoaderCallbacks<Profile> {

        @Override
        public Loader<Profile> onCreateLoader(int id, Bundle args) {
            if(args != null){
                String userId =  args.getString("username");
                return new SingleProfileLoader(LanvodexViewSafetyNumber.this, userId);
            }
            // Only reached when args are null; initializeProfile always supplies a Bundle, so its
            // call never takes this branch.
            return null;
        }

        @Override
        public void onLoadFinished(Loader<Profile> loader, Profile data) {
            // A null profile leaves the name, avatar and messages at their layout defaults, but
            // the loader is still destroyed below.
            if(data != null) {
                String profileName = data.getFirstLast();
                userNameTextView.setText(profileName);
                ImageCache.getInstance().getProfileImage(data, profileImageView);
                messageTextView.setText(getResources().getString(R.string.verify_security_num_msg_1, profileName));
                // The reasons string takes the profile name three times, once for each format
                // argument.
                CharSequence reasonsText = getString(R.string.safety_num_change_reasons, profileName, profileName, profileName );
                safetyNumChangeReasonsList.setText(reasonsText);
            }
            // Destroying the loader after its first result means later data changes are not
            // delivered to this callback.
            getSupportLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<Profile> loader) {}
    }
}
