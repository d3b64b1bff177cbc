/*
 * A fixed request whose whole text is GET_INFO, with no arguments.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public class MessageGetInfo implements IMessageToDevice
{
    private String message = IDeviceMessage.DEVICE_MESSAGE_GET_INFO;

    @Override
    public String getMessage()
    {
        return message;
    }
}
