/*
 * Treats a layout's owners as the sources that call setContentView on it, hands those owners down
 * to layouts a ViewStub pulls in, and then searches the owners' text for each onClick name. All
 * matching is plain regex over file text, so only literal forms count: a layout set through a
 * variable has no owner, and every handler in it is reported. Paths are relative, so the tests
 * must run from the module directory.
 */
package soltalio.organizer.res;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * Checks that every android:onClick in a layout names a public void method taking a View in the
 * activity that shows the layout, and that every ViewStub points at an existing layout. The
 * activity is the one whose source calls setContentView on the layout; a layout that a ViewStub
 * inflates belongs to the activity of the layout holding the stub.
 */
public class LayoutOnClickTest {

    static final Path LAYOUTS = Paths.get("src/main/res/layout");
    static final Pattern CONTENT_VIEW = Pattern.compile("setContentView\\(\\s*R\\.layout\\.(\\w+)\\s*\\)");
    static final Pattern ON_CLICK = Pattern.compile("android:onClick=\"(\\w+)\"");
    /**
     * Captures the name in a ViewStub's android:layout; [^>] keeps the search inside one tag, so a
     * stub without that attribute is skipped rather than borrowing one from a later tag.
     */
    static final Pattern STUB_LAYOUT = Pattern.compile("<ViewStub[^>]*?android:layout=\"@layout/(\\w+)\"", Pattern.DOTALL);

    /**
     * Wraps IOException in an AssertionError carrying the path, so the test fails naming the
     * unreadable file.
     */
    static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(path.toString(), e);
        }
    }

    static List<Path> javaSources() throws IOException {
        List<Path> result = new ArrayList<>();
        // Either root may be absent and is then skipped; with neither, no layout has an owner.
        for (String root : new String[] {"src/main/java", "src/pending/java"}) {
            Path dir = Paths.get(root);
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    result.addAll(files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()));
                }
            }
        }
        return result;
    }

    /** Layout name to the sources that set it as their content view. */
    static Map<String, List<String>> contentViewOwners() throws IOException {
        Map<String, List<String>> owners = new HashMap<>();
        for (Path source : javaSources()) {
            String text = read(source);
            Matcher m = CONTENT_VIEW.matcher(text);
            while (m.find()) {
                // Stores the whole source text, since handlers are searched in it later; a source
                // setting one layout twice is listed twice, which anyMatch tolerates.
                owners.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(text);
            }
        }
        return owners;
    }

    static String layoutName(Path path) {
        String name = path.getFileName().toString();
        // Drops the last four characters without checking them: activity_main.xml gives
        // activity_main.
        return name.substring(0, name.length() - ".xml".length());
    }

    @Test
    public void onClickHandlersExistInTheirActivities() throws IOException {
        Map<String, List<String>> owners = contentViewOwners();
        List<Path> layouts;
        try (Stream<Path> files = Files.list(LAYOUTS)) {
            layouts = files.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // A stubbed layout is shown by the activity of the layout that holds the stub.
        for (Path layout : layouts) {
            Matcher stub = STUB_LAYOUT.matcher(read(layout));
            // This is a single pass in Files.list order, so an inner stub's layout inherits owners
            // only if the layout holding it already gained them from an earlier visit.
            while (stub.find()) {
                List<String> holders = owners.get(layoutName(layout));
                if (holders != null) {
                    owners.computeIfAbsent(stub.group(1), k -> new ArrayList<>()).addAll(holders);
                }
            }
        }
        List<String> missing = new ArrayList<>();
        int checked = 0;
        for (Path layout : layouts) {
            List<String> sources = owners.get(layoutName(layout));
            Matcher click = ON_CLICK.matcher(read(layout));
            while (click.find()) {
                String handler = click.group(1);
                // Splicing the name in unquoted works because ON_CLICK captured only word
                // characters; the pattern accepts public void onSave(final View v) but not a
                // qualified android.view.View or a modifier between public and void.
                Pattern method = Pattern.compile("public\\s+void\\s+" + handler + "\\s*\\(\\s*(final\\s+)?View\\s+\\w+\\s*\\)");
                // A layout without owners fails each of its handlers; with several owners, one
                // match suffices.
                boolean found = sources != null && sources.stream().anyMatch(s -> method.matcher(s).find());
                checked++;
                if (!found) {
                    missing.add(layoutName(layout) + ": " + handler);
                }
            }
        }
        // Keeps the test from passing when no layout is found or the onClick pattern stops
        // matching.
        assertTrue("no android:onClick found", checked > 0);
        if (!missing.isEmpty()) {
            fail("handlers without a public void method(View) in the activity: " + missing);
        }
    }

    @Test
    public void viewStubsPointAtExistingLayouts() throws IOException {
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.list(LAYOUTS)) {
            for (Path layout : files.collect(Collectors.toList())) {
                Matcher stub = STUB_LAYOUT.matcher(read(layout));
                while (stub.find()) {
                    // Only the unqualified layout folder is consulted, so a target that exists
                    // only under, say, layout-land counts as missing.
                    if (!Files.exists(LAYOUTS.resolve(stub.group(1) + ".xml"))) {
                        missing.add(layoutName(layout) + " -> " + stub.group(1));
                    }
                }
            }
        }
        assertTrue("stubs pointing at missing layouts: " + missing, missing.isEmpty());
    }
}
