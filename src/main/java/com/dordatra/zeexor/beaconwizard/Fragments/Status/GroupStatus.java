/*
 * Header object for one status group. It keeps the name that the adapter shows on the parent card
 * and the list of status rows shown under it, and that list stays null until setChildObjectList is
 * called.
 */
package com.dordatra.zeexor.beaconwizard.Fragments.Status;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

public class GroupStatus implements ParentObject {

    private String name;
    private List<Object> mSettingsList;

    public GroupStatus(String name) {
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
        mSettingsList = list;
    }

}
