/*
 * Hosts the main task screen. It first settles the selection (section id, view mode, date,
 * secondary id, sub-view flags and search state) from saved state, a share intent, launch extras
 * or the values stored in stateStore. It then pushes that selection into the spinner adapter, both
 * drawers, the week and month fragments and the tasks fragment. Later changes go through
 * changeSelection, which saves the outgoing list state, persists the new selection and reloads the
 * fragments. reloadData re-reads sections only when the database version has moved on. Screens
 * opened from a drawer wait in pendingDrawerAction until that drawer has closed, and the menu,
 * sync bar, search bar and back handling all read the same fields.
 */
package soltalio.organizer.activity.main;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import soltalio.organizer.R;
import soltalio.organizer.activity.achievement.AchievementActivity;
import soltalio.organizer.activity.achievements.AchievementsActivity;
import soltalio.organizer.activity.awards.AwardsActivity;
import soltalio.organizer.activity.billing.BillingActivity;
import soltalio.organizer.activity.categories.CategoriesActivity;
import soltalio.organizer.activity.category.CategoryActivity;
import soltalio.organizer.activity.effort.EffortActivity;
import soltalio.organizer.activity.efforts.EffortsActivity;
import soltalio.organizer.activity.gallery.GalleryActivity;
import soltalio.organizer.activity.iteration.results.IterationResultsActivity;
import soltalio.organizer.activity.license.LicenseActivity;
import soltalio.organizer.activity.main.sections.SectionsDrawerFragment;
import soltalio.organizer.activity.main.tasks.TasksDrawerFragment;
import soltalio.organizer.activity.progress.ProgressHistoryActivity;
import soltalio.organizer.activity.section.SectionActivity;
import soltalio.organizer.activity.sections.SectionsActivity;
import soltalio.organizer.activity.settings.SettingsActivity;
import soltalio.organizer.activity.task.TaskActivity;
import soltalio.organizer.activity.tasks.FocusedTaskActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.fragment.banner.BannerFragment;
import soltalio.organizer.fragment.month.MonthFragment;
import soltalio.organizer.fragment.tasks.TasksFragment;
import soltalio.organizer.fragment.week.WeekFragment;
import soltalio.organizer.view.MaxSizeLinearLayout;

import app.log.ErrorLogger;

import app.model.tree.CategoryNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import app.server.AuthorizedRequest;

import app.data.model.AlarmItem;
import app.data.model.ItemEditor2;
import app.data.model.ItemRow;
import app.data.model.ItemSummary;
import app.data.model.Iteration;
import app.data.model.ItemRecord;

import app.util2.ColorUtils;
import app.util2.StringFormat;
import app.util2.HandlerUtils;
import app.util2.IntegerUtils;
import app.util2.EditTexts;

import app.util.DisplayUtils;

import app.store.Database;
import app.store.DatabaseException;
import app.thumbnail.ThumbnailCache;
import app.server.NetworkTask;
import app.observer.AbstractObserver;
import app.observer.SimpleTextWatcher;
import app.remoteconfig.ConfigStore;
import rating.RateAppPrompt;
import dialog.DialogHelper;
import app.util2.DateUtils;
import app.base.BaseActivity;
import theme.ThemeColors;
import app.timeline.model.TaskItem;
import app.awards.AwardItem;
import app.broadcast.LocalBroadcast;

