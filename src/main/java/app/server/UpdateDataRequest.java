/*
 * Asks the server for an item's data as action type 8, sending the credentials and a "u" object
 * with id, revision and version. The base class parses the reply's "u" object, while
 * getServerData() separately returns the reply's "d" object.
 */
package app.server;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.ErrorLogger;

public class UpdateDataRequest extends AuthorizedRequest {

    final long itemId5;
    final long revision5;
    final long version6;

    public UpdateDataRequest(String login, String password, long itemId, long revision, long version, String spc) {
        super(login, password, spc);
        this.itemId5 = itemId;
        this.revision5 = revision;
        this.version6 = version;
    }

    @Override
    public String getActionName() {
        return "updateData";
    }

    @Override
    public int getType() {
        return 8;
    }

    public JSONObject getServerData() throws JSONException {
        JSONObject data = null;
        // Returns null when no reply was parsed or it has no "d"; a "d" that is not an object
        // makes getJSONObject throw to the caller.
        if (response != null && response.has("d")) {
            data = response.getJSONObject("d");
        }
        return data;
    }

	@Override
	public void pause() {
		super.pause();

		try {
			JSONObject user = new JSONObject();
			// Zero id and revision are omitted, so with both zero the "u" object holds only "v".
			if (itemId5 != 0) {
				user.put("x", itemId5);
			}
			if (revision5 != 0) {
				user.put("r", revision5);
			}

			user.put("v", version6);

			JSONObject requestData = new JSONObject();

			requestData.put("l", login);
			requestData.put("p", password);
			requestData.put("u", user);

			sendRequest(requestData, null, null, 0, null);
		} catch (Exception e) {
			ErrorLogger.logError(e, 590);
		}
	}
}
