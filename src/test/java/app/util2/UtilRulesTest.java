/*
 * Checks small helpers: formatting that ignores the locale, finders in free text, parsing of lists
 * and names, the long-set codec, list-order toggling, stream copying and short random ids.
 */
package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

public class UtilRulesTest {

    @Test
    public void stringFormatIgnoresTheDeviceLocale() {
        Locale saved = Locale.getDefault();
        // The default locale is global, so it is put back in finally even when an assertion fails.
        try {
            Locale.setDefault(new Locale("ar", "EG"));
            // Arabic and German locales would change digits and decimal separators; the expected
            // text keeps ASCII digits and a point.
            assertEquals("t=12 AND e>=3", StringFormat.format("%s=%d AND %s>=%d", "t", 12, "e", 3));
            Locale.setDefault(Locale.GERMANY);
            assertEquals("42.5%", StringFormat.format("%.1f%%", 42.5));
            assertEquals("7:05", StringFormat.format("%d:%02d", 7, 5));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void findersPickTheFirstMatchOrNull() {
        assertEquals("555-123-4567", StringUtils.findPhoneNumber("Call 555-123-4567 about 3 boxes"));
        // Plain numbers such as a count or a weight are not taken as phone numbers.
        assertNull(StringUtils.findPhoneNumber("Buy 250 g"));
        assertEquals("a.b@example.com", StringUtils.findEmail("mail a.b@example.com now"));
        assertNull(StringUtils.findEmail(null));
        assertEquals("https://example.com/x", StringUtils.findUrl("see https://example.com/x"));
        assertNull(StringUtils.findUrl("no address here"));
    }

    @Test
    public void parseAndNameRules() {
        // Entries are trimmed and those that are not integers are skipped; an empty or null string
        // gives null.
        assertArrayEquals(new int[] {5, 30, 1440}, StringUtils.parseIntArray("5, 30,x,1440"));
        assertNull(StringUtils.parseIntArray(""));
        assertNull(StringUtils.parseIntArray(null));
        // The text after the last dot is replaced, or a dot and the new segment are added when
        // there is no dot.
        assertEquals("photo.png", StringUtils.replaceLastSegment("photo.jpg", "png"));
        assertEquals("photo.png", StringUtils.replaceLastSegment("photo", "png"));
        assertEquals("Buy milk", StringUtils.normalize("  buy milk "));
        assertTrue(StringUtils.equalStrings(null, null));
        assertFalse(StringUtils.equalStrings(null, ""));
    }

    @Test
    public void longSetCodecRoundTrips() {
        Set<Long> set = new HashSet<>(Arrays.asList(3L, 15L));
        assertEquals(set, LongSetCodec.fromCsv(LongSetCodec.toCsv(set)));
        // Entries that are not numbers are dropped, and null stays null in both directions.
        assertEquals(new HashSet<>(Arrays.asList(4L)), LongSetCodec.fromCsv("4,x"));
        assertNull(LongSetCodec.fromCsv(null));
        assertNull(LongSetCodec.toCsv(null));
        assertTrue(SetUtils.setsEqual(null, null));
        assertFalse(SetUtils.setsEqual(null, new HashSet()));
    }

    @Test
    public void moveItemTogglesOneId() {
        // moveItem returns the new id, or 0 when the id is already the current one.
        assertEquals(5, ListOrder.moveItem(0, 5));
        assertEquals(0, ListOrder.moveItem(5, 5));
        assertEquals(7, ListOrder.moveItem(5, 7));
    }

    @Test
    public void copyAndCloseLeavesTheOutputOpen() throws IOException {
        final boolean[] closed = new boolean[1];
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(3, IoUtils.copyAndClose(in, out));
        // The input is closed and the count of copied bytes is returned, while the output stays
        // writable.
        assertTrue(closed[0]);
        out.write(4);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, out.toByteArray());
    }

    @Test
    public void uuidIsUrlSafe() {
        String id = UuidUtils.randomUuidBase64();
        // A UUID's 128 bits in URL-safe Base64 without padding take 22 characters.
        assertEquals(22, id.length());
        assertTrue(id.matches("[A-Za-z0-9_-]+"));
    }
}
