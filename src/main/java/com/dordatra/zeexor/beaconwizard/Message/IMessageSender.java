/*
 * Takes a built device message for sending and returns a boolean result.
 */
package com.dordatra.zeexor.beaconwizard.Message;

import com.dordatra.zeexor.beaconwizard.Message.ToDevice.IMessageToDevice;

public  interface IMessageSender {
    boolean sendMessage(IMessageToDevice messageToDevice);
}
