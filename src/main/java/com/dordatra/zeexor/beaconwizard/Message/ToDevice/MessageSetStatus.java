/*
 * Builds a control change whose command word is SET_CONTROL, followed by a semicolon and id,value,
 * so id 2 and value 1 give SET_CONTROL;2,1.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public class MessageSetStatus implements IMessageToDevice
{
    private String message;

    public MessageSetStatus(String id, String value)
    {
        message = IDeviceMessage.DEVICE_MESSAGE_SET_CONTROL + ";" +
                id + IDeviceMessage.DEVICE_MESSAGE_SEPARATOR + value;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
