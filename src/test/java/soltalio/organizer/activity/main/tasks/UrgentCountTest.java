package soltalio.organizer.activity.main.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.store.Database;
import app.util2.DateUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;

/** The tasks drawer's urgent item counts the open dated tasks, the list it opens. */
@RunWith(RobolectricTestRunner.class)
public class UrgentCountTest {

    @Test
    public void urgentLabelCountsTheOpenDatedTasks() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        Database db = Organizer.getDatabase(app);
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        for (String name : new String[] {"Call", "Pay", "Read"}) {
            ItemState task = db.createTask();
            task.setSectionId(sectionId);
            task.setName(name);
            if (!name.equals("Read")) task.setDate(DateUtils.toDate(2030, 1, 10));
            assertTrue(db.storeRecord(task));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        ShadowLooper.idleMainLooper();
        TasksDrawerFragment drawer = (TasksDrawerFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.at_tasks_drawer_fragment);
        assertEquals("2", drawer.urgentItem.label);
    }
}
