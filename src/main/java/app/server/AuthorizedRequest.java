/*
 * Base for requests that carry a login and password. After the shared send step finishes, it reads
 * the reply's "u" object into item id, revision, version and optional comment, and keeps the whole
 * object as data. Subclasses build and send their own payload in pause(), and can skip this reply
 * parsing by returning false from shouldParseData().
 */
package app.server;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import app.log.ErrorLogger;

public abstract class AuthorizedRequest extends ServerRequest {

	protected final String login;
	protected final String password;

	JSONObject data;
	long revision;
	long itemId;
	long version2;
	String comment;

	AuthorizedRequest(String login, String password, String spc) {
		super(spc);

		this.login = login;
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public boolean hasData() {
		return data != null;
	}

	protected boolean shouldParseData() {
		return true;
	}

	@Override
	protected void sendRequest(JSONObject request, String fileKey, InputStream attachmentInputStream, long attachmentLength, OutputStream resultStream) {
		super.sendRequest(request, fileKey, attachmentInputStream, attachmentLength, resultStream);

		try {
			// Parsing runs only when the send reached the finished state and the reply has a "u"
			// object; data is assigned last, so it stays null if any read before it throws.
			if (isFinished() && shouldParseData() && response != null && response.has("u")) {
				JSONObject jsonObject = response.getJSONObject("u");
				if (jsonObject != null) {
					if (jsonObject.has("x")) {
						itemId = jsonObject.getLong("x");
					}
					if (jsonObject.has("r")) {
						revision = jsonObject.getLong("r");
					}
					// The version is read without a presence check; if "u" lacks "v", getLong
					// throws, the catch logs it, and hasData() keeps reporting false.
					version2 = jsonObject.getLong("v");
					if (jsonObject.has("y")) {
						comment = jsonObject.getString("y");
					}

					data = jsonObject;
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(e, 587);
		}
	}

	public JSONObject getData() {
		return data;
	}

	public long getRevision() {
		return revision;
	}

	public long getItemId() {
		return itemId;
	}

	public long getVersion() {
		return version2;
	}

	public String getComment() {
		return comment;
	}

	public String getLogin() {
		return login;
	}
}
