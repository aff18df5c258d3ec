/*
 * Moves focus and the soft keyboard for text fields. The InputMethodManager is fetched from the
 * view's context on each call. Showing the keyboard waits for a posted Runnable, while hiding it
 * goes straight to the window token.
 */
package app.util2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Focus, cursor and soft keyboard helpers for text fields.
 */
public abstract class EditTexts {

	/**
	 * Focuses the field and shows the keyboard for it; with moveToEnd the cursor goes after the
	 * last character. The keyboard is asked for on the next frame, since a field in a dialog that
	 * has just been shown has no window focus yet.
	 */
	public static void focusWithKeyboardOptionalEnd(final EditText editText, boolean moveToEnd) {
		if (editText == null) {
			return;
		}
		// Focus comes before the post, so the field is already the focused view when the keyboard
		// request runs.
		editText.requestFocus();
		if (moveToEnd) {
			moveCursorToEnd(editText);
		}
		editText.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = getInputMethodManager(editText);
				if (imm != null) {
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	public static void requestFocusAndShowKeyboard(EditText editText) {
		focusWithKeyboardOptionalEnd(editText, false);
	}

	/**
	 * Hides the keyboard of the window the view is in.
	 */
	public static void hideKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = getInputMethodManager(view);
		if (imm != null) {
			// The window token, not the view, tells the manager which window's keyboard to hide.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void moveCursorToEnd(EditText editText) {
		// A selection at the text length puts the cursor after the last character, for example
		// after the fifth in "hello". The field must not be null here.
		editText.setSelection(editText.getText().length());
	}

	static InputMethodManager getInputMethodManager(View view) {
		// getSystemService may give null, which is why the callers check the result before using
		// it.
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
