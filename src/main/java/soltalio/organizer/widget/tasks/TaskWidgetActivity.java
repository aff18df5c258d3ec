/*
 * Lets the user pick which task list one home-screen widget shows: today, tomorrow, bookmarks,
 * nonstop, one section or one category. The widget id comes from the launching intent, and an id
 * of 0 makes every handler a no-op. A click stores a choice through
 * WidgetSettings.setSelection(widgetId, type, sectionId, categoryId), or first opens a picker
 * dialog that stores it. reload then rebuilds the shared entries list, marks the stored choice
 * with a check icon and tells the adapter. The widget is updated on pause, and finish returns the
 * widget id as RESULT_OK.
 */
package soltalio.organizer.widget.tasks;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.base.BaseActivity;
import app.categories.CategoriesSelectorDialog;
import app.log.ErrorLogger;
import app.data.model.ItemRow;
import app.data.model.ItemSummary;
import app.settings.list.IconNameValueItem;
import app.settings.list.SectionItem;
import app.settings.list.SettingsAdapter;
import app.settings.list.SettingsItem;
import app.store.DatabaseException;
import theme.Colors;
import app.util2.HandlerUtils;
import app.util2.StringFormat;
import widget.WidgetSettings;

import java.util.ArrayList;

/**
 * Displayed as a settings activity to control how to 
 * display a certain task list widget
 *
 */
public class TaskWidgetActivity extends BaseActivity {

	/**
	 * Settings store
	 */
	WidgetSettings widgetStore;

	/**
	 * Widget id
	 */
	int widgetId = 0;
	
	/**
	 * Created in onCreate; its click position indexes straight into entries.
	 */
	ListView listView;
	
	/**
	 * Wraps the same entries list object, so buildEntryList must change that list in place rather
	 * than replace it.
	 */
	SettingsAdapter adapter;

	/**
	 * List of entries
	 */
	final ArrayList<SettingsItem> entries = new ArrayList<SettingsItem>(20);
	
	/**
	 * The six entry fields below are created once in onCreate, and each refresh reuses the same
	 * objects, editing their indicator, name and enabled state.
	 */
	IconNameValueItem todayEntry;
	
	IconNameValueItem tomorrowEntry;
	
	IconNameValueItem bookmarksEntry;
	
	IconNameValueItem nonstopEntry;
	
	IconNameValueItem sectionEntry;
	
	IconNameValueItem categoryEntry;
	
	/**
	 * Refresh elements states
	 */
	private void refreshEntries() {
		buildEntryList();
		
		// The list is rebuilt before this check, so with id 0 the entries still show, but no check
		// marks are set.
		final int widgetId = this.widgetId;
		
		if ( widgetId == 0 ) {
			return;
		}

		// Selection types: 0 today, 1 tomorrow, 2 bookmarks, 3 nonstop, 4 section, 5 category
		final int selectionType = widgetStore.getSelectionType(widgetId);

		todayEntry.indicatorRes = selectionType == 0 ? R.drawable.ic_action_check
				: R.drawable.ic_empty;
		tomorrowEntry.indicatorRes = selectionType == 1 ? R.drawable.ic_action_check
				: R.drawable.ic_empty;
		bookmarksEntry.indicatorRes = selectionType == 2 ? R.drawable.ic_action_check
				: R.drawable.ic_empty;
		
		nonstopEntry.indicatorRes = selectionType == 3 ? R.drawable.ic_action_check
				: R.drawable.ic_empty;
		
		// The nonstop entry is enabled only while settings.isAlertsOn() is true, whatever the
		// stored selection.
		nonstopEntry.enabled = settings.isAlertsOn();

		{
			ItemSummary section = null;
			// A section id is read only when type 4 is stored, so any other type leaves the plain
			// section title.
			final long sectionId = selectionType == 4 ? widgetStore
					.getSectionId(widgetId) : 0;
			if (sectionId != 0) {
				try {
					section = database.getSection(sectionId);
				} catch (DatabaseException e) {
					// If the lookup fails, the error is logged and section stays null, so the
					// entry falls back to the bare title.
					ErrorLogger.logError(e, 505);
				}
			}

			sectionEntry.indicatorRes = selectionType == 4 ? R.drawable.ic_action_check
					: R.drawable.ic_empty;
			// For example, a stored section titled "Work" shows as the section title, then ":
			// Work".
			sectionEntry.name = section != null ? StringFormat.format("%s: %s", getString(R.string.title_section),
					section.title) : getString(R.string.title_section);
		}
		{
			ItemRow category = null;
			// The same pattern as the section block, but for type 5 and a category row.
			final long categoryId = selectionType == 5 ? widgetStore
					.getCategoryId(widgetId) : 0;
			if (categoryId != 0) {
				try {
					category = database.getItemRow(categoryId);
				} catch (DatabaseException e) {
					ErrorLogger.logError(e, 506);
				}
			}

			categoryEntry.indicatorRes = selectionType == 5 ? R.drawable.ic_action_check
					: R.drawable.ic_empty;
			categoryEntry.name = category != null ? StringFormat.format("%s: %s", getString(R.string.title_category),
					category.title) : getString(R.string.title_category);

			// This entry's enabled state follows settings.isDarkMode().
			categoryEntry.enabled = settings.isDarkMode();
		}
	}

