/*
 * Contract for editing a list's settings: sort and hide toggles, position, colour, name,
 * description, parent and filter flags, plus reads of those values, a modified check, a selected
 * check and clear. It extends Versioned.
 */
package app.data.model;

public interface ItemEditor2 extends Versioned {
    void setSortZA(boolean sortZA);

    void setSortByImportance(boolean sortByImportance);

    void setHideCompleted(boolean hideCompleted);

    void setSortByCompletion(boolean sortByCompletion);

    void setHideWithDate(boolean hideWithDate);

    void setSortByPriority(boolean sortByPriority);

    void setSortAZ(boolean sortAZ);

    void setHideNonPriority(boolean hideNonPriority);

    void setPosition(int position);

    void setColor(Integer color);

    void setName(String name);

    void setDescription(String description);

    void setParentId(long parentId);

    void setFilterFlags(int filterFlags);

    boolean isModified();

    boolean isSelected();

    void clear();

    long getId();

    String getName();

    long getParentId();

    Integer getColor();

    String getDescription();
}
