/*
 * Sends real multipart POSTs through NetworkTask to a local server that is started once for the
 * class, then checks state, error code and reply body. The Post subclass turns pause into a
 * synchronous request, so each call returns only after the exchange has ended and its results can
 * be read at once. All tests share one server, so each test uses different credentials. Tests that
 * restart the server or change the URL property put them back in finally blocks.
 */
package app.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import soltalio.organizer.LocalServer;

/**
 * Drives real NetworkTask requests (the multipart POST of postMultipart) through the local
 * stand-in server in stubs/server, started on a free 127.0.0.1 port; the app is pointed at it
 * with the NetworkTask.SERVER_URL_PROPERTY system property, so nothing reaches the real address.
 */
public class NetworkTaskServerTest {

    /**
     * Set from LocalServer.port after every start and used to build the expected URL.
     */
    static int port;

    /** A NetworkTask that posts one action with the given JSON, as the request classes do. */
    static class Post extends NetworkTask {
        final String action;
        final String json;
        final String fileName;
        final byte[] file;
        final ByteArrayOutputStream raw;

        Post(String action, String json, String fileName, byte[] file, boolean rawReply) {
            super("test");
            this.action = action;
            this.json = json;
            this.fileName = fileName;
            this.file = file;
            // The raw stream exists only when a raw reply is wanted. Otherwise postMultipart gets
            // null and the tests read the reply as text through getResponseBody.
            this.raw = rawReply ? new ByteArrayOutputStream() : null;
        }

        @Override
        public String getActionName() { return action; }

        @Override
        public String buildErrorMessage(Context context) { return null; }

        @Override
        public int getType() { return -1; }

        @Override
        public void pause() {
            super.pause();
            // The base pause runs first, then the request on the calling thread. With no file, a
            // null stream and length 0 are passed.
            postMultipart(json, fileName, file == null ? null : new ByteArrayInputStream(file), file == null ? 0 : file.length, raw);
        }
    }

    static Post post(String action, String json) {
        Post p = new Post(action, json, null, null, false);
        // pause() is the blocking body that start() runs on its worker thread.
        p.pause();
        return p;
    }

    static String reply(String action, String json) {
        Post p = post(action, json);
        assertTrue(action + " reached the server", p.isFinished());
        // Spaces are stripped so that the exact-string checks do not depend on how the server
        // spaces its JSON. The maintenance check reads the body directly because its value
        // contains a space.
        return p.getResponseBody().replace(" ", "");
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // These arguments set the version and the bar-separated notes that versionAwardsAndPromo
        // expects back.
        LocalServer.start("-Dlatest.version=1600", "-Dlatest.notes.en=One|Two");
        port = LocalServer.port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        LocalServer.stop();
    }

    @Test
    public void urlComesFromTheSetting() {
        // LocalServer.start has set the property, so the URL points at the local port.
        assertEquals("http://127.0.0.1:" + port + "/api.php", NetworkTask.getServerUrl());
        String saved = System.getProperty(NetworkTask.SERVER_URL_PROPERTY);
        System.clearProperty(NetworkTask.SERVER_URL_PROPERTY);
        try {
            // Without the property the built-in address is used. The finally block restores the
            // property for later tests.
            assertEquals("https://server.example/api.php", NetworkTask.getServerUrl());
        } finally {
            System.setProperty(NetworkTask.SERVER_URL_PROPERTY, saved);
        }
    }

    @Test
    public void accountLifecycle() {
        String l = "\"l\":\"0a1b2c\"";
        // The first registerUser succeeds. A second one with the same l fails with code 200 even
        // though the other fields differ.
        assertEquals("{\"r\":\"s\"}", reply("registerUser", "{" + l + ",\"p\":\"p1\",\"a\":\"en\",\"z\":\"Europe/Berlin\",\"o\":3600}"));
        assertEquals("{\"r\":\"f\",\"e\":{\"c\":200}}", reply("registerUser", "{" + l + ",\"p\":\"p1\",\"a\":\"en\",\"z\":\"UTC\",\"o\":0}"));
        assertEquals("{\"r\":\"f\",\"e\":{\"c\":201}}", reply("loginUser", "{" + l + ",\"p\":\"wrong\"}"));
        assertTrue(reply("loginUser", "{" + l + ",\"p\":\"p1\"}").contains("\"r\":\"s\""));
        assertEquals("{\"r\":\"s\"}", reply("changePassword", "{" + l + ",\"p\":\"p1\",\"n\":\"p2\"}"));
        // After changePassword the old password gets 201, and from then on only p2 works.
        assertTrue(reply("loginUser", "{" + l + ",\"p\":\"p1\"}").contains("\"c\":201"));
        String status = reply("getStatus", "{" + l + ",\"p\":\"p2\"}");
        assertTrue(status, status.contains("\"r\":\"s\"") && status.contains("\"v\":"));
        assertEquals("{\"r\":\"s\"}", reply("deleteUser", "{" + l + ",\"p\":\"p2\"}"));
        // After deleteUser the same credentials get 201.
        assertTrue(reply("getStatus", "{" + l + ",\"p\":\"p2\"}").contains("\"c\":201"));
    }

