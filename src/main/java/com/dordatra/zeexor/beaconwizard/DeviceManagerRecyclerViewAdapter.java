/*
 * Shows one card per id in DeviceManager's live id list, binding position i to the Device whose id
 * sits at index i. Tapping a card or its menu button opens a popup with three actions: edit
 * settings in a dialog, reset the firmware version to "0", or delete after confirmation. Each
 * action looks the device up again from the position captured at bind time, writes through
 * DeviceManager.saveDevice or removeDeviceMAC, and then refreshes the whole list where the
 * displayed data changes.
 */
package com.dordatra.zeexor.beaconwizard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class DeviceManagerRecyclerViewAdapter extends RecyclerView.Adapter<DeviceManagerRecyclerViewAdapter.DeviceViewHolder> {

    /**
     * Used to inflate views, anchor popups, build dialogs and read colours, so it needs to be an
     * Activity context.
     */
    public Context mContext;
    private DeviceManager mDeviceManager;

    public DeviceManagerRecyclerViewAdapter(Context context, DeviceManager deviceManager) {
        this.mDeviceManager = deviceManager;
        this.mContext = context;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.cardview_device_manager, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Follows the size of the live id list, so an add or remove shows after
        // notifyDataSetChanged.
        return mDeviceManager.getDeviceIdMACList().size();
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
        TextView textViewName = holder.textDeviceName;
        TextView textViewDescription = holder.textDeviceDescription;

        // One listener serves both the card and the menu button; the popup is anchored to the
        // button even when the card is tapped.
        View.OnClickListener onClickListenerMenu = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(mContext, holder.imgMenu);
                popupMenu.inflate(R.menu.popup_menu_device_item);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_menu_device_manager_settings:
                                // The dialog is built first so its custom view exists; the fields
                                // are filled in below before show, and the save callback reads
                                // them back.
                                MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext)
                                        .title(R.string.popup_menu_device_manager_settings)
                                        .customView(R.layout.dialog_settings_device_manager, true)
                                        .positiveText(R.string.popup_dialog_device_manager_save)
                                        .negativeText(R.string.popup_dialog_device_manager_cancel)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // The device is fetched again at save time through
                                                // the same captured position.
                                                Device device = mDeviceManager.getDeviceMAC(mDeviceManager.getDeviceIdMACList().get(position));
                                                EditText editTextDeviceDescription = (EditText) dialog.getCustomView().findViewById(R.id.card_view_device_manager_device_description);
                                                device.setDeviceDescription(editTextDeviceDescription.getText().toString());

                                                EditText editTextDevicePhoneNumber = (EditText) dialog.getCustomView().findViewById(R.id.card_view_device_manager_device_phone_number);
                                                // Text is stored as typed, so a cleared field saves
                                                // "" rather than null.
                                                device.setDevicePhoneNumber(editTextDevicePhoneNumber.getText().toString());

                                                EditText editTextDeviceIMEI = (EditText) dialog.getCustomView().findViewById(R.id.card_view_device_manager_device_IMEI_number);
                                                device.setDeviceIMEI(editTextDeviceIMEI.getText().toString());

                                                SwitchCompat switchVisible = (SwitchCompat) dialog.getCustomView().findViewById(R.id.switch_visible);
                                                device.setDeviceVisible(switchVisible.isChecked());

                                                // saveDevice also moves the phone and IMEI lookup
                                                // entries to the new values before persisting.
                                                mDeviceManager.saveDevice(device);

                                                // Redraws cards so a changed description or
                                                // visibility colour shows.
                                                notifyDataSetChanged();
                                            }
                                        });
                                MaterialDialog dialog = builder.build();

                                Device device = mDeviceManager.getDeviceMAC(mDeviceManager.getDeviceIdMACList().get(position));
                                TextView textDeviceName = (TextView) dialog.getCustomView().findViewById(R.id.card_view_device_manager_device_name);
                                // The header shows the name with the id, which is the MAC for
                                // devices added from the Bluetooth list.
                                textDeviceName.setText(device.getDeviceName() + "\n(MAC " + device.toString() + ")");

                                EditText editTextDeviceDescription = (EditText) dialog.getCustomView().findViewById(R.id.card_view_device_manager_device_description);
                                editTextDeviceDescription.setText(device.getDeviceDescription());

                                EditText editTextDevicePhoneNumber = (EditText) dialog.getCustomView().findViewById(R.id.card_view_device_manager_device_phone_number);
                                editTextDevicePhoneNumber.setText(device.getDevicePhoneNumber());

                                EditText editTextDeviceIMEI = (EditText) dialog.getCustomView().findViewById(R.id.card_view_device_manager_device_IMEI_number);
                                editTextDeviceIMEI.setText(device.getDeviceIMEI());

                                SwitchCompat switchVisible = (SwitchCompat) dialog.getCustomView().findViewById(R.id.switch_visible);
                                switchVisible.setChecked(device.isDeviceVisible());

                                dialog.show();

                                break;
                            case R.id.popup_menu_device_manager_refresh_pref:

                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.popup_dialog_device_manager_refresh_pref_header)
                                        .content(R.string.popup_dialog_device_manager_refresh_pref_description)
                                        .positiveText(R.string.popup_dialog_device_manager_refresh_pref_yes)
                                        .negativeText(R.string.popup_dialog_device_manager_refresh_pref_no)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                Device device = mDeviceManager.getDeviceMAC(mDeviceManager.getDeviceIdMACList().get(position));
                                                // "0" is also the default that loading uses when no
                                                // firmware version is stored.
                                                device.setDeviceFWVersion("0");
                                                // Only data changes here, not the list, so no
                                                // refresh follows.
                                                mDeviceManager.saveDevice(device);
                                            }
                                        }).show();

                                break;
                            case R.id.popup_menu_device_manager_delete:

                                new MaterialDialog.Builder(mContext)
                                        .title(R.string.popup_dialog_device_manager_delete_header)
                                        .content(R.string.popup_dialog_device_manager_delete_description)
                                        .positiveText(R.string.popup_dialog_device_manager_delete_yes)
                                        .negativeText(R.string.popup_dialog_device_manager_delete_no)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {

                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Deletes the device's stored preferences and files
                                                // as well; the refresh then rebinds later cards,
                                                // whose positions have shifted down by one.
                                                mDeviceManager.removeDeviceMAC(mDeviceManager.getDeviceIdMACList().get(position));
                                                notifyDataSetChanged();
                                            }
                                        }).show();

                                break;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        };

        /* Set onClickListener on ImageButton and CardView */
        holder.cardView.setOnClickListener(onClickListenerMenu);
        holder.imgMenu.setOnClickListener(onClickListenerMenu);

        /* Add text data */
        Device device = mDeviceManager.getDeviceMAC(mDeviceManager.getDeviceIdMACList().get(position));
        textViewName.setText(device.getDeviceName());
        textViewDescription.setText(device.getDeviceDescription());
        // Visible devices show their name in the primary dark colour, hidden ones in grey.
        if (device.isDeviceVisible()) {
            textViewName.setTextColor(mContext.getResources().getColor(R.color.primary_dark));
        } else {
            textViewName.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Holds the views of one cardview_device_manager item, found once when the holder is created
     * and reused on each bind.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageButton imgMenu;
        public TextView textDeviceName;
        public TextView textDeviceDescription;
        public CardView cardView;

        public DeviceViewHolder(View v) {
            super(v);
            imgMenu = (ImageButton) itemView.findViewById(R.id.card_view_device_manager_device_menu);
            textDeviceName = (TextView) itemView.findViewById(R.id.card_view_device_manager_device_name);
            textDeviceDescription = (TextView) itemView.findViewById(R.id.card_view_device_manager_device_description);
            cardView = (CardView) itemView.findViewById(R.id.card_view_device_manager);
        }
    }
}
