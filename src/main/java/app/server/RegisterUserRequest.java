/*
 * Sends the registration action (type 3) with login, password, email under "a", country under "z"
 * and referrer id under "o". Because shouldParseData() returns false, the reply's "u" object is
 * never read, so getData() stays null.
 */
package app.server;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class RegisterUserRequest extends AuthorizedRequest {

	public final String firstName;
	public final String lastName;
	final String email;
	final String country;
	final int referrerId;

	public RegisterUserRequest(String firstName, String lastName, String login, String password, String email, String country, int referrerId, String spc) {
		super(login, password, spc);
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.country = country;
		this.referrerId = referrerId;
	}

	@Override
	protected boolean shouldParseData() {
		return false;
	}

	@Override
	public String getActionName() {
		return "registerUser";
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public void pause() {
		super.pause();

		try {
			JSONObject user = new JSONObject();
			user.put("l", login);
			user.put("p", password);
			user.put("a", email);
			user.put("z", country);
			user.put("o", referrerId);

			sendRequest(user, null, null, 0, null);
		} catch (Exception e) {
			ErrorLogger.logError(e, 145);
			// A failure while building or sending also sets state 2 so callers see the request as
			// failed.
			setState(2);
		}
	}
}
