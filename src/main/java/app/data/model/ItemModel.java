package app.data.model;

/**
 * Editable item model with flag setters, a parent link, a reference id and position; revert drops
 * unsaved changes.
 */
public interface ItemModel extends Versioned {
    void setReferenceId(long referenceId);

    long getReferenceId();

    void setMarked(boolean marked);

    boolean isMarked();

    boolean isModified();

    long getId();

    String getDescription();

    void revert();

    void setDescription(String description);

    String getName();

    Integer getColor();

    void setName(String name);

    void setParentId(long parentId);

    void setVisible(boolean enabled);

    void setLocked(boolean enabled);

    void setPinned(boolean enabled);

    void setHidden(boolean enabled);

    void setActive(boolean enabled);

    void setColor(Integer color);

    long getParentId();

    void setPosition(int position);

    void setDone(boolean enabled);

    void setSilent(boolean enabled);

    void setFlags(int flags);

    void setSound(boolean enabled);

    int getPosition();
}
