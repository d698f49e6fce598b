/*
 * Builds the push-notification settings screen. It has an on/off control, start and end time
 * pickers for the push period, and a row that opens a list dialog of push intervals in minutes.
 * The RemoteSetting taken from the StreamingRx is read when the view is created and written on
 * each user change. So setStreamingRx, setFragmentLevel and attachment to an activity must all
 * come before onCreateView. The pickers and the interval dialog keep their current values in byte
 * fields. The setting type decides whether the on/off row shows and which interval choices are
 * offered.
 */
package com.fensavia.remotesettinguilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

/**
 * @brief   The class is used to present the option of setting the interval, time settings and Enable Setting
 */
public class RemoteSettingPushSettingFragment  extends RemoteSettingFragmentBase {
    /**
     * When false, onCreateView calls enterFragment on _fragmentLevel without a null check, so
     * setFragmentLevel must have been called first.
     */
    private boolean isTwoPages = false;
    private View baseView = null;
    private FragmentLevel _fragmentLevel = null;
    TimePicker startTimeInfo;
    TimePicker endTimeInfo;
    private StreamingRx _streamingRx =null;
    private RemoteSetting _remoteSetting = null;
    /**
     * Set in onAttach and used by onCreateView to create the on/off control, read the 24-hour
     * preference, load strings and load the highlight drawable.
     */
    private FragmentActivity _activity;
    private RelativeLayout pushSettingEnableLayout;
    /**
     * Refers to whichever of the Switch or ToggleButton was created, so one addView call places
     * either in the layout.
     */
    private Button pushSettingEnableButton;
    private Switch pushSettingEnableSwitch;
    private ToggleButton pushSettingEnableToggle;
    private TextView pushSettingIntervalInfo;
    private LinearLayout pushSettingIntervalLayout;
    /**
     * Pressed-state highlight put on the interval row while its dialog is open.
     */
    private Drawable selectDrawable;
    /**
     * Cached period bounds. Each picker listener updates its own pair and resends all four, so the
     * other pair must stay current. Hours 0–23 and minutes 0–59 fit in a byte.
     */
    private byte startHour;
    private byte startMinute;
    private byte endHour;
    private byte endMinute;
    /**
     * Interval in minutes now shown. It is compared with the dialog choice so an unchanged value
     * is not written again.
     */
    private byte pushInterval;
    /**
     * Interval choices as strings, refilled for the setting type in onCreateView; dialog indexes
     * point into this list.
     */
    private ArrayList<String> pushIntervalListStr = new ArrayList<String>();

    public RemoteSettingPushSettingFragment(){
        //default contructor
    }

    /**
     * @brief   The method is used to set the Fragment level
     * @param   level The level of StreamingRx Fragment
     */
    public void setFragmentLevel(FragmentLevel level){
        _fragmentLevel = level;
    }

    public void setHandler(Handler parentHandler){
    }

    /**
     * @brief   The method is used to set the StreamingRx.
     * @param   streamingRx The StreamingRx to set
     */
    public void setStreamingRx(StreamingRx streamingRx){
        // A null argument leaves any earlier _remoteSetting in place. This must run before
        // onCreateView, which dereferences _remoteSetting without a check.
        _streamingRx = streamingRx;
        if (_streamingRx != null)
            _remoteSetting = _streamingRx.getRemoteSettingObj();
    }

