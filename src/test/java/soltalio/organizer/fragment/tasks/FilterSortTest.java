package soltalio.organizer.fragment.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.store.Database;
import app.timeline.model.TaskItem;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;

/**
 * The main screen's filter and sort options of a section: stored with the section and applied to
 * its task list.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterSortTest {

    private static final List<String> NAMES = Arrays.asList("banana", "Apple", "cherry");

    private Application app;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        Database db = Organizer.getDatabase(app);
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        for (String name : NAMES) {
            ItemState task = db.createTask();
            task.setSectionId(sectionId);
            task.setName(name);
            task.setCompleted(name.equals("cherry"));
            assertTrue(db.storeRecord(task));
        }
        assertTrue(Organizer.getSettings(app).setSoundOn(true));
    }

    @Test
    public void sortAToZAndHideCompletedApplyToTheSectionsList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        ShadowLooper.idleMainLooper();
        View row = find(main.findViewById(R.id.at_sections_drawer_fragment), "Home");
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView drawer = (ListView) row.getParent();
        drawer.performItemClick(row, drawer.getPositionForView(row), 0L);
        ShadowLooper.idleMainLooper();
        assertEquals(NAMES, shownTasks(main));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_filter));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        check(dialog, R.string.action_sort_by_a_z);
        check(dialog, R.string.action_hide_completed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Apple", "banana"), shownTasks(main));
    }

    private void check(AlertDialog dialog, int label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(label).contentEquals((CharSequence) list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no option " + app.getString(label));
    }

    /** The names of the tasks the list holds, in its order. */
    private static List<String> shownTasks(MainActivity main) {
        TasksFragment tasks = (TasksFragment) main.getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment);
        List<String> shown = new ArrayList<>();
        for (Object item : tasks.adapter.getItems()) {
            if (item instanceof TaskItem) {
                shown.add(((TaskItem) item).alarm.tag);
            }
        }
        return shown;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
