/*
 * The base of all rows of a period list. The adapter switches on type, and each subclass passes
 * its fixed value.
 */
package app.period;

/**
 * One row of a list grouped by periods. The type picks the row kind: 0 the totals row
 * (EmptyRange), 1 a period header (PeriodRange), 2 one entry (EventRange).
 */
public abstract class PeriodBase {

    public final int type;

    protected PeriodBase(int type) {
        this.type = type;
    }
}
