/*
 * Shows a device's status values as a grouped, expandable list and keeps them in a private file
 * for each device. loadListStatus builds the list from the file named by the device id plus
 * STATUS, one comma-separated row per line. onMessage replaces that file when a LIST_STATUS reply
 * arrives and patches single values when a STATUS reply arrives; refreshStatus then writes the
 * whole list back. Two maps from status id, one to the group index and one to the row index within
 * the group, let refreshStatus find a row without searching, so they must be rebuilt whenever
 * mGroupList is. Refresh requests go out through the host activity, which must implement
 * IMessageSender.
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
import com.dordatra.zeexor.beaconwizard.Fragments.Status.DeviceStatusRecyclerViewAdapter;
import com.dordatra.zeexor.beaconwizard.Fragments.Status.GroupStatus;
import com.dordatra.zeexor.beaconwizard.Fragments.Status.StatusFields;
import com.dordatra.zeexor.beaconwizard.Gates.IServiceGate;
import com.dordatra.zeexor.beaconwizard.Message.IMessageSender;
import com.dordatra.zeexor.beaconwizard.Message.OnMessageListener;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.IMessageToDevice;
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

public class FragmentStatus extends Fragment implements OnMessageListener, StatusFields{

    /**
     * Suffix added to the device id to name that device's status file, so each device gets its own
     * file.
     */
    public final static String STATUS = "_STATUS";

    /**
     * Groups shown by the adapter; each holds its rows as ArrayList<String> objects, which
     * refreshStatus edits in place.
     */
    private List<ParentObject> mGroupList;

    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Maps a status id to the index of its group in mGroupList. Only loadListStatus fills it; with
     * a duplicate id, the later row wins.
     */
    private HashMap<String, Integer> mStatusGroupMap;
    /**
     * Maps a status id to the index of its row inside that group's child list; it is always read
     * together with mStatusGroupMap.
     */
    private HashMap<String, Integer> mStatusItemMap;
    private TextView mTab_hint;

    /**
     * Last snackbar built for a send; onMessage checks whether it is still on screen before
     * showing the reply notice.
     */
    private Snackbar bar;
    /**
     * Set when the user asks for a refresh or sends a control change, so the STATUS reply that
     * answers it shows a notice; every STATUS reply clears it.
     */
    private boolean refresh_user = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, so the refresh item would not appear.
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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views looked up in onViewCreated come from this layout.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mTab_hint = (TextView) view.findViewById(R.id.tab_textview_hint);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_device_settings);
        mRecyclerView.setHasFixedSize(true);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_status, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_fragment_status_refresh:
                // Set before sending so that the STATUS reply to this request shows the
                // received-data snackbar.
                refresh_user = true;
                sendMessage(new MessageRefreshStatus());
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list, both maps and the adapter from the stored file; a null id gives an empty
     * list with the hint. Must run after onViewCreated, since it uses the views found there.
     */
    public void loadListStatus(String idDevice) {
        ArrayList<String> allStatus;
        if (idDevice != null)
            allStatus = readFile(idDevice + STATUS);
        else
            allStatus = new ArrayList<>();


        // When there is no file yet the hint stays visible, because readFile then returns an empty
        // list.
        if (!allStatus.isEmpty()) mTab_hint.setVisibility(View.GONE);
        else mTab_hint.setVisibility(View.VISIBLE);

        mStatusGroupMap = new HashMap<>();
        mStatusItemMap = new HashMap<>();

        mGroupList = new ArrayList<>();

        GroupStatus group = new GroupStatus(null);
        List<Object> statusList = new ArrayList<>();

        // Groups form from runs of consecutive lines with the same field 1. A group name that
        // comes back after a different one starts a second group of that name. The first line
        // always starts a group, even with an empty name.
        for (int i = 0; i <= allStatus.size() - 1; i++) {
            ArrayList<String> paramList = parseStatusString(allStatus.get(i));

            // An extra last field is added to every row; refreshStatus leaves the last field out
            // when saving, so this field never reaches the file.
            paramList.add(SERVICE_NONE);

            // Field 0 is the status id, field 1 its group name
            if (paramList.get(STATUS_GROUP).equals(group.getName()))
            {
                statusList.add(paramList);
                // Indexes are taken right after the add, so size minus one is the new row's place.
                // Example: the third row of the second group maps to item 2 and group 1.
                mStatusItemMap.put(paramList.get(STATUS_ID), statusList.size() - 1);
                mStatusGroupMap.put(paramList.get(STATUS_ID), mGroupList.size() - 1);
            }
            else
            {
                group = new GroupStatus(paramList.get(STATUS_GROUP));
                statusList = new ArrayList<>();
                group.setChildObjectList(statusList);
                mGroupList.add(group);
                statusList.add(paramList);
                mStatusItemMap.put(paramList.get(STATUS_ID), statusList.size() - 1);
                mStatusGroupMap.put(paramList.get(STATUS_ID), mGroupList.size() - 1);
            }
        }

        // A new adapter replaces the old one on each load, wrapping the fresh mGroupList.
        mAdapter = new DeviceStatusRecyclerViewAdapter(getContext(), mGroupList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private ArrayList<String> parseStatusString(String fields){
        ArrayList<String> status = new ArrayList<>();
        // The limit -1 keeps trailing empty fields, so "a,b,," gives four fields rather than two.
        Collections.addAll(status, fields.split(",", -1));
        return status;
    }

    /**
     * Each line of data is "id,value". Only ids already in the maps are updated and other lines
     * are skipped. The split limit of 2 keeps any further commas inside the value.
     */
    private void refreshStatus(String idDevice, String data)
    {
        String[] newData = data.split("\n");
        for (String newDatum : newData) {
            String[] paramList = newDatum.split(",", 2);
            if (paramList.length > 1 && paramList[0] != null && paramList[1] != null)
                if (mStatusGroupMap.get(paramList[0]) != null)
                    ((ArrayList<String>) mGroupList.get(mStatusGroupMap.get(paramList[0]))
                            .getChildObjectList()
                            .get(mStatusItemMap.get(paramList[0])))
                            .set(STATUS_PARAM, paramList[1]);
        }
        // The views are refreshed before the file is written, so the display updates even if the
        // write fails.
        mAdapter.notifyDataSetChanged();
        // В файл
        String allStatus = "";
        // Rebuilds the file text from every row. All fields except the last are joined with commas
        // and each row ends with a newline, so a row id,group,21 plus the added last field is
        // written as "id,group,21\n".
        for (int g = 0; g <= mGroupList.size() - 1; g++)
        {
            List<Object> group = mGroupList.get(g).getChildObjectList();
            for (int c = 0; c <= group.size() - 1; c++)
            {
                ArrayList<String> item = (ArrayList<String>) group.get(c);
                for (int i = 0; i <= item.size() - 2; i++)
                    if (i != item.size() - 2) allStatus += item.get(i) + ",";
                    else allStatus +=  item.get(i) + "\n";
            }
        }
        // Overwrites the device's file, so the next loadListStatus shows the patched values.
        writeFile(idDevice + STATUS, allStatus);
    }

    /**
     * Handles both replies read from the device and copies of messages just written to it. A read
     * message is split at its first comma into a command and its data, and a written message at
     * its first semicolon.
     */
    @Override
    public void onMessage(int gateType, String deviceId, int messageType, String message) {
        switch (messageType){
            case IServiceGate.SERVICE_GATE_MESSAGE_READ: {
                String[] subStr = message.split(",", 2);
                switch (subStr[0])
                {
                    case "STATUS":
                        refreshStatus(deviceId, subStr[1]);
                        // The short notice replaces the send snackbar only while that snackbar is
                        // still on screen after a user request.
                        if (refresh_user && bar != null && bar.isShown())
                        {
                            bar = Snackbar.make(mRecyclerView, R.string.snackbar_fragment_receive_data, Snackbar.LENGTH_SHORT);
                            bar.show();
                        }
                        refresh_user = false;
                        break;
                    case "LIST_STATUS":
                        // The received list replaces the stored file first, so loadListStatus
                        // reads the new list from it.
                        writeFile(deviceId + STATUS, subStr[1]);
                        loadListStatus(deviceId);
                        break;
                    default:
                        break;
                }
                break;
            } case IServiceGate.SERVICE_GATE_MESSAGE_WRITE: {
                String[] subStr = message.split(";", 2);
                boolean send = true;
                boolean snackbar = true;
                // Only SET_CONTROL and REFRESH_STATUS build the send snackbar; any other written
                // message is ignored here.
                switch (subStr[0]) {
                    case "SET_CONTROL":
                        // A control change counts as a user request, so its STATUS reply also
                        // shows a notice.
                        refresh_user = true;
                        break;
                    case "REFRESH_STATUS":
                        break;
                    default:
                        send = false;
                        snackbar = false;
                        break;
                }

                if (send)
                {
                    if (snackbar)
                    {
                        bar = Snackbar.make(mRecyclerView, R.string.snackbar_fragment_send_data, Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                });
                    }
                    // The snackbar is shown only for a user request and not for the SMS gate. A
                    // REFRESH_STATUS that was not started from the menu builds the snackbar but
                    // leaves it hidden.
                    if (refresh_user && gateType != IServiceGate.SERVICE_GATE_TYPE_SMS)
                        bar.show();
                }
                break;
            } default:
                break;
        }
    }

    private void sendMessage(IMessageToDevice message){
        // The host activity must implement IMessageSender. A false return means nothing was sent,
        // and a toast says so.
        if (!((IMessageSender) getActivity()).sendMessage(message))
            Toast.makeText(getActivity(), R.string.main_activity_subtitle_not_connected, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the file's content in app-private storage. An IOException is only printed, so the
     * caller gets no sign that the write failed.
     */
    private void writeFile(String filename, String data){
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(getContext().openFileOutput(filename,
                    Context.MODE_PRIVATE)));
            bw.write(data);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's lines in order. A missing file throws FileNotFoundException, which is an
     * IOException, so the result is then an empty list.
     */
    private ArrayList<String> readFile(String filename){
        ArrayList<String> data = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(getContext().openFileInput(filename)));
            String str;
            while ((str = br.readLine()) != null)
                data.add(str);
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }
}
