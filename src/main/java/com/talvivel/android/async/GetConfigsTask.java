package com.talvivel.android.async;

import android.os.AsyncTask;

import com.talvivel.android.helpers.Api;
import com.talvivel.android.helpers.Configs;

import java.util.HashMap;

/**
 * Fetches the remote configs and hands them to Configs, which stores them.
 */
public class GetConfigsTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

	@Override
	protected HashMap<String, Object> doInBackground(Void... params) {
		return Api.getInstance().getConfigs();
	}

	@Override
	protected void onPostExecute(HashMap<String, Object> configs) {
		Configs.getInstance().handleRemoteConfigs(configs);
	}
}
