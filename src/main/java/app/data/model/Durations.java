/*
 * Contract for a timing record: totals, bounds, elapsed, paused and remaining time, running state
 * and accumulation.
 */
package app.data.model;

public interface Durations {
    long getTotal();

    void accumulate(long offset, long elapsed, long timestamp);

    long getPaused();

    boolean isRunning();

    long getCount();

    long getStart();

    long getEnd();

    long getElapsed();

    long getRemaining();

    String getLabel();
}
