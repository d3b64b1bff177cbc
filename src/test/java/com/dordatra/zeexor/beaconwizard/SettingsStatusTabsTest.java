/*
 * Drives the settings and status tabs against a local TCP server that plays the device. setUp
 * writes the stored settings and status lists to files named after the MAC, starts the main screen
 * and answers the app's GET_INFO, REFRESH_SETTINGS and REFRESH_STATUS requests in that order, so
 * each test starts with fresh values merged into those lists. The tests then tap rows of the
 * expandable list, fill in the dialogs the taps open and check each write the app makes through
 * the server's queue. The writes must be taken in order, because every next() returns the oldest
 * one.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentSettings;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentStatus;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Jobs 5 and 6 over the TCP gate: the settings and status tabs show a read device's rows in
 * groups that expand, refresh from the menu, and send a tapped row's edit as SET_SETTING or
 * SET_CONTROL.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStatusTabsTest {
    private static final String MAC = "00:11:22:33:44:66";
    private static final String IMEI = "351234567890124";

    /**
     * Shared by the tests and helpers: next() returns the app's writes in the order they were
     * made, and send() answers on the link the app opened last.
     */
    private TestSupport.TcpDevice mServer;
    private MainActivity mActivity;

    /** A known device (same firmware) is selected: its values are refreshed into the stored lists. */
    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.tcpGate();
        Device device = TestSupport.saveDevice(MAC, "Beacon", IMEI, "");
        device.setDeviceFWVersion("2.0");
        new DeviceManager(TestSupport.context()).saveDevice(device);
        // Each line is id, group, name and type, then the value and, for INT, the minimum, maximum
        // and unit; a SWITCH line lists its choices after the value. The lines make two groups:
        // Net with five rows and Time with three.
        write(MAC + FragmentSettings.SETTINGS, "s1,Net,Period,INT,10,5,100,s\ns2,Net,APN,STR,internet,0,20\n"
                + "s3,Net,Reboot,CMD,RESET\ns4,Net,Led,BIN,1\ns5,Net,Mode,SWITCH,0,Off,Eco,Full\n"
                + "s6,Time,Date,DATE,01/02/2020\ns7,Time,Clock,TIME,9:5\ns8,Time,Serial,RO,A1");
        // The status lines use the same layout; the FLOAT row t4 allows 0.5 to 10.5, which the
        // clamp in statusControlsSendSetControl relies on.
        write(MAC + FragmentStatus.STATUS, "t1,Power,Voltage,RO,0\nt2,Power,Relay,BIN,0\nt3,Power,Limit,INT,0,0,100,V\n"
                + "t4,Power,Heat,FLOAT,0,0.5,10.5,C");
        mActivity = TestSupport.startMain();

        TestSupport.selectDevice(mActivity, MAC);
        // The app's request is read before any reply because send() writes to the socket that the
        // app opened.
        assertEquals("GET_INFO", mServer.next());
        mServer.send("INFO,Beacon,2.0\nBeacon," + IMEI);
        assertEquals("REFRESH_SETTINGS", mServer.next());
        // Only s1 and s5 get new values: s1 becomes 20 and s5 becomes 1, which the rows later show
        // as 20 s and Eco.
        mServer.send("SETTINGS,s1,20\ns5,1");
        assertEquals("REFRESH_STATUS", mServer.next());
        // t4 gets no value here; these values may not show at once, so
        // statusControlsSendSetControl waits for t1's 12.4.
        mServer.send("STATUS,t1,12.4\nt2,1\nt3,50");
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    @Test
    public void settingsGroupsExpandAndMenuRefreshes() throws Exception {
        // Page 1 is the settings tab, so the menu item clicked below belongs to that tab.
        mActivity.mViewPager.setCurrentItem(1);
        final RecyclerView list = list(FragmentSettings.class);
        // Collapsed, the list holds only the Net and Time group rows.
        assertEquals(2, TestSupport.layout(list).getChildCount());
        assertEquals("Net", text(list, 0, R.id.card_view_device_settings_groupName));

        list.getChildAt(0).performClick();
        // Expanding Net adds its five rows: 1 + 5 + 1 = 7.
        assertEquals(7, TestSupport.layout(list).getChildCount());
        assertEquals("20 s", text(list, 1, R.id.card_view_device_settings_state_setting));
        // Row 5 is s5: value 1 picks the second choice of Off, Eco, Full.
        assertEquals("Eco", text(list, 5, R.id.card_view_device_settings_state_setting));
        list.getChildAt(0).performClick();
        assertEquals(2, TestSupport.layout(list).getChildCount());

        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_settings_refresh);
        assertEquals("REFRESH_SETTINGS", mServer.next());
        // a blank line in the reply is skipped
        mServer.send("SETTINGS,s1,30\n\ns5,2");
        // Net was collapsed above, so this tap expands it again; the reply is read on another
        // thread, so the wait idles the main looper until row 1 shows the new 30.
        list.getChildAt(0).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "30 s".equals(text(TestSupport.layout(list), 1, R.id.card_view_device_settings_state_setting));
            }
        });
    }

    @Test
    public void intSettingIsClampedToItsRange() throws Exception {
        RecyclerView list = list(FragmentSettings.class);
        TestSupport.layout(list).getChildAt(0).performClick();
        // s1 allows 5 to 100: 150 is sent as 100 and 2 is sent as 5.
        assertEquals("SET_SETTING;s1,100", editInput(list, 1, "150"));
        assertEquals("SET_SETTING;s1,5", editInput(list, 1, "2"));
        // a decimal is no INT: only the toast
        edit(list, 1, "7.5");
        assertEquals("Неверный формат числа!", ShadowToast.getTextOfLatestToast());
        // The write after the decimal is this one, which shows that 7.5 sent nothing.
        assertEquals("SET_SETTING;s1,42", editInput(list, 1, "42"));
    }

    @Test
    public void otherSettingTypesSendTheirEdits() throws Exception {
        RecyclerView list = list(FragmentSettings.class);
        TestSupport.layout(list).getChildAt(0).performClick();
        // Row 2 is the STR row s2, which is sent as typed.
        assertEquals("SET_SETTING;s2,apn.test", editInput(list, 2, "apn.test"));

        TestSupport.layout(list).getChildAt(3).performClick();
        // The CMD row s3 sends its stored text at once, with no dialog, and shows an empty state.
        assertEquals("SET_SETTING;s3,RESET", mServer.next());
        assertEquals("", text(TestSupport.layout(list), 3, R.id.card_view_device_settings_state_setting));

        TestSupport.layout(list).getChildAt(4).performClick();
        // The BIN row s4 holds 1, so a tap sends the other value, 0.
        assertEquals("SET_SETTING;s4,0", mServer.next());

        TestSupport.layout(list).getChildAt(5).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 2 is Full; the index, not the label, is sent.
        dialog.setSelectedIndex(2);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("SET_SETTING;s5,2", mServer.next());

        // Row 6 is the Time group header; expanding it puts Date and Clock at rows 7 and 8.
        TestSupport.layout(list).getChildAt(6).performClick();
        DatePickerDialog date = (DatePickerDialog) picker(list, 7);
        date.notifyOnDateListener();
        // picker() looks both pickers up by one tag, so the date picker is closed before the time
        // picker is looked up.
        date.dismiss();
        // The stored 01/02/2020 goes out without leading zeros, while the time 9:5 below goes out
        // padded as 09:05.
        assertEquals("SET_SETTING;s6,1/2/2020", mServer.next());
        ((TimePickerDialog) picker(list, 8)).notifyOnDateListener();
        assertEquals("SET_SETTING;s7,09:05", mServer.next());
    }

    @Test
    public void readOnlyRowOnARecycledCardSendsNothing() throws Exception {
        RecyclerView list = list(FragmentSettings.class);
        // Expanding and collapsing Net binds cards to its editable rows; expanding Time then puts
        // Serial at row 4 on one of those cards.
        TestSupport.layout(list).getChildAt(0).performClick();
        TestSupport.layout(list).getChildAt(0).performClick();
        TestSupport.layout(list).getChildAt(1).performClick();
        assertEquals("A1", text(TestSupport.layout(list), 4, R.id.card_view_device_settings_state_setting));
        // The read-only row must not keep the click action of the row that the card showed before.
        list.getChildAt(4).performClick();
        Thread.sleep(200);
        // setUp took every earlier write with next(), so any item here would come from this tap;
        // the sleep gives such a write time to arrive.
        assertTrue(mServer.mReceived.isEmpty());
    }

    @Test
    public void firstLinesWithoutAGroupNameFormAGroup() throws Exception {
        write(MAC + FragmentStatus.STATUS, "t1,,Voltage,RO,0");
        write(MAC + FragmentSettings.SETTINGS, "s1,,Serial,RO,A1");
        // Reloading from the files replaces the lists built in setUp; lines with an empty group
        // field still make one group row each list.
        TestSupport.tab(mActivity, FragmentStatus.class).loadListStatus(MAC);
        TestSupport.tab(mActivity, FragmentSettings.class).loadListSettings(MAC);
        assertEquals(1, TestSupport.layout(list(FragmentStatus.class)).getChildCount());
        assertEquals(1, TestSupport.layout(list(FragmentSettings.class)).getChildCount());
    }

    @Test
    public void statusControlsSendSetControl() throws Exception {
        final RecyclerView list = list(FragmentStatus.class);
        // Opens the Power group; t1's 12.4 from setUp's reply may be applied later, hence the
        // wait.
        TestSupport.layout(list).getChildAt(0).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "12.4".equals(text(TestSupport.layout(list), 1, R.id.card_view_device_settings_state_setting));
            }
        });
        list.getChildAt(2).performClick();
        // Relay got 1 from the reply, so the tap sends 0 as SET_CONTROL.
        assertEquals("SET_CONTROL;t2,0", mServer.next());
        assertEquals("SET_CONTROL;t3,70", editInput(list, 3, "70"));
        // 7.5 is rejected for the INT row t3, as the next write is t4's.
        edit(list, 3, "7.5");
        // t4 is FLOAT with a maximum of 10.5, so 150.5 is clamped to it.
        assertEquals("SET_CONTROL;t4,10.5", editInput(list, 4, "150.5"));

        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_status_refresh);
        assertEquals("REFRESH_STATUS", mServer.next());
    }

    private RecyclerView list(Class<? extends Fragment> type) {
        // Both tabs use the same list id, so the fragment type picks which list is returned.
        return (RecyclerView) TestSupport.tab(mActivity, type).getView().findViewById(R.id.recycler_view_device_settings);
    }

    private static String text(RecyclerView list, int row, int id) {
        // Reads a bound row, so the list must have been laid out first.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps the row, types the text in its input dialog and saves it; returns what was sent. */
    private String editInput(RecyclerView list, int row, String input) throws Exception {
        edit(list, row, input);
        return mServer.next();
    }

    /** Taps the row, types the text in its input dialog and saves it. */
    private static void edit(RecyclerView list, int row, String input) {
        // layout binds every row before the tap; the dialog is the latest one shown.
        TestSupport.layout(list).getChildAt(row).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(input);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Taps the row and returns the picker it shows. */
    private Object picker(RecyclerView list, int row) {
        TestSupport.layout(list).getChildAt(row).performClick();
        // The picker is added as a fragment; running pending transactions lets findFragmentByTag
        // see it.
        mActivity.getFragmentManager().executePendingTransactions();
        return mActivity.getFragmentManager().findFragmentByTag("Datepickerdialog");
    }

    private static void write(String name, String text) throws Exception {
        // MODE_PRIVATE replaces the file's contents, so a test can overwrite the lists that setUp
        // wrote.
        try (OutputStream out = TestSupport.context().openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
