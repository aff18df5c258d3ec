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

    Locale locale;
    TimeZone timeZone;
    final Calendar calendar;
    final Context context;
    final Clock clock;
    String[] monthShortNames;
    String[] monthLongNames;
    String[] weekdayNames;
    SimpleDateFormat dateFormat;
    SimpleDateFormat weekdayDateFormat;
    SimpleDateFormat dayMonthFormat;
    SimpleDateFormat longWeekdayDateFormat;
    SimpleDateFormat time24hFormat;
    SimpleDateFormat time12hFormat;
    SimpleDateFormat time24hSecFormat;
    SimpleDateFormat time12hSecFormat;
    SimpleDateFormat yearFormatUtc;
    SimpleDateFormat yearMonthFormatUtc;
    SimpleDateFormat dateFormatUtc;
    SimpleDateFormat weekdayDateFormatUtc;
    SimpleDateFormat monthLongFormat;
    SimpleDateFormat monthShortFormat;
    SimpleDateFormat dayMonthFormatUtc;
    SimpleDateFormat dayMonthWeekdayFormatUtc;
    SimpleDateFormat time24hFormatUtc;
    SimpleDateFormat time12hFormatUtc;
    SimpleDateFormat time24hSecFormatUtc;
    SimpleDateFormat time12hSecFormatUtc;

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
     * Each format is created the first time it is asked for, with the locale and zone in effect at
     * that moment. Clearing a field to null makes the next call build it again.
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

    SimpleDateFormat getTime24hFormat() {
        if (time24hFormat == null) {
            time24hFormat = new SimpleDateFormat("H:mm", locale);
            time24hFormat.setTimeZone(TimeZones.getUtc());
        }
        return time24hFormat;
    }

    SimpleDateFormat getTime12hFormat() {
        if (time12hFormat == null) {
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

    public SimpleDateFormat getYearFormat() {
        return getYearFormatUtc();
    }

    public SimpleDateFormat getShortDateFormat() {
        return getDayMonthFormatUtc();
    }

    public SimpleDateFormat getWeekdayDateFormatUtc() {
        if (weekdayDateFormatUtc == null) {
            weekdayDateFormatUtc = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmm_dd_eee), locale);
            weekdayDateFormatUtc.setTimeZone(timeZone);
        }
        return weekdayDateFormatUtc;
    }

    SimpleDateFormat getDateFormatUtc() {
        if (dateFormatUtc == null) {
            dateFormatUtc = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmm_dd), locale);
            dateFormatUtc.setTimeZone(timeZone);
        }
        return dateFormatUtc;
    }

    SimpleDateFormat getYearMonthFormatUtc() {
        if (yearMonthFormatUtc == null) {
            yearMonthFormatUtc = new SimpleDateFormat(context.getString(R.string.date_format_yyyy_mmmm), locale);
            yearMonthFormatUtc.setTimeZone(timeZone);
        }
        return yearMonthFormatUtc;
    }

    SimpleDateFormat getDayMonthFormatUtc() {
        if (dayMonthFormatUtc == null) {
            dayMonthFormatUtc = new SimpleDateFormat(context.getString(R.string.date_format_mmm_dd), locale);
            dayMonthFormatUtc.setTimeZone(timeZone);
        }
        return dayMonthFormatUtc;
    }

    SimpleDateFormat getDayMonthWeekdayFormatUtc() {
        if (dayMonthWeekdayFormatUtc == null) {
            dayMonthWeekdayFormatUtc = new SimpleDateFormat(context.getString(R.string.date_format_mmm_dd_eee), locale);
            dayMonthWeekdayFormatUtc.setTimeZone(timeZone);
        }
        return dayMonthWeekdayFormatUtc;
    }

    SimpleDateFormat getYearFormatUtc() {
        if (yearFormatUtc == null) {
            yearFormatUtc = new SimpleDateFormat(context.getString(R.string.date_format_yyyy), locale);
            yearFormatUtc.setTimeZone(timeZone);
        }
        return yearFormatUtc;
    }

    SimpleDateFormat getTime24hFormatUtc() {
        if (time24hFormatUtc == null) {
            time24hFormatUtc = new SimpleDateFormat("H:mm");
            time24hFormatUtc.setTimeZone(timeZone);
        }
        return time24hFormatUtc;
    }

    SimpleDateFormat getTime12hFormatUtc() {
        if (time12hFormatUtc == null) {
            time12hFormatUtc = new SimpleDateFormat("h:mm a");
            time12hFormatUtc.setTimeZone(timeZone);
        }
        return time12hFormatUtc;
    }

    SimpleDateFormat getTime24hSecFormatUtc() {
        if (time24hSecFormatUtc == null) {
            time24hSecFormatUtc = new SimpleDateFormat("H:mm:ss");
            time24hSecFormatUtc.setTimeZone(timeZone);
        }
        return time24hSecFormatUtc;
    }

    SimpleDateFormat getTime12hSecFormatUtc() {
        if (time12hSecFormatUtc == null) {
            time12hSecFormatUtc = new SimpleDateFormat("h:mm:ss a");
            time12hSecFormatUtc.setTimeZone(timeZone);
        }
        return time12hSecFormatUtc;
    }

    /**
     * Only the cached formats cleared here pick up the new locale. Formats not cleared keep the
     * locale they were built with until the object is recreated.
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
        yearFormatUtc = null;
        dayMonthFormatUtc = null;
        monthLongFormat = null;
        monthShortFormat = null;
        yearMonthFormatUtc = null;
        dateFormatUtc = null;
        weekdayDateFormatUtc = null;
        dayMonthWeekdayFormatUtc = null;
    }

    /**
     * Zone changes are pushed into the cached formats that use the default zone, and into the
     * calendar. Formats set to UTC are left alone because they never follow the default zone.
     */
    @Override
    public void onTimeZoneChanged(final TimeZone timeZone) {
        this.timeZone = timeZone;
        calendar.setTimeZone(timeZone);
        if (yearFormatUtc != null)
            yearFormatUtc.setTimeZone(this.timeZone);
        if (dateFormatUtc != null)
            dateFormatUtc.setTimeZone(this.timeZone);
        if (weekdayDateFormatUtc != null)
            weekdayDateFormatUtc.setTimeZone(this.timeZone);
        if (dayMonthFormatUtc != null)
            dayMonthFormatUtc.setTimeZone(this.timeZone);
        if (dayMonthWeekdayFormatUtc != null)
            dayMonthWeekdayFormatUtc.setTimeZone(this.timeZone);
        if (time24hFormatUtc != null)
            time24hFormatUtc.setTimeZone(this.timeZone);
        if (time12hFormatUtc != null)
            time12hFormatUtc.setTimeZone(this.timeZone);
        if (time24hSecFormatUtc != null)
            time24hSecFormatUtc.setTimeZone(this.timeZone);
        if (time12hSecFormatUtc != null)
            time12hSecFormatUtc.setTimeZone(this.timeZone);
        if (yearMonthFormatUtc != null)
            yearMonthFormatUtc.setTimeZone(this.timeZone);
        if (monthLongFormat != null)
            monthLongFormat.setTimeZone(this.timeZone);
        if (monthShortFormat != null)
            monthShortFormat.setTimeZone(this.timeZone);
    }

    public String formatShortDate(final Date date) {
        return getDayMonthFormatUtc().format(date);
    }

    public String formatMonthLong(final int date) {
        final String language = locale.getLanguage();
        // Russian and Ukrainian use month names from resources instead of the ones
        // SimpleDateFormat gives. A null language falls back to SimpleDateFormat.
        if (language == null || !(language.equals("ru") || language.equals("uk")))
            return getMonthLongFormat().format(clock.toDate(date, 0));
        else {
            // Russian and Ukrainian month names are taken from resources
            String name = null;
            // The resource array is loaded once and cached until the locale changes. The array is
            // expected to hold twelve entries in month order, January first.
            if (monthLongNames == null)
                monthLongNames = context.getResources().getStringArray(R.array.array_mmmm);
            int month = DateUtils.getMonth(date);
            // A month outside 0..11 returns null, so callers must handle a null name.
            if (month >= 0 && month < 12)
                name = monthLongNames[month];
            return name;
        }
    }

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

    public String formatMonthLongDate(final Date date) {
        return formatMonthLong(clock.dateOf(date));
    }

    /**
     * Converts a Date into a formatted String containing the time of day.
     **/
    public String formatTime(final Date date, boolean allow12Hour, boolean hasSeconds) {
        SimpleDateFormat dateFormat = null;
        // The system 24-hour setting wins over allow12Hour. The 12-hour formats are used only when
        // the caller allows them and the device is not set to 24-hour time.
        if (!allow12Hour || android.text.format.DateFormat.is24HourFormat(context))
            dateFormat = (hasSeconds ? getTime24hSecFormatUtc() : getTime24hFormatUtc());
        else
            dateFormat = (hasSeconds ? getTime12hSecFormatUtc() : getTime12hFormatUtc());
        return dateFormat.format(date);
    }

    /**
     * Converts a Date into a formatted String containing the date,
     * optionally prefixed with "today" or "tomorrow".
     */
    public String formatDateWithRelativeDay(final Date date, boolean omitYearIfCurrent, boolean relativeDayNaming) {
        // The relative words and the current-year check compare day ints, not times, so any hour
        // on the same day counts as today.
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
        if (omitYearIfCurrent && DateUtils.getYear(day) == DateUtils.getYear(today))
            dateFormat = getDayMonthFormat();
        else
            dateFormat = getDateFormat();
        return word != null
                ? StringFormat.format("%s, %s", word, dateFormat.format(date))
                : dateFormat.format(date);
    }

    /**
     * Same choice between 12-hour and 24-hour formats as formatTime, but this uses the formats
     * whose zone is UTC.
     */
    public String formatClock(final Date date, boolean allow12Hour, boolean hasSeconds) {
        SimpleDateFormat dateFormat = null;
        if (!allow12Hour || android.text.format.DateFormat.is24HourFormat(context))
            dateFormat = (hasSeconds ? getTime24hSecFormat() : getTime24hFormat());
        else
            dateFormat = (hasSeconds ? getTime12hSecFormat() : getTime12hFormat());
        return dateFormat.format(date);
    }

    public String formatDay(final int date, boolean omitYearIfCurrent, boolean relativeDayNaming) {
        return formatDayRelative(date, omitYearIfCurrent, false, relativeDayNaming);
    }

    public String formatDayRelative(final int date, final boolean omitYearIfCurrent, final boolean relativeOnly, final boolean relative) {
        final DateFormat dateFormat;
        if (omitYearIfCurrent
                && DateUtils.getYear(date) == DateUtils.getYear(clock.today()))
            dateFormat = getLongWeekdayDateFormat();
        else
            dateFormat = getWeekdayDateFormat();
        // Day ints are turned into a Date at midnight. They are formatted with the date formats
        // that use UTC, so the printed day does not move with the default zone.
        final String dateFormatted = dateFormat.format(DateUtils.toDate(date, 0, 0, 0));
        if (relative) {
            int today = clock.today();
            int tomorrow = clock.addToDate(today, 0, 0, 1);
            // The relative words are used only for the exact day ints today and tomorrow.
            // relativeOnly drops the date text after the word.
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
        return getYearFormatUtc().format(date);
    }

    public String formatDayMonth(final int date, boolean omitCurrentYear) {
        return (omitCurrentYear && DateUtils.getYear(date) == DateUtils.getYear(clock.today())
                ? getDayMonthFormat() : getDateFormat()).format(DateUtils.toDate(date, 0, 0, 0));
    }

    public String formatDate(final Date date, boolean omitCurrentYear) {
        return (omitCurrentYear && DateUtils.getYear(clock.dateOf(date)) == DateUtils.getYear(clock.today())
                ? getDayMonthFormatUtc() : getDateFormatUtc()).format(date);
    }

    public String formatDateUtc(final Date date, boolean omitCurrentYear) {
        return (omitCurrentYear && DateUtils.getYear(clock.dateOf(date)) == DateUtils.getYear(clock.today())
                ? getDayMonthWeekdayFormatUtc() : getWeekdayDateFormatUtc()).format(date);
    }

    /**
     * For the current year only the long month name is shown. Otherwise the month and year are
     * shown together.
     */
    public String formatMonthDay(final int date, boolean currentYearOnly) {
        return (currentYearOnly
                && DateUtils.getYear(date) == DateUtils.getYear(clock.today()))
                ? formatMonthLong(date)
                : formatMonthYear(clock.toDate(date, 0));
    }

    public String formatMonthYear(final Date date) {
        final int date_ = clock.dateOf(date);
        final String language = locale.getLanguage();
        if (language == null || !(language.equals("ru") || language.equals("uk")))
            return getYearMonthFormatUtc().format(date);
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
        final int day = clock.dateOf(date);
        return (currentYearOnly
                && DateUtils.getYear(day) == DateUtils.getYear(clock.today()))
                ? formatMonthLong(day)
                : formatMonthYear(date);
    }

    /**
     * Yesterday is recognised only here. When a relative word applies, the word is returned alone,
     * without the date.
     */
    public String formatRelativeDay(final Date date, boolean omitCurrentYear, boolean relativeDayNaming, boolean noWeekdayForOtherYear) {
        final int day = clock.dateOf(date);
        int today = clock.today();
        String word = null;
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
            // For another year with noWeekdayForOtherYear, the date is printed without a weekday.
            // Since currentYear is false in this branch, the plain date format is always the one
            // used.
            if (!currentYear && noWeekdayForOtherYear)
                format = (omitCurrentYear && currentYear)
                        ? getShortDateFormat()
                        : getDateFormatUtc();
            else
                format = (omitCurrentYear && currentYear)
                        ? getDayMonthWeekdayFormatUtc()
                        : getWeekdayDateFormatUtc();
        }
        return word != null
                ? word
                : (format != null
                ? format.format(date)
                : null);
    }
}
