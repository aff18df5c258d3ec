/*
 * Holds one colour theme as immutable values. The constructor takes three colours (primary, dark,
 * light) plus an accent and spreads them over fields named for their uses: several fields receive
 * the same input, so changing one shade changes every use tied to it. Resource ids for styles and
 * swatches pass through unchanged. The day and indicator drawables are the same across themes
 * because Colors.theme always supplies the same ids.
 */
package theme;

/**
 * One colour theme of the app. Colours are ARGB values; the *Res, *Drawable, *Background and
 * themeResource* fields are resource ids. The day and indicator drawables take their colours from
 * the theme attributes of the screen they are drawn in, so every theme shares them.
 */
public class ThemeColors {
    /** The theme's index, 0 to 11, as stored by Colors.setTheme. */
    public final int themeVariant;
    /** The activity theme with an action bar, and the one without for screens with a toolbar. */
    public final int themeResource;
    public final int themeResourceNoActionBar;
    /** The action bar and button colour. */
    public final int primaryColor;
    /** A lighter shade of the primary colour, for group headers. */
    public final int secondaryColor;
    /**
     * Taken as given. It is the only colour that is not one of the three shades.
     */
    public final int accentColor;
    /** The darker shade of the primary colour: the status bar and pressed buttons. */
    public final int statusBarColor;
    /**
     * The same value as statusBarColor: both come from the dark shade.
     */
    public final int pressedColor;
    /**
     * The primary colour, as are background and syncProgressColor.
     */
    public final int sectionTextColor;
    /** The widget background. */
    public final int background;
    /**
     * The light shade, the same value as secondaryColor.
     */
    public final int syncBackgroundColor;
    public final int syncProgressColor;
    /** The swatch of the theme list: normal and pressed. The settings row shows the normal one. */
    public final int normalDrawable;
    public final int pressedDrawable;
    /**
     * The same id as normalDrawable.
     */
    public final int thumbnailRes;
    public final int activeIndicatorDrawable;
    public final int selectedBackground;
    public final int selectedPressedBackground;
    public final int todayBackground;
    public final int todayPressedBackground;

    /**
     * The parameter order is index, the two styles, primary, dark, light, accent, then the two
     * swatches and the five shared drawables. Colors.theme relies on this order, and because every
     * parameter is an int, a swap would not be caught at compile time.
     */
    public ThemeColors(int themeVariant, int themeResource, int themeResourceNoActionBar,
                       int primaryColor, int darkColor, int lightColor, int accentColor,
                       int normalDrawable, int pressedDrawable, int activeIndicatorDrawable,
                       int selectedBackground, int selectedPressedBackground,
                       int todayBackground, int todayPressedBackground) {
        this.themeVariant = themeVariant;
        this.themeResource = themeResource;
        this.themeResourceNoActionBar = themeResourceNoActionBar;
        this.primaryColor = primaryColor;
        this.secondaryColor = lightColor;
        this.accentColor = accentColor;
        this.statusBarColor = darkColor;
        this.pressedColor = darkColor;
        this.sectionTextColor = primaryColor;
        this.background = primaryColor;
        this.syncBackgroundColor = lightColor;
        this.syncProgressColor = primaryColor;
        this.normalDrawable = normalDrawable;
        this.pressedDrawable = pressedDrawable;
        this.thumbnailRes = normalDrawable;
        this.activeIndicatorDrawable = activeIndicatorDrawable;
        this.selectedBackground = selectedBackground;
        this.selectedPressedBackground = selectedPressedBackground;
        this.todayBackground = todayBackground;
        this.todayPressedBackground = todayPressedBackground;
    }
}
