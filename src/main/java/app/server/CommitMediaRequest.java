/*
 * Uploads a media file as action type 9. The credentials, a "u" object with item id, revision,
 * state and version, and the metadata under "d" go out as the JSON part. The file goes as a
 * multipart attachment under the key "media", together with its length. The base class then reads
 * the reply's "u" object.
 */
package app.server;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class CommitMediaRequest extends AuthorizedRequest {

    final long itemId3;
    final long revision3;
    final long version4;
    final int state3;
    final JSONObject metadata;
    final File mediaFile;

    public CommitMediaRequest(String login, String password, long itemId, long revision, long version, int state, JSONObject metadata, File mediaFile, String spc) {
        super(login, password, spc);
        this.itemId3 = itemId;
        this.revision3 = revision;
        this.version4 = version;
        this.state3 = state;
        this.metadata = metadata;
        this.mediaFile = mediaFile;
    }

    @Override
    public String getActionName() {
        return "commitMedia";
    }

    @Override
    public int getType() {
        return 9;
    }

    @Override
    public void pause() {
        super.pause();

        try {
            JSONObject user = new JSONObject();
            // Zero values for id, revision and state are omitted; the version is always sent.
            if (itemId3 != 0) {
                user.put("x", itemId3);
            }
            if (revision3 != 0) {
                user.put("r", revision3);
            }
            if (state3 != 0) {
                user.put("s", state3);
            }

            user.put("v", version4);

            JSONObject requestData = new JSONObject();

            requestData.put("l", login);
            requestData.put("p", password);
            requestData.put("u", user);
            requestData.put("d", metadata);

            // The length comes from the File and is passed with the stream; if the file cannot be
            // opened, the FileInputStream constructor throws, the error is logged and nothing is
            // sent.
            sendRequest(requestData, "media", new FileInputStream(mediaFile), mediaFile.length(), null);
        } catch (Exception e) {
            ErrorLogger.logError(e, 588);
        }
    }
}
