/*
 * Shows a tracked device's position history on a map. Position replies arriving through onMessage
 * are parsed into parallel latitude, longitude and status lists, then drawn as a blue polyline
 * with one marker per fix. The map is delivered asynchronously, so fixes received before
 * onMapReady are only stored, and onMapReady then draws the whole stored track. The lists, device
 * name and full-screen flag go into the saved-state bundle so that recreation restores them.
 * Buttons open the latest fix in an external maps app, recentre on it, or ask the device for its
 * position through the host activity, which must implement IMessageSender.
 */
package com.dordatra.zeexor.beaconwizard.Fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dordatra.zeexor.beaconwizard.Gates.IServiceGate;
import com.dordatra.zeexor.beaconwizard.Message.IMessageSender;
import com.dordatra.zeexor.beaconwizard.Message.OnMessageListener;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.IMessageToDevice;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageGetPosition;
import com.dordatra.zeexor.beaconwizard.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own map-ready and map-click callback, and as a message listener fed by the host with
 * replies and send confirmations.
 */
public class FragmentMap extends Fragment implements OnMessageListener, OnMapReadyCallback, GoogleMap.OnMapClickListener  {
    private GoogleMap mGoogleMap;
    private Marker marker;
    private Polyline mPolyline;
    private Snackbar bar;

    /**
     * Latest fix drawn by setMarker and the target of the recentre button; it stays null until
     * something has been drawn.
     */
    private LatLng mDeviceLocation;

    /**
     * True while the tabs and action bar are hidden by a map tap; it is saved so that
     * onViewCreated can hide them again after recreation.
     */
    private boolean fullScreen = false;

    /**
     * mLat, mLng and devStatus are parallel: index i of each describes the same fix. parseData
     * appends to all three together, and setMarker and onSaveInstanceState rely on their lengths
     * matching.
     */
    private ArrayList<Double> mLat = new ArrayList<>();
    private ArrayList<Double> mLng = new ArrayList<>();
    /**
     * An empty name means no fix has been received yet. The button handlers and onMapReady test it
     * before reading the last entries of the lists.
     */
    private String devName = "";
    private ArrayList<String> devStatus = new ArrayList<>();

    //Fragment lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The bundle is only present on recreation, and its keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            fullScreen = savedInstanceState.getBoolean("MAP_FULLSCREEN", false);

            double[] doubles = savedInstanceState.getDoubleArray("MAP_LAT");
            for (double d : doubles)
                mLat.add(d);

            doubles = savedInstanceState.getDoubleArray("MAP_LNG");
            for (double d : doubles)
                mLng.add(d);

