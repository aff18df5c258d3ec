/*
 * Checks the raw SQL upgrade scripts for steps 9 to 21 as files on disk. read loads
 * upgrade_N_N+1.sql, statements splits the text on ';' and drops blank pieces, and code removes
 * comment lines so only SQL is compared. Each step must end by setting v in a to its target
 * version, no statement may be only comments, and two steps must keep their placeholder tokens.
 */
package app.store2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The raw scripts OrganizerOpenHelper runs from version 9 to 22: one per step, each run as its
 * statements split on ';'.
 */
public class UpgradeScriptsTest {

	static String read(int from) throws IOException {
		// The path is relative to the working directory, so the test has to run from the module
		// root; from 9 reads upgrade_9_10.sql.
		final Path path = Paths.get("src/main/res/raw", "upgrade_" + from + "_" + (from + 1) + ".sql");
		assertTrue(path + " is missing", Files.exists(path));
		return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
	}

	static ArrayList<String> statements(String script) {
		final ArrayList<String> ret = new ArrayList<>();
		for (String statement : script.split(";")) {
			// Pieces that are blank after trimming, such as the text after the last ';', are
			// dropped.
			if (statement.trim().length() > 0) ret.add(statement.trim());
		}
		return ret;
	}

	/**
	 * A statement may start with comment lines; whatever follows them must be SQL.
	 */
	static String code(String statement) {
		final StringBuilder ret = new StringBuilder();
		// Only whole lines starting with -- are dropped; the rest are trimmed and joined with
		// single spaces, so a statement spread over several lines compares as one line.
		for (String line : statement.split("\n")) {
			if (!line.trim().startsWith("--")) ret.append(line.trim()).append(' ');
		}
		return ret.toString().trim();
	}

	@Test
	public void everyStepEndsAtItsVersion() throws IOException {
		// from runs 9 to 21, the thirteen steps up to version 22; for from 9 the last statement
		// must read UPDATE a SET v=10.
		for (int from = 9; from <= 21; from++) {
			final ArrayList<String> statements = statements(read(from));
			assertFalse(statements.isEmpty());
			assertEquals("UPDATE a SET v=" + (from + 1), code(statements.get(statements.size() - 1)));
		}
	}

	@Test
	public void noStatementIsOnlyAComment() throws IOException {
		for (int from = 9; from <= 21; from++) {
			for (String statement : statements(read(from))) {
				assertTrue("upgrade_" + from + ": " + statement, code(statement).length() > 0);
			}
		}
	}

	@Test
	public void localizedStepsCarryTheirPlaceholders() throws IOException {
		// Step 10 to 11 must keep the section and category name tokens, and step 12 to 13 the time
		// zone tokens, left as text in the file.
		final String seeds = read(10);
		for (String name : new String[] { "___SECTION_DEFAULT___", "___SECTION_HOME___", "___SECTION_WORK___",
				"___CATEGORY_NEXT_WEEK___", "___CATEGORY_NEXT_MONTH___", "___CATEGORY_SOMETIME___" }) {
			assertTrue(name, seeds.contains(name));
		}
		final String zones = read(12);
		assertTrue(zones.contains("___TIME_ZONE___"));
		assertTrue(zones.contains("___TIME_ZONE_ID___"));
	}
}
