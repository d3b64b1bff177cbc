/*
 * Plays the SMS gate by sending the app SMS_RECEIVED broadcasts built by hand as GSM PDUs, then
 * checks the stored device, the drawer badge, the notifications and the tabs. setUp makes gate 2
 * the active gate and saves one device with a phone number but no IMEI. Each test starts the main
 * screen itself, so texts can arrive before it starts or while it runs. A text from the saved
 * number is pooled on the device with the gate number in front and counted in the badge. When the
 * device is selected, the text is replayed and removed from the pool.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dordatra.zeexor.beaconwizard.Fragments.FragmentDebug;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentSettings;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jobs 11 and 12 on the SMS gate (2): texts from a saved device's number are pooled, notified,
 * counted when the drawer opens and replayed when it is selected; every command opens the
 * messaging app.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsGateTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String PHONE = "9161234567";
    /**
     * One settings line in the list format; it forms one group, so the collapsed settings tab
     * shows one row.
     */
    private static final String LIST = "LIST_SETTINGS,s1,Link,Period,INT,10,1,60,s";

    @Before
    public void setUp() throws Exception {
        // The gate singletons outlive a test, so they are reset before the gate preference
        // changes.
        TestSupport.resetGates();
        TestSupport.setPref("pref_connect_gate", "2");
        // The number is stored without a country code; the senders below add +7 in front of it.
        TestSupport.saveDevice(MAC, "Beacon", "", PHONE);
    }

    @Test
    public void smsFromKnownNumberIsPooledNotifiedAndReplayed() throws Exception {
        NotificationManager notifications =
                (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        // +79160000000 is not the saved device's number: nothing is pooled and no notification is
        // shown.
        receiveSms("+79160000000", LIST);
        assertTrue(pool().isEmpty());
        assertEquals(0, shadowOf(notifications).size());

        receiveSms("+7" + PHONE, LIST);
        // The pooled entry is the gate number 2, a comma and the text as received.
        assertEquals(Collections.singletonList("2," + LIST), pool());
        assertEquals(1, shadowOf(notifications).size());

        MainActivity activity = TestSupport.startMain();
        // The badge counts the pooled texts when the screen starts.
        assertEquals("1", badge(activity));
        TestSupport.selectDevice(activity, MAC);
        // Selecting the device replays the pool; idling runs that work on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, settingsRows(activity));
        assertEquals("", badge(activity));
        assertTrue(pool().isEmpty());
    }

    @Test
    public void smsArrivingWhileMainScreenIsOpenAreCountedWhenDrawerOpensAndReplayed() throws Exception {
        MainActivity activity = TestSupport.startMain();
        receiveSms("+7" + PHONE, "DEBUG,one");
        receiveSms("+7" + PHONE, "DEBUG,two");

        // Robolectric draws no frames, so the drawer opens without its slide animation
        activity.drawerResult.getDrawerLayout().openDrawer(GravityCompat.START, false);
        // Both texts arrived while the screen was open, and opening the drawer shows the count 2.
        assertEquals("2", badge(activity));
        TestSupport.selectDevice(activity, MAC);
        shadowOf(Looper.getMainLooper()).idle();
        ListView log = (ListView) TestSupport.tab(activity, FragmentDebug.class).getView().findViewById(R.id.debug_list_in);
        Set<String> replayed = new HashSet<>();
        for (int i = 0; i < log.getCount(); i++) {
            // Each log line has a prefix that ends in << and two spaces; (?s) lets the dot span
            // line breaks so the whole prefix is removed. A set is compared so the replay order
            // does not matter.
            replayed.add(log.getItemAtPosition(i).toString().replaceAll("(?s).*<<  ", ""));
        }
        assertEquals(new HashSet<>(Arrays.asList("DEBUG,one", "DEBUG,two")), replayed);
    }

    @Test
    public void settingsListFromSmsStaysAfterSwitchingDevices() throws Exception {
        TestSupport.saveDevice("66:77:88:99:AA:BB", "Other", "", "9167654321");
        DeviceManager manager = new DeviceManager(TestSupport.context());
        Device device = manager.getDeviceMAC(MAC);
        // The pool entry is written directly through DeviceManager, in the form a received text
        // leaves.
        device.addMessage(2, LIST);
        manager.saveDevice(device);
        MainActivity activity = TestSupport.startMain();

        TestSupport.selectDevice(activity, MAC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, settingsRows(activity));
        TestSupport.selectDevice(activity, "66:77:88:99:AA:BB");
        shadowOf(Looper.getMainLooper()).idle();
        // The other device has no list, so its tab shows the hint and no rows.
        assertEquals(0, settingsRows(activity));
        TestSupport.selectDevice(activity, MAC);
        shadowOf(Looper.getMainLooper()).idle();
        // Coming back shows the list from the text again, so the list survives the switch.
        assertEquals(1, settingsRows(activity));
    }

    @Test
    public void commandOpensMessagingAppWithNumberAndText() throws Exception {
        MainActivity activity = TestSupport.startMain();
        TestSupport.selectDevice(activity, MAC);
        shadowOf(Looper.getMainLooper()).idle();
        // On the SMS gate, selecting the device marks it connected without any reply.
        assertEquals(activity.getString(R.string.main_activity_subtitle_connected),
                activity.toolbar.getSubtitle().toString());

        activity.mViewPager.setCurrentItem(1);
        shadowOf(activity).clickMenuItem(R.id.menu_fragment_settings_refresh);
        // No socket is used: the command leaves as an intent for the messaging app, carrying the
        // number and the command text.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(PHONE, sms.getStringExtra("address"));
        assertEquals("REFRESH_SETTINGS", sms.getStringExtra("sms_body"));
    }

    /** Delivers an SMS as the radio does: the SMS_RECEIVED broadcast with one PDU. */
    private static void receiveSms(String sender, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu(sender, text)});
        TestSupport.context().sendBroadcast(intent);
        // The receiver runs on the main looper, so idling delivers the broadcast before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GSM (3GPP) SMS-DELIVER PDU: no SMSC (00); first octet 04 (deliver, no more messages); the
     * sender as its digit count, type 91 (international) and BCD digits in swapped nibbles, padded
     * with F; PID 00; DCS 00 (7-bit default alphabet); a timestamp (25-01-17 12:34:56, zone 0) in
     * swapped nibbles; the length in septets; the septets packed low bits first. Of the characters
     * used here only '_' differs from ASCII (0x11 in GSM).
     */
    private static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading '+': +79161234567 gives the 11 digits 79161234567, so the length byte
        // is 11.
        String digits = sender.substring(1);
        out.write(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91}, 0, 4);
        // An odd digit count is padded with F to fill whole octets.
        digits += digits.length() % 2 == 1 ? "F" : "";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written low digit first: 79 becomes 0x97, 16 becomes 0x61 and the last
            // pair, 7F, becomes 0xF7.
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // The last byte is the septet count, one per character, since every character used here
        // takes one septet.
        out.write(new byte[]{0x00, 0x00, 0x52, 0x10, 0x71, 0x21, 0x43, 0x65, 0x00, (byte) text.length()}, 0, 10);
        int bits = 0;
        int septets = 0;
        for (char c : text.toCharArray()) {
            // Each septet is ORed in above the bits that are still pending.
            septets |= (c == '_' ? 0x11 : c) << bits;
            bits += 7;
            // Whole bytes are written low byte first. For DE: D (0x44) waits with 7 bits; E (0x45)
            // shifted by 7 gives 0x22C4 with 14 bits, so 0xC4 is written and 0x22 stays with 6
            // bits.
            for (; bits >= 8; bits -= 8, septets >>>= 8) {
                out.write(septets & 0xFF);
            }
        }
        // A partial last byte is written with its high bits zero.
        if (bits > 0) {
            out.write(septets);
        }
        return out.toByteArray();
    }

    private static List<String> pool() {
        // Reads the device again from storage, so the result shows what the app saved.
        return new DeviceManager(TestSupport.context()).getDeviceMAC(MAC).getMessagePool();
    }

    private static String badge(MainActivity activity) {
        // The badge of the device's drawer item; it is blank when nothing is pooled.
        return ((PrimaryDrawerItem) activity.drawerResult.getDrawerItem(MAC)).getBadge().getText().toString();
    }

    /** Rows of the settings tab (its groups, collapsed); 0 shows the hint instead. */
    private static int settingsRows(MainActivity activity) {
        View view = TestSupport.tab(activity, FragmentSettings.class).getView();
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_view_device_settings);
        int rows = list.getAdapter().getItemCount();
        // Checks that the hint shows exactly when the list is empty.
        assertEquals(rows == 0, view.findViewById(R.id.tab_textview_hint).getVisibility() == View.VISIBLE);
        return rows;
    }
}