            devName = savedInstanceState.getString("DEV_NAME", "");
            devStatus = savedInstanceState.getStringArrayList("DEV_STATUS");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_maps, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FragmentManager fm = getChildFragmentManager();
        // After recreation the child map fragment already exists under this tag and is reused, so
        // a second map is not stacked on top.
        SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag("mapFragment");
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.mapFragmentContainer, mapFragment, "mapFragment");
            ft.commit();
            // Runs the add at once, so the map fragment is attached before getMapAsync is called
            // on it.
            fm.executePendingTransactions();
        }
        mapFragment.getMapAsync(this);

        if (fullScreen) {
            getActivity().findViewById(R.id.tabs).setVisibility(View.GONE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        }

        ImageButton buttonSetGoogleMapLocation = (ImageButton)view.findViewById(R.id.button_map_pos_google_maps);
        buttonSetGoogleMapLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!devName.isEmpty()) {
                    // Locale.ENGLISH keeps a dot as the decimal mark. For example, lat 55.5, lng
                    // 37.6 and zoom 13 give "geo:55.500000,37.600000?z=13&q=55.500000,37.600000
                    // (name)", with the name in brackets as the pin label.
                    String uri = String.format(Locale.ENGLISH, "geo:%f,%f?z=%d&q=%f,%f (%s)",
                            mLat.get(mLat.size()-1),
                            mLng.get(mLng.size()-1),
                            13,
                            mLat.get(mLat.size()-1),
                            mLng.get(mLng.size()-1),
                            devName);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // Limits the view intent to that one app package rather than letting the
                    // system offer a chooser.
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                }
            }
        });

        ImageButton buttonDeviceLocation = (ImageButton)view.findViewById(R.id.button_map_pos_device);
        buttonDeviceLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!devName.isEmpty()) {
                    // Uses the same zoom 13 as setMarker, so recentring matches the view after a
                    // new fix.
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(mDeviceLocation)
                            .zoom(13)
                            .build();
                    mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });

        ImageButton buttonDeviceGetLocation = (ImageButton)view.findViewById(R.id.button_map_get_pos_device);
        buttonDeviceGetLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply comes back later through onMessage as a POSITION message; this click
                // does not wait for it.
                sendMessage(new MessageGetPosition());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("MAP_FULLSCREEN", fullScreen);

        // Both arrays are filled in one loop bounded by the latitude count, which works because
        // parseData always grows the two lists together.
        double[] Lat = new double[mLat.size()];
        double[] Lng = new double[mLng.size()];
        for ( int i=0; i<Lat.length; i++ ) {
            Lat[i] = mLat.get(i);
            Lng[i] = mLng.get(i);
        }
        outState.putDoubleArray("MAP_LAT", Lat);
        outState.putDoubleArray("MAP_LNG", Lng);
        outState.putString("DEV_NAME", devName);
        outState.putStringArrayList("DEV_STATUS", devStatus);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_fragment_map_standard:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.menu_fragment_map_hybrid:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case R.id.menu_fragment_map_satellite:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
        }
        // Map-type items change the map but still return the superclass result, so the selection
        // is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    //Google maps *********************************************************************
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

        // The top padding is twice the height of the action bar plus the tabs. For example, a 56
        // px bar and 48 px tabs give 104 * 2 = 208 px, which keeps the map's own controls below
        // them.
        int ActionBarHeight = ((AppCompatActivity)getActivity()).getSupportActionBar().getHeight();
        int topPadding = ActionBarHeight + getActivity().findViewById(R.id.tabs).getHeight();
        mGoogleMap.setPadding(0, topPadding*2, 0,0);

        // Draws any fixes that were collected before the map was ready.
        if (!devName.isEmpty())
            setMarker(devName, mLat, mLng, devStatus);

        mGoogleMap.setOnMapClickListener(this);
    }

    private void setMarker(String devName, ArrayList<Double> Lat, ArrayList<Double> Lng, ArrayList<String> devStatus) {
        // A null marker means nothing is drawn yet for the current device, either at the first
        // draw or after parseData reset the map for a new device. In that case a fresh polyline is
        // built and every stored fix is replayed.
        if (marker == null) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .color(Color.BLUE)
                    .width(5);
            mPolyline = mGoogleMap.addPolyline(polylineOptions);


            // The loop is bounded by the status count and indexes Lat and Lng at the same i, so it
            // relies on the three lists being parallel.
            for (int i=0; i<=devStatus.size()-1; i++) {
                mDeviceLocation = new LatLng(Lat.get(i), Lng.get(i));

                // The point list is changed locally and then written back with setPoints, because
                // the line is only updated through setPoints.
                List<LatLng> listPoints = mPolyline.getPoints();
                listPoints.add(mDeviceLocation);
                mPolyline.setPoints(listPoints);

                marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(mDeviceLocation)
                        .title(devName)
                        .snippet(devStatus.get(i))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
            }
        } else {
            // Only the newest fix is appended. Markers added earlier stay on the map, so every fix
            // keeps its own marker, and the field holds the latest one.
            mDeviceLocation = new LatLng(Lat.get(Lat.size()-1), Lng.get(Lng.size()-1));

            List<LatLng> listPoints = mPolyline.getPoints();
            listPoints.add(mDeviceLocation);
            mPolyline.setPoints(listPoints);

            marker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(mDeviceLocation)
                    .title(devName)
                    .snippet(devStatus.get(devStatus.size()-1))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)));
        }

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(mDeviceLocation)
                .zoom(13)
                .build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    //Message handling ******************************************************************
    private void parseData(String deviceId, String data) {
        // Only the first line is used. It is split into at most 6 fields, so a sixth field keeps
        // any commas that follow it.
        String []subData = data.split("\n", 2);
        if (subData[0] != null) {
            subData = subData[0].split(",", 6);

            // A fix with fewer than the four fields is skipped.
            if (subData.length > 3) {
                // A fix from a device other than the current one wipes the track.
                if (!devName.equals(deviceId)) {
                    mLat.clear();
                    mLng.clear();
                    devStatus.clear();

                    if (mGoogleMap != null)
                        mGoogleMap.clear();
                    marker = null;
                    mPolyline = null;
                }

                devName = deviceId;
                // Coordinates arrive as integers scaled by ten million. For example, "553456789"
                // becomes 55.3456789 degrees.
                mLat.add(Double.parseDouble(subData[0]) / 10000000);
                mLng.add(Double.parseDouble(subData[1]) / 10000000);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateTime = sdf.format(new Date());
                // The label combines the local receive time with the fourth field, under the
                // satellite label, and the third field, under the speed label.
                devStatus.add(currentDateTime + "  Спутников: " + subData[3] + ", Скорость: " + subData[2]);

                // Before the map is ready, onMapReady draws the whole track.
                if (mGoogleMap != null)
                    setMarker(devName, mLat, mLng, devStatus);
            }
        }
    }

    @Override
    public void onMessage(int gateType, String deviceId, int messageType, String message) {
        switch (messageType) {
            case IServiceGate.SERVICE_GATE_MESSAGE_READ:
                // Read messages look like "POSITION,<fix>". Only the part after the first comma
                // reaches parseData.
                String []subStr = message.split(",", 2);
                switch (subStr[0]) {
                    case "POSITION":
                        parseData(deviceId, subStr[1]);

                        // The short receive snackbar replaces the send snackbar only while that
                        // one is still on screen; otherwise no snackbar is shown.
                        if (bar != null && bar.isShown()) {
                            bar = Snackbar.make(getView(), R.string.snackbar_fragment_receive_data, Snackbar.LENGTH_SHORT);
                            bar.show();
                        }
                        break;
                }
                break;
            case IServiceGate.SERVICE_GATE_MESSAGE_WRITE:
                subStr = message.split(";",2);
                switch (subStr[0]) {
                    case "GET_POSITION":
                        // The send snackbar stays up until its OK action is tapped, since tapping
                        // an action dismisses the snackbar. It is stored in bar so the matching
                        // reply can replace it, and it is not shown for the SMS gate.
                        bar = Snackbar.make(getView(), R.string.snackbar_fragment_send_data, Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {}
                                });
                        if (gateType != IServiceGate.SERVICE_GATE_TYPE_SMS)
                            bar.show();
                        break;
                }
                break;
        }
    }

    private void sendMessage(IMessageToDevice message) {
        // The host activity is cast to IMessageSender. A false result means the message was not
        // sent, and only a toast reports it.
        if (! ((IMessageSender)getActivity()).sendMessage(message))
            Toast.makeText(getActivity(), R.string.main_activity_subtitle_not_connected, Toast.LENGTH_SHORT).show();
    }

    //Google maps hide/show toolbar ******************************************************
    @Override
    public void onMapClick(LatLng latLng) {
        // Toggles on the current action-bar state. The tabs and bar are hidden or shown together,
        // and fullScreen records the result for onSaveInstanceState.
        if (( (AppCompatActivity)getActivity()).getSupportActionBar().isShowing()) {
            getActivity().findViewById(R.id.tabs).setVisibility(View.GONE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

            fullScreen = true;
        } else {
            getActivity().findViewById(R.id.tabs).setVisibility(View.VISIBLE);
            ((AppCompatActivity)getActivity()).getSupportActionBar().show();

            fullScreen = false;
        }
    }
}
