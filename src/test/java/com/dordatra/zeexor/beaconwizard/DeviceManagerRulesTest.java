/*
 * Checks DeviceManager's persistence rules by writing through one instance and reading back
 * through a fresh one on the same context, so each assertion sees only what was stored. The cases
 * cover insertion by index and removal, IMEI and phone lookups including misses and null, and a
 * pooled settings message surviving a save.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The device manager's storage rules that jobs 2, 3 and 11 rest on: the list order, the lookups by
 * IMEI and phone number, and the pooled messages, each as a new DeviceManager reads them back.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerRulesTest {
    private static final String A = "00:00:00:00:00:0A";
    private static final String B = "00:00:00:00:00:0B";
    private static final String C = "00:00:00:00:00:0C";

    @Test
    public void orderSurvivesReloadAndRemoval() {
        DeviceManager manager = reload();
        manager.addNewDevice(new Device(A, new ArrayList<String>()), 0);
        manager.addNewDevice(new Device(B, new ArrayList<String>()), 1);
        manager.addNewDevice(new Device(C, new ArrayList<String>()), 0);
        // A goes in at 0, B at 1, and C at 0 pushes both back: A, then A B, then C A B.
        assertEquals(Arrays.asList(C, A, B), reload().getDeviceIdMACList());

        manager.removeDeviceMAC(A);
        assertEquals(Arrays.asList(C, B), reload().getDeviceIdMACList());
    }

    @Test
    public void findsDevicesByImeiAndPhoneNumber() {
        TestSupport.saveDevice(A, "A", "351234567890123", "9161234567");
        TestSupport.saveDevice(B, "B", "351234567890999", "9167654321");
        DeviceManager manager = reload();

        assertEquals(A, String.valueOf(manager.getDeviceIMEI("351234567890123")));
        assertNull(manager.getDeviceIMEI("351234567890000"));
        assertNull(manager.getDeviceIMEI(null));
        assertEquals(B, String.valueOf(manager.getDevicePhoneNumber("9167654321")));
        // The stored number 9161234567 also matches a query with a +7 prefix, so this lookup does
        // not require exact text equality.
        assertEquals(A, String.valueOf(manager.getDevicePhoneNumber("+79161234567")));
        assertNull(manager.getDevicePhoneNumber("+79160000000"));
        assertNull(manager.getDevicePhoneNumber(null));
    }

    @Test
    public void pooledMessageKeepsGateAndPayload() {
        // The payload holds commas and a newline; the pool must keep it whole behind the gate
        // prefix "1,".
        String list = "LIST_SETTINGS,s1,Link,Period,INT,10,1,60,s\ns2,Link,APN,STR,internet,0,20";
        Device device = TestSupport.saveDevice(A, "A", "", "9161234567");
        device.addMessage(1, list);
        // Saved through one fresh manager and read through another, so the pool has to round-trip
        // through storage.
        reload().saveDevice(device);

        assertEquals(Collections.singletonList("1," + list), reload().getDeviceMAC(A).getMessagePool());
    }

    private static DeviceManager reload() {
        return new DeviceManager(TestSupport.context());
    }
}
