/*
 * Wraps a DatePickerDialog whose start date and output pattern come from fragment arguments.
 * onCreateDialog parses the argument date with the given format, or uses today if the date is
 * empty. It also keeps the format so that onDateSet can render the chosen date as a string in the
 * same pattern. The result goes to OnDatePicked together with the fragment tag.
 */
package com.leaf.library.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.leaf.library.util.CommonUtil;

import java.util.Calendar;

public class DatePickDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String DATE = "DATE";
    public static final String FORMATE = "FORMATE";
    private String format;
    private OnDatePicked onDatePicked = null;

    public DatePickDialogFragment() {

    }

    /**
     * Instance method, not static; it returns a new fragment and leaves this one unchanged.
     */
    public DatePickDialogFragment newInstance(String date, String format) {
        DatePickDialogFragment datePickDialogFragment = new DatePickDialogFragment();
        Bundle args = new Bundle();
        args.putString(DATE, date);
        args.putString(FORMATE, format);
        datePickDialogFragment.setArguments(args);
        return datePickDialogFragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String date = getArguments().getString(DATE);
        // Kept in a field because onDateSet needs the same pattern to format the picked date.
        format = getArguments().getString(FORMATE);
        Calendar calendar;
        if (!TextUtils.isEmpty(date)) {
            calendar = CommonUtil.toCalendar(date, format);
        } else {
            calendar = Calendar.getInstance();
        }
        // Calendar.MONTH is zero-based, which is the month form DatePickerDialog takes, so it is
        // passed unchanged.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from the current instant, so time-of-day fields hold the current time; only year,
        // month and day are replaced.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        String date = CommonUtil.formateDateToString(calendar, format);
        if (onDatePicked != null) {
            // The tag lets one listener tell apart several pickers shown with different tags.
            onDatePicked.onDatePicked(getTag(), date);
        }
    }

    public OnDatePicked getOnDatePicked() {
        return onDatePicked;
    }

    public void setOnDatePicked(OnDatePicked onDatePicked) {
        this.onDatePicked = onDatePicked;
    }

    public interface OnDatePicked {
        public void onDatePicked(String tag, String date);
    }
}
