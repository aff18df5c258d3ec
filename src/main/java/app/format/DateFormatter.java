/*
 * Turns dates and times into display strings for the current locale and default time zone. Each
 * pattern has one cached SimpleDateFormat, which its getter builds on first use. There are two
 * families of formats: those set to UTC render a Date's UTC fields, while the "Local" ones and the
 * two month-name formats use the zone from DefaultZones. The constructor subscribes to locale and
 * zone changes. onLocaleChanged drops cached locale-dependent objects so the getters rebuild them,
 * and onTimeZoneChanged moves existing zone-following formats to the new zone in place. For
 * Russian and Ukrainian, month names come from string-array resources instead of SimpleDateFormat.
 */
package app.format;

import android.content.Context;

import soltalio.organizer.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.locale.LocaleProvider;
import app.time.Clock;
import app.util2.DateUtils;
import app.timezone.DefaultZones;
import app.util2.StringFormat;
import app.util2.TimeZones;

public class DateFormatter implements LocaleProvider.LocaleListener, DefaultZones.ChangeListener {

    /**
     * Current locale and zone, replaced by the listener callbacks; getters read them only when
     * they build a new format.
     */
    Locale locale;
    TimeZone timeZone;
    /**
     * Kept on the same zone as timeZone by onTimeZoneChanged.
     */
    final Calendar calendar;
    final Context context;
    final Clock clock;
    /**
     * Name arrays start null. The month arrays are loaded by the ru/uk branches below, and all
     * three are cleared on a locale change.
     */
    String[] monthShortNames;
    String[] monthLongNames;
    String[] weekdayNames;
    /**
     * Formats from here through time12hSecFormat are set to UTC; those ending in Local, plus
     * monthLongFormat and monthShortFormat, use timeZone. A null field means the getter has not
     * built it yet or a callback dropped it.
     */
    SimpleDateFormat dateFormat;
    SimpleDateFormat weekdayDateFormat;
    SimpleDateFormat dayMonthFormat;
    SimpleDateFormat longWeekdayDateFormat;
    SimpleDateFormat time24hFormat;
    SimpleDateFormat time12hFormat;
    SimpleDateFormat time24hSecFormat;
    SimpleDateFormat time12hSecFormat;
    SimpleDateFormat yearFormatLocal;
    SimpleDateFormat yearMonthFormatLocal;
    SimpleDateFormat dateFormatLocal;
    SimpleDateFormat weekdayDateFormatLocal;
    SimpleDateFormat monthLongFormat;
    SimpleDateFormat monthShortFormat;
    SimpleDateFormat dayMonthFormatLocal;
    SimpleDateFormat dayMonthWeekdayFormatLocal;
    SimpleDateFormat time24hFormatLocal;
    SimpleDateFormat time12hFormatLocal;
    SimpleDateFormat time24hSecFormatLocal;
    SimpleDateFormat time12hSecFormatLocal;

    /**
     * Registers as a listener before reading the current locale and zone, so the calendar and
     * every format built later start from these values.
     */
    public DateFormatter(Context context, Clock clock) {
        this.context = context;
        this.clock = clock;
        LocaleProvider.addListener(this);
        DefaultZones.addListener(this);
        locale = LocaleProvider.getLocale();
        timeZone = DefaultZones.getTimeZone();
        calendar = new GregorianCalendar(timeZone);
        calendar.setTimeZone(timeZone);
    }

    /**
     * Month-name formats use timeZone, so the month shown matches the local day of the Date; they
     * are rebuilt after a locale change and re-zoned in place after a zone change.
     */
    SimpleDateFormat getMonthLongFormat() {
        if (monthLongFormat == null) {
            monthLongFormat = new SimpleDateFormat("MMMM", locale);
            monthLongFormat.setTimeZone(timeZone);
        }
        return monthLongFormat;
    }

    SimpleDateFormat getMonthShortFormat() {
        if (monthShortFormat == null) {
            monthShortFormat = new SimpleDateFormat("MMM", locale);
            monthShortFormat.setTimeZone(timeZone);
        }
        return monthShortFormat;
    }

    /**
     * The pattern comes from a string resource. UTC means the Date's UTC fields are shown whatever
     * the default zone; this format is dropped on a locale change but never re-zoned.
     */
    SimpleDateFormat getDayMonthFormat() {
        if (dayMonthFormat == null) {
            dayMonthFormat = new SimpleDateFormat(context.getString(R.string.date_format_mmm_dd), locale);
            dayMonthFormat.setTimeZone(TimeZones.getUtc());
        }
        return dayMonthFormat;
    }

