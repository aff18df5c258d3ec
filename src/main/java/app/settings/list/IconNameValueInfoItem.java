/*
 * Model for a view-type-4 row bound by SettingsAdapter.bindIconNameValueInfoView, which prefers
 * name over nameRes and value over valueRes, and hides the indicator when indicatorRes is 0.
 */
package app.settings.list;

public class IconNameValueInfoItem extends SettingsItem {
    public final int extraRes;
    public int iconRes = 0;
    public int indicatorRes;
    /**
     * Unlike name and value, info has no resource fallback; null hides the info line.
     */
    public String info = null;
    public String name = null;
    public final int nameRes;
    public int valueRes;
    public String value;

    public IconNameValueInfoItem(int iconRes, int nameRes, int valueRes, int extraRes) {
        super(4);
        this.indicatorRes = 0;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.valueRes = valueRes;
        this.extraRes = extraRes;
    }

    IconNameValueInfoItem(int iconRes, int nameRes, String value, int valueRes, int extraRes) {
        super(4);
        this.indicatorRes = 0;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.value = value;
        this.valueRes = valueRes;
        this.extraRes = extraRes;
    }
}
