/*
 * A node in a tree of date ranges: its own ranges sit in primaryItems as DateRange values with a
 * start and an optional end, and child RangeGroups sit in children; either list may be null. The
 * five tree operations each handle the node's own ranges, then recurse into every child. update
 * computes and caches durations, sumDuration recomputes them for a window without caching, apply
 * feeds ranges to a RangeMerger, collect widens overall bounds and countOpen counts the ranges
 * that have no end.
 */
package app.data.model;

import app.util.TimeUtil;
import app.util2.Pair;

import java.util.ArrayList;
import java.util.Date;

public class RangeNode implements RangeGroup {
    String name;
    Integer limitValue;
    ArrayList primaryItems;
    ArrayList children;
    int position;
    // duration of this node's own ranges
    long total;
    // duration of this node's own ranges plus those of all children
    long count;

    @Override
    public void apply(RangeMerger merger, Date maxDate) {
        Date endDate;
        if (this.primaryItems != null) {
            // Open ranges are closed at maxDate before they are handed over; the merger then clips
            // them to its own window.
            for (DateRange range : (ArrayList<DateRange>) this.primaryItems) {
                Date startDate = range.start;
                if (range.end == null) {
                    endDate = maxDate;
                } else {
                    endDate = range.end;
                }
                merger.addRange(startDate, endDate);
            }
        }
        if (this.children != null) {
            for (RangeGroup nextRange : (ArrayList<RangeGroup>) this.children) {
                nextRange.apply(merger, maxDate);
            }
        }
    }

    @Override
    public Integer getLimit() {
        return this.limitValue;
    }

    @Override
    public long getDurationCache() {
        return this.count;
    }

    @Override
    public ArrayList getChildren() {
        return this.children;
    }

    @Override
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public long sumDuration(Date startDate, Date endDate, Date maxDate) {
        Date begin;
        Date end;
        long result = 0;
        if (this.primaryItems != null) {
            for (DateRange next : (ArrayList<DateRange>) this.primaryItems) {
                // Each range is clipped to [startDate, endDate], and an open one ends at the
                // earlier of maxDate and endDate. Ranges that clip to nothing are skipped, and
                // overlapping ranges each count in full because nothing is merged here.
                if (next.start.compareTo(startDate) >= 0) {
                    begin = next.start;
                } else {
                    begin = startDate;
                }
                if (next.end == null) {
                    end = maxDate.compareTo(endDate) <= 0 ? maxDate : endDate;
                } else {
                    end = next.end.compareTo(endDate) <= 0 ? next.end : endDate;
                }
                if (begin.compareTo(end) <= 0) {
                    result += TimeUtil.secondsBetween(begin, end);
                }
            }
        }
        if (this.children != null) {
            for (RangeGroup next2 : (ArrayList<RangeGroup>) this.children) {
                result += next2.sumDuration(startDate, endDate, maxDate);
            }
        }
        return result;
    }

    @Override
    public void update(Date minDate, Date maxDate, Date nowDate) {
        Date begin;
        Date end;
        this.total = 0;
        if (this.primaryItems != null) {
            for (DateRange next : (ArrayList<DateRange>) this.primaryItems) {
                // Unlike sumDuration, a null minDate or maxDate means no bound on that side.
                // Example: an open range from 09:00 with nowDate 10:30 and maxDate 10:00 ends at
                // 10:00 and adds 3600 seconds.
                if (minDate == null || next.start.compareTo(minDate) >= 0) {
                    begin = next.start;
                } else {
                    begin = minDate;
                }
                if (next.end == null) {
                    end = (maxDate != null ? nowDate.compareTo(maxDate) <= 0 : true) ? nowDate : maxDate;
                } else {
                    end = (maxDate != null ? next.end.compareTo(maxDate) <= 0 : true) ? next.end : maxDate;
                }
                if (begin.compareTo(end) <= 0) {
                    this.total += TimeUtil.secondsBetween(begin, end);
                }
            }
        }
        // count starts as this node's own total; each child is updated before its cached subtree
        // count is added, so one update on the root refreshes the whole tree.
        this.count = this.total;
        if (this.children != null) {
            ArrayList kids = this.children;
            int size = kids.size();
            for (int i = 0; i < size; i++) {
                RangeGroup nextRange = (RangeGroup) kids.get(i);
                nextRange.update(minDate, maxDate, nowDate);
                this.count += nextRange.getDurationCache();
            }
        }
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    /**
     * This and getDurationCache return 0 until update has run, and return the old figures after
     * the ranges change until update runs again.
     */
    @Override
    public long getDuration() {
        return this.total;
    }

    @Override
    public void collect(Pair result, Date nowDate) {
        if (this.primaryItems != null) {
            for (DateRange next : (ArrayList<DateRange>) this.primaryItems) {
                // result is shared across the recursion: first becomes the earliest start and
                // second the latest end, with an open range counting as nowDate. Null slots in
                // result are filled by the first range seen.
                if (result.first == null || ((Date) result.first).compareTo(next.start) > 0) {
                    result.first = next.start;
                }
                if (next.end != null) {
                    if (result.second == null || ((Date) result.second).compareTo(next.end) < 0) {
                        result.second = next.end;
                    }
                } else if (result.second == null || ((Date) result.second).compareTo(nowDate) < 0) {
                    result.second = nowDate;
                }
            }
        }
        if (this.children != null) {
            for (RangeGroup nextRange : (ArrayList<RangeGroup>) this.children) {
                nextRange.collect(result, nowDate);
            }
        }
    }

    @Override
    public int countOpen() {
        int count = 0;
        if (this.primaryItems != null) {
            for (DateRange next : (ArrayList<DateRange>) this.primaryItems) {
                // A null end marks a range that is still open; children add their own subtree
                // counts below.
                if (next.end == null) {
                    count++;
                }
            }
        }
        if (this.children != null) {
            ArrayList kids = this.children;
            int size = kids.size();
            for (int i = 0; i < size; i++) {
                count += ((RangeGroup) kids.get(i)).countOpen();
            }
        }
        return count;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    public void setChildren(ArrayList list) {
        this.children = list;
    }

    public void setLimitValue(Integer limit) {
        this.limitValue = limit;
    }

    public void setPrimaryItems(ArrayList items) {
        this.primaryItems = items;
    }

    public void setName(String str) {
        this.name = str;
    }
}
