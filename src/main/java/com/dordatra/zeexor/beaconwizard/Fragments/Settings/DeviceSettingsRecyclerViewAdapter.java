/*
 * Binds settings groups and their rows into an expandable card list. Each row is a list of string
 * fields, and its type field decides how the card shows the value and what a tap does. Number,
 * text, choice, date and time rows open a dialog or picker; command and binary switch rows act on
 * the tap itself; read-only rows do nothing. Every change is sent as a MessageSetSetting through
 * the adapter's context, which must implement IMessageSender. Number, text, choice and switch
 * edits leave the row unchanged, while date, time and command taps write the new value into the
 * row themselves.
 */
package com.dordatra.zeexor.beaconwizard.Fragments.Settings;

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
import com.dordatra.zeexor.beaconwizard.Message.ToDevice.MessageSetSetting;
import com.dordatra.zeexor.beaconwizard.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsRecyclerViewAdapter extends ExpandableRecyclerAdapter<GroupSettingsViewHolder,
        ItemSettingsViewHolder> implements SettingsFields {

    /**
     * msg.obj must be a settings row. Its last field is reset to SERVICE_NONE and the list redrawn.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    Handler.Callback mResetCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg) {
            ArrayList<String> setting = (ArrayList<String>) msg.obj;
            setting.set(setting.size()-1, SERVICE_NONE);
            notifyDataSetChanged();
            return false;
        }
    };

    /**
     * The no-argument constructor ties the handler to the looper of the thread that creates the
     * adapter, and the callback runs on that thread.
     */
    Handler mResetHandler = new Handler(mResetCallback);

    /**
     * The list must hold GroupSettings parents, since onBindParentViewHolder casts to that type,
     * and their children must be ArrayList<String> rows.
     */
    public DeviceSettingsRecyclerViewAdapter(Context context, List<ParentObject> parentItemList) {
        super(context, parentItemList);
    }

    @Override
    public GroupSettingsViewHolder onCreateParentViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_device_data_group, viewGroup, false);
        return new GroupSettingsViewHolder(view);
    }

    @Override
    public ItemSettingsViewHolder onCreateChildViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cardview_device_data_item, viewGroup, false);
        return new ItemSettingsViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(GroupSettingsViewHolder groupSettingsViewHolder, int i, Object o) {
        GroupSettings group = (GroupSettings) o;
        groupSettingsViewHolder.textView.setText(group.getName());
    }

    /**
     * For every known type this sets the visibility of both views and replaces the card's click
     * listener, because holders are reused between rows. An unmatched type leaves the holder as
     * the previous row left it.
     */
    @Override
    public void onBindChildViewHolder(final ItemSettingsViewHolder itemSettingsViewHolder, int i, Object o) {

        // Fields: 0 id, 2 name, 3 type, 4 value, 5 min, 6 max, 7 unit
        final ArrayList<String> setting = (ArrayList<String>) o;

        itemSettingsViewHolder.textName.setText(setting.get(SETTINGS_NAME));

        switch (setting.get(SETTINGS_TYPE)){
            case SETTINGS_TYPE_I_PARAM:
            case SETTINGS_TYPE_F_PARAM:
                itemSettingsViewHolder.textState.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.GONE);
                // Shows the value followed by its unit, so value 20 with unit s reads "20 s".
                itemSettingsViewHolder.textState.setText(setting.get(SETTINGS_PARAM) + " "
                        + setting.get(SETTINGS_PARAM_DIMENSION));
                itemSettingsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog opens with the current value filled in and shows the allowed
                        // range. The input callback is empty, so nothing happens while typing and
                        // the text is read only on Save.
                        new MaterialDialog.Builder(mContext)
                                .title(setting.get(SETTINGS_NAME))
                                .content(setting.get(SETTINGS_PARAM_MIN) + " - " + setting.get(SETTINGS_PARAM_MAX)
                                        + " " + setting.get(SETTINGS_PARAM_DIMENSION))
                                .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                                .input(null, setting.get(SETTINGS_PARAM), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {

                                    }
                                })
                                .positiveText(R.string.popup_dialog_device_manager_save)
                                .negativeText(R.string.popup_dialog_device_manager_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // The bounds must parse as numbers or this throws. An
                                        // input past a bound is replaced by that bound's text, so
                                        // with range 0-100 an input of 150 sends "100". An input
                                        // that is no number of the row's type sends nothing.
                                        double max = Double.parseDouble(setting.get(SETTINGS_PARAM_MAX));
                                        double min = Double.parseDouble(setting.get(SETTINGS_PARAM_MIN));
                                        // Unless it is clamped, the typed text is sent as it
                                        // stands, so "07" in an integer row is sent as "07", not
                                        // "7".
                                        String value = dialog.getInputEditText().getText().toString();
                                        double d = 0;
                                        try {
                                            d = setting.get(SETTINGS_TYPE).equals(SETTINGS_TYPE_I_PARAM) ? Integer.parseInt(value) : Double.parseDouble(value);
                                        } catch (NumberFormatException e) {
                                            Toast.makeText(mContext, "Неверный формат числа!", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        if (d > max) value = setting.get(SETTINGS_PARAM_MAX);
                                        if (d < min) value = setting.get(SETTINGS_PARAM_MIN);
                                        // The row itself is not changed here.
                                        sendDeviceSetting(setting.get(SETTINGS_ID), value);
                                    }
                                })
                                .show();
                    }
                });
                break;
            case SETTINGS_TYPE_STR_PARAM:
                itemSettingsViewHolder.textState.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemSettingsViewHolder.textState.setText(setting.get(SETTINGS_PARAM));
                itemSettingsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The min and max fields serve here as the allowed input length, with the
                        // given red color for errors, and must parse as integers or the tap
                        // throws.
                        new MaterialDialog.Builder(mContext)
                                .title(setting.get(SETTINGS_NAME))
                                .inputRangeRes(Integer.parseInt(setting.get(SETTINGS_PARAM_MIN)),
                                        Integer.parseInt(setting.get(SETTINGS_PARAM_MAX)), R.color.md_red_500)
                                .inputType(InputType.TYPE_CLASS_TEXT)
                                .input(null, setting.get(SETTINGS_PARAM), new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {

                                    }
                                })
                                .positiveText(R.string.popup_dialog_device_manager_save)
                                .negativeText(R.string.popup_dialog_device_manager_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        sendDeviceSetting(setting.get(SETTINGS_ID),
                                                dialog.getInputEditText().getText().toString());
                                    }
                                })
                                .show();
                    }
                });
                break;
            case SETTINGS_TYPE_CMD_PARAM:
                itemSettingsViewHolder.textState.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemSettingsViewHolder.textState.setText(setting.get(SETTINGS_PARAM));
                itemSettingsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored value is the command text. It is sent, then cleared in the
                        // row and redrawn, so the card shows empty and a second tap sends an empty
                        // string.
                        sendDeviceSetting(setting.get(SETTINGS_ID), setting.get(SETTINGS_PARAM));
                        setting.set(SETTINGS_PARAM, "");
                        notifyDataSetChanged();
                    }
                });
                break;
            case SETTINGS_TYPE_STR_RO_PARAM:
                itemSettingsViewHolder.textState.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemSettingsViewHolder.textState.setText(setting.get(SETTINGS_PARAM));
                // a recycled card must not keep the tap of the row it showed before
                itemSettingsViewHolder.cardView.setOnClickListener(null);
                break;
            case SETTINGS_TYPE_BIN_SWITCH:
                itemSettingsViewHolder.textState.setVisibility(View.GONE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap keeps the switch at the stored state and sends the opposite
                        // value, so a stored ON sends OFF. An unknown value sends nothing.
                        switch (setting.get(SETTINGS_PARAM)){
                            case SETTINGS_PARAM_BIN_SWITCH_ON:
                                itemSettingsViewHolder.switchStateSwitch.setChecked(true);
                                sendDeviceSetting(setting.get(SETTINGS_ID), SETTINGS_PARAM_BIN_SWITCH_OFF); break;
                            case SETTINGS_PARAM_BIN_SWITCH_OFF:
                                itemSettingsViewHolder.switchStateSwitch.setChecked(false);
                                sendDeviceSetting(setting.get(SETTINGS_ID), SETTINGS_PARAM_BIN_SWITCH_ON); break;
                            default:
                                break;
                        }
                    }
                });
                // Sets the switch from the stored value; any other value leaves the switch as the
                // recycled holder had it.
                switch (setting.get(SETTINGS_PARAM)){
                    case SETTINGS_PARAM_BIN_SWITCH_ON:
                        itemSettingsViewHolder.switchStateSwitch.setChecked(true);
                        break;
                    case SETTINGS_PARAM_BIN_SWITCH_OFF:
                        itemSettingsViewHolder.switchStateSwitch.setChecked(false);
                        break;
                    default:
                        break;
                }
                // The switch handles its own taps, so it gets a listener that does the same as the
                // card's.
                itemSettingsViewHolder.switchStateSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (setting.get(SETTINGS_PARAM)){
                            case SETTINGS_PARAM_BIN_SWITCH_ON:
                                itemSettingsViewHolder.switchStateSwitch.setChecked(true);
                                sendDeviceSetting(setting.get(SETTINGS_ID), SETTINGS_PARAM_BIN_SWITCH_OFF); break;
                            case SETTINGS_PARAM_BIN_SWITCH_OFF:
                                itemSettingsViewHolder.switchStateSwitch.setChecked(false);
                                sendDeviceSetting(setting.get(SETTINGS_ID), SETTINGS_PARAM_BIN_SWITCH_ON); break;
                            default:
                                break;
                        }
                    }
                });
                break;
            case SETTINGS_TYPE_SWITCH:
                itemSettingsViewHolder.textState.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.GONE);
                // Value is the index of the chosen option; options start at field 5
                itemSettingsViewHolder.textState.setText(setting.get(Integer.parseInt(setting.get(SETTINGS_PARAM)) + 5));
                itemSettingsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The choices are field 5 up to, but not including, the last field. A row
                        // of 10 fields offers fields 5 to 8 as indices 0 to 3, and a stored value
                        // "2" preselects and shows field 7.
                        new MaterialDialog.Builder(mContext)
                                .title(setting.get(SETTINGS_NAME))
                                .items(setting.subList(5, setting.size()-1))
                                .itemsCallbackSingleChoice(Integer.parseInt(setting.get(SETTINGS_PARAM)),
                                        new MaterialDialog.ListCallbackSingleChoice() {
                                            @Override
                                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                                // Returning true lets the picked choice become the
                                                // selection; it is sent only on Save.
                                                return true;
                                            }
                                        })
                                .positiveText(R.string.popup_dialog_device_manager_save)
                                .negativeText(R.string.popup_dialog_device_manager_cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Sends the chosen index, not its text, which matches how
                                        // the value is read when it is shown.
                                        sendDeviceSetting(setting.get(SETTINGS_ID),
                                                String.valueOf(dialog.getSelectedIndex()));
                                    }
                                })
                                .show();
                    }
                });
                break;
            case SETTINGS_TYPE_DATE:
                itemSettingsViewHolder.textState.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemSettingsViewHolder.textState.setText(setting.get(SETTINGS_PARAM));
                itemSettingsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty value gets a fixed default so that the split below has three
                        // parts.
                        if (setting.get(SETTINGS_PARAM).length() == 0)
                            setting.set(SETTINGS_PARAM, "25/09/1983");
                        // The value is day/month/year. The picker's month is zero-based, hence the
                        // minus one here and the plus one in onDateSet.
                        DatePickerDialog dpd = DatePickerDialog.newInstance(null,
                                Integer.parseInt(setting.get(SETTINGS_PARAM).split("/")[2]),
                                Integer.parseInt(setting.get(SETTINGS_PARAM).split("/")[1]) - 1,
                                Integer.parseInt(setting.get(SETTINGS_PARAM).split("/")[0]));
                        dpd.setOkText(R.string.popup_dialog_device_manager_save);
                        dpd.setCancelText(R.string.popup_dialog_device_manager_cancel);
                        dpd.vibrate(false);
                        dpd.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                // No zero padding is added: day 5 with monthOfYear 2 gives "5/3/"
                                // followed by the year.
                                String date = dayOfMonth + "/" + (monthOfYear + 1) + "/" + year;
                                // The row is updated before sending, so the card shows the new
                                // date at once.
                                setting.set(SETTINGS_PARAM, date);
                                notifyDataSetChanged();
                                sendDeviceSetting(setting.get(SETTINGS_ID), setting.get(SETTINGS_PARAM));
                            }
                        });
                        // mContext must be a FragmentActivity, since the picker is shown through
                        // its getFragmentManager().
                        dpd.show(((FragmentActivity) mContext).getFragmentManager(), "Datepickerdialog");
                    }
                });
                break;
            case SETTINGS_TYPE_TIME:
                itemSettingsViewHolder.textState.setVisibility(View.VISIBLE);
                itemSettingsViewHolder.switchStateSwitch.setVisibility(View.GONE);
                itemSettingsViewHolder.textState.setText(setting.get(SETTINGS_PARAM));
                itemSettingsViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty value becomes 00:00 so that the split below has two parts.
                        if (setting.get(SETTINGS_PARAM).length() == 0) setting.set(SETTINGS_PARAM, "00:00");
                        // The value is hours:minutes; the last argument selects the 24-hour clock.
                        TimePickerDialog dpd = TimePickerDialog.newInstance(null,
                                Integer.parseInt(setting.get(SETTINGS_PARAM).split(":")[0]),
                                Integer.parseInt(setting.get(SETTINGS_PARAM).split(":")[1]),
                                true);
                        dpd.setOkText(R.string.popup_dialog_device_manager_save);
                        dpd.setCancelText(R.string.popup_dialog_device_manager_cancel);
                        dpd.vibrate(false);
                        dpd.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                // Each part is padded to two digits, so 9 and 5 give "09:05"; the
                                // seconds are dropped.
                                String hourString = hourOfDay < 10 ? "0"+hourOfDay : ""+hourOfDay;
                                String minuteString = minute < 10 ? "0"+minute : ""+minute;
                                setting.set(SETTINGS_PARAM, hourString + ":" + minuteString);
                                notifyDataSetChanged();
                                sendDeviceSetting(setting.get(SETTINGS_ID), setting.get(SETTINGS_PARAM));
                            }
                        });
                        dpd.show(((FragmentActivity) mContext).getFragmentManager(), "Datepickerdialog");
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * mContext must implement IMessageSender. A false return means the message was not sent, and a
     * toast says so.
     */
    private void sendDeviceSetting(String settingId, String value) {
        if (!((IMessageSender) mContext).sendMessage(new MessageSetSetting(settingId, value)))
            Toast.makeText(mContext, R.string.main_activity_subtitle_not_connected, Toast.LENGTH_SHORT).show();
    }

}
