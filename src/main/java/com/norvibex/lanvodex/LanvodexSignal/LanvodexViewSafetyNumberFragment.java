/*
 * Shows one contact's safety number, with their name, avatar, a verification message and the
 * reasons a number can change, and offers a button that opens the linked-devices screen. Each time
 * the fragment resumes, a high-priority background task clears the safety-number flag for both
 * this contact and the signed-in user. The number comes from the contact's libsignal fingerprint
 * and is shown in fixed blocks; if there is no fingerprint, an analytics event is sent and a
 * placeholder grid is shown.
 */
package com.norvibex.lanvodex.LanvodexSignal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.norvibex.lanvodex.ImageControl.ImageCache;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.contacts.Profile;
import com.norvibex.lanvodex.contacts.ProfilesController;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import org.whispersystems.libsignal.fingerprint.Fingerprint;

public class LanvodexViewSafetyNumberFragment extends LanvodexFragment {

    /**
     * The placeholder has the same three lines of four five-digit blocks as a formatted
     * fingerprint, so the layout stays the same when no fingerprint is available.
     */
    private final String defaultSecurityNumber = "00000  00000  00000  00000\n00000  00000  00000  00000\n00000  00000  00000  00000";

    private ImageView profileImageView;
    private TextView  userNameTextView;
    private TextView  messageTextView;
    private TextView  safetyNumChangeReasonsList;
    private TextView  securityNumberTextView;

    private Loader<Profile> mProfileLoader = null;

    private String userId;
    private String threadId;

    private static final int MY_PROFILE_LOADER_ID = 0x2A;

    /**
     * The argument keys here must match the keys read in onCreate; if arguments are missing, both
     * ids stay null.
     */
    static LanvodexViewSafetyNumberFragment newInstance(final String userId, final String threadId) {
        LanvodexViewSafetyNumberFragment f = new LanvodexViewSafetyNumberFragment();

        Bundle args = new Bundle();
        args.putString("thread_id", threadId);
        args.putString("user_id", userId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (null != args)
        {
            userId = args.getString("user_id");
            threadId = args.getString("thread_id");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flags are cleared on every resume, not only the first one, so viewing this screen
        // again clears them again.
        Runnable asyncTask = new Runnable() {
            @Override
            public void run() {
                LanvodexEncryptionCode.getInstance().setSafetyNumberFlagForChat(userId, false);
                LanvodexEncryptionCode.getInstance().setSafetyNumberFlagForChat(SessionManager.getInstance().getUserId(), false);
            }
        };
        LanvodexApplication.getInstance().runOnGeneralBackgroundExecutorHighPriority(asyncTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.view_security_number, container, false);
        profileImageView = root.findViewById(R.id.profile_avatar);
        userNameTextView = root.findViewById(R.id.profile_user_name);
        securityNumberTextView = root.findViewById(R.id.security_number);
        messageTextView = root.findViewById(R.id.verify_security_num_msg);
        safetyNumChangeReasonsList = root.findViewById(R.id.vs_scrt_safety_change_reason);
        initializeProfile();
        initializeSecretNumber();
        initManageDeviceButton(root);

        return root;
    }

    private void initManageDeviceButton(View view) {
      Button btnLinkedDevices = (Button) view.findViewById(R.id.vs_scrt_manage_devices_button);
      // The lookup can return null when the inflated layout has no such button; in that case the
      // screen simply has no manage action.
      if(btnLinkedDevices == null) {
          return ;
      }
      btnLinkedDevices.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(LanvodexViewSafetyNumberFragment.this.getContext(), LinkedDevices.class);
            // The "from" extra tells LinkedDevices that it was opened from this screen.
            intent.putExtra("from", "safety_number_screen");
            startActivity(intent);
        }
      });
    }

    private void initializeSecretNumber() {
        Fingerprint fingerprint = LanvodexSignalUtils.getFingerprintForHotlineChatWith(this.userId);
        if (fingerprint != null) {
            // Split into blocks of five digits, four blocks per line
            String secretNumber = fingerprint.getDisplayableFingerprint().getDisplayText()
                    .replaceAll("(.{5})(?!$)", "$1  ")
                    .replaceAll("(.{28}(?!$))", "$1\n");
            securityNumberTextView.setText(secretNumber);
        } else {
            LanvodexApplication.getInstance().trackMixPanelEvent("safety_number_invalid",null);
            securityNumberTextView.setText(defaultSecurityNumber);
        }
    }

    private void initializeProfile() {
        Profile profile = ProfilesController.getInstance().getProfileForUserId(userId, false);
        if(profile == null) { // profile not found
            // With no cached profile, the name, avatar and both messages keep whatever the layout
            // shows by default.
            return ;
        }
        String firstLastName = profile.getFirstLast();
        userNameTextView.setText(firstLastName);
        ImageCache.getInstance().getProfileImage(profile, profileImageView);
        messageTextView.setText(getResources().getString(R.string.verify_security_num_msg_1, firstLastName));
        // The name is passed three times because the reasons string takes it as three format
        // arguments.
        String reasoningInfo = getString(R.string.safety_num_change_reasons, firstLastName, firstLastName, firstLastName);
        safetyNumChangeReasonsList.setText(reasoningInfo);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
