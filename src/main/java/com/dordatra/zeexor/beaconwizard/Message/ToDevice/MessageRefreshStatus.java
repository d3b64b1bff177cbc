/*
 * A fixed request whose whole text is REFRESH_STATUS, with no arguments.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public class MessageRefreshStatus implements IMessageToDevice
{
    private String message = IDeviceMessage.DEVICE_MESSAGE_REFRESH_STATUS;

    @Override
    public String getMessage()
    {
        return message;
    }
}
