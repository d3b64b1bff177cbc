/*
 * Keeps an in-memory registry of devices keyed by each Device's toString() id and mirrors it in
 * SharedPreferences. The constructor reads the stored id set and each id's saved position from one
 * preferences file, then builds every Device from its own preferences file named by a prefix plus
 * the id. Two lookup maps resolve an IMEI or a phone number to an id. addNewDevice,
 * removeDeviceMAC and saveDevice change the in-memory state first, then rewrite the whole id set
 * and every position, so the order of mDeviceIdList is the display order that survives a restart.
 */
package com.dordatra.zeexor.beaconwizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceManager {
    /**
     * Key of the id set in the FILE_DEVICES_LIST file; the same file also holds one int entry per
     * id giving its list position.
     */
    private static final String DEVICES_ID_LIST = "DEVICES_ID_LIST";
    //-- storage constant
    private static final String FILE_DEVICES_LIST = "DeviceIdList";
    /**
     * Prefix of the per-device preferences file, FILE_DEVICE_DATA + id; deleteDevice rebuilds the
     * same name to find that file on disk.
     */
    private static final String FILE_DEVICE_DATA = "DeviceData_";
    /**
     * Holds every loaded or added device, keyed by device.toString().
     */
    private Map<String, Device> mDevicesMapList = new HashMap<String, Device>();
    /**
     * IMEI to id lookup, filled at load and refreshed by saveDevice.
     */
    private Map<String, String> mDevicesIMEItoMACList = new HashMap<String, String>();
    private Map<String, String> mDevicesPHONEtoMACList = new HashMap<String, String>();
    /**
     * Ordered ids; an index here is the adapter position and the value persisted under each id.
     */
    private ArrayList<String> mDeviceIdList = new ArrayList<>();
    private Context mContext;
    /**
     * Empty default returned by getStringSet when no id set has been stored yet.
     */
    private Set<String> devList = new HashSet<>();

    public DeviceManager(Context context) {
        this.mContext = context;
        // Device data is read only when the stored id set is non-empty.
        if (loadDeviceIdList()) {
            loadDeviceValueList();
        }
    }

    Device getDeviceMAC(String deviceId) {
        return mDevicesMapList.get(deviceId);
    }

    Device getDeviceIMEI(String IMEI) {
        String deviceId = mDevicesIMEItoMACList.get(IMEI);
        return deviceId != null ? mDevicesMapList.get(deviceId) : null;
    }

    /**
     * Tries an exact number match first; failing that, it returns the first device whose stored
     * number is contained in the given one, e.g. a stored "5551234" matches an incoming
     * "+15551234". That scan follows HashMap iteration order, so with several candidates the
     * winner is not fixed.
     */
    public Device getDevicePhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return null;

        String deviceId = mDevicesPHONEtoMACList.get(phoneNumber);
        if (deviceId == null) {
            for (Map.Entry<String, Device> entry : mDevicesMapList.entrySet()) {
                String devicePhone = entry.getValue().getDevicePhoneNumber();
                // Empty stored numbers are skipped because every string contains "", so they would
                // match any incoming number.
                if (devicePhone != null && !devicePhone.isEmpty()) {
                    if (phoneNumber.contains(devicePhone)) {
                        return entry.getValue();
                    }
                }
            }

            return null;
        } else {
            return mDevicesMapList.get(deviceId);
        }
    }

    /**
     * Returns the field itself, so the adapter and activity see additions and removals without
     * reloading.
     */
    ArrayList<String> getDeviceIdMACList() {
        return mDeviceIdList;
    }

    /**
     * position must lie in 0..size, or add throws. The list is updated before saveDevice because
     * saveDevice persists positions from mDeviceIdList.
     */
    void addNewDevice(Device device, int position) {
        mDevicesMapList.put(device.toString(), device);
        mDeviceIdList.add(position, device.toString());
        saveDevice(device);
    }

    void removeDeviceMAC(String deviceId) {
        mDevicesMapList.remove(deviceId);
        // Removes by String value, not index; deleteDevice then renumbers what is left, e.g.
        // removing A from [A,B,C] stores B as 0 and C as 1.
        mDeviceIdList.remove(deviceId);
        deleteDevice(deviceId);
    }

    /**
     * Reloads only the message pools from storage; every id in the list must have a Device in the
     * map.
     */
    void refreshMessagePoolDevices() {
        SharedPreferences sPref;

        //-- loop for restore all devices
        for (int i = 0; i <= mDeviceIdList.size() - 1; i++) {
            //-- load Device data from storage
            sPref = mContext.getSharedPreferences(FILE_DEVICE_DATA + mDeviceIdList.get(i), Context.MODE_PRIVATE);
            //-- get Device
            Device myDevice = mDevicesMapList.get(mDeviceIdList.get(i));
            myDevice.getMessagePool().clear();
            myDevice.getMessagePool().addAll(sPref.getStringSet("DEVICE_MESSAGES_POOL", new HashSet<String>()));
        }
    }

    /**
     * Fills the list in set order first so it has the right size, then writes each id at its
     * stored position. Example: set iterates [B,A] with A→0, B→1; addAll gives [B,A], set(1,B)
     * gives [B,B], set(0,A) gives [A,B]. Stored positions must be distinct and within 0..size-1.
     */
    private boolean loadDeviceIdList() {
        SharedPreferences sPref;
        sPref = mContext.getSharedPreferences(FILE_DEVICES_LIST, Context.MODE_PRIVATE);
        Set<String> deviceList = sPref.getStringSet(DEVICES_ID_LIST, devList);

        int i = 0;
        mDeviceIdList.addAll(deviceList);
        if (deviceList.size() != 0) {
            for (String devId : deviceList) {
                // restore position
                mDeviceIdList.set(sPref.getInt(devId, i), devId);
                i++;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Missing keys fall back to defaults. A device with no stored phone or IMEI gets "", so "" is
     * mapped too, and when several devices have "" the last one loaded wins.
     */
    private void loadDeviceValueList() {
        SharedPreferences sPref;

        //-- loop for restore all devices
        for (int i = 0; i <= mDeviceIdList.size() - 1; i++) {
            //-- load Device data from storage
            sPref = mContext.getSharedPreferences(FILE_DEVICE_DATA + mDeviceIdList.get(i), Context.MODE_PRIVATE);
            //-- create Device
            Device myDevice = new Device(mDeviceIdList.get(i), new ArrayList<String>(sPref.getStringSet("DEVICE_MESSAGES_POOL", new HashSet<String>())));
            myDevice.setDeviceIMEI(sPref.getString("DEVICE_IMEI", ""));
            myDevice.setDevicePhoneNumber(sPref.getString("DEVICE_PHONE_NUM", ""));
            myDevice.setDeviceFWVersion(sPref.getString("DEVICE_FW_VERSION", "0"));
            myDevice.setDeviceName(sPref.getString("DEVICE_NAME", "no Name"));
            myDevice.setDeviceDescription(sPref.getString("DEVICE_DESCRIPTION", "New"));
            myDevice.setDeviceVisible(sPref.getBoolean("DEVICE_VISIBLE", true));

            //-- add to MAP List
            mDevicesMapList.put(myDevice.toString(), myDevice);

            if (myDevice.getDevicePhoneNumber() != null)
                mDevicesPHONEtoMACList.put(myDevice.getDevicePhoneNumber(), myDevice.toString());

            if (myDevice.getDeviceIMEI() != null)
                mDevicesIMEItoMACList.put(myDevice.getDeviceIMEI(), myDevice.toString());
        }
    }

    public void saveDevice(Device device) {

        // Lookup maps are updated before persisting. The entries of a previous number or IMEI are
        // dropped first.
        mDevicesPHONEtoMACList.values().remove(device.toString());
        mDevicesIMEItoMACList.values().remove(device.toString());
        if (device.getDevicePhoneNumber() != null) {
            mDevicesPHONEtoMACList.put(device.getDevicePhoneNumber(), device.toString());
        }

        if (device.getDeviceIMEI() != null) {
            mDevicesIMEItoMACList.put(device.getDeviceIMEI(), device.toString());
        }

        SharedPreferences sPref;
        SharedPreferences.Editor ed;
        int i;

        // Rewrites the full id set and every position on each save, not only this device's entry.
        sPref = mContext.getSharedPreferences(FILE_DEVICES_LIST, Context.MODE_PRIVATE);
        ed = sPref.edit();
        Set<String> deviceList = new HashSet<>(mDeviceIdList);
        ed.putStringSet(DEVICES_ID_LIST, deviceList);

        for (i = 0; i <= mDeviceIdList.size() - 1; i++) {
            ed.putInt(mDeviceIdList.get(i), i);
        }

        // apply() commits to memory now and writes to disk in the background.
        ed.apply();

        //-- save Device data in storage
        ed = mContext.getSharedPreferences(FILE_DEVICE_DATA + device, Context.MODE_PRIVATE).edit();
        // Stored as a set, so duplicate messages and their order are not kept; loading rebuilds
        // the list in set iteration order.
        ed.putStringSet("DEVICE_MESSAGES_POOL", new HashSet<>(device.getMessagePool()));
        ed.putString("DEVICE_IMEI", device.getDeviceIMEI());
        ed.putString("DEVICE_PHONE_NUM", device.getDevicePhoneNumber());
        ed.putString("DEVICE_FW_VERSION", device.getDeviceFWVersion());
        ed.putString("DEVICE_NAME", device.getDeviceName());
        ed.putString("DEVICE_DESCRIPTION", device.getDeviceDescription());
        ed.putBoolean("DEVICE_VISIBLE", device.isDeviceVisible());
        ed.apply();
    }

    /**
     * Must run after the id has left mDeviceIdList, so the saved set and positions no longer
     * include it; remove() drops its position entry.
     */
    private void deleteDevice(String deviceID) {
        SharedPreferences sPref;
        SharedPreferences.Editor ed;
        int i;

        sPref = mContext.getSharedPreferences(FILE_DEVICES_LIST, Context.MODE_PRIVATE);
        ed = sPref.edit();
        Set<String> deviceList = new HashSet<>(mDeviceIdList);
        ed.putStringSet(DEVICES_ID_LIST, deviceList);
        ed.remove(deviceID);

        for (i = 0; i <= mDeviceIdList.size() - 1; i++) {
            ed.putInt(mDeviceIdList.get(i), i);
        }

        ed.apply();

        // Deletes the device's preferences XML directly from the app's shared_prefs directory next
        // to the files directory.
        String filePath = mContext.getFilesDir().getParent() + "/shared_prefs/" + FILE_DEVICE_DATA + deviceID + ".xml";
        File deletePrefFile = new File(filePath);
        if (!deletePrefFile.delete()) {
            Toast.makeText(mContext, "error delete data file", Toast.LENGTH_SHORT).show();
        }

        //-- delete file for settings
        File settingsFile = new File(mContext.getFilesDir(), deviceID + "_SETTINGS");
        if (!settingsFile.delete()) {
            Toast.makeText(mContext, "error delete data file", Toast.LENGTH_SHORT).show();
        }

        //-- delete file for status
        File statusFile = new File(mContext.getFilesDir(), deviceID + "_STATUS");
        if (!statusFile.delete()) {
            Toast.makeText(mContext, "error delete data file", Toast.LENGTH_SHORT).show();
        }

    }

}
