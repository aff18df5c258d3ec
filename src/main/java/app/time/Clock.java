/*
 * Turns the present moment and Dates into DateUtils day and time codes, and does day arithmetic on
 * those codes. addToDate and getWeek share one UTC calendar and are synchronized on the Clock, so
 * one instance can serve several threads. getWeek calls addToDate while already holding that lock,
 * which Java allows. getCalendar instead returns a fresh default-zone calendar on every call.
 */
package app.time;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.settings.SettingsManager;
import app.timezone.DefaultZones;
import app.util2.DateUtils;
import app.util2.TimeZones;

/**
 * Today and the day codes around it, in the default zone, with weeks that start on the day the
 * settings name. Day codes and time codes are those of DateUtils.
 */
public class Clock {

    final Context context;
    final SettingsManager settings;
    // Day arithmetic runs in UTC, where every day is 24 hours long
    final Calendar utcCalendar;

    public Clock(Context context, SettingsManager settings) {
        this.context = context;
        this.settings = settings;
        utcCalendar = new GregorianCalendar(TimeZones.getUtc());
    }

    /**
     * Today's day code in the default zone.
     */
    public int today() {
        return dateOf(new Date());
    }

    public int tomorrow() {
        return addToDate(today(), 0, 0, 1);
    }

    /**
     * The time code of the present moment in the default zone.
     */
    public int getCurrentTime() {
        return DateUtils.toTimeCode(new Date());
    }

    /**
     * The day code of a Date in the default zone.
     */
    public int dateOf(Date date) {
        return DateUtils.toDateCode(date);
    }

    /**
     * The day and time codes as a Date in the default zone.
     */
    public Date toDate(int date, int time) {
        return DateUtils.toDateTime(date, time);
    }

    /**
     * Adds years, then months, then days to a day code, the way Calendar.add does: 20240131 plus
     * one month is 20240229, and 20241231 plus one day is 20250101. Negative values go back.
     */
    public synchronized int addToDate(int date, int years, int months, int days) {
        // clear wipes the fields left from the last call, so only the date set next counts.
        utcCalendar.clear();
        utcCalendar.set(DateUtils.getYear(date), DateUtils.getMonth(date), DateUtils.getDay(date));
        // Years first, then months, then days: 20240229 plus one year and one day gives 20250228,
        // then 20250301.
        utcCalendar.add(Calendar.YEAR, years);
        utcCalendar.add(Calendar.MONTH, months);
        utcCalendar.add(Calendar.DAY_OF_MONTH, days);
        return DateUtils.toDate(utcCalendar.get(Calendar.YEAR), utcCalendar.get(Calendar.MONTH), utcCalendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The seven day codes of the week that holds the day offset days after date, starting on the
     * first day of the week from the settings.
     */
    public synchronized int[] getWeek(int date, int offset) {
        int day = addToDate(date, 0, 0, offset);
        utcCalendar.clear();
        utcCalendar.set(DateUtils.getYear(day), DateUtils.getMonth(day), DateUtils.getDay(day));
        // days since the first day of the week, 0 to 6
        int back = (utcCalendar.get(Calendar.DAY_OF_WEEK) - settings.getFirstDayOfWeek() + 7) % 7;
        // Sunday is DAY_OF_WEEK 1, so with Monday (2) as the first day, a Sunday gives (1-2+7)%7=6
        // and the week starts six days earlier. The +7 keeps the remainder non-negative. back is
        // read before the loop because every addToDate call resets utcCalendar.
        int[] week = new int[7];
        for (int i = 0; i < 7; i++) {
            week[i] = addToDate(day, 0, 0, i - back);
        }
        return week;
    }

    /**
     * A new calendar in the default zone, its weeks starting on the day from the settings.
     */
    public Calendar getCalendar() {
        // A new object on every call, so the caller may change it. Its zone is the DefaultZones
        // one, not UTC.
        Calendar calendar = new GregorianCalendar(DefaultZones.getTimeZone());
        calendar.setFirstDayOfWeek(settings.getFirstDayOfWeek());
        return calendar;
    }

}
