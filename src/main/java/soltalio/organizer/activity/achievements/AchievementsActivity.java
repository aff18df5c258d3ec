/*
 * Hosts a tabbed pager of achievement lists, one tab per period kind, and keeps a separate offset
 * for each of the first six tabs. The previous and next buttons shift the current tab's offset and
 * push it into the pager adapter. Two toggle flags hide tasks or iterations, and both are
 * forwarded together through setDisplayFlags. Tab changes, button presses and lifecycle starts all
 * end in refreshControls or part of it, which re-reads the adapter's subtitle and restyles the
 * buttons. Offsets, current tab and flags survive recreation through the instance-state bundle.
 * Items are opened, added or deleted through AchievementActivity and the database, after which the
 * adapter reloads.
 */
package soltalio.organizer.activity.achievements;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseActivity;

import app.menu.adapter.MenuAdapter;

import app.log.ErrorLogger;

import soltalio.organizer.R;
import soltalio.organizer.activity.achievement.AchievementActivity;
import soltalio.organizer.application.Organizer;

import com.google.android.material.tabs.TabLayout;

import app.store.DatabaseException;

import dialog.DialogHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ui.ItemClickAdapter;

import app.events.RangeEvent;

import app.data.model.Achievement;

import app.util.DisplayUtils;

import app.time.Clock;

import app.util2.ColorUtils;
import app.util2.DeviceQuirks;

