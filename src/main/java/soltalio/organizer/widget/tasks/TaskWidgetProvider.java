/*
 * Builds the home-screen task widget and handles the broadcasts its controls send back.
 * updateWidget reads the widget's stored selection type and picks a header color from a database
 * section or item row. If that record is missing, it saves selection 0 instead. It then derives
 * comState from global settings and passes it to the set* helpers, each of which switches between
 * an enabled and a disabled view and attaches PendingIntents. List rows come from
 * TaskWidgetRemoteViewsService. A row click fills the broadcast template, which returns to
 * onReceive with an "at" extra; onReceive dispatches it to the task handlers, which write to the
 * database and then call updateWidgets. Feature-row clicks arrive with a "fat" extra, switch one
 * setting on and reload the widgets.
 */
package soltalio.organizer.widget.tasks;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.activity.task.TaskActivity;
import soltalio.organizer.activity.tasks.FocusedTaskActivity;
import soltalio.organizer.application.Organizer;

import app.log.ErrorLogger;

import app.store.Database;
import app.store.DatabaseException;

import app.settings.SettingsManager;

import app.data.model.AlarmItem;
import app.data.model.ItemRow;
import app.data.model.ItemState;
import app.data.model.ItemSummary;
import app.data.model.ColorValue;
import app.data.model.ValueHolder;

import app.util.DisplayUtils;

import app.util2.ColorUtils;
import app.util2.ListOrder;

import widget.WidgetSettings;

import theme.Colors;

import java.util.Date;

/**
 * Holds no fields: every method reads settings, colors and the database through Organizer
 * accessors, so a provider instance created for one broadcast carries nothing over to the next.
 */
public class TaskWidgetProvider extends AppWidgetProvider
{
	/**
	 * Shows either the live or the disabled add button, depending on comState. When live, it
	 * builds a MainActivity intent whose "a" extra follows the widget's stored selection type,
	 * using the same mapping as setTitleButton. Types 4 and 5 also carry the ids read from
	 * WidgetSettings.
	 */
	static void setAddButton(boolean comState, Context context, WidgetSettings widgetSettings, int widgetId, RemoteViews views,
		int bgColor)
	{
		// Starts as true, so a failed billing lookup leaves the normal icon rather than the
		// pro-marked one.
		boolean bProVer = true;
		Intent addIntent = null;

		// addIntent is built only on this branch and stays null otherwise, so only the later
		// comState branch may use it.
		if (comState)
		{
			try
			{
				bProVer = Organizer.getBillingManager(context.getApplicationContext()).canCreate(0, 0, 1, 0, 0, 0, 0);
			}
			catch (DatabaseException ex)
			{
				ErrorLogger.logError(ex, 498);
			}

			addIntent = new Intent(context, MainActivity.class);

			// A selection type outside 0 to 5 sets no "a" extra, leaving only the "b" extra added
			// below.
			switch (widgetSettings.getSelectionType(widgetId))
			{

				case 0:
					addIntent.putExtra("a", "e");
					break;

				case 1:
					addIntent.putExtra("a", "f");
					break;

				case 2:
					addIntent.putExtra("a", "g");
					break;

				case 3:
					addIntent.putExtra("a", "h");
					break;

				case 4:
				{
					long projectId = widgetSettings.getSectionId(widgetId);

					addIntent.putExtra("a", "b");
					addIntent.putExtra("g", projectId);
				}
				break;

				case 5:
				{
					long categoryId = widgetSettings.getSectionId(widgetId);
					// For type 5 the section id goes under "g" and the category id under "f", the
					// same keys setTitleButton fills from groupId and accountId.
					long accountId = widgetSettings.getCategoryId(widgetId);

					addIntent.putExtra("a", "c");
					addIntent.putExtra("g", categoryId);
					addIntent.putExtra("f", accountId);
				}
				break;
			}
		}

		views.setViewVisibility(R.id.wt_add_button, (comState) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.wt_add_button_disabled, (!comState) ? View.VISIBLE : View.GONE);

		int bgColorIs = ColorUtils.isLight(bgColor) ? R.drawable.ic_action_add_2 : R.drawable.ic_action_add_2;

		if (comState)
		{
			// Add button
			addIntent.putExtra("b", "a"); // flag = add
			// Every PendingIntent here uses request code 0, and Intent.filterEquals ignores
			// extras. Putting the intent's own URI into its data makes intents with different
			// extras distinct, so widgets with different selections do not share one
			// PendingIntent.
			addIntent.setData(Uri.parse(addIntent.toUri(Intent.URI_INTENT_SCHEME)));
			views.setOnClickPendingIntent(R.id.wt_add_button, PendingIntent.getActivity(context, 0, addIntent,
				PendingIntent.FLAG_IMMUTABLE));

			// Chooses the light or dark background variant first, then the normal or pro variant.
			// For example, a light background with canCreate returning false gives
			// ic_action_add_2_pro.
			int addIcon = (ColorUtils.isLight(bgColor)) ? (bProVer) ? R.drawable.ic_action_add_2 : R.drawable.ic_action_add_2_pro
				: (bProVer) ? R.drawable.ic_action_add_white : R.drawable.ic_action_add_pro_white_32;

			views.setImageViewResource(R.id.wt_add_button, addIcon);
			views.setOnClickPendingIntent(R.id.wt_add_button, PendingIntent.getActivity(context, 0, addIntent,
				PendingIntent.FLAG_IMMUTABLE));
		}
		else
		{
			int addIcon = (ColorUtils.isLight(bgColor)) ? bgColorIs : R.drawable.ic_action_add_white;
			views.setImageViewResource(R.id.wt_add_button_disabled, addIcon);
		}
	}

