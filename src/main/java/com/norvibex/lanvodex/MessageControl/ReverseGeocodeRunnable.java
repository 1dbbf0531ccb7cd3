/*
 * Adds a reverse-geocoded place label to a message's geo JSON and writes the result back through
 * MessageController. A runnable is built from a MessageHeader, or from a raw thread id, message id
 * and geo string. run() then parses the geo, asks the application's Geocoder for one address and
 * stores the label under rev_geo. It passes the updated row to updateDBAndMemoryIfNeeded with the
 * REVERSE_GEOCODE selection.
 */
package com.norvibex.lanvodex.MessageControl;

import android.content.ContentValues;
import android.location.Address;

import com.norvibex.lanvodex.Network.SessionManager;
import com.norvibex.lanvodex.System.LanvodexApplication;

import java.util.List;

import org.json.JSONObject;

public class ReverseGeocodeRunnable implements Runnable {
    String messageId;
    String threadId;
    String refersTo;
    String geo;
    int source;

    public ReverseGeocodeRunnable(MessageHeader mh, int source) {
        this.threadId = mh.getThreadId();
        this.messageId = mh.getMessageId();
        this.refersTo = mh.getMessageId();
        this.geo = mh.getGeoString();
        this.source = source;
    }

    /**
     * Without a MessageHeader, the source defaults to SessionManager.SOURCE_FROM_LOCAL.
     */
    public ReverseGeocodeRunnable(String threadId, String messageId, String geo) {
        this.threadId = threadId;
        this.messageId = messageId;
        this.refersTo = messageId;
        this.geo = geo;
        this.source = SessionManager.SOURCE_FROM_LOCAL;
    }

    @Override
    public void run() {
        try {
            JSONObject geoJson = new JSONObject(this.geo);
            // Geo JSON lacking either coordinate is left alone and no update is written. getString
            // accepts numeric or string coordinates, which Float.valueOf then parses. Any failure
            // in this method, such as malformed JSON, a bad coordinate or a geocoder error, ends
            // the run with no update.
            if (geoJson.has("latitude") && geoJson.has("longitude")) {
                float latitude = Float.valueOf(geoJson.getString("latitude")).floatValue();
                float longitude = Float.valueOf(geoJson.getString("longitude")).floatValue();
                List<Address> addresses = LanvodexApplication.getInstance().getGeocoder().getFromLocation(latitude, longitude, 1);
                StringBuilder sb = new StringBuilder();
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    if (address.getLocality() != null) {
                        sb.append(address.getLocality());
                    }
                    if (!(address.getAdminArea() == null || address.getAdminArea().equalsIgnoreCase(sb.toString()))) {
                        if (sb.length() > 0) {
                            sb.append(", " + address.getAdminArea());
                        } else {
                            sb.append(address.getAdminArea());
                        }
                    }
                }
                // rev_geo is added only when a label was built, but the row is written either way,
                // with refers_to set to the message id.
                if (sb.length() > 0) {
                    geoJson.put("rev_geo", sb.toString());
                }
                ContentValues cv = new ContentValues();
                cv.put("message_id", this.messageId);
                cv.put("refers_to", this.messageId);
                cv.put("thread_id", this.threadId);
                cv.put("geo", geoJson.toString());
                MessageController.getInstance().updateDBAndMemoryIfNeeded(this.threadId, cv, MessageController.SELECTION.REVERSE_GEOCODE, this.source, false);
            }
        } catch (Exception e) {
        }
    }
}
