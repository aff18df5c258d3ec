/*
 * Pins RepeatDialog.codeOf as the JVM's zone data gives it: the raw offset in seconds, moved one
 * second further from zero for a zone with daylight time, so Berlin's 3600 becomes 3601, New
 * York's -18000 becomes -18001 and London's 0 becomes 1.
 */
package zone;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class RepeatDialogTest {

    @Test
    public void codeOfZoneWithoutDaylightTimeIsItsRawOffsetInSeconds() {
        assertEquals(0, RepeatDialog.codeOf(TimeZone.getTimeZone("UTC")));
        assertEquals(19800, RepeatDialog.codeOf(TimeZone.getTimeZone("Asia/Kolkata")));
        assertEquals(-36000, RepeatDialog.codeOf(TimeZone.getTimeZone("Pacific/Honolulu")));
    }

    @Test
    public void codeOfZoneWithDaylightTimeMovesOneSecondFromZero() {
        assertEquals(3601, RepeatDialog.codeOf(TimeZone.getTimeZone("Europe/Berlin")));
        assertEquals(-18001, RepeatDialog.codeOf(TimeZone.getTimeZone("America/New_York")));
        assertEquals(1, RepeatDialog.codeOf(TimeZone.getTimeZone("Europe/London")));
    }
}
