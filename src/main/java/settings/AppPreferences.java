package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of a screen's own preferences file. The file carries its format version: a file of
 * another version is cleared before the values are read, so a subclass only reads keys of its
 * current format.
 */
public abstract class AppPreferences
{
    static final String KEY_VERSION = "_v";

    final SharedPreferences preferences;

    protected AppPreferences(String name, Context context)
    {
        preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected abstract int getPrefsVersion();

    protected SharedPreferences getPreferences()
    {
        return preferences;
    }

    /**
     * Checks the stored version, then reads the values.
     */
    public void initialize()
    {
        final int version = preferences.getInt(KEY_VERSION, 0);
        if (version != getPrefsVersion())
        {
            preferences.edit().clear().putInt(KEY_VERSION, getPrefsVersion()).apply();
        }
        load();
    }

    protected void load()
    {
    }
}
