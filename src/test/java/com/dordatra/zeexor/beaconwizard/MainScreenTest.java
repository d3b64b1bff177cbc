/*
 * Robolectric tests that launch MainActivity the way the launcher does and check what it builds on
 * start: the toolbar title, the four tabs in order, a drawer of the visible saved devices with
 * badges, and the Bluetooth checks. Each test prepares stored devices or preferences first,
 * because the activity reads them while it is created. The static "Bluetooth supported" flag of
 * the shadow adapter is shared by every later test, so the second test restores it in a finally
 * block.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 1: MainActivity started as the launcher starts it (toolbar, tabs, drawer of visible devices
 * with pool badges, the drawer opened by the SMS notification) and its Bluetooth checks.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        // Runs before every test, so no gate state set up by an earlier test carries into this
        // one.
        TestSupport.resetGates();
    }

    /**
     * The given extras are copied onto an ACTION_MAIN/CATEGORY_LAUNCHER intent, and setup() drives
     * create, start and resume, so the views and the drawer exist when the activity is returned.
     */
    private static MainActivity start(Intent extras) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * A slider that is visible but shifted off its left edge is counted as closed; only a visible
     * slider whose left edge is at 0 counts as open.
     */
    private static boolean drawerShown(MainActivity activity) {
        View slider = activity.drawerResult.getSlider();
        return slider.getVisibility() == View.VISIBLE && slider.getLeft() == 0;
    }

    @Test
    public void showsTabsAndVisibleDevicesWithBadgesAndOpensDrawerForSms() {
        // Three devices are stored; device 2 is then hidden and device 1 gets two pooled messages,
        // so the drawer is expected to list only One and Three.
        TestSupport.saveDevice("00:00:00:00:00:01", "One", "1", "");
        TestSupport.saveDevice("00:00:00:00:00:02", "Hidden", "2", "");
        TestSupport.saveDevice("00:00:00:00:00:03", "Three", "3", "");
        DeviceManager manager = new DeviceManager(TestSupport.context());
        manager.getDeviceMAC("00:00:00:00:00:01").addMessage(2, "DEBUG,a");
        manager.getDeviceMAC("00:00:00:00:00:01").addMessage(2, "DEBUG,b");
        // The change is written back so that the activity, which loads devices from storage, sees
        // the two messages.
        manager.saveDevice(manager.getDeviceMAC("00:00:00:00:00:01"));
        manager.getDeviceMAC("00:00:00:00:00:02").setDeviceVisible(false);
        manager.saveDevice(manager.getDeviceMAC("00:00:00:00:00:02"));

        MainActivity activity = start(new Intent());
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle().toString());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        int[] titles = {R.string.tab_status, R.string.tab_settings, R.string.tab_map, R.string.tab_debug};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }
        List<String> drawer = new ArrayList<>();
        for (IDrawerItem item : activity.drawerResult.getDrawerItems()) {
            PrimaryDrawerItem device = (PrimaryDrawerItem) item;
            drawer.add(device.getName().getText() + "|" + device.getDescription().getText() + "|" + device.getBadge().getText());
        }
        // Each item reads "name|description|badge": One shows badge 2 for its two pooled messages,
        // Three has an empty badge, and Hidden is absent.
        assertEquals("[One|One description|2, Three|Three description|]", drawer.toString());
        assertFalse(drawerShown(activity));
        // a reply of the hidden device is pooled; it has no drawer item to count it
        activity.onMessage(0, "00:00:00:00:00:02", 2, "DEBUG,c");
        // A fresh DeviceManager reads the stored state, so the pool of device 2 going from 0 to 1
        // shows that the message was saved and not only kept in memory.
        assertEquals(1, new DeviceManager(TestSupport.context()).getDeviceMAC("00:00:00:00:00:02").getMessagePool().size());

        // The "SMS" key is present with an empty value, and that is enough for the drawer to open
        // on start.
        Intent sms = new Intent().putExtra("SMS", "");
        assertTrue(drawerShown(start(sms)));
    }

    @Test
    public void bluetoothOffIsSwitchedOnOrAskedForAndMissingIsToldOf() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With pref_bluetooth_auto not yet set to false, start switches the adapter on itself and
        // starts no request activity.
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = start(new Intent());
        assertTrue(adapter.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(adapter).setEnabled(false);
        // With automatic switching off, the adapter stays off and the activity asks the user
        // through an ACTION_REQUEST_ENABLE result request.
        TestSupport.setPref("pref_bluetooth_auto", false);
        activity = start(new Intent());
        assertFalse(adapter.isEnabled());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // With Bluetooth reported as unsupported, start only shows a toast, which is read back
        // through ShadowToast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            start(new Intent());
            assertEquals(activity.getString(R.string.snackbar_gate_bt_not_support), ShadowToast.getTextOfLatestToast());
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
    }
}
