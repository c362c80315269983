/*
 * Shows a time picker dialog whose starting time comes from a Calendar that defaults to now and
 * can be changed with setTime. Picked times are forwarded to an optional listener.
 */
package com.evrorex.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.evrorex.R;

import java.util.Calendar;

/**
 * Time picker dialog
 */
public class ABTimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {
    final Calendar calendar = Calendar.getInstance();
    private ABTimePickerListener listener;
    private TimePickerDialog timePickerDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default time in the picker
        timePickerDialog = new TimePickerDialog(getActivity(), R.style.ABDateTimePickerStyle, this,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Hour is in 24-hour form, from 0 to 23, whichever clock style was shown.
        if (this.listener != null) {
            this.listener.onTimeSet(hour, minute);
        }
    }

    public void setListener(ABTimePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Only the hour and minute change, and the calendar's date is kept. Before the dialog exists
     * this seeds the starting time; afterwards it also updates the visible picker.
     */
    public void setTime(int hour, int minute) {
        calendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                hour,
                minute);
        if(timePickerDialog != null) {
            timePickerDialog.updateTime(hour, minute);
        }
    }

    public interface ABTimePickerListener {
        void onTimeSet(int hour, int minute);
    }
}
