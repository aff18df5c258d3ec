/*
 * Builds the main navigation drawer: a task entry, filter entries with count badges, separators,
 * an optional category tree of expandable TaskItem rows, and a settings entry. loadItems reads all
 * counts and the tree from the data store and rebuilds the `items` list, which TasksAdapter wraps,
 * in place. loadIfStale runs that only while dirty and when a preferences, data or entitlements
 * version has advanced, or when a caller forces it. Row clicks, adapter callbacks and setSelection
 * change filterType, selectedCategoryId and selectedId, then either redraw or reload, and report
 * the result through TasksListener.onFilterChanged. Expanded rows are remembered by task id across
 * reloads.
 */
package soltalio.organizer.activity.main.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.data.model.ItemRow;
import app.list.entry.CategoryEntry;
import app.list.entry.Entry;
import app.list.entry.SectionEntry;
import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.util.DisplayUtils;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.base.BaseFragment;

import theme.Colors;

import app.util2.HandlerUtils;
import app.util2.IntPair;
import app.util2.StringFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TasksDrawerFragment extends BaseFragment {

    public interface TasksListener {
        void onFilterChanged(long categoryId, int filter, long taskId);
        void onAddTask();
        void onOpenAchievements();
        void onOpenAwards();
        void onOpenSettings();
        void onOpenCategories();
    }

    CategoryEntry allItem;
    SectionEntry separator;
    DrawerItem tasksItem;
    DrawerItem priorityItem;
    DrawerItem urgentItem;
    DrawerItem bookmarksItem;
    DrawerItem activeItem;
    DrawerItem nonstopItem;
    DrawerItem completedItem;
    DrawerItem achievementsItem;
    DrawerItem awardsItem;
    DrawerItem categoriesItem;
    DrawerItem settingsItem;

    ListView listView;
    TasksAdapter adapter;

    /**
     * Task ids whose children are loaded into the tree. The set survives reloads and is emptied
     * when the selected category changes.
     */
    final Set<Long> selectedExpandedIds = new HashSet<Long>();

    int filterType;
    long selectedCategoryId;
    long selectedId;
    /**
     * This list instance is handed to the adapter and is cleared and refilled by loadItems rather
     * than replaced.
     */
    final ArrayList<Entry> items = new ArrayList<>();
    TasksListener listener;
    /**
     * loadIfStale does nothing while this is false, and markDirty sets it back to true.
     */
    boolean dirty = true;
    /**
     * These three fields are version snapshots taken after the last successful load. A current
     * version greater than its snapshot triggers a reload, and setting settingsVersion to
     * Long.MIN_VALUE forces one.
     */
    long settingsVersion;
    int taskVersion;
    int preferencesVersion;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
         setHasOptionsMenu(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.allItem = new CategoryEntry();
        this.separator = new SectionEntry();

        // Codes 0 to 7 double as filterType values, so the entry whose code equals filterType is
        // the current filter. Codes 101 to 103 are actions that onItemSelected opens instead of
        // filtering.
        this.tasksItem = new DrawerItem(
                R.drawable.ic_action_tasks, R.string.title_tasks, 0, true);
        this.tasksItem.pinned = true;

        this.priorityItem = new DrawerItem(
                R.drawable.ic_action_priority, R.string.title_priorities, 1);

        this.urgentItem = new DrawerItem(
                R.drawable.ic_action_date, R.string.title_tasks_urgent, 2);
        this.bookmarksItem = new DrawerItem(
                R.drawable.ic_action_bookmarks, R.string.title_bookmarks, 3);
        this.activeItem = new DrawerItem(
                R.drawable.ic_action_active_task, R.string.title_active_tasks, 4);
        this.nonstopItem = new DrawerItem(
                R.drawable.ic_action_nonstop, R.string.title_nonstop, 5);
        this.completedItem = new DrawerItem(
                R.drawable.ic_action_complete, R.string.title_tasks_completed, 6);
        this.achievementsItem = new DrawerItem(
                R.drawable.ic_action_achievements, 0,
                R.string.title_achievements, 0, 0, 101, false);
        this.awardsItem = new DrawerItem(
                R.drawable.ic_action_awards, 0, R.string.title_awards, 0, 0, 102, false);
        this.categoriesItem = new DrawerItem(
                0, R.drawable.ic_action_categories, R.string.title_categories,
                R.drawable.ic_action_edit, 0xa0, 7, false);
        this.settingsItem = new DrawerItem(
                R.drawable.ic_action_settings, 0, R.string.title_settings, 0, 0, 103, true);
        this.settingsItem.pinned = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tasks_drawer, container, false);

        adapter = new TasksAdapter(getContext(), items);
        adapter.setListener(new TasksAdapter.TasksAdapterListener() {
            @Override
            public void onFilterSelected(DrawerItem item) {
                switch (item.code){
                    case 0:
                        ErrorLogger.logEvent(185);
                        break;
                    case 1:
                        ErrorLogger.logEvent(186);
                        break;
                    case 2:
                        ErrorLogger.logEvent(187);
                        break;
                    case 3:
                        ErrorLogger.logEvent(188);
                        break;
                    case 4:
                        ErrorLogger.logEvent(189);
                        break;
                    case 5:
                        ErrorLogger.logEvent(190);
                        break;
                    case 6:
                        ErrorLogger.logEvent(191);
                        break;
                    case 7:
                        ErrorLogger.logEvent(198);
                        break;
                }

                // Unlike a row click in onItemSelected, this keeps the selected category and only
                // redraws the adapter without reloading. Filter 7 also drops the selected task.
                filterType = item.code;

                if (filterType == 7) {
                    selectedId = 0;
                }

                updateAdapter();

                if (listener != null){
                    listener.onFilterChanged(selectedCategoryId, filterType, selectedId);
                }
            }

            @Override
            public void onAddTaskClicked() {

                ErrorLogger.logEvent(171);

                if (listener != null) {
                    listener.onAddTask();
                }
            }

            @Override
            public void onCategoriesClicked(DrawerItem item) {
                // Only the entry with code 7 opens the category screen; any other entry passed
                // here is ignored.
                if (item.code == 7) {

                    ErrorLogger.logEvent(172);

                    if (listener != null) {
                        listener.onOpenCategories();
                    }
                }
            }

            @Override
            public void onExpand(final TaskItem item) {

                ErrorLogger.logEvent(173, 0);

                // The expansion runs later through HandlerUtils.postShortDelayed, outside this
                // adapter callback, and the event is logged with 0 for expand and 1 for collapse.
                HandlerUtils.postShortDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                expandItem(item);
                            }});
            }

            @Override
            public void onCollapse(final TaskItem item) {

                ErrorLogger.logEvent(173, 1);

                HandlerUtils.postShortDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                collapseItem(item);
                            }});
            }
        });

        listView = view.findViewById(R.id.ftd_list_view);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                onItemSelected(position);
            }
        });

        Colors.styleList(listView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced, so the view is redrawn only if a version moved on. onStart, by contrast,
        // always redraws.
        refresh(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh(false, true);
    }

    void expandItem(final Entry item) {
        // The cast assumes a task row. Adding the id changes which children loadItems queries,
        // which no version number reflects, so the reload must be forced.
        this.selectedExpandedIds.add(((TaskItem)item).taskId);

        refresh(true, true);
    }

    void collapseItem(final Entry item) {
        final TaskItem taskItem = (TaskItem)item;
        // The id is boxed to a Long so that remove matches it by value in the Long set.
        final Long taskId = taskItem.taskId;

        this.selectedExpandedIds.remove(taskId);

        refresh(true, true);
    }


    // *** Events ***

    void onItemSelected(int position) {
        // Positions index items directly, with no header offset. Entries of types other than 3, 4
        // and 5, such as separators, fall through and do nothing.
        final Entry item = this.items.get(position);

        switch (item.type){
            case 3:
            case 4: {
                final int code = ((DrawerItem)item).code;

                // Codes 101, 102 and 103 open achievements, awards and settings without touching
                // the current filter or selection.
                if (code == 101) {
                    ErrorLogger.logEvent(222);

                    if (this.listener != null) {
                        this.listener.onOpenAchievements();
                    }
                }
                else if (code == 102) {
                    ErrorLogger.logEvent(175);

                    if (this.listener != null) {
                        this.listener.onOpenAwards();
                    }
                }
                else if (code == 103) {
                    ErrorLogger.logEvent(176);

                    if (this.listener != null) {
                        this.listener.onOpenSettings();
                    }
                }
                else {
                    switch (code){
                        case 0:
                            ErrorLogger.logEvent(177);
                            break;
                        case 1:
                            ErrorLogger.logEvent(178);
                            break;
                        case 2:
                            ErrorLogger.logEvent(179);
                            break;
                        case 3:
                            ErrorLogger.logEvent(180);
                            break;
                        case 4:
                            ErrorLogger.logEvent(181);
                            break;
                        case 5:
                            ErrorLogger.logEvent(182);
                            break;
                        case 6:
                            ErrorLogger.logEvent(183);
                            break;
                        case 7:
                            ErrorLogger.logEvent(174);
                            break;
                    }

                    // A filter entry resets both the category and the selected task and redraws
                    // without reloading.
                    selectedCategoryId = 0;
                    filterType = code;
                    selectedId = 0;

                    updateAdapter();

                        if (this.listener != null) {
                        this.listener.onFilterChanged(selectedCategoryId, filterType, selectedId);
                    }
                }

                break;
            }
            case 5: {
                ErrorLogger.logEvent(184);

                final TaskItem taskItem = (TaskItem)item;

                // A task row switches to filter 7 with this task selected and reloads, so the tree
                // and counts reflect the new category.
                selectedCategoryId = taskItem.task.sortKey;
                filterType = 7;
                selectedId = taskItem.taskId;

                refresh(true, true);

                if (this.listener != null) {
                    this.listener.onFilterChanged(selectedCategoryId, filterType, selectedId);
                }

                break;
            }
        }
    }


    // *** User methods ***

    public void setSelection(long categoryId, int filter, long taskId) {
        // Nothing happens unless at least one of the three values differs from the current state.
        if (categoryId != selectedCategoryId ||
                filter != filterType ||
                taskId != selectedId) {
            
            boolean changed = false;

            if (categoryId != selectedCategoryId) {
                this.selectedCategoryId = categoryId;
                // Expansion state belongs to the old category's tree, so it is dropped.
                selectedExpandedIds.clear();
                // changed is always false before this line, so it simply takes the attached state.
                changed = changed || isViewAttached();
                if (!isViewAttached()) {
                    // Without a view, the reload is left to the next refresh.
                    settingsVersion = Long.MIN_VALUE;
                }
            }
             
            if (filter != filterType){
                this.filterType = filter;
            }

            // A new task selection forces a reload. A change of filter alone only redraws through
            // updateView.
            if (taskId != selectedId) {
                this.selectedId = taskId;
                changed = true;
            }

            if (changed) {
                refresh(true, true);
            }
            else {
                updateView();
            }
        }
    }
    
    
    // *** Handlers ***

    public void setListener(TasksListener listener) {
        this.listener = listener;
    }


   // *** Refresh methods ***

   public void markDirty() {
       dirty = true;
    }
    
    public boolean refreshIfChanged() {
        // Returns true only when a reload actually happened, and redraws only in that case.
        return refresh(false, false);
    }

    public boolean refresh(boolean force, boolean forceView) {
        // The view is redrawn when forced or when a reload ran, even if the reload was not forced.
        boolean changed = loadIfStale(force);

        if (forceView || changed) {
            updateView();
        }

        return changed;
    }

    void loadItems() throws DatabaseException {
        // The current day feeds both the overdue query and the award bookkeeping below.
        final int currentDay = dateHelper.today();

        final int taskCount = dataStore.getTaskCount(0);
        ErrorLogger.logEvent(3, taskCount);

        // Counts gated by a preference stay 0 when that preference is off, which gives their
        // entries a null label.
        int priorityTaskCount = 0;

        if (preferences.isLoggingEnabled()) {
            priorityTaskCount = dataStore.getPriorityTaskCount(0);
            ErrorLogger.logEvent(11, priorityTaskCount);
        }

        final IntPair overdueTaskCount = dataStore.getOverdueTasks(0, currentDay);
        ErrorLogger.logEvent(10, overdueTaskCount.first);

        if (preferences.isAwardsEnabled()) {
            // Awards are given for the day using the overdue count, and the current day is passed
            // twice.
            Organizer.getAwardItem(getContext()).awardDay(currentDay, overdueTaskCount.first, currentDay);
        }

        final int bookmarkCount = dataStore.getUrgentTasks(0).first;
        ErrorLogger.logEvent(9, bookmarkCount);

        final int standardCompletedTaskCount = dataStore.getCompletedTaskCount(0);
        ErrorLogger.logEvent(13, standardCompletedTaskCount);

        final int completedScheduledTaskCount = dataStore.getBookmarkCount(0);
        ErrorLogger.logEvent(12, completedScheduledTaskCount);

        int activeTaskCount = 0;
        int activeNonstopTaskCount = 0;

        if (preferences.isAlertsOn()) {
            activeTaskCount = dataStore.getActiveTaskCount(0);
            ErrorLogger.logEvent(14, activeTaskCount);

            activeNonstopTaskCount = dataStore.getNonstopTaskCount(0);
            ErrorLogger.logEvent(15, activeNonstopTaskCount);
        }

        int achievementCount = 0;

        if (preferences.isPrefetchEnabled()) {
            achievementCount = dataStore.getAchievementCount(dateHelper.today());
            ErrorLogger.logEvent(20, achievementCount);
        }

        int awardCount = 0;
        
        if (preferences.isAwardsEnabled()) {
            awardCount = Organizer.getAwardItem(getContext()).getAwardCount();
            ErrorLogger.logEvent(8, awardCount);
        }

        // Content tree: the selected category first, then the root (id = 0)

        final ArrayList<Entry> tasks;

        // The category tree is built only when this preference is on; otherwise tasks stays null
        // and no tree rows are added.
        if (preferences.isDarkMode()) {
            tasks = new ArrayList<>();

            ArrayList<Long> ancestorIds = null;
            
            if (this.selectedCategoryId != 0) {
                ancestorIds = dataStore.getAncestorIds(this.selectedCategoryId);
            }

            if (ancestorIds == null) {
                ancestorIds = new ArrayList<>(2);
            }

            // Traced with selected category 42 and stored ancestors [7]: appending 0 gives [7, 0],
            // and inserting 42 in front gives [42, 7, 0]. The loop then runs from the last index,
            // building the tree for 0, then 7, then 42, and appends each one in that order. With
            // no selected category the list is just [0].
            ancestorIds.add(0L);
            
            if (this.selectedCategoryId != 0) {
                ancestorIds.add(0, this.selectedCategoryId);
            }

            int ancestorIndex = ancestorIds.size() - 1;
            while (ancestorIndex >= 0) {
                final long ancestorId = ancestorIds.get(ancestorIndex);

                int position = 0;
                final ArrayList<Entry> items = new ArrayList<>();

                // This is the same in-place depth-first expansion as the sections drawer. Each
                // row's children are inserted right after it and visited next, and the bound is
                // re-read as the list grows. The local items shadows the field.
                while (position <= items.size()) {
                    final TaskItem parentItem;
                    if (position == 0) {
                        parentItem = null;
                    }
                    else
                        parentItem = (TaskItem) items.get(position - 1);

                    if (parentItem != null){
                        // The expanded flag is recomputed from the id set on every reload, so a
                        // row whose id was removed collapses.
                        parentItem.expanded = selectedExpandedIds.contains(parentItem.taskId);
                    }

                    // Only the root query, with parent id 0, and rows marked expanded are asked
                    // for children.
                    if (parentItem == null || parentItem.expanded) {
                        final ArrayList<ItemRow> tasksInItem = dataStore.listGap
                                (ancestorId, parentItem != null ? parentItem.taskId : 0);

                        if (tasksInItem != null) {
                            final ArrayList<Entry> subitems = new ArrayList<>(items.size());

                            for (ItemRow task: tasksInItem){
                                subitems.add(new TaskItem(task, parentItem));
                            }

                            items.addAll(position, subitems);
                        }
                    }

                    position++;
                }

                tasks.addAll(items);

                ancestorIndex--;
            }
        }
        else
            tasks = null;

        // With 12 tasks and 3 completed, the entry shows "/12" with a secondary label "3". With
        // none completed it shows "12" and no secondary label, and with no tasks both labels are
        // null.
        this.tasksItem.secondaryLabel = taskCount > 0 && standardCompletedTaskCount > 0 ?
                Integer.toString(standardCompletedTaskCount) : null;
        this.tasksItem.label = taskCount > 0 ? (standardCompletedTaskCount > 0 ?
                StringFormat.format("/%d", taskCount) : Integer.toString(taskCount)) : null;

        this.priorityItem.label = priorityTaskCount > 0 ? Integer.toString(priorityTaskCount) : null;

        this.urgentItem.count = overdueTaskCount.first;
        // When the logging preference is on, the badge background is chosen from the second
        // overdue value; otherwise it is a fixed red drawable.
        this.urgentItem.background = preferences.isLoggingEnabled() ?
                DisplayUtils.getPriorityBackground(overdueTaskCount.second) : R.drawable.red_background;
        this.urgentItem.label = bookmarkCount > 0 ? Integer.toString(bookmarkCount) : null;

        this.bookmarksItem.label = completedScheduledTaskCount > 0 ?
                Integer.toString(completedScheduledTaskCount) : null;

        this.activeItem.label = activeTaskCount > 0 ? Integer.toString(activeTaskCount) : null;
        this.nonstopItem.label = activeNonstopTaskCount > 0 ? Integer.toString(activeNonstopTaskCount) : null;

        this.completedItem.label = standardCompletedTaskCount > 0 ? Integer.toString(standardCompletedTaskCount) : null;

        this.achievementsItem.label = achievementCount > 0 ? Integer.toString(achievementCount) : null;

        this.awardsItem.label = awardCount > 0 ? Integer.toString(awardCount) : null;

        // The list is rebuilt from scratch on every load. The same separator object is added two
        // or three times, depending on the tree preference.
        items.clear();

        // The all-categories entry appears only when no license is held.
        if (!entitlements.hasAnyLicense()) {
            items.add(allItem);
        }

        items.add(tasksItem);

        items.add(separator);

        if (preferences.isLoggingEnabled()) {
            // Priority
            if (priorityTaskCount > 0 || filterType == 1) {
                items.add(priorityItem);
            }
        }

        // The urgent entry is added on every load, whatever its count.
        items.add(urgentItem);

        if ((completedScheduledTaskCount > 0) || (filterType == 3)) {
            items.add(bookmarksItem);
        }

        if (preferences.isAlertsOn()) {
            if ((activeTaskCount > 0) || (filterType == 4)) {
                items.add(activeItem);
            }

            if ((activeNonstopTaskCount > 0) || (filterType == 5)) {
                items.add(nonstopItem);
            }
        }

        if (preferences.isProgressEnabled()) {
            // Completed
            if ((standardCompletedTaskCount > 0) || (filterType == 6)) {
                items.add(completedItem);
            }
        }

        if (preferences.isPrefetchEnabled()) {
            items.add(achievementsItem);
        }

        if (preferences.isAwardsEnabled()) {
            items.add(awardsItem);
        }

        items.add(separator);

        if (preferences.isDarkMode()) {
            items.add(categoriesItem);

            if (tasks != null) {
                items.addAll(tasks);
            }

            items.add(separator);
        }

        items.add(settingsItem);
    }

    boolean loadIfStale(boolean force) {
        boolean changed = false;
        
        // While dirty is false this always returns false without querying anything.
        if (dirty) {
            boolean loadStale = force;

            if (!loadStale) {
                // Each check short-circuits, so the data version is read only when the preferences
                // version is not newer, and so on.
                loadStale = loadStale || settingsVersion < preferences.getVersion();
                loadStale = loadStale || taskVersion < dataStore.getDataVersion();
                loadStale = loadStale || preferencesVersion < entitlements.getVersion();
            }

            if (loadStale) {
                try {
                    loadItems();

                    // The snapshots are taken only after loadItems succeeds. A DatabaseException
                    // leaves them unchanged and is logged, and false is returned, so the next
                    // refresh retries the load.
                    settingsVersion = preferences.getVersion();
                    taskVersion = dataStore.getDataVersion();
                    preferencesVersion = entitlements.getVersion();

                    changed = true;
                }
                catch (DatabaseException ex) {
                    ErrorLogger.logError(ex, 32);
                }
            }
        }

        return changed;
    }

    /**
     * This only pushes the filter and selected task to the adapter and redraws; `items` is not
     * reloaded.
     */
    void updateAdapter() {
        adapter.setFilter(this.filterType);
        adapter.setSelectedTaskId(this.selectedId);

        adapter.notifyDataSetChanged();
    }

    void updateView() {
        updateAdapter();
    }

}
