/*
 * Supplies the rows of one home screen task widget's list from the stored tasks. onCreate and
 * onDataSetChanged both call load, which reads the widget's settings, picks a list mode from the
 * selection type, queries the store and replaces rows. getCount, getViewAt and getItemId then read
 * rows by position. expandedId and today are also set by load and used when each row is built, so
 * every row reflects the settings as of the last reload.
 */
package soltalio.organizer.widget.tasks;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.data.model.AlarmItem;
import app.log.ErrorLogger;
import app.store2.StorageException;
import app.store2.TaskLists;
import app.time.Clock;

import widget.WidgetSettings;

import java.util.ArrayList;

/**
 * The rows of one task widget's list: the open tasks of what the widget shows (today, tomorrow,
 * bookmarks, nonstop, a section or a category). A row's check completes its task, or the
 * occurrence of its iteration; tapping the name opens or closes the row's actions (open,
 * postpone, star, out of focus, delete). Every click goes to TaskWidgetProvider through the list's
 * template with "at" the action, "ti" the task id, "ii" the iteration id and "id" the day.
 */
public class TaskWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory
{
	final Context context;
	final int widgetId;

	final ArrayList<AlarmItem> rows = new ArrayList<>();
	// The task whose actions are shown, 0 for none (WidgetSettings' list order).
	long expandedId;
	int today;

	public TaskWidgetViewFactory(Context context, Intent intent)
	{
		// The application context is kept so the factory holds no shorter-lived context.
		this.context = context.getApplicationContext();
		// With no extra the id is INVALID_APPWIDGET_ID, and settings are then read for that id.
		this.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate()
	{
		load();
	}

	@Override
	public void onDataSetChanged()
	{
		load();
	}

	@Override
	public void onDestroy()
	{
		rows.clear();
	}

	/**
	 * Reads the widget's tasks: the list of the main screen's drawer that matches the selection
	 * type, without the completed ones.
	 */
	void load()
	{
		WidgetSettings widgetSettings = Organizer.getWidgetSettings(context);
		Clock clock = Organizer.getClock(context);
		int selectionType = widgetSettings.getSelectionType(widgetId);
		expandedId = widgetSettings.getListOrder(widgetId);
		// today is kept for the check intents built later in getViewAt.
		today = clock.today();

		int mode;
		Integer day = null;
		long sectionId = 0;
		long categoryId = 0;
		// Only selection types 1 to 5 have their own mode; every other value shows today's list.
		// day stays null except for the two day lists, and the section and category ids stay 0
		// unless that type uses them.
		switch (selectionType)
		{
			case 1:
				mode = 2;
				day = clock.tomorrow();
				break;
			case 2:
				mode = 3;
				break;
			case 3:
				mode = 5;
				break;
			case 4:
				mode = 0;
				sectionId = widgetSettings.getSectionId(widgetId);
				break;
			case 5:
				mode = 7;
				categoryId = widgetSettings.getCategoryId(widgetId);
				break;
			default:
				mode = 2;
				day = today;
				break;
		}

		ArrayList<AlarmItem> loaded = new ArrayList<>();
		try
		{
			// Tasks whose silent flag is set are left out of the rows.
			for (AlarmItem alarm : TaskLists.listView(Organizer.getDataStore(context), sectionId, mode, day, categoryId, null))
				if (!alarm.silent)
					loaded.add(alarm);
		}
		catch (StorageException e)
		{
			// A failed read is logged and leaves loaded empty, so the widget then shows no rows
			// rather than the previous ones.
			ErrorLogger.logError(e, 561);
		}

		// rows changes only after the read has finished, in one clear and addAll.
		rows.clear();
		rows.addAll(loaded);
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public RemoteViews getViewAt(int position)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tasks_row);
		// A blank row is returned for an out-of-range position, which can happen when rows shrank
		// on a reload after the host took the count.
		if (position < 0 || position >= rows.size())
			return views;

		AlarmItem alarm = rows.get(position);

		views.setTextViewText(R.id.wtr_name_text_view, alarm.tag != null ? alarm.tag : "");
		// The description line shows only when flag 4 matches and title is non-empty; otherwise it
		// is GONE so the row closes up.
		boolean described = alarm.matchesFlag(4) && alarm.title != null && alarm.title.length() > 0;
		views.setTextViewText(R.id.wtr_description_text_view, described ? alarm.title : "");
		views.setViewVisibility(R.id.wtr_description_text_view, described ? View.VISIBLE : View.GONE);

		// A task with an iteration completes the occurrence of its day; any other task itself.
		Intent check = new Intent();
		if (alarm.location != null)
		{
			check.putExtra("at", "ci");
			check.putExtra("ii", alarm.location.id);
			// The day is the date of the deadline when there is one, otherwise today as of the
			// last load.
			check.putExtra("id", alarm.deadline != null ? Organizer.getClock(context).dateOf(alarm.deadline) : today);
		}
		else
			check.putExtra("at", "ct");
		check.putExtra("ti", alarm.id);
		// Fill-in intents carry only extras; the list's template supplies the target, and the two
		// are merged on click.
		views.setOnClickFillInIntent(R.id.wtr_check_image, check);

		// Tapping the text sends "ec" with the task id for every row, expanded or not.
		views.setOnClickFillInIntent(R.id.wtr_text_container, action("ec", alarm.id));

		// Only the row whose id equals expandedId shows its actions.
		boolean expanded = alarm.id == expandedId;
		views.setViewVisibility(R.id.wtr_actions_container, expanded ? View.VISIBLE : View.GONE);
		if (expanded)
		{
			// The action buttons get fill-in intents only while their container is visible.
			views.setOnClickFillInIntent(R.id.wtr_open_button, action("ot", alarm.id));
			views.setOnClickFillInIntent(R.id.wtr_postpone_button, action("po", alarm.id));
			views.setOnClickFillInIntent(R.id.wtr_star_button, action("se", alarm.id));
			views.setOnClickFillInIntent(R.id.wtr_delete_button, action("dt", alarm.id));
			// Only a task in focus (with a place in the focus list) can be taken out of it.
			views.setViewVisibility(R.id.wtr_unfocus_button, alarm.weight != null ? View.VISIBLE : View.GONE);
			if (alarm.weight != null)
				views.setOnClickFillInIntent(R.id.wtr_unfocus_button, action("fe", alarm.id));
		}
		return views;
	}

	/**
	 * Builds the fill-in extras shared by all single-task actions: "at" the action and "ti" the
	 * task id.
	 */
	static Intent action(String action, long taskId)
	{
		Intent intent = new Intent();
		intent.putExtra("at", action);
		intent.putExtra("ti", taskId);
		return intent;
	}

	@Override
	public RemoteViews getLoadingView()
	{
		// The host's own loading row is used.
		return null;
	}

	@Override
	public int getViewTypeCount()
	{
		// Every row uses the single layout widget_tasks_row.
		return 1;
	}

	@Override
	public long getItemId(int position)
	{
		// Falls back to the position when out of range, matching the blank row getViewAt returns
		// there.
		return position >= 0 && position < rows.size() ? rows.get(position).id : position;
	}

	@Override
	public boolean hasStableIds()
	{
		// The stable ids are task ids, which lets the host match rows across reloads even when
		// their positions change.
		return true;
	}
}
