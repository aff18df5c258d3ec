/*
 * Contract for a tracked entry with label, subtitle, note, date and optional count, plus duration,
 * timestamp, a readiness check and reset.
 */
package app.data.model;

import java.util.Date;

public interface Trackable {
    Integer getCount();

    String getLabel();

    String getSubtitle();

    String getNote();

    void reset();

    boolean isReady();

    void setDate(Date date);

    void setName(String name);

    void setSubtitle(String subtitle);

    void setNote(String note);

    Date getDate();

    void setCount(Integer count);

    long getDuration();

    long getTimestamp();
}
