/*
 * Handles incoming SMS broadcasts: it collects each PDU's sender and body, appends bodies from
 * numbers that match a stored device to that device and saves it, and raises one notification if
 * at least one matched. Tapping the notification opens MainActivity with the SMS extra set to MSG.
 */
package com.dordatra.zeexor.beaconwizard.Gates;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.dordatra.zeexor.beaconwizard.Device;
import com.dordatra.zeexor.beaconwizard.DeviceManager;
import com.dordatra.zeexor.beaconwizard.MainActivity;
import com.dordatra.zeexor.beaconwizard.R;

import java.util.ArrayList;

public class SmsReceiver extends BroadcastReceiver
{
    public static final String MSG = "MSG";
    public static final String SMS = "SMS";
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();           // ---sms появилось---
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        ArrayList<String> msgList = new ArrayList<String>();

        if (bundle != null)
        {
            // Each PDU becomes its own entry, so a long SMS delivered in several parts is stored
            // as several messages; the number and body lists stay aligned by index.
            Object[] pdus = (Object[]) bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[pdus.length];
            for (int i=0; i<msgs.length; i++)
            {
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                phoneNumberList.add(msgs[i].getOriginatingAddress());
                msgList.add(msgs[i].getMessageBody().toString());
            }
        }

        int cnt = 0;

        DeviceManager deviceManager = new DeviceManager(context);

        for (int i = 0; i <= phoneNumberList.size() - 1; i++)
        {
            // A number with no stored device gives null and its body is dropped; each match is
            // saved right away, before the next entry is looked up.
            Device device = deviceManager.getDevicePhoneNumber(phoneNumberList.get(i));
            if (null != device)
            {
                // Pooled under the SMS gate type, the one this package's SMS gate reports.
                device.addMessage(IServiceGate.SERVICE_GATE_TYPE_SMS, msgList.get(i));
                deviceManager.saveDevice(device);
                cnt++;
            }
        }

        if (0 != cnt)
        {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The tone comes from the app preference, falling back to the system default
            // notification sound when that key has never been set.
            Uri notifications_ringtone = Uri.parse(pref.getString("pref_connect_notifications_ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString()));

            Notification notif;
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marks the launch with extra SMS = MSG, the two public constants above, so this start
            // can be told apart from a normal launch.
            notificationIntent.putExtra(SMS, MSG);
            notif = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setTicker("сообщение от устройства")
                    .setContentText("принято СМС от устройства")
                    .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setSound(notifications_ringtone)
                    .setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
                    .getNotification();
            // The fixed id of 1 makes a later batch replace the earlier notification instead of
            // adding a second one.
            nm.notify(1, notif);
        }
    }
}
