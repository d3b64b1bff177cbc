// Stand-in for the Google Play services maps API (com.google.android.gms.maps): not served by any
// registry here, and the maps service behind it (a host program and renderer) cannot run here. It
// draws no map: it keeps what it is given and SupportMapFragment shows that as plain text lines.
package com.google.android.gms.maps.model;

/**
 * Names a marker icon by its drawable resource id; nothing is loaded.
 */
public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    public int getResourceId() {
        return mResourceId;
    }
}
