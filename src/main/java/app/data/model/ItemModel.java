/*
 * Contract for a copyable item whose name, description, color, parent id, order, section id and
 * mark can be read or set. It has one boolean setter per sort or hide option and setFilter for a
 * whole filter value, with isModified and revert declared alongside them.
 */
package app.data.model;

public interface ItemModel extends Versioned {
    void setSectionId(long sectionId);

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

    void setSortByPriority(boolean sortByPriority);

    void setSortByNameDescending(boolean sortByNameDescending);

    void setSortByNameAscending(boolean sortByNameAscending);

    void setHideCompleted(boolean hideCompleted);

    void setSortByImportance(boolean sortByImportance);

    void setColor(Integer color);

    long getParentId();

    void setOrder(int order);

    void setSortByCompletion(boolean sortByCompletion);

    void setHideNonPriority(boolean hideNonPriority);

    void setFilter(int filter);

    void setHideWithDate(boolean hideWithDate);

    int getOrder();
}
