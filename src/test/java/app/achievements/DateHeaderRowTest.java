/*
 * Checks that a year header built from a mid-year time spans from the first day of that year to
 * the first day of the next, so its end is exclusive. It also checks the view-type numbers each
 * row kind carries: 0 for totals, 1 for date headers, 2 for achievements.
 */
package app.achievements;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateHeaderRowTest {
    @Test
    public void yearHeaderCoversTheYear() {
        Calendar calendar = new GregorianCalendar();
        calendar.set(2025, Calendar.MAY, 17, 13, 30, 0);
        DateHeaderRow row = DateHeaderRow.createYearHeader(0, calendar.getTime(), calendar, new SimpleDateFormat("d.M.yyyy"), Calendar.MONDAY);
        assertEquals(1, row.viewType);
        assertEquals("2025", row.title);
        Calendar c = new GregorianCalendar();
        c.setTime(row.startDate);
        assertEquals(2025, c.get(Calendar.YEAR));
        // Day-of-year 1 is the year's first day. Together with the end checks below, this shows
        // that the end date falls on the first day of the following year.
        assertEquals(0, c.get(Calendar.DAY_OF_YEAR) - 1);
        c.setTime(row.endDate);
        assertEquals(2026, c.get(Calendar.YEAR));
        assertEquals(1, c.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void rowsCarryTheirViewTypes() {
        assertEquals(0, new TotalItem(4).viewType);
        assertEquals(4, new TotalItem(4).count);
        assertEquals(2, new AchievementItem(null).viewType);
        assertEquals(1, new DateHeaderRow(3, "Today", null, null).viewType);
    }
}
