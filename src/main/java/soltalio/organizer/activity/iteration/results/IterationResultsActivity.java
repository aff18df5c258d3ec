/*
 * Shows the recorded iterations of one task for a chosen day, week, month or year, or for all
 * time, with a tab per scope and previous/next buttons that shift the shown period. Each tab
 * caches its built list, subtitle and bounds in a TabState. loadTabData works out the period from
 * the current time and that tab's offset, loads the task and its iterations from the database, and
 * buildItems flattens them into header rows, day rows and event rows. refreshIfNeeded drops every
 * cached tab when the database data version has risen past the last one loaded; otherwise it loads
 * only a tab with no cached list. Deletion goes through a confirmation dialog, reached by long
 * press, by swipe or by the delete-all menu item, and a successful delete triggers a reload.
 */
package soltalio.organizer.activity.iteration.results;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import com.google.android.material.tabs.TabLayout;

import app.period.EmptyRange;
import app.period.EventRange;
import app.period.PeriodBase;
import app.period.PeriodRange;

import app.log.ErrorLogger;

import app.store.DatabaseException;

import app.data.model.AlarmItem;
import app.data.model.Iteration;

import app.util.DisplayUtils;

import app.util2.ColorUtils;
import app.util2.ContextUtils;
import app.util2.DeviceQuirks;
import app.util2.StringFormat;
import app.util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.base.BaseActivity;
import dialog.DialogHelper;
import app.util2.DateUtils;

public class IterationResultsActivity extends BaseActivity implements IterationResultsAdapter.ItemActionListener
{
    // saved instance state
    private final static String STATE_TAB_INDEX = "a";
    /**
     * Each saved-state key must differ from the others in this bundle; the intent extra below
     * lives in a separate bundle, so reusing a letter there is harmless.
     */
    private final static String STATE_DAY_OFFSET = "b";
    private final static String STATE_WEEK_OFFSET = "c";
    private final static String STATE_MONTH_OFFSET = "d";
    private final static String STATE_YEAR_OFFSET = "e";

    // intent extras
    private final static String EXTRA_TASK_ID = "a";

    /**
     * Read from the intent extra in onCreate; it is 0 when the extra is absent.
     */
    long taskId;
    /**
     * Database data version that the cached tab lists were built from. It starts at 0, so the
     * first refreshIfNeeded reloads whenever the database reports any higher version.
     */
    int dataVersion;
    /**
     * Set only after a successful load and cleared when the data version changes; updateTitle
     * falls back to a generic title while it is null.
     */
    AlarmItem task;
    /**
     * 0 day, 1 week, 2 month, 3 year, 4 all; it indexes both tabStates and the tab layout, so it
     * must stay within 0..4.
     */
    int tabIndex;
    /**
     * Period offsets relative to the current period: 0 is the current one and -1 the one before
     * it. Each tab keeps its own offset across tab switches and activity recreation.
     */
    int dayOffset;
    int weekOffset;
    int monthOffset;
    int yearOffset;
    TabLayout tabLayout;

    ImageButton prevButton;
    ImageButton nextButton;

    IterationResultsAdapter adapter;
    RecyclerView recyclerView;
    ItemTouchHelper itemTouchHelper;
    /**
     * The list held by the adapter. It is a copy of the current tab's cached list, so clearing it
     * never clears the cache. The options menu and delete-all also read it.
     */
    final ArrayList<PeriodBase> items = new ArrayList<>();
    /**
     * One entry per tab, in the order the tabs are added in onCreate; a null items field means
     * that tab must be loaded before it is shown.
     */
    final TabState[] tabStates = new TabState[] {
        new TabState(), new TabState(), new TabState(), new TabState(), new TabState()
    };

    // called to get the required intent
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    public static Intent createIntent(Context context, long taskId)
    {
        // Only the task id travels in the intent; tab and offsets start from their defaults.
        Intent intent = new Intent(context, IterationResultsActivity.class);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        return intent;
    }

