package app.data.model;

/**
 * Editor contract for per-item toggles, priority and labels, with versioning inherited.
 */
public interface ItemEditor2 extends Versioned {
    void setSortZA(boolean visible);

    void setSortByImportance(boolean active);

    void setHideCompleted(boolean locked);

    void setSortByCompletion(boolean selected);

    void setHideWithDate(boolean done);

    void setSortByPriority(boolean silent);

    void setSortAZ(boolean hidden);

    void setHideNonPriority(boolean pinned);

    void setPosition(int weight);

    void setColor(Integer priority);

    void setName(String summary);

    void setDescription(String label);

    void setParentId(long id);

    void setFilterFlags(int level);

    boolean isModified();

    boolean isSelected();

    void clear();

    long getId();

    String getName();

    long getParentId();

    Integer getColor();

    String getDescription();
}
