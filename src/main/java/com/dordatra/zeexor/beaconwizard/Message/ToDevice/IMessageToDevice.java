/*
 * A request to a device; getMessage returns its complete text.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public interface IMessageToDevice extends IDeviceMessage
{
    String getMessage();
}
