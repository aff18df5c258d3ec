/*
 * Model for a view-type-6 switch row bound by SettingsAdapter.bindSwitchView, which sets the
 * switch from checked and reports user toggles through Callback.onSwitchChanged.
 */
package app.settings.list;

public class SwitchItem extends SettingsItem {
    /**
     * When null, the adapter passes a null background to ViewUtils.applyBackground instead of
     * setting a color.
     */
    public Integer backgroundColor;
    public boolean checked;
    public final int extraRes;
    public final int iconRes;
    /**
     * Shown beside the info text only when info or infoRes makes that text visible.
     */
    public final int indicatorRes;
    public final int infoRes;
    public final int nameRes;
    public String info = null;
    public boolean proVisible = false;

    public SwitchItem(int iconRes, int nameRes, int infoRes, int extraRes) {
        super(6);
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.infoRes = infoRes;
        this.indicatorRes = 0;
        this.extraRes = extraRes;
    }

    public SwitchItem(int iconRes, int nameRes, int infoRes, String info, int indicatorRes, int extraRes) {
        super(6);
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.infoRes = infoRes;
        this.info = info;
        this.indicatorRes = indicatorRes;
        this.extraRes = extraRes;
    }
}
