/*
 * Builds a setting change as SET_SETTING, a semicolon, then the id and value joined by a comma, so
 * id 5 and value 10 give SET_SETTING;5,10.
 */
package com.dordatra.zeexor.beaconwizard.Message.ToDevice;

import com.dordatra.zeexor.beaconwizard.Message.IDeviceMessage;

public class MessageSetSetting implements IMessageToDevice
{
    private String message;

    public MessageSetSetting(String id, String value)
    {
        message = IDeviceMessage.DEVICE_MESSAGE_SET_SETTING + ";" +
                id + IDeviceMessage.DEVICE_MESSAGE_SEPARATOR + value;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
