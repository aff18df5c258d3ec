package app.data.model;

/**
 * Editor contract for per-item toggles, priority and labels, with versioning inherited.
 */
public interface ItemEditor2 extends Versioned {
    void setVisible(boolean visible);

    void setActive(boolean active);

    void setLocked(boolean locked);

    void setSelected(boolean selected);

    void setDone(boolean done);

    void setSilent(boolean silent);

    void setHidden(boolean hidden);

    void setPinned(boolean pinned);

    void setWeight(int weight);

    void setPriorityValue(Integer priority);

    void setSummary(String summary);

    void setLabel(String label);

    void setId(long id);

    void setLevel(int level);

    boolean isEnabled();

    boolean isSelected();

    void clear();

    long getId();

    String getLabelText();

    long getWeight();

    Integer getPriority();

    String getColor();
}
