/*
 * Sends the status query action (type 7) with just the login and password; the base class then
 * reads the reply's "u" object into id, revision, version, comment and data.
 */
package app.server;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class GetStatusRequest extends AuthorizedRequest {

    public GetStatusRequest(String login, String password, String spc) {
        super(login, password, spc);
    }

    @Override
    public String getActionName() {
        return "getStatus";
    }

    @Override
    public int getType() {
        return 7;
    }

	@Override
	public void pause() {
		super.pause();

		try {
			JSONObject user = new JSONObject();
			user.put("l", login);
			user.put("p", password);

			sendRequest(user, null, null, 0, null);
		} catch (Exception e) {
			ErrorLogger.logError(e, 589);
		}
	}
}
