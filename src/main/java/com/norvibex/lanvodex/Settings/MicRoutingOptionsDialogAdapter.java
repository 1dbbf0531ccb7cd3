package com.norvibex.lanvodex.Settings;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.Preferences.Preferences;
import com.norvibex.lanvodex.R;

/**
 * Single-choice list of the microphone routing options. Row positions are the ordinals of
 * {@link Preferences.MIC_ROUTING_OPTIONS} (LEGACY, LATEST, DISABLED), and the selected option is
 * given as one of these ordinals.
 */
public class MicRoutingOptionsDialogAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final String[] mOptionTitles;
    private final int mSelectedOption;

    public MicRoutingOptionsDialogAdapter(Context context, int selectedOption) {
        mInflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        mOptionTitles = new String[Preferences.MIC_ROUTING_OPTIONS.values().length];
        mOptionTitles[Preferences.MIC_ROUTING_OPTIONS.LEGACY.ordinal()] = res.getString(R.string.legacy_mic_routing_title);
        mOptionTitles[Preferences.MIC_ROUTING_OPTIONS.LATEST.ordinal()] = res.getString(R.string.latest_mic_routing_title);
        mOptionTitles[Preferences.MIC_ROUTING_OPTIONS.DISABLED.ordinal()] = res.getString(R.string.disabled_mic_routing_title);
        mSelectedOption = selectedOption;
    }

    @Override
    public int getCount() {
        return mOptionTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mOptionTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.lanvodex_dialog_singlechoice, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.choiceTextView.setText(mOptionTitles[position]);
        holder.choiceTextView.setChecked(mSelectedOption == position);
        // The options have titles only.
        holder.descriptionTextView.setVisibility(View.GONE);
        holder.badgeImageView.setVisibility(View.INVISIBLE);
        return convertView;
    }

    static class ViewHolder {
        CheckedTextView choiceTextView;
        TextView descriptionTextView;
        ImageView badgeImageView;

        ViewHolder(View convertView) {
            choiceTextView = (CheckedTextView) convertView.findViewById(R.id.lanvodex_dialog_choice);
            descriptionTextView = (TextView) convertView.findViewById(R.id.lanvodex_dialog_descr);
            badgeImageView = (ImageView) convertView.findViewById(R.id.lanvodex_dialog_vpro_badge);
        }
    }
}
