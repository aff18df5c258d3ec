/*
 * Packs days into yyyymmdd ints and times into hhmmss ints, reads the parts back with integer
 * division and remainder, and turns codes into Dates and back. toDateTime, atTime, toDateCode and
 * toTimeCode work in the default zone with a new calendar on each call. toDate, toTimestamp and
 * dateOf share the calendar from CalendarHolder under a lock on the class. normalize cuts a Date
 * down to whole seconds.
 */
package app.util2;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.timezone.DefaultZones;

/**
 * Static helpers for the two int codes the app stores instead of dates and times.
 * A day code is yyyymmdd with the month written 1 to 12, so 19700102 is 2 January 1970.
 * The month going in and out of these helpers is 0-based like Calendar.MONTH, so the values
 * pass straight to and from a Calendar or a DatePickerDialog.
 * A time code is hhmmss, so 90000 is 09:00:00 and 235959 the last second of a day.
 */
public abstract class DateUtils {

    /**
     * Two nulls are equal. A null and a date are not. Otherwise the instants are compared.
     */
    public static boolean datesEqual(Date date1, Date date2) {
        return (date1 == null ? date2 == null : (date2 != null && date1.getTime() == date2.getTime()));
    }

    /**
     * Builds a day code. The month is 0-based, so (2024, 1, 29) gives 20240229. The parts are
     * not checked against the calendar.
     */
    public static int toDate(int year, int month, int day) {
        // Trace of (2024, 1, 29): 20240000 + 2 * 100 + 29 = 20240229. A day of 100 or more would
        // spill into the month digits.
        return year * 10000 + (month + 1) * 100 + day;
    }

    public static int getYear(int date) {
        // Integer division drops the month and day: 20240229 / 10000 = 2024.
        return date / 10000;
    }

    /**
     * The 0-based month of a day code, so 20240229 gives 1.
     */
    public static int getMonth(int date) {
        // Trace of 20240229: dividing by 100 gives 202402, % 100 gives 2, and minus 1 gives 1. A
        // month key is read the same way.
        return date / 100 % 100 - 1;
    }

    /**
     * The day of the month, 1 to 31.
     */
    public static int getDay(int date) {
        // For a month key the day part is 0.
        return date % 100;
    }

    /**
     * The code of the month a day falls in: the day code with its day part set to 00, so
     * 20240229 gives 20240200. getYear and getMonth read it like a day code, and month keys sort
     * in calendar order.
     */
    public static int monthKey(int date) {
        // Integer division by 100 drops the day and multiplying puts two zeros back: 20240229 /
        // 100 = 202402, times 100 = 20240200.
        return date / 100 * 100;
    }

    /**
     * Builds a time code, so (10, 5, 0) gives 100500.
     */
    public static int toTime(int hour, int minute, int second) {
        return hour * 10000 + minute * 100 + second;
    }

    public static int getHour(int time) {
        return time / 10000;
    }

    public static int getMinute(int time) {
        // Trace of 100500: dividing by 100 gives 1005, and % 100 gives 5.
        return time / 100 % 100;
    }

    public static int getSecond(int time) {
        return time % 100;
    }

    /**
     * Seconds since midnight, not a time code: 22:00:00 gives 79200.
     */
    public static int toSecondOfDay(int hour, int minute, int second) {
        // Trace of (22, 0, 0): 22 * 3600 = 79200.
        return hour * 3600 + minute * 60 + second;
    }

    /**
     * The day and time in the default zone as a Date. A time that the zone skips, at the start
     * of daylight saving time, is moved forward by the calendar.
     */
    public static Date toDateTime(int date, int time) {
        return atTime(date, getHour(time), getMinute(time), getSecond(time));
    }

    /**
     * The day at the given hour, minute and second in the default zone.
     */
    public static Date atTime(int date, int hour, int minute, int second) {
        Calendar calendar = new GregorianCalendar(DefaultZones.getTimeZone());
        // clear resets every field the new calendar took from the current time, the milliseconds
        // too, so the result falls on a whole second.
        calendar.clear();
        // getMonth already gives the 0-based month that Calendar.set expects.
        calendar.set(getYear(date), getMonth(date), getDay(date), hour, minute, second);
        return calendar.getTime();
    }

    /**
     * The day code of a Date in the default zone.
     */
    public static int toDateCode(Date date) {
        Calendar calendar = new GregorianCalendar(DefaultZones.getTimeZone());
        calendar.setTime(date);
        // Calendar.MONTH is 0-based, which is the form toDate takes, so no shift is needed here.
        return toDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The time code of a Date in the default zone. Milliseconds are dropped.
     */
    public static int toTimeCode(Date date) {
        Calendar calendar = new GregorianCalendar(DefaultZones.getTimeZone());
        calendar.setTime(date);
        // HOUR_OF_DAY runs from 0 to 23, so 21:30 gives 213000 and not the 12-hour 93000.
        return toTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    /**
     * The day at the given hour, minute and second in UTC, for the formats that print in UTC.
     */
    public static Date toDate(int date, int hour, int minute, int second) {
        // Clearing, setting and reading the calendar happen in one block locked on
        // DateUtils.class, the same lock dateOf takes, so these two methods cannot change the
        // calendar under each other.
        synchronized (DateUtils.class) {
            Calendar calendar = CalendarHolder.getCalendar();
            calendar.clear();
            calendar.set(getYear(date), getMonth(date), getDay(date), hour, minute, second);
            return calendar.getTime();
        }
    }

    /**
     * The same as toDate with the parts of a time code: the day and time in UTC.
     */
    public static Date toTimestamp(int date, int time) {
        return toDate(date, getHour(time), getMinute(time), getSecond(time));
    }

    /**
     * The day code of a Date in UTC, the counterpart of toDate.
     */
    public static int dateOf(Date date) {
        synchronized (DateUtils.class) {
            Calendar calendar = CalendarHolder.getCalendar();
            calendar.setTime(date);
            return toDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Drops the milliseconds, since the database keeps whole seconds. Null stays null.
     */
    public static Date normalize(Date date) {
        // floorMod keeps the remainder positive for instants before 1970. -1500 ms gives 500 and
        // so -2000, the second before. The % operator would give -500 and round up to -1000.
        return (date != null ? new Date(date.getTime() - Math.floorMod(date.getTime(), 1000L)) : null);
    }

}
