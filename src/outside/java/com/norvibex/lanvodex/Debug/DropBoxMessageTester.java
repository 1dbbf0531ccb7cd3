/*
 * Debug screen whose buttons exercise the dropbox message table: one inserts five sample rows, and
 * the others show the last inserted unsent row id, the saved last-notified row id and the total
 * unsent count. Every result is written to the same status text view.
 */
package com.norvibex.lanvodex.Debug;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norvibex.lanvodex.MessageControl.DropboxInterface;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.MessageControl.PostMessageDropbox;
import com.norvibex.lanvodex.MessagingUtilities.BasicMessagingDefaultImpl;
import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.Utils.Utils;
import com.norvibex.lanvodex.LanvodexActivity;

public class DropBoxMessageTester  extends LanvodexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dropbox_message_test);
		setUpUI();
	}
	
	private void setUpUI(){
		View genericView;
		final DropboxInterface dropboxInterface = PostMessageDropbox.getInstance();
		final BasicMessagingDefaultImpl messageHelper = BasicMessagingDefaultImpl.getInstance();
		final TextView statusTextView = (TextView)findViewById(R.id.status);
		statusTextView.setText(" Clicking on the insert button will generate random data ");
		genericView = findViewById(R.id.btn_insert);
		genericView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String rowIds = "";
					// The long sequence number is narrowed to int, and each insert uses it and
					// then increments it, so the five rows get consecutive numbers.
					int dbxSeqNumber = (int) SessionManager.getInstance().getDropBoxSeqnumber();
					for(int i = 0; i < 5 ; i++){
						// Rows 3 and 4 get an empty message id, the other three a freshly
						// generated one.
						String messId = (i == 3 || i == 4) ? "" : Utils.generateMessagingId();
						dropboxInterface.insertMessageIntoDropboxTable(0, messId, "Sample", null, "3/cs/search", dbxSeqNumber ++, 
								MessageHeader.CONTENT_TYPES.TEXT.toString());
						// Subtracts one to undo the post-increment; starting at 7 the text ends as
						// "7, 8, 9, 10, 11, ".
						rowIds += (dbxSeqNumber - 1) + ", ";
					}
					statusTextView.setText("Inserted 5 rows with row Ids  " + rowIds);
				}
		});
		
		genericView = findViewById(R.id.btn_get_lastRowID);
		genericView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dropboxInterface.getUnsentCountForUserMessages();
				statusTextView.setText("Last RowId inserted into Dropbox : " + dropboxInterface.getLastUnSentRowId());
			}
		});
		
		genericView = findViewById(R.id.btn_get_lastSavedID);
		genericView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				statusTextView.setText("Last Saved RowId inserted into Dropbox : " + messageHelper.getSavedLastUnSentRowIdNotified());
			}
		});

		genericView = findViewById(R.id.btn_get_count);
		genericView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				statusTextView.setText(" Total number of Unsent Messages : " + messageHelper.getTotalUnSentMessages());
			}
		});
	}
}
