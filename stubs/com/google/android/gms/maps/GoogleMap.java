// Stand-in for the Google Play services maps API (com.google.android.gms.maps): not served by any
// registry here, and the maps service behind it (a host program and renderer) cannot run here. It
// draws no map: it keeps what it is given and SupportMapFragment shows that as plain text lines.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map type, markers, polylines and camera it is given, and runs its change listener
 * (set by SupportMapFragment) after each change so the text view is redrawn.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private int mMapType = MAP_TYPE_NORMAL;
    private UiSettings mUiSettings = new UiSettings();
    private List<Marker> mMarkers = new ArrayList<>();
    private List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCameraPosition;
    private OnMapClickListener mOnMapClickListener;
    private Runnable mOnChangeListener;
    private Runnable mNotifyChange = new Runnable() {
        @Override
        public void run() {
            notifyChange();
        }
    };

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Padding only moves a real map's controls; the text view has none, so it is not kept.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(mNotifyChange);
        mPolylines.add(polyline);
        notifyChange();
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        notifyChange();
        return marker;
    }

    /**
     * Removes the markers and polylines. The camera and map type stay.
     */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        notifyChange();
    }

    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.mCameraPosition;
        notifyChange();
    }

    public void setMapType(int type) {
        mMapType = type;
        notifyChange();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    void setOnChangeListener(Runnable listener) {
        mOnChangeListener = listener;
    }

    /**
     * A tap on the map's view: the listener gets the camera target, or 0,0 when there is none.
     */
    void performMapClick() {
        if (mOnMapClickListener == null) {
            return;
        }
        LatLng latLng = new LatLng(0, 0);
        if (mCameraPosition != null && mCameraPosition.target != null) {
            latLng = mCameraPosition.target;
        }
        mOnMapClickListener.onMapClick(latLng);
    }

    /**
     * One line for the map type, one per marker, one per polyline, and one for the camera.
     */
    String getText() {
        StringBuilder text = new StringBuilder();
        text.append("Map type: ").append(getMapTypeName());
        for (Marker marker : mMarkers) {
            text.append("\nMarker: ").append(marker.getTitle())
                    .append(" | ").append(marker.getSnippet())
                    .append(" | ").append(formatLatLng(marker.getPosition()));
        }
        for (Polyline polyline : mPolylines) {
            text.append("\nTrack: ").append(polyline.getPoints().size()).append(" points");
        }
        if (mCameraPosition == null) {
            text.append("\nCamera: none");
        } else {
            text.append("\nCamera: ").append(formatLatLng(mCameraPosition.target))
                    .append(" zoom ").append(mCameraPosition.zoom);
        }
        return text.toString();
    }

    private String getMapTypeName() {
        switch (mMapType) {
            case MAP_TYPE_NORMAL:
                return "NORMAL";
            case MAP_TYPE_SATELLITE:
                return "SATELLITE";
            case MAP_TYPE_HYBRID:
                return "HYBRID";
            default:
                return String.valueOf(mMapType);
        }
    }

    private static String formatLatLng(LatLng latLng) {
        if (latLng == null) {
            return "none";
        }
        return latLng.latitude + ", " + latLng.longitude;
    }

    private void notifyChange() {
        if (mOnChangeListener != null) {
            mOnChangeListener.run();
        }
    }
}
