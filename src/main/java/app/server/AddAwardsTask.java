/*
 * Request named addAwards that sends a user key and an award count and reads back a string answer.
 * pause builds the JSON body with keys k and c and a fixed s of true, then hands it to
 * sendRequest. Any exception is logged under code 421 instead of being thrown.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.ErrorLogger;

public class AddAwardsTask extends ServerRequest {

    public final String userKey;
    public final int awardCount;

    public AddAwardsTask(final String serialKey, final int count, final String version)
    {
        super(version);
        userKey = serialKey;
        awardCount = count;
    }

    @Override
    public String getActionName()
    {
        return "addAwards";
    }

    @Override
    public int getType()
    {
        return 0;
    }

    @Override
    public void pause()
    {
        super.pause();
        try
        {
            final JSONObject r = new JSONObject();
            r.put("k", userKey);
            r.put("c", awardCount);
            r.put("s", true);
            sendRequest(r, null, null, 0, null);
        }
        catch (final Exception e)
        {
            ErrorLogger.logError(e, 421);
        }
    }

    /**
     * Null when there is no response or the response lacks key a.
     */
    public String getAwardResult() throws JSONException
    {
        return response != null && response.has("a") ? response.getString("a") : null;
    }
}
