/*
 * Serves as the app's main screen, linking stored devices, communication gates and UI fragments.
 * On creation it registers Bluetooth, SMS and internet gates with a connect manager and subscribes
 * to its message and state callbacks; the gate number read from preferences selects which gate
 * connections and sends use. State events update the toolbar, trigger reconnection and request
 * device info on connect. Incoming messages are split on their leading command and routed to the
 * debug, settings, status or map fragment, or are pooled on their device with a drawer badge when
 * they belong to a device other than the current one. Firmware updates run over Bluetooth block by
 * block: block 1 is sent after a file is picked, and each FWNEXT reply names the next block until
 * a block number of 0 ends the run.
 */
package com.dordatra.zeexor.beaconwizard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentDebug;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentMap;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentSettings;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentStatus;
import com.dordatra.zeexor.beaconwizard.Gates.BluetoothService;
import com.dordatra.zeexor.beaconwizard.Gates.IServiceGate;
import com.dordatra.zeexor.beaconwizard.Gates.InternetService;
import com.dordatra.zeexor.beaconwizard.Gates.SmsService;
import com.dordatra.zeexor.beaconwizard.Message.IMessageSender;
import com.dordatra.zeexor.beaconwizard.Message.OnMessageListener;
import com.dordatra.zeexor.beaconwizard.Message.OnStateListener;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.IMessageToDevice;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageGetInfo;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageGetListSettings;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageRefreshSettings;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageUpdateFirmware;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.File;

/**
 * Registered with the connect manager as both message and state listener, so incoming traffic and
 * connection changes reach onMessage and onState; sendMessage forwards outgoing messages to
 * whichever gate is currently selected, and the file callback starts a firmware update.
 */
public class MainActivity extends SampleActivityBase implements IMessageSender, OnMessageListener, OnStateListener, FileChooserDialog.FileCallback {

    // Constants
    private static final int REQUEST_ENABLE_BT = 1;

    // Objects
    private AlertDialog mDialog_stop_firmware;
    /**
     * Progress dialog for a firmware update; its maximum is set to the block count, and
     * firmwareUpdateBlock reads that maximum back as the total sent with every block.
     */
    private MaterialDialog mDialog_update_firmware;

    // Properties
    private String filename_firmware;
    /**
     * Number of firmware blocks in the chosen file, rounded up so a trailing partial block is
     * counted.
     */
    private int cnt_block_firmware;

    /**
     * Ringtone played when a Bluetooth or internet connection is established; null means the
     * notification setting is off and nothing is played.
     */
    private Uri mNotification = null;

    /**
     * Firmware version taken from an INFO reply whose version differed from the stored one; it is
     * written to the device only when LIST_STATUS arrives.
     */
    private String mVersion = "";

    // Props
    private boolean update_cancel = true;

    /**
     * Snackbar currently tracking the settings read; onMessage extends it while replies arrive and
     * swaps it for a short success message once status data comes in.
     */
    private Snackbar mBar;

    //запуск приложения
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The connect manager must exist before any gate is added, because each gate is given its
        // handler, and the listeners are set first so early gate events are delivered. The
        // preferred gate that follows is stored as a string and parsed with Integer.parseInt.
        mConnectManager = new ConnectManager(getApplicationContext());
        mConnectManager.setOnMessageListener(this);
        mConnectManager.setOnStateListener(this);

        // загружаем настройки из памяти
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // считыванием надолгу выбранный шлюз
        mCurrentServiceGate = Integer.parseInt(pref.getString("pref_connect_gate", Integer.toString(0)));

        // если блютуз найден то ...
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter the Bluetooth gate is never registered, and only a toast reports it.
        if (bluetoothAdapter != null) {
            // ... определяем включен ли он
            bluetoothEnabled = bluetoothAdapter.isEnabled();
            if (!bluetoothEnabled) {
                // если не включен а в настройках стоит автоматическое вкючение - включаем блютуз
                if (pref.getBoolean("pref_bluetooth_auto", true)) {
                    // The gate is registered right after enable() is called, without waiting for
                    // the adapter to finish switching on.
                    bluetoothAdapter.enable();

                    IServiceGate sg = BluetoothService.getInstance();
                    sg.setHandler(mConnectManager.getHandler());
                    mConnectManager.addServiceGate(IServiceGate.SERVICE_GATE_TYPE_BT, sg);
                } else {
                    // если в настройках стоит запрос на включение блютуза то запрашиваем это в диалоговом окне
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // In this branch the Bluetooth gate is registered only later, in
                    // onActivityResult, and only if the user accepts.
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                }
            } else {
                // если включен то подключаем его сразу
                IServiceGate sg = BluetoothService.getInstance();
                sg.setHandler(mConnectManager.getHandler());
                mConnectManager.addServiceGate(IServiceGate.SERVICE_GATE_TYPE_BT, sg);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.snackbar_gate_bt_not_support, Toast.LENGTH_SHORT).show();
        }

