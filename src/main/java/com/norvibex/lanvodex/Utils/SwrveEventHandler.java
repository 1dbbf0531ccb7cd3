package com.norvibex.lanvodex.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.norvibex.lanvodex.billing.PrePurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SwrveEventHandler handles custom actions added in SWRVE campaign.
 */
public interface SwrveEventHandler {

	/**
	 * Handles custom event received from SWRVE.
	 * 
	 * @param context, context of the view invoked the custom event
	 * @param action, custom event received from SWRVE.
	 */
	void handleCustomSwrveEvent(Activity context, String action);

	enum SkuCustomEvents {
		SKU("sku");

		private String eventName;

		SkuCustomEvents(String evName) {
			this.eventName = evName;
		}
	}

	DefaultSwrveEventHandler DEFAULT_SWRVE_EVENT_HANDLER =  new DefaultSwrveEventHandler();
	class DefaultSwrveEventHandler implements SwrveEventHandler {

		@Override
		public void handleCustomSwrveEvent(Activity context, String action) {
			if(action==null || TextUtils.isEmpty(action)) {
				return;
			}
			String swrveAction = null;
			
			// The action must be a JSON object with a string "sku". A parse failure or a missing
			// key leaves swrveAction null.
			try {
				JSONObject jsonObject = new JSONObject(action);
				swrveAction = jsonObject.getString(SkuCustomEvents.SKU.eventName);
			} catch (JSONException e) {
				// malformed action or missing sku: nothing to do
			}
			
			if (swrveAction == null || TextUtils.isEmpty(swrveAction)) {
				return;
			}

			// This final copy lets the Runnable capture the value, because swrveAction is assigned
			// twice.
			final String action1 = swrveAction;
			
			// Posting to the main looper starts the activity on the UI thread whatever thread
			// delivered the event.
			Handler han = new Handler(context.getMainLooper());
			han.post(new Runnable() {

				@Override
				public void run() {
					final String swrveAction =action1;
					Intent prepurchase = new Intent();
					prepurchase.putExtra("swvre_event",swrveAction );
					prepurchase.setClass(context, PrePurchase.class);

					if(context != null){
						context.startActivity(prepurchase);
					}
				}
			});


		}

	}

}