    @Test
    public void syncDataAndMediaComeBack() {
        String auth = "\"l\":\"5e6f\",\"p\":\"pw\"";
        reply("registerUser", "{" + auth + ",\"a\":\"en\",\"z\":\"UTC\",\"o\":0}");
        // The commit reply echoes the x and r values of u. The following updateData returns the
        // committed rows map under d, without the rows wrapper.
        String commit = reply("commitData", "{" + auth + ",\"u\":{\"x\":4,\"r\":9,\"v\":0},\"d\":{\"rows\":{\"t\":{\"k1\":{\"n\":\"Run\"}}},\"gone\":{}}}");
        assertTrue(commit, commit.contains("\"x\":4") && commit.contains("\"r\":9"));
        String update = reply("updateData", "{" + auth + ",\"u\":{\"v\":1}}");
        assertTrue(update, update.contains("\"d\":{\"t\":{\"k1\":{\"n\":\"Run\"}}}"));

        byte[] media = "picture bytes".getBytes(StandardCharsets.UTF_8);
        Post upload = new Post("commitMedia", "{" + auth + ",\"u\":{\"x\":7,\"r\":1,\"v\":1},\"d\":{\"n\":\"a.jpg\"}}", "media", media, false);
        upload.pause();
        assertTrue(upload.getResponseBody().contains("\"r\":\"s\""));
        // m carries the byte count that was uploaded. rawReply sends the reply bytes into raw,
        // which must equal the uploaded bytes exactly.
        Post download = new Post("downloadMedia", "{" + auth + ",\"u\":{\"x\":7,\"r\":1,\"v\":1},\"m\":" + media.length + "}", null, null, true);
        download.pause();
        assertTrue(download.isFinished());
        assertArrayEquals(media, download.raw.toByteArray());
        // A wrong password gets a non-200 status, so the raw download fails.
        Post refused = new Post("downloadMedia", "{\"l\":\"5e6f\",\"p\":\"no\",\"u\":{\"v\":1},\"m\":1}", null, null, true);
        refused.pause();
        assertEquals(2, refused.getState());
    }

    @Test
    public void versionAwardsAndPromo() {
        String version = reply("checkNewVersion", "{\"c\":1540,\"a\":1540}");
        // 1600 and the two notes come from the start arguments, with the notes split on the bar.
        assertTrue(version, version.contains("\"n\":1600") && version.contains("\"en\":[\"One\",\"Two\"]"));
        // Each addAwards reply holds the count sent, followed by ;1.
        assertTrue(reply("addAwards", "{\"k\":\"9f-aa-20261214-0001\",\"c\":3,\"s\":true}").contains("\"a\":\"3;1\""));
        assertTrue(reply("addAwards", "{\"k\":\"9f-aa-20261215-0002\",\"c\":4,\"s\":true}").contains("\"a\":\"4;1\""));
        assertEquals("{\"r\":\"f\",\"e\":{\"c\":210}}", reply("checkPromoCode", "{\"c\":\"FREE\",\"h\":\"x\",\"s\":\"1540\"}"));
        assertEquals("{\"r\":\"s\"}", reply("addStatistics", "{}"));
    }

    @Test
    public void maintenanceCarriesItsEndDate() throws Exception {
        LocalServer.stop();
        // A start with only the maintenance argument makes the login fail with code 2, and the
        // configured end string comes back as d.
        LocalServer.start("-Dmaintenance=2099-01-01 10:00:00");
        try {
            assertEquals("{\"r\":\"f\",\"e\":{\"c\":2,\"d\":\"2099-01-01 10:00:00\"}}", post("loginUser", "{\"l\":\"x\",\"p\":\"y\"}").getResponseBody());
        } finally {
            LocalServer.stop();
            // startServer restarts the normal server and updates port, so the following reply and
            // the later tests see normal behaviour again.
            startServer();
        }
        assertTrue(reply("loginUser", "{\"l\":\"x\",\"p\":\"y\"}").contains("\"c\":201"));
    }

    @Test
    public void unreachableServerGivesCodeOne() throws Exception {
        int closed;
        // Binding port 0 picks a free port. Closing the socket at once leaves nothing listening
        // there, so the connection attempt fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String saved = System.getProperty(NetworkTask.SERVER_URL_PROPERTY);
        System.setProperty(NetworkTask.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closed + "/api.php");
        try {
            Post p = post("loginUser", "{\"l\":\"x\",\"p\":\"y\"}");
            // A failed connection ends in state 2 with error code 1 and no body, unlike a server
            // reply that carries a failure code.
            assertEquals(2, p.getState());
            assertEquals(1, p.getErrorCode());
            assertNull(p.getResponseBody());
        } finally {
            System.setProperty(NetworkTask.SERVER_URL_PROPERTY, saved);
        }
    }
}