        // шлюз к SMS
        IServiceGate sg = SmsService.getInstance();
        // SMS is always registered, whatever the Bluetooth outcome; unlike the other gates it also
        // needs the activity as its context.
        sg.setHandler(mConnectManager.getHandler());
        ((SmsService) sg).setContext(this);
        mConnectManager.addServiceGate(IServiceGate.SERVICE_GATE_TYPE_SMS, sg);

        // шлюз к интернету (адрес сервера "host:port" из настроек)
        sg = InternetService.getInstance(pref.getString("pref_internet_address", getString(R.string.pref_internet_address_default)));
        sg.setHandler(mConnectManager.getHandler());
        mConnectManager.addServiceGate(IServiceGate.SERVICE_GATE_TYPE_INTERNET, sg);
    }

    //запуск MainActivity
    @Override
    protected void onStart() {
        super.onStart();

        // Device data is reloaded on every start, and the drawer is emptied first so that repeated
        // starts do not add duplicate items.
        mDeviceManager = new DeviceManager(getApplicationContext());
        //  заполняем пункты левого дравера
        drawerResult.removeAllItems();
        // Each item's identifier is the device's index in the full list, so hidden devices leave
        // gaps in the identifiers. The tag is device.toString(), which later calls pass to
        // getDrawerItem to find the item again. The badge is empty when the pool is empty;
        // otherwise it shows the pooled message count.
        for (int i = 0; i <= mDeviceManager.getDeviceIdMACList().size() - 1; i++) {
            Device device = mDeviceManager.getDeviceMAC(mDeviceManager.getDeviceIdMACList().get(i));
            if (device.isDeviceVisible()) {
                drawerResult.addItem(new PrimaryDrawerItem()
                                .withName(device.getDeviceName())
                                .withSelectable(true)
                                .withTextColorRes(R.color.primary_dark)
                                .withDescription(device.getDeviceDescription())
                                .withDescriptionTextColorRes(android.R.color.darker_gray)
                                .withIdentifier(i)
                                .withIcon(FontAwesome.Icon.faw_user_secret)
                                .withBadge((device.getMessagePool().size() == 0) ? "" : "" + device.getMessagePool().size())
                                .withTag(device.toString()));
            }
        }

        //если запуск от СМС то сразу открываем боковое меню
        String value = getIntent().getStringExtra("SMS");
        // An intent carrying an "SMS" extra opens the drawer, so badges for newly pooled messages
        // are visible at once.
        if (value != null) {
            drawerResult.openDrawer();
        }
    }

    //возобновление MainActivity
    @Override
    protected void onResume() {
        super.onResume();

        // загружаем настройки из памяти
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // проверяем включен ли поворот экрана
        if (pref.getBoolean("pref_screen_rotate", false)) {
            // в зависимости от настройки устанавливаем вертикальное или горизонтальное положение экрана
            if (pref.getString("pref_screen_orientation", "0").contains("0")) {
                // The orientation preference is tested with contains("0"), so any stored value
                // containing a zero selects portrait.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            // в противном случае положение экрана определяется сенсором
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // проверяем включена ли настройка не выключаймого экрана
        if (pref.getBoolean("pref_screen_on_off", false)) {
            // включаем режим не выключаймого экрана
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // в противном случае отключаем режим не выключаймого экрана
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Загрузка мелодии уведомления
        if (pref.getBoolean("pref_connect_notifications", true)) {
            // When the user has stored no ringtone, the system default notification sound is used.
            mNotification = Uri.parse(pref.getString("pref_connect_notifications_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
        } else {
            mNotification = null;
        }

        // проверка на случай если какое-ибо устройство удалили
        if (mCurrentDevice != null) {
            // device.toString() serves as the key passed to getDeviceMAC; a null result means the
            // current device was deleted, so the connection is dropped and the title and fragments
            // are reset.
            if (mDeviceManager.getDeviceMAC(mCurrentDevice.toString()) == null) {
                mConnectManager.disconnect(mCurrentServiceGate);
                mCurrentDevice = null;
                toolbar.setTitle(R.string.app_name);
                toolbar.setSubtitle("");

                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof FragmentSettings) {
                        ((FragmentSettings) fragment).loadListSettings(null);
                    }
                    if (fragment instanceof FragmentStatus) {
                        ((FragmentStatus) fragment).loadListStatus(null);
                    }
                }
            } else {
                // A fresh copy is taken so that edits saved elsewhere, such as a new name, appear
                // in the toolbar.
                mCurrentDevice = mDeviceManager.getDeviceMAC(mCurrentDevice.toString());
                toolbar.setTitle(mCurrentDevice.getDeviceName());

                // A firmware version of "0" marks a device whose parameters were never read.
                // mGetParams makes the next CONNECTED event send MessageGetInfo; for an already
                // connected Bluetooth link the connection is dropped and reopened 500 ms later so
                // that such an event occurs.
                if (mCurrentDevice.getDeviceFWVersion().contentEquals("0")) {
                    mGetParams = true;

                    // 3 - соединение установлено
                    if (mCurrentServiceGate == IServiceGate.SERVICE_GATE_TYPE_BT && mConnectManager.getState(mCurrentServiceGate) == IServiceGate.SERVICE_GATE_STATE_CONNECTED) {
                        mConnectManager.disconnect(mCurrentServiceGate);
                        toolbar.setSubtitle("");
                        drawerResult.closeDrawer();

                        // The connect follows half a second later, without holding up the UI thread.
                        toolbar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mConnectManager.connect(mCurrentServiceGate, mCurrentDevice.toString());
                            }
                        }, 500);
                    }
                }

                // подсвечиваем свойства текущего устройства
                if (drawerResult != null) {
                    // The drawer item is found by its tag, device.toString(), and selected without
                    // firing the selection listener, since passing false avoids re-running device
                    // selection.
                    drawerResult.setSelection(drawerResult.getDrawerItem(mCurrentDevice.toString()), false);
                }

                // проверка на соединение
                switch (mConnectManager.getState(mCurrentServiceGate)) {
                    // NONE and LISTEN both count as not connected.
                    case IServiceGate.SERVICE_GATE_STATE_NONE:
                    case IServiceGate.SERVICE_GATE_STATE_LISTEN:
                        toolbar.setSubtitle(R.string.main_activity_subtitle_not_connected);
                        break;
                    case IServiceGate.SERVICE_GATE_STATE_CONNECTING:
                        toolbar.setSubtitle(R.string.main_activity_subtitle_connecting);
                        break;
                    case IServiceGate.SERVICE_GATE_STATE_CONNECTED:
                        toolbar.setSubtitle(R.string.main_activity_subtitle_connected);
                        break;
                }
            }
        }

        // проверяем каким шлюзом был ранее выбран
        switch (mCurrentServiceGate) {
            // The drawer header icon shows which gate is active; an unknown gate number leaves the
            // icon unchanged.
            case IServiceGate.SERVICE_GATE_TYPE_BT:
                ((ImageButton) drawerResult.getHeader().findViewById(R.id.header_image_gate)).setImageResource(R.drawable.ic_bluetooth);
                break;
            case IServiceGate.SERVICE_GATE_TYPE_INTERNET:
                ((ImageButton) drawerResult.getHeader().findViewById(R.id.header_image_gate)).setImageResource(R.drawable.ic_internet);
                break;
            case IServiceGate.SERVICE_GATE_TYPE_SMS:
                ((ImageButton) drawerResult.getHeader().findViewById(R.id.header_image_gate)).setImageResource(R.drawable.ic_sms);
                break;
        }

    }

    //происходит когда MainActivity становится неподвижным
    @Override
    public void onStop() {
        super.onStop();
    }

    //сохранение текущего состояния главной активности(MainActivity)
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Вызываем родительский метод
        super.onSaveInstanceState(outState);

        // Текущее устройство
        if (mCurrentDevice != null) {
            // These keys must match the ones read in onRestoreInstanceState.
            outState.putString("CurrentDevice", mCurrentDevice.toString());
        }
        // Текущее шлюз
        outState.putInt("CurrentServiceGate", mCurrentServiceGate);

        // Состояние блютуз
        outState.putBoolean("bluetoothEnabled", bluetoothEnabled);

        // Настройки
        outState.putBoolean("getParams", mGetParams);
    }

    //извлечение данных для восстановления значения экземпляра активности после рестарта
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Вызываем родительский метод
        super.onRestoreInstanceState(savedInstanceState);

        // Состояние блютуз
        bluetoothEnabled = savedInstanceState.getBoolean("bluetoothEnabled", false);

        // Настройки
        mGetParams = savedInstanceState.getBoolean("getParams", true);

        // Текущее шлюз
        mCurrentServiceGate = savedInstanceState.getInt("CurrentServiceGate", 0);

        // Текущие устройство
        String devId = savedInstanceState.getString("CurrentDevice");
        // Android calls this after onStart, so mDeviceManager has already been rebuilt when the
        // device is looked up. Missing keys fall back to: Bluetooth off, parameters to be fetched,
        // and gate 0.
        if (devId != null) {
            mCurrentDevice = mDeviceManager.getDeviceMAC(devId);

            // подсвечиваем свойства текущего устройства
            if (drawerResult != null) {
                drawerResult.setSelection(drawerResult.getDrawerItem(mCurrentDevice.toString()), false);
            }

            // Загружаем данные в фрагменты
            loadFragmentsData();
        }
    }

    //---------------------------------------------------------Управление соединением------------------------------------------------------

    @Override
    public void onSelectDevice() {
        super.onSelectDevice();

        loadFragmentsData();

        String dev = "";
        // Each gate addresses a device differently: Bluetooth by the device key (toString),
        // internet by IMEI and SMS by phone number. An unknown gate number leaves an empty
        // address.
        switch (mCurrentServiceGate) {
            case IServiceGate.SERVICE_GATE_TYPE_BT:
                dev = mCurrentDevice.toString();
                break;
            case IServiceGate.SERVICE_GATE_TYPE_INTERNET:
                dev = mCurrentDevice.getDeviceIMEI();
                break;
            case IServiceGate.SERVICE_GATE_TYPE_SMS:
                dev = mCurrentDevice.getDevicePhoneNumber();
                break;
        }
        // A version of "0" forces a device-info request when the CONNECTED event arrives, even
        // when the device is unchanged.
        if (mCurrentDevice.getDeviceFWVersion().contentEquals("0")) {
            mGetParams = true;
        }

        mConnectManager.connect(mCurrentServiceGate, dev);

    }

    @Override
    public void disconnect() {
        // Only the currently selected gate is disconnected; the subtitle is cleared right away
        // instead of waiting for a state event.
        mConnectManager.disconnect(mCurrentServiceGate);
        toolbar.setSubtitle("");
    }

    // загрузка данных в фрагменты и обработка накопленных сообщений
    private void loadFragmentsData() {

        // Both list fragments are pointed at the current device's key so they load its stored
        // settings and status.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentSettings) {
                ((FragmentSettings) fragment).loadListSettings(mCurrentDevice.toString());
            }
            if (fragment instanceof FragmentStatus) {
                ((FragmentStatus) fragment).loadListStatus(mCurrentDevice.toString());
            }
        }

        // Messages pooled while another device was current are replayed here. The badge is cleared
        // by the identifier of the item found through the device's tag.
        if (mCurrentDevice.getMessagePool().size() != 0) {
            long id = drawerResult.getDrawerItem(mCurrentDevice.toString()).getIdentifier();
            drawerResult.updateBadge(id, new StringHolder(""));

            for (int i = 0; i <= mCurrentDevice.getMessagePool().size() - 1; i++) {
                // A pool entry is a gate type number, a comma, then the raw message; split with a
                // limit of 2 keeps commas inside the message. For example "0,INFO,x" yields gate 0
                // and message "INFO,x".
                String[] subStr = mCurrentDevice.getMessagePool().get(i).split(",", 2);
                int gateType = Integer.parseInt(subStr[0]);
                String devId = null;
                switch (gateType) {
                    case IServiceGate.SERVICE_GATE_TYPE_BT:
                        devId = mCurrentDevice.toString();
                        break;
                    case IServiceGate.SERVICE_GATE_TYPE_INTERNET:
                        devId = mCurrentDevice.getDeviceIMEI();
                        break;
                    case IServiceGate.SERVICE_GATE_TYPE_SMS:
                        devId = mCurrentDevice.getDevicePhoneNumber();
                        break;
                }

                // Each entry is replayed as a READ message with the address for its gate, so
                // onMessage resolves it to the current device and routes it to the fragments
                // instead of pooling it again.
                onMessage(gateType, devId, IServiceGate.SERVICE_GATE_MESSAGE_READ, subStr[1]);
            }

            // The pool is cleared only after the loop and then saved, so a replayed message is
            // neither lost nor kept for the next visit.
            mCurrentDevice.getMessagePool().clear();
            mDeviceManager.saveDevice(mCurrentDevice);
        }
    }

    @Override
    public boolean sendMessage(IMessageToDevice message) {
        // Sends through whichever gate is currently selected; the result is the connect manager's.
        return mConnectManager.sendMessage(mCurrentServiceGate, message);
    }

    @Override
    public void onMessage(int gateType, String deviceId, int messageType, String message) {
        // Message types other than READ and WRITE keep this single empty command, which matches no
        // case below, so such messages reach only the debug fragment.
        String[] subStr = {""};

        // 2 - команда, 3 - данные
        switch (messageType) {
            // Received messages separate command and payload at the first comma; sent ones, at the
            // first semicolon.
            case IServiceGate.SERVICE_GATE_MESSAGE_READ:
                subStr = message.split(",", 2);
                break;
            case IServiceGate.SERVICE_GATE_MESSAGE_WRITE:
                subStr = message.split(";", 2);
                break;
        }

        // The sender is resolved with the same per-gate key used for connecting; an unknown gate
        // or device leaves dev null and the message is dropped.
        Device dev = null;
        switch (gateType) {
            case IServiceGate.SERVICE_GATE_TYPE_BT:
                dev = mDeviceManager.getDeviceMAC(deviceId);
                break;
            case IServiceGate.SERVICE_GATE_TYPE_INTERNET:
                dev = mDeviceManager.getDeviceIMEI(deviceId);
                break;
            case IServiceGate.SERVICE_GATE_TYPE_SMS:
                dev = mDeviceManager.getDevicePhoneNumber(deviceId);
                break;
        }

        if (dev != null) {
            // The current device is matched by substring containment of toString, not by equality.
            if (mCurrentDevice != null && mCurrentDevice.toString().contains(dev.toString())) {
                // Отладка
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    // The debug fragment gets every message for the current device, whatever its
                    // command.
                    if (fragment instanceof FragmentDebug) {
                        ((FragmentDebug) fragment).onMessage(gateType, dev.toString(), messageType, message);
                        break;
                    }
                }

                // The command is the text before the first separator; subStr[1] holds the rest.
                switch (subStr[0]) {
                    case "INFO":
                        // The INFO payload is split into lines; the part after the first comma of
                        // line one is the firmware version and that of line two the IMEI. For a
                        // payload of "v,1.2\ni,123" the version is "1.2" and the IMEI "123".
                        subStr = subStr[1].split("\n", 3);

                        // A version that differs from the stored one triggers a full settings list
                        // request and saves the IMEI on the in-memory device; a matching version
                        // needs only a refresh.
                        if (!subStr[0].split(",", 2)[1].contentEquals(mCurrentDevice.getDeviceFWVersion())) {
                            mVersion = subStr[0].split(",", 2)[1];
                            mCurrentDevice.setDeviceIMEI(subStr[1].split(",", 2)[1]);
                            mConnectManager.sendMessage(gateType, new MessageGetListSettings());
                        } else {
                            mConnectManager.sendMessage(gateType, new MessageRefreshSettings());
                        }

                        if (mBar != null) {
                            // Each reply sets the snackbar duration again to 10 seconds.
                            mBar.setDuration(10000);
                        }
                        break;

                    // There is no break here: LIST_SETTINGS and SETTINGS fall through to the
                    // SET_SETTING case, so they too are forwarded to the settings fragment.
                    case "LIST_SETTINGS":
                    case "SETTINGS":
                        if (mBar != null) {
                            mBar.setDuration(10000);
                        }
                    case "SET_SETTING":
                    case "REFRESH_SETTINGS":
                        // Список настроек
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof FragmentSettings) {
                                ((OnMessageListener) fragment).onMessage(gateType, dev.toString(), messageType, message);
                                break;
                            }
                        }
                        break;

                    // The version stored in mVersion is saved here. With no break, this case runs
                    // on into STATUS and then into the status forwarding.
                    case "LIST_STATUS":
                        if (!mCurrentDevice.getDeviceFWVersion().contentEquals(mVersion)) {
                            mCurrentDevice.setDeviceFWVersion(mVersion);
                            mDeviceManager.saveDevice(mCurrentDevice);
                        }
                    case "STATUS":
                        if (mBar != null) {
                            mBar.setDuration(10000);

                            // Once status data arrives while the read snackbar is showing, it is
                            // replaced by a short success snackbar.
                            if (mBar.isShown()) {
                                mBar = Snackbar.make(mViewPager, R.string.snackbar_main_connected_settings_read_ok, Snackbar.LENGTH_SHORT);
                                mBar.show();
                            }
                        }

                    // All status-related commands end here and are forwarded to the first
                    // FragmentStatus found.
                    case "SET_CONTROL":
                    case "REFRESH_STATUS":
                        // Список значений статуса
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof FragmentStatus) {
                                ((OnMessageListener) fragment).onMessage(gateType, dev.toString(), messageType, message);
                                break;
                            }
                        }
                        break;

                    case "FWBLOCK":
                        firmwareSend(message);
                        break;

                    // The payload of FWNEXT is the number of the next block the device asks for.
                    case "FWNEXT":
                        firmwareUpdateBlock(subStr[1]);
                        break;

                    case "DEBUG":
                        break;

                    // The map fragment receives the device description as its identifier, not the
                    // device key.
                    case "GET_POSITION":
                    case "POSITION":
                        // Позиция на карте
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof FragmentMap) {
                                ((OnMessageListener) fragment).onMessage(gateType, dev.getDeviceDescription(), messageType, message);
                                break;
                            }
                        }
                        break;
                }
            } else {
                // A message for a device that is not current is stored with its gate type on that
                // device and saved, and the drawer badge is set to the new pool size.
                dev.addMessage(gateType, message);
                mDeviceManager.saveDevice(dev);
                // A hidden device has no drawer item and so no badge.
                IDrawerItem item = drawerResult.getDrawerItem(dev.toString());
                if (item != null) {
                    drawerResult.updateBadge(item.getIdentifier(), new StringHolder("" + dev.getMessagePool().size()));
                }
            }
        }
    }

    // состояние MainActivity зависит от текущего состояния соединения и от присылаемого сообщения
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onState(int gateType, String deviceId, int state, String toast) {
        // Events from any gate other than the selected one are ignored, including their toast
        // text.
        if (gateType == mCurrentServiceGate) {
            if (toast != null) {
                Snackbar.make(mViewPager, toast, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
            boolean loadData;
            // 0, 1 - нет соединения, 2 - подключение, 3 - подключено
            switch (state) {
                case IServiceGate.SERVICE_GATE_STATE_NONE:
                case IServiceGate.SERVICE_GATE_STATE_LISTEN:
                    // Lost-connection handling runs only when a device is current, and then
                    // reconnects right away if pref_reconnect allows.
                    if (mCurrentDevice != null) {
                        toolbar.setSubtitle(R.string.main_activity_subtitle_not_connected);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

                        // вкл/выкл автоматительского переподключения к устройству в настройках pref_reconnect
                        if (pref.getBoolean("pref_reconnect", true)) {
                            mConnectManager.connect(gateType, deviceId);
                        }
                        // Останавка процедуры обновления при потери соединения
                        if (mDialog_update_firmware != null && mDialog_update_firmware.isShowing() && !update_cancel) {
                            // If the link drops during a firmware update, the progress dialog
                            // shows an error and a close button, and any cancel confirmation is
                            // dismissed because it no longer applies.
                            mDialog_update_firmware.setContent(getString(R.string.popup_dialog_update_firmware_error));
                            mDialog_update_firmware.setActionButton(DialogAction.POSITIVE, R.string.popup_dialog_update_firmware_cancel_ok);
                            if (mDialog_stop_firmware != null && mDialog_stop_firmware.isShowing()) {
                                mDialog_stop_firmware.dismiss();
                            }
                        }

                        // update_cancel starts true and is false only while an update runs;
                        // setting it here makes firmwareUpdateBlock ignore any later FWNEXT.
                        update_cancel = true;
                    }
                    break;

                case IServiceGate.SERVICE_GATE_STATE_CONNECTING:
                    toolbar.setSubtitle(R.string.main_activity_subtitle_connecting);
                    break;

                case IServiceGate.SERVICE_GATE_STATE_CONNECTED:
                    // loadData becomes true only when the connected device differs from the
                    // current one (always for SMS), so fragments are reloaded only after a device
                    // switch.
                    loadData = false;
                    switch (gateType) {
                        case IServiceGate.SERVICE_GATE_TYPE_BT:
                            // For Bluetooth the device is matched by its key, the same value the
                            // connect call used.
                            if (mCurrentDevice == null || !mCurrentDevice.toString().contains(deviceId)) {
                                loadData = true;
                            }

                            // если mGetParams = true или поменял текущее устройство то обновяем настройки
                            if (mCurrentDevice == null || !mCurrentDevice.toString().contains(deviceId) || mGetParams) {
                                // Device info is requested after a switch or when mGetParams is
                                // set. A 10-second snackbar tracks the read; if it runs out, a new
                                // indefinite snackbar offers a retry that sends MessageGetInfo
                                // over the same gate.
                                mConnectManager.sendMessage(gateType, new MessageGetInfo());

                                // snackbar на время обновления настроек из девайса
                                mBar = Snackbar.make(mViewPager, R.string.snackbar_main_connected_settings_read, Snackbar.LENGTH_INDEFINITE)
                                        .setAction("OK", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        }).setCallback(new Snackbar.Callback() {
                                            @Override
                                            public void onDismissed(Snackbar snackbar, int event) {
                                                // закрыто по таймауту - предлагаем повторить запрос
                                                if (event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) {
                                                    // Only a timeout dismissal offers the retry; a
                                                    // dismissal by any other event, such as being
                                                    // replaced, does not.
                                                    mBar = Snackbar.make(mViewPager, R.string.snackbar_main_connected_settings_read_timeout, Snackbar.LENGTH_INDEFINITE)
                                                            .setAction(R.string.snackbar_main_connected_settings_read_timeout_repeat, new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    mConnectManager.sendMessage(gateType, new MessageGetInfo());
                                                                }
                                                            });
                                                    mBar.show();
                                                }
                                            }
                                        });
                                mBar.setDuration(10000);
                                mBar.show();

                                // Cleared so that later reconnections of the same device do not
                                // request info again.
                                mGetParams = false;
                            }

                            // The current device is switched to the connected one only after the
                            // comparisons above, which need the previous value.
                            mCurrentDevice = mDeviceManager.getDeviceMAC(deviceId);
                            ((ImageButton) drawerResult.getHeader().findViewById(R.id.header_image_gate)).setImageResource(R.drawable.ic_bluetooth);

                            // проигрование мелодии уведомления если подключение
                            if (mNotification != null) {
                                // getRingtone may return null, for instance when the stored URI no
                                // longer resolves, so playback is guarded.
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), mNotification);
                                if (r != null) {
                                    r.play();
                                }
                            }
                            break;

                        case IServiceGate.SERVICE_GATE_TYPE_INTERNET:
                            // Internet connections are matched by IMEI, with the same info-request
                            // rule as Bluetooth but without the progress snackbar.
                            if (mCurrentDevice == null || !mCurrentDevice.getDeviceIMEI().contains(deviceId)) {
                                loadData = true;
                            }

                            // если mGetParams = true или поменял текущее устройство то обновяем настройки
                            if (mCurrentDevice == null || !mCurrentDevice.getDeviceIMEI().contains(deviceId) || mGetParams) {
                                mConnectManager.sendMessage(gateType, new MessageGetInfo());
                                mGetParams = false;
                            }

                            mCurrentDevice = mDeviceManager.getDeviceIMEI(deviceId);
                            ((ImageButton) drawerResult.getHeader().findViewById(R.id.header_image_gate)).setImageResource(R.drawable.ic_internet);

                            // проигрование мелодии уведомления если подключение
                            if (mNotification != null) {
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), mNotification);
                                if (r != null) {
                                    r.play();
                                }
                            }
                            break;

                        case IServiceGate.SERVICE_GATE_TYPE_SMS:
                            // SMS connections always count as a device change, and no info request
                            // is sent.
                            mCurrentDevice = mDeviceManager.getDevicePhoneNumber(deviceId);
                            ((ImageButton) drawerResult.getHeader().findViewById(R.id.header_image_gate)).setImageResource(R.drawable.ic_sms);

                            loadData = true;
                            break;
                        default:
                            loadData = false;
                            break;
                    }

                    toolbar.setTitle(mCurrentDevice.getDeviceName());
                    toolbar.setSubtitle(R.string.main_activity_subtitle_connected);

                    // подсвечиваем свойства текущего устройства
                    if (drawerResult != null) {
                        drawerResult.setSelection(drawerResult.getDrawerItem(mCurrentDevice.toString()), false);
                    }

                    // Загружаем данные в фрагменты
                    if (loadData) {
                       // Runs after mCurrentDevice is set, since loadFragmentsData reads it and
                       // replays its pooled messages.
                       loadFragmentsData();
                    }

                    break;
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // требование о включении блютуза
        switch (requestCode) {
            // The Bluetooth gate is registered only if the user accepted the enable request; on
            // refusal it stays unregistered.
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    IServiceGate sg = BluetoothService.getInstance();
                    sg.setHandler(mConnectManager.getHandler());
                    mConnectManager.addServiceGate(IServiceGate.SERVICE_GATE_TYPE_BT, sg);
                }
                break;
        }
    }

    //---------------------------------------------------------Обновление прошивки------------------------------------------------------
    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // проверяем на подключение (3 - подключено)
        if (mConnectManager.getState(IServiceGate.SERVICE_GATE_TYPE_BT) != IServiceGate.SERVICE_GATE_STATE_CONNECTED) {
            // Firmware is always sent over Bluetooth, so this connection check applies whichever
            // gate is selected.
            new MaterialDialog.Builder(this)
                    .title(R.string.popup_dialog_update_firmware_not_connected_title)
                    .content(R.string.popup_dialog_update_firmware_not_connected_message)
                    .positiveText(R.string.popup_dialog_update_firmware_not_connected_agree)
                    .show();
        } else {

            // зафиксировать статус экрана что бы он дальше не поворачивался
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // The current orientation is locked so the update is not disturbed by a screen
                // rotation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // The path is kept because every block message, including later ones from
            // firmwareUpdateBlock, names the file.
            filename_firmware = file.getAbsolutePath();
            long file_size = file.length();

            // Определение количества блоков в файле
            cnt_block_firmware = ((int) file_size / MessageUpdateFirmware.FIRMWARE_SIZE_BLOCK);
            // Integer division rounds down, so one block is added for a remainder: a file of ten
            // full blocks plus one byte gives 10, then 11.
            if (!((file_size % MessageUpdateFirmware.FIRMWARE_SIZE_BLOCK) == 0)) {
                cnt_block_firmware++;
            }

            // The progress bar runs from 0 to the block count. Cancelling the dialog during an
            // update opens a confirmation: Yes stops the update and restores the preferred
            // orientation as onResume does, while No shows the progress dialog again.
            mDialog_update_firmware = new MaterialDialog.Builder(this)
                    .title(R.string.popup_dialog_update_firmware_title)
                    .content(R.string.popup_dialog_update_firmware_content)
                    .progress(false, cnt_block_firmware, true)
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Once the update has finished or been stopped, cancelling simply
                            // closes the dialog without asking.
                            if (!update_cancel) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                                builder.setTitle(R.string.popup_dialog_update_firmware_cancel_title)
                                        .setMessage(R.string.popup_dialog_update_firmware_cancel_message)
                                        .setPositiveButton(R.string.popup_dialog_update_firmware_cancel_yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Setting update_cancel makes firmwareUpdateBlock
                                                // ignore the device's next FWNEXT, which stops the
                                                // sequence.
                                                update_cancel = true;
                                                // подгружаем настройки
                                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                                                if (pref.getBoolean("pref_screen_rotate", false)) {
                                                    if (pref.getString("pref_screen_orientation", "0").contains("0")) {
                                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                                    } else {
                                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                                    }
                                                } else {
                                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                                }
                                            }
                                        })
                                        .setNegativeButton(R.string.popup_dialog_update_firmware_cancel_no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                mDialog_update_firmware.show();
                                            }
                                        });
                                mDialog_stop_firmware = builder.create();
                                mDialog_stop_firmware.show();
                            }
                        }
                    })
                    .show();

            // The total block count goes with every block message.
            String sum = String.valueOf(cnt_block_firmware);
            // запуск обновления с первого блока
            update_cancel = false;

            // update_cancel was cleared just before, so the first FWNEXT reply is accepted. Blocks
            // are numbered from 1, and "1" starts the sequence.
            mConnectManager.sendMessage(IServiceGate.SERVICE_GATE_TYPE_BT, new MessageUpdateFirmware(filename_firmware, "1", sum));
        }
    }

    private void firmwareSend(String msg) {
    }

    private void firmwareUpdateBlock(String next_block) {
        // Replies after a stop, a lost connection or completion are ignored.
        if (!update_cancel) {
            // Получаеим текущий номер блока
            int i_next_block = Integer.parseInt(next_block);

            // Any number other than 0 is taken as the next block to send; 0 means the device has
            // all blocks.
            if (i_next_block != 0) {
                mDialog_update_firmware.setProgress(i_next_block);

                //Проверка открытости диалоговых окон
                if (mDialog_stop_firmware == null || (!mDialog_stop_firmware.isShowing())) {
                    // The progress dialog is shown again if it was closed, but not while the
                    // cancel confirmation is open, so that dialog is not covered.
                    if (!mDialog_update_firmware.isShowing()) {
                        mDialog_update_firmware.show();
                    }
                }

                // The total is read back from the dialog's maximum, which was set to
                // cnt_block_firmware.
                String sum = String.valueOf(mDialog_update_firmware.getMaxProgress());

                // отправка следующего блока прошивки
                mConnectManager.sendMessage(IServiceGate.SERVICE_GATE_TYPE_BT, new MessageUpdateFirmware(filename_firmware, next_block, sum));
            } else {
                // On completion the update is marked finished, any open cancel confirmation is
                // dismissed, and the progress dialog shows the done message with a close button.
                update_cancel = true;
                if (mDialog_stop_firmware != null && (mDialog_stop_firmware.isShowing())) {
                    mDialog_stop_firmware.dismiss();
                }
                mDialog_update_firmware.setContent(getString(R.string.popup_dialog_update_firmware_done));
                mDialog_update_firmware.setActionButton(DialogAction.POSITIVE, R.string.popup_dialog_update_firmware_cancel_ok);


            }
        }
    }

    @Override
    public void onFileChooserDismissed(@NonNull FileChooserDialog dialog) {
    }
}
