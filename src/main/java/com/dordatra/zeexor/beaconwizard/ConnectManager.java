package com.dordatra.zeexor.beaconwizard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.dordatra.zeexor.beaconwizard.Gates.IServiceGate;
import com.dordatra.zeexor.beaconwizard.Message.OnMessageListener;
import com.dordatra.zeexor.beaconwizard.Message.OnStateListener;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.IMessageToDevice;

import java.nio.charset.Charset;

/**
 * Holds the gates by type and owns the handler they post to. Their posts reach the listeners on
 * the main thread: state changes as onState, received (2) and sent (3) bytes as onMessage.
 */
public class ConnectManager {
    // кодировка устройства на всех шлюзах
    private static final Charset CHARSET = Charset.forName("cp1251");

    private final SparseArray<IServiceGate> mServiceGates = new SparseArray<>();
    private OnMessageListener mOnMessageListener;
    private OnStateListener mOnStateListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int gateType = msg.getData().getInt(IServiceGate.SERVICE_GATE_TYPE);
            String deviceId = msg.getData().getString(IServiceGate.SERVICE_GATE_DEVICE_ID);
            switch (msg.what) {
                case IServiceGate.SERVICE_GATE_MESSAGE_STATE_CHANGE:
                    if (mOnStateListener != null) {
                        mOnStateListener.onState(gateType, deviceId, msg.arg1, (String) msg.obj);
                    }
                    break;
                case IServiceGate.SERVICE_GATE_MESSAGE_READ:
                    // только первые arg1 байт принадлежат сообщению
                    if (mOnMessageListener != null) {
                        mOnMessageListener.onMessage(gateType, deviceId, msg.what,
                                new String((byte[]) msg.obj, 0, msg.arg1, CHARSET));
                    }
                    break;
                case IServiceGate.SERVICE_GATE_MESSAGE_WRITE:
                    if (mOnMessageListener != null) {
                        mOnMessageListener.onMessage(gateType, deviceId, msg.what, new String((byte[]) msg.obj, CHARSET));
                    }
                    break;
            }
        }
    };

    /**
     * The gates keep their own contexts; the manager needs none of its own.
     */
    public ConnectManager(Context context) {
    }

    public void setOnMessageListener(OnMessageListener listener) {
        mOnMessageListener = listener;
    }

    public void setOnStateListener(OnStateListener listener) {
        mOnStateListener = listener;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Keeps the gate under its type and starts it, unless it already runs (a recreated activity
     * registers the same gates again and keeps their links).
     */
    public void addServiceGate(int type, IServiceGate gate) {
        mServiceGates.put(type, gate);
        if (gate.getState() == IServiceGate.SERVICE_GATE_STATE_NONE) {
            gate.start();
        }
    }

    public int getState(int type) {
        IServiceGate gate = mServiceGates.get(type);
        return gate == null ? IServiceGate.SERVICE_GATE_STATE_NONE : gate.getState();
    }

    public void connect(int type, String deviceId) {
        IServiceGate gate = mServiceGates.get(type);
        if (gate != null) {
            gate.connect(deviceId);
        }
    }

    public void disconnect(int type) {
        IServiceGate gate = mServiceGates.get(type);
        if (gate != null) {
            gate.stop();
        }
    }

    /**
     * @return false when the gate is missing or not connected; nothing is sent then
     */
    public boolean sendMessage(int type, IMessageToDevice message) {
        IServiceGate gate = mServiceGates.get(type);
        if (gate == null || gate.getState() != IServiceGate.SERVICE_GATE_STATE_CONNECTED) {
            return false;
        }
        gate.sendMessage(message.getMessage());
        return true;
    }
}
