package com.dordatra.zeexor.beaconwizard.Gates;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * TCP counterpart of the Bluetooth gate. The peer is always mInternetAddress; the id passed to
 * connect() is only stored and reported as mDeviceId.
 */
public class InternetService implements IServiceGate  {
    // дебаг
    private static final String TAG = "InternetService";

    private static InternetService instance;

    // id устройства / ip адрес/телефон
    private String mDeviceId = "";
    // Адрес объекта интернета (IP/DNS:Port)
    private static String mInternetAddress = "8.8.8.8:80";

    // Хендлер сервиса
    private Handler mHandler;

    // нитки для подключения/принятия входящих подключений/работы с подключенным устройством
    private ConnectThread mConnectThread;
    private AcceptThread  mAcceptThread;
    private ConnectedThread mConnectedThread;
    // состояние
    private int mState;
    private int mNewState;

    /**
     * Конструктор
     */
    private InternetService() {
        mState    = SERVICE_GATE_STATE_NONE;
        mNewState = mState;
    }

    public static InternetService getInstance(String internetAddress) {
        if(instance == null) {
            instance = new InternetService();
        }
        // Replaced on every call, even when the instance already exists; the new address takes
        // effect from the next connect().
        mInternetAddress = internetAddress;
        Log.d(TAG, "create " + TAG);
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
            Message msg     = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_STATE_CHANGE, mNewState, -1, text);
            Bundle  bundle  = new Bundle();
            bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_INTERNET);
            bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId);
            msg.setData(bundle);
            // Sent at once, unlike the delayed message of the Bluetooth gate.
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Возвращает текущее состояние соединения
     * @return - текущее состояние соединения
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * Инициализация и старт сервиса. Вызывается в Активити
     */
    public synchronized void start() {
        // Only drops the outgoing attempt and the current link; no listener is opened here.
        Log.d(TAG, "start");

        // Сразу меняем наш статус
        mState = SERVICE_GATE_STATE_NONE;

        // Отменяем попытку установки соединения
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        // Отменяем текуще соединение
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

    }

    /**
     * Процесс соединения с удаленным по интернету устройством
     * @param idDevice - IP адрес устройства для подключения
     */
    public synchronized void connect(String idDevice) {
        // Same skip rule as the Bluetooth gate, for an equal id. Since the target does not depend
        // on idDevice, a new id only forces a reconnect to the same address.
        if(((mState != SERVICE_GATE_STATE_CONNECTED) && (mState != SERVICE_GATE_STATE_CONNECTING)) || (!mDeviceId.equals(idDevice))) {
            mDeviceId = idDevice;
            Log.d(TAG, "connect to: " + idDevice);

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
            mConnectThread = new ConnectThread(mInternetAddress);
            mConnectThread.start();

            updateState(null);
        }
    }

    /**
     * Запускаем работу с удаленным IP устройством
     *
     * @param socket - сокет подключения устройств
     */
    private synchronized void connected(Socket socket) {
        // No accept thread is touched here, unlike in the Bluetooth gate.
        Log.d(TAG, "connected Internet Socket");

        // Отменяем потоки для подключения
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}

        // Отменяем далее работу с подключенным устройством
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        // Запускаем работу с подключенным ус-вом
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // оповещаем хендлер
        updateState("Connected to " + mDeviceId);
    }

    /**
     * Останавливаем все потоки и зачищаем
     */
    public synchronized void stop() {
        Log.d(TAG, "stop");

        // Сразу меняем наш статус
        mState = SERVICE_GATE_STATE_NONE;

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
    }

    /**
     * Запись в ConnectedThread.
     *
     * @param message - Сообщение строка
     */
    public void sendMessage(String message) {
        // преобразования в байты
        byte[] send = message.getBytes(Charset.forName("cp1251"));
        // Синхронизируем переменные при копировании временного объекта
        ConnectedThread connectedThread;
        // Only the reference is read under the lock; the write runs outside it. Returns silently
        // when not connected.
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
        // Only reports. Nothing is restarted, so a new connect() is needed. An attempt cancelled
        // by connect() or stop() reports nothing.
        if (mState != SERVICE_GATE_STATE_NONE && Thread.currentThread() == mConnectThread) {
            mState = SERVICE_GATE_STATE_NONE;
            updateState("Unable to connect device");
        }
    }

    /**
     * Оповещаем хендлер о разрыве соединения
     */
    private synchronized void connectionLost() {
        // A link cancelled by connect(), start() or stop() reports nothing.
        if (mState != SERVICE_GATE_STATE_NONE && Thread.currentThread() == mConnectedThread) {
            mState = SERVICE_GATE_STATE_NONE;
            updateState("Device connection was lost");
        }
    }

    /**
     * Поток ожидания входящих подключений
     */
    private class AcceptThread extends Thread {
        // локальный server socket
        private ServerSocket mmServerSocket;

        /**
         * Конструктор
         */
        public AcceptThread() {
            // устанавливаем socket
            try {
                // Fixed port 7777 on all interfaces. If the port is in use, the exception is only
                // logged.
                mmServerSocket = new ServerSocket(7777);
            } catch (IOException e) {
                Log.e(TAG, "Internet Socket listen failed", e);
            }
            mState = SERVICE_GATE_STATE_LISTEN;
        }

        /**
         * Запускаем слушать socket.
         * Работает пока пока состояние не подключен или до cancel()
         */
        public void run() {
            Log.d(TAG, "Internet Socket BEGIN mAcceptThread" + this);
            setName("AcceptThread Internet");
            Socket socket = null;
            // Слушаем пока не будет подключен socket
            while (mState != SERVICE_GATE_STATE_CONNECTED) {
                try {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();
                } catch (IOException e) {
                    Log.e(TAG, "Internet Socket accept failed", e);
                    break;
                }
                // If a connection was accepted
                if (socket != null) {
                synchronized (InternetService.this) {
                    switch (mState) {
                        case SERVICE_GATE_STATE_LISTEN:
                        case SERVICE_GATE_STATE_CONNECTING:
                            // Производим подключение
                            connected(socket);
                            break;
                        case SERVICE_GATE_STATE_NONE:
                        case SERVICE_GATE_STATE_CONNECTED:
                            // Либо готов или закрыт получаем новое.
                            // Либо закрываем.
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Log.e(TAG, "Could not close unwanted Internet socket", e);
                            }
                            break;
                        }
                    }
                }
            }
            Log.i(TAG, "END Internet mAcceptThread");
        }

        public void cancel() {
            Log.d(TAG, "Internet Socket cancel " + this);
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Internet Socket close of server failed", e);
            }
        }

    }

    /**
     * Поток для связи с удаленным IP устройством
     */
    private class ConnectThread extends Thread {
        private final Socket mmSocket;
        private String mmDstIPAddress;
        private int mmDstIPPort;

        public ConnectThread(String dst_ip_address_port) {

            // Сразу разделяем адрес и порт
            mmDstIPAddress = dst_ip_address_port.split(":", 2)[0];
            mmDstIPPort = Integer.parseInt(dst_ip_address_port.split(":", 2)[1]);
            // Made here, so that cancel() can close it while the connect below still blocks.
            mmSocket = new Socket();
            mState   = SERVICE_GATE_STATE_CONNECTING;
        }
        public void run() {
            Log.i(TAG, "BEGIN mConnectThread Internet");
            setName("ConnectThread Internet");

            // Подключение к Socket
            try {
                // Блокирующий вызов, возвратит значение, только если
                // успешное подключение или исключение
                mmSocket.connect(new InetSocketAddress(mmDstIPAddress, mmDstIPPort));
            } catch (IOException e) {
                // закрываем сокет, если подключение не удалось
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close Internet socket during connection failure", e2);
                }
                connectionFailed();
                return;
            }

            // сбрасываем наш поток
            synchronized (InternetService.this) {
                // A connect() or stop() meanwhile has cancelled this attempt and closed its socket.
                if (mConnectThread != this) return;
                mConnectThread = null;
                // запускаем работу с подключенным ус-вом
                connected(mmSocket);
            }
        }

        public void cancel() {
            // Closing the socket ends a connect that still blocks.
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connect Internet socket failed", e);
            }
        }
    }

    /**
     * Подключение процесса, после подключения удаленного устройства
     */
    private class ConnectedThread extends Thread {
        private final Socket mmSocket;
        private final InputStream     mmInStream;
        private final OutputStream    mmOutStream;

        public ConnectedThread(Socket socket) {
            Log.d(TAG, "create Internet ConnectedThread");
            mmSocket = socket;
            InputStream  tmpIn = null;
            OutputStream tmpOut = null;

            // получаем входной и выходной потоки сокета
            try {
                tmpIn  = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "Internet temp sockets not created", e);
            }
            mmInStream  = tmpIn;
            mmOutStream = tmpOut;

            mState = SERVICE_GATE_STATE_CONNECTED;
        }

        /**
         * No framing here: every read is forwarded as one message, whatever its length.
         */
        public void run() {
            Log.i(TAG, "BEGIN Internet mConnectedThread");
            byte[] buffer     = new byte[1024]; // будет хранить то, что мы прочитали
            int    bytes;

            // постоянно читаем, пока не выкинет ошибку
            while (mState == SERVICE_GATE_STATE_CONNECTED) {
                try {
                    // Читаем со входного потока
                    bytes = mmInStream.read(buffer);
                    // если действительно что-то прочитали
                    if (bytes != -1) {
                        // вызываем хендлер и передаем туда прочитанное
                        if (mHandler != null) {
                            // A copy, so the next read cannot overwrite bytes still queued for the
                            // handler. Only the first arg1 bytes belong to this message.
                            Message msg = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_READ, bytes, -1, buffer.clone());
                            Bundle bundle = new Bundle();
                            bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_INTERNET);
                            bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }

                    } else { // поток закрыт
                        Log.e(TAG, "Internet disconnected");
                        connectionLost();
                        break;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Internet disconnected", e);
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
            try {
                mmOutStream.write(buffer);

                // вызываем хендлер и передаем туда записанное
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_WRITE, -1, -1, buffer);
                    Bundle bundle = new Bundle();
                    bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_INTERNET);
                    bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            } catch (IOException e) {
                Log.e(TAG, "Internet Exception during write", e);
            }
        }

        /**
         * Closing the socket makes the blocked read() throw, so run() ends through connectionLost.
         */
        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connect Internet socket failed", e);
            }
        }
    }
}
