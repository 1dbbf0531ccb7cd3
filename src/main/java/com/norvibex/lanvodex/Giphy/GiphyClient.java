package com.norvibex.lanvodex.Giphy;

import android.net.Uri;

import com.norvibex.lanvodex.Preferences.PreferencesCache;
import com.norvibex.lanvodex.System.LanvodexApplication;
import com.norvibex.lanvodex.Utils.RVLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the Giphy API (v1 gifs trending and search). Requests run one at a time off the
 * calling thread; the callback hears the parsed page or the failure on that worker thread.
 * The API's base address comes from the "giphy_api_url" preference.
 */
public class GiphyClient {

    public interface GiphyCallback {
        void onSuccess(GiphyResult giphyResult);

        void onFailure(Exception e);
    }

    public static final String PREF_GIPHY_API_URL = "giphy_api_url";
    static final String DEFAULT_GIPHY_API_URL = "https://api.giphy.com";
    private static final int PAGE_SIZE = 25;
    private static final int TIMEOUT_MILLIS = 15000;
    private static final RVLog logger = new RVLog("GiphyClient");

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void getTrending(int offset, GiphyCallback callback) {
        request(baseUri().appendEncodedPath("v1/gifs/trending")
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(PAGE_SIZE))
                .build(), callback);
    }

    public void search(String query, int offset, GiphyCallback callback) {
        request(baseUri().appendEncodedPath("v1/gifs/search")
                .appendQueryParameter("q", query)
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(PAGE_SIZE))
                .build(), callback);
    }

    private Uri.Builder baseUri() {
        String base = DEFAULT_GIPHY_API_URL;
        PreferencesCache prefs = LanvodexApplication.getInstance().getPreferences();
        if (prefs != null) {
            base = prefs.read(PREF_GIPHY_API_URL, DEFAULT_GIPHY_API_URL);
        }
        return Uri.parse(base).buildUpon();
    }

    private void request(final Uri uri, final GiphyCallback callback) {
        executor.execute(() -> {
            GiphyResult result;
            try {
                result = parse(new JSONObject(get(uri.toString())));
            } catch (IOException | JSONException e) {
                logger.warn("giphy request failed: " + uri.getPath() + " " + e);
                callback.onFailure(e);
                return;
            }
            callback.onSuccess(result);
        });
    }

    private static String get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    static GiphyResult parse(JSONObject response) throws JSONException {
        JSONArray items = response.getJSONArray("data");
        List<GiphyData> data = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            JSONObject image = items.getJSONObject(i).getJSONObject("images").getJSONObject("fixed_width");
            data.add(new GiphyData(image.getString("url"),
                    image.optInt("width"), image.optInt("height")));
        }
        JSONObject pagination = response.getJSONObject("pagination");
        return new GiphyResult(data, new GiphyResult.GiphyPagination(
                pagination.optInt("offset"), pagination.optInt("total_count")));
    }
}
