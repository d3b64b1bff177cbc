/*
 * Drives DeviceManagerActivity and BluetoothDeviceListActivity under Robolectric, checking results
 * both on screen and through a fresh DeviceManager. The card helper idles the main looper so the
 * RecyclerView binds, then returns a row's view. The menu helper taps the first card, finds the
 * popup's ListView in the newest window, clicks the item with the given id and returns the dialog
 * that item opened. Tests seed devices through TestSupport and read them back to confirm adds,
 * edits, resets and deletes.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Job 2: the device manager lists the saved devices, adds one picked from the Bluetooth list
 * (paired and discovered devices) once only, and edits, resets and deletes a device from its card.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private static final String MAC = "00:11:22:33:44:55";

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGates();
    }

    private static View card(DeviceManagerActivity activity, int position) {
        // Idle first so pending layout and adapter work runs; before that, the holder lookup can
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view_device_manager);
        // The lookup only finds rows that are laid out, so the position must be on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView name(DeviceManagerActivity activity, int position) {
        return (TextView) card(activity, position).findViewById(R.id.card_view_device_manager_device_name);
    }

    /**
     * Depth-first search for the first ListView under a view, or null when there is none.
     */
    private static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // For a view that is not a group, the loop condition fails at once and the search falls
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Taps the first card, picks the item of the popup menu it shows and confirms its dialog. */
    private static MaterialDialog menu(DeviceManagerActivity activity, int itemId, boolean confirm) {
        card(activity, 0).performClick();
        // Popup menus are separate windows, and the last window in this list is the one the card
        // click just opened.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView items = list(windows.get(windows.size() - 1));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by menu id rather than by position, so reordering the menu does
            // not break the helper.
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
        // The cast assumes the clicked item opened a MaterialDialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        if (confirm) {
            // Confirming is optional so the edit case can fill the form first and press the
            // positive button itself.
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
        return dialog;
    }

    @Test
    public void listsDevicesAndAddsPickedDeviceOnce() {
        // Two devices: the second is hidden below, and it must still be listed, only with a grey
        // name.
        TestSupport.saveDevice("00:00:00:00:00:01", "Shown", "1", "");
        TestSupport.saveDevice("00:00:00:00:00:02", "Hidden", "2", "");
        DeviceManager saved = new DeviceManager(TestSupport.context());
        // Visibility is changed on a loaded copy and saved back, so the activity reads it from
        // storage.
        saved.getDeviceMAC("00:00:00:00:00:02").setDeviceVisible(false);
        saved.saveDevice(saved.getDeviceMAC("00:00:00:00:00:02"));

        MainActivity main = TestSupport.startMain();
        // The device manager is reached through the main menu, and the started intent is replayed
        // to build it.
        shadowOf(main).clickMenuItem(R.id.menu_main_device_manager);
        DeviceManagerActivity activity = Robolectric.buildActivity(DeviceManagerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Shown", name(activity, 0).getText().toString());
        // Visible devices show the name in primary_dark and hidden ones in darker_gray.
        assertEquals(activity.getResources().getColor(R.color.primary_dark), name(activity, 0).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(android.R.color.darker_gray), name(activity, 1).getCurrentTextColor());

        activity.findViewById(R.id.fab_add_device).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
        // A cancelled pick must add nothing; the count of 3 below (two seeded plus one picked)
        // confirms it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        Intent picked = new Intent().putExtra(BluetoothDeviceListActivity.NEW_DEVICE_NAME, "Picked")
                .putExtra(BluetoothDeviceListActivity.NEW_DEVICE_MAC_ADDRESS, MAC);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        DeviceManager manager = new DeviceManager(TestSupport.context());
        assertEquals(3, manager.getDeviceIdMACList().size());
        // The picked device goes in at index 0, ahead of the seeded ones.
        assertEquals(MAC, manager.getDeviceIdMACList().get(0));
        assertEquals("Picked", manager.getDeviceMAC(MAC).getDeviceName());

        // The same MAC a second time: the activity shows the found-a-match snackbar, and the count
        // stays 3.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Idle so the snackbar is on screen before its text view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.snackbar_device_manager_found_a_match),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(3, new DeviceManager(TestSupport.context()).getDeviceIdMACList().size());
    }

    @Test
    public void pickerListsPairedAndFoundDevicesAndReturnsTheTappedOne() {
        // One bonded device, which the adapter reports at creation, and one found device delivered
        // later by broadcast.
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0A");
        shadowOf(paired).setName("Paired");
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("00:00:00:00:00:0B");
        shadowOf(found).setName("Found");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));

        BluetoothDeviceListActivity picker = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        // Sent after setup, once the picker's receiver is registered; idling the looper delivers
        // it.
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) picker.findViewById(R.id.bluetooth_device_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Paired\n00:00:00:00:00:0A", list.getAdapter().getItem(0));
        assertEquals("Found\n00:00:00:00:00:0B", list.getAdapter().getItem(1));
        // Row 1 is the found device, because bonded devices are added before discovery results.
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Found 00:00:00:00:00:0B", result.getStringExtra(BluetoothDeviceListActivity.NEW_DEVICE_NAME) + " "
                + result.getStringExtra(BluetoothDeviceListActivity.NEW_DEVICE_MAC_ADDRESS));

        picker = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        // Going back without a pick leaves the RESULT_CANCELED set in onCreate, with no result
        // intent.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertNull(shadowOf(picker).getResultIntent());
    }

    @Test
    public void cardMenuEditsResetsAndDeletesWithFiles() throws Exception {
        TestSupport.saveDevice(MAC, "Beacon", "111", "+7000");
        DeviceManager saved = new DeviceManager(TestSupport.context());
        saved.getDeviceMAC(MAC).setDeviceFWVersion("1.7");
        saved.saveDevice(saved.getDeviceMAC(MAC));
        File dir = TestSupport.context().getFilesDir();
        // Files tied to the device by its MAC: its preference file and the _SETTINGS and _STATUS
        // files, all of which the delete must remove.
        final File[] files = {new File(dir.getParent(), "shared_prefs/DeviceData_" + MAC + ".xml"),
            new File(dir, MAC + "_SETTINGS"), new File(dir, MAC + "_STATUS")};
        assertTrue(files[1].createNewFile() && files[2].createNewFile());
        // Preferences are written asynchronously, so wait until the XML file exists.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return files[0].exists();
            }
        });
        DeviceManagerActivity activity = Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();

        MaterialDialog edit = menu(activity, R.id.popup_menu_device_manager_settings, false);
        View form = edit.getCustomView();
        EditText description = (EditText) form.findViewById(R.id.card_view_device_manager_device_description);
        EditText phone = (EditText) form.findViewById(R.id.card_view_device_manager_device_phone_number);
        EditText imei = (EditText) form.findViewById(R.id.card_view_device_manager_device_IMEI_number);
        SwitchCompat visible = (SwitchCompat) form.findViewById(R.id.switch_visible);
        // The four form fields are joined with | to check all the prefilled values in one
        // assertion.
        assertEquals("Beacon description|+7000|111|true", description.getText() + "|" + phone.getText() + "|" + imei.getText() + "|" + visible.isChecked());
        description.setText("Truck");
        phone.setText("+7999");
        imei.setText("222");
        visible.setChecked(false);
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        DeviceManager manager = new DeviceManager(TestSupport.context());
        // The device is looked up by its new phone number and its new IMEI, which proves both
        // edits were stored.
        Device device = manager.getDevicePhoneNumber("+7999");
        assertEquals(MAC, device.toString());
        assertEquals(device, manager.getDeviceIMEI("222"));
        assertEquals("Truck", device.getDeviceDescription());
        assertFalse(device.isDeviceVisible());

        // The refresh item, once confirmed, sets the firmware version back to "0".
        menu(activity, R.id.popup_menu_device_manager_refresh_pref, true);
        assertEquals("0", new DeviceManager(TestSupport.context()).getDeviceMAC(MAC).getDeviceFWVersion());

        QueuedWork.waitToFinish(); // the saves above are written out, as they are long before a real tap
        // Delete must remove the device from storage and from the adapter, and remove its three
        // files.
        menu(activity, R.id.popup_menu_device_manager_delete, true);
        assertFalse(new DeviceManager(TestSupport.context()).getDeviceIdMACList().contains(MAC));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view_device_manager)).getAdapter().getItemCount());
        // Each file's name is the failure message, so a failure names the file left behind.
        for (File file : files) {
            assertFalse(file.getName(), file.exists());
        }
    }
}
