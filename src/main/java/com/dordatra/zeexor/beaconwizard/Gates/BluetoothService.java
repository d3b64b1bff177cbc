package com.dordatra.zeexor.beaconwizard.Gates;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Singleton gate over one RFCOMM link. At most one accept, one connect and one connected thread
 * exist at a time. Each thread's constructor sets mState, so creating a thread is also a state
 * change.
 */
public class BluetoothService implements IServiceGate {
    // дебаг
    private static final String TAG = "BluetoothService";

    // имя для SDP поиска сервиса
    private static final String NAME_SECURE   = "BluetoothSecure";
    private static final String NAME_INSECURE = "BluetoothInsecure";

    // уникальные UUID для этого сервиса
    private static final UUID SPP_UUID_SECURE   = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID SPP_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Created on the first getInstance call; every caller shares the same threads and state.
     */
    private static BluetoothService instance;

    // id устройства / ip адрес / sim телефона
    private String mDeviceId = "";

    // Хендлер сервисав
    private Handler mHandler;

    // Bluetooth адаптер
    private final BluetoothAdapter mAdapter;

    // нитки для подключения/принятия входящих подключений/работы с подключенным ус-вом
    private ConnectThread mConnectThread;
    private AcceptThread mAcceptThread;
    private ConnectedThread mConnectedThread;
    // The helper thread of the last start(); a later connect() or stop() clears it.
    private Thread mStartThread;
    // состояние
    private int mState;
    /**
     * Last state sent to the handler; it is used only in the "old -> new" log line.
     */
    private int mNewState;

    /**
     * Конструктор
     */
    private BluetoothService() {
        mAdapter  = BluetoothAdapter.getDefaultAdapter();
        mState    = SERVICE_GATE_STATE_NONE;
        mNewState = mState;
    }

    public static BluetoothService getInstance() {
        if(instance == null) {
            instance = new BluetoothService();
            Log.d(TAG, "create " + TAG);
        }
        return instance;
    }

