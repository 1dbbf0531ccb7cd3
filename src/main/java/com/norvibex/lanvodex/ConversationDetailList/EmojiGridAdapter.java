/*
 * Supplies a grid with one text cell per emoji string, reusing inflated cells through a ViewHolder
 * stored as the view's tag.
 */
package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvibex.lanvodex.R;

import java.util.List;

public class EmojiGridAdapter extends BaseAdapter {

    private Context context;
    private List<String> emojis;
    private LayoutInflater inflater;

    /**
     * Both arguments must be non-null. The list is stored as given, not copied, so later changes
     * to it appear in later calls.
     */
    public EmojiGridAdapter(Context context, List<String> emojis) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        if (emojis == null) {
            throw new IllegalArgumentException("Emojis list cannot be null");
        }

        this.context = context;
        this.emojis = emojis;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < emojis.size()) {
            return emojis.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An out-of-range position returns convertView unchanged, which is null when no view was
        // offered.
        if (position < 0 || position >= emojis.size()) {
            return convertView;
        }

        ViewHolder holder;
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_emoji_grid, parent, false);

            holder = new ViewHolder();
            holder.emojiText = view.findViewById(R.id.emoji_text);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        String emoji = emojis.get(position);
        // The text is set only when the cell has its TextView and the list entry is non-null.
        if (holder.emojiText != null && emoji != null) {
            holder.emojiText.setText(emoji);
        }

        return view;
    }

    private static class ViewHolder {
        TextView emojiText;
    }
}
