package com.norvibex.lanvodex.ConversationDetailList;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map overlay holding the pins (points with a title and a snippet) that LanvodexMapView puts on
 * its map, all drawn with one marker.
 */
public class LanvodexItemizedOverlay extends Overlay {

    private final List<OverlayItem> overlays = new ArrayList<>();
    private final Drawable defaultMarker;
    private final Context context;

    public LanvodexItemizedOverlay(Drawable defaultMarker, Context context) {
        this.defaultMarker = defaultMarker;
        this.context = context;
    }

    public void addOverlay(OverlayItem overlay) {
        overlays.add(overlay);
    }
}
