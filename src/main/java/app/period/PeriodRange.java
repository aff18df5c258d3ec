/*
 * Header rows for period lists. createForPeriod finds any period's bounds and label with one
 * calendar. For a month, createMonth instead takes its label from DateFormatter. Both move the
 * caller's calendar, so the caller must not rely on where it was.
 */
package app.period;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.format.DateFormatter;
import app.util2.StringFormat;
import app.util2.StringUtils;

/**
 * A header row over one period of a grouped list. kind is the period: 0 year, 1 month, 2 week,
 * 3 day. start is the first instant of the period and end the first instant after it.
 */
public class PeriodRange extends PeriodBase {

    public final int kind;
    public final String label;
    public final Date start;
    public final Date end;

    public PeriodRange(int kind, String label, Date start, Date end) {
        super(1);
        this.kind = kind;
        this.label = label;
        this.start = start;
        this.end = end;
    }

    /**
     * The year (kind 0), month (1), week (2) or day (3) holding date. A year is labelled with its
     * number; the other periods with their first and last day in format, joined by " - " when
     * they differ. A week starts on firstDayOfWeek (Calendar.SUNDAY .. Calendar.SATURDAY). The
     * calendar is used for the arithmetic and is left at the end of the period.
     */
    public static PeriodRange createForPeriod(int kind, Date date, Calendar calendar, SimpleDateFormat format, int firstDayOfWeek) {
        calendar.setTime(date);
        // The time of day is zeroed first, so start is midnight for every kind.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int field;
        switch (kind) {
            case 0:
                calendar.set(Calendar.DAY_OF_YEAR, 1);
                field = Calendar.YEAR;
                break;
            case 1:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                field = Calendar.MONTH;
                break;
            case 2:
                // With Monday (2) as the first day, a Thursday (5) goes back (5 - 2 + 7) % 7 = 3
                // days, and a Sunday (1) goes back 6. The + 7 keeps the result at 0 or above.
                int back = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
                calendar.add(Calendar.DAY_OF_MONTH, -back);
                // Adding one WEEK_OF_YEAR moves seven days ahead, to the next week's first day.
                field = Calendar.WEEK_OF_YEAR;
                break;
            default:
                field = Calendar.DAY_OF_MONTH;
                break;
        }
        Date start = calendar.getTime();
        // Read at start; only the year label uses it.
        int year = calendar.get(Calendar.YEAR);
        calendar.add(field, 1);
        Date end = calendar.getTime();
        String label;
        if (kind == 0) {
            label = String.valueOf(year);
        } else {
            // Steps back one day to the last day inside the period, formats it, then resets the
            // calendar to end. A day gives equal texts and a single label; a week gives "first -
            // last".
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            String first = format.format(start);
            String last = format.format(calendar.getTime());
            calendar.setTime(end);
            label = first.equals(last) ? first : StringFormat.format("%s - %s", first, last);
        }
        return new PeriodRange(kind, label, start, end);
    }

    /**
     * The month holding date, labelled by the formatter with the month name, and the year too
     * when it is not the current one. The calendar is left at the end of the month.
     */
    public static PeriodRange createMonth(Context context, Date date, Calendar calendar, DateFormatter formatter) {
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        // Always kind 1. formatMonth receives true, and the label is capitalized.
        return new PeriodRange(1, StringUtils.capitalize(formatter.formatMonth(start, true)), start, calendar.getTime());
    }
}
