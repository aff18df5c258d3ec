/*
 * Computes and formats time values for display: whole seconds between two dates, seconds as
 * h:mm:ss or h:mm, and a ratio as a percentage. Each method stands alone and shares no state.
 */
package app.util;

import app.log.ErrorLogger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.util2.StringFormat;

public abstract class TimeUtil {
    /**
     * Both times are truncated to whole seconds before subtracting; a date2 before date1, or any
     * exception, gives 0.
     */
    public static long secondsBetween(Date date1, Date date2) {
        try {
            return Math.max(TimeUnit.MILLISECONDS.toSeconds(date2.getTime()) - TimeUnit.MILLISECONDS.toSeconds(date1.getTime()), 0);
        } catch (Exception e) {
            ErrorLogger.logError(e, 435);
            return 0;
        }
    }
    /**
     * Null gives a dash; a negative value keeps the dash as sign, so -3725 gives -1:02:05. Hours
     * never wrap: 90000 gives 25:00:00.
     */
    public static String formatDuration(Long seconds) {
        String value = "-";

        if (seconds != null) {
            if (seconds < 0) {
                seconds = -seconds;
            } else {
                value = "";
            }
            int hours = (int) (seconds / 3600);
            int minutes = (int) ((seconds / 60) % 60);
            int secs = (int) (seconds % 60);
            value = StringFormat.format("%s%d:%02d:%02d", value, hours, minutes, secs);
        }
        return value;
    }

    /**
     * After rounding the seconds are dropped: 89 becomes 119 and shows 0:01, while 29 becomes 59
     * and shows 0:00.
     */
    public static String formatHoursMinutes(Long seconds) {
        String value = "-";

        if (seconds != null) {
            if (seconds < 0) {
                seconds = -seconds;
            } else {
                value = "";
            }
            // round to the nearest minute
            seconds += 30;
            int hours = (int) (seconds / 3600);
            int minutes = (int) ((seconds % 3600) / 60);
            value = StringFormat.format("%s%d:%02d", value, hours, minutes);
        }
        return value;
    }

    /**
     * One of three gives 33.3%. sum2 at or below zero gives 100% even when sum1 is zero.
     */
    public static String formatPercent(long sum1, long sum2) {
        String result;
        if (sum2 <= 0 || sum1 >= sum2) {
            result = "100%";
        } else if (sum1 <= 0) {
            result = "0%";
        } else {
            float p = (float) (sum1 * 100) / sum2;
            result = StringFormat.format("%.1f%%", p);
        }
        return result;
    }

}
