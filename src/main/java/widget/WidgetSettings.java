/*
 * Stores each task widget's selection and order in a private preferences file under keys made of a
 * letter and the widget id. It also offers static helpers that rebuild a widget or reload only its
 * list through the AppWidgetManager. refresh records the database item count and settings revision
 * before it rebuilds every placed widget, which lets callers compare against getLastItemCount and
 * getLastRevision. Each static helper does nothing when no AppWidgetManager is returned.
 */
package widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.widget.tasks.TaskWidgetProvider;

/**
 * What each task widget shows, stored per widget id: the selection type (0 today, 1 tomorrow, 2
 * bookmarks, 3 nonstop, 4 a section, 5 a category), the section and category ids for types 4 and
 * 5, and the list order. It also remembers the item count and settings revision the widgets were
 * last refreshed for, so the app can tell when they are stale.
 */
public class WidgetSettings
{
	static final String PREFS_NAME = "widget_settings";

	final Context context;
	final SharedPreferences prefs;
	// -1 until the first refresh, so the first check always finds the widgets stale.
	int lastItemCount = -1;
	int lastRevision = -1;

	public WidgetSettings(Context context)
	{
		// Keeps the application context, so the instance does not hold on to whatever Activity or
		// Service created it.
		this.context = context.getApplicationContext();
		this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isEnabled(Context context)
	{
		return Organizer.getSettings(context.getApplicationContext()).isWidgetEnabled();
	}

	/**
	 * Drops the stored settings of every widget. Used when the first widget is placed or the last
	 * one removed, when no stored entry belongs to a live widget.
	 */
	public static void resetWidgets(Context context)
	{
		// apply writes in the background, so the cleared file is visible in memory straight away
		// but may reach disk later.
		context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
	}

	/**
	 * Reloads only the list of the widget; the title and buttons stay as they are.
	 */
	public static void notifyListChanged(Context context, int widgetId)
	{
		AppWidgetManager appWidgetManager = Organizer.getAppWidgetManager(context.getApplicationContext());
		if (appWidgetManager != null)
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.wt_list_view);
	}

	/**
	 * Rebuilds the whole widget, title, buttons and list, for example after its selection changed.
	 */
	public static void update(Context context, int widgetId)
	{
		AppWidgetManager appWidgetManager = Organizer.getAppWidgetManager(context.getApplicationContext());
		if (appWidgetManager != null)
		{
			// First rebuilds the widget's views, then asks the list to reload its data, so the
			// title and the rows change together.
			TaskWidgetProvider.updateWidget(context, appWidgetManager, widgetId);
			appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.wt_list_view);
		}
	}

	/**
	 * Records the current item count and settings revision, then rebuilds every widget.
	 */
	public void refresh()
	{
		// The values are recorded before the update, so a check made during or after it sees the
		// state that the widgets were built from.
		lastItemCount = Organizer.getDatabase(context).count();
		lastRevision = Organizer.getSettings(context).getRevision();
		updateWidgets();
	}

	public void updateWidgets()
	{
		AppWidgetManager appWidgetManager = Organizer.getAppWidgetManager(context);
		if (appWidgetManager == null)
			return;

		// Lists every placed widget of TaskWidgetProvider. A null or empty result updates nothing.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TaskWidgetProvider.class));
		if (widgetIds != null)
			for (int widgetId : widgetIds)
				update(context, widgetId);
	}

	public int getLastItemCount()
	{
		return lastItemCount;
	}

	public int getLastRevision()
	{
		return lastRevision;
	}

	public int getSelectionType(int widgetId)
	{
		// Keys are a letter plus the widget id: widget 42 uses t42, s42, c42 and o42. A missing
		// entry reads as 0, which is selection type 0.
		return prefs.getInt("t" + widgetId, 0);
	}

	public long getSectionId(int widgetId)
	{
		return prefs.getLong("s" + widgetId, 0);
	}

	public long getCategoryId(int widgetId)
	{
		return prefs.getLong("c" + widgetId, 0);
	}

	public void setSelection(int widgetId, int selectionType, long sectionId, long categoryId)
	{
		// All three values go in one edit, so a reader never sees a new type with an old section.
		// The section and category ids are stored even when the type does not use them.
		prefs.edit()
				.putInt("t" + widgetId, selectionType)
				.putLong("s" + widgetId, sectionId)
				.putLong("c" + widgetId, categoryId)
				.apply();
	}

	public long getListOrder(int widgetId)
	{
		return prefs.getLong("o" + widgetId, 0);
	}

	public void setListOrder(int widgetId, long listOrder)
	{
		prefs.edit().putLong("o" + widgetId, listOrder).apply();
	}

	public void remove(int widgetId)
	{
		// Removes the same four keys the setters write. The other widgets' entries are left
		// untouched.
		prefs.edit()
				.remove("t" + widgetId)
				.remove("s" + widgetId)
				.remove("c" + widgetId)
				.remove("o" + widgetId)
				.apply();
	}
}