	/**
	 * Refreshes ui state in the activity
	 * 
	 * @param clear
	 *        Currently has no effect
	 * @return
	 *         Always <code>true</code>
	 */
	private boolean refreshState(boolean clear) {
		refreshEntries();
		return true;
	}

	/**
	 * Clears and refills entries with one section header followed by the six entries, in a fixed
	 * order. A list position maps to an entry by this order.
	 */
	private void buildEntryList() {
		entries.clear();

		entries.add(new SectionItem(R.string.title_tasks));

		entries.add(todayEntry);
		entries.add(tomorrowEntry);
		entries.add(bookmarksEntry);
		entries.add(nonstopEntry);
		entries.add(sectionEntry);
		entries.add(categoryEntry);
	}
	
	private void pickSection() {
		showSectionDialog();
	}
	
	private void pickCategory() {
		showCategoryDialog();
	}
	
	/**
	 * User clicked on entry
	 * 
	 * @param index
	 *        Position of the clicked entry
	 */
	void onEntryClick(int index) {
		final int widgetId = this.widgetId;
		
		if ( widgetId == 0 ) {
			return;
		}

		// The position comes from the list view and indexes entries directly, which holds only
		// while the adapter shows entries unchanged.
		final SettingsItem item = entries.get(index);
		
		// 3 is the icon/name/value entry type
		if ( item.viewType == 3 ) {
			Runnable action;
			
			// extraRes is the fourth constructor argument from onCreate and is always one more
			// than the stored selection type. For example, tapping Bookmarks gives extraRes 3,
			// which stores type 2 with zero ids.
			switch ( ((IconNameValueItem)item).extraRes ) {
				case 1:
					ErrorLogger.logEvent( 11 );
					
					widgetStore.setSelection( widgetId, 0, 0, 0 );
					break;
				case 2:
					ErrorLogger.logEvent( 12 );
					
					widgetStore.setSelection( widgetId, 1, 0, 0 );
					break;
				case 3:
					ErrorLogger.logEvent( 13 );
					
					widgetStore.setSelection( widgetId, 2, 0, 0 );
					break;
				case 4:
					ErrorLogger.logEvent( 14 );
					
					widgetStore.setSelection( widgetId, 3, 0, 0 );
					break;
				case 5:
					ErrorLogger.logEvent( 15 );
					
					// The section and category choices open a dialog instead of storing at once.
					// The dialog is posted through HandlerUtils so it opens after this click
					// handler returns.
					action = new Runnable() {
						@Override
						public void run() {
							pickSection();
						}
					};
					
					HandlerUtils.postTinyDelayed( action );
					break;
				case 6:
					ErrorLogger.logEvent( 16 );
					
					action = new Runnable() {
						@Override
						public void run() {
							pickCategory();
						}
					};
					
					HandlerUtils.postTinyDelayed( action );
					break;
			}
		}
		
		// This runs right away, even when a dialog has only been scheduled. The dialog listener
		// reloads again once a choice is made.
		reload( true );
	}
	

	/**
	 * Opens the category picker. It passes the stored category id under key "a" only if type 5 is
	 * current, else 0.
	 */
	void showCategoryDialog() {
		final long categoryId = widgetStore.getSelectionType(widgetId) == 5 ? widgetStore
				.getCategoryId(widgetId) : 0;
		
		final Bundle args = new Bundle(1);
		args.putLong("a", categoryId );

		final CategoriesSelectorDialog dialog = new CategoriesSelectorDialog();
		dialog.setArguments(args);
		
		dialog.setListener( new CategoriesSelectorDialog.SelectionListener() {
			@Override
			public void onCategorySelected(long sectionId, long categoryId) {
				// The picker reports a section id and a category id, and both are stored together
				// with type 5.
				widgetStore.setSelection( widgetId, 5, sectionId, categoryId );
				reload( true );
				dialog.dismiss();
			}
			
			@Override
			public void onDismiss() {
			}

			@Override
			public void onCancelled() {
			}
		} );
		
		dialog.show(getSupportFragmentManager(), "a");
	}
	
