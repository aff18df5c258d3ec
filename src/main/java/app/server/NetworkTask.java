/*
 * Base for tasks that post a multipart form to a server and report to listeners. start tells every
 * listener the task has begun, then runs pause on a new thread and posts the finish callbacks back
 * through a Handler made on the calling thread, so that thread needs a Looper. postMultipart does
 * the HTTP work, leaving state 3 on an HTTP 200 reply and 2 otherwise, with errorCode 1 after a
 * refused connection. describeError and isFinished read that result.
 */
package app.server;

import android.content.Context;
import android.os.Handler;

import soltalio.organizer.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import app.log.ErrorLogger;
import app.util2.IoUtils;
import app.util2.StringFormat;

public abstract class NetworkTask {

    String responseBody;
    int errorCode;
    final String version; // Sent with every request as form field "w"
    /**
     * Holds TaskListener objects. The notify methods walk a clone, so a listener may add or remove
     * listeners from its callback without breaking the loop.
     */
    final ArrayList listeners = new ArrayList(2);
    /**
     * Set to 0 when a post begins, 3 after a 200 reply and 2 after any other outcome.
     */
    int state = 0;

    public NetworkTask(final String appVersion) { version = appVersion; }

    public final void addListener(final TaskListener listener) { listeners.add(listener); }

    /**
     * An index past the end is clamped: with two listeners, index 5 adds at position 2. A negative
     * index makes ArrayList throw.
     */
    public final void insertListener(final TaskListener listener, final int index) { listeners.add(Math.min(index, listeners.size()), listener); }

    public abstract String getActionName();

    /**
     * Gives null once the task has finished or for an error code other than 1 and 2; code 2 leaves
     * the text to the subclass.
     */
    public String describeError(final Context context)
    {
        if (!isFinished())
        {
            final int code = getErrorCode();
            switch (code)
            {
                case 1:
                    return context.getString(R.string.text_error_no_connection);
                case 2:
                    return buildErrorMessage(context);
                default:
                    break;
            }
        }
        return null;
    }

    public abstract String buildErrorMessage(Context context);

    public String getResponseBody() { return responseBody; }

    public int getErrorCode() { return errorCode; }

    public int getState() { return state; }

    public abstract int getType();

    public boolean isFinished() { return getState() == 3; }

    void notifyFinished()
    {
        if (listeners.size() > 0) for (final TaskListener listener : (ArrayList<TaskListener>)listeners.clone()) listener.onTaskFinished(this);
    }

    void notifyStarted()
    {
        if (listeners.size() > 0) for (final TaskListener listener : (ArrayList<TaskListener>)listeners.clone()) listener.onTaskStarted(this);
    }

    /**
     * The default only sleeps 1 ms. start runs this method on its worker thread, so subclasses do
     * their blocking work here.
     */
    public void pause()
    {
        try { Thread.sleep(1); } catch (final InterruptedException e) { e.printStackTrace(); }
    }

