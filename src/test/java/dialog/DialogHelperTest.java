/*
 * Checks that DialogHelper.getErrorMessage picks a message resource from the group number before
 * the dash of an error code. Groups 1 to 4 have their own text. An unknown group, a code with
 * nothing before the dash, and null all get the generic text.
 */
package dialog;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import soltalio.organizer.R;

public class DialogHelperTest {

    @Test
    public void errorCodeGroupPicksTheMessage() {
        assertEquals(R.string.text_error_code_database, DialogHelper.getErrorMessage("1-135"));
        assertEquals(R.string.text_error_code_action, DialogHelper.getErrorMessage("2-8"));
        assertEquals(R.string.text_error_code_backup, DialogHelper.getErrorMessage("3-4"));
        assertEquals(R.string.text_error_code_settings, DialogHelper.getErrorMessage("4-16"));
        assertEquals(R.string.text_error_code, DialogHelper.getErrorMessage("5-1"));
        // With nothing before the dash there is no group, so the generic text is used, just as for
        // null.
        assertEquals(R.string.text_error_code, DialogHelper.getErrorMessage("-1"));
        assertEquals(R.string.text_error_code, DialogHelper.getErrorMessage(null));
    }
}
