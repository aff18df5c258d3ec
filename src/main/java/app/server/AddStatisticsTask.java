/*
 * Request named addStatistics that uploads one archive: pause passes an empty JSON body, the
 * archive stream and its size to sendRequest, and logs any exception under code 422.
 */
package app.server;

import java.io.InputStream;

import org.json.JSONObject;

import app.log.ErrorLogger;

public class AddStatisticsTask extends ServerRequest {

    final String archiveName;
    final InputStream archiveStream;
    final int size;

    public AddStatisticsTask(final String fileName, final InputStream sourceStream, final int fileSize, final String version)
    {
        super(version);
        archiveName = fileName;
        archiveStream = sourceStream;
        size = fileSize;
    }

    @Override
    public String getActionName()
    {
        return "addStatistics";
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public void pause()
    {
        super.pause();
        try
        {
            // The name is given without an extension; for a name of stats the file goes as
            // stats.zip.
            sendRequest(new JSONObject(), archiveName + ".zip", archiveStream, size, null);
        }
        catch (final Exception e)
        {
            ErrorLogger.logError(e, 422);
        }
    }
}
