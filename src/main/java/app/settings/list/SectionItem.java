/*
 * Disabled view-type-0 header row; a titleRes of 0 shows an empty title.
 */
package app.settings.list;

public class SectionItem extends SettingsItem {
    public final int titleRes;

    public SectionItem(int titleRes) {
        super(0);
        this.enabled = false;
        this.titleRes = titleRes;
    }
}
