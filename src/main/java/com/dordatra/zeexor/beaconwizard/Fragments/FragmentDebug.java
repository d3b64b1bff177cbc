/*
 * Debug console screen that logs every message exchanged with a device as a timestamped line, and
 * lets the user type raw text to send. onCreate restores the log list from saved state, and
 * onViewCreated runs setupChat, which wraps that list in the adapter. onMessage needs that
 * adapter, so it must not be called before the view exists. Outgoing text goes through the host
 * activity as IMessageSender, wrapped in MessageDebug. The options menu clears the log, shares it,
 * or opens a .bin file chooser once storage permission is granted.
 */
package com.dordatra.zeexor.beaconwizard.Fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.dordatra.zeexor.beaconwizard.Gates.IServiceGate;
import com.dordatra.zeexor.beaconwizard.MainActivity;
import com.dordatra.zeexor.beaconwizard.Message.IMessageSender;
import com.dordatra.zeexor.beaconwizard.Message.OnMessageListener;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageDebug;
import com.dordatra.zeexor.beaconwizard.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FragmentDebug extends Fragment implements OnMessageListener {

    private static final String TAG = "FragmentDebug";
    private static final String DEBUG_LIST = "DEBUG_LIST";
    private static final String DEVICE_ID = "DEV_ID";

    /**
     * Id of the device whose messages are on screen. It starts empty, so the first onMessage
     * always clears the log and records the sender.
     */
    private String mDeviceId = "";

    /**
     * Array adapter for the conversation thread
     */
    private ArrayAdapter<String> mConversationArrayAdapter;

    /**
     * Backing list shared with mConversationArrayAdapter: adapter add and clear calls change this
     * same list, and it is saved and restored across recreation.
     */
    private ArrayList<String> mArrayList;
    /**
     * ListView for the conversation thread
     */
    private ListView mConversationView;
    /**
     * Edit text for out-going messages
     */
    private EditText mOutEditText;
    /**
     * Button to send messages
     */
    private AppCompatImageButton mSendButton;


    /**
     * StringBuffer for out-going messages
     */
    private StringBuffer mOutStringBuffer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is null on first creation; the list is then created in setupChat.
        if (savedInstanceState != null) {
            // Restore the state
            mArrayList = savedInstanceState.getStringArrayList(DEBUG_LIST);
            mDeviceId = savedInstanceState.getString(DEVICE_ID);
        }

        // Without this, onCreateOptionsMenu is never called and the debug menu does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debug, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mConversationView = (ListView) view.findViewById(R.id.debug_list_in);
        mOutEditText = (EditText) view.findViewById(R.id.debug_edit_text_out);
        mSendButton = (AppCompatImageButton) view.findViewById(R.id.debug_button_send);

        // setupChat must run after the three lookups above, because it attaches listeners to those
        // views.
        setupChat(); // Настраиваем окно чата
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreate restore the log after rotation or process recreation.
        outState.putStringArrayList(DEBUG_LIST, mArrayList);
        outState.putString(DEVICE_ID, mDeviceId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_debug, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_fragment_debug_clear:
                // The adapter is not told about direct list changes, so notifyDataSetChanged is
                // needed for the ListView to redraw.
                mArrayList.clear();
                mConversationArrayAdapter.notifyDataSetChanged();
                break;

            case R.id.menu_fragment_debug_share:
                // With nothing logged, it returns early and no share chooser opens.
                if (mArrayList.isEmpty()) return true;
                // A copy, since lines keep being added to mArrayList on the UI thread.
                final ArrayList<String> lines = new ArrayList<>(mArrayList);
                // Lines are joined with a blank line after each one, so ["a","b"] becomes
                // "a\n\nb\n\n".
                Thread sendThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        String listString = "";
                        for (String s : lines) {
                            listString += s + "\n\n";
                        }
                        sendIntent.putExtra(Intent.EXTRA_TEXT, listString);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }
                });
                sendThread.start();

                break;

            case R.id.menu_fragment_debug_update_firmware:
                // Storage is granted at run time from SDK 23; the chooser then opens from
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The request code is 0. onRequestPermissionsResult does not check it and only
                    // looks at the first grant result.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                } else {
                    showFileChooser();
                }
                break;

        }

        // Each handled case breaks to here, so super's result is returned for them too.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied or cancelled request (an empty results array) leaves the chooser closed.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFileChooser();
        }
    }

    private void showFileChooser() {
        // The builder takes the host activity, cast to MainActivity, so the activity must be a
        // MainActivity.
        new FileChooserDialog
                .Builder((MainActivity) getActivity())
                .initialPath("/sdcard/Download")
                .extensionsFilter(".bin") // firmware files only
                .goUpLabel("..")
                .show();
    }

    /**
     * Настраиваем окно чата для устройства. В данном методе настраиваем массив-адаптер
     * для ListView, описываем слушатель нажатий для поля отправки текстов и самой
     * кнопки «Отправить»
     */
    private void setupChat() {
        Log.d(TAG, "setupChat()");

        // A list restored in onCreate is reused, so the log survives recreation; otherwise it
        // starts empty.
        if (mArrayList == null) mArrayList = new ArrayList<String>();
        // Инициализируем массив-адаптер для буфера разговора
        mConversationArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.message, mArrayList);

        mConversationView.setAdapter(mConversationArrayAdapter);
        mConversationView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // Share the text of the long-clicked entry
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The cast assumes each row inflated from R.layout.message is itself a TextView.
                final String listString = ((TextView) view).getText().toString();
                sendIntent.putExtra(Intent.EXTRA_TEXT, listString);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                return false;
            }
        });
        // Инициализируем слушатель EditText (нажатие на «Отправить» на клавиатуре)
        mOutEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Отправляем при отпускании клавиши Enter
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                    String message = view.getText().toString();
                    sendMessage(message);
                }
                // Every editor action is consumed, including the Enter key-down that is ignored
                // above.
                return true;
            }
        });
        // Отправляем сообщение из поля ввода нажатием кнопки «Отправить»
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The text is read through the fragment's root view; if the view is already gone,
                // the click does nothing.
                View view = FragmentDebug.this.getView();
                if (null != view) {
                    TextView textView = (TextView) view.findViewById(R.id.debug_edit_text_out);
                    String message = textView.getText().toString();
                    sendMessage(message);
                }
            }
        });

        // Инициализируем хранилище для отсылаемых сообщений
        mOutStringBuffer = new StringBuffer("");
    }

    @Override
    public void onMessage(int gate, String deviceId, int msgType, String data) {
        // This is a substring test: with "AB12" stored, an id "B1" counts as the same device and
        // the log is kept.
        if (!mDeviceId.contains(deviceId)) {
            mDeviceId = deviceId;
            mArrayList.clear();
            mConversationArrayAdapter.notifyDataSetChanged();
        }
        // Unknown gate values keep this "BT" label.
        String dirStr = "BT";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateTime = sdf.format(new Date());

        // gate: 0 - BT, 1 - internet, 2 - SMS
        switch (gate) {
            case IServiceGate.SERVICE_GATE_TYPE_BT:
                dirStr = "BT";
                break;
            case IServiceGate.SERVICE_GATE_TYPE_INTERNET:
                dirStr = "INTERNET";
                break;
            case IServiceGate.SERVICE_GATE_TYPE_SMS:
                dirStr = "SMS";
                break;
        }

        // message type: 2 - incoming, 3 - outgoing
        switch (msgType) {
            case IServiceGate.SERVICE_GATE_MESSAGE_READ:
                mConversationArrayAdapter.add(currentDateTime + "\n" + dirStr + " << " + " " + data);
                break;
            case IServiceGate.SERVICE_GATE_MESSAGE_WRITE:
                // replace long firmware string
                String strMsg;
                // The limit of 2 keeps any later ';' inside the payload. For example,
                // "FWBLOCK;0123456789ABCDEF" is logged as "FWBLOCK;0123456789...(16)". Math.min
                // handles short payloads: "FWBLOCK;abc" becomes "FWBLOCK;abc...(3)". Data without
                // ';' gives a one-element array and is logged whole.
                String strArray[] = data.split(";", 2);
                if (strArray[0].contentEquals("FWBLOCK") && strArray.length > 1) {
                    strMsg = strArray[0] + ";" + strArray[1].substring(0, Math.min(10, strArray[1].length())) + "..." + "(" + strArray[1].length() + ")";
                } else {
                    strMsg = data;
                }

                mConversationArrayAdapter.add(currentDateTime + "\n" + dirStr + " >> " + " " + strMsg);
                break;
        }

    }

    private void sendMessage(String message) {

        // Empty input is ignored silently.
        if (message.length() > 0) {
            // The host activity must implement IMessageSender. A false return means the message
            // was not sent, and a "not connected" toast is shown.
            if (!((IMessageSender) getActivity()).sendMessage(new MessageDebug(message))) {
                Toast.makeText(getActivity(), R.string.main_activity_subtitle_not_connected, Toast.LENGTH_SHORT).show();
            } else {
                // Сбрасываем строковый буфер к нулю
                mOutStringBuffer.setLength(0);
                // The input field is cleared only after a successful send, so failed text stays in
                // place for another try.
                mOutEditText.setText(mOutStringBuffer);
            }
        }
    }
}
