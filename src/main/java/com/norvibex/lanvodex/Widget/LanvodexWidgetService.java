/*
 * Feeds rows to a collection app widget through a RemoteViewsService whose factory is built for
 * each request with the application context and the widget id from the intent.
 */
package com.norvibex.lanvodex.Widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.R;

@TargetApi(11)
@Deprecated
public class LanvodexWidgetService extends RemoteViewsService 
{

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent)
	{
		return new LanvodexRemoteViewsFactory(this.getApplicationContext(), intent);
	}

	private static class LanvodexRemoteViewsFactory implements RemoteViewsFactory
	{
		private Context mContext;
		private int mAppWidgetId;
		private Cursor cdlCursor;

		public LanvodexRemoteViewsFactory(Context context, Intent intent) 
		{
			mContext = context;
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID); 
		}

		public void onCreate() 
		{
			// The conversation cursor is loaded on creation and loaded again on each data change;
			// onDestroy drops the reference.
			cdlCursor = MessageController.getInstance().getConversationDetailCursor();
		}

		public RemoteViews getViewAt(int position) 
		{
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.test_cell);

			// Every row gets this same layout and fixed text, whatever the position.
			rv.setTextViewText( R.id.vw_msgId, "The rain in spain stays mainly in the plain" );

			return rv;
		}

		public void onDataSetChanged() {
			// Refresh the cursor
			cdlCursor = MessageController.getInstance().getConversationDetailCursor();
		}

		public void onDestroy() {
			cdlCursor = null;
		}

		public int getCount() {
			// Exactly one row, so getViewAt is only asked for position 0.
			return 1;
		}

		public RemoteViews getLoadingView() {
			// Null lets the widget host show its default loading view.
			return null;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public long getItemId(int position) {
			// Every item reports id 0, and hasStableIds returns false, so the host cannot rely on
			// ids to track rows.
			return 0;
		}

		public boolean hasStableIds() {
			return false;
		}

	}

}
