/*
 * Builds a debug request as DEBUG, a comma, then the given text appended as is, so "abc" gives
 * DEBUG,abc.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public class MessageDebug implements IMessageToDevice
{
    private String message;

    public MessageDebug(String msg)
    {
        message = IDeviceMessage.DEVICE_MESSAGE_DEBUG + IDeviceMessage.DEVICE_MESSAGE_SEPARATOR + msg;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
