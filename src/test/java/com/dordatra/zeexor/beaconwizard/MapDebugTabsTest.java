/*
 * Tests of the map tab (pager index 2) and the debug tab (index 3) against a local TCP server from
 * TestSupport.tcpGate. setUp opens the server, stores one device and starts MainActivity, and
 * tearDown closes the server, so each test gets its own link. Tests that need a link call connect
 * first, which takes the GET_INFO request off the server; after that, each mServer.next() returns
 * the line a tab action sent. Replies from the server arrive on another thread, so the assertions
 * that depend on them wait with TestSupport.idleUntil.
 */
package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatra.zeexor.beaconwizard.Fragments.FragmentDebug;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

/**
 * Jobs 7 and 8 over the TCP gate: the map tab asks for the device's position and draws it, and
 * the debug tab logs the traffic, sends typed text and shares the log.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDebugTabsTest {
    private static final String MAC = "00:11:22:33:44:77";
    private static final String IMEI = "351234567890125";
    /**
     * Every debug log line starts with a timestamp line: a four-digit year, then two-digit month,
     * day, hour, minute and second, ended by a newline.
     */
    private static final String TIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n";

    private TestSupport.TcpDevice mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.tcpGate();
        TestSupport.saveDevice(MAC, "Beacon", IMEI, "");
        mActivity = TestSupport.startMain();
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    @Test
    public void mapAsksPositionDrawsTrackAndOpensMapsApp() throws Exception {
        connect();
        // Index 2 is the map tab in the tab order checked in MainScreenTest.
        mActivity.mViewPager.setCurrentItem(2);
        View tab = TestSupport.tab(mActivity, FragmentMap.class).getView();
        tab.findViewById(R.id.button_map_get_pos_device).performClick();
        assertEquals("GET_POSITION", mServer.next());
        // The position fields are scaled by 10^7: 557512345 becomes 55.7512345 and 376212345
        // becomes 37.6212345. The text at 178 shows that 12 is read as the speed and 7 as the
        // satellite count.
        mServer.send("POSITION,557512345,376212345,12,7");
        final TextView map = map();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getText().toString().contains("Track: 1 points");
            }
        });
        String text = map.getText().toString();
        assertTrue(text, text.contains("\nMarker: Beacon description | "));
        assertTrue(text, text.contains("  Спутников: 7, Скорость: 12 | 55.7512345, 37.6212345\n"));

        tab.findViewById(R.id.button_map_pos_google_maps).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        // The geo URI rounds to six decimals, so 55.7512345 becomes 55.751235. It uses zoom 13 and
        // labels the point with the device description in brackets.
        assertEquals("geo:55.751235,37.621235?z=13&q=55.751235,37.621235 (Beacon description)", intent.getDataString());

        // A second full fix adds to the track instead of replacing the marker, so the point count
        // rises to 2.
        mServer.send("POSITION,557600000,376300000,0,5");
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map.getText().toString().contains("Track: 2 points");
            }
        });
        // a fix without its four fields is skipped
        TestSupport.tab(mActivity, FragmentMap.class).onMessage(1, "Beacon description", 2, "POSITION,557700000,376400000");
        assertTrue(map.getText().toString().contains("Track: 2 points"));
    }

    @Test
    public void mapMenuSetsTypeAndTapTogglesFullScreen() {
        // No connect here: changing the map type and the full-screen toggle do not need a device.
        mActivity.mViewPager.setCurrentItem(2);
        TextView map = map();
        int[] items = {R.id.menu_fragment_map_satellite, R.id.menu_fragment_map_hybrid, R.id.menu_fragment_map_standard};
        String[] types = {"SATELLITE", "HYBRID", "NORMAL"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(mActivity).clickMenuItem(items[i]);
            assertTrue(map.getText().toString().startsWith("Map type: " + types[i] + "\n"));
        }

        // Each tap toggles full screen: the first hides the tabs and the action bar, and the
        // second shows both again.
        map.performClick();
        assertEquals(View.GONE, mActivity.findViewById(R.id.tabs).getVisibility());
        assertFalse(mActivity.getSupportActionBar().isShowing());
        map.performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tabs).getVisibility());
        assertTrue(mActivity.getSupportActionBar().isShowing());
    }

    @Test
    public void debugLogsTrafficSendsTypedTextAndShares() throws Exception {
        connect();
        mActivity.mViewPager.setCurrentItem(3);
        View tab = TestSupport.tab(mActivity, FragmentDebug.class).getView();
        final ListView log = (ListView) tab.findViewById(R.id.debug_list_in);
        EditText out = (EditText) tab.findViewById(R.id.debug_edit_text_out);
        View send = tab.findViewById(R.id.debug_button_send);

        // Pressing send with an empty field sends nothing; otherwise the next line on the server
        // would not be the typed text.
        send.performClick();
        out.setText("пинг");
        send.performClick();
        // Typed text goes out with a "DEBUG," prefix, and the field is cleared only after it is
        // sent.
        assertEquals("DEBUG,пинг", mServer.next());
        assertEquals("", out.getText().toString());
        // two replies, read apart, before the main looper runs: each keeps its own bytes
        mServer.send("DEBUG,one");
        Thread.sleep(150);
        mServer.send("DEBUG,two");
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four lines are expected: the GET_INFO from connect and the typed text going out
                // (">>"), then the two replies coming in ("<<"). Each line is tagged INTERNET, the
                // name of the gate used.
                return log.getCount() == 4;
            }
        });
        assertLine(log, 0, "INTERNET >>  GET_INFO");
        assertLine(log, 1, "INTERNET >>  DEBUG,пинг");
        assertLine(log, 2, "INTERNET <<  DEBUG,one");
        assertLine(log, 3, "INTERNET <<  DEBUG,two");

        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_debug_share);
        // The share intent is not started at once, so the test waits until an activity start is
        // queued.
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        Intent shared = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text is every log line in order, each followed by a blank line.
        assertEquals(line(log, 0) + "\n\n" + line(log, 1) + "\n\n" + line(log, 2) + "\n\n" + line(log, 3) + "\n\n", shared.getStringExtra(Intent.EXTRA_TEXT));

        // A ListView has no child views until it is measured and laid out; 480 by 2000 pixels is
        // enough for all four rows, so child 1 exists.
        log.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        log.layout(0, 0, 480, 2000);
        // A long press shares only the line that was pressed.
        log.getChildAt(1).performLongClick();
        assertEquals(line(log, 1), shadowOf(mActivity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_debug_clear);
        assertEquals(0, log.getCount());
    }

    @Test
    public void debugTextStaysWhenNotConnected() {
        // No connect here, so the send is refused with the "not connected" toast and the typed
        // text is kept.
        View tab = TestSupport.tab(mActivity, FragmentDebug.class).getView();
        EditText out = (EditText) tab.findViewById(R.id.debug_edit_text_out);
        out.setText("ping");
        tab.findViewById(R.id.debug_button_send).performClick();
        assertEquals(mActivity.getString(R.string.main_activity_subtitle_not_connected), ShadowToast.getTextOfLatestToast());
        assertEquals("ping", out.getText().toString());
    }

    @Test
    public void sentFirmwareBlockIsShortenedInTheLog() {
        FragmentDebug debug = TestSupport.tab(mActivity, FragmentDebug.class);
        // Gate type 0 is logged as "BT". The log keeps the first ten characters after "FWBLOCK;"
        // ("1,3,77,012") and then gives the full length after that prefix:
        // "1,3,77,0123456789ABCDEF" has 23 characters.
        debug.onMessage(0, MAC, 3, "FWBLOCK;1,3,77,0123456789ABCDEF");
        ListView log = (ListView) debug.getView().findViewById(R.id.debug_list_in);
        assertLine(log, 0, "BT >>  FWBLOCK;1,3,77,012...(23)");
        // the last block of a file may be shorter than the ten characters shown
        debug.onMessage(0, MAC, 3, "FWBLOCK;2,2,65,A");
        // "2,2,65,A" has only 8 characters, so it is shown whole, followed by "...(8)".
        assertLine(log, 1, "BT >>  FWBLOCK;2,2,65,A...(8)");
    }

    /** Selects the device: it connects and is asked for its info, which stays unanswered. */
    private void connect() throws Exception {
        TestSupport.selectDevice(mActivity, MAC);
        assertEquals("GET_INFO", mServer.next());
    }

    /** The view of the map stand-in: its text lists the map type, markers, track and camera. */
    private TextView map() {
        // The map is a child fragment of FragmentMap, found by its "mapFragment" tag, and its view
        // is cast straight to a TextView.
        return (TextView) TestSupport.tab(mActivity, FragmentMap.class).getChildFragmentManager().findFragmentByTag("mapFragment").getView();
    }

    private static String line(ListView log, int position) {
        return (String) log.getItemAtPosition(position);
    }

    private static void assertLine(ListView log, int position, String text) {
        // The expected text is quoted, so characters such as "." and "(" match literally. The
        // whole item must match, timestamp line included, and the actual line is used as the
        // failure message.
        assertTrue(line(log, position), line(log, position).matches(TIME + Pattern.quote(text)));
    }
}
