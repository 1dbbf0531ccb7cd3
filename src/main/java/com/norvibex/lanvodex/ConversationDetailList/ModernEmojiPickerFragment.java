package com.norvibex.lanvodex.ConversationDetailList;

import android.icu.text.BreakIterator;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvibex.lanvodex.databinding.FragmentModernEmojiPickerBinding;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Emoji keyboard: category tabs (recent, people, nature, objects, symbols) over a grid of emojis
 * and a backspace button. A tapped emoji is added to the recent ones and reported, like the
 * backspace, to the parent fragment or activity that implements OnEmojiSelectedListener.
 */
public class ModernEmojiPickerFragment extends LanvodexFragment {

    public interface OnEmojiSelectedListener {
        void onEmojiSelected(String emoji);

        void onBackspaceClicked();
    }

    private FragmentModernEmojiPickerBinding binding;

    public static ModernEmojiPickerFragment newInstance() {
        return new ModernEmojiPickerFragment();
    }

    /**
     * Puts the emoji, normalized to a form that renders, in place of the box's selection (or at
     * its cursor).
     */
    public static void inputEmoji(EditText editText, String emoji) {
        if (editText == null || emoji == null) {
            return;
        }
        String text = EmojiNormalizer.normalizeEmoji(emoji);
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        Editable editable = editText.getText();
        editable.replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    /**
     * Deletes what a keyboard's delete key would: the selection, or the character (a whole emoji
     * included) before the cursor.
     */
    public static void backspace(EditText editText) {
        if (editText == null) {
            return;
        }
        Editable editable = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (end == 0) {
            return;
        }
        BreakIterator characters = BreakIterator.getCharacterInstance();
        characters.setText(editable.toString());
        int previous = characters.preceding(end);
        editable.delete(previous == BreakIterator.DONE ? end - 1 : previous, end);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentModernEmojiPickerBinding.inflate(inflater, container, false);
        binding.emojiCategoryRecent.setOnClickListener(v -> showCategory(recentEmojis()));
        binding.emojiCategoryPeople.setOnClickListener(v -> showCategory(range(0x1F600, 0x1F64F)));
        binding.emojiCategoryNature.setOnClickListener(v -> showCategory(join(range(0x1F400, 0x1F43E), range(0x1F330, 0x1F335))));
        binding.emojiCategoryObjects.setOnClickListener(v -> showCategory(join(range(0x1F380, 0x1F393), range(0x1F4B0, 0x1F4FC))));
        binding.emojiCategorySymbols.setOnClickListener(v -> showCategory(join(range(0x1F493, 0x1F49F), range(0x1F500, 0x1F53D))));
        binding.emojiBackspaceButton.setOnClickListener(v -> {
            OnEmojiSelectedListener listener = listener();
            if (listener != null) {
                listener.onBackspaceClicked();
            }
        });
        binding.emojiGridView.setOnItemClickListener((parent, view, position, id) -> {
            String emoji = (String) parent.getItemAtPosition(position);
            if (emoji == null) {
                return;
            }
            RecentEmojiManager recent = RecentEmojiManager.getInstance(getContext());
            if (recent != null) {
                recent.addRecentEmoji(emoji);
            }
            OnEmojiSelectedListener listener = listener();
            if (listener != null) {
                listener.onEmojiSelected(emoji);
            }
        });
        showCategory(recentEmojis());
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    private void showCategory(List<String> emojis) {
        binding.emojiGridView.setAdapter(new EmojiGridAdapter(requireContext(), emojis));
    }

    private List<String> recentEmojis() {
        RecentEmojiManager recent = RecentEmojiManager.getInstance(getContext());
        return recent != null ? recent.getRecentEmojis() : new ArrayList<>();
    }

    @Nullable
    private OnEmojiSelectedListener listener() {
        Fragment parent = getParentFragment();
        if (parent instanceof OnEmojiSelectedListener) {
            return (OnEmojiSelectedListener) parent;
        }
        if (getActivity() instanceof OnEmojiSelectedListener) {
            return (OnEmojiSelectedListener) getActivity();
        }
        return null;
    }

    /** The emojis from first to last code point, both included. */
    private static List<String> range(int first, int last) {
        List<String> emojis = new ArrayList<>(last - first + 1);
        for (int codePoint = first; codePoint <= last; codePoint++) {
            emojis.add(new String(Character.toChars(codePoint)));
        }
        return emojis;
    }

    private static List<String> join(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
