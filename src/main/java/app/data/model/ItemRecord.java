package app.data.model;

import java.util.Date;

/**
 * An effort: start and finish times, a nullable duration in seconds, a description and its task.
 */
public interface ItemRecord {
    void setStartTime(Date startTime);

    Long getDuration();

    Date getStartTime();

    void setFinishTime(Date finishTime);

    boolean isModified();

    long getId();

    String getDescription();

    void revertChanges();

    void setDescription(String description);

    Date getFinishTime();

    long getTaskId();
}
