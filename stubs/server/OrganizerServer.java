/*
 * OrganizerServer: a local stand-in for the app's web server (the one URL that NetworkTask posts
 * to), for runs and tests that must not reach the real address. JDK only, no build needed:
 *
 *     java stubs/server/OrganizerServer.java [port]          (default port 8080)
 *
 * and point the app at it with the system property organizer.server.url, e.g.
 * -Dorganizer.server.url=http://127.0.0.1:8080/api.php (any path is served).
 *
 * Optional system properties of the server itself (java -Dname=value stubs/server/...):
 *   latest.version=1541          the build number checkNewVersion answers (default 1540, the app's)
 *   latest.notes.en=a|b          the new-version notes of one language, lines split on '|'
 *   maintenance=2030-01-01 10:00:00   answer every action with code 2 (maintenance) until that UTC time
 *
 * The protocol (app/server/*.java): every request is a multipart/form-data POST with the parts
 * k (api key), n (action name), v, c, w (app version), a (request JSON) and, for some actions, a
 * file part f. Replies are JSON: {"r":"s",...} on success, {"r":"f","e":{"c":code[,"d":date]}}
 * on failure; downloadMedia answers with the raw bytes, and with a non-200 status on failure.
 * Accounts are kept in memory under the login hash "l" the app sends, with its password hash "p";
 * the server never sees an e-mail or password.
 *
 * Error codes the app knows: 1 unavailable, 2 maintenance, 3 no access, 4 IP blocked,
 * 5 account blocked, 200 already registered, 201 wrong login or password, 202 too many media,
 * 210 promo code incorrect. A promo code is a licence, so checkPromoCode is always refused (210).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * All state lives in this instance's fields and is lost when the process ends. Requests run on up
 * to four pool threads, but dispatch and downloadMedia are synchronized, so accounts, awards and
 * statistics only change under the instance lock. authorize takes no lock of its own and is called
 * only from those two methods.
 */
public class OrganizerServer {

    /** One account: the hashes the app sent and the data synced under it. */
    static final class Account {
        /**
         * Replaced by changePassword and compared with equals in authorize, so the hash must match
         * character for character.
         */
        String password;
        /**
         * Taken from nextAccountId at registration, so the first account gets 1; it also seeds
         * itemId until a commit sends its own "x".
         */
        final long id;
        // The "u" block the app reads back: x, r, v (always sent) and y.
        long itemId;
        /**
         * revision and comment are set only by commitData when its "u" block carries "r" or "y";
         * version is raised on every commitData.
         */
        long revision;
        long version;
        String comment;
        /**
         * Null until the first commitData stores a map of tables; updateData answers an empty map
         * while it is not a Map.
         */
        Object data;
        /**
         * Kept in upload order; commitMedia drops any earlier entry with the same item and
         * revision, and downloadMedia searches from the end.
         */
        final List<Media> media = new ArrayList<>();

        Account(long id, String password) {
            this.id = id;
            this.password = password;
            this.itemId = id;
        }

        /**
         * A LinkedHashMap keeps x, r, v, y in that order in the JSON. "y" is left out while
         * comment is null, that is, until a commit has carried one.
         */
        Map<String, Object> user() {
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("x", itemId);
            u.put("r", revision);
            u.put("v", version);
            if (comment != null) u.put("y", comment);
            return u;
        }
    }

    /** One uploaded media file with the "u" values it was committed with. */
    static final class Media {
        /**
         * Items are matched on itemId and revision together, never on itemId alone.
         */
        final long itemId;
        final long revision;
        final byte[] bytes;

        Media(long itemId, long revision, byte[] bytes) {
            this.itemId = itemId;
            this.revision = revision;
            this.bytes = bytes;
        }
    }

    /** Thrown to answer {"r":"f","e":{"c":code}}. */
    static final class Failure extends Exception {
        final int code;
        /**
         * Set only for the maintenance code 2; handle writes it as "d" in the UTC yyyy-MM-dd
         * HH:mm:ss form, and a null leaves "d" out.
         */
        final Date until;

        Failure(int code, Date until) {
            super("server error " + code);
            this.code = code;
            this.until = until;
        }

        Failure(int code) { this(code, null); }
    }

