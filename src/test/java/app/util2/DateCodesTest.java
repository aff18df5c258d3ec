/*
 * Checks DateUtils' integer day and time codes, its conversions to and from Date in UTC and in the
 * default zone, and the stored text format of DateFormats. Tests that change the default zone go
 * through useZone, which also refreshes DefaultZones so its cached zone follows. restoreDefaults
 * puts back the zone and locale saved in saveDefaults and refreshes again.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.timezone.DefaultZones;

/**
 * Day codes (yyyymmdd, month 0-based at the API), time codes (hhmmss), their conversions to and
 * from Date, and the stored text format of dates.
 */
public class DateCodesTest {

    static final long DAY = 86400000L;
    TimeZone savedZone;
    Locale savedLocale;

    @Before
    public void saveDefaults() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
    }

    @After
    public void restoreDefaults() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
        DefaultZones.refreshZones();
    }

    static void useZone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        DefaultZones.refreshZones();
    }

    @Test
    public void dayCodesEncodeAndDecodeWithZeroBasedMonths() {
        // The API month is 0-based and the code stores it plus one, so toDate(2024, 1, 29), month
        // 1 being February, encodes as 20240229.
        assertEquals(20240229, DateUtils.toDate(2024, 1, 29));
        assertEquals(19700101, DateUtils.toDate(1970, 0, 1));
        assertEquals(20241231, DateUtils.toDate(2024, 11, 31));
        assertEquals(2024, DateUtils.getYear(20240229));
        assertEquals(1, DateUtils.getMonth(20240229));
        assertEquals(29, DateUtils.getDay(20240229));
        assertEquals(0, DateUtils.getMonth(19700102));
        assertEquals(11, DateUtils.getMonth(20241231));
        // the month key keeps year and month and sorts like the days
        assertEquals(20240200, DateUtils.monthKey(20240229));
        assertEquals(DateUtils.monthKey(20240201), DateUtils.monthKey(20240229));
        assertEquals(2024, DateUtils.getYear(DateUtils.monthKey(20240229)));
        assertEquals(1, DateUtils.getMonth(DateUtils.monthKey(20240229)));
        assertTrue(DateUtils.monthKey(20231231) < DateUtils.monthKey(20240101));
    }

    @Test
    public void timeCodesAreHhmmssAndSecondsOfDayAreSeconds() {
        // A time code is hour * 10000 + minute * 100 + second, so 10:05:00 gives 100500; seconds
        // of day are hour * 3600 + minute * 60 + second, so 1:30 gives 5400.
        assertEquals(100500, DateUtils.toTime(10, 5, 0));
        assertEquals(90000, DateUtils.toTime(9, 0, 0));
        assertEquals(23, DateUtils.getHour(235958));
        assertEquals(59, DateUtils.getMinute(235958));
        assertEquals(58, DateUtils.getSecond(235958));
        assertEquals(0, DateUtils.getHour(5959));
        assertEquals(79200, DateUtils.toSecondOfDay(22, 0, 0));
        assertEquals(5400, DateUtils.toSecondOfDay(1, 30, 0));
    }

    @Test
    public void utcConversionsIgnoreTheDefaultZone() {
        useZone("Asia/Tokyo");
        // 2024-02-29T00:00Z
        assertEquals(1709164800000L, DateUtils.toDate(20240229, 0, 0, 0).getTime());
        assertEquals(20240229, DateUtils.dateOf(new Date(1709164800000L)));
        assertEquals(20240228, DateUtils.dateOf(new Date(1709164800000L - 1)));
        // The day after the epoch plus 10:05:00 is 86400000 + 36000000 + 300000 ms.
        assertEquals(DAY + 36300000L, DateUtils.toTimestamp(19700102, 100500).getTime());
        // Hour 24 rolls over into the next day, here across a year end.
        assertEquals(20250101, DateUtils.dateOf(DateUtils.toDate(20241231, 24, 0, 0)));
    }

    @Test
    public void defaultZoneConversionsFollowTheDefaultZone() {
        useZone("Asia/Tokyo");
        // 09:00 on 1 January in Tokyo is midnight UTC
        Date nine = DateUtils.toDateTime(20240101, 90000);
        assertEquals(1704067200000L, nine.getTime());
        assertEquals(20240101, DateUtils.toDateCode(nine));
        assertEquals(90000, DateUtils.toTimeCode(nine));
        Date lastSecond = DateUtils.atTime(20231231, 23, 59, 59);
        assertEquals(20231231, DateUtils.toDateCode(lastSecond));
        assertEquals(235959, DateUtils.toTimeCode(lastSecond));
        // One second after 23:59:59 local time is the next day's code.
        assertEquals(20240101, DateUtils.toDateCode(new Date(lastSecond.getTime() + 1000)));

        useZone("America/New_York");
        // The same instant in New York, five hours behind UTC, is 19:00 on the previous day.
        assertEquals(20231231, DateUtils.toDateCode(nine));
        assertEquals(190000, DateUtils.toTimeCode(nine));
        // 02:30 does not exist on 10 March 2024 in New York and is moved to 03:30
        assertEquals(33000, DateUtils.toTimeCode(DateUtils.toDateTime(20240310, 23000)));
    }

    @Test
    public void datesEqualIsNullSafe() {
        assertTrue(DateUtils.datesEqual(null, null));
        assertFalse(DateUtils.datesEqual(null, new Date(0)));
        assertFalse(DateUtils.datesEqual(new Date(0), null));
        assertTrue(DateUtils.datesEqual(new Date(1234), new Date(1234)));
        assertFalse(DateUtils.datesEqual(new Date(1234), new Date(1235)));
    }

    @Test
    public void normalizeDropsMilliseconds() {
        assertEquals(1000L, DateUtils.normalize(new Date(1999)).getTime());
        // Milliseconds are dropped by flooring to the whole second below, so -1500 becomes -2000,
        // not -1000.
        assertEquals(-2000L, DateUtils.normalize(new Date(-1500)).getTime());
        assertEquals(5000L, DateUtils.normalize(new Date(5000)).getTime());
        assertNull(DateUtils.normalize(null));
    }

    @Test
    public void storedDateTextRoundTripsInAnyLocaleAndZone() throws ParseException {
        Date date = new Date(1709164800123L);
        // Formatted under the starting locale and zone, then compared with the text made after
        // both change.
        String text = DateFormats.getFormat().format(date);
        Locale.setDefault(new Locale("ar", "EG"));
        useZone("Pacific/Kiritimati");
        assertEquals(text, DateFormats.getFormat().format(date));
        assertEquals(date, DateFormats.getFormat().parse(text));
    }

}
