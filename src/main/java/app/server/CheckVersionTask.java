/*
 * Request named checkNewVersion that sends the current version code as c and a platform id as a.
 * It then reads release notes and the latest version number from the response. Send failures are
 * logged under code 492.
 */
package app.server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.ErrorLogger;

public class CheckVersionTask extends ServerRequest {

    final int code;
    final int platform;

    public CheckVersionTask(final int currentVersion, final int platformId, final String version)
    {
        super(version);
        code = currentVersion;
        platform = platformId;
    }

    @Override
    public String getActionName() { return "checkNewVersion"; }

    @Override
    public int getType() { return 2; }

    @Override
    public void pause()
    {
        super.pause();
        try
        {
            final JSONObject r = new JSONObject();
            r.put("c", code);
            r.put("a", platform);
            sendRequest(r, null, null, 0, null);
        }
        catch (final Exception e) { ErrorLogger.logError(e, 492); }
    }

    /**
     * Builds a map from each key of response object f to its notes joined by newlines, skipping
     * entries that are not strings or are empty and leaving out a key with no usable note. For f
     * of {"en": ["Fixes", "", 7, "Faster sync"]} the map holds en mapped to Fixes, a newline, then
     * Faster sync. Returns null when there is no response.
     */
    public Map getVersionNotes() throws JSONException
    {
        if (response != null)
        {
            final JSONObject r = response.getJSONObject("f");
            if (r != null)
            {
                final Map notes = new Hashtable(6);
                for (final Iterator<String> i = r.keys(); i.hasNext(); )
                {
                    final String key = i.next();
                    if (r.has(key))
                    {
                        final JSONArray items = r.getJSONArray(key);
                        if (items instanceof JSONArray)
                        {
                            final int itemsCount = items.length();
                            if (itemsCount > 0)
                            {
                                final StringBuilder s = new StringBuilder();
                                for (int i2 = 0; i2 < itemsCount; i2++)
                                {
                                    final Object item = items.get(i2);
                                    if (item instanceof String)
                                    {
                                        final String note = (String)item;
                                        if (note != null && !note.isEmpty())
                                        {
                                            // The newline goes only between notes, so the text has
                                            // no leading or trailing break.
                                            if (s.length() > 0) s.append("\n");
                                            s.append(note);
                                        }
                                    }
                                }
                                if (s.length() > 0) notes.put(key, s.toString());
                            }
                        }
                    }
                }
                return notes;
            }
        }
        return null;
    }

    /**
     * Returns 0 when there is no response or no key n; an n that cannot be read as an int is
     * logged under code 494 and also gives 0.
     */
    public int getLatestVersion()
    {
        if (response != null && response.has("n")) try { return response.getInt("n"); } catch (final JSONException e) { ErrorLogger.logError(e, 494); }
        return 0;
    }
}
