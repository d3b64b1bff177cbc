package com.dordatra.zeexor.beaconwizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentDebug;
import com.dordatra.zeexor.beaconwizard.Gates.BluetoothService;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageUpdateFirmware;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Job 9, the firmware update over the Bluetooth gate (0), and that gate's line framing and links.
 * The device is Robolectric's Bluetooth socket: the test feeds its input and reads what the app
 * writes; a device dials in through the gate's server socket.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final String MAC = "00:11:22:33:44:55";
    private static final String OTHER = "00:11:22:33:44:56";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private MainActivity mActivity;
    private BluetoothSocket mSocket;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetGates();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.saveDevice(MAC, "Beacon", "", "");
        TestSupport.saveDevice(OTHER, "Other", "", "");
        mActivity = TestSupport.startMain();
        mSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void sendsFirmwareBlockByBlockWhenConnected() throws Exception {
        mActivity.mViewPager.setCurrentItem(3);
        shadowOf(mActivity).clickMenuItem(R.id.menu_fragment_debug_update_firmware);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(chooser());
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        FileChooserDialog chooser = chooser();
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("/sdcard/Download", dialog.getTitleView().getText().toString());
        File file = firmware(new byte[2000]);
        mActivity.onFileSelection(chooser, file);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mActivity.getString(R.string.popup_dialog_update_firmware_not_connected_title),
                latestDialog().getTitleView().getText().toString());
        assertEquals("", written());

        connect();
        mActivity.onFileSelection(new FileChooserDialog(), file);
        String path = file.getAbsolutePath();
        assertEquals(new MessageUpdateFirmware(path, "1", "3").getMessage(), written());
        MaterialDialog progress = latestDialog();
        assertEquals(new MessageUpdateFirmware(path, "2", "3").getMessage(), reply("FWNEXT,2\r"));
        assertEquals(new MessageUpdateFirmware(path, "3", "3").getMessage(), reply("FWNEXT,3\r"));
        assertEquals(3, progress.getCurrentProgress());
        assertEquals("", reply("FWNEXT,0\r"));
        assertEquals(mActivity.getString(R.string.popup_dialog_update_firmware_done),
                progress.getContentView().getText().toString());
    }

    @Test
    public void cancelAsksFirstAndLostLinkShowsError() throws Exception {
        TestSupport.setPref("pref_reconnect", false);
        connect();
        mActivity.onFileSelection(new FileChooserDialog(), firmware(new byte[2000]));
        written();
        MaterialDialog progress = latestDialog();

        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.popup_dialog_update_firmware_cancel_title),
                shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.isShowing());

        shadowOf(mSocket).getInputStreamFeeder().close();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.mConnectManager.getState(0) != 3;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(mActivity.getString(R.string.popup_dialog_update_firmware_error),
                progress.getContentView().getText().toString());
    }

    @Test
    public void blocksAreCutAt900BytesWithXorCrc() throws Exception {
        byte[] bytes = new byte[1803];
        for (int i = 0; i < 1800; i++) {
            bytes[i] = (byte) (i < 900 ? '1' : '2');
        }
        bytes[1800] = 0x01;
        bytes[1801] = 0x03;
        bytes[1802] = (byte) 0x80;
        String path = firmware(bytes).getAbsolutePath();

        assertEquals("FWBLOCK;2,3,0," + "2".repeat(900), new MessageUpdateFirmware(path, "2", "3").getMessage());
        // 1 ^ 3 ^ -128 (0x80 as a signed byte); 0x80 is 'Ђ' in cp1251
        assertEquals("FWBLOCK;3,3,-126,\u0001\u0003Ђ", new MessageUpdateFirmware(path, "3", "3").getMessage());
        assertNull(new MessageUpdateFirmware(path, "4", "3").getMessage());
    }

    @Test
    public void firmwareByteWithoutACp1251CharacterIsSentAsItIs() throws Exception {
        connect();
        mActivity.onFileSelection(new FileChooserDialog(), firmware(new byte[]{0x41, (byte) 0x98, 0x42}));
        InputStream sink = shadowOf(mSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        assertArrayEquals(new byte[]{0x41, (byte) 0x98, 0x42}, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
    }

    @Test
    public void gateListensAgainAfterAFailedConnect() throws Exception {
        TestSupport.setPref("pref_reconnect", false);
        mSocket.close();
        TestSupport.selectDevice(mActivity, MAC);
        dialIn();
        awaitState(3);
    }

    @Test
    public void oldLinkEndingAfterASwitchLeavesTheNewAttemptAlone() throws Exception {
        TestSupport.setPref("pref_reconnect", false);
        BluetoothSocket link = dialIn();
        awaitState(3);
        shadowOf(mSocket).blockConnect();
        TestSupport.selectDevice(mActivity, OTHER);
        shadowOf(link).getInputStreamFeeder().close();
        Thread.sleep(500);
        assertEquals(2, mActivity.mConnectManager.getState(0));
        shadowOf(mSocket).unblockConnect();
        awaitState(3);
    }

    @Test
    public void bluetoothChunksJoinIntoOneLine() throws Exception {
        connect();
        int before = log().getCount();
        assertEquals("", reply("AB", "\nCD\r"));
        assertTrue(log().getItem(before).toString().endsWith("BT <<  ABCD"));
    }

    /** Taps the device in the drawer, waits for the link and the app's GET_INFO. */
    private void connect() throws Exception {
        TestSupport.selectDevice(mActivity, MAC);
        awaitState(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("GET_INFO", written());
    }

    /** Once the gate listens, the device dials in to its server socket; returns the link. */
    private BluetoothSocket dialIn() throws Exception {
        awaitState(1);
        Object accept = field(BluetoothService.getInstance(), "mAcceptThread");
        return shadowOf((BluetoothServerSocket) field(accept, "mmServerSocket"))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
    }

    private void awaitState(final int state) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.mConnectManager.getState(0) == state;
            }
        });
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private File firmware(byte[] bytes) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * The device sends these chunks, each read by the gate before the next; returns what the app
     * writes back once it has handled the line (the debug log has it).
     */
    private String reply(String... chunks) throws Exception {
        final int before = log().getCount();
        for (String chunk : chunks) {
            OutputStream feeder = shadowOf(mSocket).getInputStreamFeeder();
            feeder.write(chunk.getBytes(TestSupport.CP1251));
            feeder.flush();
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return mSocket.getInputStream().available() == 0;
                }
            });
        }
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return log().getCount() > before;
            }
        });
        return written();
    }

    /** What the app has written to the socket since the last call. */
    private String written() throws Exception {
        InputStream sink = shadowOf(mSocket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        return new String(bytes, 0, sink.read(bytes), TestSupport.CP1251);
    }

    private FileChooserDialog chooser() {
        for (Fragment fragment : mActivity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FileChooserDialog) {
                return (FileChooserDialog) fragment;
            }
        }
        return null;
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private ListAdapter log() {
        return ((ListView) TestSupport.tab(mActivity, FragmentDebug.class).getView().findViewById(R.id.debug_list_in)).getAdapter();
    }
}
