package com.dordatra.zeexor.beaconwizard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dordatra.zeexor.beaconwizard.Gates.BluetoothService;
import com.dordatra.zeexor.beaconwizard.Gates.IServiceGate;
import com.dordatra.zeexor.beaconwizard.Gates.InternetService;
import com.dordatra.zeexor.beaconwizard.Gates.SmsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/**
 * Test helpers: the app's gates are singletons that outlive a Robolectric test, so each test
 * starts with fresh ones; devices are saved through the app's own DeviceManager; a local TCP
 * server plays the device on gate 1.
 */
final class TestSupport {
    /** The devices' charset, on every gate. */
    static final Charset CP1251 = Charset.forName("cp1251");

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stops the gate singletons of an earlier test and drops them. */
    static void resetGates() throws Exception {
        for (Class<?> gate : new Class<?>[]{BluetoothService.class, InternetService.class, SmsService.class}) {
            Field instance = gate.getDeclaredField("instance");
            instance.setAccessible(true);
            IServiceGate old = (IServiceGate) instance.get(null);
            if (old != null) {
                old.stop();
            }
            instance.set(null, null);
        }
    }

    /** Gate 1 to a new local device server; the connect sound stays on, as the settings start. */
    static TcpDevice tcpGate() throws Exception {
        resetGates();
        setPref("pref_connect_gate", "1");
        TcpDevice server = new TcpDevice();
        setPref("pref_internet_address", server.address());
        return server;
    }

    static void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
    }

    static void setPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, value).commit();
    }

    /** Saves a visible device at the end of the list, as the device manager would. */
    static Device saveDevice(String mac, String name, String imei, String phone) {
        DeviceManager manager = new DeviceManager(context());
        Device device = new Device(mac, new ArrayList<String>());
        device.setDeviceName(name);
        device.setDeviceDescription(name + " description");
        device.setDeviceIMEI(imei);
        device.setDevicePhoneNumber(phone);
        manager.addNewDevice(device, manager.getDeviceIdMACList().size());
        return device;
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen's tab of this type. */
    static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /** Lays the view out on a tall screen, so that a list binds all its rows. */
    static <V extends View> V layout(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        return view;
    }

    /** Taps the drawer item of the device with this MAC. */
    static void selectDevice(MainActivity activity, String mac) {
        activity.drawerResult.setSelection(activity.drawerResult.getDrawerItem(mac), true);
    }

    /** Runs the main looper until the condition holds; real threads (sockets) go on meanwhile. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A device on gate 1: a TCP server on this machine that takes one connection at a time and
     * queues what it reads.
     */
    static class TcpDevice implements AutoCloseable {
        final ServerSocket mServer;
        final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();
        volatile Socket mSocket;

        TcpDevice() throws IOException {
            mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            Socket socket = mServer.accept();
                            mSocket = socket;
                            try {
                                InputStream in = socket.getInputStream();
                                byte[] buffer = new byte[4096];
                                int n;
                                while ((n = in.read(buffer)) > 0) {
                                    mReceived.add(new String(buffer, 0, n, CP1251));
                                }
                            } catch (IOException e) {
                                // the link was dropped: take the next one
                            }
                        }
                    } catch (IOException e) {
                        // the server was closed
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        String address() {
            return "127.0.0.1:" + mServer.getLocalPort();
        }

        /** Waits for the app's next write, which must be this text. */
        String next() throws Exception {
            long end = System.currentTimeMillis() + 10000;
            String text;
            while ((text = mReceived.poll(10, TimeUnit.MILLISECONDS)) == null) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("nothing received");
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            return text;
        }

        void send(String text) throws IOException {
            OutputStream out = mSocket.getOutputStream();
            out.write(text.getBytes(CP1251));
            out.flush();
        }

        /** Drops the current link; the server takes the next one. */
        void drop() throws IOException {
            mSocket.close();
        }

        /**
         * Stops the app's gates first: a link that they still held would report its loss late,
         * and that test's screen would reconnect to the next test's device.
         */
        @Override
        public void close() throws Exception {
            resetGates();
            mServer.close();
            if (mSocket != null) {
                mSocket.close();
            }
        }
    }
}
