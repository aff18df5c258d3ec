/*
 * Provides the one text pattern used to store dates; each call builds its own SimpleDateFormat
 * with a fixed locale and the UTC zone from TimeZones.
 */
package app.util2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The format dates are written in where they are kept as text: preferences and saved state.
 */
public abstract class DateFormats {

    /**
     * A new format on each call, since SimpleDateFormat is not thread-safe. It writes UTC with
     * milliseconds and ASCII digits, so parse gives back the same instant in any locale or zone.
     */
    public static SimpleDateFormat getFormat() {
        // Every field is zero-padded and runs from the year down to the millisecond, so for
        // four-digit years the text sorts in time order.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZones.getUtc());
        return format;
    }

}
