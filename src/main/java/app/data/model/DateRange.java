/*
 * Immutable start and end dates with a nullable Long label; the constructor accepts any values,
 * nulls included.
 */
package app.data.model;

import java.util.Date;

public class DateRange {
    public final Date start;
    public final Date end;
    public final Long label;

    public DateRange(Date start, Date end, Long label) {
        this.start = start;
        this.end = end;
        this.label = label;
    }
}
