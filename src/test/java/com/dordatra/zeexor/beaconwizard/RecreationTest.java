/*
 * Checks that a recreated MainActivity, as after a rotation, keeps the selected device, the gate
 * of the live link, the read flag, the debug log lines and the map track. Firmware version 1.7 is
 * stored for the device before the activity starts. The test connects over TCP and puts one debug
 * reply and one position fix through the link. It then changes the stored gate setting and
 * recreates the activity through the same ActivityController.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatra.zeexor.beaconwizard.Fragments.FragmentDebug;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Job 13: after a rotation the main screen keeps its device, gate and read flag, the debug log
 * and the map track of a device connected over TCP.
 */
@RunWith(RobolectricTestRunner.class)
public class RecreationTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The marker text starts with the device description, so this part shows that the fix has been
     * drawn.
     */
    private static final String FIX = "Beacon description | ";

    /**
     * Joins every log item with a newline, so a check can search the whole log as one string.
     */
    private static String debugLog(MainActivity activity) {
        ListView list = (ListView) TestSupport.tab(activity, FragmentDebug.class).getView().findViewById(R.id.debug_list_in);
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            log.append(list.getItemAtPosition(i)).append('\n');
        }
        return log.toString();
    }

    private static String map(MainActivity activity) {
        Fragment map = TestSupport.tab(activity, FragmentMap.class).getChildFragmentManager().findFragmentByTag("mapFragment");
        return ((TextView) map.getView()).getText().toString();
    }

    @Test
    public void deviceGateFlagLogAndTrackSurviveRecreation() throws Exception {
        try (TestSupport.TcpDevice server = TestSupport.tcpGate()) {
            TestSupport.saveDevice(MAC, "Beacon", "351234567890123", "");
            DeviceManager manager = new DeviceManager(TestSupport.context());
            manager.getDeviceMAC(MAC).setDeviceFWVersion("1.7");
            manager.saveDevice(manager.getDeviceMAC(MAC));
            // The controller is kept because recreate() must act on this same activity and hand
            // back the new instance.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            final MainActivity activity = controller.get();

            TestSupport.selectDevice(activity, MAC);
            assertEquals("GET_INFO", server.next());
            server.send("DEBUG,x");
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return debugLog(activity).contains("<<  DEBUG,x");
                }
            });
            TestSupport.tab(activity, FragmentMap.class).getView().findViewById(R.id.button_map_get_pos_device).performClick();
            assertEquals("GET_POSITION", server.next());
            // Coordinates are scaled by 10^7; 557512345 becomes 55.7512345 on the map, as checked
            // at the end.
            server.send("POSITION,557512345,376212345,12,7");
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return map(activity).contains(FIX);
                }
            });

            // the gate of the live link stays even when the settings name another one meanwhile
            TestSupport.setPref("pref_connect_gate", "0");
            // recreate() destroys this instance and creates a new one, so every check below reads
            // the new activity.
            MainActivity recreated = controller.recreate().get();
            assertEquals(MAC, recreated.mCurrentDevice.toString());
            // Gate 1 is the TCP gate of the live link, and it is kept although pref_connect_gate
            // now holds "0".
            assertEquals(1, recreated.mCurrentServiceGate);
            assertFalse(recreated.mGetParams);
            assertTrue(debugLog(recreated).contains("<<  DEBUG,x"));
            String map = map(recreated);
            // The coordinates come from the fix received before recreation, so the track was
            // carried over and not fetched again.
            assertTrue(map, map.contains(FIX) && map.contains("| 55.7512345, 37.6212345"));
        }
    }
}
