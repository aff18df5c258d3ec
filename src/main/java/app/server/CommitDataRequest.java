/*
 * Uploads an item's JSON data as action type 10. It wraps item id, revision, state, comment and
 * version in a "u" object next to the credentials, with the data under "d". The base class then
 * reads the reply's "u" object into the returned id, revision and version.
 */
package app.server;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class CommitDataRequest extends AuthorizedRequest {

    final long itemId2;
    final long revision2;
    final long version3;
    final int state2;
    final String comment2;
    final JSONObject data2;

    public CommitDataRequest(String login, String password, long itemId, long revision, long version, int state, String comment, JSONObject data, String spc) {
        super(login, password, spc);
        this.itemId2 = itemId;
        this.revision2 = revision;
        this.version3 = version;
        this.state2 = state;
        this.comment2 = comment;
        this.data2 = data;
    }

    @Override
    public String getActionName() {
        return "commitData";
    }

    @Override
    public int getType() {
        return 10;
    }

	@Override
	public void pause() {

		super.pause();

		try {
			JSONObject userData = new JSONObject();
			// Zero ids, revisions and states and a null comment are left out, so itemId 0,
			// revision 3, state 0 and no comment gives a "u" of just "r":3 and "v".
			if (itemId2 != 0) {
				userData.put("x", itemId2);
			}
			if (revision2 != 0) {
				userData.put("r", revision2);
			}
			if (state2 != 0) {
				userData.put("s", state2);
			}
			if (comment2 != null) {
				userData.put("y", comment2);
			}

			userData.put("v", version3);

			JSONObject requestData = new JSONObject();

			requestData.put("l", login);
			requestData.put("p", password);
			requestData.put("u", userData);
			requestData.put("d", data2);

			sendRequest(requestData, null, null, 0, null);
		} catch (Exception e) {
			ErrorLogger.logError(e, 588);
		} finally {
			// The response body is read in finally, whether the send completed or threw.
			getResponseBody();
		}
	}
}
