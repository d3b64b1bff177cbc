// Stand-in for the Google Play services maps API (com.google.android.gms.maps): not served by any
// registry here, and the maps service behind it (a host program and renderer) cannot run here. It
// draws no map: it keeps what it is given and SupportMapFragment shows that as plain text lines.
package com.google.android.gms.maps.model;

/**
 * A marker added to GoogleMap, holding the options it was added with.
 */
public final class Marker {

    private final MarkerOptions mOptions;

    public Marker(MarkerOptions options) {
        mOptions = options;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }
}
