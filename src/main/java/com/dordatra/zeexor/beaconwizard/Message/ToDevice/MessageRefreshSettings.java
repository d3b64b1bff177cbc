/*
 * A fixed request whose whole text is REFRESH_SETTINGS, with no arguments.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public class MessageRefreshSettings implements IMessageToDevice
{
    private String message = IDeviceMessage.DEVICE_MESSAGE_REFRESH_SETTINGS;

    @Override
    public String getMessage()
    {
        return message;
    }
}
