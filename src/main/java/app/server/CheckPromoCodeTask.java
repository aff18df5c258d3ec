/*
 * Request named checkPromoCode that sends a promo code with a hash and a session, then reads the
 * reply's nested object c. pause puts the three values under keys c, h and s and logs failures
 * under code 693. The getters then pull h, f and l out of that object. The promoEnabled flag is
 * only stored and returned, never sent.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.ErrorLogger;

public class CheckPromoCodeTask extends ServerRequest {

    final String promoCode;
    final String hash;
    final String session;
    final boolean promoEnabled;

    public CheckPromoCodeTask(final String targetPromoCode, final String currentHash, final String currentSession, boolean promoExist, final String version)
    {
        super(version);
        promoCode = targetPromoCode;
        hash = currentHash;
        session = currentSession;
        promoEnabled = promoExist;
    }

    @Override
    public String getActionName()
    {
        return "checkPromoCode";
    }

    @Override
    public int getType()
    {
        return 12;
    }

    @Override
    public boolean isFinished()
    {
        return getState() == 3;
    }

    @Override
    public void pause()
    {
        super.pause();
        try
        {
            final JSONObject r = new JSONObject();
            r.put("c", promoCode);
            r.put("h", hash);
            r.put("s", session);
            sendRequest(r, null, null, 0, null);
        }
        catch (final Exception e)
        {
            ErrorLogger.logError(e, 693);
        }
    }

    /**
     * Each of the three getters returns null when there is no response, no object c or no key
     * asked for, so an absent value stays apart from zero. A c that is not an object makes
     * getJSONObject throw.
     */
    public String getPromoHash() throws JSONException
    {
        if (response != null && response.has("c"))
        {
            final JSONObject promo = response.getJSONObject("c");
            if (promo.has("h")) return promo.getString("h");
        }
        return null;
    }

    public Integer getDiscount() throws JSONException
    {
        if (response != null && response.has("c"))
        {
            final JSONObject promo = response.getJSONObject("c");
            if (promo.has("f")) return promo.getInt("f");
        }
        return null;
    }

    public Integer getLimit() throws JSONException
    {
        if (response != null && response.has("c"))
        {
            final JSONObject promo = response.getJSONObject("c");
            if (promo.has("l")) return promo.getInt("l");
        }
        return null;
    }

    public String getPromoCode()
    {
        return promoCode;
    }

    public boolean isPromoEnabled()
    {
        return promoEnabled;
    }
}
