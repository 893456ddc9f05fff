package com.beltatro.university.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Opens a date picker on a given day (today when none is given) and reports the chosen date to
 * its listener, with the month 0-based as in Calendar. Cancelling reports a year of 0, which
 * means that no date was chosen.
 */
public class CalendarDialogBuilder {

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    private final Context context;
    private final OnDateSetListener listener;
    private final Calendar initialDate = Calendar.getInstance();

    public CalendarDialogBuilder(Context context, OnDateSetListener listener, long initialDateMillis) {
        this(context, listener);
        initialDate.setTimeInMillis(initialDateMillis);
    }

    public CalendarDialogBuilder(Context context, OnDateSetListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void showCalendar() {
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                listener.onDateSet(year, month, dayOfMonth);
            }
        }, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onDateSet(0, 0, 0);
            }
        });
        dialog.show();
    }
}
