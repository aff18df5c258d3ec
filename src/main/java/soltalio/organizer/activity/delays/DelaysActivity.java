/*
 * Keeps the reminder offsets in one list of minutes that every edit changes in place. Each change,
 * including the first fill in onCreate, goes through onDelaysChanged, which sorts the list,
 * rebuilds the rows in the same order and sets the result, so row positions always index the list.
 * The list survives recreation as the same comma-joined text that goes into the result.
 */
package soltalio.organizer.activity.delays;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

import app.base.BaseActivity;
import app.ui.theme.NotifyIntervalDialog;
import app.util.DisplayUtils;
import app.util2.StringUtils;
import soltalio.organizer.R;

/**
 * Edits the reminder offsets of a task or iteration: a comma-separated list of minutes, negative
 * before the time and positive after it, 0 at the time itself. A tap edits an offset with
 * NotifyIntervalDialog, a long press removes it, the button adds one. The list is returned in
 * "a" with RESULT_OK on every change, so Back keeps it: "0" alone means the default reminder at
 * the time; with every offset removed "a" is left out, which turns the reminder off.
 */
public class DelaysActivity extends BaseActivity {

    /**
     * Offsets in minutes, sorted ascending after every change; the apply path never adds a value
     * already present.
     */
    final ArrayList<Integer> delays = new ArrayList<>();
    ArrayAdapter<String> adapter;

    public static Intent createIntent(Context context, String delays) {
        Intent intent = new Intent(context, DelaysActivity.class);
        intent.putExtra("a", delays);
        return intent;
    }

    @Override
    protected int getScreenName() {
        return 27;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delays);
        setTitle(R.string.title_delays);
        // Saved state takes precedence over the intent, so edits made before a recreation are
        // kept.
        String source = savedInstanceState != null ? savedInstanceState.getString("a")
                : getIntent().getStringExtra("a");
        int[] values = StringUtils.parseIntArray(source);
        // When the text parses to no values, a fresh start gets the default offset 0, but a
        // restored empty list stays empty, since joinDelays saved nothing for it.
        if (values != null) {
            for (int value : values) {
                delays.add(value);
            }
        } else if (savedInstanceState == null) {
            // No delays stored means the default reminder at the time.
            delays.add(0);
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = (ListView) findViewById(R.id.adl_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editDelay(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes delays directly because the rows are rebuilt from the
                // sorted list in the same order.
                delays.remove(position);
                onDelaysChanged();
                return true;
            }
        });
        findViewById(R.id.adl_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDelay(-1);
            }
        });
        // Sets RESULT_OK with the initial list at once, so leaving without any change still
        // returns it, for example "0" when no offsets were given.
        onDelaysChanged();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("a", joinDelays());
    }

    /**
     * Opens the interval dialog for the offset at position, or for a new one when position is -1.
     */
    void editDelay(final int position) {
        // A new offset starts the dialog at 0 minutes.
        final NotifyIntervalDialog dialog = new NotifyIntervalDialog(this, position >= 0 ? delays.get(position) : 0);
        dialog.setTitle(R.string.title_delays);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_cancel), (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.action_apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int minutes = dialog.getIntervalMinutes();
                // Editing removes the old value before adding the new one, and a value already
                // present is not added again: with [-10, 5], changing -10 to 5 leaves [5].
                if (position >= 0) {
                    delays.remove(position);
                }
                if (!delays.contains(minutes)) {
                    delays.add(minutes);
                }
                onDelaysChanged();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    String joinDelays() {
        // An empty list yields null, which leaves "a" out of both the result and the saved state;
        // [-15, 0, 30] yields "-15,0,30".
        if (delays.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int value : delays) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    String formatDelay(int minutes) {
        if (minutes == 0) {
            return getString(R.string.text_delay_at_time);
        }
        // The sign picks the before or after text, so only the magnitude is formatted: -90 gives
        // the duration of 90 minutes inside the before text.
        String duration = DisplayUtils.formatDuration(Math.abs(minutes), this);
        return getString(minutes < 0 ? R.string.text_delay_before : R.string.text_delay_after, duration);
    }

    void onDelaysChanged() {
        Collections.sort(delays);
        adapter.clear();
        for (int value : delays) {
            adapter.add(formatDelay(value));
        }
        adapter.notifyDataSetChanged();
        Intent result = new Intent();
        String joined = joinDelays();
        if (joined != null) {
            result.putExtra("a", joined);
        }
        // Every change is reported as RESULT_OK; with no offsets the intent carries no "a".
        setResult(RESULT_OK, result);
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
