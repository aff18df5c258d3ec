/*
 * Downloads an item's media as action type 11 into a temp file in the app cache directory. It
 * sends the credentials, a "u" object with id, revision and version, and the expected size under
 * "m". The reply is streamed into that file instead of being parsed as JSON. The request counts as
 * finished only in state 3, and the file is deleted otherwise, so getTempFile() is meaningful only
 * after success.
 */
package app.server;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import app.data.model.Tag;
import app.log.ErrorLogger;
import app.util2.IoUtils;

public class DownloadMediaRequest extends AuthorizedRequest {

    final long itemId4;
    final long revision4;
    final long version5;
    final long mediaSize;
    final Tag mediaInfo;
    File tempFile;
    Context context;

    public DownloadMediaRequest(Context context, String login, String password, long itemId, long revision, long version, Tag mediaInfo, long mediaSize, String spc) {
        super(login, password, spc);
        this.context = context;
        this.itemId4 = itemId;
        this.revision4 = revision;
        this.version5 = version;
        this.mediaInfo = mediaInfo;
        this.mediaSize = mediaSize;
    }

    public File getTempFile() {
        return tempFile;
    }

    @Override
    public String getActionName() {
        return "downloadMedia";
    }

    @Override
    public boolean isFinished() {
        // Only state 3 counts as finished here; because a result stream is passed, the base
        // sendRequest skips JSON parsing, so response stays null and the reply's "u" object is not
        // read.
        return getState() == 3;
    }

    @Override
    public int getType() {
        return 11;
    }

	@Override
	public void pause() {

		super.pause();

		FileOutputStream fos = null;
		try {
			JSONObject userData = new JSONObject();
			if (itemId4 != 0) {
				userData.put("x", itemId4);
			}
			if (revision4 != 0) {
				userData.put("r", revision4);
			}

			userData.put("v", version5);

			JSONObject requestData = new JSONObject();

			requestData.put("l", login);
			requestData.put("p", password);
			requestData.put("u", userData);
			requestData.put("m", mediaSize);

			// The temp file gets the "media" prefix and the default suffix; the output stream is
			// opened only once the file exists.
			tempFile = File.createTempFile("media", null, context.getCacheDir());
			if (tempFile != null) {
				fos = new FileOutputStream(tempFile);
				sendRequest(requestData, null, null, 0, fos);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e, 588);
		} finally {
			// The stream is closed before the state check so the file is no longer open when it
			// may be deleted.
			IoUtils.close(fos);
			// the downloaded file is kept only on success
			if (getState() != 3 && tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}
}
