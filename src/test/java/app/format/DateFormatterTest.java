/*
 * Checks that DateFormatter turns integer day codes into month names that stay in the right month
 * whatever the default zone is, in the locale handed to onLocaleChanged. Each formatter is built
 * after the default zone has been changed, and the zone is put back after every test.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.settings.SettingsManager;
import app.time.Clock;
import app.timezone.DefaultZones;

/**
 * Month names of day codes, which must not slip into the next or previous month whatever the
 * default zone is. Only the paths without Android resources are covered.
 */
public class DateFormatterTest {

    TimeZone savedZone;

    @Before
    public void saveZone() {
        // The default zone is process-wide, so it is saved per test and restored afterwards,
        // leaving no trace for other tests.
        savedZone = TimeZone.getDefault();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
        // refreshZones runs after every setDefault so that cached zone data follows the restored
        // default.
        DefaultZones.refreshZones();
    }

    static DateFormatter formatterIn(String zone, Locale locale) {
        // The zone is set before construction, so the formatter sees it from the start.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        DefaultZones.refreshZones();
        DateFormatter formatter = new DateFormatter(null, new Clock(null, new SettingsManager(null)));
        formatter.onLocaleChanged(locale);
        return formatter;
    }

    @Test
    public void monthNamesOfDayCodesStayInTheirMonth() {
        // These zones lie far ahead of and far behind UTC, with UTC between them. A day code read
        // at midnight in the wrong zone would fall into the neighbouring month at the first and
        // last days checked here.
        for (String zone : new String[] {"Pacific/Kiritimati", "UTC", "Pacific/Pago_Pago"}) {
            DateFormatter formatter = formatterIn(zone, Locale.US);
            assertEquals(zone, "January", formatter.formatMonthLong(20240101));
            assertEquals(zone, "January", formatter.formatMonthLong(20240131));
            assertEquals(zone, "Feb", formatter.formatMonthShort(20240229));
            assertEquals(zone, "Dec", formatter.formatMonthShort(20241231));
        }
    }

    @Test
    public void monthNamesFollowTheLocaleInEffectWhenFirstUsed() {
        DateFormatter formatter = formatterIn("Europe/Berlin", Locale.GERMANY);
        assertEquals("März", formatter.formatMonthLong(20240301));
        assertTrue(formatter.formatMonthShort(20241015).startsWith("Okt"));
    }

}
