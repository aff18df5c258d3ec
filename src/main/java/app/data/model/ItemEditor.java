package app.data.model;

import android.os.Bundle;

import java.util.Date;

/**
 * Editor with a level, date, name and description; state can be saved to and restored from a
 * Bundle.
 */
public interface ItemEditor extends Versioned {
    void setLevel(int level);

    void commit();

    void setDate(Date date);

    int getLevel();

    void saveState(Bundle bundle);

    boolean isModified();

    String getDescription();

    void revert();

    void setDescription(String description);

    String getName();

    void setName(String name);

    Date getDate();

    void restoreState(Bundle bundle);
}
