/*
 * Checks RecurrenceUtil's bit masks for days of the month, months and weekdays, and matchesRule,
 * which decides from a rule code, its masks, an interval and a first date whether a date is one of
 * the rule's days. Dates are built and compared in UTC through at and matches, so day boundaries
 * never depend on the default zone.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The bit masks of repeat rules and the rules that decide whether a day matches.
 */
public class RecurrenceUtilTest {

    static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * clear() zeroes every field first, so the instant is an exact hour with no milliseconds;
     * month is a 0-based Calendar constant.
     */
    static Date at(int year, int month, int day, int hour) {
        Calendar c = new GregorianCalendar(UTC);
        c.clear();
        c.set(year, month, day, hour, 0, 0);
        return c.getTime();
    }

    static boolean matches(int rule, int weekdays, int monthDays, int months, int interval, Date first, Date date) {
        return RecurrenceUtil.matchesRule(rule, weekdays, monthDays, months, interval, first, date, new GregorianCalendar(UTC));
    }

    @Test
    public void masksHaveOneBitPerDayMonthAndWeekday() {
        int allDays = 0;
        for (int d = 1; d <= 31; d++) {
            allDays |= RecurrenceUtil.dayOfMonthBit(d);
        }
        // Day d sets bit d - 1, so days 1 to 31 fill bits 0 to 30, which is Integer.MAX_VALUE; the
        // sign bit stays unused.
        assertEquals(Integer.MAX_VALUE, allDays);
        assertEquals(1, RecurrenceUtil.dayOfMonthBit(1));
        assertEquals(1 << 30, RecurrenceUtil.dayOfMonthBit(31));
        // Months use their 0-based Calendar number as bit index, 1 for January up to 2048 for
        // December; weekdays use Calendar's 1-based number minus one, 1 for Sunday up to 64 for
        // Saturday.
        assertEquals(1, RecurrenceUtil.monthBit(Calendar.JANUARY));
        assertEquals(2048, RecurrenceUtil.monthBit(Calendar.DECEMBER));
        assertEquals(1, RecurrenceUtil.weekdayBit(Calendar.SUNDAY));
        assertEquals(64, RecurrenceUtil.weekdayBit(Calendar.SATURDAY));
    }

    @Test
    public void calendarRulesMatchOnTheirFields() {
        Date first = at(2024, Calendar.JANUARY, 1, 9);
        // 2024-02-29 is a Thursday
        Date leapDay = at(2024, Calendar.FEBRUARY, 29, 15);
        int thursday = RecurrenceUtil.weekdayBit(Calendar.THURSDAY);
        int day29 = RecurrenceUtil.dayOfMonthBit(29);
        int february = RecurrenceUtil.monthBit(Calendar.FEBRUARY);
        // Rule 0 matches every day; 1 tests the weekday, 2 the day of month, 3 day and month, and
        // 6 all three masks.
        assertTrue(matches(0, 0, 0, 0, 0, first, leapDay));
        assertTrue(matches(1, thursday, 0, 0, 0, first, leapDay));
        assertFalse(matches(1, RecurrenceUtil.weekdayBit(Calendar.FRIDAY), 0, 0, 0, first, leapDay));
        assertTrue(matches(2, 0, day29, 0, 0, first, leapDay));
        assertFalse(matches(2, 0, RecurrenceUtil.dayOfMonthBit(28), 0, 0, first, leapDay));
        assertTrue(matches(3, 0, day29, february, 0, first, leapDay));
        assertFalse(matches(3, 0, day29, RecurrenceUtil.monthBit(Calendar.MARCH), 0, first, leapDay));
        assertTrue(matches(6, thursday, day29, february, 0, first, leapDay));
        assertFalse(matches(6, RecurrenceUtil.weekdayBit(Calendar.MONDAY), day29, february, 0, first, leapDay));
        // An unlisted rule code matches nothing, even with every mask bit set.
        assertFalse(matches(9, -1, -1, -1, 1, first, leapDay));
    }

    @Test
    public void intervalRuleCountsDaysFromTheFirstDay() {
        Date first = at(2024, Calendar.FEBRUARY, 27, 22);
        // three days on, across the leap day
        assertTrue(matches(4, 0, 0, 0, 3, first, at(2024, Calendar.MARCH, 1, 0)));
        assertFalse(matches(4, 0, 0, 0, 3, first, at(2024, Calendar.MARCH, 2, 12)));
        // An earlier hour on the first day counts as day zero, which is a multiple of 3.
        assertTrue(matches(4, 0, 0, 0, 3, first, at(2024, Calendar.FEBRUARY, 27, 1)));
        // the two-hour margin counts 22:00 of the day before as the next day
        assertTrue(matches(4, 0, 0, 0, 3, first, at(2024, Calendar.FEBRUARY, 29, 22)));
        assertTrue(matches(4, 0, 0, 0, 1, first, at(2025, Calendar.JANUARY, 1, 0)));
        // An interval of 0 never matches, not even on the first day.
        assertFalse(matches(4, 0, 0, 0, 0, first, first));
    }

    @Test
    public void singleDateRuleMatchesOnlyThatDay() {
        Date first = at(2024, Calendar.DECEMBER, 31, 8);
        assertTrue(matches(5, 0, 0, 0, 0, first, at(2024, Calendar.DECEMBER, 31, 23)));
        // Only the first date's own day matches: the next day fails, and so does the same day and
        // month a year earlier, so the year is compared too.
        assertFalse(matches(5, 0, 0, 0, 0, first, at(2025, Calendar.JANUARY, 1, 0)));
        assertFalse(matches(5, 0, 0, 0, 0, first, at(2023, Calendar.DECEMBER, 31, 8)));
    }


    /** Week days that run over the week's end read as one range: Sat-Mon. */
    @Test
    public void weekdayTextJoinsARangeOverTheWeekEnd() {
        // Short names come from the default locale and are indexed by Calendar weekday numbers, so
        // the expected text follows the locale the tests run in.
        String[] names = new java.text.DateFormatSymbols().getShortWeekdays();
        int days = RecurrenceUtil.weekdayBit(Calendar.SUNDAY) | RecurrenceUtil.weekdayBit(Calendar.MONDAY)
                | RecurrenceUtil.weekdayBit(Calendar.SATURDAY);
        assertEquals(names[Calendar.SATURDAY] + "-" + names[Calendar.MONDAY],
                RecurrenceUtil.weekdayText(null, days, false, Calendar.SUNDAY));
    }
}
