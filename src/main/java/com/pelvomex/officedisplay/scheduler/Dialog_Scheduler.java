/*
 * Lets the user choose a screen-on and a screen-off time of day, turn each one on or off, store
 * all of it in shared preferences, and register or cancel the matching alarms when the dialog
 * closes. onCreateView shows the stored "hour:minute" values and connects the checkboxes, which
 * save their flags at once. Tapping an enabled time calls setViewVisible, which swaps the list for
 * the picker and records in mcheckmode which time is being edited. Set writes the picker value
 * back under that key and returns to the list. Close inside the picker returns to the list; Close
 * at the list, Back or an outside tap goes through dismiss(), which applies the alarms from the
 * two flags.
 */
package com.pelvomex.officedisplay.scheduler;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelvomex.officebox.R;
import com.pelvomex.officedisplay.utils.PreferenceHelper;

public class Dialog_Scheduler extends DialogFragment implements View.OnClickListener{
    public static final String TAG = DialogFragment.class.getSimpleName();

    @BindView(R.id.tv_starttime)TextView textView_start_time;
    @BindView(R.id.tv_endtime)TextView textView_end_time;
    @BindView(R.id.timePicker)TimePicker timePicker;

    @BindView(R.id.btn_set)Button button_set;
    @BindView(R.id.btn_close)Button button_close;

    @BindView(R.id.cb_onScr)CheckBox checkBox_on;
    @BindView(R.id.cb_offScr)CheckBox checkBox_off;

    @BindView(R.id.linearLayout_timePicker)LinearLayout linearLayout_timePicker;
    @BindView(R.id.linearLayout_time)LinearLayout linearLayout_time;

    /**
     * These are read once, when the instance is constructed. Splitting on ':' puts the hour at
     * index 0 and the minute at index 1, and both are parsed with Integer.valueOf wherever they
     * are used. A stored value with no ':' therefore throws ArrayIndexOutOfBoundsException at
     * index 1.
     */
    String[] starttime = PreferenceHelper.getString(PreferenceHelper.ontime, AlarmHelper.DEFAULT_ON_TIME).split(":");
    String[] offtime = PreferenceHelper.getString(PreferenceHelper.offtime, AlarmHelper.DEFAULT_OFF_TIME).split(":");

    /**
     * Both default to false when never stored. They track the checkboxes, and dismiss() uses them
     * to decide which alarms to register.
     */
    boolean isUseOnScreen = PreferenceHelper.getBoolean(PreferenceHelper.isUseOnScr, false);
    boolean isUseOffScreen = PreferenceHelper.getBoolean(PreferenceHelper.isUseOffScr, false);

    OnTimeRangeSelectedListener onTimeRangeSelectedListener;

    /**
     * mcheckmode holds one of these three values, and btn_set reads it to pick which preference to
     * overwrite.
     */
    static int DEFAULT = 0;
    static int START_TIME = 1;
    static int END_TIME = 2;

    int mcheckmode = DEFAULT;
    /**
     * This affects only the picker; the two time labels are always formatted on a 12-hour clock.
     */
    boolean is24HourView;

    /**
     * The framework re-creates fragments through this constructor; is24HourView and the listener
     * are plain fields that only newInstance sets.
     */
    public Dialog_Scheduler(){}

    public interface OnTimeRangeSelectedListener {
        void onTimeRangeSelected(int startHour, int startMinute, int endHour, int endMinute);
    }

    public static Dialog_Scheduler newInstance(OnTimeRangeSelectedListener onTimeRangeSelectedListener, boolean is24HourView)
    {
        Dialog_Scheduler frag = new Dialog_Scheduler();
        frag.setOnTimeRangeSetListener(onTimeRangeSelectedListener);
        frag.is24HourView = is24HourView;
        return frag;
    }

    public void setOnTimeRangeSetListener(OnTimeRangeSelectedListener timeRangeSelectedListener)
    {
        onTimeRangeSelectedListener = timeRangeSelectedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.dialog_timeselector, container, false);
        ButterKnife.bind(this, view);

