package com.norvibex.lanvodex.ConversationDetailList;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvibex.lanvodex.MessageControl.MessageController;
import com.norvibex.lanvodex.MessageControl.MessageHeader;
import com.norvibex.lanvodex.Utils.RVLog;
import com.norvibex.lanvodex.databinding.VoxDetailMapFragmentBinding;
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Where the message of the detail screen was sent from: its place (reverse geocoded name, or the
 * coordinates), with a button that opens the spot in a maps app. Messages without a location
 * leave the fragment empty and hidden.
 */
public class MessageDetailMapFragment extends LanvodexFragment {

    private static final RVLog logger = new RVLog("MessageDetailMapFragment");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        VoxDetailMapFragmentBinding binding = VoxDetailMapFragmentBinding.inflate(inflater, container, false);
        Bundle args = getArguments();
        String messageId = args != null ? args.getString("message_id") : null;
        MessageHeader header = messageId != null ? MessageController.getInstance().messageHeaderForMessageId(messageId) : null;
        JSONObject geo = header != null ? parseGeo(header.getGeoString()) : null;
        if (geo == null) {
            binding.getRoot().setVisibility(View.GONE);
            return binding.getRoot();
        }

        final double latitude = Double.parseDouble(geo.optString(MessageHeader.KEY_JSON_GEO_LATITIUDE));
        final double longitude = Double.parseDouble(geo.optString(MessageHeader.KEY_JSON_GEO_LONGITUDE));
        String place = geo.optString(MessageHeader.KEY_JSON_GEO_REVERSE_GEO);
        if (TextUtils.isEmpty(place)) {
            place = String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
        }
        TextView placeView = new TextView(requireContext());
        placeView.setText(place);
        placeView.setGravity(Gravity.CENTER);
        binding.mapView.addView(placeView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        binding.actionButton.setOnClickListener(v -> {
            Uri geoUri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude));
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, geoUri));
            } catch (ActivityNotFoundException e) {
                logger.warn("no maps app for " + geoUri);
            }
        });
        return binding.getRoot();
    }

    /**
     * The message's geo JSON when it has a usable latitude and longitude, else null.
     */
    @Nullable
    private static JSONObject parseGeo(String geoString) {
        if (TextUtils.isEmpty(geoString)) {
            return null;
        }
        try {
            JSONObject geo = new JSONObject(geoString);
            Double.parseDouble(geo.getString(MessageHeader.KEY_JSON_GEO_LATITIUDE));
            Double.parseDouble(geo.getString(MessageHeader.KEY_JSON_GEO_LONGITUDE));
            return geo;
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }
}
