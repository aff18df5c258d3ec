package app.data.model;

/**
 * Labeled view item with kind, style, size and order, an optional minimum and maximum, and counts.
 */
public interface ItemView extends Labeled {
    void setKind(int kind);

    void setText(String text);

    void setStyle(int style);

    void setSize(int size);

    int getStyle();

    String getText();

    int getKind();

    void setOrder(int order);

    void setEnabled(boolean enabled);

    int getSize();

    int getOrder();

    boolean isEnabled();

    int getRepeatCount();

    int getCount();

    boolean isModified();

    long getId();

    void setRepeatCount(int repeatCount);

    void setCount(int count);

    void setChecked(boolean checked);

    void setMinimum(Integer minimum);

    boolean isChecked();

    boolean isLocked();

    void setMaximum(Integer maximum);

    Integer getMinimum();

    Integer getMaximum();
}
