/*
 * An SMS gate kept as one shared instance that tracks a phone number and a state and reports to a
 * Handler. connect stores the number and posts a state change. sendMessage echoes the text to the
 * handler and then opens the messaging screen. start and stop only change the state value.
 * setContext must run before sendMessage, because the messaging screen is opened from that
 * context.
 */
package com.dordatra.zeexor.beaconwizard.Gates;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.charset.Charset;

public class SmsService implements IServiceGate
{
    private static final String TAG = "SmsService";

    private String mDeviceId = ""; // строка - номер телефона
    private int mState = SERVICE_GATE_STATE_NONE;
    private Context mContext;
    private Handler mHandler;

    private static SmsService instance = null;

    private SmsService() {}

    public static SmsService getInstance()
    {
        if (null == instance)
            instance = new SmsService();
        return instance;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    @Override
    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }

    /**
     * Posts a state-change message with the current state in arg1, -1 in arg2 and the optional
     * text as obj, plus the SMS gate type and phone number in its data; with no handler set, it
     * only logs.
     */
    private synchronized void updateState(String text_to_ui)
    {
        mState = getState();
        Log.d(TAG, "updateState() -> " + mState);

        if (null != mHandler)
        {
            Message msg = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_STATE_CHANGE, this.mState, -1, text_to_ui);
            Bundle bundle = new Bundle();
            bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_SMS); // тип шлюза
            bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId); // строка - номер телефона
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void start()
    {
        mState = SERVICE_GATE_STATE_LISTEN;
    }

    @Override
    public void stop()
    {
        mState = SERVICE_GATE_STATE_NONE;
    }

    /**
     * The state becomes connected even for an empty or null number; only the posted text differs,
     * null on success and an error string otherwise.
     */
    @Override
    public void connect(String idDevice)
    {
        mDeviceId = idDevice;
        mState = SERVICE_GATE_STATE_CONNECTED;

        if (null != mDeviceId && !mDeviceId.isEmpty())
            updateState(null);
        else
        {
            String error_conn = "Невозможно подключиться - отсутствует номер телефона!";
            updateState(error_conn);
        }
    }

    @Override
    public void sendMessage(String message)
    {
        if (null != mHandler)
        {
            // The handler gets the text as cp1251 bytes, while sendSMS below gets the original
            // string.
            byte[] send = message.getBytes(Charset.forName("cp1251"));

            Message msg = mHandler.obtainMessage(SERVICE_GATE_MESSAGE_WRITE, -1, -1, send);
            Bundle bundle = new Bundle();
            bundle.putInt(SERVICE_GATE_TYPE, SERVICE_GATE_TYPE_SMS); // тип шлюза
            bundle.putString(SERVICE_GATE_DEVICE_ID, mDeviceId); // строка - номер телефона
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }

        sendSMS(mDeviceId, message);
    }

    @Override
    public int getState()
    {
        return mState;
    }

    /**
     * Sends nothing by itself: it opens the activity that handles the mms-sms view intent, with
     * address and body filled in for the user to send.
     */
    private void sendSMS(String phoneNumber, String message)//станд. Андроид сервис отправки сообщений
    {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.putExtra("address", phoneNumber);
        sendIntent.putExtra("sms_body", message);
        sendIntent.setType("vnd.android-dir/mms-sms");
        mContext.startActivity(sendIntent);
    }
}
