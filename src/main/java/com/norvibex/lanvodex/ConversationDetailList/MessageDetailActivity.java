/*
 * Sets up the message detail screen. A remote flag decides whether a view model is built, and that
 * happens before the base class's onCreate. The activity then takes the transcription,
 * summarization and translation status managers from their getInstance accessors and inflates the
 * layout. It sets up the action bar one of two ways depending on the OS release check. The three
 * managers are destroyed in onDestroy. A permission result for request code 1 is posted to
 * MessageBroker as 0 when the first grant is granted, or as 1 otherwise.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.MessageBroker;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.Utils.FirebaseRemoteConfigManager;
import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgr;
import com.norvibex.lanvodex.summarization.MessageSummarizationStatusMgrInterface;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgr;
import com.norvibex.lanvodex.transcription.MessageTranscriptionStatusMgrInterface;
import com.norvibex.lanvodex.translate.MessageTranslationStatusMgr;
import com.norvibex.lanvodex.translate.RealMessageTranslationStatusMgr;

import org.apache.commons.lang3.ArrayUtils;

public class MessageDetailActivity extends LanvodexActivity {
    protected MessageTranscriptionStatusMgrInterface messageTranscriptionStatusMgr;
    protected MessageSummarizationStatusMgrInterface messageSummarizationStatusMgr;
    protected MessageTranslationStatusMgr messageTranslationStatusMgr;
    private MessageDetailViewModel viewModel;
    private boolean vmPathEnabled;
    /**
     * When non-null, createViewModel uses this repository instead of building a
     * BrokerMessageDetailRepository; being static, it applies to every instance of this activity
     * until cleared.
     */
    static MessageDetailRepository repositoryForTest;

    @Override
    protected String getMixpanelFromProp() {
        return "message_detail";
    }

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        // The theme carries an action bar only on releases below this check, and onCreate uses the
        // same check to choose between setupActionBar and the layout's own Toolbar.
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag and the view model are set before super.onCreate runs. When the flag is off,
        // viewModel stays null, so callers of getViewModel should check isVmPathEnabled first.
        vmPathEnabled = FirebaseRemoteConfigManager.isConversationDetailViewModelEnabled();
        if (vmPathEnabled) {
            viewModel = createViewModel();
        }

        super.onCreate(savedInstanceState);
        messageTranscriptionStatusMgr = MessageTranscriptionStatusMgr.Companion.getInstance();
        messageSummarizationStatusMgr = MessageSummarizationStatusMgr.Companion.getInstance();
        messageTranslationStatusMgr = RealMessageTranslationStatusMgr.getInstance();
        setContentView(R.layout.activity_message_detail);

        // On newer releases the theme has no action bar. The layout's Toolbar becomes the support
        // action bar, and the status and gesture bar scrims are applied to the layout's scrim
        // views.
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream()) {
            setupActionBar(R.string.message_details);
        } else {
            applyStatusBarTopScrim(findViewById(R.id.cdl_status_bar_scrim));
            applyBottomScrimWithCustomBackground(findViewById(R.id.cdl_gesture_bar_scrim), R.attr.chatDetailMessageDetailTabsBackground);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle(R.string.message_details);
            }
        }
    }

    @NonNull
    private MessageDetailViewModel createViewModel() {
        // Missing extras or a missing "message_id" give an empty message id rather than null.
        MessageDetailRepository repository = repositoryForTest != null
                ? repositoryForTest
                : new BrokerMessageDetailRepository();
        Bundle intentExtras = getIntent().getExtras();
        CharSequence messageId = intentExtras != null
                ? intentExtras.getCharSequence("message_id")
                : null;

        String mid = messageId != null ? String.valueOf(messageId) : "";
        // ViewModelProvider keeps one MessageDetailViewModel per activity owner across
        // configuration changes. The factory runs only when none is stored yet, so on recreation
        // the stored instance is returned and this mid and repository go unused.
        return new ViewModelProvider(this, new ViewModelProvider.Factory() {
            @NonNull
            @SuppressWarnings("unchecked")
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new MessageDetailViewModel(mid, repository);
            }
        }).get(MessageDetailViewModel.class);
    }

    boolean isVmPathEnabled() {
        return vmPathEnabled;
    }

    MessageDetailViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        messageTranscriptionStatusMgr.destroy();

        messageSummarizationStatusMgr.destroy();

        messageTranslationStatusMgr.destroy();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; other codes fall through with no action.
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as from a cancelled request, counts as denied and
                // posts 1.
                if (ArrayUtils.isNotEmpty(grantResults) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MessageBroker.postMessage("save_pre_29_write_external_storage_perm", Integer.valueOf(0), false);
                } else {
                    MessageBroker.postMessage("save_pre_29_write_external_storage_perm", Integer.valueOf(1), false);
                }
            }

        }

    }
}
