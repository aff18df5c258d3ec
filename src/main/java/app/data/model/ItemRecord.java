package app.data.model;

import java.util.Date;

/**
 * Record with start and end dates, a nullable linked id and a parent.
 */
public interface ItemRecord {
    void setStartDate(Date date);

    Long getLinkedId();

    Date getStartDate();

    void setEndDate(Date date);

    boolean isModified();

    long getId();

    String getDescription();

    void revert();

    void setDescription(String description);

    Date getEndDate();

    long getParentId();
}
