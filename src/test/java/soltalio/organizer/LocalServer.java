/*
 * Runs the stub server as a separate JVM and points the app at it through a system property. start
 * picks a free port, launches the server, waits for its first output line and then publishes
 * url(). stop clears the property and ends the process. port and process are static, so a second
 * start replaces the handle that stop acts on.
 */
package soltalio.organizer;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.server.NetworkTask;

/**
 * The local server (stubs/server/OrganizerServer.java) as a process of its own on a free
 * 127.0.0.1 port, with the app pointed at it.
 */
public final class LocalServer {

    public static int port;
    private static Process process;

    private LocalServer() {
    }

    /** Starts the server with the given -D options and waits until it listens. */
    public static void start(String... options) throws Exception {
        // Binding port 0 lets the OS choose a free port. The socket is closed at once so that the
        // server process can bind that number itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        // This is the java binary of the JVM running the tests; given a .java file, it compiles
        // and runs that single source file.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The options go before the source file so that the launcher reads them as JVM options
        // rather than as program arguments.
        command.addAll(Arrays.asList(options));
        command.add("stubs/server/OrganizerServer.java");
        command.add(String.valueOf(port));
        // Stderr is merged into stdout, so if the server fails to start, its error text is the
        // first line read and appears in the assertion message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // A null line means the process exited before printing anything.
        assertTrue(String.valueOf(line), line != null && line.contains("listening"));
        // Keep draining the server's log so it never blocks on a full pipe.
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
        drain.setDaemon(true);
        drain.start();
        System.setProperty(NetworkTask.SERVER_URL_PROPERTY, url());
    }

    public static String url() {
        return "http://127.0.0.1:" + port + "/api.php";
    }

    public static void stop() throws Exception {
        System.clearProperty(NetworkTask.SERVER_URL_PROPERTY);
        if (process != null) {
            process.destroy();
            // Waits at most ten seconds for the process to end, and returns either way.
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