    public SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmm_dd), locale);
            dateFormat.setTimeZone(TimeZones.getUtc());
        }
        return dateFormat;
    }

    /**
     * UTC time formats render a Date's UTC clock fields. Example: 5,400,000 ms formatted with
     * "H:mm" gives "1:30".
     */
    SimpleDateFormat getTime24hFormat() {
        if (time24hFormat == null) {
            time24hFormat = new SimpleDateFormat("H:mm", locale);
            time24hFormat.setTimeZone(TimeZones.getUtc());
        }
        return time24hFormat;
    }

    SimpleDateFormat getTime12hFormat() {
        if (time12hFormat == null) {
            // This is built without a locale argument, so the AM/PM marker follows the JVM default
            // locale rather than the locale field.
            time12hFormat = new SimpleDateFormat("h:mm a");
            time12hFormat.setTimeZone(TimeZones.getUtc());
        }
        return time12hFormat;
    }

    SimpleDateFormat getTime24hSecFormat() {
        if (time24hSecFormat == null) {
            time24hSecFormat = new SimpleDateFormat("H:mm:ss");
            time24hSecFormat.setTimeZone(TimeZones.getUtc());
        }
        return time24hSecFormat;
    }

    SimpleDateFormat getTime12hSecFormat() {
        if (time12hSecFormat == null) {
            time12hSecFormat = new SimpleDateFormat("h:mm:ss a");
            time12hSecFormat.setTimeZone(TimeZones.getUtc());
        }
        return time12hSecFormat;
    }

    SimpleDateFormat getLongWeekdayDateFormat() {
        if (longWeekdayDateFormat == null) {
            longWeekdayDateFormat = new SimpleDateFormat(context.getString(R.string.date_format_mmmm_dd_eee), locale);
            longWeekdayDateFormat.setTimeZone(TimeZones.getUtc());
        }
        return longWeekdayDateFormat;
    }

    SimpleDateFormat getWeekdayDateFormat() {
        if (weekdayDateFormat == null) {
            weekdayDateFormat = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmm_dd_eee), locale);
            weekdayDateFormat.setTimeZone(TimeZones.getUtc());
        }
        return weekdayDateFormat;
    }

    /**
     * The public year and short-date getters return the zone-following variants, not UTC ones.
     */
    public SimpleDateFormat getYearFormat() {
        return getYearFormatLocal();
    }

    public SimpleDateFormat getShortDateFormat() {
        return getDayMonthFormatLocal();
    }

    /**
     * Same pattern as getWeekdayDateFormat, but in timeZone instead of UTC.
     */
    public SimpleDateFormat getWeekdayDateFormatLocal() {
        if (weekdayDateFormatLocal == null) {
            weekdayDateFormatLocal = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmm_dd_eee), locale);
            weekdayDateFormatLocal.setTimeZone(timeZone);
        }
        return weekdayDateFormatLocal;
    }

    SimpleDateFormat getDateFormatLocal() {
        if (dateFormatLocal == null) {
            dateFormatLocal = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmm_dd), locale);
            dateFormatLocal.setTimeZone(timeZone);
        }
        return dateFormatLocal;
    }

    SimpleDateFormat getYearMonthFormatLocal() {
        if (yearMonthFormatLocal == null) {
            yearMonthFormatLocal = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmmm), locale);
            yearMonthFormatLocal.setTimeZone(timeZone);
        }
        return yearMonthFormatLocal;
    }

    SimpleDateFormat getDayMonthFormatLocal() {
        if (dayMonthFormatLocal == null) {
            dayMonthFormatLocal = new SimpleDateFormat(context.getString(R.string.date_format_mmm_dd), locale);
            dayMonthFormatLocal.setTimeZone(timeZone);
        }
        return dayMonthFormatLocal;
    }

    SimpleDateFormat getDayMonthWeekdayFormatLocal() {
        if (dayMonthWeekdayFormatLocal == null) {
            dayMonthWeekdayFormatLocal = new SimpleDateFormat(context.getString(R.string.date_format_mmm_dd_eee), locale);
            dayMonthWeekdayFormatLocal.setTimeZone(timeZone);
        }
        return dayMonthWeekdayFormatLocal;
    }

    SimpleDateFormat getYearFormatLocal() {
        if (yearFormatLocal == null) {
            yearFormatLocal = new SimpleDateFormat(context.getString(R.string.date_format_yyyy), locale);
            yearFormatLocal.setTimeZone(timeZone);
        }
        return yearFormatLocal;
    }

    SimpleDateFormat getTime24hFormatLocal() {
        if (time24hFormatLocal == null) {
            time24hFormatLocal = new SimpleDateFormat("H:mm");
            time24hFormatLocal.setTimeZone(timeZone);
        }
        return time24hFormatLocal;
    }

    SimpleDateFormat getTime12hFormatLocal() {
        if (time12hFormatLocal == null) {
            time12hFormatLocal = new SimpleDateFormat("h:mm a");
            time12hFormatLocal.setTimeZone(timeZone);
        }
        return time12hFormatLocal;
    }

    SimpleDateFormat getTime24hSecFormatLocal() {
        if (time24hSecFormatLocal == null) {
            time24hSecFormatLocal = new SimpleDateFormat("H:mm:ss");
            time24hSecFormatLocal.setTimeZone(timeZone);
        }
        return time24hSecFormatLocal;
    }

    SimpleDateFormat getTime12hSecFormatLocal() {
        if (time12hSecFormatLocal == null) {
            time12hSecFormatLocal = new SimpleDateFormat("h:mm:ss a");
            time12hSecFormatLocal.setTimeZone(timeZone);
        }
        return time12hSecFormatLocal;
    }

    /**
     * Nulls the name arrays and the locale-dependent formats so the next getter call rebuilds them
     * with the new locale; the time-of-day formats keep their existing instances.
     */
    @Override
    public void onLocaleChanged(final Locale locale) {
        this.locale = locale;
        monthShortNames = null;
        monthLongNames = null;
        weekdayNames = null;
        dateFormat = null;
        weekdayDateFormat = null;
        dayMonthFormat = null;
        longWeekdayDateFormat = null;
        yearFormatLocal = null;
        dayMonthFormatLocal = null;
        monthLongFormat = null;
        monthShortFormat = null;
        yearMonthFormatLocal = null;
        dateFormatLocal = null;
        weekdayDateFormatLocal = null;
        dayMonthWeekdayFormatLocal = null;
    }

    /**
     * Existing zone-following formats are re-zoned in place; ones still null pick up the new zone
     * when built, since getters read this.timeZone. UTC formats are left untouched.
     */
    @Override
    public void onTimeZoneChanged(final TimeZone timeZone) {
        this.timeZone = timeZone;
        calendar.setTimeZone(timeZone);
        if (yearFormatLocal != null)
            yearFormatLocal.setTimeZone(this.timeZone);
        if (dateFormatLocal != null)
            dateFormatLocal.setTimeZone(this.timeZone);
        if (weekdayDateFormatLocal != null)
            weekdayDateFormatLocal.setTimeZone(this.timeZone);
        if (dayMonthFormatLocal != null)
            dayMonthFormatLocal.setTimeZone(this.timeZone);
        if (dayMonthWeekdayFormatLocal != null)
            dayMonthWeekdayFormatLocal.setTimeZone(this.timeZone);
        if (time24hFormatLocal != null)
            time24hFormatLocal.setTimeZone(this.timeZone);
        if (time12hFormatLocal != null)
            time12hFormatLocal.setTimeZone(this.timeZone);
        if (time24hSecFormatLocal != null)
            time24hSecFormatLocal.setTimeZone(this.timeZone);
        if (time12hSecFormatLocal != null)
            time12hSecFormatLocal.setTimeZone(this.timeZone);
        if (yearMonthFormatLocal != null)
            yearMonthFormatLocal.setTimeZone(this.timeZone);
        if (monthLongFormat != null)
            monthLongFormat.setTimeZone(this.timeZone);
        if (monthShortFormat != null)
            monthShortFormat.setTimeZone(this.timeZone);
    }

    public String formatShortDate(final Date date) {
        return getDayMonthFormatLocal().format(date);
    }

    /**
     * date is an int day value. Outside ru/uk it is turned into a Date by clock.toDate(date, 0)
     * and its month is formatted in timeZone; for ru/uk the month index from DateUtils.getMonth
     * selects an entry of the array.
     */
    public String formatMonthLong(final int date) {
        final String language = locale.getLanguage();
        if (language == null || !(language.equals("ru") || language.equals("uk")))
            return getMonthLongFormat().format(clock.toDate(date, 0));
        else {
            // Russian and Ukrainian month names are taken from resources
            String name = null;
            if (monthLongNames == null)
                monthLongNames = context.getResources().getStringArray(R.array.array_mmmm);
            int month = DateUtils.getMonth(date);
            // Only indexes 0 to 11 are read; any other month value makes the method return null.
            if (month >= 0 && month < 12)
                name = monthLongNames[month];
            return name;
        }
    }

    /**
     * Same flow as formatMonthLong, with the short-name format and array.
     */
    public String formatMonthShort(final int date) {
        final String language = locale.getLanguage();
        if (language == null || !(language.equals("ru") || language.equals("uk")))
            return getMonthShortFormat().format(clock.toDate(date, 0));
        else {
            String name = null;
            if (monthShortNames == null)
                monthShortNames = context.getResources().getStringArray(R.array.array_mmm);
            int month = DateUtils.getMonth(date);
            if (month >= 0 && month < 12)
                name = monthShortNames[month];
            return name;
        }
    }

    /**
     * Converts the Date to a day value with clock.dateOf, then reuses the int-based month lookup.
     */
    public String formatMonthLongDate(final Date date) {
        return formatMonthLong(clock.dateOf(date));
    }

    /**
     * Converts a Date into a formatted String containing the time of day.
     **/
    public String formatTime(final Date date, boolean allow12Hour, boolean hasSeconds) {
        SimpleDateFormat dateFormat = null;
        // The 24-hour pattern is used when the caller disallows 12-hour output or the system is
        // set to 24-hour time. Example: allow12Hour true, a 12-hour system and hasSeconds false
        // give "h:mm a" in timeZone.
        if (!allow12Hour || android.text.format.DateFormat.is24HourFormat(context))
            dateFormat = (hasSeconds ? getTime24hSecFormatLocal() : getTime24hFormatLocal());
        else
            dateFormat = (hasSeconds ? getTime12hSecFormatLocal() : getTime12hFormatLocal());
        return dateFormat.format(date);
    }

    /**
     * Converts a Date into a formatted String containing the date,
     * optionally prefixed with "today" or "tomorrow".
     */
    public String formatDateWithRelativeDay(final Date date, boolean omitYearIfCurrent, boolean relativeDayNaming) {
        // The day comes from DateUtils.dateOf, while today comes from the clock. A day equal to
        // clock.addToDate(today, 0, 0, 1) gets the tomorrow title.
        int day = DateUtils.dateOf(date);
        int today = clock.today();
        String word = null;
        if (relativeDayNaming) {
            if (day == today)
                word = context.getString(R.string.title_today);
            else if (day == clock.addToDate(today, 0, 0, 1))
                word = context.getString(R.string.title_tomorrow);
        }
        DateFormat dateFormat;
        // The year is dropped only when asked and the day falls in today's year; both choices are
        // UTC formats.
        if (omitYearIfCurrent && DateUtils.getYear(day) == DateUtils.getYear(today))
            dateFormat = getDayMonthFormat();
        else
            dateFormat = getDateFormat();
        // With a title, the result is "title, date" through the "%s, %s" pattern; otherwise it is
        // the bare date.
        return word != null
                ? StringFormat.format("%s, %s", word, dateFormat.format(date))
                : dateFormat.format(date);
    }

    /**
     * Unlike formatTime, this uses the UTC formats, so a Date of 5,400,000 ms prints "1:30" (or
     * "1:30 AM") whatever the local zone.
     */
    public String formatClock(final Date date, boolean allow12Hour, boolean hasSeconds) {
        SimpleDateFormat dateFormat = null;
        if (!allow12Hour || android.text.format.DateFormat.is24HourFormat(context))
            dateFormat = (hasSeconds ? getTime24hSecFormat() : getTime24hFormat());
        else
            dateFormat = (hasSeconds ? getTime12hSecFormat() : getTime12hFormat());
        return dateFormat.format(date);
    }

    /**
     * relativeOnly is false here, so a today or tomorrow title is always followed by the date.
     */
    public String formatDay(final int date, boolean omitYearIfCurrent, boolean relativeDayNaming) {
        return formatDayRelative(date, omitYearIfCurrent, false, relativeDayNaming);
    }

    public String formatDayRelative(final int date, final boolean omitYearIfCurrent, final boolean relativeOnly, final boolean relative) {
        final DateFormat dateFormat;
        // Both patterns include the weekday; the current year selects the resource pattern without
        // the year. The int day is turned into a Date by DateUtils.toDate(date, 0, 0, 0) and
        // formatted in UTC.
        if (omitYearIfCurrent
                && DateUtils.getYear(date) == DateUtils.getYear(clock.today()))
            dateFormat = getLongWeekdayDateFormat();
        else
            dateFormat = getWeekdayDateFormat();
        final String dateFormatted = dateFormat.format(DateUtils.toDate(date, 0, 0, 0));
        // Only today and tomorrow are named. relativeOnly returns the title alone, otherwise
        // "title, date"; any other day falls through to the plain date.
        if (relative) {
            int today = clock.today();
            int tomorrow = clock.addToDate(today, 0, 0, 1);
            if (date == today)
                return relativeOnly
                        ? context.getString(R.string.title_today)
                        : StringFormat.format("%s, %s", context.getString(R.string.title_today), dateFormatted);
            else if (date == tomorrow)
                return relativeOnly
                        ? context.getString(R.string.title_tomorrow)
                        : StringFormat.format("%s, %s", context.getString(R.string.title_tomorrow), dateFormatted);
        }
        return dateFormatted;
    }

    public String formatYear(final Date date) {
        return getYearFormatLocal().format(date);
    }

    /**
     * Same year rule as formatDateWithRelativeDay, applied to an int day with the UTC formats.
     */
    public String formatDayMonth(final int date, boolean omitCurrentYear) {
        return (omitCurrentYear && DateUtils.getYear(date) == DateUtils.getYear(clock.today())
                ? getDayMonthFormat() : getDateFormat()).format(DateUtils.toDate(date, 0, 0, 0));
    }

    public String formatDate(final Date date, boolean omitCurrentYear) {
        // The year check uses clock.dateOf, so the same local day drives both the comparison and
        // the zone-following formats.
        return (omitCurrentYear && DateUtils.getYear(clock.dateOf(date)) == DateUtils.getYear(clock.today())
                ? getDayMonthFormatLocal() : getDateFormatLocal()).format(date);
    }

    public String formatWeekdayDate(final Date date, boolean omitCurrentYear) {
        return (omitCurrentYear && DateUtils.getYear(clock.dateOf(date)) == DateUtils.getYear(clock.today())
                ? getDayMonthWeekdayFormatLocal() : getWeekdayDateFormatLocal()).format(date);
    }

    /**
     * Example: with the flag set, a day in today's year gives only the month name; any other case
     * gives month and year through formatMonthYear.
     */
    public String formatMonthDay(final int date, boolean currentYearOnly) {
        return (currentYearOnly
                && DateUtils.getYear(date) == DateUtils.getYear(clock.today()))
                ? formatMonthLong(date)
                : formatMonthYear(clock.toDate(date, 0));
    }

    public String formatMonthYear(final Date date) {
        // Shares the monthLongNames cache with formatMonthLong. For ru/uk it builds "month year"
        // via "%s %d" from the array entry and DateUtils.getYear, returning null for a month
        // outside 0 to 11.
        final int date_ = clock.dateOf(date);
        final String language = locale.getLanguage();
        if (language == null || !(language.equals("ru") || language.equals("uk")))
            return getYearMonthFormatLocal().format(date);
        else {
            String name = null;
            if (monthLongNames == null)
                monthLongNames = context.getResources().getStringArray(R.array.array_mmmm);
            final int month = DateUtils.getMonth(date_);
            if (month >= 0 && month < 12)
                name = StringFormat.format("%s %d", monthLongNames[month], DateUtils.getYear(date_));
            return name;
        }
    }

    public String formatMonth(final Date date, boolean currentYearOnly) {
        // Same rule as formatMonthDay, taking a Date and converting it once with clock.dateOf.
        final int day = clock.dateOf(date);
        return (currentYearOnly
                && DateUtils.getYear(day) == DateUtils.getYear(clock.today()))
                ? formatMonthLong(day)
                : formatMonthYear(date);
    }

    public String formatRelativeDay(final Date date, boolean omitCurrentYear, boolean relativeDayNaming, boolean noWeekdayForOtherYear) {
        final int day = clock.dateOf(date);
        int today = clock.today();
        String word = null;
        // Today, tomorrow and yesterday are named, with yesterday taken as clock.addToDate(today,
        // 0, 0, -1). When a word is found it is returned alone, with no date.
        if (relativeDayNaming) {
            if (day == today)
                word = context.getString(R.string.title_today);
            else if (day == clock.addToDate(today, 0, 0, 1))
                word = context.getString(R.string.title_tomorrow);
            else if (day == clock.addToDate(today, 0, 0, -1))
                word = context.getString(R.string.title_yesterday);
        }
        DateFormat format = null;
        final boolean currentYear = DateUtils.getYear(day) == DateUtils.getYear(today);
        if (word == null) {
            // A day in another year with noWeekdayForOtherYear set gets the full local date
            // without weekday; otherwise a weekday format is used, dropping the year for the
            // current year when omitCurrentYear is set.
            if (!currentYear && noWeekdayForOtherYear)
                format = (omitCurrentYear && currentYear)
                        ? getShortDateFormat()
                        : getDateFormatLocal();
            else
                format = (omitCurrentYear && currentYear)
                        ? getDayMonthWeekdayFormatLocal()
                        : getWeekdayDateFormatLocal();
        }
        return word != null
                ? word
                : (format != null
                ? format.format(date)
                : null);
    }
}