	/**
	 * Unlike the other controls, the feature row is visible only when comState is false, and it
	 * offers to switch on the setting that disabled the widget.
	 */
	static void setFeatureRow(boolean comState, Context context, int widgetId, int contentType, RemoteViews views)
	{
		views.setViewVisibility(R.id.wt_feature_container, (comState) ? View.GONE : View.VISIBLE);

		if (!comState)
		{
			// Settings
			SettingsManager st = Organizer.getSettings(context);
			Intent ix = new Intent(context, TaskWidgetProvider.class);
			ix.setAction("soltalio.organizer.widget.features");

			int textId = R.string.title_widget;
			// The checks run in a fixed order: the widget flag first, then alerts for type 3, then
			// dark mode for type 5. When several settings are off, the widget flag is reported
			// first, because onReceive turns on only the one setting named per click.
			if (!st.isWidgetEnabled())
				ix.putExtra("fat", "ew");
			else
				if (contentType == 3 && !st.isAlertsOn())
				{
					ix.putExtra("fat", "ee");
					textId = R.string.title_efforts;
				}
				else
					if (contentType == 5 && !st.isDarkMode())
					{
						ix.putExtra("fat", "ec");
						textId = R.string.title_categories;
					}

			// The default label covers the widget-disabled case; the type 3 and type 5 branches
			// replace it.
			views.setTextViewText(R.id.wt_feature_text_view, context.getText(textId));

			// broadcast sent when the feature checkbox is clicked
			ix.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Unique data keeps one broadcast per widget id, and FLAG_UPDATE_CURRENT replaces the
			// extras of an existing one when the missing setting changes.
			ix.setData(Uri.parse(ix.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, ix,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

			views.setOnClickPendingIntent(R.id.wt_feature_checkbox, pendingIntent);
		}
	}

	/**
	 * Receives widgetEnabled rather than comState from updateWidget, so the icon stays live when
	 * only the alerts or dark-mode condition turns the content off.
	 */
	static void setIconButton(boolean comState, Context context, int widgetId, RemoteViews views, int bgColor)
	{
		views.setViewVisibility(R.id.wt_icon_button, (comState) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.wt_icon_button_disabled, (!comState) ? View.VISIBLE : View.GONE);

		// The drawable depends only on background lightness and is used for both the enabled and
		// the disabled view.
		int bgColorIs = (ColorUtils.isLight(bgColor)) ? R.drawable.ic_action_complete_24_gray_2
			: R.drawable.ic_action_complete_white_28;

		if (comState)
		{
			// Intent
			Intent intent = new Intent(context, TaskWidgetActivity.class);
			// NEW_TASK is required to start an activity from a non-activity context, and
			// CLEAR_TASK removes whatever that task already held.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			views.setOnClickPendingIntent(R.id.wt_icon_button, PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE));
			views.setImageViewResource(R.id.wt_icon_button, bgColorIs);
		}
		else
		{
			views.setImageViewResource(R.id.wt_icon_button_disabled, bgColorIs);
		}
	}

	/**
	 * Binds the list to TaskWidgetRemoteViewsService and sets the click template used by every
	 * row.
	 */
	static void setListView(boolean comState, Context context, int widgetId, RemoteViews views)
	{
		views.setViewVisibility(R.id.wt_list_view, (comState) ? View.VISIBLE : View.GONE);

		if (comState)
		{
			Intent svcIntent = new Intent(context, TaskWidgetRemoteViewsService.class);
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// RemoteViewsService caches factories by intent equality, so the widget-specific data
			// gives each widget its own factory.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

			views.setRemoteAdapter(R.id.wt_list_view, svcIntent);

			// Create a pending intent template for widget item clicks
			Intent clickIntent = new Intent(context, TaskWidgetProvider.class);
			clickIntent.setAction("soltalio.organizer.widget.tasks.list");
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

			// The template must be mutable so each row's fill-in intent can add its "at" and id
			// extras; FLAG_UPDATE_CURRENT refreshes the template's extras.
			PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, clickIntent,
				ipc.binder.PendingIntentFlags.FLAG_MUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
			views.setPendingIntentTemplate(R.id.wt_list_view, clickPendingIntentTemplate);
		}
	}

	// content
	// 0 - today
	// 1 - tomorrow
	// 2 - bookmarks
	// 3 - nonstop
	// 4 - list
	// 5 - categories
	static void setTitleButton(boolean comState, Context context, Database database, WidgetSettings widgetSettings, int widgetId,
		RemoteViews views, int contentType, ItemSummary group, ItemRow category, long groupId, long accountId, int bgColor)
	{
		// The header background is set whatever comState is.
		views.setInt(R.id.wt_title_container, "setBackgroundColor", bgColor);

		Intent intent = new Intent(context, MainActivity.class);
		// Stays empty for unknown content types and when the group or category is null.
		String btnTitle = "";
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// This mapping must match the one in setAddButton. Types 4 and 5 use the groupId and
		// accountId that updateWidget has already checked, rather than rereading settings.
		switch (contentType)
		{

			case 0:
			{
				btnTitle = context.getString(R.string.title_today);
				intent.putExtra("a", "e");

				break;
			}

			case 1:
			{
				btnTitle = context.getString(R.string.title_tomorrow);
				intent.putExtra("a", "f");

				break;
			}

			case 2:
			{
				btnTitle = context.getString(R.string.title_bookmarks);
				intent.putExtra("a", "g");

				break;
			}

			case 3:
			{
				btnTitle = context.getString(R.string.title_nonstop);
				intent.putExtra("a", "h");

				break;
			}

			case 4:
			{
				btnTitle = (group != null) ? group.title : "";

				intent.putExtra("a", "b");
				intent.putExtra("g", groupId);

				break;
			}

			case 5:
			{
				btnTitle = (category != null) ? category.title : "";

				intent.putExtra("a", "c");
				intent.putExtra("g", groupId);
				intent.putExtra("f", accountId);

				break;
			}
		}

		// Enabled / disabled button
		views.setViewVisibility(R.id.wt_title_button, (comState) ? View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.wt_title_button_disabled, (!comState) ? View.VISIBLE : View.GONE);

		// Text is gray_7 on light backgrounds and opaque white otherwise. Alpha drops to 160 when
		// disabled, so disabled white becomes 0xa0ffffff.
		int btnColor = (ColorUtils.isLight(bgColor)) ? ContextCompat.getColor(context, R.color.gray_7) : 0xffffffff;
		btnColor = Color.argb((comState) ? 255 : 160, Color.red(btnColor), Color.green(btnColor), Color.blue(btnColor));

		if (comState)
		{
			// Title button
			views.setTextViewText(R.id.wt_title_button, btnTitle);
			views.setTextColor(R.id.wt_title_button, btnColor);

			// Unique data, as in setAddButton, so title intents from different widgets stay
			// separate.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			views.setOnClickPendingIntent(R.id.wt_title_button, PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE));
		}
		else
		{
			views.setTextViewText(R.id.wt_title_button_disabled, btnTitle);
			views.setTextColor(R.id.wt_title_button_disabled, btnColor);
		}
	}

	/**
	 * Rebuilds one widget's RemoteViews from scratch and pushes them to the manager. Resolving the
	 * color and selection must come before the helpers run, because setAddButton rereads the
	 * selection type from WidgetSettings.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
	{
		Context c = context.getApplicationContext();

		Database db = Organizer.getDatabase(c);
		WidgetSettings widgetSettings = Organizer.getWidgetSettings(c);
		SettingsManager st = Organizer.getSettings(c);
		Colors colors = Organizer.getColors(c);

		// Instantiate the RemoteViews object for the App Widget layout.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tasks);

		// widget config
		ItemRow itemRow = null;
		ItemSummary group = null;
		long groupId = 0, accountId = 0;

		// May be reset to 0 below when the referenced section or row no longer exists.
		int contentType = widgetSettings.getSelectionType(appWidgetId);

		// background color
		int bgColor = colors.getDefaultTheme().background;

		switch (contentType)
		{
			case 4:
			{
				// Color order: the section's own color; else, for a nested section (parentId not
				// 0), the color from getGroupColor resolved with its count; else the theme
				// default.
				groupId = widgetSettings.getSectionId(appWidgetId);
				try
				{
					if (groupId != 0)
					{
						group = db.getSection(groupId);
						if (group != null)
						{
							if (group.color != null)
								bgColor = group.color;
							else
								if (group.parentId != 0)
								{
									ColorValue groupState = db.getGroupColor(groupId, 0);
									if (groupState.color != null)
										bgColor = DisplayUtils.resolveColor(groupState.color, groupState.count);
								}
						}
					}
				}
				catch (DatabaseException ex)
				{
					ErrorLogger.logError(ex, 502);
				}

				// A section that is missing or unreadable (id 0, not found, or a database error)
				// is saved back as selection 0. The local contentType changes too, so this render
				// and setAddButton agree.
				if (group == null)
				{
					groupId = 0;
					widgetSettings.setSelection(appWidgetId, 0, groupId, accountId);
					contentType = 0;
				}
				break;
			}

			case 5:
			{
				groupId = widgetSettings.getSectionId(appWidgetId);
				accountId = widgetSettings.getCategoryId(appWidgetId);

				// A category id of 0 skips the lookup and leads straight to the fallback below.
				// Unlike type 4, the inherited color is looked up by the row's parentId.
				if (accountId != 0)
				{
					try
					{
						itemRow = db.getItemRow(accountId);

						if (itemRow != null)
						{
							if (itemRow.color != null)
								bgColor = itemRow.color;
							else
								if (itemRow.parentId != 0)
								{
									ValueHolder categoryState = db.getCategoryColor(itemRow.parentId, 0);
									if (categoryState.value != null)
										bgColor = DisplayUtils.resolveColor(categoryState.value, categoryState.count);
								}
						}
					}
					catch (DatabaseException ex)
					{
						ErrorLogger.logError(ex, 497);
					}
				}

				// Same fallback as type 4, with both stored ids cleared.
				if (itemRow == null)
				{
					accountId = 0;
					widgetSettings.setSelection(appWidgetId, 0, 0, accountId);
					contentType = 0;
				}
				break;
			}
		}

		boolean widgetEnabled = st.isWidgetEnabled();
		// The widget must be enabled, type 3 also needs alerts on, and type 5 also needs dark
		// mode. For example, type 5 with dark mode off gives false: the title, add button and list
		// are disabled, and the feature row offers dark mode.
		boolean comState = widgetEnabled
			&& (contentType != 3 || st.isAlertsOn())
			&& (contentType != 5 || st.isDarkMode());

		// Icon button
		setIconButton(widgetEnabled, context, appWidgetId, views, bgColor);

		// Title button
		setTitleButton(comState, context, db, widgetSettings, appWidgetId, views, contentType, group, itemRow, groupId, accountId,
			bgColor);

		// Add button
		setAddButton(comState, context, widgetSettings, appWidgetId, views, bgColor);

		// Widget list
		setListView(comState, context, appWidgetId, views);

		// Feature
		setFeatureRow(comState, context, appWidgetId, contentType, views);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Requests a sync only when settings hold a token; without one the change stays local.
	 */
	static void notifyTasksChanged(Context context)
	{
		if (Organizer.getSettings(context).hasToken())
		{
			Organizer.getDatabase(context).requestSync();
		}
	}

	/**
	 * Works in two modes. With ownerId 0 it marks the task completed if it is not already, stores
	 * it and refreshes the widgets, without a sync request. With a nonzero ownerId and an effort
	 * it records a trace, then refreshes and requests a sync.
	 */
	void completeTask(long taskId, long ownerId, Integer effort, Context context, WidgetSettings widgetSettings)
	{
		Context applicationContext = context.getApplicationContext();
		Database db = Organizer.getDatabase(applicationContext);

		try
		{
			ItemState taskState = db.getTask(taskId, false, false);					// get current
			AlarmItem alarmState = db.getRef(taskId);

			if (taskState != null)
			{
				if (ownerId != 0)
				{
					if (effort != null)
					{
						// Importance and priority are passed only when the task has component 1,
						// otherwise 0. The alarm note is passed only when flag 512 matches.
						db.insertTrace(taskId, ownerId, taskState.getName(), (taskState.hasComponent(1)) ? taskState.getImportance() : 0,
							(taskState.hasComponent(1)) ? taskState.getPriority() : 0, effort, new Date(), null,
							(alarmState.matchesFlag(512)) ? alarmState.note : null, 0);

						widgetSettings.updateWidgets();

						notifyTasksChanged(context);
					}
				}
				else
					if (!taskState.isCompleted())
					{
						taskState.setCompleted(true);
						// The widgets are refreshed only when storeRecord reports success.
						if (db.storeRecord(taskState))
							widgetSettings.updateWidgets();
					}
			}
		}
		catch (DatabaseException ex)
		{
			ErrorLogger.logError(ex, 495);
		}
	}

	/**
	 * Refreshes the widgets and requests a sync only when deleteTask reports success.
	 */
	void deleteTask(long taskId, Context context, WidgetSettings widgetSettings)
	{
		Database db = Organizer.getDatabase(context.getApplicationContext());

		try
		{
			ItemState taskState = db.getTask(taskId, false, false);
			if (taskState != null)
			{
				if (db.deleteTask(taskState))
				{
					widgetSettings.updateWidgets();
					notifyTasksChanged(context);
				}
			}
		}
		catch (DatabaseException ex)
		{
			ErrorLogger.logError(ex, 508);
		}
	}

	/**
	 * Stores and refreshes only when the task is currently focused; no sync is requested.
	 */
	void unfocusTask(long taskId, Context context, WidgetSettings widgetSettings)
	{
		Database db = Organizer.getDatabase(context.getApplicationContext());

		try
		{
			ItemState taskState = db.getTask(taskId, false, false);
			if (taskState != null)
			{
				if (taskState.isFocused())
				{
					taskState.setFocused(false);
					if (db.storeRecord(taskState))
					{
						widgetSettings.updateWidgets();
					}
				}
			}
		}
		catch (DatabaseException ex)
		{
			ErrorLogger.logError(ex, 510);
		}
	}

	/**
	 * Stores only when postpone reports a change, and refreshes only when the store succeeds.
	 */
	void postponeTask(int widgetId, long taskId, Context context, WidgetSettings widgetSettings)
	{
		Database db = Organizer.getDatabase(context.getApplicationContext());

		try
		{
			ItemState taskState = db.getTask(taskId, false, false);
			if (taskState != null)
			{
				if (taskState.postpone())
				{
					if (db.storeRecord(taskState))
					{
						widgetSettings.updateWidgets();
					}
				}
			}
		}
		catch (DatabaseException ex)
		{
			ErrorLogger.logError(ex, 496);
		}
	}

	/**
	 * A positive focus order opens FocusedTaskActivity; otherwise TaskActivity opens with the
	 * task's section and parent. NEW_TASK is needed because the context comes from a broadcast.
	 */
	void openTask(long taskId, Context context, WidgetSettings widgetSettings)
	{
		Database db = Organizer.getDatabase(context.getApplicationContext());

		try
		{
			ItemState taskState = db.getTask(taskId, false, false);
			if (taskState != null)
			{
				Intent addIntent = null;
				if (taskState.getFocusOrder() > 0)
					addIntent = FocusedTaskActivity.createIntent(context, taskId, null, false, false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				else
				{
					addIntent = TaskActivity.createIntent(context, taskState.getSectionId(), taskId, taskState.getParentId(), false, false);
					addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}

				context.startActivity(addIntent);
			}
		}
		catch (DatabaseException ex)
		{
			ErrorLogger.logError(ex, 507);
		}
	}

	void toggleStarred(long taskId, Context context, WidgetSettings widgetSettings, int widgetId)
	{
		// True only for widgets whose selection type is 3; the widgets refresh when
		// updateItemStatus returns true.
		boolean toImportant = widgetSettings.getSelectionType(widgetId) == 3;

		if (DisplayUtils.updateItemStatus(context, taskId, toImportant))
			widgetSettings.updateWidgets();
	}

	/**
	 * Drops the stored per-widget settings of each removed id before the base handling runs.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		if (appWidgetIds != null)
		{
			WidgetSettings widgetSettings = Organizer.getWidgetSettings(context);

			for (int appWidgetId : appWidgetIds)
			{
				widgetSettings.remove(appWidgetId);
			}
		}

		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Runs when the last instance is removed and resets the stored widget state.
	 */
	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		WidgetSettings.resetWidgets(context);
	}

	/**
	 * Runs when the first instance is added. If the widget setting is off, it switches it on and
	 * refreshes every widget; otherwise it resets the widgets.
	 */
	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);

		Context c = context.getApplicationContext();
		SettingsManager st = Organizer.getSettings(c);
		if (!st.isWidgetEnabled())
		{
			st.setWidgetEnabled(true);

			WidgetSettings widgetSettings = Organizer.getWidgetSettings(c);
			widgetSettings.updateWidgets();
		}
		else
			WidgetSettings.resetWidgets(context);
	}

