/*
 * Shows a pick list of Bluetooth devices. onCreate fills it with the bonded devices, then
 * registers mReceiver and starts discovery, and every device from either source goes through
 * addDevice. addDevice keeps mDevices and the adapter rows at the same positions, so a tap can map
 * its row back to a device and finish with RESULT_OK and that device's name and address. onDestroy
 * stops discovery and unregisters the receiver.
 */
package com.dordatra.zeexor.beaconwizard;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices and those that discovery finds. A tap returns the device's
 * name and MAC address to the caller.
 */
public class BluetoothDeviceListActivity extends AppCompatActivity {
    /**
     * Extra keys of the result intent; the caller reads the picked device under these.
     */
    public static final String NEW_DEVICE_NAME = "NEW_DEVICE_NAME";
    public static final String NEW_DEVICE_MAC_ADDRESS = "NEW_DEVICE_MAC_ADDRESS";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mListAdapter;
    /**
     * Parallel to mListAdapter: index i here is row i on screen, which the click handler relies
     * on.
     */
    private ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    // найденные при поиске устройства
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device_list);
        // без выбора устройства - отмена
        setResult(RESULT_CANCELED);

        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.bluetooth_device_list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexing mDevices by row position holds because addDevice appends to both lists
                // together.
                BluetoothDevice device = mDevices.get(position);
                Intent intent = new Intent();
                intent.putExtra(NEW_DEVICE_NAME, device.getName());
                intent.putExtra(NEW_DEVICE_MAC_ADDRESS, device.getAddress());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // No Bluetooth adapter: finish with the RESULT_CANCELED already set, and onDestroy skips
        // unregistering since the receiver was never registered.
        if (mBtAdapter == null) {
            finish();
            return;
        }
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Results arrive later through mReceiver, which appends them below the bonded devices.
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
            unregisterReceiver(mReceiver);
        }
    }

    private void addDevice(BluetoothDevice device) {
        // BluetoothDevice equality is by address, so a bonded device that discovery reports again
        // is listed once.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            mListAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }
}
