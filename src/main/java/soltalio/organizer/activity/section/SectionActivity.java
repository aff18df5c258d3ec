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
 * sync refused a text as too long. Saving returns the id as extra "a".
 */
public class SectionActivity extends BaseActivity {
	static final int MENU_SAVE = Menu.FIRST;
	/**
	 * The longest text the sync accepts, as told by MainActivity's "text too long" dialog.
	 */
	static final int MAX_TEXT_LENGTH = 2000;

	long sectionId;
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
			bar.setTitle(R.string.title_section);
		}

		nameEditText = findViewById(R.id.aie_name_edit_text);
		nameEditText.setHint(R.string.title_section);
		descriptionEditText = findViewById(R.id.aie_description_edit_text);

		sectionId = getIntent().getLongExtra("a", 0L);
		try {
			editor = database.openEditor(sectionId);
		} catch (DatabaseException e) {
			ErrorLogger.logError(e, 910);
		}
		if (editor == null) {
			// A missing section or a read error leaves nothing to edit.
			finish();
			return;
		}
		// After a restart the fields restore their own text.
		if (savedInstanceState == null) {
			nameEditText.setText(editor.getName());
			descriptionEditText.setText(editor.getDescription());
		}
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
		editor.setName(name);
		editor.setDescription(description.isEmpty() ? null : description);
		boolean saved = false;
		try {
			saved = !editor.isModified() || database.save(editor);
		} catch (DatabaseException e) {
			ErrorLogger.logError(e, 911);
		}
		if (saved) {
			Intent result = new Intent();
			result.putExtra("a", sectionId);
			setResult(RESULT_OK, result);
			finishWithTransition(true);
		} else {
			DialogHelper.showErrorCode("1-49", this);
		}
	}
}
