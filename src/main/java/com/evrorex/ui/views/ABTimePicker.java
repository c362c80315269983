package com.evrorex.ui.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.evrorex.R;

/**
 * This class wraps a time picker inflated from a layout so a certain time can be selected.
 */
public class ABTimePicker extends LinearLayout {

    /**
     * Assigned only by initLayout. Every method below assumes the inflated layout contains a
     * TimePicker with id timepicker.
     */
    private TimePicker timePicker = null;

    /**
     * Constructs a new ABTimePicker object with the given context
     *
     * @param context - The context in which the ABTimePicker object was constructed in
     */
    public ABTimePicker(Context context) {
        super(context);
        initLayout();
    }

    /**
     * Initializes a new time picker layout
     */
    private void initLayout() {
        // Inflating with this as the root attaches the layout's views as children of this
        // LinearLayout.
        inflate(getContext(), R.layout.ab_time_picker, this);
        this.timePicker = (TimePicker) findViewById(R.id.timepicker);
    }

    /**
     * Retrieves the current hour of a selected time during usage.
     *
     * @return The selected hour
     */
    public int getCurrentHour() {
        // TimePicker reports the hour as 0-23 whether or not 24-hour view is on.
        return timePicker.getCurrentHour();
    }

    /**
     * Sets the current hour for a given time.
     *
     * @param currentHour - An integer representing the hour to set
     */
    public void setCurrentHour(int currentHour) {
        timePicker.setCurrentHour(currentHour);
    }

    /**
     * Retrieves the current minute for a selected time during usage
     *
     * @return The current minute selected
     */
    public int getCurrentMinute() {
        return timePicker.getCurrentMinute();
    }

    /**
     * Sets the current minute for a given time.
     *
     * @param currentMinute - An integer representing the minute to set
     */
    public void setCurrentMinute(Integer currentMinute) {
        timePicker.setCurrentMinute(currentMinute);
    }

    /**
     * Sets a listener that will be called when the time is changed by the user.
     *
     * @param onTimeChangedListener - The callback that will run
     */
    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener onTimeChangedListener) {
        timePicker.setOnTimeChangedListener(onTimeChangedListener);
    }


    /**
     * Enable or disable the clock face.
     *
     * @param enabled - Whether to enable it or not
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner picker's enabled flag changes. This layout's own flag is left alone, so
        // isEnabled reports the picker's state rather than the layout's.
        timePicker.setEnabled(enabled);
    }

    /**
     * See if the clock face is currently enabled or not
     *
     * @return Whether the clock face is enabled or not
     */
    @Override
    public boolean isEnabled() {
        // Reads the inner picker, so it matches whatever setEnabled last applied to it.
        return timePicker.isEnabled();
    }

    /**
     * Sets whether this is in 24 hour view or AM/PM.
     *
     * @param is24HourView - True for 24 hour view, false for AM/PM
     */
    public void setIs24HourView(Boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    /**
     * Get whether this is in 24 hour view or AM/PM.
     *
     * @return true if 24 hour view, false if AM/PM
     */
    public boolean is24HourView() {
        return timePicker.is24HourView();
    }

}
