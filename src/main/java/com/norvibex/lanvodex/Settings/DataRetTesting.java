/*
 * Debug screen for data retention. A seek bar picks 0–90 days, and Simulate stores an expiry
 * cutoff that many days before now through StorageManager, then lists the rows returned by
 * debugDataRetention in a ListView. On opening, it shows the stored expiry value, the newest
 * message by posted_time and the MessageController high water mark, and the last three can be
 * copied to the clipboard. The list adapter owns its cursor, which is closed when a new simulation
 * replaces it and when the activity is destroyed.
 */
package com.norvibex.lanvodex.Settings;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.norvibex.lanvodex.DB.RVDB;
import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.StorageControl.StorageManager;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.LanvodexActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataRetTesting extends LanvodexActivity implements SeekBar.OnSeekBarChangeListener{

	TextView mSeekValue;
	private StorageManager stManagerInstance=StorageManager.getInstance();
	private int seekValue;
	ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dataret_testing_layout);
		mSeekValue=(TextView)findViewById(R.id.text_setValue);
		mListView = (ListView)findViewById(R.id.data_ret_container);
		SeekBar seek=(SeekBar)findViewById(R.id.data_seekBar);
		// Progress, and so the day count, ranges from 0 to 90.
		seek.setMax(90);

		seek.setOnSeekBarChangeListener(this);		
		Button simulateButton=(Button)findViewById(R.id.st_simulate_btn);
		simulateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				simulateResults();
			}
		});

		showDataRetentionTimestamp();
		getHighestPostedMessageId();
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Simulate reads seekValue, which stays 0 until the bar moves, so an untouched bar gives a
		// cutoff of the current time.
		mSeekValue.setText(" Delete data before "+progress+" days");
		seekValue=progress;		
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {


	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	private void showDataRetentionTimestamp(){
		// The stored expiry value is cast to long, so any fractional part is not shown.
		long times=(long) stManagerInstance.getDataExpiryDate();
		TextView expiryTimeText=(TextView)findViewById(R.id.dataret_testing_timestamp_value);
		expiryTimeText.setText(" Data Retention Value : "+times);
	}

	public void getHighestPostedMessageId(){		
		RVDB rvdb = RVDB.getInstance();
		// Sorted newest first; only the first row is read.
		String GET_HIGHEST_POSTED_MESSAGE= "SELECT message_id, posted_time FROM messages ORDER BY posted_time DESC ;"; 
		Cursor dataRetCursor=rvdb.query(GET_HIGHEST_POSTED_MESSAGE);
		try{
			// On an empty table this returns early, leaving the copy button without a listener;
			// the finally block still closes the cursor.
			dataRetCursor.moveToFirst();
			if(dataRetCursor.isAfterLast())
				return;
			final String messageID=dataRetCursor.getString(0);
			final long highestTime=dataRetCursor.getLong(1);
			long highWaterMark=MessageController.getInstance().retrieveHighWaterMark();

			((TextView)findViewById(R.id.dataret_highest_posted_time)).setText("Posted Time :  "+highestTime);
			((TextView)findViewById(R.id.dataret_highest_posted_message)).setText("High Message Id "+ messageID);
			((TextView)findViewById(R.id.dataret_highwater_mark)).setText("Current Water Mark  "+highWaterMark);
			// A final copy for the click listener to capture, next to the final messageID and
			// highestTime.
			final long 	tempWaterMark=highWaterMark;
			((Button)findViewById(R.id.copy_to_clipBoard)).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {				
					String copyText="Posted Time : "+highestTime+" Message id : "+messageID+" High Water Mark : "+tempWaterMark;
					// Uses the application's clipboard service rather than the activity's.
					ClipboardManager clipboard = (ClipboardManager) LanvodexApplication.getInstance().getSystemService(
							Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("debug",copyText));
					Toast.makeText(DataRetTesting.this, " Copied to clipboard", Toast.LENGTH_SHORT).show();
				}
			});
		}catch(Exception exception){

		}finally{
			dataRetCursor.close();
		}		
	}
	private void simulateResults(){

		long currentTime=System.currentTimeMillis();
		// The cutoff in seconds since the epoch: for 7 days it is now/1000 minus 7 × 86400 =
		// 604800 seconds.
		double delta=(currentTime/1000.0)-(seekValue*86400);
		stManagerInstance.storeDataExpiryDate(delta, false);
		// The message shown below treats a null cursor as data retention being turned off.
		Cursor cursor=stManagerInstance.debugDataRetention(null);
		if (cursor!=null){
			int recordsLen=cursor.getCount();
			Toast.makeText(DataRetTesting.this, "Total data count retrieved is " +recordsLen, Toast.LENGTH_LONG).show();
			// changeCursor(null) closes the cursor of the previous adapter before a new adapter
			// takes over the list.
			closeListCursor();
			ClientCursorAdapter adapter= new ClientCursorAdapter(DataRetTesting.this,R.layout.test_cell,cursor,0);
			mListView.setAdapter(adapter);			
		}else{
			Toast.makeText(DataRetTesting.this, "Data retention seems to be turned off" +" - check field StorageManager.turnDataRetentionOff", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void onDestroy() {
		// Closes the list's cursor, since the adapter holds it open.
		closeListCursor();
		super.onDestroy();
	}

	private void closeListCursor(){
		if (mListView!=null && mListView.getAdapter() instanceof ClientCursorAdapter){
			((ClientCursorAdapter)mListView.getAdapter()).changeCursor(null);
		}
	}

	private class ClientCursorAdapter extends ResourceCursorAdapter {

		@TargetApi(Build.VERSION_CODES.HONEYCOMB) public ClientCursorAdapter(Context context, int layout, Cursor cursor, int flags) {
			super(context, layout, cursor, flags);
		}
		/**
		 * The pattern uses the default locale and time zone.
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String date="";
			TextView timeStamp=(TextView)view.findViewById(R.id.vw_timeStamp);		
			// The timestamp column holds seconds, so it is scaled to milliseconds for Date:
			// 1,000,000 becomes 1,000,000,000.
			long seconds=cursor.getLong(cursor.getColumnIndex("timestamp"));
			long milliSeconds=(seconds*1000);
			date = sdf.format(new Date(milliSeconds));
			timeStamp.setText(date);
			TextView msgId=(TextView)view.findViewById(R.id.vw_msgId);		
			msgId.setText(cursor.getString(cursor.getColumnIndex("message_id")));
			TextView from = (TextView)view.findViewById(R.id.vw_From);		
			from.setText(cursor.getString(cursor.getColumnIndex("sender")));
			TextView text = (TextView)view.findViewById(R.id.vw_text);		
			// The vw_text view shows the content_type column, not a message body.
			text.setText(cursor.getString(cursor.getColumnIndex("content_type")));		
		}
	}
}