	/**
	 * Handles three actions, then always passes the intent on to super. For
	 * ACTION_APPWIDGET_UPDATE, super still calls onUpdate, so one update broadcast both rebuilds
	 * the views and reloads the list data.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (action != null)
			{
				// notifyAppWidgetViewDataChanged makes the list factory fetch its rows again. A
				// single id extra is checked before the id array.
				if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
				{
					if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID))
					{
						int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
						if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
						{
							AppWidgetManager appWidgetManager = Organizer.getAppWidgetManager(context);
							if (appWidgetManager != null)
								appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wt_list_view);
						}
					}
					else
						if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
						{
							int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
							if (appWidgetIds != null && appWidgetIds.length > 0)
							{
								AppWidgetManager appWidgetManager = Organizer.getAppWidgetManager(context);
								if (appWidgetManager != null)
									appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.wt_list_view);
							}
						}
				}
				else
					if (action.equals("soltalio.organizer.widget.tasks.list"))
					{
						// Falls back to INVALID_APPWIDGET_ID when the extra is absent; the id is
						// used only for list order and starring.
						int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
						String act = intent.getStringExtra("at");

						if (act != null)
						{
							WidgetSettings widgetSettings = Organizer.getWidgetSettings(context);

							// list order
							if (act.equals("ec"))
							{
								// ListOrder.moveItem returns a new packed order that is saved for
								// this widget. The list is told to reload even when "ti" is 0.
								long fromCou = intent.getLongExtra("ti", 0);
								if (fromCou != 0)
								{
									long listOrder = widgetSettings.getListOrder(appWidgetId);
									listOrder = ListOrder.moveItem(listOrder, fromCou);
									widgetSettings.setListOrder(appWidgetId, listOrder);
								}
								WidgetSettings.notifyListChanged(context, appWidgetId);
							}
							// task complete
							else
								if (act.equals("ct"))
								{
									// Passes ownerId 0, so this is a plain completion with no
									// trace.
									long taskId = intent.getLongExtra("ti", 0);

									// task complete
									if (taskId != 0)
										completeTask(taskId, 0, null, context, widgetSettings);
								}
								// task subtask
								else
									if (act.equals("ci"))
									{
										long taskId = intent.getLongExtra("ti", 0);
										long ownerId = intent.getLongExtra("ii", 0);
										// Missing extras read as 0, and any zero value makes the
										// click be ignored, so a trace needs all three values.
										int effort = intent.getIntExtra("id", 0);

										// task subtask
										if (taskId != 0 && ownerId != 0 && effort != 0)
											completeTask(taskId, ownerId, effort, context, widgetSettings);
									}
									// postpone task
									else
										if (act.equals("po"))
										{
											long taskId = intent.getLongExtra("ti", 0);

											// postpone task
											if (taskId != 0)
												postponeTask(appWidgetId, taskId, context, widgetSettings);
										}
										// open task
										else
											if (act.equals("ot"))
											{
												long taskId = intent.getLongExtra("ti", 0);

												// open task
												if (taskId != 0)
													openTask(taskId, context, widgetSettings);
											}
											// delete task
											else
												if (act.equals("dt"))
												{
													long taskId = intent.getLongExtra("ti", 0);

													// delete task
													if (taskId != 0)
														deleteTask(taskId, context, widgetSettings);
												}
												// star task
												else
													if (act.equals("se"))
													{
														long taskId = intent.getLongExtra("ti", 0);

														// star task
														if (taskId != 0)
															toggleStarred(taskId, context, widgetSettings, appWidgetId);
													}
													// unfocus task
													else
														if (act.equals("fe"))
														{
															long taskId = intent.getLongExtra("ti", 0);

															// unfocus task
															if (taskId != 0)
																unfocusTask(taskId, context, widgetSettings);
														}
						}
					}
					else
						if (action.equals("soltalio.organizer.widget.features"))
						{
							Context c = context.getApplicationContext();
							SettingsManager st = Organizer.getSettings(c);
							WidgetSettings widgetSettings = Organizer.getWidgetSettings(c);

							String act = intent.getStringExtra("fat");
							// Each "fat" value turns on its setting only when it is off. The
							// widgets are rebuilt only if the setter returns true.
							boolean reload = false;

							if (act.equals("ew"))
							{
								if (!st.isWidgetEnabled())
								{
									reload = st.setWidgetEnabled(true);
								}
							}
							else
								if (act.equals("ee"))
								{
									if (!st.isAlertsOn())
										reload = st.setAlertsOn(true);
								}
								else
									if (act.equals("ec"))
									{
										if (!st.isDarkMode())
											reload = st.setDarkMode(true);
									}

							if (reload)
								widgetSettings.updateWidgets();
						}
			}
		}

		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Rebuilds each listed widget; a null id array is skipped.
		if (appWidgetIds != null)
			for (int appWidgetId : appWidgetIds)
				updateWidget(context, appWidgetManager, appWidgetId);

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
