/*
 * Supplies device parameters as a map from string keys to lists of string values.
 */
package com.dordatra.zeexor.beaconwizard.DeviceParams;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;

public interface IDeviceParams {
    ArrayMap<String, ArrayList<String>> getParamsList();
}
