/*
 * Sends a password-change action (type 5) whose JSON body holds the current login and password
 * under "l" and "p" and the new password under "n".
 */
package app.server;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class ChangePasswordRequest extends AuthorizedRequest {

	public final String oldPassword;
	public final String newPassword;

	public ChangePasswordRequest(String oldPassword, String login, String password, String newPassword, String spc) {
		super(login, password, spc);
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	@Override
	public String getActionName() {
		return "changePassword";
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void pause() {
		// The superclass pause() runs first, then the payload is built and sent; any failure is
		// logged rather than thrown.
		super.pause();

		try {
			JSONObject user = new JSONObject();
			user.put("l", login);
			user.put("p", password);
			user.put("n", newPassword);

			sendRequest(user, null, null, 0, null);
		} catch (Exception e) {
			ErrorLogger.logError(e, 426);
		}
	}
}
