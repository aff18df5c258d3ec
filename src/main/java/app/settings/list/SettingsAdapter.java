/*
 * Adapts a list of SettingsItem rows for a ListView, with one layout per row kind. getItemViewType
 * returns each item's viewType, and getView routes it to a bind method. That method inflates its
 * layout on first use, keeps a holder of child views in the view's tag and refreshes every child
 * on reuse. Switch, web and limited-version rows report user actions to the Callback given through
 * setCallback. Vertical padding is counted in units of 4 dp and indents in units of 8 dp, both
 * scaled by the screen density read at construction.
 */
package app.settings.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import java.util.ArrayList;

import theme.Colors;
import theme.ThemeColors;
import app.util2.ContextUtils;
import app.util2.ViewUtils;

public class SettingsAdapter extends ArrayAdapter {
    /**
     * Built lazily by getBackgroundDrawable and then passed, as the same instance, to every
     * limited-version row.
     */
    StateListDrawable backgroundDrawable;
    /**
     * May be null; both listeners below check it and then report nothing.
     */
    Callback listener;
    /**
     * Theme source from Organizer.getColors; supplies the section text color, separator color,
     * pressed-state colors and theme thumbnails.
     */
    final Colors themeManager;
    /**
     * Screen density, fixed at construction; an indent of widthUnits becomes widthUnits * 8 *
     * density pixels, e.g. 2 units at density 2.0 give 32 px.
     */
    final float density;
    /**
     * One padding unit in pixels, 4 dp truncated to int: at density 2.625 this is 10 (from 10.5),
     * so paddingTopUnits 3 gives 30 px.
     */
    final int paddingUnit;
    final LayoutInflater inflater;
    /**
     * Layout inflated for view-type-3 rows; it must contain the slcinv ids that
     * IconNameValueHolder looks up.
     */
    int iconNameValueLayout = R.layout.settings_list_cell_icon_name_value;
    /**
     * Shared by every switch and web row; the switch's tag tells which row it belongs to. The bind
     * methods set the tag to null while they set the switch state, so those programmatic changes
     * pass neither instanceof test and are not reported.
     */
    final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override // android.widget.CompoundButton.OnCheckedChangeListener
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getTag() instanceof SwitchHolder) {
                SwitchHolder holder = (SwitchHolder) buttonView.getTag();
                if (holder != null && SettingsAdapter.this.listener != null) {
                    SettingsAdapter.this.listener.onSwitchChanged(holder.item, holder.position, isChecked);
                    return;
                }
                return;
            }
            if (buttonView.getTag() instanceof WebHolder) {
                WebHolder webHolder = (WebHolder) buttonView.getTag();
                if (webHolder != null && SettingsAdapter.this.listener != null) {
                    // Web rows report only position and new state; the item argument is always
                    // null here.
                    SettingsAdapter.this.listener.onWebChanged(null, webHolder.position, isChecked);
                }
            }
        }
    };
    /**
     * Attached to each limited-version text view; that view's tag, refreshed on every bind,
     * supplies the current item. The cast requires the tag to be a LimitedVersionHolder or null.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            LimitedVersionHolder holder = (LimitedVersionHolder) v.getTag();
            if (holder != null && SettingsAdapter.this.listener != null) {
                SettingsAdapter.this.listener.onLimitedVersionClicked(holder.item);
            }
        }
    };

    /**
     * Caches the section title view so reuse skips findViewById.
     */
    public static class SectionHolder {
        final TextView titleView;

        SectionHolder(View layout) {
            this.titleView = (TextView) layout.findViewById(R.id.sle_name_text_view);
        }
    }

    /**
     * Child views of a type-2 row; the layout root must be a LinearLayout for the cast to succeed.
     */
    public static class IconNameInfoHolder {
        final LinearLayout root;
        final TextView infoView;
        final ImageView iconView;
        final ImageView indicatorView;
        final TextView nameView;
        final TextView valueView;

        public IconNameInfoHolder(View layout) {
            this.root = (LinearLayout) layout;
            this.iconView = (ImageView) layout.findViewById(R.id.slcini_icon_image_view);
            this.nameView = (TextView) layout.findViewById(R.id.slcini_name_text_view);
            this.indicatorView = (ImageView) layout.findViewById(R.id.slcini_pro_image_view);
            this.infoView = (TextView) layout.findViewById(R.id.slcini_info_text_view);
            this.valueView = (TextView) layout.findViewById(R.id.slcini_value_text_view);
        }
    }

    /**
     * Inner class so its constructor can register the adapter's clickListener once per inflated
     * view; item is replaced on every bind.
     */
    public class LimitedVersionHolder {
        LimitedVersionItem item;
        final TextView textView;

        public LimitedVersionHolder(View layout) {
            this.textView = (TextView) layout.findViewById(R.id.slcle_text_view);
            this.textView.setOnClickListener(SettingsAdapter.this.clickListener);
        }
    }

    /**
     * Child views of a type-3 row; space is the indent spacer sized from widthUnits.
     */
    public static class IconNameValueHolder {
        final LinearLayout root;
        final Space space;
        final ImageView iconView;
        final TextView nameView;
        final ImageView indicatorView;
        final TextView valueView;

        public IconNameValueHolder(View layout) {
            this.root = (LinearLayout) layout;
            this.space = (Space) layout.findViewById(R.id.slcinv_space);
            this.iconView = (ImageView) layout.findViewById(R.id.slcinv_icon_image_view);
            this.nameView = (TextView) layout.findViewById(R.id.slcinv_name_text_view);
            this.valueView = (TextView) layout.findViewById(R.id.slcinv_value_text_view);
            this.indicatorView = (ImageView) layout.findViewById(R.id.slcinv_indicator_image_view);
        }
    }

    /**
     * Uses the same slcinv ids as IconNameValueHolder plus an info text view, so the type-4 layout
     * must define all of them.
     */
    public static class IconNameValueInfoHolder {
        final LinearLayout root;
        final Space space;
        final ImageView iconView;
        final TextView infoView;
        final TextView nameView;
        final ImageView indicatorView;
        final TextView valueView;

        public IconNameValueInfoHolder(View layout) {
            this.root = (LinearLayout) layout;
            this.space = (Space) layout.findViewById(R.id.slcinv_space);
            this.iconView = (ImageView) layout.findViewById(R.id.slcinv_icon_image_view);
            this.nameView = (TextView) layout.findViewById(R.id.slcinv_name_text_view);
            this.valueView = (TextView) layout.findViewById(R.id.slcinv_value_text_view);
            this.indicatorView = (ImageView) layout.findViewById(R.id.slcinv_indicator_image_view);
            this.infoView = (TextView) layout.findViewById(R.id.slcinv_info_text_view);
        }
    }

    /**
     * Type-5 row views; reuses the slcinv ids for spacer, icon, name and indicator and adds the
     * theme thumbnail.
     */
    public static class ThemeHolder {
        final LinearLayout root;
        final Space space;
        final ImageView iconView;
        final TextView nameView;
        final ImageView indicatorView;
        final ImageView themeImageView;

        public ThemeHolder(View layout) {
            this.root = (LinearLayout) layout;
            this.space = (Space) layout.findViewById(R.id.slcinv_space);
            this.iconView = (ImageView) layout.findViewById(R.id.slcinv_icon_image_view);
            this.nameView = (TextView) layout.findViewById(R.id.slcinv_name_text_view);
            this.themeImageView = (ImageView) layout.findViewById(R.id.slcint_theme_image_view);
            this.indicatorView = (ImageView) layout.findViewById(R.id.slcinv_indicator_image_view);
        }
    }

    /**
     * Inner class that wires its switch to checkedChangeListener once; item and position are
     * overwritten on each bind, so a toggle reports the row the view currently shows.
     */
    public class SwitchHolder {
        SwitchItem item;
        int position;
        final LinearLayout root;
        final Space space;
        final ImageView iconView;
        final TextView infoView;
        final ImageView infoIconView;
        final TextView nameView;
        final ImageView proView;
        final Switch switchView;

        public SwitchHolder(View layout) {
            this.root = (LinearLayout) layout;
            this.space = (Space) layout.findViewById(R.id.slcs_space);
            this.iconView = (ImageView) layout.findViewById(R.id.slcs_icon_image_view);
            this.nameView = (TextView) layout.findViewById(R.id.slcs_name_text_view);
            this.proView = (ImageView) layout.findViewById(R.id.slcs_pro_image_view);
            this.infoView = (TextView) layout.findViewById(R.id.slcs_info_text_view);
            this.infoIconView = (ImageView) layout.findViewById(R.id.slcs_info_icon_image_view);
            this.switchView = (Switch) layout.findViewById(R.id.slcs_switch);
            this.switchView.setOnCheckedChangeListener(SettingsAdapter.this.checkedChangeListener);
        }
    }

    /**
     * Like SwitchHolder but keeps only the position, since web toggles are reported without an
     * item.
     */
    public class WebHolder {
        int position;
        final Space space;
        final ImageView iconView;
        final TextView infoView;
        final TextView nameView;
        final Switch switchView;
        final TextView syncView;
        final TextView emailView;

        public WebHolder(View layout) {
            this.space = (Space) layout.findViewById(R.id.slcw_space);
            this.iconView = (ImageView) layout.findViewById(R.id.slcw_icon_image_view);
            this.nameView = (TextView) layout.findViewById(R.id.slcw_name_text_view);
            this.infoView = (TextView) layout.findViewById(R.id.slcw_info_text_view);
            this.switchView = (Switch) layout.findViewById(R.id.slcw_switch);
            this.switchView.setOnCheckedChangeListener(SettingsAdapter.this.checkedChangeListener);
            this.emailView = (TextView) layout.findViewById(R.id.slcw_email_text_view);
            this.syncView = (TextView) layout.findViewById(R.id.slcw_sync_text_view);
        }
    }

    /**
     * Layout resource 0 is handed to ArrayAdapter because getView builds every row itself; density
     * and paddingUnit are computed once here and reused for every row.
     */
    public SettingsAdapter(Context context, ArrayList arrayList) {
        super(context, 0, arrayList);
        this.themeManager = Organizer.getColors(context);
        this.inflater = LayoutInflater.from(context);
        this.density = ContextUtils.getDensity(context);
        this.paddingUnit = (int) (this.density * 4.0f);
    }

    /**
     * Replaces any previous callback; passing null stops all reporting.
     */
    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    /**
     * Returns the item's own viewType, so ListView only hands a bind method a recycled view built
     * by that same method; the value must lie in 0 to getViewTypeCount() - 1.
     */
    @Override // android.widget.Adapter
    public int getItemViewType(int position) {
        SettingsItem item = (SettingsItem) getItem(position);
        return item.viewType;
    }

    /**
     * Covers view types 0 through 9 handled in getView; adding a type requires raising this count.
     */
    @Override // android.widget.Adapter
    public int getViewTypeCount() {
        return 10;
    }

    /**
     * Rows with enabled false, such as section, separator and limited-version items as
     * constructed, are not selectable or clickable as list items.
     */
    @Override // android.widget.BaseAdapter, android.widget.ListAdapter
    public boolean isEnabled(int position) {
        SettingsItem item = (SettingsItem) getItem(position);
        return item.enabled;
    }

    /**
     * Each item class's viewType must match the case whose bind method casts to that class, or the
     * cast throws ClassCastException; an unknown type returns null.
     */
    @Override // android.widget.Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsItem item = (SettingsItem) getItem(position);
        switch (item.viewType) {
            case 0:
                return bindSectionView(position, convertView, parent);
            case 1:
                return bindLimitedVersionView(position, convertView, parent);
            case 2:
                return bindIconNameInfoView(position, convertView, parent);
            case 3:
                return bindIconNameValueView(position, convertView, parent);
            case 4:
                return bindIconNameValueInfoView(position, convertView, parent);
            case 5:
                return bindThemeView(position, convertView, parent);
            case 6:
                return bindSwitchView(position, convertView, parent);
            case 7:
                return bindWebView(position, convertView, parent);
            case 8:
                return bindSeparatorView(position, convertView, parent);
            case 9:
                return bindSpaceView(position, convertView, parent);
            default:
                return null;
        }
    }

    /**
     * The text color is reread from the current theme on every bind, not only on inflation.
     */
    View bindSectionView(int position, View convertView, ViewGroup parent) {
        SectionHolder holder;
        SectionItem item = (SectionItem) getItem(position);
        // The holder is created and tagged only on inflation; a recycled view already carries it,
        // because ListView recycles views only within the same view type.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_section, parent, false);
            holder = new SectionHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SectionHolder) convertView.getTag();
        }
        holder.titleView.setTextColor(this.themeManager.getTheme().sectionTextColor);
        // A titleRes of 0 clears the text so a reused view does not keep an earlier title.
        if (item.titleRes != 0) {
            holder.titleView.setText(item.titleRes);
        } else {
            holder.titleView.setText((CharSequence) null);
        }
        return convertView;
    }

    /**
     * Binds a type-6 row, resetting every child so a recycled view shows nothing from its previous
     * row.
     */
    View bindSwitchView(int position, View convertView, ViewGroup parent) {
        SwitchHolder holder;
        SwitchItem item = (SwitchItem) getItem(position);
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_cell_switched, parent, false);
            holder = new SwitchHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SwitchHolder) convertView.getTag();
        }
        // The holder keeps the item and position so checkedChangeListener can report them when the
        // user toggles this switch.
        holder.item = item;
        holder.position = position;
        // Keeps the layout's own left and right padding and sets top and bottom to units times
        // paddingUnit, e.g. 2 units at 10 px give 20 px.
        holder.root.setPadding(holder.root.getPaddingLeft(), item.paddingTopUnits * this.paddingUnit, holder.root.getPaddingRight(), item.paddingBottomUnits * this.paddingUnit);
        Integer backgroundColor = item.backgroundColor;
        // Without a color, the view is given a null background through ViewUtils.applyBackground
        // instead.
        if (backgroundColor != null) {
            convertView.setBackgroundColor(backgroundColor);
        } else {
            ViewUtils.applyBackground(convertView, null);
        }
        // Visibility 8 is GONE and 0 is VISIBLE; with widthUnits 1 at density 3.0 the spacer is at
        // least 24 px wide.
        if (item.widthUnits == 0) {
            holder.space.setVisibility(8);
        } else {
            holder.space.setVisibility(0);
            holder.space.setMinimumWidth((int) (item.widthUnits * 8 * this.density));
        }
        // An iconRes of 0 sets the icon view to GONE, so it takes no space in the row.
        if (item.iconRes != 0) {
            holder.iconView.setVisibility(0);
            holder.iconView.setImageResource(item.iconRes);
        } else {
            holder.iconView.setVisibility(8);
        }
        if (item.nameRes != 0) {
            holder.nameView.setText(item.nameRes);
        } else {
            holder.nameView.setText((CharSequence) null);
        }
        holder.nameView.setEnabled(item.enabled);
        // Disabled rows are dimmed to 40% opacity.
        holder.nameView.setAlpha(item.enabled ? 1.0f : 0.4f);
        holder.proView.setVisibility(item.proVisible ? 0 : 8);
        // A non-null info string wins over infoRes; with neither, the info line is hidden.
        if (item.info != null) {
            holder.infoView.setVisibility(0);
            holder.infoView.setText(item.info);
        } else if (item.infoRes != 0) {
            holder.infoView.setVisibility(0);
            holder.infoView.setText(item.infoRes);
        } else {
            holder.infoView.setVisibility(8);
        }
        // Must run after the info branch above, since the icon appears only beside visible info
        // text.
        if (holder.infoView.getVisibility() == 0 && item.indicatorRes != 0) {
            holder.infoIconView.setImageResource(item.indicatorRes);
            holder.infoIconView.setVisibility(0);
        } else {
            holder.infoIconView.setImageDrawable(null);
            holder.infoIconView.setVisibility(8);
        }
        // The tag is cleared while the state is set so the listener ignores this change
        holder.switchView.setTag(null);
        holder.switchView.setEnabled(item.enabled);
        holder.switchView.setChecked(item.checked);
        // The tag goes back only after setChecked, so later user toggles reach the listener with
        // this holder.
        holder.switchView.setTag(holder);
        holder.switchView.setAlpha(item.enabled ? 1.0f : 0.4f);
        return convertView;
    }

    /**
     * The item goes into the holder and the holder into the text view's tag, which clickListener
     * reads.
     */
    View bindLimitedVersionView(int position, View convertView, ViewGroup parent) {
        LimitedVersionHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_cell_limited_version, parent, false);
            holder = new LimitedVersionHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (LimitedVersionHolder) convertView.getTag();
        }
        holder.item = (LimitedVersionItem) getItem(position);
        holder.textView.setTag(holder);
        // Every limited-version row receives the one cached pressed-state drawable.
        ViewUtils.applyBackground(holder.textView, getBackgroundDrawable());
        return convertView;
    }

    /**
     * Binds a type-7 row; the stored position is what checkedChangeListener reports when the
     * switch is toggled.
     */
    View bindWebView(int position, View convertView, ViewGroup parent) {
        WebHolder holder;
        WebItem item = (WebItem) getItem(position);
        if (convertView == null) {
            View inflated = this.inflater.inflate(R.layout.settings_list_cell_web, parent, false);
            holder = new WebHolder(inflated);
            inflated.setTag(holder);
            convertView = inflated;
        } else {
            holder = (WebHolder) convertView.getTag();
        }
        holder.position = position;
        // A web row carries only the common row fields: indent and enabled state.
        if (item.widthUnits == 0) {
            holder.space.setVisibility(8);
        } else {
            holder.space.setVisibility(0);
            holder.space.setMinimumWidth((int) (item.widthUnits * 8 * this.density));
        }
        holder.nameView.setEnabled(item.enabled);
        // The tag is cleared while the state is set so the listener ignores this change
        holder.switchView.setTag(null);
        holder.switchView.setEnabled(item.enabled);
        // Restored after setEnabled so only later user toggles are reported.
        holder.switchView.setTag(holder);
        return convertView;
    }

    /**
     * The theme color is applied only when the view is first inflated; recycled separators keep
     * the color they were created with.
     */
    View bindSeparatorView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_separator, parent, false);
            convertView.setBackgroundColor(this.themeManager.getTheme().primaryColor);
        }
        return convertView;
    }

    /**
     * Nothing in a space row depends on the item, so a recycled view is returned as is.
     */
    View bindSpaceView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_space, parent, false);
        }
        return convertView;
    }

    /**
     * Binds a type-2 row; unlike the other icon rows, it dims disabled parts to 50% and prefers
     * nameRes over the name string.
     */
    View bindIconNameInfoView(int position, View convertView, ViewGroup parent) {
        IconNameInfoHolder holder;
        IconNameInfoItem item = (IconNameInfoItem) getItem(position);
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_cell_icon_name_info_indicator, parent, false);
            holder = new IconNameInfoHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconNameInfoHolder) convertView.getTag();
        }
        // Same padding rule as the switch row: top and bottom are units times paddingUnit.
        holder.root.setPadding(holder.root.getPaddingLeft(), item.paddingTopUnits * this.paddingUnit, holder.root.getPaddingRight(), this.paddingUnit * item.paddingBottomUnits);
        if (item.iconRes != 0) {
            holder.iconView.setVisibility(0);
            holder.iconView.setImageResource(item.iconRes);
        } else {
            holder.iconView.setVisibility(8);
        }
        holder.iconView.setAlpha(item.enabled ? 1.0f : 0.5f);
        if (item.nameRes != 0) {
            holder.nameView.setText(item.nameRes);
        } else {
            // With nameRes 0 the name string is shown, and a null name leaves the view empty.
            holder.nameView.setText(item.name);
        }
        holder.nameView.setAlpha(item.enabled ? 1.0f : 0.5f);
        holder.indicatorView.setVisibility(item.indicatorVisible ? 0 : 8);
        // The indicator is dimmed with the row, while its visibility depends only on
        // indicatorVisible.
        holder.indicatorView.setAlpha(item.enabled ? 1.0f : 0.5f);
        if (item.info != null) {
            holder.infoView.setVisibility(0);
            holder.infoView.setText(item.info);
        } else if (item.infoRes != 0) {
            holder.infoView.setVisibility(0);
            holder.infoView.setText(item.infoRes);
        } else {
            holder.infoView.setVisibility(8);
        }
        holder.infoView.setAlpha(item.enabled ? 1.0f : 0.5f);
        // The value line appears only for a non-null value string.
        if (item.value != null) {
            holder.valueView.setVisibility(0);
            holder.valueView.setText(item.value);
        } else {
            holder.valueView.setVisibility(8);
        }
        holder.valueView.setAlpha(item.enabled ? 1.0f : 0.5f);
        return convertView;
    }

    /**
     * Created on first call and cached, so it keeps the primary and pressed colors of the theme
     * current at that moment.
     */
    Drawable getBackgroundDrawable() {
        if (this.backgroundDrawable == null) {
            ThemeColors themeColors = this.themeManager.getTheme();
            this.backgroundDrawable = ViewUtils.createPressedDrawable(getContext(), R.drawable.background_round_4, themeColors.primaryColor, themeColors.pressedColor);
        }
        return this.backgroundDrawable;
    }

    /**
     * Binds a type-4 row; a name or value string takes precedence over its resource id, and info
     * has no resource fallback.
     */
    View bindIconNameValueInfoView(int position, View convertView, ViewGroup parent) {
        IconNameValueInfoHolder holder;
        IconNameValueInfoItem item = (IconNameValueInfoItem) getItem(position);
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_cell_icon_name_value_info, parent, false);
            holder = new IconNameValueInfoHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconNameValueInfoHolder) convertView.getTag();
        }
        holder.root.setPadding(holder.root.getPaddingLeft(), item.paddingTopUnits * this.paddingUnit, holder.root.getPaddingRight(), this.paddingUnit * item.paddingBottomUnits);
        if (item.widthUnits == 0) {
            holder.space.setVisibility(8);
        } else {
            holder.space.setVisibility(0);
            holder.space.setMinimumWidth((int) (item.widthUnits * 8 * this.density));
        }
        if (item.iconRes != 0) {
            holder.iconView.setVisibility(0);
            holder.iconView.setImageResource(item.iconRes);
        } else {
            holder.iconView.setVisibility(8);
        }
        if (item.name != null) {
            holder.nameView.setText(item.name);
            holder.nameView.setAlpha(item.enabled ? 1.0f : 0.4f);
        } else if (item.nameRes == 0) {
            holder.nameView.setText((CharSequence) null);
        } else {
            holder.nameView.setText(item.nameRes);
            holder.nameView.setAlpha(item.enabled ? 1.0f : 0.4f);
        }
        if (item.value != null) {
            holder.valueView.setVisibility(0);
            holder.valueView.setText(item.value);
            holder.valueView.setAlpha(item.enabled ? 1.0f : 0.4f);
        } else if (item.valueRes == 0) {
            holder.valueView.setVisibility(8);
        } else {
            holder.valueView.setVisibility(0);
            holder.valueView.setText(item.valueRes);
            holder.valueView.setAlpha(item.enabled ? 1.0f : 0.4f);
        }
        // indicatorRes 0 hides the indicator; otherwise it is dimmed with the row.
        if (item.indicatorRes != 0) {
            holder.indicatorView.setVisibility(0);
            holder.indicatorView.setImageResource(item.indicatorRes);
            holder.indicatorView.setAlpha(item.enabled ? 1.0f : 0.4f);
        } else {
            holder.indicatorView.setVisibility(8);
        }
        if (item.info != null) {
            holder.infoView.setVisibility(0);
            holder.infoView.setText(item.info);
            holder.infoView.setAlpha(item.enabled ? 1.0f : 0.4f);
        } else {
            holder.infoView.setVisibility(8);
        }
        return convertView;
    }

    /**
     * Binds a type-5 row; the thumbnail comes from the theme that themeKey selects in Colors, not
     * from a resource on the item.
     */
    View bindThemeView(int position, View convertView, ViewGroup parent) {
        ThemeHolder holder;
        ThemeItem item = (ThemeItem) getItem(position);
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.settings_list_cell_icon_name_theme, parent, false);
            holder = new ThemeHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ThemeHolder) convertView.getTag();
        }
        holder.root.setPadding(holder.root.getPaddingLeft(), item.paddingTopUnits * this.paddingUnit, holder.root.getPaddingRight(), this.paddingUnit * item.paddingBottomUnits);
        if (item.widthUnits == 0) {
            holder.space.setVisibility(8);
        } else {
            holder.space.setVisibility(0);
            holder.space.setMinimumWidth((int) (item.widthUnits * 8 * this.density));
        }
        if (item.iconRes != 0) {
            holder.iconView.setVisibility(0);
            holder.iconView.setImageResource(item.iconRes);
        } else {
            holder.iconView.setVisibility(8);
        }
        if (item.nameRes != 0) {
            holder.nameView.setText(item.nameRes);
        } else {
            holder.nameView.setText((CharSequence) null);
        }
        // Colors.getTheme(themeKey) returns the theme whose thumbnailRes is drawn in the preview
        // image.
        ImageView imageView = holder.themeImageView;
        Colors colors = this.themeManager;
        imageView.setImageResource(colors.getTheme(item.themeKey).thumbnailRes);
        if (item.indicatorRes != 0) {
            holder.indicatorView.setVisibility(0);
            holder.indicatorView.setImageResource(item.indicatorRes);
        } else {
            holder.indicatorView.setVisibility(8);
        }
        return convertView;
    }

    /**
     * Binds a type-3 row with the layout held in iconNameValueLayout; changing that field affects
     * only views inflated afterwards.
     */
    View bindIconNameValueView(int position, View convertView, ViewGroup parent) {
        IconNameValueHolder holder;
        IconNameValueItem item = (IconNameValueItem) getItem(position);
        if (convertView == null) {
            convertView = this.inflater.inflate(this.iconNameValueLayout, parent, false);
            holder = new IconNameValueHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconNameValueHolder) convertView.getTag();
        }
        // Padding, indent and icon follow the same rules as in bindSwitchView.
        holder.root.setPadding(holder.root.getPaddingLeft(), item.paddingTopUnits * this.paddingUnit, holder.root.getPaddingRight(), this.paddingUnit * item.paddingBottomUnits);
        if (item.widthUnits == 0) {
            holder.space.setVisibility(8);
        } else {
            holder.space.setVisibility(0);
            holder.space.setMinimumWidth((int) (item.widthUnits * 8 * this.density));
        }
        if (item.iconRes != 0) {
            holder.iconView.setVisibility(0);
            holder.iconView.setImageResource(item.iconRes);
        } else {
            holder.iconView.setVisibility(8);
        }
        // Same precedence as the type-4 row: name string, then nameRes, then empty.
        if (item.name != null) {
            holder.nameView.setText(item.name);
            holder.nameView.setAlpha(item.enabled ? 1.0f : 0.4f);
        } else if (item.nameRes == 0) {
            holder.nameView.setText((CharSequence) null);
        } else {
            holder.nameView.setText(item.nameRes);
            holder.nameView.setAlpha(item.enabled ? 1.0f : 0.4f);
        }
        // A value string wins; with neither value nor valueRes, the value view is hidden.
        if (item.value != null) {
            holder.valueView.setVisibility(0);
            holder.valueView.setText(item.value);
            holder.valueView.setAlpha(item.enabled ? 1.0f : 0.4f);
        } else if (item.valueRes == 0) {
            holder.valueView.setVisibility(8);
        } else {
            holder.valueView.setVisibility(0);
            holder.valueView.setText(item.valueRes);
            holder.valueView.setAlpha(item.enabled ? 1.0f : 0.4f);
        }
        if (item.indicatorRes != 0) {
            holder.indicatorView.setVisibility(0);
            holder.indicatorView.setImageResource(item.indicatorRes);
            holder.indicatorView.setAlpha(item.enabled ? 1.0f : 0.4f);
        } else {
            holder.indicatorView.setVisibility(8);
        }
        return convertView;
    }

    /**
     * Receives user actions: limited-version clicks, switch toggles with item, position and new
     * state, and web toggles with position and state.
     */
    public interface Callback {
        void onLimitedVersionClicked(LimitedVersionItem limitedVersionItem);

        void onSwitchChanged(SwitchItem switchItem, int i, boolean z);

        void onWebChanged(WebItem webItem, int i, boolean z);
    }
}
