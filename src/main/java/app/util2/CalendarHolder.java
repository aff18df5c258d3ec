package app.util2;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A singleton for reusing a GregorianCalendar object.
 */
public abstract class CalendarHolder {

    /**
     * Return the current GregorianCalendar object (creating it if this is the first use).  The
     * object is never cleared; it should be set as needed.
     * @return A GregorianCalendar object.
     */
    public static Calendar getCalendar() {
        // Created once and shared by all callers, so any field one caller sets, including the time
        // zone, persists for the next.
        if (calendar == null) {
            calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZones.getUtc());
        }
        return (calendar);
    }

    static Calendar calendar;

}
