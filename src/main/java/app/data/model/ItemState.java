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

    void setTime(Integer time);

    void setLocked2(boolean locked);

    Date getDateTime();

    void setImportance(int importance);

    int getImportance();

    int getComponents();

    void commitChanges();

    void revertChanges();

    Integer getTime();

    void setAutoSync(boolean autoSync);

    int getActionMode();

    boolean hasImages();

    String getQuantity();

    void setType(int type);

    String getProgressTotal();

    void setCompleted(boolean completed);

    Integer getStarOrder();

    void setMaxDuration(int maxDuration);

    boolean isConvertibleToTask();

    boolean isRunning();

    int getActionType();

    void setCounterTotal(Integer counterTotal);

    void restoreState(Bundle bundle);

    void setPriority(int priority);

    void toggleFlag(int mask);

    void setProgressRemaining(String progressRemaining);

    boolean isIteratedByParent();

    void setStarOrder(Integer starOrder);

    boolean isManualProgress();

    boolean isIterationsCollapsed();

    long getId();

    void setProgressTotal(String progressTotal);

    void setProgress(Float progress);

    void saveState(Bundle bundle);

    int getFlags();

    int getType();

    long getParentId();

    Integer getCounterDone();

    int getOriginalOrder();

    int getSubtaskCount();

    long getOriginalSectionId();

    void setRunning(boolean running);

    void setModeValue(int mask);

    boolean isModified();

    void setCounterDone(Integer counterDone);

    /**
     * History is a raw ArrayList, so element types are not checked here.
     */
    void setIterations(ArrayList iterations);

    String getDescription();

    void setIterationsCollapsed(boolean iterationsCollapsed);

    void setCategoryIds(long[] categoryIds);

    int getPriority();

    void setParentId(long parentId);

    void setCompleteAfterAction(boolean completeAfterAction);

    void setNotificationDelays(String notificationDelays);

    Integer getColor();

    int getOrder();

    int getMaxDuration();

    void setDescription(String description);

    Float getProgress();

    void setOrder(int order);

    void setName(String name);

    void setAnimated(boolean animated);

    void addCategoryId(long categoryId);

    void setDate(Integer date);

    void setComponents(int components);

    String getName();

    Float getProgressPercent();

    long[] getCategoryIds();

    ArrayList getIterations();

    void setProgressDone(String progressDone);

    void setBookmark(Integer bookmark);

    void removeIteration(ItemView iteration);

    Integer getDate();

    String getTimeZoneName();

    Integer getCounterTotal();

    void addComponent(int component);

    boolean isCompleted();

    void setSelected(boolean read);

    void setStyle(int style);

    void setMaxDurationMode(int maxDurationMode);

    void setProgressUnit(Integer progressUnit);

    void setIteratedByParent(boolean iteratedByParent);

    int getMaxDurationMode();

    void updateProgressRemaining(String value);

    void setTimeZone(int id, String name);

    void setColor(Integer color);

    void addIteration(ItemView iteration);

    void setBold(boolean bold);

    void setMuted(boolean muted);

    void setNotificationEnabled(boolean notificationEnabled);

    boolean isTask();

    void setImageIds(long[] imageIds);

    void setFlags(int flags);

    void setActionMode(int actionMode);

    void removeCategoryId(long categoryId);

    boolean updateProgressFromCounter();

    void setActionType(int actionType);

    int getTimeZoneId();

    void setManualProgress(boolean manualProgress);

    void setProgressCollapsed(boolean progressCollapsed);

    boolean isCompleteAfterAction();

    void updateProgressTotal(String value);

    Integer getBookmark();

    boolean isNotificationEnabled();

    boolean isProgressCollapsed();

    boolean isTimeSet();

    long getSectionId();

    Integer getProgressUnit();

    boolean isShown();

    void setRating(int mask);

    void setQuantity(String quantity);

    long[] getImageIds();

    void removeComponent(int component);

    void setSectionId(long sectionId);

    void updateProgressDone(String value);

    String getProgressDone();

    String getProgressRemaining();

    boolean hasComponent(int component);

    int getStyle();

    /**
     * A task in focus carries its place in the focus list in the star order column; tasks out of
     * focus have none.
     */
    default boolean isFocused() {
        return getStarOrder() != null;
    }

    /**
     * Taking a task out of focus clears its place; putting it in keeps a place it already has, or
     * puts it first.
     */
    default void setFocused(boolean focused) {
        if (!focused)
            setStarOrder(null);
        else if (getStarOrder() == null)
            setStarOrder(1);
    }

    /**
     * The task's place in the focus list, from 1; 0 when it is not in focus.
     */
    default int getFocusOrder() {
        Integer order = getStarOrder();
        return order != null ? order : 0;
    }

    /**
     * Moves a dated task to the day after its date, or to tomorrow when its date has passed, and
     * keeps its time. Returns false for a task without a date, which is left as it is.
     */
    default boolean postpone() {
        Integer date = getDate();
        if (date == null)
            return false;
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        if (date > dayCodeOf(calendar)) {
            calendar.clear();
            calendar.set(date / 10000, date / 100 % 100 - 1, date % 100, 12, 0, 0);
        }
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        setDate(dayCodeOf(calendar));
        return true;
    }

    /**
     * The yyyymmdd code of the calendar's day.
     */
    static int dayCodeOf(java.util.Calendar calendar) {
        return calendar.get(java.util.Calendar.YEAR) * 10000 + (calendar.get(java.util.Calendar.MONTH) + 1) * 100
                + calendar.get(java.util.Calendar.DAY_OF_MONTH);
    }
}
