/*
 * Loads the task rows of the current view through TaskLists and orders them with sort. It inserts
 * the subtasks of expanded tasks and, in the calendar view without a chosen day, day rows, then
 * hands the rows to TasksAdapter. The activity sets the view state (section, display mode, date,
 * search, list type, expanded ids) through setters that reload the list, and can batch them
 * between beginUpdate and endUpdate. Row callbacks from the adapter and the menu listeners call
 * the write helpers, which open the task, change it, store it and refresh the list, reporting
 * failures through showUpdateError. Selection is kept on the loaded TaskItems, and the add panel
 * under the list stores new tasks in the shown or picked section.
 */
package soltalio.organizer.fragment.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseFragment;
import app.data.model.AlarmItem;
import app.data.model.ItemState;
import app.data.model.ItemSummary;
import app.data.model.Task;
import app.events.CodeEvent;
import app.events.CodeOnlyEvent;
import app.events.EmptyEvent;
import app.events.RangeFlagEvent;
import app.events.ToggleEvent;
import app.log.ErrorLogger;
import app.menu.adapter.MenuAdapter;
import app.settings.SettingsManager;
import app.store.Database;
import app.store.DatabaseException;
import app.store2.StorageException;
import app.store2.TaskLists;
import app.tasks.SortOption;
import app.time.Clock;
import app.timeline.model.ListEntry;
import app.timeline.model.TaskItem;
import app.timeline.model.TreeNode;
import app.util.DisplayUtils;
import app.util2.BooleanHolder;
import app.util2.EditTexts;
import dialog.DialogHelper;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * The main screen's task list. It shows the chosen section's tasks, or one of the drawer's views
 * (display mode 1 priorities, 2 calendar, 3 bookmarks, 4 active, 5 nonstop, 6 completed,
 * 7 a category, 10 search), with their expanded subtasks, and carries out the row actions.
 */
public class TasksFragment extends BaseFragment implements TasksAdapter.TaskListener {

    /**
     * Callbacks to the host activity. This fragment calls onTasksLoaded after every successful
     * refresh, checkAchievementsLimit when a new task is refused, checkRewardsLimit when play is
     * refused, and onTaskActivityResult both for results of request 40 and for every setFlagState.
     */
    public interface Listener {
        void checkEffortsLimit();
        void checkAchievementsLimit();
        void checkRewardsLimit();
        void onTasksLoaded();
        void onTaskClick(TaskItem task);
        void onFocusTask(TaskItem task);
        void onEffortClick(long taskId, long effortId);
        void onShowProgressHistory(TaskItem task);
        void onShowEfforts(TaskItem task);
        void onTaskActivityResult(int result);
        void onPremiumFeatureRequested(int flags);
        void onPremiumRequested();
        void onAddImagesRequested();
        void onDragModeRequested();
        void onSubViewFlagsChanged(int subViewFlags);
        void onReturnToList();
        void onLeaveSpecialMode();
        void onMonthDayOpened(Integer date);
        void onBackToMonth();
    }

    /**
     * The settings the row dialogs read.
     */
    public class ListSettings {
        public int firstDayOfWeek() {
            return preferences.getFirstDayOfWeek();
        }

        /**
         * Sort types 0 to 7 order by a value of the task; 8 and 9 keep the manual order.
         */
        public boolean isSimpleSort() {
            return sortType < 8;
        }
    }

    /**
     * Results for this request code are handed to the listener's onTaskActivityResult by
     * handleActivityResult.
     */
    static final int TASK_REQUEST = 40;

    /**
     * Both are taken in onAttach from BaseFragment's fields, so they are null before attach.
     */
    Database database;
    Clock timeHelper;
    final ListSettings settings = new ListSettings();
    Listener listener;

    RecyclerView recyclerView;
    TasksAdapter adapter;
    ItemTouchHelper touchHelper;

    /**
     * 0 means no single section: the add panel then shows its section spinner, and sendNewTask
     * needs a picked section.
     */
    long sectionId;
    long secondaryId;
    int displayMode;
    int subViewFlags;
    int listType;
    /**
     * Starts at 8, the stored order. It is saved under "a", with the expanded ids under "b",
     * across recreation.
     */
    int sortType = 8;
    int flagState;
    String searchText;
    Integer date;
    /**
     * Ids of expanded tasks. Only their subtasks are loaded, and the set is kept across
     * recreation.
     */
    final Set<Long> expandedIds = new HashSet<>();
    /**
     * Every TaskItem of the last successful refresh, subtasks included, in row order; selection
     * and action mode read it.
     */
    final ArrayList<TaskItem> loadedTasks = new ArrayList<>();
    /**
     * Nesting depth of beginUpdate. changedDuringUpdate records that a setter asked for a reload
     * in the meantime.
     */
    int updateDepth;
    boolean changedDuringUpdate;

    // The add panel under the list: the task its send stores (startNewTask's, or null for one in
    // the shown view), and the sections to pick from where no single section is shown.
    EditText addEditText;
    Spinner addSectionSpinner;
    Task newTask;
    final ArrayList<ItemSummary> addSections = new ArrayList<>();

