/*
 * Holds the header card of an expandable settings list: the constructor looks up the group-name
 * text and the expand button once, so binding code can reach them through public fields.
 */
package com.dordatra.zeexor.beaconwizard.Fragments.Settings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.dordatra.zeexor.beaconwizard.R;

public class GroupSettingsViewHolder extends ParentViewHolder {

    public TextView textView;
    public ImageButton imageButton;

    public GroupSettingsViewHolder(View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.card_view_device_settings_groupName);
        imageButton = itemView.findViewById(R.id.card_view_device_settings_expand);
    }
}
