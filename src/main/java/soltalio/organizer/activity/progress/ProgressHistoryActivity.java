package soltalio.organizer.activity.progress;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Date;

import app.base.BaseActivity;
import app.data.model.ItemState;
import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.util.DisplayUtils;
import app.util2.Pair;
import app.util2.StringFormat;
import soltalio.organizer.R;

/**
 * Lists a task's progress history, newest first: the date of each recorded change and the
 * progress it set, in percent (a record without a value shows only its date).
 */
public class ProgressHistoryActivity extends BaseActivity {

    long taskId;
    ArrayAdapter<String> adapter;

    public static Intent createIntent(Context context, long taskId) {
        Intent intent = new Intent(context, ProgressHistoryActivity.class);
        intent.putExtra("a", taskId);
        return intent;
    }

    @Override
    protected int getScreenName() {
        return 30;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_history);
        setTitle(R.string.title_progress_history);
        taskId = getIntent().getLongExtra("a", 0L);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) findViewById(R.id.aphl_list_view)).setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadHistory();
    }

    void loadHistory() {
        adapter.clear();
        try {
            ItemState task = database.getTask(taskId, false, false);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setSubtitle(task != null ? task.getName() : null);
            }
            ArrayList records = database.loadProgressHistory(taskId);
            for (Object record : records) {
                Pair<Date, Integer> entry = (Pair<Date, Integer>) record;
                String date = DisplayUtils.formatDateTime(dateFormats, entry.first);
                adapter.add(entry.second != null
                        ? StringFormat.format("%s  %.0f%%", date, DisplayUtils.microsToPercent(entry.second)) : date);
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 903);
        }
        adapter.notifyDataSetChanged();
        findViewById(R.id.aphl_empty_text_view).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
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
