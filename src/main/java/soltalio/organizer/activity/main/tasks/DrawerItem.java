package soltalio.organizer.activity.main.tasks;

import app.list.entry.Entry;

/**
 * A row of the tasks drawer. The short form (type 3) is a view filter with its icon and title;
 * the long form (type 4) is a feature row that may carry a second icon and an action icon. The
 * code is the view mode (0 to 7) or a screen to open (101 achievements, 102 awards, 103 settings).
 */
public class DrawerItem extends Entry {

    public final int icon;
    public final int secondaryIcon;
    public final int title;
    public final int actionIcon;
    public final int actionAlpha;
    public final int code;
    public final boolean primary;

    public boolean pinned;
    public String label;
    public String secondaryLabel;
    public int count;
    public int background;

    DrawerItem(int icon, int title, int code) {
        this(icon, title, code, false);
    }

    DrawerItem(int icon, int title, int code, boolean primary) {
        super(3);
        this.icon = icon;
        this.secondaryIcon = 0;
        this.title = title;
        this.actionIcon = 0;
        this.actionAlpha = 0xff;
        this.code = code;
        this.primary = primary;
    }

    DrawerItem(int icon, int secondaryIcon, int title, int actionIcon, int actionAlpha, int code, boolean primary) {
        super(4);
        this.icon = icon;
        this.secondaryIcon = secondaryIcon;
        this.title = title;
        this.actionIcon = actionIcon;
        // 0 leaves the action icon opaque.
        this.actionAlpha = actionAlpha != 0 ? actionAlpha : 0xff;
        this.code = code;
        this.primary = primary;
    }
}
