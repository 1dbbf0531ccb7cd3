package com.norvibex.lanvodex.ConversationDetailList;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.norvibex.lanvodex.System.SystemAudioManager;
import com.norvibex.lanvodex.databinding.SpeakerModeLayoutBinding;
import com.norvibex.lanvodex.uibaseclasses.LanvodexDialogFragment;

/**
 * Lets the user choose where messages play in a conversation: switched by the proximity sensor
 * (auto detect), always the handset, or always the speaker. The current choice is checked.
 */
public class SpeakerModeDialogFragment extends LanvodexDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SpeakerModeLayoutBinding binding = SpeakerModeLayoutBinding.inflate(requireActivity().getLayoutInflater());
        int current = SystemAudioManager.getInstance().getConversationSpeakerOption();
        binding.smAutoDetectCheck.setChecked(current == SystemAudioManager.AUTO_DETECT);
        binding.smHandsetOnlyCheck.setChecked(current == SystemAudioManager.HANDSET_ONLY);
        binding.smSpeakerOnlyCheck.setChecked(current == SystemAudioManager.SPEAKER_ONLY);

        binding.smAutoDetectLayout.setOnClickListener(v -> choose(SystemAudioManager.AUTO_DETECT));
        binding.smAutoDetectCheck.setOnClickListener(v -> choose(SystemAudioManager.AUTO_DETECT));
        binding.smHandsetOnlyLayout.setOnClickListener(v -> choose(SystemAudioManager.HANDSET_ONLY));
        binding.smHandsetOnlyCheck.setOnClickListener(v -> choose(SystemAudioManager.HANDSET_ONLY));
        binding.smSpeakerOnlyLayout.setOnClickListener(v -> choose(SystemAudioManager.SPEAKER_ONLY));
        binding.smSpeakerOnlyCheck.setOnClickListener(v -> choose(SystemAudioManager.SPEAKER_ONLY));

        return new AlertDialog.Builder(requireActivity())
                .setView(binding.getRoot())
                .create();
    }

    private void choose(int option) {
        SystemAudioManager.getInstance().setConversationSpeakerOption(option);
        dismissAllowingStateLoss();
    }
}
