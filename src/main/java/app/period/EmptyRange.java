/*
 * The totals row of a period list (type 0); it has no data of its own.
 */
package app.period;

/**
 * The row that stands for the whole list rather than one period, such as its totals.
 */
public class EmptyRange extends PeriodBase {

    public EmptyRange() {
        super(0);
    }
}
