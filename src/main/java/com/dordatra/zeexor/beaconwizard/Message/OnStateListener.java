/*
 * Callback for a gate state change, with gate type, device id and optional text.
 */
package com.dordatra.zeexor.beaconwizard.Message;

public interface OnStateListener
{
    void onState(int gateType, String deviceId, int state, String toast);
}
