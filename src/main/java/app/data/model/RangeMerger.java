/*
 * Merges date ranges into sorted, non-overlapping spans inside an optional [min, max] window and
 * measures the time the spans leave uncovered. Callers add ranges with addRange, then call
 * recalculate, then read getTotal. A null min or max leaves that side unclipped.
 */
package app.data.model;

import app.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;

public class RangeMerger {
    /**
     * Spans stay sorted by start, with no two overlapping or touching, because addRange merges any
     * span the new range meets, and compareWith treats equal ends as overlap.
     */
    final ArrayList segments = new ArrayList();
    Date max;
    Date min;
    long total;

    public RangeMerger(Date minDate, Date maxDate) {
        this.min = minDate;
        this.max = maxDate;
    }

    // Clips the range to [min, max] and merges it into the sorted list of non-overlapping spans.
    public void addRange(Date start, Date end) {
        if (this.min != null && start.compareTo(this.min) < 0) {
            start = this.min;
        }
        if (this.max != null && end.compareTo(this.max) > 0) {
            end = this.max;
        }
        // Ranges that are empty or reversed after clipping, including ones lying wholly outside
        // the window, are dropped.
        if (start.compareTo(end) < 0) {
            boolean insert = false;
            if (segments.size() > 0) {
                for (int i = 0; i < segments.size(); i++) {
                    Span span = (Span) segments.get(i);
                    int compare = span.compareWith(start, end);
                    if (compare == 0) {
                        // After the first overlapping span is widened, the spans after it that it
                        // now reaches are absorbed. Example: spans [1,3] and [5,7] plus range
                        // [2,6] widen the first span to [1,6], which then swallows [5,7] to give
                        // [1,7].
                        span.extend(start, end);
                        while (i < segments.size() - 1) {
                            Span other = (Span) segments.get(i + 1);
                            if (span.compareWith(other.start, other.end) == 0) {
                                span.extend(other.start, other.end);
                                segments.remove(i + 1);
                                // The decrement cancels the increment below, so the loop keeps
                                // reading the new neighbour at i + 1.
                                i--;
                            } else {
                                break;
                            }
                            i++;
                        }
                        insert = true;
                        break;
                    } else if (compare == 1) {
                        // The first span lying wholly after the range marks the insertion point;
                        // if there is none, the range is appended below.
                        segments.add(i, new Span(start, end));
                        insert = true;
                        break;
                    }
                }
            }
            if (!insert) {
                segments.add(new Span(start, end));
            }
        }
    }

    // Sums the time between min and max that no span covers.
    public void recalculate() {
        Date secondEnd;
        Date firstStart;
        this.total = 0;
        if (segments.size() > 0) {
            if (this.min != null) {
                firstStart = this.min;
            } else {
                firstStart = ((Span) segments.get(0)).start;
            }
            if (this.max != null) {
                secondEnd = this.max;
            } else {
                secondEnd = ((Span) segments.get(segments.size() - 1)).end;
            }
            // Gap before the first span, then the gaps between neighbours, then the gap after the
            // last span. Example, counting in seconds: window 0 to 10 with spans [2,4] and [6,7]
            // gives 2 + 2 + 3 = 7.
            this.total = TimeUtil.secondsBetween(firstStart, ((Span) segments.get(0)).start);
            for (int i = 0; i < segments.size() - 1; i++) {
                this.total += TimeUtil.secondsBetween(((Span) segments.get(i)).end, ((Span) segments.get(i + 1)).start);
            }
            this.total += TimeUtil.secondsBetween(((Span) segments.get(segments.size() - 1)).end, secondEnd);
        } else if (this.min != null && this.max != null) {
            this.total = TimeUtil.secondsBetween(this.min, this.max);
        }
    }

    public long getTotal() {
        return this.total;
    }

    class Span {
        Date start;
        Date end;

        public Span(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        // -1: span lies before the range, 1: span lies after it, 0: they overlap
        public int compareWith(Date start, Date end) {
            if (this.end.compareTo(start) < 0) {
                return -1;
            }
            return end.compareTo(this.start) >= 0 ? 0 : 1;
        }

        public void extend(Date start, Date end) {
            if (this.start.compareTo(start) > 0) {
                this.start = start;
            }
            if (this.end.compareTo(end) < 0) {
                this.end = end;
            }
        }
    }
}