	/**
	 * Opens the section picker from app.ui.selector, passing the stored section id only when type
	 * 4 is current. The chosen id is stored with type 4 and no category.
	 */
	void showSectionDialog() {
		final long sectionId = widgetStore.getSelectionType(widgetId) == 4 ? widgetStore
				.getSectionId(widgetId) : 0;
		
		final Bundle args = new Bundle(1);
		args.putLong("a", sectionId );

		final app.ui.selector.CategoriesSelectorDialog dialog = new app.ui.selector.CategoriesSelectorDialog();
		dialog.setArguments(args);
		
		dialog.setSelectionListener( new app.ui.selector.CategoriesSelectorDialog.SelectionListener() {
			@Override
			public void onItemChosen(long sectionId) {
				widgetStore.setSelection( widgetId, 4, sectionId, 0 );
				reload( true );
				dialog.dismiss();
			}
			
			@Override
			public void onDismiss() {
			}
			
			@Override
			public void onCancel() {
			}
		} );
		
		dialog.show(getSupportFragmentManager(), "a");
	}

	/**
	 * Reloads information
	 * 
	 * @param force
	 *        Currently has no effect
	 * @return If <code>true</code> state was updated, <code>false</code> if not
	 */
	boolean reload(boolean force) {
		// refreshState always returns true, so the adapter is notified on every reload, whatever
		// force is.
		boolean reloaded = refreshState(force);
		
		if ( reloaded ) {
			notifyAdapter();
		}
		
		return reloaded;
	}
	
	void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected int getScreenName() {
		return 26;
	}
	
	@Override
	public void finish() {
		// The RESULT_OK result with the widget id is set only for a nonzero id. Otherwise the
		// default result is left in place.
		if ( widgetId != 0 ) {
			final Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
		}
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		finishWithTransition(true);
	}

	/**
	 * The entries are created after the adapter is attached, so the list stays empty until the
	 * first reload from onStart or onResume fills it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tasks_widget);

		widgetStore = Organizer.getWidgetSettings(this);
		
		// The id is reset before reading the intent, so a missing intent or extra leaves 0 and
		// disables the handlers.
		widgetId = 0;

		final Intent i = getIntent();
		
		if ( i != null ) {
			widgetId = i.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
		}

		adapter = new SettingsAdapter(this, entries);

		listView = (ListView) findViewById(R.id.atw_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onEntryClick(position);
			}
		});
		
		Colors.styleList( listView );

		// The arguments are icon, title, value and extraRes. Here extraRes runs from 1 to 6 and
		// feeds the switch in onEntryClick.
		todayEntry = new IconNameValueItem( 0, R.string.title_today, 0, 1 );
		todayEntry.widthUnits = 1;
		
		tomorrowEntry = new IconNameValueItem( 0, R.string.title_tomorrow, 0, 2 );
		tomorrowEntry.widthUnits = 1;
		
		bookmarksEntry = new IconNameValueItem( 0, R.string.title_bookmarks, 0, 3 );
		bookmarksEntry.widthUnits = 1;
		
		nonstopEntry = new IconNameValueItem( 0, R.string.title_nonstop, 0, 4 );
		nonstopEntry.widthUnits = 1;
		
		sectionEntry = new IconNameValueItem( 0, R.string.title_section, 0, 5 );
		sectionEntry.widthUnits = 1;
		
		categoryEntry = new IconNameValueItem( 0, R.string.title_category, 0, 6 );
		categoryEntry.widthUnits = 1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if ( intent != null ) {
			// A new intent can switch this activity to another widget. Without the extra, the id
			// becomes 0.
			widgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, 0 );
		}
		
		// Refreshes right away only in the active state. Otherwise onStart or onResume refreshes
		// later.
		if ( isActiveState() ) {
			reload( true );
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pushes the stored selection to the widget each time the screen is left, without waiting for
	 * finish.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if ( widgetId != 0 ) {
			WidgetSettings.update( this, widgetId );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		reload( false );
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Both onStart and onResume reload, so the list is filled before it is first shown and again
	 * after each return.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		reload( false );
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
