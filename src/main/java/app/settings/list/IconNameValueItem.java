/*
 * Model for a view-type-3 row, the value-info row without the info line, bound by
 * SettingsAdapter.bindIconNameValueView.
 */
package app.settings.list;

public class IconNameValueItem extends SettingsItem {
    public final int extraRes;
    public int iconRes = 0;
    public int indicatorRes;
    /**
     * A non-null name is shown instead of nameRes, and a non-null value instead of valueRes.
     */
    public String name = null;
    public final int nameRes;
    public int valueRes;
    public String value;

    public IconNameValueItem(int iconRes, int nameRes, int valueRes, int extraRes) {
        super(3);
        this.indicatorRes = 0;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.valueRes = valueRes;
        this.extraRes = extraRes;
    }

    IconNameValueItem(int iconRes, int nameRes, String value, int valueRes, int extraRes) {
        super(3);
        this.indicatorRes = 0;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.value = value;
        this.valueRes = valueRes;
        this.extraRes = extraRes;
    }
}