        getDialog().setTitle(getString(R.string.preference_schedule_title));

        // The dialog opens in list mode, with the picker and Set hidden and only the labels,
        // checkboxes and Close in view.
        button_set.setVisibility(View.GONE);
        linearLayout_timePicker.setVisibility(View.GONE);
        timePicker.setIs24HourView(is24HourView);

        // The hour is shown on a 12-hour clock, noon and midnight as 12, and the minute is padded
        // to two digits, because stored minutes are not padded. For example, "18:5" shows as
        // "6 : 05 PM".
        textView_start_time.setText(String.format("%d : %s %s", (Integer.valueOf(starttime[0]) + 11) % 12 + 1,
                starttime[1].length() == 1 ? "0"+starttime[1] : starttime[1]
                , Integer.valueOf(starttime[0]) >= 12 ? getString(R.string.PM) : getString(R.string.AM)));

        // This uses the same formatting as the start label. For example, "0:30" shows as "12 : 30
        // AM".
        textView_end_time.setText(String.format("%d : %s %s", (Integer.valueOf(offtime[0]) + 11) % 12 + 1,
                offtime[1].length() == 1 ? "0"+offtime[1] : offtime[1]
                , Integer.valueOf(offtime[0]) >= 12 ? getString(R.string.PM) : getString(R.string.AM)));

