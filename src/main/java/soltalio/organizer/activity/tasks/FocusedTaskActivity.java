/*
 * Shows one task read from the database, refreshed each time the activity starts, and completes it
 * from a button. The task id, the optional source position and the focus-list flag arrive as
 * intent extras built by createIntent. They go back unchanged in the result set by finish, so
 * every way of leaving (the button, back, a missing task) returns RESULT_OK with them.
 */
package soltalio.organizer.activity.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.base.BaseActivity;
import app.data.model.ItemState;
import app.data.model.ItemSummary;
import app.log.ErrorLogger;
import app.store.DatabaseException;

import java.text.DateFormat;

/**
 * One task in focus, alone on the screen: its section, name, date and description, and a button
 * that completes it. The result carries the task id ("a"), the position it was opened from ("b",
 * only when given) and whether it came from the focus list ("c"), so the caller can refresh that
 * place.
 */
public class FocusedTaskActivity extends BaseActivity implements View.OnClickListener
{
	long taskId;
	/**
	 * Null when the intent had no "b" extra, and kept null so that finish also leaves "b" out of
	 * the result.
	 */
	Integer position;
	boolean fromFocusList;

	/**
	 * Null until showTask reads it, and again when the task is missing or the read failed; onClick
	 * does nothing while it is null.
	 */
	ItemState task;

	TextView sectionView;
	TextView nameView;
	TextView dateView;
	TextView descriptionView;

	/**
	 * position is left out of the intent when null. slideBack makes the back key slide the screen
	 * out, as when it was opened from inside the app.
	 */
	public static Intent createIntent(Context context, long taskId, Integer position, boolean fromFocusList,
		boolean slideBack)
	{
		Intent intent = new Intent(context, FocusedTaskActivity.class);
		intent.putExtra("a", taskId);
		if (position != null)
			intent.putExtra("b", position.intValue());
		intent.putExtra("c", fromFocusList);
		intent.putExtra("d", slideBack);
		return intent;
	}

	@Override
	protected int getScreenName()
	{
		return 37;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_focused_task);

		Intent intent = getIntent();
		taskId = intent.getLongExtra("a", 0);
		// hasExtra tells a missing position apart from a real 0, which getIntExtra alone could
		// not.
		position = intent.hasExtra("b") ? Integer.valueOf(intent.getIntExtra("b", 0)) : null;
		fromFocusList = intent.getBooleanExtra("c", false);
		// animateBack is a field of BaseActivity, set here from the slideBack flag.
		animateBack = intent.getBooleanExtra("d", false);

		sectionView = findViewById(R.id.aft_section_text_view);
		nameView = findViewById(R.id.aft_name_text_view);
		dateView = findViewById(R.id.aft_date_text_view);
		descriptionView = findViewById(R.id.aft_description_text_view);
		findViewById(R.id.aft_complete_button).setOnClickListener(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		showTask();
	}

	/**
	 * Reads the task again each time the screen comes back, since it may have changed meanwhile.
	 * A task that no longer exists closes the screen.
	 */
	void showTask()
	{
		ItemSummary section = null;
		try
		{
			task = database.getTask(taskId, false, false);
			// A section id of 0 means no section, so no lookup is made and the section line stays
			// hidden.
			if (task != null && task.getSectionId() != 0)
				section = database.getSection(task.getSectionId());
		}
		catch (DatabaseException e)
		{
			ErrorLogger.logError(e, 541);
			// A failed read is handled like a missing task: the screen shows the toast and closes.
			task = null;
		}

		if (task == null)
		{
			Toast.makeText(this, R.string.focused_task_not_found, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setTitle(task.getName());
		sectionView.setText(section != null ? section.title : "");
		sectionView.setVisibility(section != null ? View.VISIBLE : View.GONE);
		nameView.setText(task.getName());

		// Both the date and the date-time must be present. The date-time is formatted with the
		// full date format of the device's locale.
		boolean dated = task.getDate() != null && task.getDateTime() != null;
		dateView.setText(dated ? DateFormat.getDateInstance(DateFormat.FULL).format(task.getDateTime()) : "");
		dateView.setVisibility(dated ? View.VISIBLE : View.GONE);

		String description = task.getDescription();
		descriptionView.setText(description != null ? description : "");
		// An empty description hides the view, just as a null one does.
		descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.aft_complete_button && task != null)
		{
			try
			{
				// An already completed task is not stored again, but the screen still closes.
				if (!task.isCompleted())
				{
					task.setCompleted(true);
					// Widgets are updated only when storeRecord reports success.
					if (database.storeRecord(task))
						Organizer.getWidgetSettings(getApplicationContext()).updateWidgets();
				}
			}
			catch (DatabaseException e)
			{
				ErrorLogger.logError(e, 542);
				// On a database error the screen stays open; only a successful store or an already
				// completed task reaches finish.
				return;
			}
			finish();
		}
	}

	@Override
	public void finish()
	{
		// finish is the path for every exit, so the caller always gets the id, position and flag
		// back, whether or not the task was completed.
		Intent result = new Intent();
		result.putExtra("a", taskId);
		if (position != null)
			result.putExtra("b", position.intValue());
		result.putExtra("c", fromFocusList);
		setResult(Activity.RESULT_OK, result);
		super.finish();
	}
}
