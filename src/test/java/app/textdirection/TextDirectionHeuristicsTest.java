/*
 * Checks TextDirectionHeuristics on ranges given as start and count. LTR and RTL ignore the text,
 * the first-strong ones follow the first strong character and fall back to their named direction,
 * ANYRTL_LTR looks for right-to-left anywhere in the range, and a range past the end throws.
 */
package app.textdirection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextDirectionHeuristicsTest {

	/**
	 * Two Hebrew letters, which are strong right-to-left characters.
	 */
	private static final String HEBREW = "\u05d0\u05d1";

	@Test
	public void fixedHeuristicsIgnoreTheText() {
		assertFalse(TextDirectionHeuristics.LTR.isRtl(HEBREW, 0, 2));
		assertTrue(TextDirectionHeuristics.RTL.isRtl("ab", 0, 2));
	}

	@Test
	public void firstStrongDecidesByTheFirstStrongCharacter() {
		assertTrue(TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl("1 " + HEBREW + "ab", 0, 6));
		assertFalse(TextDirectionHeuristics.FIRSTSTRONG_LTR.isRtl("ab" + HEBREW, 0, 4));
		// No strong character at all, so the RTL fallback decides.
		assertTrue(TextDirectionHeuristics.FIRSTSTRONG_RTL.isRtl("123", 0, 3));
	}

	@Test
	public void anyRtlFindsRightToLeftAnywhere() {
		assertTrue(TextDirectionHeuristics.ANYRTL_LTR.isRtl("ab" + HEBREW, 0, 4));
		// Count 2 covers only ab, so the Hebrew beyond the range is not seen.
		assertFalse(TextDirectionHeuristics.ANYRTL_LTR.isRtl("ab" + HEBREW, 0, 2));
	}

	@Test
	public void charArrayFormReadsTheSameRange() {
		// Start 2 and count 2 select just the Hebrew letters in the array.
		assertTrue(TextDirectionHeuristics.ANYRTL_LTR.isRtl(("ab" + HEBREW).toCharArray(), 2, 2));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rangePastTheEndThrows() {
		// Start 2 plus count 2 reaches 4, past the length of 3.
		TextDirectionHeuristics.LTR.isRtl("abc", 2, 2);
	}
}
