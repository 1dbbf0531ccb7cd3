/*
 * Adapts a single-choice list of notification options, with one row per entry of the choices
 * string array and a second line taken from the description array. Row positions match the public
 * constants REG_NOTIFICATIONS through NO_NOTIFICATIONS, and setSelected stores which row is drawn
 * checked. Rows hidden for the hotline or general-settings case get IGNORE_ITEM_VIEW_TYPE and
 * become empty Views without a holder. Normal rows inflate the dialog row layout and keep a
 * ViewHolder in the view tag for reuse.
 */
package com.norvibex.lanvodex.Settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.System.LanvodexApplication;

public class NotificationsDialogAdapter extends BaseAdapter {

	public static final int REG_NOTIFICATIONS = 0;
	public static final int SIL_NOTIFICATIONS = 1;
	public static final int MEN_NOTIFICATIONS = 2;
	public static final int XTR_NOTIFICATIONS = 3;
	public static final int NO_NOTIFICATIONS =	4;
	private static final int ITEM_VIEW_TYPE = 0;
	
	private LayoutInflater inflater = null;
	private String[] notifsArray = null;
	private String[] notifsDescrArray = null;
	/**
	 * Position drawn as checked; it starts at the regular option and changes only through
	 * setSelected.
	 */
	private int currPosition = REG_NOTIFICATIONS;
	private boolean isHotline = false;
	private boolean isGeneralSettings = false;

	public NotificationsDialogAdapter(Context context, boolean isHotline, boolean isGeneralSettings) {
		inflater = LayoutInflater.from(context);
		// Both arrays are indexed by the same position, so the description array must be at least
		// as long as the choices array, which sets getCount.
		notifsArray = context.getResources().getStringArray(R.array.notifications_choices_array);
		notifsDescrArray = context.getResources().getStringArray(R.array.notifications_descr_array);
		this.isHotline = isHotline;
		this.isGeneralSettings = isGeneralSettings;
	}	

	@Override
	public int getCount() {
		return notifsArray.length;
	}

	@Override
	public Object getItem(int position) {
		return notifsArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	// Hidden rows use the ignored view type so they are never recycled.
	@Override
	public int getItemViewType(int position) {
		// The MEN row is hidden for both hotline and general settings, the XTR row only for
		// general settings. For example, with isHotline true and isGeneralSettings false, position
		// 2 is ignored and position 3 is a normal row.
		if ((isHotline || isGeneralSettings) && (position == MEN_NOTIFICATIONS))
			return IGNORE_ITEM_VIEW_TYPE;
		 if(isGeneralSettings && position ==XTR_NOTIFICATIONS)return IGNORE_ITEM_VIEW_TYPE;
		return ITEM_VIEW_TYPE;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		ViewHolder holder = null;
		
		int rowType = getItemViewType(position);
		
		// A reused view brings its holder in its tag. A view with no tag yields a null holder, and
		// bindView then leaves that view blank.
		if (convertView == null) {
			switch (rowType) {
			case ITEM_VIEW_TYPE:
				rowView = inflater.inflate(R.layout.lanvodex_dialog_singlechoice, parent, false);
				holder = new ViewHolder(rowView);
				rowView.setTag(holder);
				break;
			case IGNORE_ITEM_VIEW_TYPE:
				// An empty View takes the place of the hidden row's content, and with a null
				// holder it is never bound.
				rowView = new View(LanvodexApplication.getContext());
				holder = null;
				break;
			}
		} else {
			rowView = convertView;
			holder = (ViewHolder)rowView.getTag();
		}
		
		bindView(holder, position);
		
		return rowView;
	}

	private void bindView(ViewHolder holder, int position) {
        if (holder != null) {
            holder.choiceTextView.setText(notifsArray[position]);
            holder.choiceTextView.setChecked(position == currPosition);
            holder.descriptionTextView.setText(notifsDescrArray[position]);
            // The badge shows only on the XTR row, and only for Pro users who are not business
            // users; INVISIBLE rather than GONE keeps the row layout the same size.
            if (((position == XTR_NOTIFICATIONS) && !LanvodexApplication.getInstance().isBusinessUser() && LanvodexApplication.getInstance().isLanvodexPro()))	holder.badgeImageView.setVisibility(View.VISIBLE);
            else holder.badgeImageView.setVisibility(View.INVISIBLE);
        }
	}
	
	public void setSelected(int position) {
		currPosition = position;
	}
	
	/**
	 * Caches the three child views once per inflated row, so bindView does not repeat
	 * findViewById.
	 */
	static class ViewHolder {
		CheckedTextView choiceTextView;
		TextView descriptionTextView;
		ImageView	badgeImageView;
		
		public ViewHolder(View view) {
			choiceTextView = (CheckedTextView) view.findViewById(R.id.lanvodex_dialog_choice);
			descriptionTextView = (TextView) view.findViewById(R.id.lanvodex_dialog_descr);
			badgeImageView = (ImageView) view.findViewById(R.id.lanvodex_dialog_vpro_badge);					
		}
	}

}
