/*
 * Checks Clock's yyyyMMdd day codes. addToDate applies years, then months, then days, clamping the
 * day to the month's length; getWeek returns seven codes starting on the configured first day of
 * the week; dateOf and toDate convert through the default zone. Each Clock gets an anonymous
 * SettingsManager that fixes only getFirstDayOfWeek, and the JVM default zone is saved before and
 * restored after every test because the zone test changes it.
 */
package app.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.settings.SettingsManager;
import app.timezone.DefaultZones;

/**
 * Day arithmetic on day codes across month, year and leap-year ends, weeks from the first day
 * of the week in the settings, and the day a moment falls on in the default zone.
 */
public class ClockTest {

    TimeZone savedZone;

    @Before
    public void saveZone() {
        savedZone = TimeZone.getDefault();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
        // Called after every change of the default zone, here and in the zone test, so
        // DefaultZones reads it again.
        DefaultZones.refreshZones();
    }

    /**
     * Passes null for both constructor arguments; only getFirstDayOfWeek is overridden.
     */
    static Clock clockStartingWeeksOn(final int firstDayOfWeek) {
        return new Clock(null, new SettingsManager(null) {
            @Override
            public int getFirstDayOfWeek() {
                return firstDayOfWeek;
            }
        });
    }

    @Test
    public void addingDaysCrossesMonthAndYearEnds() {
        Clock clock = clockStartingWeeksOn(2);
        assertEquals(20240201, clock.addToDate(20240131, 0, 0, 1));
        assertEquals(20250101, clock.addToDate(20241231, 0, 0, 1));
        assertEquals(20241231, clock.addToDate(20250101, 0, 0, -1));
        assertEquals(20240229, clock.addToDate(20240302, 0, 0, -2));
        assertEquals(20230301, clock.addToDate(20230228, 0, 0, 1));
        // 2000 is a leap year (divisible by 400) and 1900 is not (divisible by 100), so the day
        // after 02-28 differs.
        assertEquals(20000229, clock.addToDate(20000228, 0, 0, 1));
        assertEquals(19000301, clock.addToDate(19000228, 0, 0, 1));
        // 365 days from 2024-03-10 is 2025-03-10 because the span holds no 29 February.
        assertEquals(20250310, clock.addToDate(20240310, 0, 0, 365));
        assertEquals(20240107, clock.addToDate(20231231, 0, 0, 7));
    }

    @Test
    public void addingMonthsAndYearsKeepsTheDayWithinTheMonth() {
        Clock clock = clockStartingWeeksOn(2);
        // Day 31 clamps to 29 in February 2024 and to 28 in 2023.
        assertEquals(20240229, clock.addToDate(20240131, 0, 1, 0));
        assertEquals(20230228, clock.addToDate(20230131, 0, 1, 0));
        // A year after the leap day clamps to 02-28.
        assertEquals(20250228, clock.addToDate(20240229, 1, 0, 0));
        assertEquals(20231101, clock.addToDate(20240101, 0, -2, 0));
        assertEquals(20260201, clock.addToDate(20241201, 1, 2, 0));
        // years, then months, then days: 2024-01-31 + 1 month is 02-29, + 1 day is 03-01
        assertEquals(20240301, clock.addToDate(20240131, 0, 1, 1));
    }

    @Test
    public void weeksStartOnTheConfiguredDay() {
        // With 2 the week starts on Monday 20240101, with 1 on Sunday 20231231, and with 7 on a
        // Saturday.
        assertArrayEquals(new int[] {20240101, 20240102, 20240103, 20240104, 20240105, 20240106, 20240107},
                clockStartingWeeksOn(2).getWeek(20240103, 0));
        assertArrayEquals(new int[] {20231231, 20240101, 20240102, 20240103, 20240104, 20240105, 20240106},
                clockStartingWeeksOn(1).getWeek(20240101, 0));
        // the offset moves the day first; this week crosses the leap day into March
        assertArrayEquals(new int[] {20240226, 20240227, 20240228, 20240229, 20240301, 20240302, 20240303},
                clockStartingWeeksOn(2).getWeek(20240222, 7));
        // a Saturday start, asked from the Saturday itself
        assertArrayEquals(new int[] {20241228, 20241229, 20241230, 20241231, 20250101, 20250102, 20250103},
                clockStartingWeeksOn(7).getWeek(20241228, 0));
    }

    @Test
    public void theDayOfAMomentDependsOnTheDefaultZone() {
        Clock clock = clockStartingWeeksOn(2);
        // 2024-03-01T03:00Z
        Date moment = new Date(1709262000000L);
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        DefaultZones.refreshZones();
        // In London, UTC+0 in winter, the moment falls at 03:00 on 03-01; in Los Angeles, eight
        // hours behind, it falls at 19:00 on 02-29.
        assertEquals(20240301, clock.dateOf(moment));
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        DefaultZones.refreshZones();
        assertEquals(20240229, clock.dateOf(moment));
        // 190000 is read as 19:00:00 on 02-29 in Los Angeles, which is the same instant as the
        // moment above.
        assertEquals(1709262000000L, clock.toDate(20240229, 190000).getTime());
        assertEquals(clock.addToDate(clock.today(), 0, 0, 1), clock.tomorrow());
    }

}
