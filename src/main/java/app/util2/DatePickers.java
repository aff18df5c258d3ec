/*
 * Adjusts the platform date picker dialog so that its calendar weeks start on a chosen day.
 */
package app.util2;

import android.app.DatePickerDialog;

/**
 * Helpers for the platform date picker dialogs.
 */
public abstract class DatePickers {

    /**
     * Starts the dialog's calendar weeks on the given day, numbered like Calendar.DAY_OF_WEEK
     * (1 is Sunday, 2 is Monday).
     */
    public static void setFirstDayOfWeek(DatePickerDialog dialog, int firstDayOfWeek) {
        // The setting goes to the dialog's inner DatePicker, which draws the calendar.
        dialog.getDatePicker().setFirstDayOfWeek(firstDayOfWeek);
    }

}
