/*
 * Shows the efforts of one view of tasks and opens each one for editing. onCreate reads the view
 * from the extras and wires the list and add button; onStart runs loadEfforts each time the screen
 * becomes visible, so changes made in EffortActivity appear on return. loadEfforts builds a WHERE
 * clause and its arguments with buildFilter, queries effort ids joined to their task names, loads
 * each effort, and keeps efforts and the adapter rows in the same order so a tapped position finds
 * its effort.
 */
package soltalio.organizer.activity.efforts;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;

import app.base.BaseActivity;
import app.data.model.DatedRecord;
import app.log.ErrorLogger;
import app.store2.OrganizerService;
import app.store2.StorageException;
import app.store2.TaskLists;
import app.util.DisplayUtils;
import app.util2.StringFormat;
import soltalio.organizer.R;
import soltalio.organizer.activity.effort.EffortActivity;
import soltalio.organizer.application.Organizer;

/**
 * Lists efforts, newest start first, and opens EffortActivity on the one tapped. Extras: "a" is
 * the view type, "b" the section of the view (0 for all sections), "c" the category of a category
 * view (type 1) and "d" the task of a single-task view (type 8). Only a single-task view offers a
 * new effort, because a new effort needs its task. Rows of other views name the task too.
 */
public class EffortsActivity extends BaseActivity {

    static final String EXTRA_VIEW_TYPE = "a";
    static final String EXTRA_SECTION_ID = "b";
    static final String EXTRA_CATEGORY_ID = "c";
    static final String EXTRA_TASK_ID = "d";

    /** The view type of a single task, as TaskActivity and MainActivity pass it. */
    static final int TYPE_TASK = 8;

    /** The view type of a category, which comes with the category id in "c". */
    static final int TYPE_CATEGORY = 1;

    int viewType;
    long sectionId;
    long categoryId;
    long taskId;

    final ArrayList<DatedRecord> efforts = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected int getScreenName() {
        return 7;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_efforts);
        setTitle(R.string.title_efforts);
        // Missing extras leave the view type -1 and the ids 0, which buildFilter treats as all
        // tasks in all sections.
        viewType = getIntent().getIntExtra(EXTRA_VIEW_TYPE, -1);
        sectionId = getIntent().getLongExtra(EXTRA_SECTION_ID, 0L);
        categoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0L);
        taskId = getIntent().getLongExtra(EXTRA_TASK_ID, 0L);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.aefs_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEffort(efforts.get(position));
            }
        });
        FloatingActionButton addButton = (FloatingActionButton) findViewById(R.id.aefs_add_button);
        // The button is shown only in a task view, since a new effort is started with taskId and
        // effort id 0.
        addButton.setVisibility(isTaskView() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithTransition(EffortActivity.createIntent(EffortsActivity.this, taskId, 0L));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadEfforts();
    }

    boolean isTaskView() {
        // A task view needs both the type and a nonzero task id; only then are task names left out
        // of the rows and shown as the subtitle instead.
        return viewType == TYPE_TASK && taskId != 0;
    }

    void openEffort(DatedRecord effort) {
        startActivityWithTransition(EffortActivity.createIntent(this, effort.getTaskId(), effort.getId()));
    }

    /**
     * The SQL filter on the tasks (t) of the view with its arguments, given by where[0] and the
     * returned list: the task of a task view, the tasks linked to the category of a category view,
     * otherwise the tasks of the view in the section (all sections when it is 0).
     */
    ArrayList<String> buildFilter(StringBuilder where) {
        // The returned values are bound to the ? placeholders in the order appended, so the clause
        // text and the list must grow together.
        ArrayList<String> values = new ArrayList<>();
        if (viewType == TYPE_TASK) {
            where.append("t.i=?");
            values.add(String.valueOf(taskId));
        } else if (viewType == TYPE_CATEGORY && categoryId != 0) {
            where.append("t.i IN (SELECT ct.t FROM ct WHERE ct.c=? AND ct.d=0)");
            values.add(String.valueOf(categoryId));
        } else {
            // View types 2 to 7 are the drawer's views 1 to 6 (priorities to completed).
            where.append(viewType >= 2 && viewType <= 7 ? TaskLists.VIEW_CONDITIONS[viewType - 1] : "1=1");
            // The section filter applies only here; task and category views ignore the section
            // extra.
            if (sectionId != 0) {
                where.append(" AND t.j=?");
                values.add(String.valueOf(sectionId));
            }
        }
        return values;
    }

    void loadEfforts() {
        efforts.clear();
        adapter.clear();
        String taskName = null;
        try {
            OrganizerService store = Organizer.getDataStore(getApplicationContext());
            StringBuilder where = new StringBuilder();
            ArrayList<String> values = buildFilter(where);
            // Only the filter text is concatenated; its values go in as query arguments. Equal
            // start times are ordered by newest id so the order stays stable between loads.
            Cursor cursor = store.getDatabase().rawQuery("SELECT e.i, t.n FROM e JOIN t ON t.i=e.t WHERE " + where
                    + " ORDER BY e.s DESC, e.i DESC", values.toArray(new String[0]));
            try {
                while (cursor.moveToNext()) {
                    // Each row is loaded as a full record by id, and ids that no longer resolve
                    // are skipped, so positions in efforts and the adapter still match.
                    DatedRecord effort = store.findEffort(cursor.getLong(0));
                    if (effort == null) {
                        continue;
                    }
                    // Holds the name from the last row kept; in a task view every row has the same
                    // task, so it becomes the subtitle, and it stays null when no row was kept.
                    taskName = cursor.getString(1);
                    efforts.add(effort);
                    adapter.add(describe(effort, isTaskView() ? null : taskName));
                }
            } finally {
                cursor.close();
            }
        } catch (StorageException e) {
            // A storage error is only logged; rows added before it stay listed, and the subtitle
            // and empty text are still updated below.
            ErrorLogger.logError(e, 904);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(isTaskView() ? taskName : null);
        }
        adapter.notifyDataSetChanged();
        findViewById(R.id.aefs_empty_text_view).setVisibility(efforts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One row: the task name when given, the start and finish (or "running"), the duration and the
     * description. The duration is the stored one, or finish minus start, or for a running effort
     * the time since its start.
     */
    String describe(DatedRecord effort, String taskName) {
        Date start = effort.getStartTime();
        Date finish = effort.getFinishTime();
        long seconds;
        // A stored duration wins; otherwise the span is computed: start 10:00 and finish 11:30
        // give 5400 seconds, a running effort counts up to now, and a missing start gives 0.
        if (effort.getDuration() != null) {
            seconds = effort.getDuration();
        } else {
            long end = finish != null ? finish.getTime() : System.currentTimeMillis();
            // Math.max keeps the span from going negative when the end lies before the start.
            seconds = start != null ? Math.max(0L, (end - start.getTime()) / 1000L) : 0L;
        }
        StringBuilder text = new StringBuilder();
        if (taskName != null) {
            text.append(taskName).append('\n');
        }
        text.append(start != null ? DisplayUtils.formatDateTime(dateFormats, start) : "-");
        text.append(" - ");
        text.append(finish != null ? DisplayUtils.formatDateTime(dateFormats, finish) : getString(R.string.text_effort_running));
        // Seconds are truncated to whole minutes, so 119 seconds shows as 1 minute.
        text.append(StringFormat.format("  %s", DisplayUtils.formatDuration((int) (seconds / 60L), this)));
        if (effort.getDescription() != null && effort.getDescription().length() > 0) {
            text.append('\n').append(effort.getDescription());
        }
        return text.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithTransition(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
