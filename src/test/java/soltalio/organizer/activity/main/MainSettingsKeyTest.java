/*
 * Checks MainSettings.buildKey. It joins the first argument with a letter chosen by the second:
 * mode 2 adds d and the day (or nothing when the day is null), mode 7 adds c and the last
 * argument, and other modes add m and the mode.
 */
package soltalio.organizer.activity.main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainSettingsKeyTest {

    @Test
    public void calendarKeysCarryTheDayOnlyWhenGiven() {
        assertEquals("42d20261214", MainSettings.buildKey(42, 2, 20261214, 9));
        assertEquals("42d", MainSettings.buildKey(42, 2, null, 9));
    }

    @Test
    public void categoryKeysCarryTheCategory() {
        assertEquals("42c9", MainSettings.buildKey(42, 7, 20261214, 9));
    }

    @Test
    public void otherViewsCarryTheirMode() {
        assertEquals("42m0", MainSettings.buildKey(42, 0, 20261214, 9));
        assertEquals("3m10", MainSettings.buildKey(3, 10, null, 0));
    }
}
