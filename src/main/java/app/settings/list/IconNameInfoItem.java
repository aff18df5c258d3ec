/*
 * Model for a view-type-2 settings row with icon, name, info and value, drawn by
 * SettingsAdapter.bindIconNameInfoView. The short constructors fill the unused arguments with 0 or
 * null and delegate to the full constructor, which also sets the inherited padding units.
 */
package app.settings.list;

public class IconNameInfoItem extends SettingsItem {
    /**
     * When true the adapter shows the indicator image; otherwise the image is set to GONE.
     */
    public boolean indicatorVisible;
    public int infoRes;
    /**
     * The adapter shows the value line only when this is non-null, and no constructor sets it.
     */
    public String value;
    public int valueRes;
    public final int flags;
    public int iconRes;
    /**
     * A non-null info string takes precedence over infoRes in the adapter.
     */
    public String info;
    /**
     * Read only when nameRes is 0.
     */
    public final String name;
    public final int nameRes;

    public IconNameInfoItem(int iconRes, int nameRes, int infoRes, int flags) {
        this(iconRes, nameRes, null, infoRes, null, 0, 0, 0, flags);
    }

    public IconNameInfoItem(int iconRes, int nameRes, int infoRes, int valueRes, int flags) {
        this(iconRes, nameRes, null, infoRes, null, valueRes, 0, 0, flags);
    }

    public IconNameInfoItem(int iconRes, int nameRes, String info, int flags) {
        this(iconRes, nameRes, null, 0, info, 0, 0, 0, flags);
    }

    public IconNameInfoItem(int iconRes, String name, int infoRes, int flags) {
        this(iconRes, 0, name, infoRes, null, 0, 0, 0, flags);
    }

    public IconNameInfoItem(int iconRes, int nameRes, String name, int infoRes, String info, int valueRes, int paddingTopUnits, int paddingBottomUnits, int flags) {
        super(2);
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.name = name;
        this.info = info;
        this.infoRes = infoRes;
        this.valueRes = valueRes;
        this.paddingTopUnits = paddingTopUnits;
        this.paddingBottomUnits = paddingBottomUnits;
        this.flags = flags;
    }
}
