/*
 * View-type-1 row, disabled so only its text view's click listener reacts.
 */
package app.settings.list;

public class LimitedVersionItem extends SettingsItem {
    public LimitedVersionItem() {
        super(1);
        this.enabled = false;
    }
}
