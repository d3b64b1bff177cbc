/*
 * Shows a device's settings as an expandable grouped list, backed by a private file named after
 * the device id plus SETTINGS. A LIST_SETTINGS reply replaces that file with the setting
 * definitions and rebuilds the groups. A later SETTINGS reply fills in current values by setting
 * id, using the two index maps built during loading, and then rewrites the file. loadListSettings
 * must therefore run before refreshSettings, because the maps and adapter it creates are used
 * there. The refresh_user flag separates refreshes started by the user, which show snackbars, from
 * automatic ones, which go on to request the device status.
 */
package com.dordatra.zeexor.beaconwizard.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.dordatra.zeexor.beaconwizard.Fragments.Settings.DeviceSettingsRecyclerViewAdapter;
import com.dordatra.zeexor.beaconwizard.Fragments.Settings.GroupSettings;
import com.dordatra.zeexor.beaconwizard.Fragments.Settings.SettingsFields;
import com.dordatra.zeexor.beaconwizard.Gates.IServiceGate;
import com.dordatra.zeexor.beaconwizard.Message.IMessageSender;
import com.dordatra.zeexor.beaconwizard.Message.OnMessageListener;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.IMessageToDevice;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageGetListStatus;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageRefreshSettings;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageRefreshStatus;
import com.dordatra.zeexor.beaconwizard.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentSettings extends Fragment implements OnMessageListener, SettingsFields {
    /**
     * Suffix added to a device id to form the name of that device's settings file.
     */
    public static final String SETTINGS = "_SETTINGS";

    private TextView mTab_hint;
    private RecyclerView mRecyclerView;
    private Snackbar bar;

    /**
     * Group objects whose child lists hold one field list per setting, in file order.
     */
    private List<ParentObject> mGroupList;
    /**
     * Maps a setting id to its group index. A duplicate id later in the file overwrites the
     * earlier entry.
     */
    private HashMap<String, Integer> mSettingsGroupMap;
    /**
     * Maps a setting id to its position inside its group's child list. It is used together with
     * mSettingsGroupMap to reach a single setting.
     */
    private HashMap<String, Integer> mSettingsItemMap;
    private RecyclerView.Adapter mAdapter;

    /**
     * True while the pending exchange was started by the user, through the menu refresh or a sent
     * SET_SETTING.
     */
    private boolean refresh_user = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false );
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mTab_hint = (TextView) view.findViewById(R.id.tab_textview_hint);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_device_settings);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_fragment_settings_refresh:
                refresh_user = true;
                sendMessage(new MessageRefreshSettings());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //Settings loading/refresh
    public void loadListSettings(String idDevice) {
        ArrayList<String> allSettings;
        // A null id gives an empty list, so the hint is shown and an empty adapter is installed.
        if (idDevice != null) {
            allSettings = readFile(idDevice+SETTINGS);
        } else
            allSettings = new ArrayList<>();

        if (!allSettings.isEmpty())
            mTab_hint.setVisibility(View.GONE);
        else
            mTab_hint.setVisibility(View.VISIBLE);

        mSettingsGroupMap = new HashMap<>();
        mSettingsItemMap = new HashMap<>();
        mGroupList = new ArrayList<>();

        // Only consecutive lines with the same group name share a group; a name seen again later
        // starts a new group. The first line always starts one, even with an empty name.
        GroupSettings group = new GroupSettings(null);

        List<Object> settingsList = new ArrayList<>();
        for (int i=0; i<=allSettings.size()-1; i++) {
            ArrayList<String> paramList = parseSettingString(allSettings.get(i));

            //Value
            paramList.add(SERVICE_NONE);

            // Each setting is recorded in both maps under its SETTINGS_ID, pointing at its index
            // in the current group and at the index of the last group added.
            if (paramList.get(SETTINGS_GROUP).equals(group.getName())) {
                settingsList.add(paramList);
                mSettingsItemMap.put(paramList.get(SETTINGS_ID), settingsList.size()-1);
                mSettingsGroupMap.put(paramList.get(SETTINGS_ID), mGroupList.size()-1);
            } else {
                group = new GroupSettings(paramList.get(SETTINGS_GROUP));

                settingsList = new ArrayList<>();
                group.setChildObjectList(settingsList);

                mGroupList.add(group);

                settingsList.add(paramList);
                mSettingsItemMap.put(paramList.get(SETTINGS_ID), settingsList.size()-1);
                mSettingsGroupMap.put(paramList.get(SETTINGS_ID), mGroupList.size()-1);
            }
        }

        // A new adapter is built on every load, replacing the one left from any earlier device.
        mAdapter = new DeviceSettingsRecyclerViewAdapter(getContext(), mGroupList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private ArrayList<String> parseSettingString(String fields) {
        ArrayList<String> setting = new ArrayList<>();
        // A limit of -1 keeps trailing empty fields, so "a,b," yields three fields: a, b and an
        // empty string.
        Collections.addAll(setting, fields.split(",", -1));
        return setting;
    }

    private void refreshSettings(String deviceId, String settings) {
        // Each line is "name,value"; the value may contain commas. Lines without a comma and
        // names not in the loaded list are ignored.
        String []lines = settings.split("\n");
        // Each line is matched by id through the two maps built in loadListSettings, so this needs
        // a completed load for the same list.
        for (String line : lines) {
            String []paramList = line.split(",",2);

            if (paramList.length > 1 && paramList[0] != null && paramList[1] != null && mSettingsGroupMap.get(paramList[0]) != null) {
                ((ArrayList<String>)mGroupList.get(mSettingsGroupMap.get(paramList[0])).getChildObjectList().get(mSettingsItemMap.get(paramList[0]))).set(SETTINGS_PARAM, paramList[1]);
            }
        }
        // Redraws the list once, after all the values have been applied.
        mAdapter.notifyDataSetChanged();

        //Save
        String allSettings = "";
        for (int g=0; g<=mGroupList.size()-1; g++) {
            List<Object> group = mGroupList.get(g).getChildObjectList();

            for (int c=0; c<=group.size()-1; c++) {
                ArrayList<String> item = (ArrayList<String>)group.get(c);

                // The last element of each setting, the slot appended during loading, is left out,
                // so each saved line has the same fields as the line that was read. For example,
                // [a, b, c, X] is saved as "a,b,c\n".
                for (int i=0; i<=item.size()-2; i++) {
                    if (i != item.size()-2) {
                        allSettings = allSettings + item.get(i) + ",";
                    } else {
                        allSettings = allSettings + item.get(i) + "\n";
                    }
                }
            }
        }
        // Overwrites the device's settings file with the rebuilt text.
        writeFile(deviceId + SETTINGS, allSettings);
    }

    //Message handling
    @Override
    public void onMessage(int gateType, String deviceId, int messageType, String message) {
        switch (messageType) {
            case IServiceGate.SERVICE_GATE_MESSAGE_READ:
                String[] subStr = message.split(",", 2);
                switch (subStr[0]) {
                    case "LIST_SETTINGS":
                        // The file is written before loadListSettings, because loading reads the
                        // list back from that file.
                        writeFile(deviceId + SETTINGS, subStr[1]);

                        sendMessage(new MessageGetListStatus());
                        loadListSettings(deviceId);
                        break;
                    case "SETTINGS":
                        refreshSettings(deviceId, subStr[1]);
                        // An automatic refresh goes on to ask for the device status. A refresh
                        // started by the user only swaps the send snackbar for a receive snackbar,
                        // and does so only while the send snackbar is still showing.
                        if (refresh_user == false) {
                            sendMessage(new MessageRefreshStatus());
                        } else {
                            if (bar != null && bar.isShown()) {
                                bar = Snackbar.make(mRecyclerView, R.string.snackbar_fragment_receive_data, Snackbar.LENGTH_SHORT);
                                bar.show();
                            }
                        }
                        // Cleared after every SETTINGS reply, so the next reply counts as
                        // automatic unless something sets the flag again.
                        refresh_user = false;
                        break;
                }
                break;
            case IServiceGate.SERVICE_GATE_MESSAGE_WRITE:
                subStr = message.split(";",2);
                switch (subStr[0]) {
                    case "SET_SETTING":
                        // A sent setting change counts as started by the user, so the SETTINGS
                        // reply it triggers shows the snackbar and skips the status request.
                        refresh_user = true;
                        // falls through
                    case "REFRESH_SETTINGS":
                        bar = Snackbar.make(mRecyclerView, R.string.snackbar_fragment_send_data, Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {}
                                });
                        // The snackbar is always built but only shown for exchanges started by the
                        // user over gates other than SMS.
                        if (refresh_user && gateType != IServiceGate.SERVICE_GATE_TYPE_SMS)
                            bar.show();
                        break;
                }
                break;
        }
    }

    private void sendMessage(IMessageToDevice message) {
        // The host activity is cast to IMessageSender. A false result means the message was not
        // sent, and only a toast reports it.
        if (! ((IMessageSender)getActivity()).sendMessage(message))
            Toast.makeText(getActivity(), R.string.main_activity_subtitle_not_connected, Toast.LENGTH_SHORT).show();
    }

    //Read/write files
    private void writeFile(String filename, String data) {
        try {
            // MODE_PRIVATE replaces any existing file of that name. Write errors are only printed.
            BufferedWriter outputStreamWriter = new BufferedWriter((new OutputStreamWriter(getContext().openFileOutput(filename, Context.MODE_PRIVATE ))));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<String> readFile(String filename) {
        ArrayList<String> data = new ArrayList<String>();

        try {
            // A missing file throws an IOException, which is caught, so the method returns
            // whatever lines were read, possibly none. The caller then shows the hint.
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(getContext().openFileInput(filename)));
            String line;
            while ((line = inputReader.readLine()) != null)
                data.add(line);

            inputReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }
}
