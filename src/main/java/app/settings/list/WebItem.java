/*
 * Abstract row base; its constructor passes view type 0 to SettingsItem.
 */
package app.settings.list;

public abstract class WebItem extends SettingsItem {
    protected WebItem() {
        super(0);
    }
}
