package app.data.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

/**
 * Broad state contract for an item view; saveState and restoreState move it through an Android
 * Bundle, so both must write and read the same keys.
 */
public interface ItemState extends Versioned {
    String getTitle();

    void setVisible2(boolean visible);

    /**
     * isFlagged and hasOption take bit masks, so a caller may pass several bits at once.
     */
    boolean isFlagged(int flag);

    void setEnabled(boolean enabled);

    void setCount(Integer count);

    void setLocked2(boolean locked);

    Date getDateValue();

    void setSize(int size);

    int getOrder();

    int getStep();

    void reset();

    void clearAll();

    Integer getIndex();

    void setAutoSync(boolean autoSync);

    int getGroup();

    boolean isTwoLine();

    String getAddress();

    void setTrack(int track);

    String getDescription();

    void setSynced(boolean synced);

    Integer getVersionValue();

    void setWidth(int width);

    boolean isDeleted();

    boolean isEditable();

    int getRepeat();

    void setRank(Integer rank);

    void saveState(Bundle bundle);

    void setLimitValue(int limit);

    void setRetries(int retries);

    void setDescriptionText(String description);

    boolean isMuted();

    void setMax(Integer max);

    boolean isHiddenFlag();

    boolean isSyncedFlag();

    long getTotal();

    void setAddress(String address);

    void setRatioValue(Float ratio);

    void restoreState(Bundle bundle);

    int getColor();

    int getTimeout();

    long getElapsed();

    Integer getLimit();

    int getSize();

    int getRetries();

    long getLastModified();

    void setFavorite(boolean favorite);

    void setModeValue(int mode);

    boolean isValid();

    void setScore(Integer score);

    /**
     * History is a raw ArrayList, so element types are not checked here.
     */
    void setHistory(ArrayList history);

    String getAlias();

    void setStarred(boolean starred);

    void setOffsets(long[] offsets);

    int getAngle();

    void setTotal(long total);

    void setCollapsed(boolean collapsed);

    void setNote(String note);

    Integer getPriority();

    int getWidth();

    int getMode();

    void setSummaryText(String summary);

    Float getRatioValue();

    void setFlags(int flags);

    void setHint(String hint);

    void setAnimated(boolean animated);

    void setDeadline(long deadline);

    void setMin(Integer min);

    void setGroup(int group);

    String getSummary();

    Float getScale();

    long[] getSamples();

    ArrayList getHistory();

    void setAlias(String alias);

    void setOffset(Integer offset);

    void setCallback(ItemView itemView);

    Integer getMinValue();

    String getNote();

    Integer getScore();

    void setCount(int count);

    boolean isRead();

    void setRead(boolean read);

    void setRepeat(int repeat);

    void setStep(int step);

    void setLimitValue(Integer limit);

    void setPinned2(boolean pinned);

    int getOffset();

    void setSubject(String subject);

    void setStatus(int status, String message);

    void setTimeout(Integer timeout);

    void setListener(ItemView listener);

    void setBold(boolean bold);

    void setMuted(boolean muted);

    void setAllowed(boolean allowed);

    boolean isCollapsed();

    void setSamples(long[] samples);

    void setPadding(int padding);

    void setAngle(int angle);

    void setElapsed(long elapsed);

    boolean isAllowed();

    void setCountValue(int count);

    int getTrack();

    void setDirty(boolean dirty);

    void setExpanded(boolean expanded);

    boolean isLoaded();

    void setIcon(String icon);

    Integer getRank();

    boolean isStarred();

    boolean isFavorite();

    boolean isAutoSync();

    long getLastSync();

    Integer getCountValue();

    boolean isShown();

    void setTimeoutValue(int timeout);

    void setSubtitle(String subtitle);

    long[] getOffsets();

    void setMargin(int margin);

    void setLastSync(long lastSync);

    void setTitle(String title);

    String getHint();

    String getIcon();

    boolean hasOption(int option);
}
