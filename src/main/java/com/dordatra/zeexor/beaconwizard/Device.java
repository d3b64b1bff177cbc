package com.dordatra.zeexor.beaconwizard;

import java.util.ArrayList;

/**
 * One saved device. Its MAC address, returned by toString(), is the key of DeviceManager's maps,
 * of its files and of its drawer item.
 */
public class Device {
    private String mMac;
    private ArrayList<String> mMessagePool;
    private String mName = "";
    private String mDescription = "";
    private String mIMEI = "";
    private String mPhoneNumber = "";
    // "0" - параметры устройства ещё не считывались
    private String mFWVersion = "0";
    private boolean mVisible = true;

    public Device(String mac, ArrayList<String> messagePool) {
        mMac = mac;
        mMessagePool = messagePool;
    }

    public String getDeviceName() {
        return mName;
    }

    public void setDeviceName(String name) {
        mName = name;
    }

    public String getDeviceDescription() {
        return mDescription;
    }

    public void setDeviceDescription(String description) {
        mDescription = description;
    }

    public String getDeviceIMEI() {
        return mIMEI;
    }

    public void setDeviceIMEI(String IMEI) {
        mIMEI = IMEI;
    }

    public String getDevicePhoneNumber() {
        return mPhoneNumber;
    }

    public void setDevicePhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getDeviceFWVersion() {
        return mFWVersion;
    }

    public void setDeviceFWVersion(String version) {
        mFWVersion = version;
    }

    public boolean isDeviceVisible() {
        return mVisible;
    }

    public void setDeviceVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * The live pool of messages received while the device was not selected.
     */
    public ArrayList<String> getMessagePool() {
        return mMessagePool;
    }

    /**
     * Pools a message as "gateType,message"; MainActivity.loadFragmentsData splits it at the first
     * comma when it replays the pool.
     */
    public void addMessage(int gateType, String message) {
        mMessagePool.add(gateType + "," + message);
    }

    @Override
    public String toString() {
        return mMac;
    }
}
