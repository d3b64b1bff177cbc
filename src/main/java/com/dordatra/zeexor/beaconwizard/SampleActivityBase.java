/*
 * Abstract base of the main screen: onCreate sets up the toolbar, a view pager of four tab
 * fragments bound to the tab layout, and a navigation drawer built with no items. The fields
 * mConnectManager and mDeviceManager are never assigned here, so a subclass must set them and add
 * drawer items tagged with a device MAC before the drawer is used. A drawer tap looks the device
 * up by that tag, stores it in mCurrentDevice and calls onSelectDevice, which subclasses can
 * extend. Opening the drawer reloads the message pools and shows each item's pool size as a badge,
 * and the options menu opens the device manager or preferences, or calls the abstract disconnect.
 */
package com.dordatra.zeexor.beaconwizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dordatra.zeexor.beaconwizard.ApplicationPreferences.PrefActivity;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentDebug;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentMap;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentSettings;
import com.dordatra.zeexor.beaconwizard.Fragments.FragmentStatus;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

/**
 * Builds the main screen: the toolbar, the four tabs (status, settings, map, debug) and the device
 * drawer, whose items MainActivity fills. A tap on a drawer item selects that device.
 */
public abstract class SampleActivityBase extends AppCompatActivity {

    protected ConnectManager mConnectManager;
    /**
     * The drawer handlers dereference this directly, so it must be non-null before the drawer can
     * be opened or tapped.
     */
    protected DeviceManager mDeviceManager;
    /**
     * Set by a drawer tap just before onSelectDevice runs; unless a subclass sets it earlier, it
     * stays null until the first tap.
     */
    protected Device mCurrentDevice;
    protected int mCurrentServiceGate;
    protected boolean bluetoothEnabled;
    // считать параметры устройства при следующем подключении
    protected boolean mGetParams = true;

    protected Drawer drawerResult;
    protected Toolbar toolbar;
    protected ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // все четыре вкладки живут одновременно: MainActivity ищет их среди фрагментов
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // With four pages, a limit of 3 covers every page other than the current one, from any
        // position.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // Titles in tab order; their count is the page count, and getItem must return the
            // fragments in the same order.
            private final int[] mTitles = {R.string.tab_status, R.string.tab_settings, R.string.tab_map, R.string.tab_debug};

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new FragmentStatus();
                    case 1:
                        return new FragmentSettings();
                    case 2:
                        return new FragmentMap();
                    // Reached only for position 3, since getCount is 4.
                    default:
                        return new FragmentDebug();
                }
            }

            @Override
            public int getCount() {
                return mTitles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(mTitles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mViewPager);

        drawerResult = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withHeader(R.layout.drawer_header)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // пункты помечены MAC адресом устройства
                        mCurrentDevice = mDeviceManager.getDeviceMAC((String) drawerItem.getTag());
                        onSelectDevice();
                        // False leaves the click unconsumed, so the drawer keeps its default
                        // handling after the device is selected.
                        return false;
                    }
                })
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // SMS stored by SmsReceiver while this screen is open: read the pools again
                        mDeviceManager.refreshMessagePoolDevices();
                        for (IDrawerItem item : drawerResult.getDrawerItems()) {
                            // Every item's tag must be a MAC that mDeviceManager knows, because
                            // the lookup result is dereferenced without a check.
                            int size = mDeviceManager.getDeviceMAC((String) item.getTag()).getMessagePool().size();
                            // An empty pool gets an empty badge text, and a pool of 3 messages
                            // gets "3".
                            drawerResult.updateBadge(item.getIdentifier(), new StringHolder((size == 0) ? "" : "" + size));
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                    }
                })
                .build();
    }

    /**
     * A device was picked in the drawer; mCurrentDevice is already that device.
     */
    public void onSelectDevice() {
        // mCurrentDevice must be non-null here; the drawer path passes the tag lookup result on
        // unchecked.
        toolbar.setTitle(mCurrentDevice.getDeviceName());
    }

    /**
     * Called from the options menu's disconnect item; the subclass decides what to tear down.
     */
    public abstract void disconnect();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_device_manager:
                startActivity(new Intent(this, DeviceManagerActivity.class));
                return true;
            case R.id.menu_main_settings:
                startActivity(new Intent(this, PrefActivity.class));
                return true;
            case R.id.menu_main_disconnect:
                disconnect();
                return true;
        }
        // Items not handled here fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
