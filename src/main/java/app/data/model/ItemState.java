package app.data.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

/**
 * Broad state contract for an item view; saveState and restoreState move it through an Android
 * Bundle, so both must write and read the same keys.
 */
public interface ItemState extends Versioned {
    String getNotificationDelays();

    void setVisible2(boolean visible);

    /**
     * hasFlag and hasComponent take bit masks, so a caller may pass several bits at once.
     */
    boolean hasFlag(int flag);

    void setEnabled(boolean enabled);

    void setTime(Integer count);

    void setLocked2(boolean locked);

    Date getDateTime();

    void setImportance(int size);

    int getImportance();

    int getComponents();

    void commitChanges();

    void revertChanges();

    Integer getTime();

    void setAutoSync(boolean autoSync);

    int getActionMode();

    boolean hasImages();

    String getQuantity();

    void setType(int track);

    String getProgressTotal();

    void setCompleted(boolean synced);

    Integer getStarOrder();

    void setMaxDuration(int width);

    boolean isConvertibleToTask();

    boolean isRunning();

    int getActionType();

    void setCounterTotal(Integer rank);

    void restoreState(Bundle bundle);

    void setPriority(int limit);

    void toggleFlag(int retries);

    void setProgressRemaining(String description);

    boolean isIteratedByParent();

    void setStarOrder(Integer max);

    boolean isManualProgress();

    boolean isIterationsCollapsed();

    long getId();

    void setProgressTotal(String address);

    void setProgress(Float ratio);

    void saveState(Bundle bundle);

    int getFlags();

    int getType();

    long getParentId();

    Integer getCounterDone();

    int getOriginalOrder();

    int getSubtaskCount();

    long getOriginalSectionId();

    void setRunning(boolean favorite);

    void setModeValue(int mode);

    boolean isModified();

    void setCounterDone(Integer score);

    /**
     * History is a raw ArrayList, so element types are not checked here.
     */
    void setIterations(ArrayList history);

    String getDescription();

    void setIterationsCollapsed(boolean starred);

    void setCategoryIds(long[] offsets);

    int getPriority();

    void setParentId(long total);

    void setCompleteAfterAction(boolean collapsed);

    void setNotificationDelays(String note);

    Integer getColor();

    int getOrder();

    int getMaxDuration();

    void setDescription(String summary);

    Float getProgress();

    void setOrder(int flags);

    void setName(String hint);

    void setAnimated(boolean animated);

    void addCategoryId(long deadline);

    void setDate(Integer min);

    void setComponents(int group);

    String getName();

    Float getProgressPercent();

    long[] getCategoryIds();

    ArrayList getIterations();

    void setProgressDone(String alias);

    void setBookmark(Integer offset);

    void removeIteration(ItemView itemView);

    Integer getDate();

    String getTimeZoneName();

    Integer getCounterTotal();

    void addComponent(int count);

    boolean isCompleted();

    void setSelected(boolean read);

    void setStyle(int repeat);

    void setMaxDurationMode(int step);

    void setProgressUnit(Integer limit);

    void setIteratedByParent(boolean pinned);

    int getMaxDurationMode();

    void updateProgressRemaining(String subject);

    void setTimeZone(int status, String message);

    void setColor(Integer timeout);

    void addIteration(ItemView listener);

    void setBold(boolean bold);

    void setMuted(boolean muted);

    void setNotificationEnabled(boolean allowed);

    boolean isTask();

    void setImageIds(long[] samples);

    void setFlags(int padding);

    void setActionMode(int angle);

    void removeCategoryId(long elapsed);

    boolean updateProgressFromCounter();

    void setActionType(int count);

    int getTimeZoneId();

    void setManualProgress(boolean dirty);

    void setProgressCollapsed(boolean expanded);

    boolean isCompleteAfterAction();

    void updateProgressTotal(String icon);

    Integer getBookmark();

    boolean isNotificationEnabled();

    boolean isProgressCollapsed();

    boolean isTimeSet();

    long getSectionId();

    Integer getProgressUnit();

    boolean isShown();

    void setRating(int timeout);

    void setQuantity(String subtitle);

    long[] getImageIds();

    void removeComponent(int margin);

    void setSectionId(long lastSync);

    void updateProgressDone(String title);

    String getProgressDone();

    String getProgressRemaining();

    boolean hasComponent(int option);

    int getStyle();
}
