/*
 * Checks the integer zone codes of TimeZones and the conversions and change notices of
 * DefaultZones and LocaleProvider, which read the JVM-wide default zone and locale. Every test
 * starts from UTC, and restoreDefaults puts the saved defaults back afterwards. DefaultZones picks
 * up a new default only on refreshZones, so useZone sets the default and then refreshes. The
 * teardown refreshes both providers so their cached values match the restored defaults.
 */
package app.timezone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.locale.LocaleProvider;
import app.util2.TimeZones;

/**
 * Zone codes (raw offset in seconds, one second further from zero for daylight saving time), the
 * move between a task's zone and the default zone, and the change notices for zone and locale.
 */
public class ZonesTest {

    static final long HOUR = 3600000L;
    // 2024-01-15T12:00Z and 2024-07-15T12:00Z
    static final long WINTER = 1705320000000L;
    static final long SUMMER = 1721044800000L;
    TimeZone savedZone;
    Locale savedLocale;

    @Before
    public void saveDefaults() {
        savedZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        useZone("UTC");
    }

    @After
    public void restoreDefaults() {
        TimeZone.setDefault(savedZone);
        Locale.setDefault(savedLocale);
        DefaultZones.refreshZones();
        LocaleProvider.refreshLocale();
    }

    static void useZone(String id) {
        TimeZone.setDefault(TimeZone.getTimeZone(id));
        DefaultZones.refreshZones();
    }

    @Test
    public void zoneCodesMarkDaylightTimeOneSecondFromZero() {
        // A daylight code moves the raw offset in seconds one second away from zero: 3600 becomes
        // 3601, -18000 becomes -18001 and 0 becomes 1.
        assertEquals(3601, TimeZones.nudgeOffset(3600, true));
        assertEquals(-18001, TimeZones.nudgeOffset(-18000, true));
        assertEquals(1, TimeZones.nudgeOffset(0, true));
        assertEquals(19800, TimeZones.nudgeOffset(19800, false));
        assertTrue(TimeZones.isDst(3601));
        assertTrue(TimeZones.isDst(-18001));
        assertTrue(TimeZones.isDst(1));
        assertFalse(TimeZones.isDst(3600));
        assertFalse(TimeZones.isDst(0));
        assertFalse(TimeZones.isDst(-1));
        assertEquals(3600, TimeZones.getRawOffset(3601));
        assertEquals(-18000, TimeZones.getRawOffset(-18001));
        assertEquals(0, TimeZones.getRawOffset(1));
        assertEquals(20700, TimeZones.getRawOffset(20700));
        useZone("Asia/Kolkata");
        // With the default zone set to Kolkata, the code -1 yields that zone's raw offset, 19800
        // seconds, which is five and a half hours.
        assertEquals(19800, TimeZones.getRawOffset(-1));
        assertEquals(0, TimeZones.getUtc().getOffset(SUMMER));
    }

    @Test
    public void namedZonesFollowTheirDaylightRules() {
        // The zone name wins over the code's raw hour: Berlin is one hour ahead in winter and two
        // in summer, both with the same code 3601.
        assertEquals(WINTER + HOUR, DefaultZones.toLocal(WINTER, "Europe/Berlin", 3601));
        assertEquals(SUMMER + 2 * HOUR, DefaultZones.toLocal(SUMMER, "Europe/Berlin", 3601));
        assertEquals(SUMMER, DefaultZones.fromLocal(SUMMER + 2 * HOUR, "Europe/Berlin", 3601));
        useZone("Asia/Tokyo");
        // 13:00 in Berlin shows as 13:00 in Tokyo, eight hours earlier
        assertEquals(WINTER - 8 * HOUR, DefaultZones.toLocal(WINTER, "Europe/Berlin", 3601));
        assertEquals(WINTER, DefaultZones.fromLocal(WINTER - 8 * HOUR, "Europe/Berlin", 3601));
    }

    @Test
    public void withoutAKnownNameTheCodesRawOffsetIsUsed() {
        // With no name, the raw offset -18000 is used, five hours behind, and the code's daylight
        // second adds nothing even in summer.
        assertEquals(SUMMER - 5 * HOUR, DefaultZones.toLocal(SUMMER, null, -18001));
        assertEquals(WINTER + 5 * HOUR + HOUR / 2, DefaultZones.toLocal(WINTER, "Nowhere/Place", 19800));
        assertEquals(WINTER, DefaultZones.fromLocal(WINTER + 5 * HOUR + HOUR / 2, "Nowhere/Place", 19800));
        // GMT is a name TimeZone knows, so its zero offset is used and the code's one hour is
        // ignored.
        assertEquals(WINTER, DefaultZones.toLocal(WINTER, "GMT", 3600));
    }

    @Test
    public void listenersHearOnlyRealChanges() {
        final ArrayList<String> zones = new ArrayList<>();
        DefaultZones.ChangeListener zoneListener = new DefaultZones.ChangeListener() {
            @Override
            public void onTimeZoneChanged(TimeZone timeZone) {
                zones.add(timeZone.getID());
            }
        };
        DefaultZones.addListener(zoneListener);
        // Nothing has changed since the last refresh, so no notice is sent.
        DefaultZones.refreshZones();
        useZone("Europe/Paris");
        // useZone already refreshed, so this second refresh finds the same zone and sends nothing,
        // and the total stays at one notice.
        DefaultZones.refreshZones();
        assertEquals(1, zones.size());
        assertEquals("Europe/Paris", zones.get(0));
        assertEquals("Europe/Paris", DefaultZones.getTimeZone().getID());

        final ArrayList<Locale> locales = new ArrayList<>();
        LocaleProvider.LocaleListener localeListener = new LocaleProvider.LocaleListener() {
            @Override
            public void onLocaleChanged(Locale locale) {
                locales.add(locale);
            }
        };
        // The locale is switched and refreshed before the listener is added, so the listener does
        // not hear the setup.
        Locale.setDefault(Locale.US);
        LocaleProvider.refreshLocale();
        LocaleProvider.addListener(localeListener);
        LocaleProvider.refreshLocale();
        Locale.setDefault(Locale.GERMANY);
        LocaleProvider.refreshLocale();
        LocaleProvider.refreshLocale();
        assertEquals(1, locales.size());
        assertEquals(Locale.GERMANY, locales.get(0));
        assertEquals(Locale.GERMANY, LocaleProvider.getLocale());
    }

}
