/*
 * Contract for a tree node of date ranges, implemented by RangeNode: feed ranges to a RangeMerger,
 * sum or cache durations, collect overall bounds and count open ranges.
 */
package app.data.model;

import app.util2.Pair;

import java.util.ArrayList;
import java.util.Date;

public interface RangeGroup {
    long getDuration();

    void apply(RangeMerger merger, Date endDate);

    void setPosition(int index);

    long sumDuration(Date startDate, Date endDate, Date endBoundary);

    long getDurationCache();

    int countOpen();

    String getName();

    Integer getLimit();

    void collect(Pair pair, Date date);

    int getPosition();

    ArrayList getChildren();

    void update(Date startDate, Date endDate, Date endBoundary);
}
