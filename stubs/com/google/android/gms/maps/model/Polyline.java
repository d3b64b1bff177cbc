// Stand-in for the Google Play services maps API (com.google.android.gms.maps): not served by any
// registry here, and the maps service behind it (a host program and renderer) cannot run here. It
// draws no map: it keeps what it is given and SupportMapFragment shows that as plain text lines.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line added to GoogleMap. It starts with no points; getPoints gives a copy, and setPoints
 * replaces the points and runs the map's change listener.
 */
public final class Polyline {

    private final Runnable mOnChange;
    private List<LatLng> mPoints = new ArrayList<>();

    public Polyline(Runnable onChange) {
        mOnChange = onChange;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOnChange.run();
    }
}
