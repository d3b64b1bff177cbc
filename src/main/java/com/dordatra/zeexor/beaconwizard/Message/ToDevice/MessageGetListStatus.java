/*
 * A fixed request whose whole text is GET_LIST_STATUS, with no arguments.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public class MessageGetListStatus implements IMessageToDevice
{
    private String message = IDeviceMessage.DEVICE_MESSAGE_GET_LIST_STATUS;

    @Override
    public String getMessage()
    {
        return message;
    }
}