    /**
     * Установка хендлера сервиса
     * @param handler - Хендлер сервиса
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Обновление состояние и оповещение хендлера
     * @param text - Информация для пользователя
     */
    private synchronized void updateState(String text/* return status text */) {
        // обновляем наш внутренний статус
        mState = getState();
        Log.d(TAG, "updateState() " + mNewState + " -> " + mState);
        mNewState = mState;

        //мы его переопределим, объеденив с текстом для TOAST
        if (mHandler != null) {
            // arg1 is the state at this moment, arg2 is unused and obj is the user text or null.
            // The bundle lets one handler tell gates and peers apart.
            Message msg     = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_STATE_CHANGE, mNewState, -1, text);
            Bundle  bundle  = new Bundle();
            bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_BT);
            bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId);
            msg.setData(bundle);
            // Delivered after 1000 ms, but the state was captured in arg1 now, so a later change
            // does not alter this message.
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Возвращает текущее состояние Bluetooth сервиса
     * @return текущее состояние соединения
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Инициализация и старт сервиса. Вызывается в Активити
     */
    public synchronized void start() {
        Log.d(TAG, "start");

        // Сразу меняем наш статус
        mState = SERVICE_GATE_STATE_NONE;

        // Отменяем попытку установки соединения
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        // Отменяем текуще соединение
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        // Waits on a separate thread so the caller is not blocked while Bluetooth is off. The
        // server socket is opened only once the adapter reports enabled.
        Thread startThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // ожидаем включение Bluetooth и, после включения, запуск сервиса
                while(!BluetoothAdapter.getDefaultAdapter().isEnabled())
                {

                }

                Log.d(TAG, "BluetoothAdapter enabled");

                // Запускаем поток ожидания входящих подключений
                synchronized (BluetoothService.this) {
                    // A connect() or stop() since this start() keeps the gate as it left it.
                    if (mStartThread != Thread.currentThread()) return;
                    if (mAcceptThread == null) {
                        mAcceptThread = new AcceptThread();
                        mAcceptThread.setDaemon(true);
                        mAcceptThread.start();
                    } else {
                        // the accept thread of an earlier start() still listens
                        mState = SERVICE_GATE_STATE_LISTEN;
                    }
                }
            }
        });

        mStartThread = startThread;
        startThread.start();

    }

    /**
     * Процесс соединения с удаленным устройством
     * @param idDevice - Id Bluetooth устройство для подключения
     */
    public synchronized void connect(String idDevice) {
        // Does nothing while connected or connecting to a device whose id already contains
        // idDevice, so a repeat call with the same id is ignored. Any other request replaces the
        // current link.
        if(((mState != SERVICE_GATE_STATE_CONNECTED) && (mState != SERVICE_GATE_STATE_CONNECTING)) || (!mDeviceId.contains(idDevice))) {
            mDeviceId = idDevice;
            mStartThread = null;
            Log.d(TAG, "connect to: " + idDevice);
            // getRemoteDevice throws IllegalArgumentException for an id that is not a valid MAC
            // address. This happens before anything is cancelled, but after mDeviceId has already
            // been replaced.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(idDevice);

            // Отменяем попытку соединения
            if (mState == SERVICE_GATE_STATE_CONNECTING) {
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
            }

            // Отменяем текущее соединение
            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            // Запускаем новую попытку соединения и соединения
            mConnectThread = new ConnectThread(device);
            mConnectThread.setDaemon(true);
            mConnectThread.start();

            // Null text means a state change with no message for the user.
            updateState(null);
        }
    }

    /**
     * Запускаем работу с удаленным Bluetooth устройством
     *
     * @param socket - сокет подключения устройств
     * @param device - Bluetooth
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        Log.d(TAG, "connected Bluetooth Socket");

        // Отменяем потоки для подключения
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        // Отменяем далее работу с подключенным устройством
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        // Отменяем дальнейшее прослушивание входящих соединений
        if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}

        // Запускаем работу с подключенным ус-вом
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.setDaemon(true);
        mConnectedThread.start();

        // устанавливаем MAC адрес подключенного устройства
        mDeviceId = device.getAddress();

        // оповещаем хендлер
        updateState("Подключаемся к " + device.getName());
    }

    /**
     * Останавливаем все потоки и зачищаем
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");

        // Сразу меняем наш статус
        mState = SERVICE_GATE_STATE_NONE;
        mStartThread = null;

        // Пытаемся отменить любое соединение
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Останавливаем последующую работу с подключеным устройством
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Останавливаем ожидание входящих подключений
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * Запись в ConnectedThread.
     *
     * @param message - Сообщение строка
     */
    public void sendMessage(String message) {
        // преобразования в байты
        byte[] send = message.getBytes(Charset.forName("cp1251"));
        // U+0098 stands for byte 0x98 of a firmware block, which cp1251 leaves without a character
        for (int i = 0; i < send.length; i++) {
            if (message.charAt(i) == '\u0098') send[i] = (byte) 0x98;
        }
        // Синхронизируем переменные при копировании временного объекта
        ConnectedThread connectedThread;
        // Only the reference is read under the lock; the blocking write runs outside it. Returns
        // silently when not connected.
        synchronized (this) {
            if (mState != SERVICE_GATE_STATE_CONNECTED) return;
            connectedThread = mConnectedThread;
        }
        // вызываем метод для записи в выходной поток
        connectedThread.write(send);
    }

    /**
     * Оповещаем хендлер о неуспешной попытке подключения к ус-ву
     */
    private synchronized void connectionFailed() {
        // Setting NONE first makes repeat failures no-ops until a thread changes the state again.
        // start() then resumes listening. An attempt cancelled by connect() or stop() reports
        // nothing.
        if (mState != SERVICE_GATE_STATE_NONE && Thread.currentThread() == mConnectThread) {
            mState = SERVICE_GATE_STATE_NONE;
            updateState("Не удается подключиться к устройству. Ожидайте (время подключения до 5 мин)");
            start();
        }
    }

    /**
     * Оповещаем хендлер о разрыве соединения
     */
    private synchronized void connectionLost() {
        // Same pattern as connectionFailed, for a link that dropped after read() failed or hit end
        // of stream.
        if (mState != SERVICE_GATE_STATE_NONE && Thread.currentThread() == mConnectedThread) {
            mState = SERVICE_GATE_STATE_NONE;
            updateState("Соединение с устройством было потеряно");
            start();
        }
    }

    // Поток ожидания входящих подключений
    private class AcceptThread extends Thread {
        // локальный server socket
        private final BluetoothServerSocket mmServerSocket;

        /**
         * Конструктор
         */
        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            // устанавливаем socket
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(NAME_SECURE, SPP_UUID_SECURE);
            } catch (IOException e) {
                Log.e(TAG, "Bluetooth Socket listen failed", e);
            }
            mmServerSocket = tmp;
            mState = SERVICE_GATE_STATE_LISTEN;
        }

        /**
         * Запускаем слушать socket.
         * Работает пока пока состояние не подключен или до cancel()
         */
        public void run() {
            Log.d(TAG, "Bluetooth Socket BEGIN mAcceptThread" + this);
            setName("AcceptThread Bluetooth");
            BluetoothSocket socket = null;

            // Слушаем пока не будет подключен socket (без socket, если listen не удался)
            while (mState != SERVICE_GATE_STATE_CONNECTED && mmServerSocket != null) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "Bluetooth Socket accept failed", e);
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                    synchronized (BluetoothService.this) {
                        // In LISTEN or CONNECTING, the incoming link wins and connected() cancels
                        // any outgoing attempt. In NONE or CONNECTED, the socket is closed and
                        // accepting goes on.
                        switch (mState) {
                            case SERVICE_GATE_STATE_LISTEN:
                            case SERVICE_GATE_STATE_CONNECTING:
                                // Производим подключение
                                connected(socket, socket.getRemoteDevice());
                                break;
                            case SERVICE_GATE_STATE_NONE:
                            case SERVICE_GATE_STATE_CONNECTED:
                                // Либо готов или закрыт получаем новое.
                                // Либо закрываем.
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Could not close unwanted Bluetooth socket", e);
                                }
                                break;
                        }
                    }
                }
            }
            Log.i(TAG, "END Bluetooth mAcceptThread");
        }

        public void cancel() {
            Log.d(TAG, "Bluetooth Socket cancel " + this);
            try {
                if (mmServerSocket != null) mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Bluetooth Socket close of server failed", e);
            }
        }

    }

    /**
     *
     * Для связи с удаленным устройством
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice  = device;
            BluetoothSocket tmp = null;

            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID_SECURE);
            } catch (IOException e) {
                Log.e(TAG, "Bluetooth Socket create failed", e);
            }
            mmSocket = tmp;
            mState   = SERVICE_GATE_STATE_CONNECTING;
        }

        public void run() {
            Log.i(TAG, "BEGIN mConnectThread Bluetooth");
            setName("ConnectThread Bluetooth");

            // Отменяем обнаружение устройств перед подключением
            mAdapter.cancelDiscovery();

            // Подключение к Socket
            try {
                // Блокирующий вызов, возвратит значение, только если
                // успешное подключение или исключение
                mmSocket.connect();
            } catch (IOException e) {
                // The socket is closed before the report; connectionFailed then restarts
                // listening.
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close Bluetooth socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }

            // сбрасываем наш поток
            synchronized (BluetoothService.this) {
                mConnectThread = null;
            }
            // запускаем работу с подключенным ус-вом
            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connect Bluetooth socket failed", e);
            }
        }
    }

    /**
     * Подключение процесса, после подключения удаленного устройства
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream     mmInStream;
        private final OutputStream    mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create Bluetooth ConnectedThread");
            mmSocket = socket;
            InputStream  tmpIn = null;
            OutputStream tmpOut = null;

            // получаем входной и выходной потоки BluetoothSocket
            try {
                tmpIn  = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Bluetooth temp sockets not created", e);
            }
            mmInStream  = tmpIn;
            mmOutStream = tmpOut;

            mState = SERVICE_GATE_STATE_CONNECTED;
        }

        /**
         * Collects reads into buffer until a line ends. A chunk starting with LF drops that byte,
         * and a chunk ending with CR ends the line without copying the CR. For example, chunks
         * "AB" and then "\nCD\r" give one message with arg1 = 4 and bytes "ABCD". A chunk that is
         * only LF also ends the line. Bytes past 10240 are dropped.
         */
        public void run() {
            Log.i(TAG, "BEGIN Bluetooth mConnectedThread");
            byte[] buffer     = new byte[10240]; // будет хранить то, что мы прочитали
            byte[] prebuffer  = new byte[1024];  // промежуточный буфер чтения
            int    cnt_bytes  = 0;               // число считанных байт в буфер
            int    cnt_pre_bytes;               // число считанных байт в промежуточный

            int i;

            // постоянно читаем, пока не выкинет ошибку
            while (mState == SERVICE_GATE_STATE_CONNECTED) {
                try {
                    // Читаем со входного потока
                    cnt_pre_bytes = mmInStream.read(prebuffer);
                    // если действительно что-то прочитали
                    if (cnt_pre_bytes != -1) {
                        // отбрасываем ведущий \n
                        if (prebuffer[0] == 10) {
                            cnt_pre_bytes--;
                            for(i = 0; i <= cnt_pre_bytes - 1; i++) {
                                prebuffer[i] = prebuffer[i + 1];
                            }
                        }
                        // ищем последний символ, он равен \r
                        if ((cnt_pre_bytes != 0) && (prebuffer[cnt_pre_bytes - 1] == 13)) {
                            i = 0;
                            while (cnt_pre_bytes != 1) {
                                // строка длиннее буфера обрезается
                                if (cnt_bytes < buffer.length) {
                                    buffer[cnt_bytes++] = prebuffer[i];
                                }
                                i++;
                                cnt_pre_bytes--;
                            }
                        } else if (cnt_pre_bytes != 0) { // иначе копируем прочитанное и читаем дальше
                            i = 0;
                            while (cnt_pre_bytes != 0) {
                                // строка длиннее буфера обрезается
                                if (cnt_bytes < buffer.length) {
                                    buffer[cnt_bytes++] = prebuffer[i];
                                }
                                i++;
                                cnt_pre_bytes--;
                            }
                            continue;
                        }
                        // вызываем хендлер и передаем туда прочитанное
                        if (mHandler != null) {
                            // A copy, so the next line cannot overwrite bytes still queued for the
                            // handler. Only the first arg1 bytes are valid.
                            Message msg = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_READ, cnt_bytes, -1, buffer.clone());
                            Bundle bundle = new Bundle();
                            bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_BT);
                            bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }

                        cnt_bytes = 0; // обнуляем количество считанных байтов в буфер
                    } else { // поток закрыт
                        Log.e(TAG, "Bluetooth disconnected");
                        connectionLost();
                        break;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Bluetooth disconnected", e);
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Записываем в выходной поток
         *
         * @param buffer - байты строки для записи
         */
        public void write(byte[] buffer) {
            // The handler gets the same array just written, and only after the write succeeds. A
            // failed write is only logged and leaves the state unchanged.
            try {
                mmOutStream.write(buffer);

                // вызываем хендлер и передаем туда записанное
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_WRITE, -1, -1, buffer);
                    Bundle bundle = new Bundle();
                    bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_BT);
                    bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            } catch (IOException e) {
                Log.e(TAG, "Bluetooth Exception during write", e);
            }
        }

        /**
         * Closing the socket makes the blocked read() throw, so run() ends through connectionLost.
         * That does nothing if stop() already set NONE.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connect Bluetooth socket failed", e);
            }
        }
    }



}