    /**
     * Keyed by the login hash "l". registerUser refuses a key already present, and deleteUser
     * removes one.
     */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    // Award counts per installation (the uuid in front of the key), per day
    final Map<String, TreeMap<Integer, Integer>> awards = new LinkedHashMap<>();
    /**
     * Raw bytes of each addStatistics file part, in arrival order.
     */
    final List<byte[]> statistics = new ArrayList<>();
    /**
     * Only ever incremented, so an id is not reused after deleteUser.
     */
    long nextAccountId = 1;
    /**
     * Integer.getInteger reads the system property and falls back to 1540 when it is missing or
     * not an integer.
     */
    int latestVersion = Integer.getInteger("latest.version", 1540);
    /**
     * A TreeMap, so checkNewVersion lists the languages in sorted order.
     */
    final Map<String, List<String>> versionNotes = new TreeMap<>();
    /**
     * Null means no maintenance. dispatch and downloadMedia compare it with the clock on every
     * call, so service resumes on its own once the time has passed.
     */
    Date maintenanceUntil;
    HttpServer http;

    /**
     * Each latest.notes.<lang> property becomes one list under <lang>; for example
     * -Dlatest.notes.en=a|b gives "en" -> [a, b]. The bar is escaped because split takes a regex,
     * and split drops trailing empty strings, so "a|" gives [a].
     */
    public OrganizerServer() {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("latest.notes.")) {
                versionNotes.put(name.substring("latest.notes.".length()), List.of(System.getProperty(name).split("\\|")));
            }
        }
        String maintenance = System.getProperty("maintenance");
        if (maintenance != null && !maintenance.isEmpty()) {
            try {
                // Parsed as UTC. A value in the wrong form throws here, so the server fails at
                // construction instead of starting without maintenance.
                maintenanceUntil = utcFormat().parse(maintenance);
            } catch (ParseException e) {
                throw new IllegalArgumentException("maintenance must read yyyy-MM-dd HH:mm:ss: " + maintenance);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Integer.parseInt throws on an argument that is not a number, which ends main before
        // anything binds.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        OrganizerServer server = new OrganizerServer();
        int bound = server.start(port);
        // Prints the port actually bound, which differs from the argument when 0 was passed; the
        // flush lets a process reading stdout see the line at once.
        System.out.println("OrganizerServer listening on http://127.0.0.1:" + bound + "/api.php");
        System.out.flush();
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and returns the port bound. */
    public int start(int port) throws IOException {
        // Bound to loopback only, so other hosts cannot reach it; a backlog of 0 asks for the
        // system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context on "/" matches every request path, which is why any URL path is served.
        http.createContext("/", this::handle);
        // Four threads let requests be read and parsed in parallel, while the actions themselves
        // still serialize on the synchronized methods.
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        // Reads the port back from the socket, so callers passing 0 learn the free port chosen.
        return http.getAddress().getPort();
    }

    public void stop() {
        // Does nothing if start never ran; a delay of 0 stops without waiting for open exchanges.
        if (http != null) http.stop(0);
    }

    /**
     * SimpleDateFormat is not thread-safe, so each caller gets a new one instead of sharing a
     * field across the pool threads.
     */
    static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------------------------------

    void handle(HttpExchange exchange) throws IOException {
        // A non-POST request gets 405 and an unparsable multipart body gets 400. downloadMedia
        // answers raw bytes with an HTTP status, every other action a JSON envelope with status
        // 200, and any unchecked exception a 500 carrying its text.
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Part> parts;
            try {
                // Multipart.parse reports every malformed body as IllegalArgumentException, whose
                // message becomes the 400 body.
                parts = Multipart.parse(contentType, readAll(exchange.getRequestBody()));
            } catch (IllegalArgumentException e) {
                reply(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Part name = parts.get("n");
            Part json = parts.get("a");
            Part file = parts.get("f");
            // A missing "n" part gives the empty action, which dispatch rejects with code 3.
            String action = name == null ? "" : name.text();
            Map<String, Object> request;
            try {
                // A missing "a" part reads as an empty object, and valid JSON that is not an
                // object, such as an array, also becomes an empty map. Malformed JSON leaves
                // request null, so the request is still logged and then fails with code 3 instead
                // of 400.
                Object parsed = Json.parse(json == null ? "{}" : json.text());
                request = parsed instanceof Map ? cast(parsed) : new LinkedHashMap<>();
            } catch (IllegalArgumentException e) {
                request = null;
            }
            log(action + " " + (json == null ? "" : json.text()) + (file == null ? "" : " +file " + file.filename + " " + file.body.length + " bytes"));

            if ("downloadMedia".equals(action)) {
                // Raw bytes, no envelope: every 200 counts as success, so failures use the status.
                try {
                    if (request == null) throw new Failure(3);
                    reply(exchange, 200, downloadMedia(request));
                } catch (Failure f) {
                    // Codes map to statuses: 201 gives 403, 1 or 2 gives 503, and anything else
                    // (3, or 404 for a missing item) gives 404. The "d" time of a maintenance
                    // failure is not sent on this path.
                    reply(exchange, f.code == 201 ? 403 : f.code == 2 || f.code == 1 ? 503 : 404, ("error " + f.code).getBytes(StandardCharsets.UTF_8));
                }
                return;
            }

            Map<String, Object> answer;
            try {
                if (request == null) throw new Failure(3);
                answer = dispatch(action, request, file);
                // "r" is added after the action's own keys, so a login answers
                // {"u":{...},"r":"s"}.
                answer.put("r", "s");
            } catch (Failure f) {
                answer = new LinkedHashMap<>();
                answer.put("r", "f");
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("c", f.code);
                if (f.until != null) e.put("d", utcFormat().format(f.until));
                answer.put("e", e);
            }
            // Failures also go out with status 200; the app tells them apart by "r".
            reply(exchange, 200, Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            // IOException is not caught here and propagates to the HttpServer.
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Only a 200 body starting with '{' is labelled JSON; error texts and media bytes go out
        // as octet-stream.
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.length > 0 && body[0] == '{' ? "application/json; charset=utf-8" : "application/octet-stream");
        // With sendResponseHeaders, -1 means no body at all, while 0 would ask for chunked
        // encoding, so an empty body must use -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the response stream is what completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Loops until read reports end of stream with -1, copying 8 KB at a time.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /**
     * The cast checks only that the object is a Map; its key and value types are not checked, so
     * callers test instanceof Map before passing a value in.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    // ------------------------------------------------------------------------------------------
    // Actions
    // ------------------------------------------------------------------------------------------

    synchronized Map<String, Object> dispatch(String action, Map<String, Object> a, Part file) throws Failure {
        // The maintenance check runs before the switch, so every action, registerUser and
        // checkNewVersion included, answers code 2 with the end time. Date.before means that from
        // the stated second onward requests are served again.
        if (maintenanceUntil != null && new Date().before(maintenanceUntil)) throw new Failure(2, maintenanceUntil);
        // Each case fills this map; handle then adds "r" or replaces it with a failure envelope.
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (action) {
            case "registerUser": {
                // Both hashes must be present and non-empty, or the answer is code 3; a login
                // already held gives 200, and success answers a bare {"r":"s"}.
                String login = required(a, "l");
                String password = required(a, "p");
                if (accounts.containsKey(login)) throw new Failure(200);
                // The post-increment hands out 1, 2, 3 and so on in registration order.
                Account account = new Account(nextAccountId++, password);
                accounts.put(login, account);
                return answer;
            }
            case "loginUser":
            case "getStatus": {
                // Both actions return only the "u" block; unknown credentials give 201.
                answer.put("u", authorize(a).user());
                return answer;
            }
            case "changePassword": {
                Account account = authorize(a);
                // The old hash is checked first by authorize; the new one comes under the request
                // key "n", which is distinct from the form part named n, and must be non-empty.
                account.password = required(a, "n");
                return answer;
            }
            case "deleteUser": {
                authorize(a);
                // Removes the same "l" just authorized, so the account's data and media go with it
                // and a later login gets 201.
                accounts.remove(required(a, "l"));
                return answer;
            }
            case "updateData": {
                Account account = authorize(a);
                // The whole stored map of tables goes back on every call, or an empty map before
                // the first commit.
                answer.put("d", account.data instanceof Map ? account.data : new LinkedHashMap<>());
                answer.put("u", account.user());
                return answer;
            }
            case "commitData": {
                Account account = authorize(a);
                // A missing "u" leaves x, r and y unchanged and counts "v" as 0.
                Map<String, Object> u = a.get("u") instanceof Map ? cast(a.get("u")) : new LinkedHashMap<>();
                // The data is a map of tables, each a map of rows by sync key: commit sends the
                // changed rows under "rows" (taking the place of those of their keys) and the keys
                // deleted under "gone"; updateData returns the whole map.
                Map<String, Object> data = account.data instanceof Map ? cast(account.data) : new LinkedHashMap<>();
                Map<String, Object> d = a.get("d") instanceof Map ? cast(a.get("d")) : new LinkedHashMap<>();
                if (d.get("rows") instanceof Map) {
                    for (Map.Entry<String, Object> e : cast(d.get("rows")).entrySet()) {
                        // Rows merge into their table by key. For example, stored notes {k1:A}
                        // plus rows {notes:{k2:B}} gives notes {k1:A, k2:B}, while a row under k1
                        // would replace A. A table sent as something other than a map is skipped.
                        if (e.getValue() instanceof Map) cast(data.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>())).putAll(cast(e.getValue()));
                    }
                }
                if (d.get("gone") instanceof Map) {
                    for (Map.Entry<String, Object> e : cast(d.get("gone")).entrySet()) {
                        // For example, gone {notes:["k1"]} removes row k1 from notes. Absent keys
                        // are ignored, and only string entries can match because row keys parsed
                        // from JSON objects are strings. Rows are applied first, so a key both
                        // written and gone ends up deleted.
                        if (data.get(e.getKey()) instanceof Map && e.getValue() instanceof List) cast(data.get(e.getKey())).keySet().removeAll((List<?>) e.getValue());
                    }
                }
                // Needed when data was created fresh above, because it is not yet attached to the
                // account.
                account.data = data;
                if (u.containsKey("x")) account.itemId = number(u, "x");
                if (u.containsKey("r")) account.revision = number(u, "r");
                if (u.containsKey("y")) account.comment = string(u, "y");
                // The version counts the commits the server took, so a client sees its copy is stale.
                account.version = Math.max(account.version, number(u, "v")) + 1;
                answer.put("u", account.user());
                return answer;
            }
            case "commitMedia": {
                Account account = authorize(a);
                // An upload without a file part is code 3.
                if (file == null) throw new Failure(3);
                Map<String, Object> u = a.get("u") instanceof Map ? cast(a.get("u")) : new LinkedHashMap<>();
                // A missing or non-numeric "x" or "r" counts as 0.
                long itemId = number(u, "x");
                long revision = number(u, "r");
                // A newer upload of the same item and revision replaces the older one.
                account.media.removeIf(m -> m.itemId == itemId && m.revision == revision);
                account.media.add(new Media(itemId, revision, file.body));
                // The answer carries the account's own "u" block; the media upload does not change
                // its x, r or v.
                answer.put("u", account.user());
                return answer;
            }
            case "checkNewVersion": {
                // No credentials are checked, so any client can ask. "f" is a sorted copy of the
                // notes, {} when none were configured.
                answer.put("n", latestVersion);
                answer.put("f", new TreeMap<>(versionNotes));
                return answer;
            }
            case "addAwards": {
                // addAwards checks no credentials; the installation is identified only by the key.
                String key = required(a, "k");
                // "<install uuid>-<today>-<sequence>": the uuid itself holds dashes, so parse from the end.
                int last = key.lastIndexOf('-');
                // For example, "aa-bb-19000-4" gives last at the dash before 4 and before at the
                // dash before 19000, so day is 19000 and the installation is "aa-bb". A key with
                // one dash, or an empty uuid such as "-5-1", gives before <= 0 and code 3.
                int before = last > 0 ? key.lastIndexOf('-', last - 1) : -1;
                if (before <= 0) throw new Failure(3);
                int day;
                try {
                    // A day that is not an integer, or is out of int range, is code 3.
                    day = Integer.parseInt(key.substring(before + 1, last));
                } catch (NumberFormatException e) {
                    throw new Failure(3);
                }
                TreeMap<Integer, Integer> days = awards.computeIfAbsent(key.substring(0, before), k -> new TreeMap<>());
                // A second report for the same day replaces the first, and a missing "c" stores 0.
                days.put(day, (int) number(a, "c"));
                // The answer is the ranking AwardsActivity charts: "count;installations" for each
                // award count reported (each installation's latest), by ascending count.
                TreeMap<Integer, Integer> ranking = new TreeMap<>();
                // lastEntry is the highest day, not the latest report. For example, A {5:2, 6:4},
                // B {6:4} and C {6:1} give ranking {1:1, 4:2}, written as "1;1|4;2". Every day map
                // already holds at least one entry, so lastEntry is never null.
                for (TreeMap<Integer, Integer> d : awards.values()) ranking.merge(d.lastEntry().getValue(), 1, Integer::sum);
                StringBuilder s = new StringBuilder();
                for (Map.Entry<Integer, Integer> e : ranking.entrySet()) {
                    if (s.length() > 0) s.append('|');
                    s.append(e.getKey()).append(';').append(e.getValue());
                }
                answer.put("a", s.toString());
                return answer;
            }
            case "addStatistics": {
                // Without a file part the action still succeeds and stores nothing.
                if (file != null) statistics.add(file.body);
                return answer;
            }
            case "checkPromoCode":
                // A promo code would be a licence: this stand-in never grants one.
                throw new Failure(210);
            default:
                // Any unknown name, including the empty one from a missing part, is code 3.
                throw new Failure(3);
        }
    }

    synchronized byte[] downloadMedia(Map<String, Object> a) throws Failure {
        // handle calls this method directly rather than through dispatch, so the maintenance check
        // has to be repeated here.
        if (maintenanceUntil != null && new Date().before(maintenanceUntil)) throw new Failure(2, maintenanceUntil);
        Account account = authorize(a);
        Map<String, Object> u = a.get("u") instanceof Map ? cast(a.get("u")) : new LinkedHashMap<>();
        long itemId = number(u, "x");
        long revision = number(u, "r");
        // commitMedia keeps at most one entry per item and revision, so the first match found is
        // the only one; the stored array itself is returned.
        for (int i = account.media.size() - 1; i >= 0; i--) {
            Media m = account.media.get(i);
            if (m.itemId == itemId && m.revision == revision) return m.bytes;
        }
        // handle turns this code into HTTP 404.
        throw new Failure(404);
    }

    /** The account of "l" when "p" is its password hash; otherwise code 201. */
    Account authorize(Map<String, Object> a) throws Failure {
        // A missing "l" looks up null, which registerUser never stores, so it ends in 201.
        Account account = accounts.get(string(a, "l"));
        // An unknown login and a wrong hash both give 201; a missing "p" compares against null and
        // fails too.
        if (account == null || !account.password.equals(string(a, "p"))) throw new Failure(201);
        return account;
    }

    /**
     * Missing or empty gives code 3; a non-string value goes through String.valueOf, so 5 is
     * accepted as "5".
     */
    static String required(Map<String, Object> a, String key) throws Failure {
        String value = string(a, key);
        if (value == null || value.isEmpty()) throw new Failure(3);
        return value;
    }

    /**
     * Returns the text of any parsed value: 12 gives "12", 1.5 gives "1.5", true gives "true";
     * only a missing key or JSON null gives null.
     */
    static String string(Map<String, Object> a, String key) {
        Object value = a.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Doubles are truncated (2.9 gives 2), numeric strings are parsed, and everything else,
     * including "1.5" as a string or a missing key, gives 0.
     */
    static long number(Map<String, Object> a, String key) {
        Object value = a.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // multipart/form-data
    // ------------------------------------------------------------------------------------------

    static final class Part {
        /**
         * filename is null for plain fields and body holds the part's bytes exactly as sent.
         */
        final String name;
        final String filename;
        final byte[] body;

        Part(String name, String filename, byte[] body) {
            this.name = name;
            this.filename = filename;
            this.body = body;
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    static final class Multipart {
        /**
         * For example, the body --B CRLF Content-Disposition: form-data; name="n" CRLF CRLF
         * loginUser CRLF --B-- yields one part n with the text loginUser. The type check ignores
         * case, and the boundary runs from "boundary=" to the end of the header, with surrounding
         * quotes removed.
         */
        static Map<String, Part> parse(String contentType, byte[] body) {
            if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("multipart/form-data")) throw new IllegalArgumentException("multipart/form-data expected");
            int at = contentType.indexOf("boundary=");
            if (at < 0) throw new IllegalArgumentException("no boundary");
            String boundary = contentType.substring(at + "boundary=".length()).trim();
            if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) boundary = boundary.substring(1, boundary.length() - 1);
            // ISO-8859-1 turns each boundary character into one byte, matching the raw body bytes.
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            Map<String, Part> parts = new LinkedHashMap<>();
            // Anything before the first delimiter, the preamble, is skipped.
            int start = indexOf(body, delimiter, 0);
            if (start < 0) throw new IllegalArgumentException("no parts");
            while (true) {
                int from = start + delimiter.length;
                // "--" after the delimiter closes the body
                if (from + 1 < body.length && body[from] == '-' && body[from + 1] == '-') break;
                // The line break after a delimiter is skipped, so the part headers start at from.
                if (from + 1 < body.length && body[from] == '\r' && body[from + 1] == '\n') from += 2;
                // The CRLF before the next delimiter belongs to that delimiter, so it is not part
                // of the content.
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), from);
                if (next < 0) throw new IllegalArgumentException("unterminated part");
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
                // A blank line must end the headers before the next delimiter; otherwise the part
                // is refused.
                if (headerEnd < 0 || headerEnd > next) throw new IllegalArgumentException("part without headers");
                String headers = new String(body, from, headerEnd - from, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
                String name = attribute(headers, "name");
                // Parts without a name are dropped, and a repeated name keeps only the last part.
                if (name != null) parts.put(name, new Part(name, attribute(headers, "filename"), content));
                // Skipping the CRLF leaves start on the "--" of the next delimiter, so the loop's
                // closing test finds the final "--".
                start = next + 2;
            }
            return parts;
        }

        /**
         * Only the Content-Disposition line is searched, with its header name matched in any case.
         * Items are matched on key followed by "=" after trimming, so looking up name does not
         * pick up the filename item.
         */
        static String attribute(String headers, String key) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.US).startsWith("content-disposition:")) continue;
                for (String item : line.split(";")) {
                    String t = item.trim();
                    if (t.startsWith(key + "=")) {
                        String value = t.substring(key.length() + 1);
                        if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) value = value.substring(1, value.length() - 1);
                        return value;
                    }
                }
            }
            return null;
        }

        /**
         * A plain scan comparing byte by byte. A negative from starts at 0, and a pattern longer
         * than the data gives -1.
         */
        static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    // ------------------------------------------------------------------------------------------
    // JSON (objects as LinkedHashMap, arrays as List, numbers as Long or Double)
    // ------------------------------------------------------------------------------------------

    static final class Json {
        final String s;
        /**
         * The read cursor; every method leaves it just past what it consumed.
         */
        int i;

        Json(String s) { this.s = s; }

        /**
         * The text must hold exactly one value, with only whitespace after it.
         */
        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing text at " + p.i);
            return value;
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        /**
         * Objects keep their key order and a repeated key keeps its last value. Literals are
         * matched by prefix. A number takes "." or an exponent to become a Double, so "1e3" gives
         * 1000.0 and "12" gives a Long; a number too large for a long is reported as a bad number.
         */
        Object value() {
            space();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') { i++; return map; }
                while (true) {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return map;
                }
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') { i++; return list; }
                while (true) {
                    list.add(value());
                    space();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return list;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            // JSON null comes back as a Java null, so a map can hold a key whose value reads as
            // missing to string and number.
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            try {
                if (number.contains(".") || number.contains("e") || number.contains("E")) return Double.parseDouble(number);
                return Long.parseLong(number);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad number " + number);
            }
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("'" + c + "' expected at " + i);
            i++;
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        /**
         * Map keys are written through String.valueOf. Numbers and booleans are written by
         * toString, so Long 5 gives 5 and Double 1.0 gives 1.0, and any other object is written as
         * a quoted string.
         */
        static void write(StringBuilder b, Object value) {
            if (value == null) {
                b.append("null");
            } else if (value instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (value instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, item);
                }
                b.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                b.append(value);
            } else {
                quote(b, String.valueOf(value));
            }
        }

        static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
