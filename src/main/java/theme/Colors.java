/*
 * Supplies the app's colours in two ways. Static methods resolve fixed colour resources, except
 * the button and running-row colours, which read the primary attributes of the passed Context's
 * theme with a resource fallback, so their result depends on which Context is given. An instance
 * builds the twelve ThemeColors once and keeps the chosen index in its own preferences file.
 * getTheme reads that index on every call and turns anything out of range into theme 0, so a
 * successful setTheme is seen by the next call. Nothing here restyles a screen that is already
 * running.
 */
package theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import app.settings.SettingsManager;
import soltalio.organizer.R;

/**
 * The app's colours. The static part gives the fixed colours of lists, text and buttons; an
 * instance (one per process, made by Organizer) keeps the chosen colour theme.
 */
public class Colors {
    /** The background of the selected row of a list; unselected rows are transparent. */
    public static final int highlightColor = 0x1f000000;

    /** The number of colour themes; ThemeDialogs shows them in three rows of four. */
    public static final int THEME_COUNT = 12;

    /**
     * The name of the preferences file that holds only the theme index, under KEY_THEME.
     */
    static final String PREFERENCES = "colors";
    static final String KEY_THEME = "theme";

    final SharedPreferences preferences;
    /**
     * Indexed by theme index: the entry at position i is built with index i, so
     * themes[i].themeVariant == i for every i below THEME_COUNT.
     */
    final ThemeColors[] themes;

