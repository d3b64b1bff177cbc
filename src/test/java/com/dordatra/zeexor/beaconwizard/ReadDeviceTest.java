/*
 * Connection tests over a local TCP server, which each test opens in try-with-resources so that it
 * is closed even when an assertion fails. The first test follows the read chain, where each
 * request goes out only after the reply to the one before: GET_INFO, INFO, GET_LIST_SETTINGS,
 * GET_LIST_STATUS. It then drops the link, waits for the app to connect again, and disconnects
 * from the menu. The second test records the state reports from a switch between two stored
 * devices, then starts a gate instance directly. The row helper reads the first row of a tab's
 * list after expanding its first group.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dordatra.zeexor.beaconwizard.Fragments.FragmentSettings;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentStatus;
import com.dordatra.zeexor.beaconwizard.Gates.InternetService;
import com.dordatra.zeexor.beaconwizard.Message.OnStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Jobs 3 and 4 over the TCP gate: a drawer tap connects by IMEI to the server set in the
 * settings; a new firmware version reads the settings and status lists (a known one refreshes their
 * values: SettingsStatusTabsTest); a lost link is taken up again, and the menu disconnects; a
 * switch of device reports no lost link.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadDeviceTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String IMEI = "351234567890123";

    @Test
    public void readsListsOfNewVersionReconnectsAndDisconnects() throws Exception {
        try (final TestSupport.TcpDevice server = TestSupport.tcpGate()) {
            TestSupport.saveDevice(MAC, "Beacon", IMEI, "");
            final MainActivity activity = TestSupport.startMain();

            TestSupport.selectDevice(activity, MAC);
            assertEquals("GET_INFO", server.next());
            // The subtitle shows "connected" as soon as GET_INFO is sent, before any reply.
            assertEquals(activity.getString(R.string.main_activity_subtitle_connected), activity.toolbar.getSubtitle().toString());

            // The INFO reply has two lines: a name and the version 1.7, then a name and the stored
            // IMEI. That version is new to the stored device, so the app goes on to ask for the
            // settings list.
            server.send("INFO,Beacon,1.7\nBeacon," + IMEI);
            assertEquals("GET_LIST_SETTINGS", server.next());
            server.send("LIST_SETTINGS,s1,Связь,Период,INT,10,1,60,с");
            assertEquals("GET_LIST_STATUS", server.next());
            // The status row is expected to show the name field, "Напряжение", then the value
            // field, 12.1 (see 366).
            server.send("LIST_STATUS,t1,Питание,Напряжение,RO,12.1");
            // The wait reads through a fresh DeviceManager, so it ends only once version 1.7 has
            // been saved to storage.
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "1.7".equals(new DeviceManager(activity).getDeviceMAC(MAC).getDeviceFWVersion());
                }
            });
            // Once the settings list has loaded, the hint on the settings tab is hidden.
            assertEquals(View.GONE, TestSupport.tab(activity, FragmentSettings.class).getView().findViewById(R.id.tab_textview_hint).getVisibility());
            assertEquals("Напряжение 12.1", row(TestSupport.tab(activity, FragmentStatus.class)));

            // the server drops the link and takes the next one: the app connects again by IMEI
            final Socket first = server.mSocket;
            server.drop();
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Both checks are needed: a different socket shows that a new connection was
                    // accepted, and state 3 on gate 1 is the connected state, the same code that
                    // is reported as "3 Connected to ..." below.
                    return server.mSocket != first && activity.mConnectManager.getState(1) == 3;
                }
            });
            assertEquals("Beacon", activity.toolbar.getTitle().toString());

            shadowOf(activity).clickMenuItem(R.id.menu_main_disconnect);
            // Disconnecting from the menu sets state 0 at once, with no wait, and empties the
            // subtitle.
            assertEquals(0, activity.mConnectManager.getState(1));
            assertEquals("", activity.toolbar.getSubtitle().toString());
        }
    }

    @Test
    public void switchingDevicesReportsNoLostLinkAndStartDropsTheLink() throws Exception {
        try (final TestSupport.TcpDevice server = TestSupport.tcpGate()) {
            TestSupport.saveDevice(MAC, "Beacon", IMEI, "");
            TestSupport.saveDevice("00:11:22:33:44:56", "Other", "35123456789", "");
            final MainActivity activity = TestSupport.startMain();
            TestSupport.selectDevice(activity, MAC);
            assertEquals("GET_INFO", server.next());

            final List<String> reports = new ArrayList<>();
            // The listener is set after the first connection, so only the reports caused by the
            // switch are recorded.
            activity.mConnectManager.setOnStateListener(new OnStateListener() {
                @Override
                public void onState(int gateType, String deviceId, int state, String toast) {
                    reports.add(state + " " + toast);
                }
            });
            final Socket first = server.mSocket;
            TestSupport.selectDevice(activity, "00:11:22:33:44:56");
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return server.mSocket != first && activity.mConnectManager.getState(1) == 3;
                }
            });
            // The pause and the extra looper pass give any late report time to arrive, so the
            // exact list also proves that no lost-link report followed.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // Two reports are expected: state 2 with no toast, then state 3 with "Connected to"
            // and the other device's IMEI. No report marks the first device's link as lost.
            assertEquals("[2 null, 3 Connected to 35123456789]", reports.toString());

            // The gate instance for the server's address is started directly; afterwards its state
            // is 0, and sending a message on it must not throw.
            InternetService gate = InternetService.getInstance(server.address());
            gate.start();
            assertEquals(0, gate.getState());
            gate.sendMessage("DEBUG,x");
        }
    }

    /** Expands the first group of the tab's list and returns its first row as "name value". */
    private static String row(Fragment tab) {
        RecyclerView list = (RecyclerView) tab.getView().findViewById(R.id.recycler_view_device_settings);
        TestSupport.layout(list);
        list.getChildAt(0).performClick();
        TestSupport.layout(list);
        View row = list.getChildAt(1);
        return ((TextView) row.findViewById(R.id.card_view_device_settings_name_setting)).getText() + " "
                + ((TextView) row.findViewById(R.id.card_view_device_settings_state_setting)).getText();
    }
}