    /**
     * @brief   The method is used to set whether the fragment is shown as one of two pages.
     * @param   flag When false, the fragment level is entered on view creation
     */
    public void setTwoPages(boolean flag){
        isTwoPages = flag;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not a FragmentActivity.
        _activity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        baseView = inflater.inflate(R.layout.remote_setting_push_setting, container, false);
        pushSettingIntervalInfo = (TextView) baseView.findViewById(R.id.Push_Setting_Interval_Info);
        pushSettingIntervalLayout = (LinearLayout)baseView.findViewById(R.id.Push_Setting_Interval_Layout);
        pushSettingEnableLayout = (RelativeLayout)baseView.findViewById(R.id.Push_Setting_Enable_RelativeLayout);
        startTimeInfo = (TimePicker) baseView.findViewById(R.id.Push_Setting_Time_Period_Start);
        endTimeInfo = (TimePicker) baseView.findViewById(R.id.Push_Setting_Time_Period_End);

        // A Switch is used from API 14 on and a ToggleButton below it; the click listener repeats
        // this check to know which field is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            pushSettingEnableSwitch = new Switch(_activity);
            pushSettingEnableButton = pushSettingEnableSwitch;
            pushSettingEnableSwitch.setChecked(_remoteSetting.getEnablePushNotification());
            pushSettingEnableSwitch.setOnClickListener(pushSettingEnableclickListener);
        } else {
            pushSettingEnableToggle = new ToggleButton(_activity);
            pushSettingEnableButton = pushSettingEnableToggle;
            pushSettingEnableToggle.setChecked(_remoteSetting.getEnablePushNotification());
            pushSettingEnableToggle.setOnClickListener(pushSettingEnableclickListener);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // RelativeLayout.TRUE pins the switch to the right edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        pushSettingEnableLayout.addView(pushSettingEnableButton, params);

        // Setting_Type_3 hides the on/off row, though the control is still created and initialized
        // from RemoteSetting.
        if(_remoteSetting.getSettingType() == RemoteSetting.SettingType.Setting_Type_3){
            pushSettingEnableLayout.setVisibility(View.GONE);
        }

        startHour = _remoteSetting.getPushTimePeriodStartHour();
        startMinute = _remoteSetting.getPushTimePeriodStartMinute();
        endHour = _remoteSetting.getPushTimePeriodEndHour();
        endMinute = _remoteSetting.getPushTimePeriodEndMinute();

        // The pickers follow the device's 12/24-hour setting for display only; setCurrentHour and
        // the listeners still use 0–23 hours.
        startTimeInfo.setIs24HourView(DateFormat.is24HourFormat(_activity));
        endTimeInfo.setIs24HourView(DateFormat.is24HourFormat(_activity));

        // Initial values are set before the listeners are registered, so filling the pickers does
        // not write back to RemoteSetting.
        startTimeInfo.setCurrentHour((int) startHour);
        startTimeInfo.setCurrentMinute((int) startMinute);
        endTimeInfo.setCurrentHour( (int)endHour);
        endTimeInfo.setCurrentMinute((int)endMinute);

        // Sends the whole period on each change. For example, moving start to 22:00 while end is
        // cached as 06:30 sends (22, 0, 6, 30).
        startTimeInfo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int h, int m) {
                startHour = (byte) h;
                startMinute = (byte) m;
                _remoteSetting.setPushTimePeriod(startHour, startMinute, endHour, endMinute);
            }
        });

        endTimeInfo.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int h, int m) {
                endHour = (byte) h;
                endMinute = (byte) m;
                _remoteSetting.setPushTimePeriod(startHour, startMinute, endHour, endMinute);
            }
        });

        // For types 1 and 2, a stored 0 or 45 becomes 5, while 15 is kept even though the list
        // below lacks it. Other types keep the stored value unchecked. The fallback only changes
        // the display field and is not written to RemoteSetting.
        pushInterval = _remoteSetting.getMinPushInterval();

        switch(_remoteSetting.getSettingType()) {
            /* Fall back to 5 minutes when the stored interval is out of range */
            case Setting_Type_1:
            case Setting_Type_2:
                if (pushInterval < 1 || pushInterval > 30) {
                    pushInterval = 5;
                }
                break;
            default:
                break;
        }

        pushSettingIntervalInfo.setText(pushInterval + " " + _activity.getString(R.string.remote_setting_push_notification_setting_interval_minute));

        // The list is a field, so a recreated view empties it before filling it again.
        pushIntervalListStr.clear();
        // Types 1 and 2 offer 2 to 30 minutes, other types 1 to 20.
        switch(_remoteSetting.getSettingType()) {
            case Setting_Type_1:
            case Setting_Type_2:
                pushIntervalListStr.add("2");
                pushIntervalListStr.add("5");
                pushIntervalListStr.add("10");
                pushIntervalListStr.add("20");
                pushIntervalListStr.add("30");
                break;
            default:
                pushIntervalListStr.add("1");
                pushIntervalListStr.add("2");
                pushIntervalListStr.add("5");
                pushIntervalListStr.add("10");
                pushIntervalListStr.add("20");
                break;
        }

        // Highlights the row, then opens the interval list with the current value preselected.
        pushSettingIntervalLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    v.setBackgroundDrawable(selectDrawable);
                }else{
                    v.setBackground(selectDrawable);
                }
                DialogInterface.OnClickListener intervalListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped index into pushIntervalListStr; for example, index 3
                        // in a type 1 list gives 20.
                        if((Integer.parseInt(pushIntervalListStr.get(which)) != pushInterval)){
                            pushInterval = (byte) Integer.parseInt(pushIntervalListStr.get(which));
                            Log.d("Remote Pust Setting", "pushInterval:" +pushInterval);
                            _remoteSetting.setMinPushInterval(pushInterval);

                            pushSettingIntervalInfo.setText(pushInterval + " " + _activity.getString(R.string.remote_setting_push_notification_setting_interval_minute));
                        }
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                            v.setBackgroundDrawable(null);
                        }else{
                            v.setBackground(null);
                        }
                        // cancel fires the dialog's cancel listener, which runs cancelFunction and
                        // clears the background again.
                        dialog.cancel();
                    }
                };
                // The current interval is passed as text so showListDialog can find its position
                // among the choices.
                showListDialog((String) pushSettingIntervalInfo.getText(), pushIntervalListStr.toArray(new String[pushIntervalListStr.size()]),"" + pushInterval , intervalListener, v);

            }
        });

        // Assigned after the row listener is registered; the listener reads the field only on
        // click, after onCreateView has returned.
        selectDrawable = _activity.getResources().getDrawable(R.drawable.list_item_pressed);
        selectDrawable.setState(new int[]{
                android.R.attr.state_pressed,
                android.R.attr.state_focused,
        });

        // In single-page mode the fragment level is told that this screen has been entered.
        if(!isTwoPages){
            _fragmentLevel.enterFragment();
        }

        return baseView;
    }

    /**
     * On each click, copies the control's new checked state into RemoteSetting.
     */
    private View.OnClickListener pushSettingEnableclickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Log.d("Remote Setting Push setting", "OnClickListener");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (pushSettingEnableSwitch.isChecked()) {
                    _remoteSetting.setEnalbePushNotification(true);
                } else {
                    _remoteSetting.setEnalbePushNotification(false);
                }
            } else {
                if (pushSettingEnableToggle.isChecked()) {
                    _remoteSetting.setEnalbePushNotification(true);
                } else {
                    _remoteSetting.setEnalbePushNotification(false);
                }
            }
        }
    };

    /**
     * Builds a single-choice dialog titled with title and listing value, with chooseValue
     * preselected. A tap goes to listenerFunction, while Cancel or cancelling the dialog clears
     * the highlight on v.
     */
    private void showListDialog(String title, String[] value, String chooseValue, final DialogInterface.OnClickListener listenerFunction, final View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(value));

        DialogInterface.OnClickListener cancelFunction = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    v.setBackgroundDrawable(null);
                }else{
                    v.setBackground(null);
                }
            }
        };
        // Linear search for chooseValue. On a match, i is its index, for example "10" among 2, 5,
        // 10, 20, 30 gives 2; with no match, i ends equal to the list size.
        int i = 0;
        for(; i < list.size(); i++){
            if(list.get(i).equals(chooseValue))
                break;
        }
        builder.setTitle(title);
        builder.setNegativeButton(_activity.getString(R.string.button_cancel), cancelFunction);
        // Back press or a dialog.cancel() call comes here and reuses the Cancel button's cleanup.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelFunction.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        builder.setSingleChoiceItems(value, i, listenerFunction);
        builder.show();
    }
}
