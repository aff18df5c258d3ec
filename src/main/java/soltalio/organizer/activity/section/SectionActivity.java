package soltalio.organizer.activity.section;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;

import app.base.BaseActivity;
import app.data.model.ItemEditor2;
import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.util.DisplayUtils;

import dialog.DialogHelper;

import soltalio.organizer.R;

/**
 * Edits the name and description of the one section given as extra "a", for example when the
 * sync refused a text as too long. Saving returns the id as extra "a". CategoryActivity is the
 * same screen for a category: it overrides the item's title, loading and saving.
 */
public class SectionActivity extends BaseActivity {
	static final int MENU_SAVE = Menu.FIRST;
	/**
	 * The longest text the sync accepts, as told by MainActivity's "text too long" dialog.
	 */
	static final int MAX_TEXT_LENGTH = 2000;

	long itemId;
	ItemEditor2 editor;
	EditText nameEditText;
	EditText descriptionEditText;

	@Override
	protected int getScreenName() {
		return 35;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_editor);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle(getTitleRes());
		}

		nameEditText = findViewById(R.id.aie_name_edit_text);
		nameEditText.setHint(getTitleRes());
		descriptionEditText = findViewById(R.id.aie_description_edit_text);

		itemId = getIntent().getLongExtra("a", 0L);
		String[] texts = null;
		try {
			texts = open(itemId);
		} catch (DatabaseException e) {
			ErrorLogger.logError(e, getLogCode());
		}
		if (texts == null) {
			// A missing item or a read error leaves nothing to edit.
			finish();
			return;
		}
		// After a restart the fields restore their own text.
		if (savedInstanceState == null) {
			nameEditText.setText(texts[0]);
			descriptionEditText.setText(texts[1]);
		}
	}

	protected int getTitleRes() {
		return R.string.title_section;
	}

	/**
	 * Loads the item; its name and description, or null when it is missing.
	 */
	protected String[] open(long id) throws DatabaseException {
		editor = database.openEditor(id);
		return editor != null ? new String[] { editor.getName(), editor.getDescription() } : null;
	}

	/**
	 * Stores the texts; true when saved or unchanged.
	 */
	protected boolean store(String name, String description) throws DatabaseException {
		editor.setName(name);
		editor.setDescription(description);
		return !editor.isModified() || database.save(editor);
	}

	protected String getSaveErrorCode() {
		return "1-49";
	}

	/**
	 * The error log's code for a failed load; the next one is for a failed save.
	 */
	protected int getLogCode() {
		return 910;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.action_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finishWithTransition(true);
				return true;
			case MENU_SAVE:
				save();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An empty name or a text over the sync's limit is refused on its field; an empty description
	 * is stored as none.
	 */
	void save() {
		String name = nameEditText.getText().toString().trim();
		String description = descriptionEditText.getText().toString().trim();
		if (name.isEmpty()) {
			nameEditText.setError(getString(R.string.alert_message_enter_name));
			return;
		}
		if (name.length() > MAX_TEXT_LENGTH) {
			nameEditText.setError(getString(R.string.alert_message_text_is_too_long, MAX_TEXT_LENGTH, DisplayUtils.shortenLabel(name)));
			return;
		}
		if (description.length() > MAX_TEXT_LENGTH) {
			descriptionEditText.setError(getString(R.string.alert_message_text_is_too_long, MAX_TEXT_LENGTH, DisplayUtils.shortenLabel(description)));
			return;
		}
		boolean saved = false;
		try {
			saved = store(name, description.isEmpty() ? null : description);
		} catch (DatabaseException e) {
			ErrorLogger.logError(e, getLogCode() + 1);
		}
		if (saved) {
			Intent result = new Intent();
			result.putExtra("a", itemId);
			setResult(RESULT_OK, result);
			finishWithTransition(true);
		} else {
			DialogHelper.showErrorCode(getSaveErrorCode(), this);
		}
	}
}