    public TasksFragment() {
    }

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        database = dataStore;
        timeHelper = dateHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the sort and the expanded tasks saved by onSaveInstanceState, keeping the
            // defaults for missing keys.
            sortType = savedInstanceState.getInt("a", sortType);
            long[] ids = savedInstanceState.getLongArray("b");
            if (ids != null) {
                for (long id : ids) {
                    expandedIds.add(id);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_tasks, container, false);
        recyclerView = root.findViewById(R.id.ft_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new TasksAdapter(inflater.getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // Drag is only up and down, with no swipe. Long-press drag is off, so a drag starts only
        // when onDragStart calls startDrag.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // A task moves only among its siblings.
                final Object moved = adapter.getItems().get(from.getAdapterPosition());
                final Object target = adapter.getItems().get(to.getAdapterPosition());
                // Day rows and other non-task rows refuse moves, as do tasks with a different
                // parent, so subtasks stay under their parent.
                if (!(moved instanceof TaskItem) || !(target instanceof TaskItem)
                        || ((TaskItem) moved).alarm.parentId != ((TaskItem) target).alarm.parentId) {
                    return false;
                }
                // moveItem changes only the adapter's rows; the order is stored once the row is
                // dropped, in clearView.
                return adapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                // No swipe directions are enabled, so rows are never swiped away.
            }

            @Override
            public void clearView(RecyclerView view, RecyclerView.ViewHolder holder) {
                super.clearView(view, holder);
                // The position is -1 when the row is no longer in the adapter, and then nothing is
                // saved.
                final int position = holder.getAdapterPosition();
                if (position >= 0 && adapter.getItems().get(position) instanceof TaskItem) {
                    // Only the dropped row's siblings are renumbered.
                    saveOrder(((TaskItem) adapter.getItems().get(position)).alarm.parentId);
                }
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
        addEditText = root.findViewById(R.id.ft_add_task_edit_text);
        addSectionSpinner = root.findViewById(R.id.ft_add_task_section_spinner);
        root.findViewById(R.id.ft_add_task_send_button).setOnClickListener(v -> sendNewTask());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are selectable only while the fragment is resumed; onPause turns this off.
        adapter.setSelectable(true);
        // The list is read again on every resume, so changes made while the fragment was paused
        // appear.
        reload(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.setSelectable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("a", sortType);
        outState.putLongArray("b", toArray(expandedIds));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, which is why every listener call checks for null.
        listener = null;
    }

    static long[] toArray(Set<Long> ids) {
        // Unboxes the ids into a primitive array for putLongArray.
        final long[] ret = new long[ids.size()];
        int i = 0;
        for (Long id : ids) {
            ret[i++] = id;
        }
        return ret;
    }

    // *** State set by the activity ***

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Setters between beginUpdate and endUpdate reload the list once, at the end.
     */
    public void beginUpdate() {
        // Example: beginUpdate, setSectionId(5), setDisplayMode(2), endUpdate reloads once instead
        // of twice. With nested pairs, only the outermost endUpdate reloads.
        updateDepth++;
    }

    public void endUpdate() {
        // An endUpdate without a matching beginUpdate is ignored, and nothing reloads if no setter
        // changed a value.
        if (updateDepth > 0 && --updateDepth == 0 && changedDuringUpdate) {
            changedDuringUpdate = false;
            reload(false);
        }
    }

    void changed() {
        if (updateDepth > 0) {
            changedDuringUpdate = true;
        } else {
            reload(false);
        }
    }

    public void setSectionId(long sectionId) {
        // This setter and the ones below reload only when the value really changes.
        if (this.sectionId != sectionId) {
            this.sectionId = sectionId;
            changed();
        }
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setSecondaryId(long secondaryId) {
        if (this.secondaryId != secondaryId) {
            this.secondaryId = secondaryId;
            changed();
        }
    }

    public long getSecondaryId() {
        return secondaryId;
    }

    public void setDisplayMode(int displayMode) {
        if (this.displayMode != displayMode) {
            this.displayMode = displayMode;
            changed();
        }
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setSubViewFlags(int subViewFlags) {
        if (this.subViewFlags != subViewFlags) {
            this.subViewFlags = subViewFlags;
            changed();
        }
    }

    public void setSearchText(String searchText) {
        // The comparison handles null: null to null is no change, while null to "" is a change.
        if (searchText == null ? this.searchText != null : !searchText.equals(this.searchText)) {
            this.searchText = searchText;
            changed();
        }
    }

    public void setDate(Integer date) {
        if (date == null ? this.date != null : !date.equals(this.date)) {
            this.date = date;
            changed();
        }
    }

    public Integer getDate() {
        return date;
    }

    /**
     * List types: 0 the plain list, 1 prioritize, 2 plan, 3 drag to reorder.
     */
    public void setListType(int listType) {
        if (this.listType != listType) {
            this.listType = listType;
            changed();
        }
    }

    /**
     * The expanded task ids, which the activity keeps per view; null collapses every task.
     */
    public void setListState(Set listState) {
        // Always reloads, even when the set is unchanged. Each element is cast, so every element
        // must be a Long.
        expandedIds.clear();
        if (listState != null) {
            for (Object id : listState) {
                expandedIds.add((Long) id);
            }
        }
        changed();
    }

    public Set getListState() {
        // Returns a copy, so changes to the caller's set and to expandedIds never reach each
        // other.
        return new HashSet<>(expandedIds);
    }

    // *** Loading ***

    public void reload(boolean force) {
        if (force) {
            // force also makes refreshList scroll to the top once the list is rebuilt.
            loadedTasks.clear();
        }
        refreshList(force);
    }

    /**
     * Reads the tasks of the current view again, with the subtasks of every expanded task right
     * after their parent, and hands them to the adapter.
     */
    void refreshList(boolean scrollToTop) {
        // Nothing is read before onCreateView has built the adapter, or while the fragment is
        // detached.
        if (adapter == null || getContext() == null) {
            return;
        }
        final ArrayList<TaskItem> items = new ArrayList<>();
        final ArrayList<TreeNode> rows = new ArrayList<>();
        try {
            final app.store2.OrganizerService service = Organizer.getDataStore(getContext());
            // One query returns the top-level tasks of the whole view; subtasks are added per task
            // below.
            final ArrayList<AlarmItem> top = TaskLists.listView(service, sectionId, displayMode, date, secondaryId, searchText);
            sort(top);
            // The calendar view without a chosen day lists the dated tasks by day, each day under
            // its date row.
            final boolean byDay = displayMode == 2 && date == null;
            if (byDay) {
                // Collections.sort is stable, so tasks on the same day keep the order that sort
                // gave them.
                Collections.sort(top, new Comparator<AlarmItem>() {
                    @Override
                    public int compare(AlarmItem a, AlarmItem b) {
                        return Integer.compare(timeHelper.dateOf(a.begin), timeHelper.dateOf(b.begin));
                    }
                });
            }
            Integer lastDay = null;
            for (AlarmItem alarm : top) {
                // A date row is added each time the day differs from the previous task's; tasks
                // without a begin get none.
                if (byDay && alarm.begin != null) {
                    final int day = timeHelper.dateOf(alarm.begin);
                    if (lastDay == null || lastDay != day) {
                        rows.add(new ListEntry(day, DateFormat.getDateInstance(DateFormat.FULL).format(alarm.begin)));
                        lastDay = day;
                    }
                }
                final TaskItem item = new TaskItem(alarm, DisplayUtils.transparent);
                // items holds tasks only, while rows also holds the day rows. The sublist added to
                // rows is exactly this task and its expanded subtasks.
                final int first = items.size();
                addWithSubtasks(service, item, items);
                rows.addAll(items.subList(first, items.size()));
            }
        } catch (StorageException e) {
            // On a read error the adapter keeps its previous rows and loadedTasks is left
            // untouched.
            ErrorLogger.logError(e, 134);
            showUpdateError();
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            // position is the index among tasks only, not the adapter position, which day rows
            // shift.
            items.get(i).position = i;
        }
        loadedTasks.clear();
        loadedTasks.addAll(items);
        adapter.setSectionId(sectionId);
        // The adapter's sort mode is the view (2 calendar marks overdue tasks, 5 nonstop shows the
        // timers) and its action mode the list type (1 prioritize, 2 plan, 3 drag).
        adapter.setSortMode(displayMode);
        adapter.setActionMode(listType);
        adapter.setDisplayOptions(true, preferences.isLoggingEnabled(), true, preferences.isProgressEnabled(),
                preferences.isAlertsOn(), preferences.isAlertsOn(), preferences.isDarkMode(), true, true, true);
        // Only the search view passes its search text to the adapter.
        adapter.setSearchQuery(displayMode == 10 ? searchText : null);
        adapter.setItems(rows);
        if (scrollToTop && recyclerView != null && !rows.isEmpty()) {
            recyclerView.scrollToPosition(0);
        }
        // The add panel's sections are rebuilt on every refresh, after the adapter gets its rows.
        refreshAddSections();
        if (listener != null) {
            listener.onTasksLoaded();
        }
    }

    /**
     * Where no single section is shown, the add panel offers the sections as the main screen's
     * spinner lists them, each level's children right after their parent.
     */
    void refreshAddSections() {
        // When a section is shown the spinner is hidden, because sendNewTask then uses sectionId.
        addSectionSpinner.setVisibility(sectionId == 0 ? View.VISIBLE : View.GONE);
        if (sectionId == 0) {
            // The old choice is restored by position, so it stays on the same section only while
            // the list keeps its order. Position 0 needs no restoring.
            final int selected = addSectionSpinner.getSelectedItemPosition();
            addSections.clear();
            final ArrayList<String> names = new ArrayList<>();
            try {
                listSections(0, names);
            } catch (DatabaseException e) {
                // After a read error the spinner shows only the sections listed before the error.
                ErrorLogger.logError(e, 134);
            }
            // names and addSections are filled in the same order, so a spinner position is also an
            // index into addSections.
            addSectionSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, names));
            if (selected > 0 && selected < names.size()) {
                addSectionSpinner.setSelection(selected);
            }
        }
    }

    void listSections(long parentId, ArrayList<String> names) throws DatabaseException {
        for (Object child : database.getChildSections(parentId)) {
            final ItemSummary section = (ItemSummary) child;
            addSections.add(section);
            names.add(section.title);
            // Only sections with a level above 0 are searched for children, and each child list
            // comes right after its parent.
            if (section.level > 0) {
                listSections(section.id, names);
            }
        }
    }

    void addWithSubtasks(app.store2.OrganizerService service, TaskItem item, ArrayList<TaskItem> items)
            throws StorageException {
        items.add(item);
        // expanded is set from expandedIds for the adapter, and only expanded tasks cost a subtask
        // query.
        item.expanded = expandedIds.contains(item.id);
        if (item.expanded) {
            final ArrayList<AlarmItem> children = TaskLists.listSubtasks(service, item.id);
            // Subtasks use the same sort as the top level and are added depth first, so a
            // grandchild directly follows its parent.
            sort(children);
            for (AlarmItem child : children) {
                addWithSubtasks(service, new TaskItem(child, item), items);
            }
        }
    }

    /**
     * Sort types: 0/1 name, 2/3 completion, 4/5 priority, 6/7 progress, 8/9 the
     * stored order. Odd types are descending.
     */
    void sort(ArrayList<AlarmItem> alarms) {
        // Two sort types share each key. For example, 5 gives key 2 (subIndex), sorted descending
        // because 5 is odd.
        final int key = sortType / 2;
        Comparator<AlarmItem> comparator = new Comparator<AlarmItem>() {
            @Override
            public int compare(AlarmItem a, AlarmItem b) {
                switch (key) {
                    case 0:
                        // String.valueOf turns a null tag into the text "null", so it is compared
                        // instead of throwing.
                        return String.valueOf(a.tag).compareToIgnoreCase(String.valueOf(b.tag));
                    case 1:
                        return Boolean.compare(a.silent, b.silent);
                    case 2:
                        return Integer.compare(a.subIndex, b.subIndex);
                    case 3:
                        // A missing limit counts as 0.
                        return Integer.compare(a.limit != null ? a.limit : 0, b.limit != null ? b.limit : 0);
                    // Key 4, the stored order, compares all tasks as equal; the stable sort then
                    // keeps the order TaskLists returned.
                    default:
                        return 0;
                }
            }
        };
        if (sortType % 2 == 1) {
            // Type 9 reverses the stored order in place, which an all-equal comparator could not
            // do.
            if (key == 4) {
                Collections.reverse(alarms);
                return;
            }
            comparator = Collections.reverseOrder(comparator);
        }
        Collections.sort(alarms, comparator);
    }

    // *** Selection and action mode ***

    public boolean isActionModeActive() {
        // Action mode has no flag of its own: it is on while any loaded task is selected.
        for (TaskItem item : loadedTasks) {
            if (item.selected) {
                return true;
            }
        }
        return false;
    }

    public void clearSelection() {
        boolean changed = false;
        for (TaskItem item : loadedTasks) {
            changed |= item.selected;
            item.selected = false;
        }
        // Rows are redrawn only if something was actually deselected.
        if (changed && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void dismissActionMode() {
        clearSelection();
    }

    public void expandAll() {
        try {
            final app.store2.OrganizerService service = Organizer.getDataStore(getContext());
            // Expanding level by level: each pass opens the subtasks the previous one showed.
            boolean added = true;
            // Each pass expands the shown tasks that have subtasks, and refreshList then adds
            // those subtasks to loadedTasks for the next pass. A parent, child and grandchild
            // chain takes three passes, the last finding nothing to add. Every pass queries
            // subtasks for each task that is not yet expanded.
            while (added) {
                added = false;
                for (TaskItem item : new ArrayList<>(loadedTasks)) {
                    if (!expandedIds.contains(item.id) && !TaskLists.listSubtasks(service, item.id).isEmpty()) {
                        expandedIds.add(item.id);
                        added = true;
                    }
                }
                if (added) {
                    refreshList(false);
                }
            }
        } catch (StorageException e) {
            ErrorLogger.logError(e, 135);
            showUpdateError();
        }
    }

    public void collapseAll() {
        expandedIds.clear();
        refreshList(false);
    }

    /**
     * Deletes the completed tasks of the section (0 for all).
     */
    public void deleteCompleted(long sectionId) {
        try {
            // Display mode 6 is the completed view, so this lists the tasks that view shows for
            // the section; each is loaded in full before deleteTask.
            final ArrayList<AlarmItem> completed = TaskLists.listView(Organizer.getDataStore(getContext()),
                    sectionId, 6, null, 0, null);
            for (AlarmItem alarm : completed) {
                final ItemState task = database.getTask(alarm.id, false, false);
                if (task != null) {
                    database.deleteTask(task);
                }
            }
        } catch (StorageException | DatabaseException e) {
            ErrorLogger.logError(e, 136);
            showUpdateError();
        }
        // The list is refreshed even after an error, so it shows any deletions made before the
        // error.
        refreshList(false);
    }

    // *** Sort dialogs ***

    public void showListSortDialog() {
        final ArrayList<SortOption> options = new ArrayList<>();
        // Each option pairs an ascending and a descending sort type; SortTypeAdapter decides which
        // of the two a choice yields.
        options.add(new SortOption(R.string.action_sort_by_a_z, 0, 1));
        options.add(new SortOption(R.string.action_sort_by_completion, 2, 3));
        options.add(new SortOption(R.string.action_sort_by_priority, 4, 5));
        options.add(new SortOption(R.string.menu_item_sort, 8, 9));
        showSortDialog(options);
    }

    public void showScheduleSortDialog() {
        final ArrayList<SortOption> options = new ArrayList<>();
        options.add(new SortOption(R.string.menu_item_sort, 8, 9));
        options.add(new SortOption(R.string.action_sort_by_a_z, 0, 1));
        options.add(new SortOption(R.string.action_sort_by_priority, 4, 5));
        showSortDialog(options);
    }

    public void showFocusSortDialog() {
        final ArrayList<SortOption> options = new ArrayList<>();
        options.add(new SortOption(R.string.title_progress, 6, 7));
        options.add(new SortOption(R.string.action_sort_by_a_z, 0, 1));
        options.add(new SortOption(R.string.menu_item_sort, 8, 9));
        showSortDialog(options);
    }

    void showSortDialog(ArrayList<SortOption> options) {
        final SortTypeAdapter sortAdapter = new SortTypeAdapter(getContext(), options);
        final ListView listView = new ListView(getContext());
        listView.setAdapter(sortAdapter);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.menu_item_sort)
                .setView(listView)
                .create();
        sortAdapter.setListener(new SortTypeAdapter.SelectionListener() {
            @Override
            public void select(int type) {
                dialog.dismiss();
                // The new sort lives only in the field and the saved instance state;
                // refreshList(true) reorders the rows and scrolls to the top.
                sortType = type;
                refreshList(true);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // *** New tasks, images, calendar, results ***

    /**
     * Opens the add panel with the shared text for a new task in the section (0 for the shown or
     * picked one), under the parent, with the given priority and date (0 for the calendar's shown
     * day, if any) and the shared images; the panel's send stores it.
     */
    public void startNewTask(long sectionId, int parentId, int priority, int date, int position, String text, long[] fileIds) {
        // Nothing is stored here: the task waits in newTask until the panel's send.
        final Task task = (Task) database.createTask();
        task.setSectionId(sectionId);
        task.setParentId(parentId);
        task.setPriority(priority);
        // A date of 0 leaves the task undated, and sendNewTask may later give it the calendar's
        // shown day.
        if (date != 0) {
            task.setDate(date);
        }
        task.setOrder(position);
        task.setImageIds(fileIds);
        // Component 256 is added only when there are images, as attachImages also does.
        if (fileIds != null) {
            task.addComponent(256);
        }
        newTask = task;
        addEditText.setText(text);
        EditTexts.focusWithKeyboardOptionalEnd(addEditText, true);
    }

    /**
     * The add panel's send: stores the typed name as the new task (startNewTask's, or else one at
     * the top of the shown view), once the task limit allows one more.
     */
    void sendNewTask() {
        final String name = addEditText.getText().toString();
        // An empty name leaves the panel unchanged.
        if (name.length() == 0) {
            return;
        }
        // A task needs a section: the one shown, or else the one picked in the panel.
        final int picked = addSectionSpinner.getSelectedItemPosition();
        // Example: with sectionId 0 and the third spinner row picked, the section is
        // addSections.get(2).id. With nothing picked the position is -1 and the section is 0.
        final long section = sectionId != 0 ? sectionId : picked >= 0 ? addSections.get(picked).id : 0;
        // A prepared task that already has a section passes, even with no section picked.
        if (section == 0 && (newTask == null || newTask.getSectionId() == 0)) {
            Toast.makeText(getContext(), R.string.toast_add_section_first, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // When the entitlements refuse, the activity is asked to check the achievements limit
            // and the typed text stays in the panel.
            if (!entitlements.canCreate(0, 0, 1, 0, 0, 0, 0)) {
                if (listener != null) {
                    listener.checkAchievementsLimit();
                }
                return;
            }
            if (newTask == null) {
                // With no prepared task, one is made here in the resolved section, at the top
                // level, with priority, date and order all 0.
                startNewTask(section, 0, 0, 0, 0, name, null);
            } else if (newTask.getSectionId() == 0) {
                // A prepared task without a section takes the resolved one.
                newTask.setSectionId(section);
            }
            // Without a date of its own, the task takes the calendar's shown day.
            if (newTask.getDate() == null && displayMode == 2 && date != null) {
                newTask.setDate(date);
            }
            // In a category's view, the task takes that category.
            if (displayMode == 7 && secondaryId != 0) {
                newTask.setCategoryIds(new long[] { secondaryId });
                newTask.addComponent(2);
            }
            newTask.setName(name);
            // A failed store keeps newTask and the text, so the next send tries the same task
            // again.
            if (!database.storeRecord(newTask)) {
                showUpdateError();
                return;
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 137);
            showUpdateError();
            return;
        }
        // Cleared only after a successful store.
        newTask = null;
        addEditText.setText(null);
        refreshList(true);
        // Reports state 0 so the activity refreshes its menu and current view.
        setFlagState(0);
    }

    /**
     * Attaches the images to the one selected task, or else to the task the add panel is about
     * to store; false when there is neither.
     */
    public boolean attachImages(long[] ids) {
        TaskItem selected = null;
        // Images go to exactly one task: if two tasks are selected, the method returns false.
        for (TaskItem item : loadedTasks) {
            if (item.selected) {
                if (selected != null) {
                    return false;
                }
                selected = item;
            }
        }
        if (selected == null && newTask == null) {
            return false;
        }
        try {
            // A selected task is read from the database, while the prepared task is changed in
            // memory.
            final ItemState task = selected != null ? database.getTask(selected.id, false, true) : newTask;
            if (task == null) {
                return false;
            }
            final long[] old = ((Task) task).getImageIds();
            // The old ids are kept and the new ones appended: old [4, 5] with ids [9] gives [4, 5,
            // 9].
            final long[] all = new long[(old != null ? old.length : 0) + ids.length];
            if (old != null) {
                System.arraycopy(old, 0, all, 0, old.length);
            }
            System.arraycopy(ids, 0, all, all.length - ids.length, ids.length);
            task.setImageIds(all);
            task.addComponent(256);
            // The prepared task is stored later by sendNewTask, so true here means only that it
            // was changed.
            if (task == newTask) {
                return true;
            }
            final boolean ok = database.storeRecord(task);
            // After the store, the selection is cleared and the list reloaded, whether or not the
            // store succeeded.
            dismissActionMode();
            refreshList(false);
            return ok;
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 138);
            return false;
        }
    }

    /**
     * Sets the date of the selected tasks to the day long-pressed in the week strip or the month
     * (time null keeps each task's time).
     */
    public void adjustToCalendar(Integer time, int day) {
        // Each selected task is stored separately, so one failing does not stop the others.
        for (TaskItem item : loadedTasks) {
            if (item.selected) {
                updateDate(item.alarm, time, day);
            }
        }
        dismissActionMode();
        refreshList(false);
        setFlagState(0);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 33 carries the ids picked in the gallery under "a"; a result without ids does
        // nothing.
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                final long[] ids = data.getLongArrayExtra("a");
                if (ids != null && !attachImages(ids)) {
                    showUpdateError();
                }
            }
            // true tells the caller that this request code was handled here.
            return true;
        }
        if (requestCode == TASK_REQUEST) {
            if (listener != null) {
                listener.onTaskActivityResult(resultCode);
            }
            return true;
        }
        return false;
    }

    /**
     * Back first leaves the selection, then the drag list, then the calendar's day for its month.
     */
    public boolean handleBackPressed() {
        if (isActionModeActive()) {
            dismissActionMode();
            return true;
        }
        if (listType == 3) {
            setListType(0);
            if (listener != null) {
                listener.onReturnToList();
            }
            return true;
        }
        // With subViewFlags 6 the low two bits are 2, so back returns to the month. With 3 they
        // are 3, and back is left to the activity.
        if (displayMode == 2 && (subViewFlags & 3) == 2 && listener != null) {
            listener.onBackToMonth();
            return true;
        }
        return false;
    }

    public void onReenter(int requestCode, Intent intent) {
        refreshList(false);
    }

    // *** Writes the row dialogs call ***

    /**
     * Reports a change made from the list as a task result: 1 needs no refresh beyond the list,
     * 0 makes the activity refresh its menu and current view.
     */
    void setFlagState(int state) {
        flagState = state;
        if (listener != null) {
            listener.onTaskActivityResult(state);
        }
    }

    void showUpdateError() {
        if (getContext() != null) {
            DialogHelper.showErrorCode("1-110", getContext());
        }
    }

    ItemState openTask(long id) throws DatabaseException {
        // Every write helper reads its task through this one call, so all of them get it with the
        // same options.
        return database.getTask(id, true, true);
    }

    /**
     * Moves the task under the parent (0 keeps its own) of its group and sets its date (null
     * clears it).
     */
    boolean updateAlarm(AlarmItem alarm, long groupId, long parentId, Integer day) {
        try {
            final ItemState task = openTask(alarm.id);
            if (task == null) {
                return false;
            }
            // A groupId of 0 keeps the current section and a parentId of 0 keeps the parent. The
            // day is always written, and null clears it.
            if (groupId != 0) {
                ((Task) task).setSectionId(groupId);
            }
            if (parentId != 0) {
                task.setParentId(parentId);
            }
            task.setDate(day);
            return database.storeRecord(task);
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 139);
            return false;
        }
    }

    boolean updateDate(AlarmItem alarm, Integer time, int day) {
        try {
            final ItemState task = openTask(alarm.id);
            if (task == null) {
                return false;
            }
            task.setDate(day);
            // The day is always set, while a null time keeps the task's current time.
            if (time != null) {
                task.setTime(time);
            }
            return database.storeRecord(task);
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 140);
            return false;
        }
    }

    boolean updateGroups(AlarmItem alarm, long[] ids) {
        try {
            final ItemState task = openTask(alarm.id);
            if (task == null) {
                return false;
            }
            task.setCategoryIds(ids);
            // As the editor's categories button does, so the row and the editor show them.
            task.addComponent(2);
            final boolean ok = database.storeRecord(task);
            if (ok) {
                // The list is refreshed only after a successful store.
                refreshList(false);
            }
            return ok;
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 141);
            return false;
        }
    }

    /**
     * Clears the task's place in the manual order.
     */
    void resetOrder(TaskItem item) {
        try {
            final ItemState task = openTask(item.id);
            if (task != null) {
                // Clearing the star order still reloads the list, even after a failure.
                task.setStarOrder(null);
                if (!database.storeRecord(task)) {
                    showUpdateError();
                }
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 142);
            showUpdateError();
        }
        refreshList(false);
    }

    /**
     * With nonstop, puts the task last in the nonstop order, after the highest star order;
     * otherwise its star order becomes 0, out of that order.
     */
    void setOrder(TaskItem item, boolean nonstop) {
        try {
            final ItemState task = openTask(item.id);
            if (task != null) {
                // Example: with a highest star order of 7 the task gets 8 and comes last; without
                // nonstop, 0 takes it out of that order.
                task.setStarOrder(nonstop ? database.getMaxStarOrder() + 1 : 0);
                if (!database.storeRecord(task)) {
                    showUpdateError();
                }
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 143);
            showUpdateError();
        }
        refreshList(false);
    }

    boolean rename(long id, String name) {
        try {
            final ItemState task = openTask(id);
            if (task == null) {
                return false;
            }
            task.setName(name);
            return database.storeRecord(task);
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 144);
            return false;
        }
    }

    void renameTask(TaskItem item, String name) {
        // An empty name keeps the old one.
        if (name.trim().isEmpty()) {
            return;
        }
        if (rename(item.id, name)) {
            refreshList(false);
        } else {
            showUpdateError();
        }
    }

    void renameAlarm(AlarmItem alarm, String name) {
        if (rename(alarm.id, name)) {
            refreshList(false);
        } else {
            showUpdateError();
        }
    }

    void renameEntry(ListEntry entry, String name) {
        if (rename(entry.id, name)) {
            refreshList(false);
        } else {
            showUpdateError();
        }
    }

    // *** Dialogs ***

    AlertDialog createMenuDialog(ArrayList events, MenuAdapter.MenuListener menuListener) {
        // The menu adapter gets menuListener as given. The callers here pass null and set the real
        // listener after create.
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        final MenuAdapter menuAdapter = new MenuAdapter(getContext(), events);
        final View view = getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
        final ListView listView = view.findViewById(R.id.fcm_list_view);
        listView.setAdapter(menuAdapter);
        menuAdapter.setListener(menuListener);
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    void showDateMenu(TaskItem item) {
        final ArrayList events = new ArrayList();
        // The toggle is true when the task has no begin, or begins on a day other than today.
        events.add(new ToggleEvent(item.alarm.begin == null || item.alarm.getBeginDay() != timeHelper.today()));
        // The holder is shared with the menu listener, which receives it along with the item and
        // the dialog.
        final BooleanHolder holder = new BooleanHolder(Boolean.TRUE);
        final AlertDialog[] dialog = new AlertDialog[1];
        // Built with no listener, because the listener needs the dialog it is created for.
        dialog[0] = createMenuDialog(events, null);
        final MenuAdapter.MenuListener menuListener = new TaskDateMenuListener(this, item, holder, dialog[0]);
        // The dialog's views exist once it is created.
        dialog[0].create();
        ((MenuAdapter) ((ListView) dialog[0].findViewById(R.id.fcm_list_view)) .getAdapter()).setListener(menuListener);
        dialog[0].show();
    }

    void showGroupMenu(TaskItem item) {
        final ArrayList events = new ArrayList();
        // The same toggle as the date menu, followed by a range flag event starting at 0, 0.
        events.add(new ToggleEvent(item.alarm.begin == null || item.alarm.getBeginDay() != timeHelper.today()));
        events.add(new RangeFlagEvent(0, 0));
        final BooleanHolder holder = new BooleanHolder(Boolean.TRUE);
        final View view = getLayoutInflater().inflate(R.layout.fragment_common_menu, null);
        final ListView listView = view.findViewById(R.id.fcm_list_view);
        final MenuAdapter menuAdapter = new MenuAdapter(getContext(), events);
        listView.setAdapter(menuAdapter);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(view).create();
        // The listener can be set directly here, because the list view was inflated before the
        // dialog was built.
        menuAdapter.setListener(new TaskGroupMenuListener(this, item, holder, dialog));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The row's own menu: the task's actions (play or pause, efforts, day, time, complete or
     * reopen, its contact action) over its icon bar (colour, bookmark, nonstop, delete), as the
     * task's state and the efforts feature allow.
     */
    void showTaskMenu(TaskItem item) {
        final AlarmItem alarm = item.alarm;
        final boolean efforts = preferences.isAlertsOn();
        // Action bits, matched in TaskMenuListener: reopen 0x0040 or complete 0x0020 depending on
        // silent, day 0x0008 always, and time 0x0010 only with a begin. Example: an enabled task
        // that is not silent, has a begin, and has efforts on gives 0x0020 | 0x0008 | 0x0010 |
        // 0x0004 | 0x0002 = 0x003E.
        int actions = (alarm.silent ? 0x0040 : 0x0020) | 0x0008 | (alarm.begin != null ? 0x0010 : 0);
        if (efforts) {
            // With efforts on, the efforts bit is added. A task that is not silent also gets pause
            // when enabled, or play when not.
            actions |= 0x0004 | (alarm.silent ? 0 : alarm.enabled ? 0x0002 : 0x0001);
        }
        // A contact action from 1 to 6, kept in alarmMinute with hour 0 and flag 32, adds bit
        // 0x0040 << minute. Minute 3 gives 0x0200, which TaskMenuListener turns back into 3.
        if (alarm.matchesFlag(32) && alarm.alarmHour == 0 && alarm.alarmMinute >= 1 && alarm.alarmMinute <= 6) {
            actions |= 0x0040 << alarm.alarmMinute;
        }
        // Icon bits for onColorClick: 0x01 colour always; 0x04 unbookmark when score is set, else
        // 0x02 bookmark; 0x40 delete without asking when auto-save is on, else 0x20 delete with a
        // question.
        int icons = 0x01 | (alarm.score != null ? 0x04 : 0x02) | (preferences.isAutoSaveEnabled() ? 0x40 : 0x20);
        if (efforts) {
            // With efforts on, 0x10 reset order is added when weight is set, otherwise 0x08
            // nonstop.
            icons |= alarm.weight != null ? 0x10 : 0x08;
        }
        final ArrayList events = new ArrayList();
        events.add(new CodeOnlyEvent(actions));
        // An empty event separates the action row from the icon row.
        events.add(new EmptyEvent());
        events.add(new CodeEvent(icons));
        final AlertDialog dialog = createMenuDialog(events, null);
        dialog.create();
        ((MenuAdapter) ((ListView) dialog.findViewById(R.id.fcm_list_view)).getAdapter()).setListener(new TaskMenuListener(this, item, dialog));
        dialog.show();
    }

    void showTimeDialog(TaskItem item) {
        final java.util.Calendar calendar = java.util.Calendar.getInstance();
        // begin is set here, because the menu offers time only for tasks with a begin.
        calendar.setTime(item.alarm.begin);
        new android.app.TimePickerDialog(getContext(), (view, hour, minute) -> {
            // The day stays the task's begin day; only the hour and minute change, with seconds
            // set to 0.
            if (updateDate(item.alarm, app.util2.DateUtils.toTime(hour, minute, 0), item.alarm.getBeginDay())) {
                refreshList(false);
            } else {
                showUpdateError();
            }
        }, calendar.get(java.util.Calendar.HOUR_OF_DAY), calendar.get(java.util.Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(getContext())).show();
    }

    void showColorDialog(TaskItem item) {
        app.ui.theme.ColorPickerDialog.createDialog((androidx.appcompat.app.AppCompatActivity) getActivity(),
                DisplayUtils.shortenLabel(item.alarm.tag), item.alarm.rating,
                new app.ui.theme.ColorPickerDialog.ColorPickedListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onColorPicked(Integer color) {
                        try {
                            final ItemState task = openTask(item.id);
                            if (task == null) {
                                return;
                            }
                            // A cancelled picker changes nothing; whatever colour value the picker
                            // passes is stored.
                            task.setColor(color);
                            if (!database.storeRecord(task)) {
                                showUpdateError();
                            }
                        } catch (DatabaseException e) {
                            ErrorLogger.logError(e, 149);
                            showUpdateError();
                        }
                        refreshList(false);
                    }
                }).show();
    }

    void setBookmarked(TaskItem item, boolean bookmarked) {
        try {
            final ItemState task = openTask(item.id);
            if (task == null) {
                return;
            }
            // Bookmarking places the task after the highest bookmark (max plus 1); unbookmarking
            // stores null.
            task.setBookmark(bookmarked ? database.getMaxBookmark() + 1 : null);
            if (!database.storeRecord(task)) {
                showUpdateError();
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 150);
            showUpdateError();
        }
        refreshList(false);
    }

    /**
     * Asks first, unless less confirmations are chosen.
     */
    void delete(TaskItem item, boolean confirm) {
        if (confirm) {
            // Confirming the deletion calls this method again with confirm false, which performs
            // the delete.
            DialogHelper.createDialog(99, getContext(),
                    getString(R.string.alert_message_delete_x_question, DisplayUtils.shortenLabel(item.alarm.tag)),
                    R.string.action_cancel, null, 0, null, R.string.action_delete, (d, which) -> delete(item, false)).show();
            return;
        }
        try {
            // Read without openTask's options, as deleteCompleted also does.
            final ItemState task = database.getTask(item.id, false, false);
            if (task != null && !database.deleteTask(task)) {
                showUpdateError();
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 151);
            showUpdateError();
        }
        // State 0 makes the activity refresh its view; the list reloads after that.
        setFlagState(0);
        refreshList(false);
    }

    /**
     * The task's action (1 call, 2 phone, 3 SMS, 4 web, 5 e-mail, 6 quantity) goes to the
     * notifications' receiver, with the number, link or address its name or description holds.
     */
    void runAction(TaskItem item, int type) {
        // A rule's row records its result for the row's day, as the rule's notification does.
        final boolean rule = item.alarm.repeatE == 2;
        String value = null;
        // The tag is searched first, and the title only if the tag yields nothing. Type 4 looks
        // for a URL, type 5 for an address, and every other type for a phone number.
        for (String text : new String[] { item.alarm.tag, item.alarm.title }) {
            if (value == null) {
                value = type == 4 ? app.util2.StringUtils.findUrl(text) : type == 5 ? app.util2.StringUtils.findEmail(text)
                        : app.util2.StringUtils.findPhoneNumber(text);
            }
        }
        // The receiver gets the action code under "a" (one character picked by type from a fixed
        // string), the task id under "b", and the found value, possibly null, under "g". For a
        // rule's row, "c" holds the location id and "d" the day of the deadline; otherwise both
        // are 0.
        getContext().sendBroadcast(new Intent(getContext(), soltalio.organizer.manager.notification.NotificationActionReceiver.class)
                .putExtra("a", String.valueOf("-defghi".charAt(type))).putExtra("b", item.id).putExtra("g", value)
                .putExtra("c", rule ? item.alarm.location.id : 0L).putExtra("d", rule ? timeHelper.dateOf(item.alarm.deadline) : 0));
    }

    void showRenameDialog(TaskItem item) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_describe, null);
        ((android.widget.EditText) view.findViewById(R.id.dd_edit_text)).setText(item.alarm.tag);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, null)
                .create();
        // The buttons get no handler here; the show listener receives the dialog, a fresh
        // one-element flag and the item.
        dialog.setOnShowListener(new RenameTaskDialogListener(this, dialog, false, new boolean[1], item));
        dialog.show();
    }

    void showRenameAlarmDialog(AlarmItem alarm) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_query, null);
        ((android.widget.EditText) view.findViewById(R.id.dq_edit_text)).setText(alarm.tag);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, null)
                .create();
        dialog.setOnShowListener(new RenameAlarmDialogListener(this, dialog, alarm));
        dialog.show();
    }

    void showNewEntryDialog(TaskItem item) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_describe, null);
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(view)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_ok, null)
                .create();
        // Set up like the rename dialog, but with an empty text field and NewItemDialogListener.
        dialog.setOnShowListener(new NewItemDialogListener(this, dialog, false, new boolean[1], item));
        dialog.show();
    }

    // *** Row callbacks ***

    TaskItem taskOf(TasksAdapter.ItemHolder holder) {
        // Every row callback reaches its TaskItem through the holder's entry.
        return holder.entry;
    }

    void toggleCompleted(TaskItem item) {
        try {
            final ItemState task = openTask(item.id);
            if (task == null) {
                showUpdateError();
                return;
            }
            // A silent row with a location, whose stored task is not completed, is a rule
            // occurrence done for its day. Toggling it removes that day's result instead of
            // changing the task.
            if (item.alarm.silent && !task.isCompleted() && item.alarm.location != null) {
                // A rule's row done for its day reopens that occurrence: its result is taken back.
                final int day = app.util2.DateUtils.toDateCode(item.alarm.deadline);
                // Every result of the task is loaded, and each one with the rule's id and this
                // deadline's day code is deleted, duplicates included.
                for (Object result : database.loadIterations(item.id, null, null)) {
                    if (((app.data.model.Iteration) result).iterationId == item.alarm.location.id
                            && ((app.data.model.Iteration) result).dateCode == day) {
                        database.deleteIteration((app.data.model.Iteration) result);
                    }
                }
            } else {
                // Any other row simply flips the task's completion.
                task.setCompleted(!task.isCompleted());
                if (!database.storeRecord(task)) {
                    showUpdateError();
                }
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 145);
            showUpdateError();
        }
        // Reloads and reports state 0 even after an error, so the row shows what is actually
        // stored.
        refreshList(false);
        setFlagState(0);
    }

    void increment(TaskItem item) {
        try {
            final ItemState task = openTask(item.id);
            if (task == null) {
                showUpdateError();
                return;
            }
            final Integer done = task.getCounterDone();
            // A missing counter counts as 0, so the first increment gives 1; progress is then
            // recomputed from the counter before storing.
            task.setCounterDone(done != null ? done + 1 : 1);
            task.updateProgressFromCounter();
            if (!database.storeRecord(task)) {
                showUpdateError();
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 146);
            showUpdateError();
        }
        refreshList(false);
    }

    /**
     * Play starts the task as the widget's star does (the efforts feature, the efforts limit, the
     * other nonstop tasks stopped); the store opens its effort, and ends it on pause and on the
     * stop of another task.
     */
    void setRunning(TaskItem item, boolean running) {
        try {
            // Play first asks DisplayUtils.updateItemStatus. When it returns false, nothing is
            // stored and the activity is asked to check the rewards limit.
            if (running && !DisplayUtils.updateItemStatus(getContext(), item.id, true)) {
                if (listener != null) {
                    listener.checkRewardsLimit();
                }
                return;
            }
            final ItemState task = openTask(item.id);
            if (task == null) {
                showUpdateError();
                return;
            }
            task.setRunning(running);
            // Stored only when setRunning changed something, so pausing a task that is not running
            // writes nothing.
            if (task.isModified() && !database.storeRecord(task)) {
                showUpdateError();
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 147);
            showUpdateError();
        }
        refreshList(false);
    }

    @Override
    public void onExpand(TasksAdapter.TaskHolder taskHolder) {
        // The id is kept in expandedIds, so the expansion survives refreshes and recreation.
        expandedIds.add(taskOf(taskHolder).id);
        refreshList(false);
    }

    @Override
    public void onCollapse(TasksAdapter.TaskHolder taskHolder) {
        expandedIds.remove(taskOf(taskHolder).id);
        refreshList(false);
    }

    @Override
    public void onTaskToggle(TasksAdapter.TaskHolder taskHolder) {
        toggleCompleted(taskOf(taskHolder));
    }

    @Override
    public void onActionLongClick(TasksAdapter.TaskHolder taskHolder) {
        showTaskMenu(taskOf(taskHolder));
    }

    @Override
    public void onActionClick(TasksAdapter.TaskHolder taskHolder) {
        // alarmMinute holds the contact action type, the same value showTaskMenu reads.
        runAction(taskOf(taskHolder), taskOf(taskHolder).alarm.alarmMinute);
    }

    @Override
    public void onPriorityModeClick(TasksAdapter.TaskHolder taskHolder) {
        showGroupMenu(taskOf(taskHolder));
    }

    @Override
    public void onDateModeClick(TasksAdapter.TaskHolder taskHolder) {
        showDateMenu(taskOf(taskHolder));
    }

    @Override
    public void onIncrementClick(TasksAdapter.TaskHolder taskHolder) {
        increment(taskOf(taskHolder));
    }

    @Override
    public void onPlayClick(TasksAdapter.TaskHolder taskHolder) {
        setRunning(taskOf(taskHolder), true);
    }

    @Override
    public void onPauseClick(TasksAdapter.TaskHolder taskHolder) {
        setRunning(taskOf(taskHolder), false);
    }

    @Override
    public void onIterationClick(TasksAdapter.TaskHolder taskHolder) {
        startActivity(soltalio.organizer.activity.iteration.results.IterationResultsActivity.createIntent(getContext(), taskOf(taskHolder).id));
    }

    @Override
    public void onIterationIncrementClick(TasksAdapter.TaskHolder taskHolder) {
        showNewEntryDialog(taskOf(taskHolder));
    }

    @Override
    public void onOptionsClick(TasksAdapter.TaskHolder taskHolder) {
        showRenameDialog(taskOf(taskHolder));
    }

    @Override
    public void onDragStart(TasksAdapter.BaseHolder baseHolder) {
        // In the drag list (type 3) a drag starts at once; elsewhere the activity is asked to
        // switch to that list.
        if (listType == 3) {
            touchHelper.startDrag(baseHolder);
        } else if (listener != null) {
            listener.onDragModeRequested();
        }
    }

    /**
     * Stores the order the rows now show for the subtasks of the parent (0 for the top level).
     */
    void saveOrder(long parentId) {
        int order = 0;
        try {
            // Rows are walked in their shown order, and only the parent's direct subtasks are
            // counted.
            for (Object row : adapter.getItems()) {
                if (row instanceof TaskItem && ((TaskItem) row).alarm.parentId == parentId) {
                    final ItemState task = openTask(((TaskItem) row).id);
                    // The nonstop view lists by star order (from 1), the others by order.
                    if (task != null && (displayMode == 5 ? !Integer.valueOf(order + 1).equals(task.getStarOrder()) : task.getOrder() != order)) {
                        // Example in the nonstop view: rows A, B, C with star orders 2, 1, 3 store
                        // A as 1 and B as 2, and leave C, already 3, unwritten.
                        if (displayMode == 5) {
                            task.setStarOrder(order + 1);
                        } else {
                            // Other views number from 0 and write only the tasks whose order
                            // differs.
                            task.setOrder(order);
                        }
                        if (!database.storeRecord(task)) {
                            showUpdateError();
                        }
                    }
                    order++;
                }
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 148);
            showUpdateError();
        }
        // Reloads so the rows follow the stored order.
        refreshList(false);
    }

    @Override
    public void onIconClick(TasksAdapter.TaskHolder taskHolder) {
        final TaskItem item = taskOf(taskHolder);
        // Toggling a task's selection can start or end action mode, which lasts only while some
        // task is selected.
        item.selected = !item.selected;
        adapter.notifyItemChanged(taskHolder.getAdapterPosition());
    }

    @Override
    public void onIconLongClick(TasksAdapter.TaskHolder taskHolder) {
        if (listener != null) {
            listener.onFocusTask(taskOf(taskHolder));
        }
    }

    @Override
    public void onItemClick(TasksAdapter.TaskHolder taskHolder) {
        // While any task is selected, a tap toggles selection instead of opening the task.
        if (isActionModeActive()) {
            onIconClick(taskHolder);
        } else if (listener != null) {
            listener.onTaskClick(taskOf(taskHolder));
        }
    }

    @Override
    public void onItemLongClick(TasksAdapter.TaskHolder taskHolder) {
        onIconClick(taskHolder);
    }

    @Override
    public void onMediaClick(TasksAdapter.ItemHolder itemHolder) {
        // The images picked in the gallery are attached to this task alone.
        clearSelection();
        // With only this task selected, attachImages picks it when the gallery returns with
        // request 33.
        taskOf(itemHolder).selected = true;
        if (listener != null) {
            listener.onAddImagesRequested();
        }
    }

    @Override
    public void onDateClick(TasksAdapter.DateHolder dateHolder) {
        if (listener != null) {
            // A day row's entry id is its day value, because refreshList builds it from dateOf.
            listener.onMonthDayOpened(dateHolder.dateEntry.id);
        }
    }

    @Override
    public void onSectionClick(TasksAdapter.SectionHolder sectionHolder) {
        if (listener != null) {
            listener.onLeaveSpecialMode();
        }
    }

    @Override
    public void onCategoryClick(TasksAdapter.CategoryHolder categoryHolder) {
        if (listener != null) {
            listener.onReturnToList();
        }
    }

    @Override
    public void onNoteClick(TasksAdapter.NoteHolder noteHolder) {
        if (listener != null) {
            listener.onTaskClick(taskOf(noteHolder));
        }
    }

    @Override
    public void onNoteLongClick(TasksAdapter.NoteHolder noteHolder) {
        // A note's long press renames it through the alarm dialog rather than the task dialog.
        showRenameAlarmDialog(taskOf(noteHolder).alarm);
    }
}
