/*
 * One entry row (type 2) of a period list. It holds the result it shows together with the day it
 * is filed under, which the adapter uses in place of the result's own date.
 */
package app.period;

import java.util.Date;

import app.data.model.Iteration;

/**
 * One entry of a grouped list: the iteration result it shows, the start and end of the range it
 * was loaded for (either may be null), and the day it is listed under (year, month 0-11, day).
 * shifted is true when the entry's own date differs from that day, which happens for entries
 * dated before the range start.
 */
public class EventRange extends PeriodBase {

    public final Iteration location;
    public final Date start;
    public final Date end;
    public final boolean shifted;
    public final boolean selected;
    public final int year;
    /**
     * Numbered like Calendar.MONTH, so January is 0.
     */
    public final int month;
    public final int day;

    public EventRange(Iteration location, Date start, Date end, boolean shifted, boolean selected, int year, int month, int day) {
        super(2);
        this.location = location;
        this.start = start;
        this.end = end;
        this.shifted = shifted;
        this.selected = selected;
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