    protected void postMultipart(final String server, final String archiveName, final InputStream archiveStream, final long length, final OutputStream responseOut)
    {
        setState(0);
        HttpURLConnection connection = null;
        try
        {
            // The boundary ends in a random number, so it is less likely to occur inside the
            // uploaded archive bytes.
            final String b = "--kN2XseGvnSlH5Eu3pxMnc6W3aA40cFdB385Xn" + Math.round(Math.random() * 1000000);
            // end1 opens the first part, end2 ends a field value and opens the next part, and end3
            // closes the body with the final delimiter.
            final String end1 = StringFormat.format("--%s\r\n", b);
            final String end2 = StringFormat.format("\r\n--%s\r\n", b);
            final String end3 = StringFormat.format("\r\n--%s--", b);
            final StringBuilder postHeader = new StringBuilder();
            postHeader.append(end1);
            postHeader.append(StringFormat.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", "k")).append("YOUR_API_KEY");
            postHeader.append(end2);
            postHeader.append(StringFormat.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", "n")).append(getActionName());
            postHeader.append(end2);
            postHeader.append(StringFormat.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", "v")).append(1);
            postHeader.append(end2);
            postHeader.append(StringFormat.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", "c")).append("a");
            postHeader.append(end2);
            postHeader.append(StringFormat.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", "w")).append(version);
            postHeader.append(end2);
            postHeader.append(StringFormat.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", "a")).append(server);
            // The file part's headers end the prefix; its bytes follow in the stream between the
            // prefix and the footer.
            if (archiveName != null && archiveStream != null)
            {
                postHeader.append(end2);
                postHeader.append(StringFormat.format("Content-Disposition: form-data; name=\"f\"; filename=\"%s\"\r\n", archiveName));
                postHeader.append("Content-Type: application/zip\r\n\r\n");
            }
            final byte[] postHeaderBuffer = postHeader.toString().getBytes(StandardCharsets.UTF_8);
            final byte[] postFooterBuffer = end3.getBytes(StandardCharsets.UTF_8);
            final URL url = new URL(getServerUrl());
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);
            connection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(20)); // таймаут соединения 20 сек.
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            // Content-Length must equal prefix bytes plus length plus footer bytes, so length must
            // be the archive's exact byte count, and 0 when no archive part is sent. For a
            // 600-byte prefix, a 1024-byte archive and a 50-byte footer it is 1674.
            connection.setRequestProperty("Content-Length", String.valueOf(postHeaderBuffer.length + length + postFooterBuffer.length));
            final DataOutputStream requestOut = new DataOutputStream(connection.getOutputStream());
            try
            {
                requestOut.write(postHeaderBuffer);
                if (archiveName != null && archiveStream != null) IoUtils.copyAndClose(new BufferedInputStream(archiveStream), requestOut);
                requestOut.write(postFooterBuffer);
                requestOut.flush();
            }
            finally { requestOut.close(); }
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                final InputStream responseIn = connection.getInputStream();
                try
                {
                    // With an output stream the reply goes there and responseBody keeps its
                    // earlier value; without one the reply is decoded as UTF-8 into responseBody.
                    if (responseOut != null) IoUtils.copyAndClose(responseIn, responseOut);
                    else
                    {
                        final ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
                        IoUtils.copyAndClose(responseIn, bufferOut);
                        responseBody = new String(bufferOut.toByteArray(), StandardCharsets.UTF_8);
                    }
                } finally { responseIn.close(); }
                setState(3);
            }
        }
        catch (final UnknownHostException e)
        {
            // Unknown-host and SSL failures are logged but leave errorCode as it was. Only a
            // refused connection sets code 1, which describeError reports as no connection.
            ErrorLogger.logError(e, 423);
        }
        catch (final SSLException e)
        {
            ErrorLogger.logError(e, 645);
        }
        catch (final ConnectException e)
        {
            errorCode = 1;
        }
        catch (final Exception e)
        {
            ErrorLogger.logError(e, 646);
        }
        finally { if (connection != null) connection.disconnect(); }
        // A state still at 0 means no 200 reply arrived, either from another status code or from
        // an exception, so the task is marked failed.
        if (getState() == 0) setState(2);
    }

    /**
     * The system property a run or test sets to send every request to another server, e.g. the
     * local stand-in in stubs/server: -Dorganizer.server.url=http://127.0.0.1:8080/api.php
     */
    public static final String SERVER_URL_PROPERTY = "organizer.server.url";

    /**
     * The address all requests are posted to: the property above when set, the app's own server
     * otherwise.
     */
    public static String getServerUrl()
    {
        final String url = System.getProperty(SERVER_URL_PROPERTY);
        // A property set to an empty string also falls back to the default address.
        return url != null && !url.isEmpty() ? url : "https://server.example/api.php";
    }

    protected void setErrorCode(final int code) { errorCode = code; }

    protected void setState(final int newState) { state = newState; }

    public final void start()
    {
        notifyStarted();
        // The Handler binds to the calling thread, so onTaskFinished runs back on that thread
        // after pause returns on the worker.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                pause();
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        notifyFinished();
                    }
                });
            }
        }).start();
    }

    /**
     * onTaskStarted runs on the thread that called start before any work begins; onTaskFinished
     * runs there afterwards through the Handler.
     */
    public interface TaskListener {

        void onTaskStarted(NetworkTask task);

        void onTaskFinished(NetworkTask task);
    }

}
