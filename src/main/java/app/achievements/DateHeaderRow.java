/*
 * Builds the header rows that split the achievements list by period. Each factory moves the
 * caller's calendar to find the period's first instant and the first instant after it, then sets
 * the calendar back to date, so the caller can go on from the same point.
 */
package app.achievements;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.format.DateFormatter;
import app.tasks.ListItem;
import app.util2.StringUtils;

/**
 * A header row of the achievements list (view type 1): a year, a month or a day, with the
 * range it covers [startDate, endDate). kind tells which: 0 year or month, 3 day.
 */
public class DateHeaderRow extends ListItem {
    public final int kind;
    public final String title;
    public final Date startDate;
    public final Date endDate;

    public DateHeaderRow(int kind, String title, Date startDate, Date endDate) {
        super(1);
        this.kind = kind;
        this.title = title;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * The header of the year that holds date, titled with the year's number. firstDayOfWeek
     * (a Calendar day constant) is applied to the calendar used for the range.
     */
    public static DateHeaderRow createYearHeader(int kind, Date date, Calendar calendar, SimpleDateFormat dateFormat, int firstDayOfWeek) {
        // Values outside Calendar.SUNDAY..SATURDAY (1..7) leave the calendar's first day as it
        // was. A valid value stays set on the caller's calendar after the call returns.
        if (firstDayOfWeek >= Calendar.SUNDAY && firstDayOfWeek <= Calendar.SATURDAY) {
            calendar.setFirstDayOfWeek(firstDayOfWeek);
        }
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // clear() also resets milliseconds, which set() alone would leave, so start is exactly
        // midnight.
        calendar.clear();
        calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        Date start = calendar.getTime();
        // A date in year Y gives the range [1 January Y, 1 January Y+1), and the title is "Y".
        calendar.add(Calendar.YEAR, 1);
        Date end = calendar.getTime();
        calendar.setTime(date);
        String title = String.valueOf(year);
        return new DateHeaderRow(kind, title, start, end);
    }

    /**
     * The header of the month that holds date, titled like "March 2026".
     */
    public static DateHeaderRow createMonthHeader(Context context, Date date, Calendar calendar, DateFormatter dateFormatter) {
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        calendar.clear();
        // Day 1 of the date's month at midnight; adding one month gives the first instant of the
        // next month, so a December date ends at 1 January of the next year.
        calendar.set(year, month, 1, 0, 0, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        Date end = calendar.getTime();
        calendar.setTime(date);
        String title = StringUtils.capitalize(dateFormatter.formatMonthYear(start));
        // Month headers always get kind 0.
        return new DateHeaderRow(0, title, start, end);
    }
}