        // A time label is enabled only while its checkbox is checked, so only a schedule that is
        // in use can be edited.
        textView_start_time.setEnabled(false);
        textView_start_time.setOnClickListener(this);
        // Each toggle is committed to preferences at once, but the alarms change only when
        // dismiss() runs.
        checkBox_on.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked)
                textView_start_time.setEnabled(true);
            else
                textView_start_time.setEnabled(false);

            PreferenceHelper.putBoolean(PreferenceHelper.isUseOnScr, isChecked);
            isUseOnScreen = isChecked;

        });

        textView_end_time.setEnabled(false);
        textView_end_time.setOnClickListener(this);
        checkBox_off.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked) // 시간조절 활성
                textView_end_time.setEnabled(true);
            else
                textView_end_time.setEnabled(false);

            PreferenceHelper.putBoolean(PreferenceHelper.isUseOffScr, isChecked);

            isUseOffScreen = isChecked;
        });

        // The boxes are checked after the listeners are attached, so that setChecked fires the
        // listener and enables the label. A box that is left unchecked fires nothing, and its
        // label keeps the disabled state set above.
        if(isUseOnScreen) checkBox_on.setChecked(true);
        if(isUseOffScreen) checkBox_off.setChecked(true);

        button_close.setOnClickListener(this);
        button_set.setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The checkboxes are disabled whenever isHideLayoutTime is true, which is how the picker is
     * opened, so the flags cannot change while a time is being edited. For START_TIME or END_TIME
     * with isHideLayoutTime false, only mcheckmode changes.
     */
    void setViewVisible(int mode, boolean isHideLayoutTime)
    {
        checkBox_on.setEnabled(!isHideLayoutTime);
        checkBox_off.setEnabled(!isHideLayoutTime);


        if(mode == START_TIME || mode == END_TIME)
        {
            if(isHideLayoutTime)
            {
                linearLayout_time.setVisibility(View.GONE);

                if(mode == START_TIME)
                {

                    // setHour and setMinute exist from API 23 (M) onward; older devices use the
                    // deprecated setCurrentHour and setCurrentMinute, which take Integer values.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour(Integer.valueOf(starttime[0]));
                        timePicker.setMinute(Integer.valueOf(starttime[1]));
                    }
                    else
                    {
                        timePicker.setCurrentHour(Integer.valueOf(starttime[0]));
                        timePicker.setCurrentMinute(Integer.valueOf(starttime[1]));
                    }
                }
                else
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        timePicker.setHour(Integer.valueOf(offtime[0]));
                        timePicker.setMinute(Integer.valueOf(offtime[1]));
                    }
                    else
                    {
                        timePicker.setCurrentHour(Integer.valueOf(offtime[0]));
                        timePicker.setCurrentMinute(Integer.valueOf(offtime[1]));
                    }
                }

                linearLayout_timePicker.setVisibility(View.VISIBLE);
                button_set.setVisibility(View.VISIBLE);
            }
            // Set reads this later to know which value the picker holds.
            mcheckmode = mode;
        }
        else
        {
            // Any mode other than START_TIME or END_TIME returns to list mode and clears the edit
            // mode.
            linearLayout_time.setVisibility(View.VISIBLE);
            linearLayout_timePicker.setVisibility(View.GONE);
            mcheckmode = DEFAULT;
            button_set.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tv_starttime:
                setViewVisible(START_TIME, true);
                break;
            case R.id.tv_endtime:
                setViewVisible(END_TIME, true);
                break;
            case R.id.btn_close:
                // While the picker is shown, Close only drops the edit and goes back to the list;
                // a second Close dismisses the dialog.
                if(linearLayout_timePicker.getVisibility() == View.VISIBLE) {
                    setViewVisible(DEFAULT, false);
                    break;
                }

                dismiss();
                break;
            case R.id.btn_set:

                // The value is stored as hour and minute joined by ':' with no padding, so 6:05 PM
                // is stored as "18:5"; the label code pads the minute for display.
                if(mcheckmode == START_TIME)
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        PreferenceHelper.putString(PreferenceHelper.ontime, timePicker.getHour() + ":" + timePicker.getMinute());
                    else
                        PreferenceHelper.putString(PreferenceHelper.ontime, timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                    // The value is re-read so that this array, which the next picker opening uses,
                    // matches what was just stored.
                    starttime = PreferenceHelper.getString(PreferenceHelper.ontime, AlarmHelper.DEFAULT_ON_TIME).split(":");
                    textView_start_time.setText(String.format("%d : %s %s", (Integer.valueOf(starttime[0]) + 11) % 12 + 1,
                            starttime[1].length() == 1 ? "0"+starttime[1] : starttime[1]
                            , Integer.valueOf(starttime[0]) >= 12 ? getString(R.string.PM) : getString(R.string.AM)));

                }
                else if(mcheckmode == END_TIME)
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        PreferenceHelper.putString(PreferenceHelper.offtime, timePicker.getHour() + ":" + timePicker.getMinute());
                    else
                        PreferenceHelper.putString(PreferenceHelper.offtime, timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());

                    offtime = PreferenceHelper.getString(PreferenceHelper.offtime, AlarmHelper.DEFAULT_OFF_TIME).split(":");

                    textView_end_time.setText(String.format("%d : %s %s", (Integer.valueOf(offtime[0]) + 11) % 12 + 1,
                            offtime[1].length() == 1 ? "0"+offtime[1] : offtime[1]
                            , Integer.valueOf(offtime[0]) >= 12 ? getString(R.string.PM) : getString(R.string.AM)));
                }
                // Returning to the list re-enables the checkboxes and clears mcheckmode.
                setViewVisible(DEFAULT, false);

                break;

        }
    }


    /**
     * Back and a tap outside cancel the dialog; that closes it through dismiss() too.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismiss();
    }

    @Override
    public void dismiss() {
        // After the dialog closes, both alarms are registered or cancelled from the current flags,
        // each time the dialog is closed, whether or not anything changed.
        super.dismiss();

        if(isUseOnScreen)
            AlarmHelper.register_ScreenOn_Alarm(getContext());
        else
            AlarmHelper.Unregister_ScreenOn_Alarm(getContext());

        if(isUseOffScreen)
            AlarmHelper.register_ScreenOff_Alarm(getContext());
        else
            AlarmHelper.Unregister_ScreenOff_Alarm(getContext());
    }
}
