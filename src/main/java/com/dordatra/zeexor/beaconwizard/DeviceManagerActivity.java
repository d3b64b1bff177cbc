/*
 * Screen that lists stored devices through a RecyclerView. It builds a DeviceManager and hands it
 * to the adapter, which reads the manager's live id list. The floating button opens
 * BluetoothDeviceListActivity for a result; a returned name and MAC become a new Device inserted
 * at the top unless that MAC is already listed. It also applies orientation and keep-screen-on
 * settings from the default preferences.
 */
package com.dordatra.zeexor.beaconwizard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class DeviceManagerActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private FloatingActionButton mFab;
    private DeviceManager mDeviceManager;

    /*
     *  Used a constants with Device Scan Activity
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set back navigation on toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        mFab = (FloatingActionButton) findViewById(R.id.fab_add_device);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent serverIntent = new Intent(DeviceManagerActivity.this, BluetoothDeviceListActivity.class);
                // The result arrives in onActivityResult under REQUEST_CONNECT_DEVICE.
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_device_manager);
        mRecyclerView.setHasFixedSize(true);

        if (mLayoutManager == null)
            mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);

        // The manager keeps this context for preference and file access and for its Toast
        // messages.
        mDeviceManager = new DeviceManager(getApplicationContext());

        if (mAdapter == null)
            mAdapter = new DeviceManagerRecyclerViewAdapter(this, mDeviceManager);

        mRecyclerView.setAdapter(mAdapter);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean("pref_screen_rotate", false)) {
            // Any stored value containing "0" gives portrait, including the default "0"; any other
            // value gives landscape.
            if (pref.getString("pref_screen_orientation", "0").contains("0")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        } else {
            // With the rotation setting off, orientation follows the sensor.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        if (pref.getBoolean("pref_screen_on_off", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the device-pick request is handled; other request codes and non-OK results add
        // nothing.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                // When BluetoothDeviceListActivity returns with a device to add
                if (resultCode == Activity.RESULT_OK) {
                    addDevice(data);
                }
                break;
        }
    }

    /**
     * The result Intent must carry extras with both the name and the MAC.
     */
    private void addDevice(Intent data) {
        String name = data.getExtras().getString(BluetoothDeviceListActivity.NEW_DEVICE_NAME);
        String mac = data.getExtras().getString(BluetoothDeviceListActivity.NEW_DEVICE_MAC_ADDRESS);

        // Duplicates are detected by MAC against the stored ids, and the user is told via a
        // Snackbar instead.
        if (mDeviceManager.getDeviceIdMACList().contains(mac)) {
            Snackbar.make(mFab, getString(R.string.snackbar_device_manager_found_a_match), Snackbar.LENGTH_LONG).show();
        } else {
            //-- add device to list
            Device newDevice = new Device(mac, new ArrayList<String>());
            newDevice.setDeviceName(name);
            newDevice.setDeviceDescription(getString(R.string.list_device_manager_new));
            newDevice.setDeviceVisible(true);
            // Index 0 puts the new device first and shifts the rest down; saveDevice then rewrites
            // every stored position.
            mDeviceManager.addNewDevice(newDevice, 0);
            // The adapter reads the live list, so a full refresh is enough to show the new card.
            mAdapter.notifyDataSetChanged();
        }
    }
}
