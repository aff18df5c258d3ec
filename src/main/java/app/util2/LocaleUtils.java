package app.util2;

import java.util.Locale;

/**
 * Utilities for manipulating locales.
 */
public abstract class LocaleUtils {

    /**
     * Return the language code for the current default locale.
     * @return The language code, or {@code null} if there is no default Locale object.
     */
    public static String currentLanguage() {
        Locale defaultLocale = Locale.getDefault();
        // Gives the language code only, without the country, for example "en" for en_US.
        return ((defaultLocale != null)? defaultLocale.getLanguage() : null);
    }

}
