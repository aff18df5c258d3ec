/*
 * Encodes a zone as an int. The code is the raw UTC offset in seconds, moved one second away from
 * zero when the zone keeps daylight saving time, and -1 stands for the default zone. nudgeOffset
 * builds a code, isDst and getRawOffset read one back, and formatTimeZone turns it into a GMT
 * label.
 */
package app.util2;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

import app.timezone.DefaultZones;

/**
 * Time zone codes. A zone is stored as its raw offset from UTC in seconds. Offsets are whole
 * minutes, so a zone that keeps daylight saving time is marked by moving its code one second away
 * from zero: UTC+1 with daylight saving time is 3601, UTC-5 with it is -18001 and UTC+0 with it
 * is 1. The code -1 means no zone of its own, that is the default zone.
 */
public abstract class TimeZones {

    /**
     * Created on the first getUtc call and reused after that.
     */
    static TimeZone utc;

    public static TimeZone getUtc() {
        if (utc == null) {
            utc = TimeZone.getTimeZone("UTC");
        }
        return utc;
    }

    /**
     * The code for a raw offset in seconds: unchanged without daylight saving time, one second
     * further from zero with it. A zero offset moves up.
     */
    public static int nudgeOffset(int offset, boolean daylight) {
        // Trace: (-18000, true) moves to -18001 and (3600, true) moves to 3601. Zero moves up to 1
        // because -1 already means the default zone.
        return (daylight ? offset + (OffsetSign.signum(offset) < 0 ? -1 : 1) : offset);
    }

    /**
     * Whether the code marks a zone with daylight saving time. -1, the default zone, does not.
     */
    public static boolean isDst(int code) {
        // A raw offset is a multiple of 60, so any remainder marks the nudge: 3601 % 60 is 1 and
        // -18001 % 60 is -1.
        return (code != -1 && code % 60 != 0);
    }

    /**
     * The raw offset in seconds that a code stands for; -1 gives the default zone's.
     */
    public static int getRawOffset(int code) {
        if (code == -1) {
            return DefaultZones.getTimeZone().getRawOffset() / 1000;
        }
        // Taking the one second back toward zero undoes nudgeOffset, so 3601 gives 3600 and -18001
        // gives -18000.
        return (isDst(code) ? code - OffsetSign.signum(code) : code);
    }

    /**
     * A label for a zone code, from its raw offset: "GMT+03:00", "GMT-05:30", or "GMT" for a
     * zero offset. compact leaves out the prefix and the zero minutes: "+3", "-5:30", "0".
     */
    public static String formatTimeZone(int code, boolean compact, Context context) {
        int offset = getRawOffset(code);
        // These are the whole minutes of the absolute offset, with the sign kept apart. Trace for
        // -19800: 330 minutes and sign "-", so the label is "-5:30" or "GMT-05:30".
        int minutes = Math.abs(offset) / 60;
        String sign = offset < 0 ? "-" : "+";
        Locale locale = context.getResources().getConfiguration().locale;
        if (compact) {
            if (offset == 0) {
                return "0";
            }
            return minutes % 60 == 0
                    ? String.format(locale, "%s%d", sign, minutes / 60)
                    : String.format(locale, "%s%d:%02d", sign, minutes / 60, minutes % 60);
        }
        if (offset == 0) {
            return "GMT";
        }
        return String.format(locale, "GMT%s%02d:%02d", sign, minutes / 60, minutes % 60);
    }

}