    /**
     * The theme index is kept in a preferences file of its own, since SettingsManager has no
     * entry for it; settings is taken for the shape all of Organizer's singletons share.
     */
    public Colors(Context context, SettingsManager settings) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The array length must stay equal to THEME_COUNT, because getCurrentVariant and
        // getTheme(int) check ranges against that constant and then index this array directly.
        this.themes = new ThemeColors[] {
                theme(0, R.style.Theme_Organizer_Indigo, R.style.Theme_Organizer_Indigo_NoActionBar, 0xff3f51b5, 0xff303f9f, 0xffc5cae9, 0xffff4081, R.drawable.theme_indigo, R.drawable.theme_indigo_pressed),
                theme(1, R.style.Theme_Organizer_Blue, R.style.Theme_Organizer_Blue_NoActionBar, 0xff2196f3, 0xff1976d2, 0xffbbdefb, 0xffff4081, R.drawable.theme_blue, R.drawable.theme_blue_pressed),
                theme(2, R.style.Theme_Organizer_Cyan, R.style.Theme_Organizer_Cyan_NoActionBar, 0xff00bcd4, 0xff0097a7, 0xffb2ebf2, 0xffff4081, R.drawable.theme_cyan, R.drawable.theme_cyan_pressed),
                theme(3, R.style.Theme_Organizer_Teal, R.style.Theme_Organizer_Teal_NoActionBar, 0xff009688, 0xff00796b, 0xffb2dfdb, 0xffff5722, R.drawable.theme_teal, R.drawable.theme_teal_pressed),
                theme(4, R.style.Theme_Organizer_Green, R.style.Theme_Organizer_Green_NoActionBar, 0xff4caf50, 0xff388e3c, 0xffc8e6c9, 0xffff9800, R.drawable.theme_green, R.drawable.theme_green_pressed),
                theme(5, R.style.Theme_Organizer_Orange, R.style.Theme_Organizer_Orange_NoActionBar, 0xffff5722, 0xffe64a19, 0xffffccbc, 0xff448aff, R.drawable.theme_orange, R.drawable.theme_orange_pressed),
                theme(6, R.style.Theme_Organizer_Red, R.style.Theme_Organizer_Red_NoActionBar, 0xfff44336, 0xffd32f2f, 0xffffcdd2, 0xff448aff, R.drawable.theme_red, R.drawable.theme_red_pressed),
                theme(7, R.style.Theme_Organizer_Pink, R.style.Theme_Organizer_Pink_NoActionBar, 0xffe91e63, 0xffc2185b, 0xfff8bbd0, 0xff00bcd4, R.drawable.theme_pink, R.drawable.theme_pink_pressed),
                theme(8, R.style.Theme_Organizer_Purple, R.style.Theme_Organizer_Purple_NoActionBar, 0xff9c27b0, 0xff7b1fa2, 0xffe1bee7, 0xffffc107, R.drawable.theme_purple, R.drawable.theme_purple_pressed),
                theme(9, R.style.Theme_Organizer_DeepPurple, R.style.Theme_Organizer_DeepPurple_NoActionBar, 0xff673ab7, 0xff512da8, 0xffd1c4e9, 0xffff4081, R.drawable.theme_deep_purple, R.drawable.theme_deep_purple_pressed),
                theme(10, R.style.Theme_Organizer_Brown, R.style.Theme_Organizer_Brown_NoActionBar, 0xff795548, 0xff5d4037, 0xffd7ccc8, 0xffff9800, R.drawable.theme_brown, R.drawable.theme_brown_pressed),
                theme(11, R.style.Theme_Organizer_BlueGrey, R.style.Theme_Organizer_BlueGrey_NoActionBar, 0xff607d8b, 0xff455a64, 0xffcfd8dc, 0xffff5722, R.drawable.theme_blue_grey, R.drawable.theme_blue_grey_pressed),
        };
    }

    /**
     * Fills in the indicator and day drawables, which are the same for every theme. Only the
     * style, colours and swatches differ between entries.
     */
    static ThemeColors theme(int index, int style, int styleNoActionBar, int primary, int dark, int light, int accent, int swatch, int pressedSwatch) {
        return new ThemeColors(index, style, styleNoActionBar, primary, dark, light, accent, swatch, pressedSwatch,
                R.drawable.page_indicator_active, R.drawable.day_selected, R.drawable.day_selected_pressed,
                R.drawable.day_today, R.drawable.day_today_pressed);
    }

    /**
     * The chosen theme's index. A stored index out of range (from a newer version) gives the
     * default theme.
     */
    public int getCurrentVariant() {
        // A missing key reads as 0. A stored 12, or a negative value, also gives 0, so getTheme
        // never indexes outside the array.
        int index = preferences.getInt(KEY_THEME, 0);
        return index >= 0 && index < THEME_COUNT ? index : 0;
    }

    /**
     * Stores the theme; screens pick it up when they are next created. Returns false for an
     * index out of range or when the preferences cannot be written.
     */
    public boolean setTheme(int index) {
        if (index < 0 || index >= THEME_COUNT) {
            return false;
        }
        // Skips the write when the value is unchanged. Because a missing key reads as 0, choosing
        // theme 0 before anything is stored returns true without writing.
        if (index == preferences.getInt(KEY_THEME, 0)) {
            return true;
        }
        // commit writes synchronously and returns whether the write succeeded, which becomes this
        // method's result.
        return preferences.edit().putInt(KEY_THEME, index).commit();
    }

    /** The chosen theme. */
    public ThemeColors getTheme() {
        // Reads the preferences on every call rather than caching, so the result follows the
        // latest setTheme.
        return themes[getCurrentVariant()];
    }

    /** The theme of an index; an index out of range gives the default theme. */
    public ThemeColors getTheme(int index) {
        return index >= 0 && index < THEME_COUNT ? themes[index] : getDefaultTheme();
    }

    public ThemeColors getDefaultTheme() {
        return themes[0];
    }

    /**
     * Lists draw their own separators and selection, so the list's divider is removed.
     */
    public static void styleList(ListView listView) {
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    /**
     * The fixed colours below come from colour resources and do not change with the chosen theme.
     */
    public static int getTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.text_light_black);
    }

    public static int getDescriptionTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_7);
    }

    public static int getCompletedTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_b);
    }

    /** Text on a running row, on the list's white: the theme's primary colour, so the context must be the screen. */
    public static int getSelectedTextColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary, R.color.primary);
    }

    public static int getSeparatorColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_e);
    }

    public static int getIconColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_7);
    }

    /** The banner: a light gray card that darkens when pressed. */
    public static int getBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_f4);
    }

    public static int getPressedBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_d);
    }

    public static int getPressedTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.gray_2);
    }

    /**
     * Buttons take the primary colour of the context's theme, so the context must be the screen.
     */
    public static int getButtonColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimary, R.color.primary);
    }

    /**
     * Reads the theme's dark primary attribute, falling back to the primary_dark colour resource
     * when the theme does not set it.
     */
    public static int getButtonPressedColor(Context context) {
        return getThemeColor(context, R.attr.colorPrimaryDark, R.color.primary_dark);
    }

    public static int getButtonTextColor(Context context) {
        return ContextCompat.getColor(context, R.color.white_f);
    }

    /**
     * A colour attribute of the context's theme, or the fallback colour resource when the theme
     * does not set it.
     */
    static int getThemeColor(Context context, int attr, int fallback) {
        // A one-element attribute array, so the colour is at index 0. The fallback resource is
        // resolved before getColor is called, even when the theme sets the attribute.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, ContextCompat.getColor(context, fallback));
        } finally {
            // Runs even if getColor throws, so the TypedArray is always handed back.
            values.recycle();
        }
    }
}
