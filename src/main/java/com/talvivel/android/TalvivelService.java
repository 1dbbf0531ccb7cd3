package com.talvivel.android;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talvivel.android.helpers.Api;
import com.talvivel.android.helpers.Configs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the invite library: holds the application context and the app key, runs the
 * library's background tasks, logs, and tracks usage events to the invite server.
 * The host app hands nothing over, so the singleton takes the running application's context the
 * first time it is asked for. Its creation also starts the config refresh.
 */
public class TalvivelService {

	private static final String TAG = "Talvivel";
	private static TalvivelService _instance;

	private final Context _context;
	/** Events tracked since the last send; a call with sendNow set posts them together. */
	private final List<JSONObject> _pendingEvents = new ArrayList<JSONObject>();

	private TalvivelService(Context context) {
		_context = context;
	}

	public static synchronized TalvivelService getInstance() {
		if (_instance == null) {
			_instance = new TalvivelService(currentApplication());
			Configs.getInstance().initConfigs(false);
		}
		return _instance;
	}

	private static Context currentApplication() {
		try {
			Application application = (Application) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			return application.getApplicationContext();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Talvivel - no running application", e);
		}
	}

	public Context getContext() {
		return _context;
	}

	public String getAppKey() {
		return _context.getString(R.string.talvivel_app_key);
	}

	public void runTask(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void log(Constants.LOG_LEVEL level, String message) {
		switch (level) {
			case DEBUG:
				Log.d(TAG, message);
				break;
			case INFO:
				Log.i(TAG, message);
				break;
			case WARN:
				Log.w(TAG, message);
				break;
			default:
				Log.e(TAG, message);
				break;
		}
	}

	/**
	 * Queues a usage event; with sendNow the queued events are posted to the invite server in the
	 * background.
	 */
	public void trackEvent(String name, String value, HashMap<String, String> properties, boolean sendNow) {
		JSONObject event = new JSONObject();
		try {
			event.put("name", name);
			event.put("value", value);
			if (properties != null) {
				JSONObject props = new JSONObject();
				for (Map.Entry<String, String> entry : properties.entrySet()) {
					props.put(entry.getKey(), entry.getValue());
				}
				event.put("properties", props);
			}
			event.put("time", System.currentTimeMillis());
		} catch (JSONException e) {
			log(Constants.LOG_LEVEL.ERROR, "TalvivelService - trackEvent - " + e.toString());
			return;
		}

		final List<JSONObject> events;
		synchronized (_pendingEvents) {
			_pendingEvents.add(event);
			if (!sendNow) {
				return;
			}
			events = new ArrayList<JSONObject>(_pendingEvents);
			_pendingEvents.clear();
		}
		runTask(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return Api.getInstance().trackEvents(events);
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				if (!sent) {
					log(Constants.LOG_LEVEL.WARN, "TalvivelService - trackEvent - " + events.size() + " events not sent");
				}
			}
		});
	}
}
