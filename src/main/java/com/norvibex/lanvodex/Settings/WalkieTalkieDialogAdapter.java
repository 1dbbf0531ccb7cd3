/*
 * Adapter for a single-choice list of three walkie-talkie mode options. Each row shows a label and
 * a description taken from string resources, and the row at mDefaultSelectedOption is shown
 * checked. A row's position serves as its item id and as the index into both parallel arrays.
 */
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

import com.norvibex.lanvodex.R;

public class WalkieTalkieDialogAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * This array and mWTMDescrArray run in parallel: index i holds the label and the description
     * of the same mode. getCount reads only this array, so the two must stay the same length.
     */
    private String[] mWTMArray;
    private String[] mWTMDescrArray;
    /**
     * Position of the checked row. A value outside 0 to 2 leaves every row unchecked.
     */
    private int mDefaultSelectedOption;

    public WalkieTalkieDialogAdapter(Context context, int selectedOption) {
        mInflater = LayoutInflater.from(context);
        Resources res = context.getResources();
        mWTMArray = new String[] {res.getString(R.string.walkie_talkie_mode_state_1),
        res.getString(R.string.walkie_talkie_mode_state_2),
        res.getString(R.string.walkie_talkie_mode_state_3)};
        mWTMDescrArray = new String[] {res.getString(R.string.walkie_talkie_mode_state_1_desc),
        res.getString(R.string.walkie_talkie_mode_state_2_desc),
        res.getString(R.string.walkie_talkie_mode_state_3_desc)};
        mDefaultSelectedOption = selectedOption;
    }

    /**
     * This only stores the value. Rows already on screen change only after notifyDataSetChanged or
     * a rebind.
     */
    public void setDefaultSelection(int defaultSelection) {
        mDefaultSelectedOption = defaultSelection;
    }

    @Override
    public int getCount() {
        // Always 3, because the constructor fills the array with three entries.
        return mWTMArray.length;
    }

    @Override
    public Object getItem(int position) {
        return mWTMArray[position];
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.lanvodex_dialog_singlechoice, parent, false);
            // 使用一个自定义的ViewHolder保存View
            holder = new ViewHolder(convertView);
            // 将holder绑定到convertView
            convertView.setTag(holder);
        } else {
            // 取出保存的ViewHolder对象
            holder = (ViewHolder) convertView.getTag();
        }
        // 设置选項显示的文字
        bindView(holder, position);

        return convertView;
    }

    private void bindView(ViewHolder holder, int position) {
        if (holder == null) {
            return;
        }
        holder.choiceTextView.setText(mWTMArray[position]);
        // The checked state is worked out again on every bind, so a recycled row does not keep a
        // stale check.
        holder.choiceTextView.setChecked(mDefaultSelectedOption == position);
        holder.descriptionTextView.setText(mWTMDescrArray[position]);
        // INVISIBLE hides the badge but keeps its space, so every row keeps the same layout.
        holder.badgeImageView.setVisibility(View.INVISIBLE);
    }

    static class ViewHolder {
        CheckedTextView choiceTextView;
        TextView descriptionTextView;
        ImageView badgeImageView;

        public ViewHolder(View convertView) {
            // The single-choice layout must contain all three of these ids.
            choiceTextView = (CheckedTextView) convertView.findViewById(R.id.lanvodex_dialog_choice);
            descriptionTextView = (TextView) convertView.findViewById(R.id.lanvodex_dialog_descr);

            badgeImageView = (ImageView) convertView.findViewById(R.id.lanvodex_dialog_vpro_badge);
        }
    }
}
