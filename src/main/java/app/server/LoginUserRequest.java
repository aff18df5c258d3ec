/*
 * Sends the log-in action (type 4) with the login and password as its JSON body; the base class
 * then parses the reply's "u" object.
 */
package app.server;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class LoginUserRequest extends AuthorizedRequest {

	public final String loginName;
	public final String loginPassword;

	public LoginUserRequest(String loginName, String loginPassword, String login, String password, String spc) {
		super(login, password, spc);

		this.loginName = loginName;
		this.loginPassword = loginPassword;
	}

	@Override
	public String getActionName() {
		return "loginUser";
	}

	@Override
	public int getType() {
		return 4;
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
			ErrorLogger.logError(e, 426);
			// A build or send failure also forces state 2, the failed state the base class sets
			// for non-success replies.
			setState(2);
		}
	}
}