public class MainActivity extends BaseActivity implements TasksFragment.Listener,
		AwardItem.AwardListener, SectionSpinnerAdapter.OnEditClickListener, SectionsDrawerFragment.SectionListener, MonthFragment.Listener, WeekFragment.Listener, TasksDrawerFragment.TasksListener, AdapterView.OnItemSelectedListener, SearchView.OnCloseListener, Observer
{
	/**
	 * Window after a first back press in which a second press leaves the screen; once it has
	 * passed, backPressedOnce is cleared.
	 */
	static final long CancelExitDelayMs = TimeUnit.SECONDS.toMillis(3);
	/**
	 * Delay between each onResume and the deferred refreshCloudAccount work, 5000 ms.
	 */
	static final long SyncDelayMs = TimeUnit.SECONDS.toMillis(5);

	/**
	 * Current view mode. Mode 2 is the one that shows the week or month fragment above the list.
	 * Modes 1, 4, 5, 6 and 7 fall back to 0 when the setting they depend on is off (see
	 * updateModeFromState).
	 */
	int viewMode = 0;
	/**
	 * The low two bits pick the calendar layout in view mode 2: 0 is the week layout, 1 the month
	 * layout and 2 the week layout reached from a month day. Bits 4 and 8 are passed inverted as
	 * two booleans to every calendar load, and the value shifted right by 4 is passed as the last
	 * argument.
	 */
	int subViewFlags = 0;

	/**
	 * Flattened section tree of CategoryNode objects, rebuilt in place by reloadSections and
	 * passed to the spinner adapter. Spinner position p maps to index p - 1, because position 0
	 * stands for no section (id 0).
	 */
	final ArrayList sections = new ArrayList();
	Spinner sectionsSpinner;
	/**
	 * Set while the code moves the spinner itself, so that onItemSelected ignores the callback
	 * this causes; it is cleared 500 ms later.
	 */
	boolean ignoreSpinerSelection;
	RelativeLayout searchLayout;
	SearchView searchView;
	EditText searchEditText;

	View urgentShadowView;
	MonthFragment monthFragment;
	WeekFragment weekFragment;

	TasksFragment tasksFragment;

	/**
	 * True when the screen was opened through the launch extras; such launches skip the
	 * press-back-twice-to-exit prompt.
	 */
	boolean fromExternalLaunch;

	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;

	View syncProgressView;
	SectionSpinnerAdapter sectionsAdapter;
	LinearLayout syncProgressContainer;
	boolean deleteDialogShowing;
	/**
	 * Secondary id paired with the section. reloadSections resets it to 0 when its row no longer
	 * fits the selected section.
	 */
	long secondaryId;
	LinearLayout sectionsContainer;
	/**
	 * Set once the license screen has been opened, so that onStart does not open it again; it is
	 * kept across recreation in the saved state.
	 */
	boolean versionDialogShown;
	/**
	 * Set when the intent carried shared content. onResume consumes it once to start a new task
	 * with sharedText and sharedFileIds.
	 */
	boolean fromSharedContent;
	String sharedText;
	/**
	 * File ids of shared images that could not be attached straight away. They are handed to
	 * startNewTask in onResume and then cleared.
	 */
	long[] sharedFileIds;

	/**
	 * Limits the exact-alarm prompt to one showing per activity instance, including after
	 * recreation.
	 */
	boolean permissionPrompted;
	Button newVersionTitleButton;
	TextView newVersionFeaturesText;
	View newVersionBottomLine;
	/**
	 * Database version and sections version as last read by reloadSections; needsReload compares
	 * them with the live values.
	 */
	int knownDataVersion;
	int knownDataRevision;
	SectionsDrawerFragment sectionsDrawer;
	View sectionsDrawerView;
	TasksDrawerFragment tasksDrawer;
	long currentItemId;
	LinearLayout newVersionContainer;
	MainSettings stateStore;
	LinearLayout newVersionFeaturesContainer;
	/**
	 * Work to run once a drawer has fully closed; onDrawerClosed runs it and then clears it.
	 */
	Runnable pendingDrawerAction;
	View tasksDrawerView;
	/**
	 * List layout: 0 is the main list, and 1, 2 and 3 are set by the prioritize, plan and drag
	 * menu items.
	 */
	int taskListType;
	BannerFragment bannerFragment;
	/**
	 * Created lazily by refreshCloudAccount, so the new-version banner code does nothing before
	 * the first deferred refresh has run.
	 */
	ConfigStore updateChecker;
	AwardItem cloudSync;
	boolean backPressedOnce;
	/**
	 * Selected day as an int date value, boxed so that it can be null; comparisons go through
	 * IntegerUtils.integersEqual.
	 */
	Integer selectedDate;
	boolean searchMode;
	String searchText;
	/**
	 * True when the activity was created from saved state; it stops onStart from opening the
	 * first-run drawer.
	 */
	boolean restoredState;

	/**
	 * Registered in onResume and unregistered in onPause, so it refreshes only while the screen is
	 * in front. It notifies the calendar fragment that the low sub-view bits select, then reloads
	 * the task list.
	 */
	final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(viewMode == 2)
			{
				switch (subViewFlags & 3) {
					case 0:
						weekFragment.notifyIfAttached();
						break;
					case 1:
						monthFragment.notifyListenersIfAttached();
						break;
					case 2:
						weekFragment.notifyIfAttached();
						break;
				}
			}
			tasksFragment.reload(false);
		}
	};

	private void openAwardsDrawerClick()
	{
		openAwards();
	}

	private void closeTasksDrawerForAwards()
	{
		drawerLayout.closeDrawer(tasksDrawerView);
	}

	private void openCategoriesLater()
	{
		openCategories();
	}

	/**
	 * The categories screen opens only after the tasks drawer has finished closing. The action is
	 * parked in pendingDrawerAction and the close is posted rather than run inline. When that
	 * drawer is not open, the call does nothing.
	 */
	@Override
	public void onOpenCategories()
	{
		if(drawerLayout.isDrawerOpen(tasksDrawerView))
		{
			pendingDrawerAction = () -> openCategoriesLater();
			HandlerUtils.post(()->
			{
				closeTasksDrawerForCategories();
			});
		}
	}

	private void closeTasksDrawerForCategories()
	{
		drawerLayout.closeDrawer(tasksDrawerView);
	}

	/**
	 * Maps a view mode to the tasks fragment's display mode. Search overrides everything with 10,
	 * modes 1 to 7 pass through unchanged, 8 becomes 9, and any other value, including 0, gives 0.
	 * For example, (8, false) gives 9 and (3, true) gives 10.
	 */
	static int toDisplayMode(int mode, boolean searchMode)
	{
		if(searchMode)
			return 10;
		switch(mode)
		{
			case 1: return 1;
			case 2: return 2;
			case 3: return 3;
			case 4: return 4;
			case 5: return 5;
			case 6: return 6;
			case 7: return 7;
			case 8: return 9;
		}
		return 0;
	}

	private void clearBackPressed()
	{
		backPressedOnce = false;
	}

	private void handleSearchClose()
	{
		exitSearchMode();
	}

	private void openPremiumAfterShare()
	{
		openBillingActivity();
	}

	private void openPremiumImagesAfterShare()
	{
		openWizard(4);
	}

	private static void makeSpinnerVisible(Spinner spinner)
	{
		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs after onEditClick. It ends any action mode and opens the sections screen. It also hides
	 * the spinner and posts a task that shows it again 50 ms later; the spinner is captured in a
	 * local so the delayed task acts on the same view.
	 */
	private void showSpinnerLater()
	{
		tasksFragment.dismissActionMode();
		openSections();
		final Spinner spinner = sectionsSpinner;
		if(spinner != null)
		{
			spinner.setVisibility(View.GONE);
			HandlerUtils.postDelayed(50, () ->
			{
				makeSpinnerVisible(spinner);
			});
		}
	}

	private void closeSectionsDrawerLater()
	{
		drawerLayout.closeDrawer(sectionsDrawerView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		stateStore = Organizer.getMainSettings(this);
		cloudSync = Organizer.getAwardItem(this);
		cloudSync.addListener(this);

		Intent intent = getIntent();
		String actionType = intent.getStringExtra("a");
		String action = intent.getAction();
		String dataType = intent.getType();

		// Sources of the selection, in priority order: saved instance state, a send or
		// process-text share that has a MIME type, the "a" launch extra, and finally the values
		// last stored in stateStore.
		if(savedInstanceState != null)
		{
			currentItemId = savedInstanceState.getLong("a", 0);
			viewMode = savedInstanceState.getInt("b", 0);
			selectedDate = savedInstanceState.getInt("c", clock.today());
			secondaryId = savedInstanceState.getLong("d", 0);
			subViewFlags = savedInstanceState.getInt("e", 0);
			searchMode = savedInstanceState.getBoolean("f");
			searchText = savedInstanceState.getString("g");
			// Shared content is not replayed when the activity is recreated.
			fromSharedContent = false;
			sharedText = null;
		}
		else if((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)|| Intent.ACTION_PROCESS_TEXT.equals(action)) && dataType != null)
		{
			// A share always opens view mode 2 on today, with the other selection fields reset.
			currentItemId = 0;
			viewMode = 2;
			selectedDate = clock.today();
			secondaryId = 0;
			subViewFlags = 0;
			searchMode = false;
			searchText = null;
			fromSharedContent = false;
			sharedText = null;
			sharedFileIds = null;

			// Plain text comes from EXTRA_TEXT, or from EXTRA_PROCESS_TEXT for the text-selection
			// action. A missing extra leaves sharedText null but still marks the launch as shared,
			// so onResume starts an empty task.
			if(dataType.equals("text/plain"))
			{
				String sharedText = null;

				fromSharedContent = true;
				if(intent.hasExtra(Intent.EXTRA_TEXT))
					sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				else if(!(intent.hasExtra(Intent.EXTRA_PROCESS_TEXT)))
					sharedText = null;
				else
				{
					CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
					sharedText = (text != null) ? text.toString() : null;
				}
				this.sharedText = sharedText;
			}
			else if(billingManager.canAdd() && dataType.startsWith("image/"))
			{
				fromSharedContent = true;
				ArrayList<Uri> uris = null;
				// ACTION_SEND carries one stream Uri and ACTION_SEND_MULTIPLE carries a list.
				// Either may be absent, which leaves uris null so that nothing is loaded.
				if(Intent.ACTION_SEND.equals(action))
				{
					Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if(uri != null)
					{
						uris = new ArrayList<Uri>(1);
						uris.add(uri);
					}
				}
				else if(Intent.ACTION_SEND_MULTIPLE.equals(action))
				{
					uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				}
				if(uris != null && uris.size() > 0)
				{
					// Turns on the setting that also controls whether the gallery menu item is
					// shown.
					if(!settings.isVibrateOn())
						settings.setVibrateOn(true);
					try
					{
						// tryPerformAction receives uris.size() among its arguments, plus two
						// callbacks that open billing or wizard page 4. The thumbnail load runs
						// only when it returns true.
						if(billingManager.tryPerformAction(this, 0, 0, 0, uris.size(), 0,0,0, () -> openPremiumAfterShare(), () -> openPremiumImagesAfterShare()))
							Organizer.getThumbnailCache(this).loadUris(uris, true, new ThumbnailCache.LoadCallback()
							{
								@Override
								public void onResult(boolean success, long[] fileIds, ArrayList files)
								{
									if(!success || !isActiveState())
										sharedFileIds = fileIds;
									else
									{
										boolean exist = tasksFragment.attachImages(fileIds);
										if(!exist)
											sharedFileIds = fileIds;
									}
								}
							});
					}
					catch(DatabaseException e)
					{
						ErrorLogger.logError(e, 546);
					}
				}
			}
		}
		else if(actionType != null)
		{
			currentItemId = 0;
			viewMode = 0;
			selectedDate = clock.today();
			secondaryId = 0;
			subViewFlags = 0;
			searchMode = false;
			searchText = null;
			fromSharedContent = "a".equals(intent.getStringExtra("b"));
			sharedText = null;
			fromExternalLaunch = true;

			// Target "a" opens view mode 2 on the date in extra "c", defaulting to today.
			if(actionType.equals("a"))
			{
				ErrorLogger.logEvent(1);
				viewMode = 2;
				selectedDate = intent.getIntExtra("c", clock.today());
			}
			else if(actionType.equals("b"))
				currentItemId = intent.getLongExtra("g", 0);
			else if(actionType.equals("c"))
			{
				viewMode = 7;
				currentItemId = intent.getLongExtra("g", 0);
				secondaryId = intent.getLongExtra("f", 0);
			}
			else if(actionType.equals("e"))
				viewMode = 2;
			else if(actionType.equals("f"))
			{
				viewMode = 2;
				selectedDate = clock.tomorrow();
			}
			else if(actionType.equals("g"))
				viewMode = 3;
			else if(actionType.equals("h"))
				viewMode = 5;

			// Persisted immediately, so the next launch without extras starts from the same
			// selection.
			stateStore.saveSelection(currentItemId, viewMode, secondaryId);
		}
		else
		{
			currentItemId = stateStore.getSectionId();
			viewMode = stateStore.getViewMode();
			selectedDate = clock.today();
			secondaryId = stateStore.getSecondaryId();
			subViewFlags = 0;
			searchMode = false;
			searchText = null;
			fromSharedContent = false;
			sharedText = null;
		}

		// Runs before any view is set up, so that a mode whose setting is off has already been
		// replaced by 0 when the adapter and fragments receive it.
		updateModeFromState();

		sectionsContainer = (MaxSizeLinearLayout)getLayoutInflater().inflate(R.layout.view_main_sections, null);
		sectionsAdapter = new SectionSpinnerAdapter(this, sections);
		sectionsAdapter.setSelection(currentItemId, viewMode, selectedDate, secondaryId);
		// The adapter's sections flag follows settings.isSoundOn(), the same setting that controls
		// the filter and sort menu items.
		sectionsAdapter.setSectionsEnabled(settings.isSoundOn());
		sectionsAdapter.setListener(this);
		sectionsSpinner = (Spinner)sectionsContainer.findViewById(R.id.vms_sections_spinner);
		sectionsSpinner.setAdapter(sectionsAdapter);
		sectionsSpinner.setOnItemSelectedListener(this);
		// Touching the spinner or pressing a key on it ends the list's action mode. Returning
		// false leaves the spinner to handle the event as usual.
		sectionsSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if(tasksFragment.isActionModeActive())
					tasksFragment.dismissActionMode();
				return false;
			}
		});
		sectionsSpinner.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent)
			{
				if(tasksFragment.isActionModeActive())
					tasksFragment.dismissActionMode();
				return false;
			}
		});

		searchLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.view_main_search, null);
		searchView = (SearchView)searchLayout.findViewById(R.id.vms_search_view);
		searchView.setOnCloseListener(this);
		// The SearchView's inner text field is looked up by the platform id search_src_text. When
		// it is absent, typing does not reach searchText.
		searchEditText = (EditText)searchView.findViewById(R.id.search_src_text);
		if(searchEditText != null)
		{
			// Each edit updates searchText and pushes it into the tasks fragment, so the list
			// filters as the user types.
			searchEditText.addTextChangedListener(new SimpleTextWatcher()
			{
				@Override
				public void afterTextChanged(Editable editable)
				{
					searchText = editable.toString();
					tasksFragment.setSearchText(searchText);
				}
			});
			searchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			searchEditText.setTextColor(ContextCompat.getColor(this, R.color.white_f));
			// Writes the private cursor-drawable field of the platform TextView by reflection to
			// get a white cursor. Where that field does not exist or cannot be set, the exception
			// is logged and the default cursor remains.
			try
			{
				Class textViewClass = TextView.class;
				Field field = textViewClass.getDeclaredField("mCursorDrawableRes");
				field.setAccessible(true);
				field.set(searchEditText, R.drawable.cursor_white);
			}
			catch(Exception e)
			{
				ErrorLogger.logError(e, 594);
			}
			searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.white_f));
		}
		// The search plate's background is replaced with the white_0 colour.
		View searchPlate = searchView.findViewById(R.id.search_plate);
		if(searchPlate != null)
			searchPlate.setBackgroundColor(ContextCompat.getColor(this, R.color.white_0));

		// The list type is restored from saved state; a fresh start always opens the main list
		// (0).
		taskListType = (savedInstanceState != null) ? savedInstanceState.getInt("i", 0) : 0;

		if(savedInstanceState !=null)
		{
			versionDialogShown = savedInstanceState.getBoolean("h", false);
			permissionPrompted = savedInstanceState.getBoolean("j", false);
		}
		else
		{
			versionDialogShown = false;
			permissionPrompted = false;
		}
		// Remembered so that onStart can skip the first-run drawer intro after a recreation.
		boolean hadState = savedInstanceState != null;
		restoredState = hadState;

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(sectionsContainer);
		}

		drawerLayout = (DrawerLayout)findViewById(R.id.at_drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Both drawers share this toggle. Opening either drawer disables the spinner, returns to
		// the main list, clears the list selection and refreshes only the drawer that opened.
		// Closing a drawer re-enables the spinner and runs the deferred drawer action once.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.empty, R.string.empty)
		{
			@Override
			public void onDrawerOpened(View view)
			{
				super.onDrawerOpened(view);
				sectionsSpinner.setEnabled(false);
				switchToMainList();
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				if(view == tasksDrawerView)
				{
					tasksDrawer.markDirty();
					tasksDrawer.refresh(false, false);
				}
				else if(view == sectionsDrawerView)
				{
					sectionsDrawer.markDirty();
					sectionsDrawer.refresh(false);
				}
				refreshMenuIfChanged();
			}

			@Override
			public void onDrawerClosed(View view)
			{
				super.onDrawerClosed(view);
				sectionsSpinner.setEnabled(true);
				if(pendingDrawerAction != null)
				{
					pendingDrawerAction.run();
					pendingDrawerAction = null;
				}
				refreshMenuIfChanged();
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);

		// Each drawer is held both as its fragment, used for selection and refresh, and as its
		// container view, which DrawerLayout uses for open and close calls.
		tasksDrawer = (TasksDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.at_tasks_drawer_fragment);
		tasksDrawer.setSelection(currentItemId, viewMode, secondaryId);
		tasksDrawer.setListener(this);
		tasksDrawerView = (View)findViewById(R.id.at_tasks_drawer_fragment);
		sectionsDrawer = (SectionsDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.at_sections_drawer_fragment);
		sectionsDrawer.setSelection(currentItemId, viewMode);
		sectionsDrawer.setListener(this);
		sectionsDrawerView = (View)findViewById(R.id.at_sections_drawer_fragment);

		syncProgressContainer = (LinearLayout)findViewById(R.id.am_sync_progress_container);
		syncProgressView = (View)findViewById(R.id.am_sync_progress_view);

		monthFragment = (MonthFragment)getSupportFragmentManager().findFragmentById(R.id.am_month_fragment);
		// Initial calendar visibility: the month fragment for sub-view 1 and the week fragment for
		// 0 and 2, with both hidden outside view mode 2.
		monthFragment.setViewVisibility(viewMode == 2 && (subViewFlags & 3) == 1 ? View.VISIBLE : View.GONE);
		monthFragment.setListener(this);

		weekFragment = (WeekFragment)getSupportFragmentManager().findFragmentById(R.id.am_week_fragment);
		weekFragment.setViewVisibility(viewMode == 2 && (((subViewFlags & 3) == 0) || ((subViewFlags & 3) == 2)) ? View.VISIBLE : View.GONE);
		weekFragment.setListener(this);

		urgentShadowView = findViewById(R.id.am_urgent_shadow_view);
		urgentShadowView.setVisibility(viewMode == 2 ? View.VISIBLE : View.GONE);

		tasksFragment = (TasksFragment) getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment);
		tasksFragment.setListener(this);
		// Settings are batched between beginUpdate and endUpdate. A stored list state is applied
		// only outside search, and search always starts with a null state.
		tasksFragment.beginUpdate();
		tasksFragment.setSectionId(currentItemId);
		tasksFragment.setSecondaryId(secondaryId);
		tasksFragment.setDisplayMode(toDisplayMode(viewMode, searchMode));
		tasksFragment.setSubViewFlags(subViewFlags);
		tasksFragment.setSearchText(searchText);
		tasksFragment.setDate(selectedDate);
		tasksFragment.setListType(taskListType);
		tasksFragment.setListState(!searchMode ? stateStore.getListState(currentItemId, viewMode, selectedDate, secondaryId) : null);
		tasksFragment.endUpdate();

		billingManager.refreshPurchasesIfStale();

		// Intents launched from a notification carry its tag in "d" and its id in "e"; both must
		// be present for the notification to be cancelled.
		if(intent.hasExtra("d") && intent.hasExtra("e"))
		{
			String notificationTag = intent.getStringExtra("d");
			int notificationId = intent.getIntExtra("e", 0);
			notifier.cancelNotification(notificationTag, notificationId);
		}
	}

	/**
	 * Routes a banner tap by banner type. Type 1 opens settings by type, 13 opens billing on top
	 * of settings, 0 and 2 to 12 open settings at target 2 with the type, and any other type does
	 * nothing. The last-updated stamp is written before routing, even when nothing opens.
	 */
	void openSettingsFromBanner()
	{
		tasksFragment.dismissActionMode();
		settings.setLastUpdated(new Date());
		Intent intent;
		switch(bannerFragment.getType())
		{
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				intent = SettingsActivity.createIntentWithTarget(this, 2, bannerFragment.getType());
				break;
			case 1:
				intent = SettingsActivity.createIntentForType(this, 1);
				break;
			case 13:
			{
				openBilling();
				return;
			}
			default:
				return;
		}
		startActivityWithTransition(intent);
	}

	/**
	 * The full menu is built only when both drawers are closed and search is off; otherwise the
	 * base-class menu is used. In both cases the current getMenuStateId value is passed to
	 * setMenuState.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		View tasksView = this.tasksDrawerView;
		View sectionsView;
		boolean result;
		if(tasksView != null && !drawerLayout.isDrawerOpen(tasksView) && (sectionsView = this.sectionsDrawerView) != null && !drawerLayout.isDrawerOpen(sectionsView) && !searchMode)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_activity_main, menu);

			MenuItem cloudItem = menu.findItem(R.id.mam_item_cloud);
			// With a token present, a running sync takes priority for the cloud icon. Otherwise,
			// pending uploads and available downloads each select one of four icons; for example,
			// uploads pending with no downloads gives the upload icon. Without a token the item is
			// hidden.
			String account = settings.getToken();
			result = true;
			if(account != null)
			{
				try
				{
					if(database.isSyncRunning())
						cloudItem.setIcon(R.drawable.ic_action_cloud_sync_28_white);
					else
					{
						boolean error = database.hasDownloads(settings.getLocale());
						boolean uploadRequired = database.countUploads(settings.getLocale(), false) > 0;
						if(uploadRequired)
						{
							if(error)
								cloudItem.setIcon(R.drawable.ic_action_cloud_upload_download_28_white);
							else
								cloudItem.setIcon(R.drawable.ic_action_cloud_upload_28_white);
						}
						else
						{
							if(error)
								cloudItem.setIcon(R.drawable.ic_action_cloud_download_28_white);
							else
								cloudItem.setIcon(R.drawable.ic_action_cloud_ok_28_white);
						}
					}
				}
				catch(DatabaseException e)
				{
					ErrorLogger.logError(e, 637);
				}
			}
			else
				cloudItem.setVisible(false);

			// Each calendar switch item has two variants, chosen by whether a token is present.
			// The month switch shows in the week layouts (0 and 2) and the week switch in the
			// month layout (1).
			MenuItem monthMenuItem = menu.findItem(R.id.mam_item_month);
			MenuItem monthMenuItem1 = menu.findItem(R.id.mam_item_month1);
			boolean monthVisible = (viewMode == 2) && (((subViewFlags & 3) == 0) || ((subViewFlags & 3) == 2));
			monthMenuItem.setVisible(settings.getToken() == null && monthVisible);
			monthMenuItem1.setVisible(settings.getToken() != null && monthVisible);

			MenuItem weekMenuItem = menu.findItem(R.id.mam_item_week);
			MenuItem weekMenuItem1 = menu.findItem(R.id.mam_item_week1);
			boolean weekVisible = (viewMode == 2) && ((subViewFlags & 3) == 1);
			weekMenuItem.setVisible(settings.getToken() == null && weekVisible);
			weekMenuItem1.setVisible(settings.getToken() != null && weekVisible);

			MenuItem listMenuItem = menu.findItem(R.id.mam_item_list);
			listMenuItem.setVisible(taskListType != 0);

			MenuItem todayMenuItem = menu.findItem(R.id.mam_item_today);
			todayMenuItem.setVisible(viewMode == 2);

			MenuItem prioritizeMenuItem = menu.findItem(R.id.mam_item_prioritize);
			MenuItem planMenuItem = menu.findItem(R.id.mam_item_plan);
			MenuItem dragMenuItem = menu.findItem(R.id.mam_item_drag);
			// The prioritize, plan and drag items hide while their own list type is active.
			// Prioritize also needs isLoggingEnabled, and drag only appears in view modes 0, 3, 5,
			// 7 and 8.
			prioritizeMenuItem.setVisible(settings.isLoggingEnabled() && taskListType != 1);
			planMenuItem.setVisible(taskListType != 2);
			boolean saveModeVisible = (viewMode == 0) || (viewMode == 3) || (viewMode == 5) || (viewMode == 7) || (viewMode == 8);
			dragMenuItem.setVisible(saveModeVisible && taskListType != 3);

			MenuItem filterMenuItem = menu.findItem(R.id.mam_item_filter);
			filterMenuItem.setVisible(settings.isSoundOn() && (currentItemId != 0) && (viewMode == 0));

			MenuItem selectSortMenuItem = menu.findItem(R.id.mam_item_sort);
			selectSortMenuItem.setVisible(settings.isSoundOn() && (currentItemId != 0) && (viewMode == 0 || viewMode == 3 || viewMode == 5));

			MenuItem galleryMenuItem = menu.findItem(R.id.mam_item_gallery);
			galleryMenuItem.setVisible(settings.isVibrateOn());

			MenuItem effortsMenuItem = menu.findItem(R.id.mam_item_efforts);
			effortsMenuItem.setVisible(viewMode != 4 && settings.isAlertsOn());

			MenuItem expandAllMenuItem = menu.findItem(R.id.mam_item_expand_all);
			expandAllMenuItem.setVisible(viewMode == 0);

			MenuItem collapseAllMenuItem = menu.findItem(R.id.mam_item_collapse_all);
			collapseAllMenuItem.setVisible(viewMode == 0);

			// The plus and minus completed items toggle the calendar setting in view mode 2 and
			// the priority setting in view mode 1. Exactly one of them shows in those modes, and
			// neither shows in any other mode.
			boolean completedItemsVisible = settings.isCalendarCompletedShown();
			boolean completedTasksVisible = settings.isPriorityCompletedShown();
			MenuItem plusCompletedMenuItem = menu.findItem(R.id.mam_item_plus_completed);
			plusCompletedMenuItem.setVisible((viewMode == 2) && !(completedItemsVisible) || (viewMode == 1) && !(completedTasksVisible));
			MenuItem minusCompletedMenuItem = menu.findItem(R.id.mam_item_minus_completed);
			minusCompletedMenuItem.setVisible((viewMode == 2) && (completedItemsVisible) || (viewMode == 1) && (completedTasksVisible));

			MenuItem deleteCompletedMenuItem = menu.findItem(R.id.mam_item_delete_completed);
			// Delete completed needs a selected section and view mode 6.
			deleteCompletedMenuItem.setVisible(currentItemId != 0 && (viewMode == 6));
		}
		else
			result = super.onCreateOptionsMenu(menu);

		setMenuState(getMenuStateId());

		return result;
	}

	void openProgressHistory(final TaskItem task)
	{
		Intent intent = ProgressHistoryActivity.createIntent(this, task.id);
		startActivityWithTransition(intent);
	}

	// Bit set describing drawers, list type, view mode and cloud state
	@Override
	protected int getMenuStateId()
	{
		// Example: section 5 selected, no drawer open, main list, view mode 2 in the month layout,
		// and no settings or token set gives 0x1 | 0x8 | 0x800 | 0x1000 = 0x1809. View mode 8 adds
		// no mode bit.
		int flags = 0;
		if(currentItemId != 0) flags |= 1;
		if(tasksDrawerView != null && drawerLayout.isDrawerOpen(tasksDrawerView)) flags |= 2;
		if(sectionsDrawerView != null && drawerLayout.isDrawerOpen(sectionsDrawerView)) flags |= 4;
		switch(taskListType)
		{
			case 0:
				flags |= 0x8;
				break;
			case 1:
				flags |= 0x10;
				break;
			case 2:
				flags |= 0x20;
				break;
			case 3:
				flags |= 0x40;
				break;
		}
		if(settings.isAlertsOn()) flags |= 0x80000;
		if(settings.isLoggingEnabled()) flags |= 0x80;
		if(settings.isSoundOn()) flags |= 0x100;
		if(settings.isVibrateOn()) flags |= 0x10000000;

		switch(viewMode)
		{
			case 0:
				flags |= 0x200;
				break;
			case 1:
				flags |= 0x400;
				break;
			case 2:
			{
				flags |= 0x800;
				switch(subViewFlags & 3)
				{
					case 0:
						flags |= 0x2000;
						break;
					case 1:
						flags |= 0x1000;
						break;
					case 2:
						flags |= 0x4000;
						break;
				}
				break;
			}
			case 3:
				flags |= 0x8000;
				break;
			case 4:
				flags |= 0x10000;
				break;
			case 5:
				flags |= 0x20000;
				break;
			case 6:
				flags |= 0x40000;
				break;
			case 7:
				flags |= 0x100000;
				break;
		}

		if(settings.isPriorityCompletedShown())
			flags |= 0x200000;
		if(settings.isCalendarCompletedShown())
			flags |= 0x400000;

		// The sync bits follow the same priority as the cloud icon: a running sync excludes the
		// download and upload bits. A database error is logged and leaves those bits clear.
		if(settings.getToken() != null)
		{
			flags |= 0x800000;
			try
			{
				if(database.isSyncRunning())
					flags |= 0x1000000;
				else
				{
					if(database.hasDownloads(settings.getLocale()))
						flags |= 0x2000000;
					if(database.countUploads(settings.getLocale(), false) > 0)
						flags |= 0x4000000;
				}
			}
			catch(DatabaseException e)
			{
				ErrorLogger.logError(e, 636);
			}
		}

		if(searchMode) flags |= 0x8000000;

		return flags;
	}

	void openCategories()
	{
		Intent intent = new Intent(this, CategoriesActivity.class);
		// The categories screen receives the current section id under "a".
		intent.putExtra("a", currentItemId);
		startActivityWithTransition(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The toggle must see configuration changes so that its indicator matches the new layout.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator after the restored drawer state has been applied.
		drawerToggle.syncState();
	}

	/**
	 * Does nothing when the type is unchanged. Callers refresh the menu themselves.
	 */
	void setTaskListType(int type)
	{
		if(type != taskListType)
		{
			taskListType = type;
			tasksFragment.beginUpdate();
			tasksFragment.setListType(type);
			tasksFragment.endUpdate();
		}
	}

	void scheduleTasksRefresh()
	{
		// The posted task is not tied to the activity's lifecycle, so refreshCloudAccount checks
		// isForeground before showing prompts or refreshing the drawers.
		HandlerUtils.postDelayed(SyncDelayMs, () -> refreshCloudAccount());
	}

	/**
	 * Acts only from the month layout (1). It switches to layout 2, persists the flags and loads
	 * the week view from the given date. When date is null, the week starts at the month
	 * fragment's start moved by its offset through clock.addToDate. Other layouts are left
	 * unchanged.
	 */
	void setDayPriorityView(Integer date)
	{
		if((subViewFlags & 3) == 1)
		{
			subViewFlags = (subViewFlags & ~3) | 2;
			stateStore.saveSubViewFlags(subViewFlags);
			tasksFragment.setSubViewFlags(subViewFlags);
			refreshWeekView(date != null ? date : clock.addToDate(monthFragment.getStartDate(), 0, monthFragment.getOffset(), 0));
			refreshMenuIfChanged();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		reloadData();
		scheduleTasksRefresh();
		// Paired with the unregister call in onPause.
		LocalBroadcast.getInstance(this).register(refreshReceiver, new IntentFilter("2p3o4i5u932"));
		if(settings.isAwardsEnabled())
		{
			cloudSync.checkTodayAward();
			cloudSync.dispatchAwards();
		}
		updateNewVersionBanner();

		// Shared content is handled once: the flag is cleared first, the day layout is selected
		// when the month layout is showing, and a new task starts in the current section with the
		// shared text and any image ids that were not attached in onCreate.
		if(fromSharedContent)
		{
			fromSharedContent = false;
			setDayPriorityView(selectedDate);
			tasksFragment.startNewTask(currentItemId, 0, 0, 0, 0, sharedText, sharedFileIds);
			if(sharedFileIds != null)
				sharedFileIds = null;
		}
		refreshCloudState();
		// Runs on each resume; permissionPrompted ensures the prompt appears at most once per
		// activity instance.
		requestNotificationPermission();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys mirror the ones read in onCreate. "c" is skipped for a null date, and
		// onCreate then falls back to today. The selection is also saved to stateStore for the
		// next start without saved state.
		outState.putLong("a", currentItemId);
		outState.putInt("b", viewMode);
		if(selectedDate != null)
			outState.putInt("c", selectedDate);
		outState.putLong("d", secondaryId);
		outState.putInt("e", subViewFlags);
		outState.putInt("i", taskListType);
		outState.putBoolean("h", versionDialogShown);
		outState.putBoolean("j", permissionPrompted);
		outState.putBoolean("f", searchMode);
		outState.putString("g", searchText);

		stateStore.saveSelection(currentItemId, viewMode, secondaryId);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Removed before being added, keeping a single registration even though onCreate already
		// added this listener.
		cloudSync.removeListener(this);
		cloudSync.addListener(this);
		reloadData();
		updateSyncProgress();
		// When a mode lost its setting while the screen was stopped, the fallback mode is pushed
		// here into the adapter, the drawers and the list.
		if(updateModeFromState())
		{
			sectionsAdapter.setSelection(currentItemId, viewMode, selectedDate, secondaryId);
			tasksDrawer.setSelection(currentItemId, viewMode, secondaryId);
			sectionsDrawer.setSelection(currentItemId, viewMode);
			tasksFragment.beginUpdate();
			tasksFragment.setDisplayMode(toDisplayMode(viewMode, searchMode));
			tasksFragment.setSubViewFlags(subViewFlags);
			tasksFragment.setSearchText(searchText);
			tasksFragment.setListState(!searchMode ? stateStore.getListState(currentItemId, toDisplayMode(viewMode, searchMode), selectedDate, secondaryId) : null);
			tasksFragment.endUpdate();
		}
		// The drag layout is dropped each time the screen starts or pauses.
		leaveDragMode();
		updateSearchBar();
		applyTheme();
		updateBanner();
		updateFragmentVisibility();

		// The license screen opens when the license has not been accepted and this screen has not
		// already opened it; its result arrives in onActivityResult with request code 1.
		// Otherwise, a fresh start without shared content opens the tasks drawer once as an intro.
		boolean licenseProtocolAccepted = settings.isLicenseAccepted();
		boolean newVersionAvailable = versionDialogShown;
		if(!licenseProtocolAccepted && !newVersionAvailable)
		{
			openLicense();
			versionDialogShown = true;
		}
		else if(!fromSharedContent && !(settings.isDrawerIntroShown()) && !restoredState)
		{
			settings.setDrawerIntroShown(true);
			drawerLayout.openDrawer(tasksDrawerView);
		}
		// Paired with deleteObserver in onStop; update() then refreshes the menu and the sync bar.
		database.getSyncObservable().addObserver(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		cloudSync.removeListener(this);
		database.getSyncObservable().deleteObserver(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is stored before the screen leaves, so it can be restored when the
		// same selection comes back.
		saveFragmentState();
		leaveDragMode();
		LocalBroadcast.getInstance(this).unregister(refreshReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Home closes the tasks drawer first, then the sections drawer, then leaves search,
			// and only then toggles the drawer. The branch taken is logged as source 1, 2, 3 or 0.
			case android.R.id.home:
			{
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				boolean taskDrawerOpen = drawerLayout.isDrawerOpen(tasksDrawerView);
				int source;
				if(taskDrawerOpen)
				{
					drawerLayout.closeDrawer(tasksDrawerView);
					source = 1;
				}
				else
				{
					boolean navigationDrawerOpen = drawerLayout.isDrawerOpen(sectionsDrawerView);
					if(navigationDrawerOpen)
					{
						drawerLayout.closeDrawer(sectionsDrawerView);
						source = 2;
					}
					else
					{
						if(searchMode)
						{
							exitSearchMode();
							source = 3;
						}
						else
						{
							drawerToggle.onOptionsItemSelected(item);
							source = 0;
						}
					}
				}
				ErrorLogger.logEvent(1, source);
				return true;
			}
			case R.id.mam_item_month:
			case R.id.mam_item_month1:
			{
				tasksFragment.clearSelection();
				int source;
				// The logged source records which week layout the switch came from: 1 for layout 0
				// and 2 for layout 2.
				switch(subViewFlags & 3)
				{
					case 0:
						source = 1;
						break;
					case 2:
						source = 2;
						break;
					default:
						source = 0;
						break;
				}
				setMonthMode(true);
				ErrorLogger.logEvent(3, source);
				return true;
			}
			case R.id.mam_item_week:
			case R.id.mam_item_week1:
				tasksFragment.clearSelection();
				setMonthMode(false);
				ErrorLogger.logEvent(4);
				return true;
			case R.id.mam_item_list:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				switchToMainList();
				ErrorLogger.logEvent(8);
				return true;
			case R.id.mam_item_today:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				openToday();
				ErrorLogger.logEvent(2);
				return true;
			case R.id.mam_item_prioritize:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				setTaskListType(1);
				refreshMenuIfChanged();
				ErrorLogger.logEvent(5);
				return true;
			case R.id.mam_item_plan:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				setTaskListType(2);
				refreshMenuIfChanged();
				ErrorLogger.logEvent(6);
				return true;
			case R.id.mam_item_drag:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				setTaskListType(3);
				refreshMenuIfChanged();
				ErrorLogger.logEvent(7);
				return true;
			case R.id.mam_item_filter:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				// Finds the selected section's summary in the flattened list; nothing opens when
				// it is not found.
				if(currentItemId != 0)
				{
					ItemSummary section = null;
					for(Object obj: sections)
					{
						CategoryNode summary = (CategoryNode)obj;
						if(summary.id == currentItemId)
						{
							section = summary.item;
							break;
						}
					}
					if(section != null)
						showFilterDialog(section);
				}
				ErrorLogger.logEvent(9);
				return true;
			case R.id.mam_item_sort:
			{
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				// View modes 0, 3 and 5 each open their own sort dialog; any other mode only logs
				// source 0.
				int source = 0;
				if(viewMode == 0)
				{
					tasksFragment.showListSortDialog();
					source = 1;
				}
				else if(viewMode == 3)
				{
					tasksFragment.showScheduleSortDialog();
					source = 2;
				}
				else if(viewMode == 5)
				{
					tasksFragment.showFocusSortDialog();
					source = 3;
				}
				ErrorLogger.logEvent(10, source);
				return true;
			}
			case R.id.mam_item_expand_all:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				tasksFragment.expandAll();
				ErrorLogger.logEvent(12);
				return true;
			case R.id.mam_item_collapse_all:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				tasksFragment.collapseAll();
				ErrorLogger.logEvent(13);
				return true;
			case R.id.mam_item_efforts:
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				openEfforts(null);
				ErrorLogger.logEvent(11);
				return true;
			case R.id.mam_item_gallery:
				ErrorLogger.logEvent(182);
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				startActivityWithTransition(GalleryActivity.createIntent(this, false));
				return true;
			case R.id.mam_item_plus_completed:
			{
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				// The completed setting that gets toggled depends on the view mode. The setter's
				// result decides between reloading the list and showing an error code.
				int source = 0;
				if(viewMode == 2)
				{
					if(settings.setCalendarCompletedShown(true))
					{
						refreshMenuIfChanged();
						tasksFragment.reload(false);
					}
					else
						DialogHelper.showErrorCode("4-3", this);
					source = 2;
				}
				else if(viewMode == 1)
				{
					if(settings.setPriorityCompletedShown(true))
					{
						refreshMenuIfChanged();
						tasksFragment.reload(false);
					}
					else
						DialogHelper.showErrorCode("4-2", this);
					source = 1;
				}
				ErrorLogger.logEvent(76, source);
				return true;
			}
			case R.id.mam_item_minus_completed:
			{
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				int source = 0;
				if(viewMode == 2)
				{
					if(settings.setCalendarCompletedShown(false))
					{
						refreshMenuIfChanged();
						tasksFragment.reload(false);
					}
					else
						DialogHelper.showErrorCode("4-5", this);
					source = 2;
				}
				else if(viewMode == 1)
				{
					if(settings.setPriorityCompletedShown(false))
					{
						refreshMenuIfChanged();
						tasksFragment.reload(false);
					}
					else
						DialogHelper.showErrorCode("4-4", this);
					source = 1;
				}
				ErrorLogger.logEvent(14, source);
				return true;
			}
			case R.id.mam_item_delete_completed:
			{
				tasksFragment.dismissActionMode();
				tasksFragment.clearSelection();
				if(currentItemId != 0 && viewMode == 6)
					tasksFragment.deleteCompleted(currentItemId);
				ErrorLogger.logEvent(15);
				return true;
			}
			case R.id.mam_item_search:
				switchToMainList();
				enterSearchMode();
				ErrorLogger.logEvent(156);
				return true;
			// With a token, tapping the cloud item cancels a running sync or starts a new one. The
			// new sync gets one callback for its overall result and one that shows the too-long
			// dialog for a reported text.
			case R.id.mam_item_cloud:
				if(settings.getToken() != null)
				{
					if(database.isSyncRunning())
							database.cancelSync();
					else
					{
						database.startSync(settings.getLocale(), settings.getTheme(), new Database.ResultCallback()
						{
							@Override
							public void onResult(int result, AuthorizedRequest request)
							{
								// Result 0 refreshes the menu, the data and the spinner. A request
								// that is not finished has its error text, or a generic one, shown
								// in a snackbar while the screen is active. Result 4 without any
								// license offers the upgrade dialog.
								if(result == 0)
								{
									refreshMenuIfChanged();
									reloadData();
									refreshSectionsAdapter();
								}
								if(request != null && !request.isFinished() && isActiveState())
								{
									final DrawerLayout container = drawerLayout;
									if(container != null)
									{
										String details = request.describeError(MainActivity.this);
										if(details == null)
											details = getString(R.string.text_error_unknown_error);
										DialogHelper.showSnackbar(drawerLayout, details, getString(R.string.action_ok), new View.OnClickListener() {
											@Override
											public void onClick(View view)
											{
											}
										});
									}
								}
								if(result == 4 && !billingManager.hasAnyLicense())
									billingManager.showUpgradeDialog(MainActivity.this, () -> openBillingActivity(), () -> openWizard(0));
							}
						}, new Database.ValueCallback()
						{
							@Override
							public void onValue(Integer type, Long taskId, String text)
							{
								showTextTooLongDialog(MainActivity.this, type, taskId, text);
							}
						});
					}
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static, so any BaseActivity can show the same prompt. Edit opens the screen matching type: 0
	 * SectionActivity, 1 CategoryActivity and 3 AchievementActivity directly by id, while 2, 6 and
	 * 9 first load their record to build the intent. Any other type, a missing record or a
	 * database error opens nothing.
	 */
	public static void showTextTooLongDialog(BaseActivity activity, int type, long id, String text)
	{
		final AlertDialog[] dlg = new AlertDialog[1];
		dlg[0] = DialogHelper.createDialog(90, activity,
				activity.getString(R.string.alert_message_text_is_too_long, 2000, DisplayUtils.shortenLabel(text)),
				R.string.action_cancel, null,
				0, null,
				R.string.action_edit, (DialogInterface dialog, int which) -> {
					Intent intent = null;
					switch(type)
					{
						case 0:
							intent = new Intent(activity, SectionActivity.class);
							intent.putExtra("a", id);
							break;
						case 1:
							intent = new Intent(activity, CategoryActivity.class);
							intent.putExtra("a", id);
							break;
						case 2:
							try
							{
								AlarmItem alarm = Organizer.getDatabase(activity.getApplicationContext()).getRef(id);
								if(alarm != null)
									intent = TaskActivity.createIntent(activity, alarm.sectionId, alarm.id, alarm.parentId, false, false);
							}
							catch(DatabaseException e)
							{
								ErrorLogger.logError(e, 656);
							}
							break;
						case 6:
							try
							{
								ItemRecord item = Organizer.getDatabase(activity.getApplicationContext()).getItemRecord(id);
								if(item != null)
									intent = EffortActivity.createIntent(activity, item.getTaskId(), item.getId());
							}
							catch(DatabaseException e)
							{
								ErrorLogger.logError(e, 691);
							}
							break;
						case 3:
							intent = new Intent(activity, AchievementActivity.class);
							intent.putExtra("a", id);
							break;
						case 9:
							try
							{
								Iteration iteration = Organizer.getDatabase(activity.getApplicationContext()).getIteration(id);
								if(iteration != null)
									intent = IterationResultsActivity.createIntent(activity, iteration.id);
							}
							catch(DatabaseException e)
							{
								ErrorLogger.logError(e, 692);
							}
							break;
					}
					if(intent != null)
						activity.startActivityWithTransition(intent);
				}, null);
		dlg[0].setIcon(R.drawable.ic_feature_web);
		dlg[0].setTitle(R.string.title_web);
		dlg[0].setCanceledOnTouchOutside(true);
		dlg[0].show();
	}

	@Override
	public void onItemSelected(AdapterView parent, View v, int position, long id)
	{
		// Ignores moves made by updateSpinnerSelection and callbacks without a view. Position 0
		// selects no section (id 0), positions 1 to sections.size() map to sections[position - 1],
		// and any other position returns early. The new selection always uses view mode 0 and
		// keeps the date and secondary id.
		if(!ignoreSpinerSelection && v != null)
		{
			tasksFragment.dismissActionMode();
			long sectionId;
			if(position == 0)
			{
				ErrorLogger.logEvent(196);
				sectionId = 0;
			}
			else if(position>=1 && position<=sections.size())
			{
				ErrorLogger.logEvent(197);
				CategoryNode section = (CategoryNode)sections.get(position-1);
				sectionId = section.id;
			}
			else
				return;
			changeSelection(sectionId, 0, selectedDate, secondaryId);
		}
	}

	public void onNewVersionTitleButtonClick(View view)
	{
		// visible is the state after the toggle. The log records 0 for expanding and 1 for
		// collapsing, and the icon follows the same state.
		boolean visible = newVersionFeaturesContainer.getVisibility() != View.VISIBLE;
		ErrorLogger.logEvent(246, visible ? 0 : 1);
		newVersionFeaturesContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		newVersionTitleButton.setCompoundDrawablesWithIntrinsicBounds(visible ? R.drawable.ic_action_collapse_task : R.drawable.ic_action_expand_task, 0, 0, 0);
	}

	@Override
	public void onActivityReenter(int requestCode, Intent intent)
	{
		if(tasksFragment != null)
			tasksFragment.onReenter(requestCode, intent);
	}

	public void onNewVersionUpdateButtonClick(View view)
	{
		ErrorLogger.logEvent(247);
		// Records the choice through setUpdateChoice and redraws the banner. Nothing happens
		// before updateChecker exists.
		if(updateChecker != null)
		{
			updateChecker.setUpdateChoice(0);
			Organizer.openPlayStore(this);
			updateNewVersionBanner();
		}
	}

	public void onNewVersionUpdateLaterButtonClick(View view)
	{
		ErrorLogger.logEvent(248);
		if(updateChecker != null)
		{
			updateChecker.setUpdateChoice(1);
			updateNewVersionBanner();
		}
	}

	@Override
	public void onAwardsChanged(AwardItem award)
	{
	}

	@Override
	public void checkEffortsLimit()
	{
		try
		{
			// Efforts, achievements and rewards each pass 1 in a different argument position of
			// tryPerformAction, along with callbacks that open billing or their own wizard page. A
			// DatabaseException is logged and shown as an error code.
			billingManager.tryPerformAction(this, 0, 1, 0, 0, 0, 0, 0,
				() -> openPremiumForEfforts(), () -> openPremiumFeatureForEfforts()
			);
		}
		catch(DatabaseException e)
		{
			ErrorLogger.logError(e, 24);
			DialogHelper.showErrorCode("1-16", this);
		}
	}

	@Override
	public void checkAchievementsLimit()
	{
		try
		{
			billingManager.tryPerformAction(this, 0, 0, 1, 0, 0, 0, 0,
				() -> openBillingActivity(), () -> openWizard(3)
			);
		}
		catch(DatabaseException e)
		{
			ErrorLogger.logError(e, 25);
			DialogHelper.showErrorCode("1-17", this);
		}
	}

	private void openPremiumForEfforts()
	{
		openBillingActivity();
	}

	private void openPremiumFeatureForEfforts()
	{
		openWizard(2);
	}

	@Override
	public void onAddTask()
	{
		// Opens the billing screen once the tasks drawer has closed; does nothing when that drawer
		// is not open.
		if(drawerLayout.isDrawerOpen(tasksDrawerView))
		{
			pendingDrawerAction = () -> openPremiumLater();
			HandlerUtils.post(()->
			{
				closeTasksDrawerForPremium();
			});
		}
	}

	private void openPremiumLater()
	{
		openBillingActivity();
	}

	private void closeTasksDrawerForPremium()
	{
		drawerLayout.closeDrawer(tasksDrawerView);
	}

	private void openSettingsLater()
	{
		openSettings();
	}

	/**
	 * Deferred work from scheduleTasksRefresh. It checks reminders, may show the rating prompt and
	 * creates the config store on first use, refreshing it when due. Both drawers are refreshed
	 * only while the screen is in front.
	 */
	private void refreshCloudAccount()
	{
		notifier.checkReminders(false);
		if(isForeground())
			RateAppPrompt.showRatePrompt(this);
		if(updateChecker == null)
			updateChecker = Organizer.getConfigStore(this);
		updateChecker.refreshIfDue();
		if(isForeground())
		{
			tasksDrawer.markDirty();
			tasksDrawer.refreshIfChanged();
			sectionsDrawer.markDirty();
			sectionsDrawer.refresh(false);
		}
	}

	@Override
	public void onOpenSettings()
	{
		if(drawerLayout.isDrawerOpen(tasksDrawerView))
		{
			pendingDrawerAction = () -> openSettingsLater();
			HandlerUtils.post(()->
			{
				closeTasksDrawerForSettings();
			});
		}
	}

	private void closeTasksDrawerForSettings()
	{
		drawerLayout.closeDrawer(tasksDrawerView);
	}

	@Override
	public void onAwardAdded(AwardItem award, int position)
	{
	}

	@Override
	public void onTasksLoaded()
	{
	}

	private void closeTasksDrawerForTasks()
	{
		drawerLayout.closeDrawer(tasksDrawerView);
	}

	@Override
	public void onOpenAwards()
	{
		if(drawerLayout.isDrawerOpen(tasksDrawerView))
		{
			pendingDrawerAction = () -> openAwardsDrawerClick();
			HandlerUtils.post(()->
			{
				closeTasksDrawerForAwards();
			});
		}
	}

	private void openAchievementsLater()
	{
		openAchievements();
	}

	@Override
	public void onOpenAchievements()
	{
		if(drawerLayout.isDrawerOpen(tasksDrawerView))
		{
			pendingDrawerAction = () -> openAchievementsLater();
			HandlerUtils.post(()->
			{
				closeTasksDrawerForAchievements();
			});
		}
	}

	private void closeTasksDrawerForAchievements()
	{
		drawerLayout.closeDrawer(tasksDrawerView);
	}

	@Override
	public void onOverdue(AwardItem award, final Integer modelId, final String title)
	{
		// deleteDialogShowing keeps at most one of these dialogs on screen; both OK and dismissal
		// clear it. The optional title goes on its own line. The dialog cannot be cancelled, so
		// OK, which snoozes the model id, is the way to close it.
		if(isForeground() && !deleteDialogShowing)
		{
			deleteDialogShowing = true;
			String message = StringFormat.format("%s%s%s", getString(R.string.text_delete_all_award_info), (title != null) ? "\n" : "", (title != null) ? title : "");
			AlertDialog dialog = DialogHelper.createDialog(31, this, message,
				R.string.action_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						award.snooze(modelId);
						deleteDialogShowing = false;
					}
				}, 0, null, 0, null, new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						deleteDialogShowing = false;
					}
				});
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIcon(R.drawable.ic_delete_red);
			dialog.show();
		}
	}

	@Override
	public void onTaskClick(TaskItem task)
	{
		AlarmItem alarm = task.alarm;
		// searchMode is passed on so that the task screen knows it was opened from search results.
		Intent intent = TaskActivity.createIntent(this, alarm.sectionId, task.id, alarm.parentId, true, searchMode);
		startActivityWithTransition(intent);
	}

	@Override
	public void onFocusTask(TaskItem task)
	{
		long taskId = task.id;
		TaskItem parent = task.parent;
		// The parent's position is boxed, or null for a task without a parent. The flag passed on
		// is true in view mode 5.
		startActivityWithTransition(FocusedTaskActivity.createIntent(this, taskId, parent != null ? Integer.valueOf(parent.getPosition()) : null, viewMode == 5, true));
	}

	@Override
	public void onPremiumFeatureRequested(int flags)
	{
		openWizard(flags);
	}

	@Override
	public void onWeekDateSelected(Integer date)
	{
		selectDate(date);
	}

	@Override
	public void onEffortClick(long taskId, long effortId)
	{
		Intent intent = EffortActivity.createIntent(this, taskId, effortId);
		startActivityWithTransition(intent);
	}

	@Override
	public void onSectionSelected(ItemSummary filter)
	{
		// A null filter selects no section. The view mode and the secondary id both reset to 0,
		// and the drawer closes on a posted task after the selection has been applied.
		changeSelection(filter != null ? filter.id : 0, 0, selectedDate, 0);
		HandlerUtils.post(()->
		{
			closeSectionsDrawerLater();
		});
	}

	@Override
	public void onFilterChanged(long taskId, int mode, long effortId)
	{
		// Applies the section, mode and secondary id chosen in the tasks drawer with today's date,
		// then closes that drawer on a posted task.
		changeSelection(taskId, mode, clock.today(), effortId);
		HandlerUtils.post(()->
		{
			closeTasksDrawerForTasks();
		});
	}

	private void closeSectionsDrawer()
	{
		drawerLayout.closeDrawer(sectionsDrawerView);
	}

	private void openSectionsLater()
	{
		openSections();
	}

	@Override
	public void update(Observable observable, Object o)
	{
		// Only the database's sync observable is handled here.
		if(observable == database.getSyncObservable())
		{
			refreshMenuIfChanged();
			updateSyncProgress();
		}
	}

	@Override
	public void onWeekViewChanged(int taskListType)
	{
		if(tasksFragment != null)
			tasksFragment.adjustToCalendar(null, taskListType);
	}

	@Override
	public void onAddImagesRequested()
	{
		startActivityForResultWithTransition(GalleryActivity.createIntent(this, true), 33);
	}

	@Override
	public void onDragModeRequested()
	{
		tasksFragment.dismissActionMode();
		setTaskListType(3);
		refreshMenuIfChanged();
	}

	@Override
	public void onSubViewFlagsChanged(int sublistMode)
	{
		// Acts only when the flags differ. The new flags are persisted and given to the list, and
		// the calendar fragment for the new layout reloads at its own current start and offset;
		// visibility is not changed here.
		if(subViewFlags != sublistMode)
		{
			subViewFlags = sublistMode;
			stateStore.saveSubViewFlags(subViewFlags);
			tasksFragment.setSubViewFlags(subViewFlags);
			switch(subViewFlags & 3)
			{
				case 2:
				case 0:
				{
					weekFragment.load(currentItemId, weekFragment.getStartDate(), weekFragment.getOffset(), selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
					break;
				}
				case 1:
				{
					monthFragment.load(currentItemId, monthFragment.getStartDate(), monthFragment.getOffset(), selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
					break;
				}
			}
		}
	}

	@Override
	public void onTaskActivityResult(int result)
	{
		// Any result other than 1 refreshes the menu, the data and the visible calendar.
		if(result != 1)
		{
			refreshMenuIfChanged();
			refreshCurrentView();
		}
	}

	@Override
	public void onEditRequested()
	{
		if(drawerLayout.isDrawerOpen(sectionsDrawerView))
		{
			pendingDrawerAction = () -> openSectionsLater();
			HandlerUtils.post(()->
			{
				closeSectionsDrawer();
			});
		}
	}

	void enterSearchMode()
	{
		if(!searchMode)
		{
			// This must run before searchMode flips. saveFragmentState saves only when the
			// fragment's display mode matches toDisplayMode of the current fields, and with
			// searchMode true that value would be 10.
			saveFragmentState();

			tasksFragment.dismissActionMode();
			tasksFragment.clearSelection();

			// Search starts with empty text, locks the drawers, clears the list state and replaces
			// the spinner with the search view.
			searchMode = true;
			searchText = null;
			searchEditText.setText(null);

			updateDrawerLock();
			tasksFragment.beginUpdate();
			tasksFragment.setDisplayMode(toDisplayMode(viewMode, searchMode));
			tasksFragment.setListState(null);
			tasksFragment.setSearchText(searchText);
			tasksFragment.endUpdate();
			updateSearchBar();
			refreshMenuIfChanged();
			updateFragmentVisibility();
		}
	}

	@Override
	public boolean onClose()
	{
		// With an empty query the close is consumed and search mode ends on a posted task. With
		// text present, returning false lets the SearchView apply its own close handling.
		if(searchView.getQuery().length() == 0)
		{
			HandlerUtils.post(() -> handleSearchClose());
			return true;
		}
		return false;
	}

	@Override
	public void onMonthDayOpened(Integer date)
	{
		setDayPriorityView(date);
	}

	@Override
	public void onPremiumRequested()
	{
		openBillingActivity();
	}

	void refreshCloudState()
	{
		// The menu is refreshed now, and again if the pairing request returns data. Without a
		// token no request is queued.
		refreshMenuIfChanged();

		if(settings.getToken() != null)
		{
			taskManager.queuePairRequest(settings.getLocale(), settings.getTheme(), new AbstractObserver()
			{
				@Override
				public void onTaskFinished(NetworkTask task)
				{
					if(((AuthorizedRequest)task).hasData())
						refreshMenuIfChanged();
				}
			});
		}
	}

	void openBilling()
	{
		// Settings starts first without animation, so the billing screen sits on top of it and
		// backing out of billing lands in settings.
		Intent intent = SettingsActivity.createIntent(this);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		Intent intent1 = BillingActivity.createIntent(this);
		startActivityWithTransition(intent1);
	}

	@Override
	public void onReturnToList()
	{
		switchToMainList();
	}

	@Override
	public void onLeaveSpecialMode()
	{
		switchToMainList();
	}

	@Override
	public void onShowProgressHistory(TaskItem task)
	{
		openProgressHistory(task);
	}

	@Override
	public void onShowEfforts(TaskItem task)
	{
		openEfforts(task);
	}

	@Override
	public void onShowWeek()
	{
		setMonthMode(false);
	}

	@Override
	public void onShowMonth()
	{
		setMonthMode(true);
	}

	@Override
	public void onEditClick()
	{
		ErrorLogger.logEvent(195);
		HandlerUtils.post(() ->
		{
			showSpinnerLater();
		});
	}

	@Override
	public void onMonthViewChanged(int sublistMode)
	{
		if(tasksFragment != null)
			tasksFragment.adjustToCalendar(null, sublistMode);
	}

	private void clearSpinnerFlag()
	{
		ignoreSpinerSelection = false;
	}

	@Override
	public void onNothingSelected(AdapterView parent)
	{
	}

	void selectDate(Integer date)
	{
		// Does nothing when IntegerUtils.integersEqual reports the date as unchanged.
		if(!IntegerUtils.integersEqual(date, selectedDate))
			changeSelection(currentItemId, viewMode, date, secondaryId);
	}

	@Override
	public void onMonthDateSelected(Integer date)
	{
		selectDate(date);
	}

	@Override
	public void checkRewardsLimit()
	{
		try
		{
			billingManager.tryPerformAction(this, 0, 0, 0, 0, 1, 0, 0,
				() -> openBillingActivity(), () -> openWizard(5)
			);
		}
		catch(DatabaseException e)
		{
			ErrorLogger.logError(e, 26);
			DialogHelper.showErrorCode("1-18", this);
		}
	}

	void openAwards()
	{
		startActivityWithTransition(new Intent(this, AwardsActivity.class));
	}

	void openAchievements()
	{
		startActivityWithTransition(new Intent(this, AchievementsActivity.class));
	}

	void updateDrawerLock()
	{
		// Search locks both drawers closed and shows a back icon instead of the drawer icon.
		// Leaving search unlocks them, and syncState redraws the indicator for the current drawer
		// state.
		if(searchMode)
		{
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggle.setDrawerIndicatorEnabled(false);
			setToolbarBackIcon();
		}
		else
		{
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerToggle.syncState();
		}
	}

	void openSections()
	{
		startActivityWithTransition(new Intent(this, SectionsActivity.class));
	}

	void openSettings()
	{
		startActivityWithTransition(SettingsActivity.createIntent(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The tasks fragment sees every result first; only results it does not handle reach the
		// license check. From the license screen, results 0 and 1 close this screen, and 2 records
		// acceptance and opens the tasks drawer when the intro has not been shown.
		if(!(tasksFragment != null && tasksFragment.handleActivityResult(requestCode, resultCode, data)))
		{
			if(requestCode == 1)
			{
				if(resultCode == 0 || resultCode == 1)
				{
					finish();
				}
				else if(resultCode == 2)
				{
					settings.setLicenseAccepted(true);
					if(!(settings.isDrawerIntroShown()))
						drawerLayout.openDrawer(tasksDrawerView);
				}
			}
		}
	}

	void updateSearchBar()
	{
		// Swaps the action bar's custom view between the search layout and the sections spinner.
		// In search the view is expanded and focused so typing can begin at once.
		if(searchMode)
		{
			ActionBar actionBar = getSupportActionBar();
			actionBar.setCustomView(searchLayout);
			searchView.setVisibility(View.VISIBLE);
			searchView.setFocusable(true);
			searchView.setIconified(false);
			searchView.requestFocusFromTouch();
		}
		else
		{
			ActionBar actionBar = getSupportActionBar();
			actionBar.setCustomView(sectionsContainer);
		}
	}

	void refreshSectionsAdapter()
	{
		// The section entries are enabled or disabled according to settings.isSoundOn() before the
		// adapter redraws.
		sectionsAdapter.setSectionsEnabled(settings.isSoundOn());
		sectionsAdapter.notifyDataSetChanged();
	}

	void updateSpinnerSelection()
	{
		// The spinner position is the section's index plus one. For example, with sections [A id
		// 7, B id 9] and currentItemId 9 the position is 2; a section that is not found gives 0,
		// the no-section entry.
		int size = sections.size();
		int position = 0;
		for(int i = 0; i < size; i++)
		{
			if(((CategoryNode)sections.get(i)).id == currentItemId)
			{
				position = i + 1;
				break;
			}
		}
		// Only a real change moves the spinner. The flag hides that move from onItemSelected and
		// is cleared 500 ms later.
		if(position != sectionsSpinner.getSelectedItemPosition())
		{
			ignoreSpinerSelection = true;
			sectionsSpinner.setSelection(position);
			HandlerUtils.postDelayed(500, () -> clearSpinnerFlag());
		}
	}

	void updateSectionsUi()
	{
		updateDrawerLock();
		refreshSectionsAdapter();
		updateSpinnerSelection();
	}

	void reloadData()
	{
		// Does nothing unless needsReload reports new data. It then pushes the current fields,
		// which reloadSections may have changed, into the adapter, the drawers, the active
		// calendar fragment and the list.
		if(needsReload())
		{
			sectionsAdapter.setSelection(currentItemId, viewMode, selectedDate, secondaryId);
			sectionsDrawer.setSelection(currentItemId, viewMode);
			tasksDrawer.setSelection(currentItemId, viewMode, secondaryId);

			if(viewMode == 2 && (subViewFlags & 3) == 1)
				monthFragment.load(currentItemId, monthFragment.getStartDate(), monthFragment.getOffset(), selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
			if(viewMode == 2 && ((subViewFlags & 3) == 0 || (subViewFlags & 3) == 2))
				weekFragment.load(currentItemId, weekFragment.getStartDate(), weekFragment.getOffset(), selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);

			tasksFragment.beginUpdate();
			tasksFragment.setSectionId(currentItemId);
			tasksFragment.setDisplayMode(toDisplayMode(viewMode, searchMode));
			tasksFragment.setSearchText(searchText);
			tasksFragment.setSubViewFlags(subViewFlags);
			tasksFragment.setDate(selectedDate);
			tasksFragment.setSecondaryId(secondaryId);
			tasksFragment.endUpdate();
			updateSectionsUi();
		}
	}

	boolean needsReload()
	{
		// The section list is rebuilt only when both the database version and the sections version
		// have moved on; a change in the database version alone only rechecks the secondary id.
		// For example, knownDataVersion 3 against 4 with equal sections versions calls
		// reloadSections(false).
		int version = knownDataVersion;
		int currentVersion = database.getVersion();
		boolean changed = false;
		if(version < currentVersion)
		{
			if(knownDataRevision < database.getSectionsVersion())
				changed = true;
			changed = reloadSections(changed);
		}
		return changed;
	}

	@Override
	protected int getScreenName()
	{
		return 1;
	}

	void refreshWeekView(int startDate)
	{
		// Acts only in layout 2 of view mode 2. It hides the month view, loads the week from
		// startDate with offset 0, and shows and notifies the week fragment when it was hidden.
		if(viewMode == 2 && (subViewFlags & 3) == 2)
		{
			monthFragment.setViewVisibility(View.GONE);

			weekFragment.load(currentItemId, startDate, 0, selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
			if(weekFragment.getViewVisibility() != View.VISIBLE)
			{
				weekFragment.setViewVisibility(View.VISIBLE);
				weekFragment.notifyIfAttached();
			}
			urgentShadowView.setVisibility(View.VISIBLE);
		}
	}

	void refreshCurrentView()
	{
		// Reloads data first, then makes the active calendar fragment notify its listeners.
		reloadData();
		if(viewMode == 2)
		{
			switch(subViewFlags & 3)
			{
				case 0:
					weekFragment.notifyIfAttached();
					break;
				case 1:
					monthFragment.notifyListenersIfAttached();
					break;
				case 2:
					weekFragment.notifyIfAttached();
					break;
			}
		}
	}

	void leaveDragMode()
	{
		// Leaves the drag layout (3) for the main list; other layouts are kept.
		if(taskListType == 3)
			switchToMainList();
	}

	void switchToMainList()
	{
		// Refreshes the menu only when the list type actually changed.
		if(taskListType != 0)
		{
			setTaskListType(0);
			refreshMenuIfChanged();
		}
	}

	void exitSearchMode()
	{
		// Undoes enterSearchMode. The list state stored for the current selection is restored once
		// searchMode is false, and the keyboard is hidden when the text field exists.
		if(searchMode)
		{
			tasksFragment.dismissActionMode();
			tasksFragment.clearSelection();

			searchMode = false;
			searchText = null;

			updateDrawerLock();
			if(searchEditText != null)
				EditTexts.hideKeyboard(searchEditText);
			tasksFragment.beginUpdate();
			tasksFragment.setDisplayMode(toDisplayMode(viewMode, searchMode));
			tasksFragment.setListState(stateStore.getListState(currentItemId, viewMode, selectedDate, secondaryId));
			tasksFragment.endUpdate();
			updateSearchBar();
			refreshMenuIfChanged();
			updateFragmentVisibility();
		}
	}

	void saveFragmentState()
	{
		// Saves only when the fragment still shows exactly the activity's section, display mode,
		// date and secondary id, so a list state is never stored under another selection's key.
		// The stored key uses viewMode, not the display mode.
		if((tasksFragment.getSectionId() == currentItemId) && (tasksFragment.getDisplayMode() == toDisplayMode(viewMode, searchMode)) && IntegerUtils.integersEqual(tasksFragment.getDate(), selectedDate) && tasksFragment.getSecondaryId() == secondaryId)
			stateStore.putSet(currentItemId, viewMode, selectedDate, secondaryId, tasksFragment.getListState());
	}

	void requestNotificationPermission()
	{
		// Shown at most once per activity instance, at SDK level 31 or later, and only when the
		// notifier reports that the exact-alarm permission is needed.
		if(notifier.needsExactAlarmPermission() && !permissionPrompted && Build.VERSION.SDK_INT >= 31)
		{
			permissionPrompted = true;
			notifier.showExactAlarmSnackbar(this, drawerLayout);
		}
	}

	@Override
	public void onBackToMonth()
	{
		// Returns from layout 2 to the month layout (1), persists the flags and reloads the month
		// view; any other state is left alone.
		if(viewMode == 2 && (subViewFlags & 3) == 2)
		{
			subViewFlags = (subViewFlags & ~3) | 1;
			stateStore.saveSubViewFlags(subViewFlags);
			tasksFragment.setSubViewFlags(subViewFlags);
			refreshMonthView();
			refreshMenuIfChanged();
		}
	}

	boolean updateModeFromState()
	{
		boolean changed;
		// Modes tied to a setting fall back to 0 when that setting is off: 1 on isLoggingEnabled,
		// 4 and 5 on isAlertsOn, 6 on isProgressEnabled and 7 on isDarkMode. The fallback is saved
		// to stateStore, and the return value reports whether one happened.
		switch(viewMode)
		{
			case 1:
				if(!settings.isLoggingEnabled())
				{
					viewMode = 0;
					changed = true;
				}
				else
					changed = false;
				break;
			case 4:
				if(!settings.isAlertsOn())
				{
					viewMode = 0;
					changed = true;
				}
				else
					changed = false;
				break;
			case 5:
				if(!settings.isAlertsOn())
				{
					viewMode = 0;
					changed = true;
				}
				else
					changed = false;
				break;
			case 7:
				if(!settings.isDarkMode())
				{
					viewMode = 0;
					changed = true;
				}
				else
					changed = false;
				break;
			case 6:
				if(!settings.isProgressEnabled())
				{
					viewMode = 0;
					changed = true;
				}
				else
					changed = false;
				break;
			default:
				changed = false;
				break;
		}
		if(changed)
			stateStore.saveViewMode(viewMode);
		return changed;
	}

	@Override
	public void onBackPressed()
	{
		// Order of handling: leave search, close the tasks drawer, close the sections drawer, let
		// the tasks fragment consume the press, return from a non-main list, then exit. The exit
		// asks for a second press within CancelExitDelayMs when double tap is enabled and the
		// launch was not external; otherwise the screen finishes.
		if(searchMode)
			exitSearchMode();
		else
		{
			DrawerLayout drawerLayout;
			View drawerView;
			if(this.drawerLayout.isDrawerOpen(tasksDrawerView))
			{
				drawerLayout = this.drawerLayout;
				drawerView = tasksDrawerView;
			}
			else if(this.drawerLayout.isDrawerOpen(sectionsDrawerView))
			{
				drawerLayout = this.drawerLayout;
				drawerView = sectionsDrawerView;
			}
			else
			{
				// True means the fragment has handled the press.
				boolean shoulCallSuper = tasksFragment.handleBackPressed();
				if(shoulCallSuper)
					return;
				else if(taskListType != 0)
				{
					switchToMainList();
					return;
				}
				else if(!fromExternalLaunch && settings.isDoubleTapToQuit())
				{
					if(backPressedOnce)
						super.onBackPressed();
					else
					{
						backPressedOnce = true;
						Toast.makeText(this, R.string.toast_tap_back_button_again_to_exit, Toast.LENGTH_LONG).show();
						HandlerUtils.postDelayed(CancelExitDelayMs, () -> clearBackPressed());
					}
					return;
				}
				else
				{
					finish();
					return;
				}
			}
			drawerLayout.closeDrawer(drawerView);
		}
	}

	void openLicense()
	{
		Intent intent = new Intent(this, LicenseActivity.class);
		// Request code 1 routes the result to the license branch of onActivityResult.
		startActivityForResult(intent, 1);
	}

	void changeSelection(long taskId, int mode, Integer date, long effortId)
	{
		// Returns early when the section, mode, date and secondary id all match the current ones.
		if((taskId != currentItemId) || (mode != viewMode) || !IntegerUtils.integersEqual(date, selectedDate) || (effortId != secondaryId))
		{
			// This must run before the fields change, because it compares the fragment against the
			// current fields.
			saveFragmentState();

			boolean sectionChanged = taskId != currentItemId;
			boolean modeChanged = mode != viewMode;

			currentItemId = taskId;
			viewMode = mode;
			selectedDate = date;
			secondaryId = effortId;

			stateStore.saveSelection(taskId, mode, effortId);

			// Entering view mode 2 from another mode while layout 2 is stored lands on the month
			// layout instead.
			if(modeChanged && viewMode == 2 && ((subViewFlags & 3) == 2))
			{
				subViewFlags = (subViewFlags & ~3) | 1;
				stateStore.saveSubViewFlags(subViewFlags);
				tasksFragment.setSubViewFlags(subViewFlags);
			}

			sectionsAdapter.setSelection(currentItemId, viewMode, selectedDate, secondaryId);
			refreshSectionsAdapter();
			updateSpinnerSelection();

			refreshMenuIfChanged();

			// The sections drawer needs the new selection only when the section changed; the tasks
			// drawer always receives it.
			if(sectionChanged)
				sectionsDrawer.setSelection(currentItemId, viewMode);
			tasksDrawer.setSelection(currentItemId, viewMode, secondaryId);
			tasksFragment.beginUpdate();
			tasksFragment.setSectionId(currentItemId);
			tasksFragment.setDisplayMode(toDisplayMode(viewMode, searchMode));
			tasksFragment.setSubViewFlags(subViewFlags);
			tasksFragment.setSearchText(searchText);
			tasksFragment.setDate(selectedDate);
			tasksFragment.setSecondaryId(secondaryId);
			tasksFragment.setListState(!searchMode ? stateStore.getListState(currentItemId, viewMode, selectedDate, secondaryId) : null);
			tasksFragment.endUpdate();

			// Switching into mode 2 loads the calendar at the selected date, or today, with offset
			// 0. Changing only the date within mode 2 keeps the fragment's current start and
			// offset, so the visible page stays where it is.
			if(viewMode == 2)
			{
				if((subViewFlags & 3) == 1)
				{
					int date2 = modeChanged ? (selectedDate != null ? selectedDate : clock.today()) : monthFragment.getStartDate();
					int offset = modeChanged ? 0 : monthFragment.getOffset();
					monthFragment.load(currentItemId, date2, offset, selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
					if(monthFragment.getViewVisibility() != View.VISIBLE)
					{
						monthFragment.setViewVisibility(View.VISIBLE);
						monthFragment.notifyListenersIfAttached();
					}
				}
				if((subViewFlags & 3) == 0 || ((subViewFlags & 3) == 2))
				{
					int date2 = modeChanged ? (selectedDate != null ? selectedDate : clock.today()) : weekFragment.getStartDate();
					int offset = modeChanged ? 0 : weekFragment.getOffset();
					weekFragment.load(currentItemId, date2, offset , selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
					if(weekFragment.getViewVisibility() != View.VISIBLE)
					{
						weekFragment.setViewVisibility(View.VISIBLE);
						weekFragment.notifyIfAttached();
					}
				}
				urgentShadowView.setVisibility(View.VISIBLE);
			}
			else
			{
				monthFragment.setViewVisibility(View.GONE);
				weekFragment.setViewVisibility(View.GONE);
				urgentShadowView.setVisibility(View.GONE);
			}
		}
	}

	void setMonthMode(boolean month)
	{
		// Switching to month is allowed only from layouts 0 and 2, and switching to week only from
		// layout 1. Both directions persist the flags before reloading the target view.
		if(month)
		{
			int mode = subViewFlags & 3;
			if(mode != 0 && mode != 2)
				return;
			tasksFragment.dismissActionMode();
			subViewFlags = (subViewFlags & ~3) | 1;
			stateStore.saveSubViewFlags(subViewFlags);
			tasksFragment.setSubViewFlags(subViewFlags);
			refreshMonthView();
		}
		else
		{
			if((subViewFlags & 3) != 1)
				return;
			tasksFragment.dismissActionMode();
			subViewFlags = subViewFlags & ~3;
			stateStore.saveSubViewFlags(subViewFlags);
			tasksFragment.setSubViewFlags(subViewFlags);
			refreshWeekFromMonth();
		}
		refreshMenuIfChanged();
	}

	void openEfforts(final TaskItem task)
	{
		Intent intent = new Intent(this, EffortsActivity.class);
		// With a task, type 8 and the task id go in "d". Without one, the view mode maps to a
		// type: 0 to 0, 1 to 2, 2 to 3, 3 to 4, 4 to 5, 5 to 6, 6 to 7, and 7 to 1 with
		// secondaryId in "c". Other modes send no type, and the section id is always sent in "b".
		if(task != null)
		{
			intent.putExtra("a", 8);
			intent.putExtra("d", task.id);
		}
		else
		{
			int type;
			switch(viewMode)
			{
				case 0:
					type = 0;
					break;
				case 1:
					type = 2;
					break;
				case 2:
					type = 3;
					break;
				case 3:
					type = 4;
					break;
				case 4:
					type = 5;
					break;
				case 5:
					type = 6;
					break;
				case 6:
					type = 7;
					break;
				case 7:
					type = 1;
					intent.putExtra("c", secondaryId);
					break;
				default:
					type = -1;
			}
			if(type != -1)
				intent.putExtra("a", type);
			intent.putExtra("b", currentItemId);
		}
		startActivityWithTransition(intent);
	}

	/**
	 * Colours the views this screen tints itself (the search bar and the sync bar) with the
	 * current theme, which the settings may have changed while the screen was paused.
	 */
	void applyTheme()
	{
		ThemeColors theme = themeManager.getTheme();
		if(searchLayout != null)
			searchLayout.setBackgroundColor(theme.primaryColor);
		if(syncProgressContainer != null)
			syncProgressContainer.setBackgroundColor(theme.syncBackgroundColor);
		if(syncProgressView != null)
			syncProgressView.setBackgroundColor(theme.syncProgressColor);
	}

	void updateBanner()
	{
		// Type -1 means no banner. The stub is inflated the first time a banner is needed and its
		// fragment is wired to openSettingsFromBanner; later calls only toggle visibility. The
		// type shown is stored through settings.setVersion.
		int type = BannerFragment.getBannerType(settings, billingManager);
		if(type != -1)
		{
			if(bannerFragment == null)
			{
				ViewStub bannerStub = (ViewStub) findViewById(R.id.am_banner_view_stub);
				bannerStub.inflate();
				bannerFragment = (BannerFragment)getSupportFragmentManager().findFragmentById(R.id.b_banner_fragment);
				bannerFragment.setListener(new BannerFragment.BannerClickListener()
				{
					@Override
					public void onBannerClicked()
					{
						openSettingsFromBanner();
					}
				});
			}
			else
				bannerFragment.setViewVisibility(View.VISIBLE);
			bannerFragment.setType(type);
			settings.setVersion(type);
		}
		else
		{
			if(bannerFragment != null)
				bannerFragment.setViewVisibility(View.GONE);
		}
	}

	void refreshMonthView()
	{
		if(viewMode == 2 && (subViewFlags & 3) == 1)
		{
			weekFragment.setViewVisibility(View.GONE);

			// The week start moved by offset × 7 days gives the day the week view was showing. The
			// month view then loads from day 1 of that day's month with offset 0; for example,
			// offset 2 moves 14 days on from the week start.
			int weekDate = clock.addToDate(weekFragment.getStartDate(), 0, 0, weekFragment.getOffset() * 7);
			int startDate = DateUtils.toDate(DateUtils.getYear(weekDate), DateUtils.getMonth(weekDate), 1);
			monthFragment.load(currentItemId, startDate, 0, selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
			if(monthFragment.getViewVisibility() != View.VISIBLE)
			{
				monthFragment.setViewVisibility(View.VISIBLE);
				monthFragment.notifyListenersIfAttached();
			}
			urgentShadowView.setVisibility(View.VISIBLE);
		}
	}

	void refreshWeekFromMonth()
	{
		if(viewMode == 2 && ((subViewFlags & 3) == 0 || (subViewFlags & 3) == 2))
		{
			monthFragment.setViewVisibility(View.GONE);

			// The month fragment's start moved by its offset gives the month currently on screen.
			int monthDate = clock.addToDate(monthFragment.getStartDate(), 0, monthFragment.getOffset(), 0);
			int year = DateUtils.getYear(monthDate);
			int month = DateUtils.getMonth(monthDate);
			// Prefer the selected date, then today, within the shown month; else its first day
			int startDate = clock.today();
			if(selectedDate != null && DateUtils.getYear(selectedDate) == year && DateUtils.getMonth(selectedDate) == month)
				startDate = selectedDate;
			else if(DateUtils.getYear(startDate) != year || DateUtils.getMonth(startDate) != month)
				startDate = DateUtils.toDate(year, month, 1);
			weekFragment.load(currentItemId, startDate, 0, selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
			if(weekFragment.getViewVisibility() != View.VISIBLE)
			{
				weekFragment.setViewVisibility(View.VISIBLE);
				weekFragment.notifyIfAttached();
			}
			urgentShadowView.setVisibility(View.VISIBLE);
		}
	}

	void openToday()
	{
		int date = clock.today();
		// changeSelection keeps the calendar page when only the date changes, so the calendar is
		// reloaded here at today with offset 0 to jump to it.
		changeSelection(currentItemId, viewMode, date, secondaryId);
		if(viewMode == 2)
		{
			if((subViewFlags & 3) == 1)
				monthFragment.load(currentItemId, date, 0, selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
			if((subViewFlags & 3) == 0|| (subViewFlags & 3) == 2)
				weekFragment.load(currentItemId, date, 0, selectedDate, (subViewFlags & 4) == 0, (subViewFlags & 8) == 0, subViewFlags >> 4);
		}
	}

	void updateSyncProgress()
	{
		// A negative percent hides the bar. The first update after the bar appears sets weight 0
		// without animation, whatever the percent. Later updates animate the weight linearly over
		// 500 ms from its current value to percent / 100, so 40 becomes 0.4.
		int percent = database.getSyncProgress();
		if(percent < 0)
		{
			syncProgressContainer.setVisibility(View.GONE);
			syncProgressView.clearAnimation();
		}
		else
		{
			if(syncProgressContainer.getVisibility() != View.VISIBLE)
			{
				syncProgressContainer.setVisibility(View.VISIBLE);
				syncProgressContainer.setBackgroundColor(themeManager.getTheme().syncBackgroundColor);
				syncProgressView.setBackgroundColor(themeManager.getTheme().syncProgressColor);
				((LinearLayout.LayoutParams)syncProgressView.getLayoutParams()).weight = 0;
				syncProgressView.requestLayout();
			}
			else
			{
				syncProgressView.clearAnimation();
				ValueAnimator anim = ValueAnimator.ofFloat(((LinearLayout.LayoutParams)syncProgressView.getLayoutParams()).weight, (float)percent / 100);
				anim.setDuration(500);
				anim.setInterpolator(new LinearInterpolator());
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
				{
					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						((LinearLayout.LayoutParams)syncProgressView.getLayoutParams()).weight = (Float)animation.getAnimatedValue();
						syncProgressView.requestLayout();
					}
				});
				anim.start();
			}
		}
	}

	void updateNewVersionBanner()
	{
		// Does nothing until updateChecker exists. The stub is inflated once; after that the
		// container is only shown or hidden, and its colours and text are reapplied on each call.
		if(updateChecker != null)
		{
			String text = updateChecker.getNewVersionText();
			if(text != null)
			{
				if(newVersionContainer == null)
				{
					ViewStub stub = (ViewStub)findViewById(R.id.am_new_version_view_stub);
					stub.inflate();
					newVersionContainer = (LinearLayout)findViewById(R.id.amnv_container);
					newVersionTitleButton = (Button)findViewById(R.id.amnv_title_button);
					newVersionFeaturesContainer = (LinearLayout)findViewById(R.id.amnv_features_container);
					newVersionFeaturesText = (TextView)findViewById(R.id.amnv_features_text_view);
					newVersionFeaturesText.setMovementMethod(new ScrollingMovementMethod());
					newVersionBottomLine = (View)findViewById(R.id.amnv_bottom_line_view);
				}
				else
					newVersionContainer.setVisibility(View.VISIBLE);
				int accentColor = themeManager.getTheme().accentColor;
				newVersionContainer.setBackgroundColor(ColorUtils.lighter(accentColor));
				newVersionFeaturesText.setText(text);
				newVersionBottomLine.setBackgroundColor(accentColor);
			}
			else
			{
				if(newVersionContainer != null)
					newVersionContainer.setVisibility(View.GONE);
			}
		}
	}

	boolean reloadSections(boolean repeat)
	{
		boolean changed = false;
		try
		{
			// Without repeat, the existing list and section are kept and only the secondary id is
			// rechecked.
			long selectedSectionId = currentItemId;
			ArrayList sections = null;
			if(repeat)
			{
				sections = new ArrayList();
				// A section that no longer appears in the tree leaves selectedSectionId at 0, so
				// the selection falls back to no section.
				selectedSectionId = 0;
				CategoryNode parent = null;
				int i = 0;
				// Flatten the section tree, inserting each level's children right after their parent
				while(i <= sections.size())
				{
					// Index i - 1 is the node whose children are inserted at i, and i == 0 loads
					// the roots. Example: roots A (level 1) and B (level 0) give [A, B]; at i = 1,
					// A's children A1 and A2 are inserted to give [A, A1, A2, B], while B is not
					// expanded because its level is 0. The loop stops once i passes the end of the
					// list.
					parent = i == 0 ? null : (CategoryNode)sections.get(i-1);
					if(parent == null || (parent.item.level > 0))
					{
						long parentId = parent != null ? parent.id : 0;
						ArrayList childSections = database.getChildSections(parentId);
						if(childSections != null)
						{
							int insertPosition = i;
							ArrayList levelSections = new ArrayList(sections.size());
							for(Object obj: childSections)
							{
								ItemSummary section = (ItemSummary)obj;
								if(section.id == currentItemId)
									selectedSectionId = section.id;
								levelSections.add(new CategoryNode(section, parent));
							}
							sections.addAll(insertPosition, levelSections);
						}
					}
					i++;
				}
			}
			// The secondary id survives only when its row's sortKey fits the selection. With no
			// section it needs sortKey 0; with section 5 it needs sortKey 5 or an id in
			// getSubsectionIds(5). A missing row clears it.
			long selectedCategoryId;
			if(secondaryId != 0)
			{
				ItemRow category = database.getItemRow(secondaryId);
				if(category != null)
				{
					if(selectedSectionId == 0)
					{
						if(category.sortKey != 0)
							selectedCategoryId = 0;
						else
							selectedCategoryId = secondaryId;
					}
					else
					{
						if(category.sortKey != selectedSectionId)
						{
							ArrayList subsectionIds = database.getSubsectionIds(selectedSectionId);
							if(subsectionIds == null || subsectionIds.indexOf(Long.valueOf(category.sortKey)) == -1)
								selectedCategoryId = 0;
							else
								selectedCategoryId = secondaryId;
						}
						else
							selectedCategoryId = secondaryId;
					}
				}
				else
					selectedCategoryId = 0;
			}
			else
				selectedCategoryId = 0;
			if(repeat)
			{
				currentItemId = selectedSectionId;
				this.sections.clear();
				this.sections.addAll(sections);
				changed = true;
			}
			if(selectedCategoryId != secondaryId)
			{
				secondaryId = selectedCategoryId;
				changed = true;
			}
			// The known versions are recorded only after success. After a DatabaseException they
			// keep their old values, so the next needsReload tries again.
			knownDataVersion = database.getVersion();
			if(repeat)
				knownDataRevision = database.getSectionsVersion();
		}
		catch(DatabaseException e)
		{
			ErrorLogger.logError(e, 27);
		}
		return changed;
	}

	void showFilterDialog(final ItemSummary section)
	{
		// Entries depend on the settings, and each entry's index is recorded, with -1 marking an
		// entry that is left out. For example, with isLoggingEnabled on and isImportanceEnabled
		// off: priority 0, completion 1, A-Z 2, Z-A 3, hide non-priority 4, hide completed 5, hide
		// with date 6.
		ArrayList list = new ArrayList(4);
		int priorityIndex;
		int importanceIndex;
		if(settings.isLoggingEnabled())
		{
			list.add(getString(R.string.action_sort_by_priority));
			priorityIndex = list.size() - 1;
			if(settings.isImportanceEnabled())
			{
				list.add(getString(R.string.action_sort_by_importance));
				importanceIndex = list.size() - 1;
			}
			else
				importanceIndex = -1;
		}
		else
		{
			priorityIndex = -1;
			importanceIndex = -1;
		}
		list.add(getString(R.string.action_sort_by_completion));
		int completionIndex = list.size() - 1;
		list.add(getString(R.string.action_sort_by_a_z));
		int azIndex = list.size() - 1;
		list.add(getString(R.string.action_sort_by_z_a));
		int zaIndex = list.size() - 1;
		int hideNonpriorityIndex;
		if(settings.isLoggingEnabled())
		{
			list.add(getString(R.string.action_hide_nonpriority));
			hideNonpriorityIndex = list.size() - 1;
		}
		else
			hideNonpriorityIndex = -1;
		list.add(getString(R.string.action_hide_completed));
		int hideCompletedIndex = list.size() - 1;
		list.add(getString(R.string.action_hide_with_date));
		int hideWithDateIndex = list.size() - 1;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_filter);
		// checked is shared by the item listener and the Apply button, so Apply writes the toggles
		// made in the dialog.
		final boolean[] checked = new boolean[list.size()];
		if(priorityIndex != -1)
			checked[priorityIndex] = section.isSortByPriority();
		if(importanceIndex != -1)
			checked[importanceIndex] = section.isSortByImportance();
		checked[completionIndex] = section.isSortByCompletion();
		checked[azIndex] = section.isSortAZ();
		checked[zaIndex] = section.isSortZA();
		if(hideNonpriorityIndex != -1)
			checked[hideNonpriorityIndex] = section.isHideNonPriority();
		checked[hideCompletedIndex] = section.isHideCompleted();
		checked[hideWithDateIndex] = section.isHideWithDate();
		builder.setMultiChoiceItems((CharSequence[])list.toArray(new CharSequence[0]), checked, new DialogInterface.OnMultiChoiceClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				checked[which] = isChecked;
			}
		});
		builder.setNegativeButton(R.string.action_cancel, null);
		// Clear is offered only when the section has filter flags, and it sets them to 0.
		if(section.hasFlags())
		{
			builder.setNeutralButton(R.string.action_clear, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						ItemEditor2 editor = database.openEditor(section.id);
						editor.setFilterFlags(0);
						if(editor.isModified() && database.save(editor))
						{
							reloadData();
							if(viewMode == 0)
								tasksFragment.reload(false);
						}
					}
					catch(DatabaseException e)
					{
						ErrorLogger.logError(e, 28);
						DialogHelper.showErrorCode("1-19", MainActivity.this);
					}
				}
			});
		}
		builder.setPositiveButton(R.string.action_apply, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					ItemEditor2 editor = database.openEditor(section.id);
					if(priorityIndex != -1)
						editor.setSortByPriority(checked[priorityIndex]);
					if(importanceIndex != -1)
						editor.setSortByImportance(checked[importanceIndex]);
					editor.setSortByCompletion(checked[completionIndex]);
					editor.setSortAZ(checked[azIndex]);
					editor.setSortZA(checked[zaIndex]);
					if(hideNonpriorityIndex != -1)
						editor.setHideNonPriority(checked[hideNonpriorityIndex]);
					editor.setHideCompleted(checked[hideCompletedIndex]);
					editor.setHideWithDate(checked[hideWithDateIndex]);
					// Saved only when the editor reports a change. In view mode 0 the list is also
					// reloaded directly.
					if(editor.isModified() && database.save(editor))
					{
						reloadData();
						if(viewMode == 0)
							tasksFragment.reload(false);
					}
				}
				catch(DatabaseException e)
				{
					ErrorLogger.logError(e, 29);
					DialogHelper.showErrorCode("1-20", MainActivity.this);
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	void updateFragmentVisibility()
	{
		// Search, or any mode other than 2, hides both calendars and the shadow view; in mode 2
		// the low sub-view bits choose between the month and week fragments.
		if(!searchMode && viewMode == 2)
		{
			int mode = subViewFlags & 3;
			if(mode == 1)
				monthFragment.setViewVisibility(View.VISIBLE);
			else
				monthFragment.setViewVisibility(View.GONE);
			if(mode != 0 && mode != 2)
				weekFragment.setViewVisibility(View.GONE);
			else
				weekFragment.setViewVisibility(View.VISIBLE);
			urgentShadowView.setVisibility(View.VISIBLE);
		}
		else
		{
			monthFragment.setViewVisibility(View.GONE);
			weekFragment.setViewVisibility(View.GONE);
			urgentShadowView.setVisibility(View.GONE);
		}
	}
}
