/*
 * A message received from a device, read as named field values, sharing the protocol constants.
 */
package com.dordatra.zeexor.beaconwizard.Message.FromDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

import java.util.Map;

public interface IMessageFromDevice extends IDeviceMessage
{
    Map<String, String> getFields();
}
