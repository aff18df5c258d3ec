/*
 * Base row model: viewType selects the adapter's bind method and enabled feeds isEnabled.
 */
package app.settings.list;

public abstract class SettingsItem {
    public boolean enabled = true;
    public int widthUnits = 0;
    public int paddingTopUnits = 0;
    public int paddingBottomUnits = 0;
    public final int viewType;

    public SettingsItem(int viewType) {
        this.viewType = viewType;
    }
}
