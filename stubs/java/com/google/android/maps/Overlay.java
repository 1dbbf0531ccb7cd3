// Stand-in for Google Maps v1's Overlay (not served): something a MapView keeps in its overlay list. No map is rendered here.
package com.google.android.maps;

public abstract class Overlay {
    protected Overlay() {
    }
}
