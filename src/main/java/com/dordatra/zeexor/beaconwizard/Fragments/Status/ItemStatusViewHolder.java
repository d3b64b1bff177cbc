/*
 * Holds one status row card. The constructor finds the name and state texts, the switch and the
 * clickable card once. On each bind, DeviceStatusRecyclerViewAdapter shows either the state text
 * or the switch and replaces the card's click listener.
 */
package com.dordatra.zeexor.beaconwizard.Fragments.Status;

import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.dordatra.zeexor.beaconwizard.R;

public class ItemStatusViewHolder extends ChildViewHolder {

    public TextView textName;
    public TextView textState;
    public SwitchCompat switchStateSwitch;
    public CardView cardView;

    public ItemStatusViewHolder(View v) {
        super(v);
        textName = itemView.findViewById(R.id.card_view_device_settings_name_setting);
        textState = itemView.findViewById(R.id.card_view_device_settings_state_setting);
        switchStateSwitch = itemView.findViewById(R.id.card_view_device_settings_state_setting_switch);
        cardView = itemView.findViewById(R.id.card_view_device_settings);
    }
}
