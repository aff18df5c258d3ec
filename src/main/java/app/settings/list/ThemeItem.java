/*
 * View-type-5 row whose themeKey is looked up in Colors.getTheme to show that theme's thumbnail;
 * indicatorRes 0 hides the indicator.
 */
package app.settings.list;

public class ThemeItem extends SettingsItem {
    public final int iconRes;
    public int indicatorRes;
    public final int nameRes;
    public final int previewRes;
    public int themeKey;

    public ThemeItem(int iconRes, int nameRes, int themeKey, int previewRes) {
        super(5);
        this.indicatorRes = 0;
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.themeKey = themeKey;
        this.previewRes = previewRes;
    }
}
