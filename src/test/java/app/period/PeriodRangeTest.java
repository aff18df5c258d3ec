/*
 * Checks the rows of a period list. EmptyRange, PeriodRange and EventRange carry fixed type
 * numbers, and PeriodRange.createForPeriod turns a moment into a range of the given kind. Each
 * range starts at midnight and ends, exclusive, at the start of the next one. The label shows the
 * covered days in the given SimpleDateFormat, or the plain year number for a year.
 */
package app.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

import app.data.model.Iteration;

public class PeriodRangeTest {

    static Date date(int year, int month, int day, int hour) {
        // Built in the default zone; Calendar months count from 0, so 2 is March.
        Calendar c = new GregorianCalendar(year, month, day, hour, 0, 0);
        // Milliseconds are pinned to 0 so that the Date equality checks against computed range
        // bounds are exact.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    public void rowTypesMatchTheAdapter() {
        assertEquals(0, new EmptyRange().type);
        assertEquals(1, new PeriodRange(3, "x", date(2024, 0, 1, 0), date(2024, 0, 2, 0)).type);
        Iteration it = new Iteration(1, 2, 3, date(2024, 2, 5, 9), 0, null, 0, null, null);
        EventRange e = new EventRange(it, null, null, true, false, 2024, 2, 5);
        assertEquals(2, e.type);
        // EventRange keeps the Iteration object itself as location and the day given as its last
        // argument.
        assertSame(it, e.location);
        assertEquals(5, e.day);
    }

    @Test
    public void weekStartsOnTheGivenFirstDay() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = new GregorianCalendar();
        // Wednesday 2024-03-13, weeks starting on Monday
        PeriodRange week = PeriodRange.createForPeriod(2, date(2024, 2, 13, 15), c, f, Calendar.MONDAY);
        // Kind 2 is a week. The Wednesday at 15:00 goes back to the Monday two days earlier at
        // midnight, and the end is the following Monday. The label therefore ends one day before
        // the end.
        assertEquals(2, week.kind);
        assertEquals(date(2024, 2, 11, 0), week.start);
        assertEquals(date(2024, 2, 18, 0), week.end);
        assertEquals("2024-03-11 - 2024-03-17", week.label);
        // same day with weeks starting on Sunday
        week = PeriodRange.createForPeriod(2, date(2024, 2, 13, 15), c, f, Calendar.SUNDAY);
        // With Sunday as the first day, the same week begins one day earlier.
        assertEquals(date(2024, 2, 10, 0), week.start);
        // a Sunday with weeks starting on Monday belongs to the week before
        week = PeriodRange.createForPeriod(2, date(2024, 2, 17, 1), c, f, Calendar.MONDAY);
        assertEquals(date(2024, 2, 11, 0), week.start);
    }

    @Test
    public void yearIsLabelledWithItsNumber() {
        Calendar c = new GregorianCalendar();
        PeriodRange year = PeriodRange.createForPeriod(0, date(2023, 6, 4, 12), c, new SimpleDateFormat("d MMM", Locale.US), Calendar.MONDAY);
        // Kind 0 is a year: the label is just the year number whatever pattern is passed, and the
        // range runs to the first day of the next year.
        assertEquals("2023", year.label);
        assertEquals(date(2023, 0, 1, 0), year.start);
        assertEquals(date(2024, 0, 1, 0), year.end);
    }

    @Test
    public void dayHasOneLabel() {
        Calendar c = new GregorianCalendar();
        PeriodRange day = PeriodRange.createForPeriod(3, date(2023, 6, 4, 12), c, new SimpleDateFormat("d MMM", Locale.US), Calendar.MONDAY);
        // Kind 3 is a single day, so the label is one formatted day and the end is the next
        // midnight.
        assertEquals("4 Jul", day.label);
        assertEquals(date(2023, 6, 5, 0), day.end);
        assertFalse(day.label.contains(" - "));
    }
}
