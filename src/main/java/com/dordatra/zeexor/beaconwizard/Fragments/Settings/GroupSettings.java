/*
 * Expandable-list parent that holds a settings group's name and the rows shown under it.
 */
package com.dordatra.zeexor.beaconwizard.Fragments.Settings;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

public class GroupSettings implements ParentObject {

    private List<Object> mSettingsList;
    private String name;

    public GroupSettings(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String title) {
        this.name = title;
    }

    @Override
    public List<Object> getChildObjectList() {
        return mSettingsList;
    }

    @Override
    public void setChildObjectList(List<Object> list) {
        // Keeps the given list itself, so later changes to it show in the group; until this is
        // called, getChildObjectList returns null.
        mSettingsList = list;
    }
}
