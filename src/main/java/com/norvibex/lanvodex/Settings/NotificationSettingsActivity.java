package com.norvibex.lanvodex.Settings;

import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.norvibex.lanvodex.LanvodexActivity;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.BuildConfigUtil;
import com.norvibex.lanvodex.databinding.SettingsNotificationsBinding;
import com.norvibex.lanvodex.uibaseclasses.VmStateBinder;

/**
 * Notification settings: the notification mode (on, silent, off) and the toggles for people and
 * growth notifications, the in-app sound, like notifications and in-app display. Every change
 * goes through {@link NotificationSettingsViewModel}, and its state is mirrored into the views.
 */
public class NotificationSettingsActivity extends LanvodexActivity {

    private SettingsNotificationsBinding binding;
    private NotificationSettingsViewModel viewModel;
    /**
     * True only while the view-model state is applied to the views; the toggle listeners ignore
     * those programmatic changes.
     */
    private boolean applyingVmState;

    @Override
    protected boolean shouldIncludeActionBarInTheme() {
        return BuildConfigUtil.Companion.isLesserThanVanillaIceCream();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SettingsNotificationsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (BuildConfigUtil.Companion.isLesserThanVanillaIceCream() || binding.toolbar == null) {
            setupActionBar(R.string.notifications_settings);
        } else {
            applyStatusBarTopScrim(binding.cdlStatusBarScrim);
            applyBottomScrimWithCustomBackground(binding.cdlGestureBarScrim, R.attr.appBackgroundColor);
            applySideScrimsWithCustomBackground(binding.maLeftScrim, binding.maRightScrim, R.attr.appBackgroundColor);
            setSupportActionBar(binding.toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.notifications_settings);
            }
        }

        viewModel = new ViewModelProvider(this).get(NotificationSettingsViewModel.class);

        binding.stNotificationsRelativeLayout.setOnClickListener(v -> showNotificationModeDialog());

        bindToggle(binding.stSysnotifPplToggle, enabled -> viewModel.setPeopleNotifications(enabled));
        binding.stSysnotifPplRelativeLayout.setOnClickListener(v -> binding.stSysnotifPplToggle.toggle());

        bindToggle(binding.stSysnotifGrowthToggle, enabled -> viewModel.setGrowthNotifications(enabled));
        binding.stSysnotifGrowthRelativeLayout.setOnClickListener(v -> binding.stSysnotifGrowthToggle.toggle());

        bindToggle(binding.stNewMessageToggle, enabled -> viewModel.setInAppSound(enabled));
        binding.stNewMessageAlert.setOnClickListener(v -> binding.stNewMessageToggle.toggle());

        bindToggle(binding.stLikeNotificationsToggle, enabled -> viewModel.setLikeNotifications(enabled));
        binding.stLikeNotifications.setOnClickListener(v -> binding.stLikeNotificationsToggle.toggle());

        bindToggle(binding.stInAppMessageToggle, enabled -> viewModel.setDisplayInApp(enabled));
        binding.stInAppMessage.setOnClickListener(v -> binding.stInAppMessageToggle.toggle());

        VmStateBinder.bind(this, viewModel.getState(), state -> {
            applyingVmState = true;
            try {
                binding.stNotificationsDesc.setText(modeDescription(state));
                binding.stSysnotifPplToggle.setChecked(state.getPeopleNotifications());
                binding.stSysnotifGrowthToggle.setChecked(state.getGrowthNotifications());
                binding.stNewMessageToggle.setChecked(state.getInAppSound());
                binding.stLikeNotificationsToggle.setChecked(state.getLikeNotifications());
                binding.stInAppMessageToggle.setChecked(state.getDisplayInApp());
            } finally {
                applyingVmState = false;
            }
        });
    }

    private interface ToggleAction {
        void apply(boolean enabled);
    }

    private void bindToggle(CompoundButton toggle, ToggleAction action) {
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (applyingVmState) return;
            action.apply(isChecked);
        });
    }

    private static int modeDescription(NotificationSettingsViewModel.NotificationSettingsState state) {
        if (!state.getNotificationsEnabled()) return R.string.notification_status_off;
        return state.getSilentEnabled() ? R.string.notification_status_sil : R.string.notification_status_on;
    }

    /**
     * Single choice of on, silent or off; the mention and extreme rows are hidden in the general
     * settings.
     */
    private void showNotificationModeDialog() {
        NotificationSettingsViewModel.NotificationSettingsState state = viewModel.getState().getValue();
        int selection;
        if (!state.getNotificationsEnabled()) {
            selection = NotificationsDialogAdapter.NO_NOTIFICATIONS;
        } else if (state.getSilentEnabled()) {
            selection = NotificationsDialogAdapter.SIL_NOTIFICATIONS;
        } else {
            selection = NotificationsDialogAdapter.REG_NOTIFICATIONS;
        }
        NotificationsDialogAdapter adapter = new NotificationsDialogAdapter(this, false, true);
        adapter.setSelected(selection);
        new AlertDialog.Builder(this)
                .setTitle(R.string.notifications)
                .setSingleChoiceItems(adapter, selection, (dialog, which) -> {
                    viewModel.setNotificationMode(which != NotificationsDialogAdapter.NO_NOTIFICATIONS,
                            which == NotificationsDialogAdapter.SIL_NOTIFICATIONS,
                            which == NotificationsDialogAdapter.MEN_NOTIFICATIONS);
                    dialog.dismiss();
                })
                .show();
    }
}
