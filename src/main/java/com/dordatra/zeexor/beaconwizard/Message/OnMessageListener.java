/*
 * Callback receiving a device message together with its gate type and device id.
 */
package com.dordatra.zeexor.beaconwizard.Message;

public interface OnMessageListener
{
    void onMessage(int gateType, String deviceId, int type, String message);
}
