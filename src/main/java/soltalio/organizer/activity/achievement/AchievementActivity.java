/*
 * Edits one achievement through an ItemEditor. onCreate either loads the editor from the database
 * by id or builds a new DataItem at the given start time and level, then restores saved state or
 * fills the text fields from it. The date and time pickers write into the editor at once, while
 * the name, description and level are copied in by readFields only before state saving and saving.
 * Saving checks the name and calls saveAchievement only when the editor reports a change.
 */
package soltalio.organizer.activity.achievement;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import app.base.BaseActivity;
import app.data.model.DataItem;
import app.data.model.ItemEditor;
import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.ui.theme.ColorPickerDialog;
import soltalio.organizer.R;

/**
 * Creates or edits one achievement. Extras: "a" the id (0 creates a new one), "b" the period tab
 * the list showed (a new achievement starts at that level, so it shows on that tab), "c" the
 * start time for a new one (else now). Saving goes through the Database, which bumps its version,
 * so the achievements list reloads when it comes back.
 */
public class AchievementActivity extends BaseActivity
{
	/** Levels run from day (0) to all time (6), like the tabs of the achievements list. */
	static final int[] LEVEL_TITLES = { R.string.title_day, R.string.title_week, R.string.title_month,
		R.string.title_quarter, R.string.title_year, R.string.title_5_years, R.string.title_all_time };

	ItemEditor editor;
	long achievementId;
	EditText nameEditText;
	EditText descriptionEditText;
	Button dateButton;
	Button timeButton;
	Spinner levelSpinner;

	@Override
	protected int getScreenName()
	{
		return 25;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achievement_editor);
		achievementId = getIntent().getLongExtra("a", 0);
		// The tab is used only for a new achievement, as its starting level.
		int tab = getIntent().getIntExtra("b", 0);
		setTitle(achievementId == 0 ? R.string.title_new_achievement : R.string.title_edit_achievement);
		//
		nameEditText = findViewById(R.id.aae_name_edit_text);
		descriptionEditText = findViewById(R.id.aae_description_edit_text);
		dateButton = findViewById(R.id.aae_date_button);
		timeButton = findViewById(R.id.aae_time_button);
		levelSpinner = findViewById(R.id.aae_level_spinner);
		String[] levels = new String[LEVEL_TITLES.length];
		for (int i = 0; i < levels.length; i++)
		{
			levels[i] = getString(LEVEL_TITLES[i]);
		}
		ArrayAdapter<String> levelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, levels);
		levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner.setAdapter(levelAdapter);
		//
		if (achievementId != 0)
		{
			try
			{
				editor = database.getAchievementEditor(achievementId);
			}
			catch (DatabaseException e)
			{
				ErrorLogger.logError(e, 460);
			}
			if (editor == null)
			{
				// Deleted meanwhile, or unreadable: nothing to edit.
				finish();
				return;
			}
		}
		else
		{
			long start = getIntent().getLongExtra("c", 0);
			// A start extra of 0 means now.
			editor = new DataItem(start != 0 ? new Date(start) : new Date());
			editor.setLevel(tab);
		}
		// On recreation the editor gets its saved state back and the text fields are not refilled,
		// so the text the user had typed is kept.
		if (savedInstanceState != null)
		{
			editor.restoreState(savedInstanceState);
		}
		else
		{
			nameEditText.setText(editor.getName());
			descriptionEditText.setText(editor.getDescription());
		}
		// The level is clamped to the spinner's range: a stored level of 9 selects position 6, and
		// a negative one selects 0.
		levelSpinner.setSelection(Math.max(0, Math.min(LEVEL_TITLES.length - 1, editor.getLevel())));
		updateDateButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (editor != null)
		{
			// Reading the fields first puts the typed text and the spinner choice into the saved
			// state along with the rest of the editor.
			readFields();
			editor.saveState(outState);
		}
	}

	/** Menu id of the colour item. */
	static final int MENU_COLOR = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The colour item is added before the base class builds its own menu.
		menu.add(Menu.NONE, MENU_COLOR, Menu.NONE, R.string.title_color);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finishWithTransition(true);
			return true;
		}
		if (item.getItemId() == MENU_COLOR)
		{
			openColorPicker();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void updateDateButtons()
	{
		Date date = editor.getDate();
		dateButton.setText(dateFormats.formatDate(date, false));
		timeButton.setText(dateFormats.formatTime(date, true, false));
	}

	/** Copies the text fields and the level into the editor; a level beyond the list is kept. */
	void readFields()
	{
		editor.setName(nameEditText.getText().toString().trim());
		String description = descriptionEditText.getText().toString().trim();
		editor.setDescription(description.length() > 0 ? description : null);
		// A stored level of 8 shows as position 6, and 6 equals min(6, 8), so leaving the spinner
		// alone keeps 8. Picking 3 differs, so the level becomes 3.
		int level = levelSpinner.getSelectedItemPosition();
		if (level != Math.min(LEVEL_TITLES.length - 1, editor.getLevel()))
		{
			editor.setLevel(level);
		}
	}

	/** Lets the user pick the colour the achievements list shows (null: none). */
	void openColorPicker()
	{
		// The picked colour goes straight onto the editor, not through readFields, so it waits in
		// the editor until Save or Cancel.
		final DataItem item = (DataItem) editor;
		ColorPickerDialog.createDialog(this, getString(R.string.title_color), item.getColor(), new ColorPickerDialog.ColorPickedListener()
		{
			@Override
			public void onCancel()
			{
			}

			@Override
			public void onColorPicked(Integer color)
			{
				item.setColor(color);
			}
		}).show();
	}

	public void onDateButtonClick(View view)
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(editor.getDate());
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker picker, int year, int month, int day)
			{
				// The calendar was seeded from the editor's date, so setting only the year, month
				// and day keeps the hour and minute already chosen.
				calendar.set(year, month, day);
				editor.setDate(calendar.getTime());
				updateDateButtons();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	public void onTimeButtonClick(View view)
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(editor.getDate());
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker picker, int hour, int minute)
			{
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				// Seconds and milliseconds are zeroed so the stored time is exactly the picked
				// minute.
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				editor.setDate(calendar.getTime());
				updateDateButtons();
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
	}

	public void onCancelButtonClick(View view)
	{
		finishWithTransition(true);
	}

	public void onSaveButtonClick(View view)
	{
		readFields();
		// readFields trims the name, so a name of only spaces counts as empty. The error shows on
		// the field and the screen stays open.
		if (editor.getName().length() == 0)
		{
			nameEditText.setError(getString(R.string.error_achievement_name_empty));
			return;
		}
		boolean saved = false;
		try
		{
			// An editor with no changes counts as saved and skips the database call. A
			// DatabaseException leaves saved false, which shows the toast and keeps the screen
			// open so nothing typed is lost.
			saved = !editor.isModified() || database.saveAchievement(editor);
		}
		catch (DatabaseException e)
		{
			ErrorLogger.logError(e, 461);
		}
		if (saved)
		{
			finishWithTransition(true);
		}
		else
		{
			Toast.makeText(this, R.string.error_achievement_not_saved, Toast.LENGTH_SHORT).show();
		}
	}
}
