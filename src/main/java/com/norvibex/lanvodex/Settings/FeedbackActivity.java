package com.norvibex.lanvodex.Settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.databinding.ActivityFeedbackBinding;

/**
 * Help and feedback: hosts {@link FeedbackFragment}, which mails the user's comments together
 * with the app logs. The screen closes once the mail is handed to the mail app.
 */
public class FeedbackActivity extends LanvodexActivity implements FeedbackFragment.FeedbackFragmentInteractionListener {

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityFeedbackBinding binding = ActivityFeedbackBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream() || binding.toolbar == null) {
            setupActionBar(R.string.help_and_feedback);
        } else {
            applyStatusBarTopScrim(binding.cdlStatusBarScrim);
            setSupportActionBar(binding.toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.help_and_feedback);
            }
        }

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fa_container, new FeedbackFragment())
                    .commit();
        }
    }

    @Override
    public void successSendingFeedback() {
        setSupportProgressBarIndeterminateVisibility(false);
        finish();
    }

    @Override
    public void showSendingIndication() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void errorSendingFeedback() {
        setSupportProgressBarIndeterminateVisibility(false);
    }
}
