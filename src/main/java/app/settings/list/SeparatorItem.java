/*
 * Disabled view-type-8 divider row, tinted with the theme's primary color.
 */
package app.settings.list;

public class SeparatorItem extends SettingsItem {
    public SeparatorItem() {
        super(8);
        this.enabled = false;
    }
}