public class AchievementsActivity extends BaseActivity
	implements AchievementsPagerAdapter.Listener
{
	/**
	 * Position of the selected tab. Values 0 to 5 pick one of the offset fields below; 6 is the
	 * tab with no offset, where the navigation buttons are disabled.
	 */
	int currentTab;
	/**
	 * Per-period offsets that start at 0 and move by one per button press in either direction, so
	 * they can go negative. Each is sent to the adapter by its matching setter.
	 */
	int dayIndex;
	int weekIndex;
	int monthIndex;
	int quarterIndex;
	int yearIndex;
	int fiveYearIndex;
	/**
	 * Sent together with hideIterations through setDisplayFlags; while true, the matching toggle
	 * button is drawn at quarter opacity.
	 */
	boolean hideTasks;
	boolean hideIterations;
	//
	AchievementsPagerAdapter pagerAdapter;
	ViewPager viewPager;
	TabLayout tabLayout;
	ImageButton prevButton;
	ImageButton nextButton;
	ImageButton tasksButton;
	ImageButton iterationsButton;
	
	@Override
	public void onItemClick2(Achievement item)
	{
		// Existing items open by their id; id 0 is kept for creating a new one, as openAchievement
		// shows.
		openAchievement(item.id);
	}
	
	@Override
	public void onItemLongClick(Achievement item)
	{
		Organizer.vibrate(this);
		showItemMenu(item);
	}

	@Override
	protected int getScreenName()
	{
		return 24;
	}

	@Override
	public void onBackPressed()
	{
		finishWithTransition(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//
		setContentView(R.layout.activity_achievements);
		// Keys a to i must match those written in onSaveInstanceState. On a first launch every
		// field keeps its Java default of 0 or false.
		if (savedInstanceState != null)
		{
			currentTab = savedInstanceState.getInt("a");
			dayIndex = savedInstanceState.getInt("b");
			weekIndex = savedInstanceState.getInt("c");
			monthIndex = savedInstanceState.getInt("d");
			quarterIndex = savedInstanceState.getInt("e");
			yearIndex = savedInstanceState.getInt("f");
			fiveYearIndex = savedInstanceState.getInt("g");
			hideTasks = savedInstanceState.getBoolean("h", false);
			hideIterations = savedInstanceState.getBoolean("i", false);
		}
		//
		pagerAdapter = new AchievementsPagerAdapter(this, getSupportFragmentManager());
		// The adapter gets the restored offsets and flags before it is attached to the pager, so
		// the first pages it builds already use them.
		pagerAdapter.setDayValue(dayIndex);
		pagerAdapter.setWeekValue(weekIndex);
		pagerAdapter.setMonthValue(monthIndex);
		pagerAdapter.setQuarterValue(quarterIndex);
		pagerAdapter.setYearValue(yearIndex);
		pagerAdapter.setFiveYearsValue(fiveYearIndex);
		pagerAdapter.setDisplayFlags(hideTasks, hideIterations);
		pagerAdapter.setListener(this);
		//
		viewPager = (ViewPager)findViewById(R.id.aa_view_pager);
		viewPager.setAdapter(pagerAdapter);
		//
		tabLayout = (TabLayout)findViewById(R.id.aa_tab_layout);
		// The buttons are found first: a recreated screen's restored tab is selected (and its
		// arrows updated) while setupWithViewPager runs.
		prevButton = (ImageButton)findViewById(R.id.aa_prev_item_image_button);
		nextButton = (ImageButton)findViewById(R.id.aa_next_item_image_button);
		tasksButton = (ImageButton)findViewById(R.id.aa_tasks_button);
		iterationsButton = (ImageButton)findViewById(R.id.aa_iterations_button);
		// Only onTabSelected does anything. It records the new tab position and
		// refreshes the subtitle, action bar and navigation buttons only when the position really
		// changed.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{			
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{				
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				int currentTab2 = tab.getPosition();
				ErrorLogger.logEvent(234, currentTab2);
				if (currentTab != currentTab2)
				{
					currentTab = currentTab2;
					updateSubtitle();
					refreshOptionsMenu();
					updateNavButtons();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}
		});
		// currentTab starts at 0, so selecting tab 0 here changes nothing in the listener; this is
		// why onStart and onResume refresh the controls themselves.
		tabLayout.setupWithViewPager(viewPager);
		//
		boolean verySmallTabs = DeviceQuirks.isGalaxyS6Series();
		View leftEdgeSpace = findViewById(R.id.aa_left_edge_space);
		leftEdgeSpace.setVisibility(verySmallTabs ? View.VISIBLE : View.GONE);
		View rightEdgeSpace = findViewById(R.id.aa_right_edge_space);
		rightEdgeSpace.setVisibility(verySmallTabs ? View.VISIBLE : View.GONE);
		//
		tabLayout.setBackgroundColor(ColorUtils.veryLowAlpha(themeManager.getTheme().primaryColor));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The add action exists only when canAdd is true; otherwise the superclass builds the
		// menu. canCreate only chooses the icon, and a database error leaves canAdd false, so the
		// pro-marked icon is shown.
		if (billingManager.canAdd())
		{
			getMenuInflater().inflate(R.menu.menu_activity_achievements, menu);
			boolean canAdd = false;
			try
			{
				canAdd = billingManager.canCreate(0, 0, 0, 0, 0, 0, 1);
			}
			catch (DatabaseException e)
			{
				ErrorLogger.logError(e, 471);
			}
			menu.findItem(R.id.maa_item_add).setIcon(canAdd ? R.drawable.ic_action_add_white : R.drawable.ic_action_add_pro_white_32);
			return true;
		}
		else
		{
			return super.onCreateOptionsMenu(menu);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void onIterationsButtonClick(View v)
	{
		ErrorLogger.logEvent(229, hideIterations ? 1 : 0);
		// The event logs the state before the flip. The new state goes to both the button style
		// and the adapter.
		hideIterations = !hideIterations;
		updateIterationsButton();
		//
		pagerAdapter.setDisplayFlags(hideTasks, hideIterations);
	}

	public void onNextItemButtonClick(View v)
	{
		ErrorLogger.logEvent(226, currentTab);
		// Only tabs 0 to 5 have offsets, so tab 6 falls through unchanged. Example: on the week
		// tab with weekIndex 0, one press makes it 1 and passes 1 to setWeekValue.
		switch (currentTab)
		{
		case 0:
			dayIndex++;
			pagerAdapter.setDayValue(dayIndex);
			break;
		case 1:
			weekIndex++;
			pagerAdapter.setWeekValue(weekIndex);
			break;
		case 2:
			monthIndex++;
			pagerAdapter.setMonthValue(monthIndex);
			break;
		case 3:
			quarterIndex++;
			pagerAdapter.setQuarterValue(quarterIndex);
			break;
		case 4:
			yearIndex++;
			pagerAdapter.setYearValue(yearIndex);
			break;
		case 5:
			fiveYearIndex++;
			pagerAdapter.setFiveYearsValue(fiveYearIndex);
			break;
		}
		//
		refreshControls();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.maa_item_add:
			{
				ErrorLogger.logEvent(153);
				try
				{
					// tryPerformAction receives two callbacks: onAddAllowed opens the billing
					// screen and onAddDenied opens the wizard. Only a true result opens the editor
					// for a new achievement. A database error is logged and nothing opens.
					if (billingManager.tryPerformAction(
						this,
						0, 0, 0, 0, 0, 0, 1,
						() -> onAddAllowed(),
						() -> onAddDenied()))
					{
						openAchievement(0);
					}
				}
				catch (DatabaseException e)
				{
					ErrorLogger.logError(e, 472);
				}
			}
			return true;
		case android.R.id.home:
			finishWithTransition(true);
			ErrorLogger.logEvent(152);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void onPrevItemButtonClick(View v)
	{
		ErrorLogger.logEvent(227, currentTab);
		// Mirror of onNextItemButtonClick: decrements the current tab's offset, which may go below
		// zero.
		switch (currentTab)
		{
		case 0:
			dayIndex--;
			pagerAdapter.setDayValue(dayIndex);
			break;
		case 1:
			weekIndex--;
			pagerAdapter.setWeekValue(weekIndex);
			break;
		case 2:
			monthIndex--;
			pagerAdapter.setMonthValue(monthIndex);
			break;
		case 3:
			quarterIndex--;
			pagerAdapter.setQuarterValue(quarterIndex);
			break;
		case 4:
			yearIndex--;
			pagerAdapter.setYearValue(yearIndex);
			break;
		case 5:
			fiveYearIndex--;
			pagerAdapter.setFiveYearsValue(fiveYearIndex);
			break;
		}
		//
		refreshControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// onStart and onResume both refresh, so coming back from the editor shows a current title,
		// subtitle and button state.
		refreshControls();
		updateTitle();
		refreshOptionsMenu();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys must stay in step with the reads in onCreate.
		outState.putInt("a", currentTab);
		outState.putInt("b", dayIndex);
		outState.putInt("c", weekIndex);
		outState.putInt("d", monthIndex);
		outState.putInt("e", quarterIndex);
		outState.putInt("f", yearIndex);
		outState.putInt("g", fiveYearIndex);
		outState.putBoolean("h", hideTasks);
		outState.putBoolean("i", hideIterations);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		refreshControls();
		updateTitle();
		refreshOptionsMenu();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	public void onTasksButtonClick(View v)
	{
		ErrorLogger.logEvent(228, hideTasks ? 1 : 0);
		hideTasks = !hideTasks;
		updateTasksButton();
		//
		pagerAdapter.setDisplayFlags(hideTasks, hideIterations);
	}

	@Override
	protected void updateTitle()
	{
		// When there is no action bar, no title is set.
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			String s = getString(R.string.title_achievements);
			bar.setTitle(s);
		}
	}
	
	private void onAddAllowed()
	{
		openBillingActivity();
	}
	
	private void onAddDenied()
	{
		openWizard(5);
	}
	
	/**
	 * Returns true only when the database reports a deletion. A false result shows error code
	 * 1-125; an exception is logged, shows 1-126 and returns false. Callers reload the pager only
	 * on true.
	 */
	boolean deleteAchievement(Achievement item)
	{
		boolean deleted;
		try
		{
			deleted = database.deleteAchievement(item.id);
			if (!deleted)
			{
				DialogHelper.showErrorCode("1-125", this);
			}
		}
		catch (DatabaseException e)
		{
			ErrorLogger.logError(e, 455);
			DialogHelper.showErrorCode("1-126", this);
			deleted = false;
		}
		return deleted;
	}

	void confirmDelete(final Achievement achievement)
	{
		// Confirmation dialog whose cancel button does nothing; the pager reloads only if the
		// delete button's deletion succeeds.
		AlertDialog dialog = DialogHelper.createDialog(
			98,
			this,
			getString(R.string.alert_message_delete_x_question, DisplayUtils.shortenLabel(achievement.title)),
			R.string.action_cancel,
			null,
			0,
			null,
			R.string.action_delete,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (deleteAchievement(achievement))
					{
						pagerAdapter.reloadAll();
					}
				}
			});
		dialog.setIcon(R.drawable.ic_delete_red);
		dialog.show();
	}

	void showItemMenu(final Achievement item)
	{
		final int deleteIndex;
		//
		final ArrayList<RangeEvent> items = new ArrayList<>(2);
		// The menu holds a single entry, so deleteIndex is 0. The icon differs depending on
		// whether auto-save will delete at once.
		items.add(new RangeEvent(settings.isAutoSaveEnabled() ? R.drawable.ic_action_delete_now : R.drawable.ic_action_delete, R.string.action_delete));
		deleteIndex = items.size() - 1;
		//
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(DisplayUtils.shortenLabel(item.title));
		final AlertDialog dialog = builder.create();
		final MenuAdapter adapter = new MenuAdapter(this, items);
		//
		View view = getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
		ListView listView = (ListView)view.findViewById(R.id.fcm_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickAdapter(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dialog.dismiss();
				//
				if (position == deleteIndex)
				{
					ErrorLogger.logEvent(203);
					// With auto-save enabled the item is deleted immediately; otherwise
					// confirmDelete asks first.
					if (settings.isAutoSaveEnabled())
					{
						if (deleteAchievement(item))
						{
							pagerAdapter.reloadAll();
						}
					}
					else
					{
						confirmDelete(item);
					}
				}
			}
		}));
		//
		dialog.setView(view);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	void openAchievement(long id)
	{
		// Extra a carries the id, with 0 meaning a new achievement, and extra b carries the
		// current tab.
		Intent i = new Intent(this, AchievementActivity.class);
		i.putExtra("a", id);
		i.putExtra("b", currentTab);
		// For a new item, the visible slide's start day is combined with the present time of day,
		// with seconds kept and milliseconds zeroed, and sent as extra c. Example: a slide
		// starting at midnight and a clock reading 14:25:07 give that day at 14:25:07.000. A null
		// fragment or start date sends no c extra.
		if (id == 0)
		{
			AchievementsSlideFragment fragment = (AchievementsSlideFragment)pagerAdapter.getFragment(viewPager.getCurrentItem());
			if (fragment != null)
			{
				Date startDate = fragment.getStartDate();
				if (startDate != null)
				{
					Clock clock = Organizer.getClock(this);
					Calendar now = clock.getCalendar();
					now.setTimeInMillis(System.currentTimeMillis());
					int h = now.get(Calendar.HOUR_OF_DAY);
					int m = now.get(Calendar.MINUTE);
					int s = now.get(Calendar.SECOND);
					now.setTime(startDate);
					now.set(Calendar.HOUR_OF_DAY, h);
					now.set(Calendar.MINUTE, m);
					now.set(Calendar.SECOND, s);
					now.set(Calendar.MILLISECOND, 0);
					//
					long timeMillis = now.getTimeInMillis();
					i.putExtra("c", timeMillis);
				}
			}
		}
		startActivityWithTransition(i);
	}
	
	void refreshControls()
	{
		// Single refresh point, used after offset changes and at start and resume.
		updateTitle();
		updateSubtitle();
		refreshOptionsMenu();
		updateNavButtons();
		updateTasksButton();
		updateIterationsButton();
	}
	
	void updateIterationsButton()
	{
		iterationsButton.setVisibility(settings.isWifiOnly() ? View.VISIBLE : View.GONE);
		if (iterationsButton.getVisibility() == View.VISIBLE)
		{
			// The button is dimmed while its category is hidden, and at full opacity while that
			// category is shown.
			iterationsButton.setAlpha(hideIterations ? 0.25f : 1.0f);
		}
	}
	
	void updateNavButtons()
	{
		// Tab 6 has no offset to step, so both arrows are disabled there and dimmed to 0.25 alpha.
		prevButton.setEnabled(currentTab != 6);
		prevButton.setAlpha(prevButton.isEnabled() ? 1.0f : 0.25f);
		nextButton.setEnabled(currentTab != 6);
		nextButton.setAlpha(nextButton.isEnabled() ? 1.0f : 0.25f);
	}
	
	void updateSubtitle()
	{
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			// The text comes from the adapter for the current tab, so it follows the offset last
			// pushed to it.
			String s = pagerAdapter.getSubtitle(currentTab);
			bar.setSubtitle(s);
		}
	}
	
	void updateTasksButton()
	{
		// Shown only while settings.isWifiOnly() is true; while hidden, its alpha is left as it
		// was.
		tasksButton.setVisibility(settings.isWifiOnly() ? View.VISIBLE : View.GONE);
		if (tasksButton.getVisibility() == View.VISIBLE)
		{
			tasksButton.setAlpha(hideTasks ? 0.25f : 1.0f);
		}
	}
}
