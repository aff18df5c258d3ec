/*
 * Shared send-and-decode step and error text for server calls. sendRequest posts the JSON as a
 * multipart body, optionally with an attachment. When no result stream is given and the post
 * finished, it parses the reply and marks any result other than "s" as failed. For an "f" result
 * it copies the server error code into errorCode2, plus an optional UTC block-until date.
 * buildErrorMessage later turns that code and date into a localized message.
 */
package app.server;

import android.content.Context;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.format.DateFormatter;
import app.log.ErrorLogger;
import app.util2.StringUtils;
import app.util2.TimeZones;

public abstract class ServerRequest extends NetworkTask {

	/**
	 * Server error code taken from the reply's "e" object; it stays 0 unless sendRequest's switch
	 * lists the code.
	 */
	int errorCode2;
	protected JSONObject response;
	/**
	 * Parsed from the "d" field of errors 2, 4, 5 and 212, read as UTC.
	 */
	protected Date blockedTill;

	public ServerRequest(String urlString) {
		super(urlString);
		errorCode2 = 0;
	}

	@Override
	public String buildErrorMessage(Context context) {
        DateFormatter dateFormatter = Organizer.getDateFormatter(context.getApplicationContext());

		// A finished request has no message, and only error code 2, which sendRequest sets for
		// recognized server errors, yields one; every other case returns null.
		if(isFinished()) {
			return null;
		}

		if(getErrorCode() != 2) {
			return null;
		}

		switch(getErrorCode2()) {
			case 3:
				return context.getString(R.string.text_error_no_access);
			case 1:
				return context.getString(R.string.text_error_server_unavailable);
			// Account blocks, IP blocks and the promo service case need the date and give null
			// without it, while maintenance (case 2) falls back to an undated message.
			case 5:
				if(getBlockedTill() != null) {
					return context.getString(R.string.text_error_account_blocked, dateFormatter.formatDate(getBlockedTill(), true), dateFormatter.formatTime(getBlockedTill(), true, false));

				}
				else {
					return null;
				}
			case 4:
				if(getBlockedTill() != null) {
					return context.getString(R.string.text_error_ip_blocked, dateFormatter.formatDate(getBlockedTill(), true), dateFormatter.formatTime(getBlockedTill(), true, false));

				}
				else {
					return null;
				}
			case 2:
				String message = context.getString(R.string.text_error_server_under_maintenance);
				if(getBlockedTill() != null) {
					message = context.getString(R.string.text_error_server_under_maintenance_till_date_time,
							dateFormatter.formatDate(getBlockedTill(), true),
							dateFormatter.formatTime(getBlockedTill(), true, false));

				}
				return message;
			case 202:
				return context.getString(R.string.text_error_max_media_already_uploaded);
			case 201:
				return context.getString(R.string.text_incorrect_user_login_or_password);
            case 210:
                return context.getString(R.string.text_promo_code_incorrect);
            case 211:
                return context.getString(R.string.text_promo_code_unavailable);
            case 214:
                return context.getString(R.string.text_promo_code_inactive);
            case 213:
                return context.getString(R.string.text_promo_code_all_activations_have_been_used);
            case 212:
                if(getBlockedTill() != null) {
                    return context.getString(R.string.text_promo_code_service_is_unavailable_try_after, dateFormatter.formatDate(getBlockedTill(), true), dateFormatter.formatTime(getBlockedTill(), true, false));

                }
                else {
                    return null;
                }
		}

		return null;
	}

	public Date getBlockedTill() {
		return blockedTill;
	}

	public int getErrorCode2() {
		return errorCode2;
	}

	protected void sendRequest(JSONObject request, String fileKey, InputStream attachmentInputStream,
	                           long attachmentLength, OutputStream resultStream) {
		try {
			postMultipart(request.toString(), fileKey, attachmentInputStream, attachmentLength, resultStream);

			// With a result stream the body went to that stream, so only in-memory replies are
			// parsed as JSON.
			if (resultStream == null && isFinished()) {
				String result;
				response = new JSONObject(getResponseBody());
				result = response.getString("r");

				// Any result other than "s" sets state 2 and resets the error code to 0; only an
				// "f" result with a listed code raises it to 2, so other failures give no message.
				if (!StringUtils.equalStrings(result, "s")) {
					setState(2);
					setErrorCode(0);
				}

				if (StringUtils.equalStrings(result, "f")) {
					JSONObject errorInfo = response.getJSONObject("e");
					int errorCode = errorInfo.getInt("c");

					// A code not listed here, such as 100, leaves the error code at 0 and
					// errorCode2 unchanged.
					switch (errorCode) {
						// these errors may carry the date until which they apply
						case 2:
                        case 4:
                        case 5:
                        case 212:
                            if(errorInfo.has("d")) {
                                SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                dfm.setTimeZone(TimeZones.getUtc());
                                // The text must match yyyy-MM-dd HH:mm:ss; a parse failure jumps
                                // to the catch before errorCode2 is stored.
                                blockedTill = dfm.parse(errorInfo.getString("d"));
                            }
							setErrorCode(2);
							errorCode2 = errorCode;
							break;
						case 1:
						case 3:
						case 200:
						case 201:
						case 202:
						case 210:
						case 211:
						case 213:
						case 214:
							setErrorCode(2);
							errorCode2 = errorCode;
							break;
					}
				}
			}
		} catch (Exception e) {
			// Any JSON or date parse failure, including a missing "r", logs the error and marks
			// the request failed.
			ErrorLogger.logError(e, 425);
			setState(2);
		}
	}
}
