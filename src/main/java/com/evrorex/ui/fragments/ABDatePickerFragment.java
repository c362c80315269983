/*
 * Shows a date picker dialog whose starting date comes from a Calendar that defaults to the
 * current date and can be changed with setDate. Picked dates are forwarded to an optional
 * listener.
 */
package com.evrorex.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.evrorex.R;

import java.util.Calendar;

/**
 * Date picker dialog
 */
public class ABDatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
    /**
     * Created with the fragment, so it holds the current date unless setDate replaces it before
     * the dialog is built.
     */
    final Calendar calendar = Calendar.getInstance();
    private ABDatePickerListener listener;
    private DatePickerDialog datePickerDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        datePickerDialog = new DatePickerDialog(getActivity(), R.style.ABDateTimePickerStyle, this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (this.listener != null) {
            // Month is zero-based as in Calendar, so March arrives as 2.
            this.listener.onDateSet(year, month, day);
        }
    }

    public void setListener(ABDatePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Calling this before the dialog exists only seeds the starting date; calling it afterwards
     * also moves the visible picker. The hour and minute are kept.
     */
    public void setDate(int year, int month, int day) {
        calendar.set(year, month, day, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        if(datePickerDialog != null) {
            datePickerDialog.updateDate(year, month, day);
        }
    }

    public interface ABDatePickerListener {
        void onDateSet(int year, int month, int day);
    }
}
