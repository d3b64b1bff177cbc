/*
 * Shows device status rows in an expandable list whose parents are GroupStatus headers and whose
 * children are ArrayList<String> rows laid out by the StatusFields indexes, with a service value
 * in the last slot. Binding reads a row's type and picks what the card shows and what a tap does:
 * a number, text, choice, date or time dialog, a command send or an on/off toggle. Values chosen
 * this way go out through sendDeviceStatus as a MessageSetStatus carrying the row's ID. Dialogs,
 * toasts and sending all go through mContext, so it must implement IMessageSender, and for the
 * date and time pickers it must be a FragmentActivity. mResetHandler puts a row's service slot
 * back to SERVICE_NONE on the handler's thread.
 */
package com.dordatra.zeexor.beaconwizard.Fragments.Status;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.dordatra.zeexor.beaconwizard.Message.IMessageSender;
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageSetStatus;
import com.dordatra.zeexor.beaconwizard.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceStatusRecyclerViewAdapter extends ExpandableRecyclerAdapter <GroupStatusViewHolder, ItemStatusViewHolder> implements StatusFields {

    /**
     * Expects msg.obj to be a status row, and the unchecked cast throws if it is not. It
     * overwrites the row's last slot with SERVICE_NONE and refreshes the whole list so the card
     * redraws. Returning false lets the Handler's own handleMessage run afterwards, which a plain
     * Handler leaves empty.
     */
    @SuppressWarnings("WeakerAccess")
    Handler.Callback mResetCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ArrayList<String> setting = (ArrayList<String>) msg.obj;
            // The last slot is the service slot, which is also why the SWITCH option list below
            // stops at size - 1.
            setting.set(setting.size() - 1, SERVICE_NONE);
            notifyDataSetChanged();
            return false;
        }
    };
    /**
     * No Looper is passed, so the handler binds to the Looper of the thread that builds the
     * adapter, and mResetCallback runs on that thread.
     */
    Handler mResetHandler = new Handler(mResetCallback);

    /**
     * @param context        Context
     * @param parentItemList List of ParentObject objects to be displayed in the RecyclerView that this
     *                       adapter is linked to
     */
    public DeviceStatusRecyclerViewAdapter(Context context, @NonNull List<ParentObject> parentItemList) {
        // The base adapter keeps context as mContext, which every dialog, toast and send below
        // uses.
        super(context, parentItemList);
    }

    @Override
    public GroupStatusViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        // Inflated with attachToRoot false: the RecyclerView adds the view itself, while the
        // parent still supplies the layout params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_device_data_group, viewGroup, false);
        return new GroupStatusViewHolder(view);
    }

    @Override
    public ItemStatusViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        // Same inflation rule as the parent card; one holder is created per recycled child view,
        // not per row.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.cardview_device_data_item, viewGroup, false);
        return new ItemStatusViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(GroupStatusViewHolder groupStatusViewHolder, int i, Object o) {
        // Every parent in the list must be a GroupStatus, or this cast throws.
        GroupStatus group = (GroupStatus) o;
        groupStatusViewHolder.textView.setText(group.getName());
    }

    @Override
    public void onBindChildViewHolder(ItemStatusViewHolder itemStatusViewHolder, int i, Object o) {
        // Children must be ArrayList<String> rows indexed by StatusFields. Holders are recycled
        // across rows of different types, so each branch sets the visibility of both the text and
        // the switch and replaces the card's click listener. A type that matches no case keeps
        // whatever the previous row left on the card.
        final ArrayList<String> status = (ArrayList<String>) o;

        itemStatusViewHolder.textName.setText(status.get(STATUS_NAME));
        switch (status.get(STATUS_TYPE)) {
            case STATUS_TYPE_I_PARAM:
            case STATUS_TYPE_F_PARAM:
                itemStatusViewHolder.textState.setVisibility(View.VISIBLE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.GONE);
                // Shows the value with its unit; for example, PARAM "12" and DIMENSION "V" give
                // "12 V".
                itemStatusViewHolder.textState.setText(status.get(STATUS_PARAM) +
                        " " + status.get(STATUS_PARAM_DIMENSION));
                itemStatusViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog shows the allowed range as its content and fills the input
                        // with the current value. The input callback is empty because the value is
                        // read only when Save is pressed.
                        new MaterialDialog.Builder(mContext)
                                .title(status.get(STATUS_NAME))
                                .content(status.get(STATUS_PARAM_MIN) + " - " + status.get(STATUS_PARAM_MAX) +
                                        " " + status.get(STATUS_PARAM_DIMENSION))
                                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                                .input(null, status.get(STATUS_PARAM), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                    }
                                })
                                .positiveText(R.string.popup_dialog_device_manager_save)
                                .negativeText(R.string.popup_dialog_device_manager_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // If the text is no number of the row's type, a toast is
                                        // shown and nothing is sent.
                                        double numValue = 0;
                                        // MIN and MAX are parsed outside the try, so they must
                                        // hold numbers or the click throws.
                                        double max = Double.parseDouble(status.get(STATUS_PARAM_MAX));
                                        double min = Double.parseDouble(status.get(STATUS_PARAM_MIN));
                                        String str = dialog.getInputEditText().getText().toString();
                                        try {
                                            // INT rows use Integer.parseInt, so "3.5" is rejected
                                            // for INT but accepted for FLOAT. The result is
                                            // widened to double for the range check.
                                            numValue = status.get(STATUS_TYPE).equals(STATUS_TYPE_I_PARAM) ? Integer.parseInt(str) : Double.parseDouble(str);
                                        } catch (NumberFormatException e) {
                                            // TODO добавить  обработку исключения по локализации
                                            Toast.makeText(mContext, "Неверный формат числа!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // An out-of-range value is replaced by the limit's own
                                        // string, not by a formatted number: with MIN "0" and MAX
                                        // "100", typing 150 sends "100". Input within range is
                                        // sent as typed, so "007" stays "007".
                                        if (numValue > max)
                                            str = status.get(STATUS_PARAM_MAX);
                                        if (numValue < min)
                                            str = status.get(STATUS_PARAM_MIN);
                                        // The row is not changed here, so the card keeps showing
                                        // the old value until the row is updated and rebound.
                                        sendDeviceStatus(status.get(STATUS_ID), str);
                                    }
                                }).show();
                    }
                });
                break;
            case STATUS_TYPE_STR_PARAM:
                itemStatusViewHolder.textState.setVisibility(View.VISIBLE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemStatusViewHolder.textState.setText(status.get(STATUS_PARAM));
                itemStatusViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // MIN and MAX are parsed as integers and passed as the allowed input
                        // length range, with the red color used when the length falls outside it.
                        // If either is not a whole number, the click throws.
                        new MaterialDialog.Builder(mContext)
                                .title(status.get(STATUS_NAME))
                                .inputRangeRes(Integer.parseInt(status.get(STATUS_PARAM_MIN)), Integer.parseInt(status.get(STATUS_PARAM_MAX)), R.color.md_red_500)
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .input(null, status.get(STATUS_PARAM), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                    }
                                })
                                .positiveText(R.string.popup_dialog_device_manager_save)
                                .negativeText(R.string.popup_dialog_device_manager_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The text is sent exactly as typed. As with numbers, the
                                        // row itself is left unchanged.
                                        sendDeviceStatus(status.get(STATUS_ID), dialog.getInputEditText().getText().toString());
                                    }
                                }).show();
                    }
                });
                break;
            case STATUS_TYPE_CMD_PARAM:
                itemStatusViewHolder.textState.setVisibility(View.VISIBLE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemStatusViewHolder.textState.setText(status.get(STATUS_PARAM));
                itemStatusViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the current PARAM, then blanks PARAM and redraws, so the card
                        // shows empty text. The blanking happens whether or not sending succeeded,
                        // and a second tap before the row is refilled sends an empty string.
                        sendDeviceStatus(status.get(STATUS_ID), status.get(STATUS_PARAM));
                        status.set(STATUS_PARAM, "");
                        notifyDataSetChanged();
                    }
                });
                break;
            case STATUS_TYPE_STR_RO_PARAM:
                itemStatusViewHolder.textState.setVisibility(View.VISIBLE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemStatusViewHolder.textState.setText(status.get(STATUS_PARAM));
                // a recycled card must not keep the tap of the row it showed before
                itemStatusViewHolder.cardView.setOnClickListener(null);
                break;
            case STATUS_TYPE_BIN_SWITCH:
                itemStatusViewHolder.textState.setVisibility(View.GONE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.VISIBLE);
                // The switch follows the stored PARAM, not the tap. The listener holds the switch
                // at the stored state and sends the opposite value: with stored "1", it stays
                // checked and "0" is sent. The switch flips only after the row is updated and
                // rebound. A PARAM other than "1" or "0" sends nothing.
                itemStatusViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (status.get(STATUS_PARAM)) {
                            case STATUS_PARAM_BIN_SWITCH_ON:
                                itemStatusViewHolder.switchStateSwitch.setChecked(true);
                                sendDeviceStatus(status.get(STATUS_ID), STATUS_PARAM_BIN_SWITCH_OFF);
                                break;

                            case STATUS_PARAM_BIN_SWITCH_OFF:
                                itemStatusViewHolder.switchStateSwitch.setChecked(false);
                                sendDeviceStatus(status.get(STATUS_ID), STATUS_PARAM_BIN_SWITCH_ON);
                                break;
                        }
                    }
                });
                // Sets the switch from the stored value on every bind. Any other PARAM leaves the
                // checked state that the recycled holder already had.
                switch (status.get(STATUS_PARAM)) {
                    case STATUS_PARAM_BIN_SWITCH_ON:
                        itemStatusViewHolder.switchStateSwitch.setChecked(true);
                        break;
                    case STATUS_PARAM_BIN_SWITCH_OFF:
                        itemStatusViewHolder.switchStateSwitch.setChecked(false);
                        break;
                }
                // SwitchCompat toggles itself before its click listener runs, so this listener
                // resets it to the stored state and then sends the opposite value, the same as a
                // tap on the card.
                itemStatusViewHolder.switchStateSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (status.get(STATUS_PARAM)) {
                            case STATUS_PARAM_BIN_SWITCH_ON:
                                itemStatusViewHolder.switchStateSwitch.setChecked(true);
                                sendDeviceStatus(status.get(STATUS_ID), STATUS_PARAM_BIN_SWITCH_OFF);
                                break;

                            case STATUS_PARAM_BIN_SWITCH_OFF:
                                itemStatusViewHolder.switchStateSwitch.setChecked(false);
                                sendDeviceStatus(status.get(STATUS_ID), STATUS_PARAM_BIN_SWITCH_ON);
                                break;
                        }
                    }
                });
                break;
            case STATUS_TYPE_SWITCH:
                itemStatusViewHolder.textState.setVisibility(View.VISIBLE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.GONE);
                // Options start at slot 5, so PARAM is an index into them, and PARAM "2" shows
                // slot 7. PARAM must be a whole number that points inside the row, or binding
                // throws.
                itemStatusViewHolder.textState.setText(status.get(Integer.parseInt(status.get(STATUS_PARAM)) + 5));
                itemStatusViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Options are slots 5 to size - 2, which leaves out the service slot. For
                        // the row [ID, group, name, "SWITCH", "1", "Off", "On", "Auto", "NONE"],
                        // the list is Off, On, Auto, with On preselected from PARAM.
                        new MaterialDialog.Builder(mContext)
                                .title(status.get(STATUS_NAME))
                                .items(status.subList(5, status.size() - 1))
                                .itemsCallbackSingleChoice(Integer.parseInt(status.get(STATUS_PARAM)), new MaterialDialog.ListCallbackSingleChoice() {
                                    // Returning true lets the radio selection move. The choice is
                                    // read only when Save is pressed.
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                        //TODO Добавить обработку выбора нового параметра
                                        return true; // allow selection
                                    }
                                })
                                .positiveText(R.string.popup_dialog_device_manager_save)
                                .negativeText(R.string.popup_dialog_device_manager_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // A list dialog has no input field; the parameter is the chosen index
                                        sendDeviceStatus(status.get(STATUS_ID), String.valueOf(dialog.getSelectedIndex()));
                                    }
                                }).show();
                    }
                });
                break;
            case STATUS_TYPE_DATE:
                itemStatusViewHolder.textState.setVisibility(View.VISIBLE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemStatusViewHolder.textState.setText(status.get(STATUS_PARAM));
                itemStatusViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty PARAM gets a fixed default date written into the row itself, so
                        // the picker has something to parse. The row keeps that date even if the
                        // picker is cancelled.
                        if (status.get(STATUS_PARAM).length() == 0) {
                            status.set(STATUS_PARAM, "25/09/1983");
                        }
                        // PARAM must be day/month/year split by "/". The month is 1-based in the
                        // row and 0-based in the picker, so "5/3/2020" opens at day 5, month index
                        // 2, year 2020. The listener is attached below instead of being passed
                        // here.
                        DatePickerDialog dpd = DatePickerDialog.newInstance(
                                null,
                                Integer.parseInt(status.get(STATUS_PARAM).split("/")[2]),
                                Integer.parseInt(status.get(STATUS_PARAM).split("/")[1]) - 1,
                                Integer.parseInt(status.get(STATUS_PARAM).split("/")[0])
                        );
                        dpd.setOkText(R.string.popup_dialog_device_manager_save);
                        dpd.setCancelText(R.string.popup_dialog_device_manager_cancel);
                        dpd.vibrate(false);
                        dpd.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // Built without zero padding, so day 5 of month index 2 in 2020 is
                                // stored as "5/3/2020". The row is updated and redrawn before
                                // sending, so the card shows the new date even if sending fails.
                                String str = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                // При изменении данных обновляем список
                                status.set(STATUS_PARAM, str);
                                notifyDataSetChanged();
                                sendDeviceStatus(status.get(STATUS_ID), status.get(STATUS_PARAM));
                            }
                        });
                        // The cast needs mContext to be a FragmentActivity, and the picker is
                        // shown through its framework fragment manager.
                        dpd.show(((FragmentActivity) mContext).getFragmentManager(), "Datepickerdialog");

                    }
                });
                break;
            case STATUS_TYPE_TIME:
                itemStatusViewHolder.textState.setVisibility(View.VISIBLE);
                itemStatusViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemStatusViewHolder.textState.setText(status.get(STATUS_PARAM));
                itemStatusViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // As with dates, an empty PARAM gets a default written into the row so the
                        // split below has two parts to parse.
                        if (status.get(STATUS_PARAM).length() == 0) {
                            status.set(STATUS_PARAM, "00:00");
                        }
                        // PARAM must be hour:minute, and the last argument turns on 24-hour mode.
                        TimePickerDialog dpd = TimePickerDialog.newInstance(
                                null,
                                Integer.parseInt(status.get(STATUS_PARAM).split(":")[0]),
                                Integer.parseInt(status.get(STATUS_PARAM).split(":")[1]),
                                true
                        );
                        dpd.setOkText(R.string.popup_dialog_device_manager_save);
                        dpd.setCancelText(R.string.popup_dialog_device_manager_cancel);
                        dpd.vibrate(false);
                        dpd.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // Hour and minute are padded to two digits, so 9 and 5 become
                                // "09:05", which the split above parses back. Seconds are ignored.
                                // The row is updated and redrawn before sending, as with dates.
                                String hourString = "";
                                String minuteString = "";
                                if(hourOfDay<10) hourString = "0"+hourOfDay; else hourString = ""+hourOfDay;
                                if(minute<10) minuteString = "0"+minute; else minuteString = ""+minute;
                                String str = hourString + ":" + minuteString;
                                // При изменении данных обновляем список
                                status.set(STATUS_PARAM, str);
                                notifyDataSetChanged();
                                sendDeviceStatus(status.get(STATUS_ID), status.get(STATUS_PARAM));
                            }
                        });
                        dpd.show(((FragmentActivity) mContext).getFragmentManager(), "Datepickerdialog");
                    }
                });
                break;
        }
    }

    /**
     * Wraps the ID and value in a MessageSetStatus and hands it to mContext, which must implement
     * IMessageSender. A false return only shows the not-connected toast: the value is not retried
     * and the row is not marked.
     */
    private void sendDeviceStatus(String id, String param) {
        if (!((IMessageSender) mContext).sendMessage(new MessageSetStatus(id, param))) {
            Toast.makeText(mContext, R.string.main_activity_subtitle_not_connected, Toast.LENGTH_SHORT).show();
        }
    }
}