    // listener called when the user taps on a data entry
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onItemClicked(IterationResultsAdapter.ResultViewHolder holder)
    {
        // A tap only logs an event; deletion is reached by long press or swipe.
        ErrorLogger.logEvent(2);
    }

    // called when the user wants to delete a data entry
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void showDeleteDialog(final EventRange range)
    {
        // The prompt names the iteration by its own date, formatted relative to today.
        String num = getString(R.string.alert_message_delete_result_with_name_question, dateFormats.formatDateWithRelativeDay(range.location.date, true, true));
        // Cancel and dismiss both call refreshAdapter, which puts back a row that a swipe already
        // removed from the adapter. Delete reloads only when the database reports success.
        AlertDialog dlg = DialogHelper.createDialog(53, this,
            num, R.string.action_cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    refreshAdapter();
                }
            },
            0, null,
            R.string.action_delete, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // reloadData rebuilds the lists only if the database data version rose above
                    // dataVersion or the current tab has no cached list.
                    if (deleteResult(range.location)) {
                        reloadData();
                    } else {
                        // On failure the error is already shown; re-sending the unchanged list
                        // restores a swiped-away row.
                        refreshAdapter();
                    }
                }
            }, new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Runs on any dismissal, including back or a tap outside the dialog, so a
                    // swiped row never stays hidden.
                    refreshAdapter();
                }
            });
        dlg.setIcon(R.drawable.ic_delete_red);
        dlg.show();
    }

    // called to ask before deleting all results of the current tab
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void showDeleteAllDialog()
    {
        // No cancel handler is needed, since nothing was removed from the adapter before asking.
        AlertDialog dlg = DialogHelper.createDialog(54, this,
            R.string.alert_message_delete_all_results_question,
            R.string.action_cancel, null,
            0, null,
            R.string.action_delete_all, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // deleteAllResults returns false only when the database throws; in that case
                    // the error code is shown and the list stays as it is.
                    if (deleteAllResults()) {
                        reloadData();
                    }
                }
            });
        dlg.setIcon(R.drawable.ic_delete_red);
        dlg.show();
    }

    // called to reload the data for the current tab
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void reloadData()
    {
        // Title, subtitle, menu and list change only when refreshIfNeeded reports new data. Tab
        // selection and button state are synced on every call, for example after restoring a saved
        // tabIndex.
        if (refreshIfNeeded()) {
            updateTitle();
            updateSubtitle();
            refreshOptionsMenu();
            setItems(getCurrentItems());
        }
        // Moves the tab bar to tabIndex; the listener does no work when the index is already
        // current.
        selectCurrentTab();
        updateNavButtons();
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected int getScreenName()
    {
        return 22;
    }

    // called when the user wants to quit
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // Back leaves through the same finishWithTransition(true) path as the home arrow.
        finishWithTransition(true);
    }

    // called when the activity is created
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_iteration_results);

        Intent intent = getIntent();
        // A missing extra yields task id 0, which is then passed to the database as is.
        taskId = intent.getLongExtra(EXTRA_TASK_ID, 0);
        // On a fresh start every offset stays 0 and tab 0 (day) shows today.
        if (savedInstanceState != null) {
            tabIndex = savedInstanceState.getInt(STATE_TAB_INDEX);
            dayOffset = savedInstanceState.getInt(STATE_DAY_OFFSET);
            weekOffset = savedInstanceState.getInt(STATE_WEEK_OFFSET);
            monthOffset = savedInstanceState.getInt(STATE_MONTH_OFFSET);
            yearOffset = savedInstanceState.getInt(STATE_YEAR_OFFSET);
        }

        tabLayout = findViewById(R.id.air_tab_layout);
        // Tabs must be added in this order, because their positions are the tabIndex values
        // handled in loadTabData, buildItems and updateNavButtons.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_day));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_week));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_month));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_year));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_all));
        // Registered after the tabs are added, so only selections made from here on reach it.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int newTabIndex = tab.getPosition();
                ErrorLogger.logEvent(235, newTabIndex);
                // The index check skips all work when selectCurrentTab re-selects the tab that is
                // already current.
                if (tabIndex != newTabIndex) {
                    tabIndex = newTabIndex;
                    // The return value is ignored, because a tab switch always changes the
                    // subtitle, menu and list, even when the new tab comes straight from its
                    // cache.
                    refreshIfNeeded();
                    updateSubtitle();
                    refreshOptionsMenu();
                    setItems(getCurrentItems());
                    selectCurrentTab();
                    updateNavButtons();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
        });

        prevButton = findViewById(R.id.air_prev_item_image_button);
        nextButton = findViewById(R.id.air_next_item_image_button);

        adapter = new IterationResultsAdapter(this);
        adapter.setItemActionListener(this);

        recyclerView = findViewById(R.id.air_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // With no item animator, rows replaced by setItems and rows restored after a cancelled
        // swipe appear at once.
        recyclerView.setItemAnimator(null);

        // The callback gets the adapter so it can remove the swiped row before the delete dialog
        // opens.
        itemTouchHelper = new ItemTouchHelper(new SwipeCallback(this, adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // The edge spacer views are shown only in right-to-left layouts.
        boolean isRtl = DeviceQuirks.isRtl();
        findViewById(R.id.air_left_edge_space).setVisibility(isRtl ? View.VISIBLE : View.GONE);
        findViewById(R.id.air_right_edge_space).setVisibility(isRtl ? View.VISIBLE : View.GONE);

        // The tab bar is tinted with the theme accent color at very low alpha.
        tabLayout.setBackgroundColor(ColorUtils.veryLowAlpha(themeManager.getTheme().accentColor));
    }

    // called when the options menu is being created
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // buildItems returns an empty list when there are no iterations and otherwise prepends an
        // EmptyRange. A non-empty list therefore means at least one iteration, and only then does
        // the delete-all menu appear. refreshOptionsMenu is called after each list change so the
        // menu is rebuilt.
        if (items.size() > 0) {
            getMenuInflater().inflate(R.menu.menu_activity_iteration_results, menu);
        }
        return true;
    }

    // called when the activity is being destroyed
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // called when the user hit the back arrow or an options menu item
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The action bar home arrow closes the screen like back does.
        if (id == android.R.id.home) {
            finishWithTransition(true);
            ErrorLogger.logEvent(72);
            return true;
        } else if (id != R.id.mair_item_delete_all) {
            return super.onOptionsItemSelected(item);
        }
        // The dialog opens only when something is listed, but the event is logged either way.
        if (items.size() > 0) {
            showDeleteAllDialog();
        }
        ErrorLogger.logEvent(73);
        return true;
    }

    // called when the acitivty is being paused
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    // called when the user taps on the previous item button
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    public void onPrevItemButtonClick(View view)
    {
        ErrorLogger.logEvent(96);
        // Only the current tab's offset moves; tab 4 has no offset, and updateNavButtons disables
        // both buttons there.
        switch (tabIndex) {
            case 0:
                dayOffset--;
                break;
            case 1:
                weekOffset--;
                break;
            case 2:
                monthOffset--;
                break;
            case 3:
                yearOffset--;
                break;
            default:
                break;
        }
        // Clearing only this tab's cache makes refreshIfNeeded load the new period even when the
        // data version is unchanged. Other tabs keep their lists because their offsets did not
        // change.
        tabStates[tabIndex].items = null;
        reloadData();
    }

    // called when the user tapped on the next item button
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    public void onNextItemButtonClick(View view)
    {
        // Mirrors onPrevItemButtonClick, moving one period forward instead.
        ErrorLogger.logEvent(95);
        switch (tabIndex) {
            case 0:
                dayOffset++;
                break;
            case 1:
                weekOffset++;
                break;
            case 2:
                monthOffset++;
                break;
            case 3:
                yearOffset++;
                break;
            default:
                break;
        }
        // Drops this tab's cached list so the next period is loaded from the database.
        tabStates[tabIndex].items = null;
        reloadData();
    }

    // called when the activity is resumed
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        // onStart has usually loaded the data already, so this call normally finds the same
        // version and a cached list and loads nothing. The title and menu are still refreshed.
        reloadData();
        updateTitle();
        refreshOptionsMenu();
    }

    // called when the activity state is being saved
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the tab and offsets are saved. After recreation dataVersion is 0 again, so the
        // lists are rebuilt from the database.
        outState.putInt(STATE_TAB_INDEX, tabIndex);
        outState.putInt(STATE_DAY_OFFSET, dayOffset);
        outState.putInt(STATE_WEEK_OFFSET, weekOffset);
        outState.putInt(STATE_MONTH_OFFSET, monthOffset);
        outState.putInt(STATE_YEAR_OFFSET, yearOffset);
    }

    // called when the activity is started
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStart()
    {
        super.onStart();
        reloadData();
        updateTitle();
        refreshOptionsMenu();
    }

    // called when the activity is stopped
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    // listener called when an item is long clicked
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onItemLongClicked(IterationResultsAdapter.ResultViewHolder holder)
    {
        // Logs the current tab with the event, gives haptic feedback, then asks before deleting
        // the pressed row's iteration.
        int i = tabIndex;
        ErrorLogger.logEvent(6, i);
        Organizer.vibrate(this);
        showDeleteDialog(holder.range);
    }

    // called to update the header title
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void updateTitle()
    {
        // Builds "<iterations title> - <code>", using the shortened tag of the loaded task or the
        // generic task title. If shortenCode yields null, only the iterations title is set.
        String code;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            AlarmItem item = task;
            if (item != null) {
                code = DisplayUtils.shortenCode(item.tag);
            } else {
                code = getString(R.string.title_task);
            }
            actionBar.setTitle(code != null ? StringFormat.format("%s - %s", getString(R.string.title_iterations), code) : getString(R.string.title_iterations));
        }
    }

    // listener called to update the subheader title
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void updateSubtitle()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The stored title for tab 4 stays null, so the "all" tab shows no subtitle.
            actionBar.setSubtitle(tabStates[tabIndex].title);
        }
    }

    // selects the current tab
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void selectCurrentTab()
    {
        // tabIndex must be 0..4 here, or getTabAt returns null.
        tabLayout.getTabAt(tabIndex).select();
    }

    // loads the tab data
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    boolean loadTabData()
    {
        boolean result;
        try {
            // Both database reads come before any field changes. A DatabaseException from either
            // leaves task and the tab cache untouched, so the next refresh tries again.
            AlarmItem loadedTask = database.getRef(taskId);
            Calendar today = clock.getCalendar();
            // The DAY_OF_WEEK numbering (Sunday 1 .. Saturday 7) does not depend on this setting.
            // The settings value is compared directly with it below.
            today.setFirstDayOfWeek(Calendar.SUNDAY);
            today.setTime(new Date());
            int todayDayOfWeek = today.get(Calendar.DAY_OF_WEEK);
            int firstDayOfWeek = settings.getFirstDayOfWeek();
            Date start = null;
            Date end = null;
            String title = null;
            switch (tabIndex) {
                case 0:
                    // Day tab: offset days from today, from midnight to the last second of that
                    // day. Setting SECOND to -1 on the next midnight rolls back to 23:59:59 of day
                    // D, since Calendar is lenient.
                    today.add(Calendar.DAY_OF_MONTH, dayOffset);
                    today.set(today.get(Calendar.YEAR),
                              today.get(Calendar.MONTH),
                              today.get(Calendar.DAY_OF_MONTH),
                              0, 0, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    start = today.getTime();
                    today.add(Calendar.DAY_OF_MONTH, 1);
                    today.set(Calendar.SECOND, -1);
                    end = today.getTime();
                    title = dateFormats.formatWeekdayDate(start, true);
                    break;
                case 1:
                {
                    // Days back to the configured week start, plus whole weeks for the offset.
                    // Example: week starts Monday (2), today Wednesday (4), offset 0: 0 + 2 - 4 -
                    // 0 = -2, giving Monday. Today Sunday (1): 2 - 1 - 7 = -6, the Monday before.
                    // Offset -1 subtracts 7 more days.
                    int deltaDays = weekOffset * 7 + firstDayOfWeek - todayDayOfWeek - (todayDayOfWeek >= firstDayOfWeek ? 0 : 7);
                    today.add(Calendar.DAY_OF_MONTH, deltaDays);
                    today.set(today.get(Calendar.YEAR),
                              today.get(Calendar.MONTH),
                              today.get(Calendar.DAY_OF_MONTH),
                              0, 0, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    start = today.getTime();
                    today.add(Calendar.DAY_OF_MONTH, 7);
                    today.set(Calendar.SECOND, -1);
                    end = today.getTime();
                    // At this point today.getTime() equals end, so the title reads "first day -
                    // last day" of the week.
                    title = StringFormat.format("%s - %s", dateFormats.formatDate(start, true), dateFormats.formatDate(today.getTime(), true));
                    break;
                }
                case 2:
                    // Month tab: the day is forced to 1 after adding the offset, so a day past the
                    // end of a shorter target month does not matter. Bounds run from the 1st at
                    // 00:00:00 to 23:59:59 on the month's last day.
                    today.add(Calendar.MONTH, monthOffset);
                    today.set(today.get(Calendar.YEAR),
                              today.get(Calendar.MONTH),
                              1, 0, 0, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    start = today.getTime();
                    // Formatted before the calendar advances, so it names the shown month.
                    title = dateFormats.formatMonth(start, true);
                    today.add(Calendar.MONTH, 1);
                    today.set(Calendar.SECOND, -1);
                    end = today.getTime();
                    break;
                case 3:
                    today.add(Calendar.YEAR, yearOffset);
                    // Year tab: January 1 (month 0) at midnight through December 31 at 23:59:59.
                    today.set(today.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                    today.set(Calendar.MILLISECOND, 0);
                    start = today.getTime();
                    today.add(Calendar.YEAR, 1);
                    today.set(Calendar.SECOND, -1);
                    end = today.getTime();
                    title = dateFormats.formatYear(start);
                    break;
                // The "all" tab leaves start, end and title null. The null bounds go to
                // loadIterations, and buildItems then places each iteration on its own date.
                default:
                    break;
            }
            ArrayList<Iteration> iterations = database.loadIterations(taskId, start, end);
            ArrayList<PeriodBase> items = buildItems(iterations, tabIndex, start, end);
            // task and the tab cache are updated only after both loads have succeeded.
            task = loadedTask;
            storeTabState(items, title, start, end);
            result = true;
            return result;
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 21);
            // On failure the tab's list stays null, so the screen shows an empty list and the next
            // refresh retries the load.
            DialogHelper.showErrorCode("1-108", this);
        }
        result = false;
        return result;
    }

    // returns the range items of the current tab
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    ArrayList<PeriodBase> getCurrentItems()
    {
        TabState tabState = tabStates[tabIndex];
        return tabState.items;
    }

    // refreshes the tab data if needed
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    boolean refreshIfNeeded()
    {
        boolean result;
        boolean reloaded;
        // Returns true when every cache was discarded, or when an empty cache was loaded
        // successfully. It returns false when the cached list is current or a needed load failed.
        int currentScope = dataVersion;
        int curDataVersion = database.getDataVersion();
        if (currentScope < curDataVersion) {
            task = null;
            // New data affects every period, so all five caches go. Only the current tab loads
            // now; the others load when selected.
            for (int i = 0; i <= 4; i++) {
                tabStates[i].items = null;
            }
            reloaded = true;
            if (loadTabData()) {
                // The version advances only after a successful load, so a failed load is retried
                // next time.
                dataVersion = database.getDataVersion();
            }
            // Reports true even if loadTabData failed, so reloadData still clears the header and
            // list instead of showing stale rows.
            result = reloaded;
        } else {
            if (getCurrentItems() == null) {
                return loadTabData();
            }
            reloaded = false;
            result = reloaded;
        }
        return result;
    }

    // updates the enabled state and the alpha value of the navigation buttons
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void updateNavButtons()
    {
        // Buttons are disabled on tab 4 (all), which has no period to step through. A disabled
        // button is drawn at 25% alpha.
        prevButton.setEnabled(tabIndex != 4);
        View view = prevButton;
        view.setAlpha(view.isEnabled() ? 1.0f : .25f);
        nextButton.setEnabled(tabIndex != 4);
        View view2 = nextButton;
        view2.setAlpha(view2.isEnabled() ? 1.0f : .25f);
    }

    // notifies the adapter to update the recycler view with the new items
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void refreshAdapter()
    {
        // Re-sends the activity's list unchanged. This is how a row removed by a swipe reappears
        // after a cancel or a failed delete.
        adapter.setItems(items);
    }

    // sets the range items in the adapter and refreshes the view
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void setItems(ArrayList<PeriodBase> items)
    {
        // The contents are copied into the activity's own list, so a later clear leaves the tab
        // cache intact. A null list (failed load) leaves it empty.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        refreshAdapter();
    }

    // called to build the range items to display
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    ArrayList<PeriodBase> buildItems(ArrayList<Iteration> iterations, int tabIndex, Date startDate, Date endDate)
    {
        // Emits a header whenever a period key differs from the previous iteration's key.
        // Iterations must therefore arrive in date order to group correctly. The variables
        // deltaWeeks2 and deltaWeeks carry the next values of lastMonth and lastWeek.
        int deltaWeeks2;
        int deltaWeeks;
        ArrayList<PeriodBase> result = new ArrayList<>();
        // No iterations gives an empty list with no EmptyRange row, which keeps the delete-all
        // menu hidden.
        if (iterations == null || iterations.size() <= 0) {
            return result;
        }
        SimpleDateFormat monthDayFormat = dateFormats.getShortDateFormat();
        SimpleDateFormat weeksDateFormat = dateFormats.getWeekdayDateFormatLocal();
        Calendar calendar = new GregorianCalendar();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        int lastYear = 0;
        int lastMonth = 0;
        Date sectionDate = null;
        int lastWeek = 0;
        Date weekDate = null;
        int lastDay = 0;
        // The week start from settings shifts the week numbers below; the calendar itself counts
        // weeks from Sunday.
        int firstDayOfWeek = this.settings.getFirstDayOfWeek();
        int yearCount = 0;
        int monthCount = 0;
        int weekCount = 0;
        for (Iteration iteration : iterations) {
            // iterations up to the start of the range are shown at the range start
            Date currentDate = startDate != null && startDate.compareTo(iteration.date) >= 0 ? startDate : iteration.date;
            calendar.setTime(currentDate);
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);
            // A day before the configured week start belongs to the previous Sunday-based week.
            // Example: with Monday (2) as the start, a Sunday (1) gets WEEK_OF_YEAR - 1.
            int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR) + (calendar.get(Calendar.DAY_OF_WEEK) < firstDayOfWeek ? -1 : 0);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            // The keys pack the year above bit 10. Month (0..11) * 32 + day is at most 383 and a
            // week is at most 53, both below 1024, so keys from different years never collide.
            // Example: month 2, day 15 gives year * 1024 + 79.
            int currentYear_1 = currentYear << 10;
            int combinedMonth = currentMonth + currentYear_1;
            int combinedWeek = weekOfYear + currentYear_1;
            int combinedDate = currentYear_1 + (currentMonth << 5) + currentDay;
            // Year headers appear only on the "all" tab, and only once a second year shows up. On
            // that first change, the first year's header is inserted at index 0 and the new year's
            // header appended, so a single-year list has none.
            if (tabIndex == 4 && currentYear != lastYear) {
                if (lastYear != 0) {
                    if (yearCount == 0) {
                        result.add(0, PeriodRange.createForPeriod(0, sectionDate, calendar, monthDayFormat, firstDayOfWeek));
                        yearCount++;
                    }
                    result.add(PeriodRange.createForPeriod(0, currentDate, calendar, monthDayFormat, firstDayOfWeek));
                } else {
                    sectionDate = currentDate;
                }
                lastYear = currentYear;
            }
            // Month headers are skipped on the day and month tabs, where lastMonth stays 0.
            // Otherwise they follow the same first-change rule, with the first month's header
            // inserted after any year header at index yearCount.
            if ((tabIndex == 0 || tabIndex == 2) || (combinedMonth == lastMonth)) {
                deltaWeeks2 = lastMonth;
            } else {
                if (lastMonth != 0) {
                    if (monthCount == 0) {
                        result.add(yearCount, PeriodRange.createMonth(this, sectionDate, calendar, dateFormats));
                        monthCount++;
                    }
                    result.add(PeriodRange.createMonth(this, currentDate, calendar, dateFormats));
                } else {
                    sectionDate = currentDate;
                }
                deltaWeeks2 = combinedMonth;
            }
            // Week headers appear only on the month and year tabs, inserted after the leading year
            // and month headers. Example, year tab, d1 and d2 in month M and week A, d3 in M+1 and
            // week B: Empty, M, A, d1, e1, d2, e2, M+1, B, d3, e3.
            if (tabIndex == 2 || tabIndex == 3) {
                if (combinedWeek == lastWeek) {
                    deltaWeeks = combinedWeek;
                } else {
                    if (lastWeek != 0) {
                        if (weekCount == 0) {
                            result.add(monthCount + yearCount, PeriodRange.createForPeriod(2, weekDate, calendar, weeksDateFormat, firstDayOfWeek));
                            weekCount++;
                        }
                        result.add(PeriodRange.createForPeriod(2, currentDate, calendar, weeksDateFormat, firstDayOfWeek));
                    } else {
                        weekDate = currentDate;
                    }
                    deltaWeeks = combinedWeek;
                }
            } else {
                deltaWeeks = lastWeek;
            }
            // A day row spans midnight to the next midnight and is added once per distinct date,
            // on every tab.
            if (combinedDate != lastDay) {
                String formattedDate = StringUtils.capitalize(dateFormats.formatDay(DateUtils.toDate(currentYear, currentMonth, currentDay), true, true));
                calendar.set(currentYear, currentMonth, currentDay, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date startOfDay = calendar.getTime();
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                result.add(new PeriodRange(3, formattedDate, startOfDay, calendar.getTime()));
            }
            // The calendar is reset to the iteration's own date. The flag below is true when that
            // date differs from the display date, that is, when the iteration was moved up to the
            // range start.
            calendar.setTime(iteration.date);
            result.add(new EventRange(iteration, startDate, null, calendar.get(Calendar.DAY_OF_MONTH) != currentDay || calendar.get(Calendar.MONTH) != currentMonth || calendar.get(Calendar.YEAR) != currentYear, false, currentYear, currentMonth, currentDay));
            lastWeek = deltaWeeks;
            lastDay = combinedDate;
            lastMonth = deltaWeeks2;
        }
        // Added last, so it sits ahead of any header inserted at index 0.
        result.add(0, new EmptyRange());
        return result;
    }

    // called to store the state of the specified tab
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    void storeTabState(ArrayList<PeriodBase> items, String title, Date start, Date end)
    {
        // Writes to the current tab's entry; loadTabData calls this only after both database reads
        // succeed.
        TabState tabState = tabStates[tabIndex];
        tabState.items = items;
        tabState.title = title;
        tabState.start = start;
        tabState.end = end;
    }

    // called to delete the iteration
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    boolean deleteResult(Iteration iteration)
    {
        boolean result;
        try {
            // Returns true only when the database reports success. A false result and an exception
            // show different error codes.
            result = database.deleteIteration(iteration);
            if (result) {
                return result;
            }
            DialogHelper.showErrorCode("1-114", this);
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 22);
            DialogHelper.showErrorCode("1-115", this);
        }
        result = false;
        return result;
    }

    // deletes all results from the database
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    boolean deleteAllResults()
    {
        boolean result = false;
        // Collects only event rows (type 2) of the shown list, so delete-all removes the current
        // tab's period and nothing outside it.
        ArrayList<Iteration> iterations = new ArrayList<>(items.size());
        for (PeriodBase item : items) {
            if (item.type == 2) {
                iterations.add(((EventRange) item).location);
            }
        }
        try {
            // An empty selection counts as done without calling the database.
            boolean deleted = iterations.size() > 0 ? database.deleteIterations(iterations) : true;
            if (!deleted) {
                DialogHelper.showErrorCode("1-116", this);
            }
            // a reported failure still reloads the list
            result = true;
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 23);
            DialogHelper.showErrorCode("1-117", this);
        }
        return result;
    }

    // swipe-to-delete handling for the result rows
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    class SwipeCallback extends ItemTouchHelper.SimpleCallback
    {
        /**
         * The red channels are split out once so each draw only has to change the alpha.
         */
        final IterationResultsAdapter adapter;
        final int red;
        final int green;
        final int blue;
        final float density;
        final int threshold;

        SwipeCallback(Context context, IterationResultsAdapter adapter)
        {
            // No drag directions, and only a leftward swipe.
            super(0, ItemTouchHelper.LEFT);
            this.adapter = adapter;
            this.density = ContextUtils.getDensity(context);
            // swipes shorter than 20 dips leave the background transparent
            this.threshold = (int) (density * 20);
            int color = ContextCompat.getColor(context, R.color.red_modern);
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
        {
            // Rows cannot be reordered.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
        {
            // The row is removed from the adapter before the dialog opens. It stays hidden until a
            // reload, or until refreshAdapter restores it on cancel, dismiss or a failed delete.
            int pos = viewHolder.getAdapterPosition();
            // The dialog opens only when removeItem reports that it removed the row.
            if (adapter.removeItem(pos)) {
                ErrorLogger.logEvent(9);
                IterationResultsActivity.this.showDeleteDialog((EventRange) ((IterationResultsAdapter.BaseViewHolder) viewHolder).item);
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
        {
            int flags = 0;
            // Only event rows (type 2) can be swiped; headers, day rows and the EmptyRange return
            // no movement flags.
            if (((IterationResultsAdapter.BaseViewHolder) viewHolder).item.type == 2) {
                flags = ItemTouchHelper.LEFT;
            }
            return makeMovementFlags(0, flags);
        }

        @Override
        public boolean isLongPressDragEnabled()
        {
            // Long press opens the delete dialog instead of starting a drag.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled()
        {
            // Swiping stays enabled, with getMovementFlags deciding per row.
            return true;
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
        {
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                IterationResultsAdapter.ResultViewHolder holder = (IterationResultsAdapter.ResultViewHolder) viewHolder;
                // Alpha grows with the swipe distance past the threshold. Example: width 1080 px,
                // threshold 60, dX -600: (600 - 60) * 380 / 1080 = 190. Beyond about 785 px it
                // caps at 255. A zero width gives 0, which avoids dividing by zero.
                int alpha = holder.itemView.getWidth() > 0 ? Math.min(255, Math.round(Math.max(0.0f, Math.abs(dX) - threshold) * 380.0f / holder.itemView.getWidth())) : 0;
                holder.itemView.setBackgroundColor(Color.argb(alpha, red, green, blue));
            }
            // The superclass still moves the row by dX and dY.
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    // represents the data for a tab
    //--------------------------------------------------------------------------------------------------------------------------------------------------
    static class TabState
    {
        /**
         * Title, start and end stay null for the "all" tab.
         */
        String title;
        Date start;
        Date end;
        /**
         * The built rows for this tab; null until loaded, and reset whenever the period or the
         * data changes.
         */
        ArrayList<PeriodBase> items;
    }
}
