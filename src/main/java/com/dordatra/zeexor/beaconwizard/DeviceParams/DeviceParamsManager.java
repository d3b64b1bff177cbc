/*
 * Keeps the IDeviceParams callbacks for device status, settings and history. Each get method
 * stores the callback it is given in its own field and replaces any earlier one. The refresh and
 * send methods have empty bodies, so they neither read nor change the stored state.
 */
package com.dordatra.zeexor.beaconwizard.DeviceParams;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;

public class DeviceParamsManager {
    private ArrayMap<String, ArrayList<String>> mDeviceStates;
    private ArrayMap<String, ArrayList<String>> mDeviceSettings;
    private ArrayMap<String, ArrayList<String>> mDeviceHistory;


    IDeviceParams deviceStatus;
    IDeviceParams deviceSettings;
    IDeviceParams deviceHistory;

    public DeviceParamsManager() {

    }

    public void getListSettings(IDeviceParams iListSettings) {
        deviceSettings = iListSettings;
    }

    public void getListStatus(IDeviceParams iListStatus) {
        deviceStatus = iListStatus;
    }

    public void getHistory(IDeviceParams iHistory, String dateTime) {
        deviceHistory = iHistory;
    }


    public void refreshStatus() {

    }

    public void refreshSettings() {

    }

    public void sendDeviceStatus(String name, String value) {

    }

    public void sendDeviceSetting(String name, String value) {

    }

    public void sendDeviceCommand(String name) {

    }

}
