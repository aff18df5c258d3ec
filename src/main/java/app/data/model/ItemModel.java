package app.data.model;

/**
 * Editable item model with flag setters, a parent link, a reference id and position; revert drops
 * unsaved changes.
 */
public interface ItemModel extends Versioned {
    void setSectionId(long referenceId);

    long getSectionId();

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

    void setSortByPriority(boolean enabled);

    void setSortByNameDescending(boolean enabled);

    void setSortByNameAscending(boolean enabled);

    void setHideCompleted(boolean enabled);

    void setSortByImportance(boolean enabled);

    void setColor(Integer color);

    long getParentId();

    void setOrder(int position);

    void setSortByCompletion(boolean enabled);

    void setHideNonPriority(boolean enabled);

    void setFilter(int flags);

    void setHideWithDate(boolean enabled);

    int getOrder();
}
