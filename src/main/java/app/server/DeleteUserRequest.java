/*
 * Sends the delete-user action (type 6) with only the login and password as its JSON body; errors
 * while building or sending are logged rather than thrown.
 */
package app.server;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class DeleteUserRequest extends AuthorizedRequest {

	public final String userId;

	public DeleteUserRequest(String userId, String login, String password, String spc) {
		super(login, password, spc);
		this.userId = userId;
	}

	@Override
	public String getActionName() {
		return "deleteUser";
	}

	@Override
	public int getType() {
		return 6;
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
			ErrorLogger.logError(e, 424);
		}
	}
}
