/*
 * Drives the task widget end to end under Robolectric. freshStart seeds two sections with one task
 * each, placeWidgetOnSection runs the setup screen to bind a new widget to Home, factory builds
 * the list's RemoteViewsFactory from the app's service, and row and click imitate the host drawing
 * and tapping list rows. Each test then reads the database, the settings and the view the shadow
 * AppWidgetManager last applied. Tests that expect a redraw switch on
 * setAlwaysRecreateViewsDuringUpdate, because click detects an update only by the view object
 * being replaced.
 */
package soltalio.organizer.widget.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.data.model.ItemState;
import app.store.Database;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;

/**
 * Run checks: the home-screen task widget under Robolectric's AppWidgetManager, placed
 * and configured as the launcher does it, its list served by the app's RemoteViewsService.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskWidgetTest {

    private Application app;
    private Database db;
    private ShadowAppWidgetManager widgets;
    private long sectionId;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        widgets = Shadows.shadowOf(Organizer.getAppWidgetManager(app));
        // Only Home is bound to the widget; Work's task is there to prove the list filters by
        // section, as the count of 1 in configuredForASectionTheListShowsItsTasks shows.
        sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        long work = db.insertSection(0, "Work", null, null, 2).getId();
        newTask(sectionId, "Buy milk");
        newTask(work, "Write report");
    }

    /**
     * Fails the test if the store is refused; the id is read only after storeRecord.
     */
    private long newTask(long section, String name) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(section);
        task.setName(name);
        assertTrue(db.storeRecord(task));
        return task.getId();
    }

    /** Places a widget and configures it as the launcher does: ACTION_APPWIDGET_CONFIGURE. */
    private ActivityController<TaskWidgetActivity> configure(int id) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, TaskWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // setup screen is drawn before the caller clicks in it.
        return Robolectric.buildActivity(TaskWidgetActivity.class, configure).setup();
    }

    /**
     * Goes through the setup screen as a user would and returns the widget id; the fixed positions
     * and the fragment tag "a" tie it to the current order of that screen and of its section
     * picker.
     */
    private int placeWidgetOnSection() {
        int id = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget_tasks);
        ActivityController<TaskWidgetActivity> controller = configure(id);
        TaskWidgetActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.atw_list_view);
        list.performItemClick(null, 5, 5);
        // DialogFragment.show commits its transaction asynchronously, so the main looper must run
        // before findFragmentByTag can see the picker.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("a");
        ListView sections = dialog.getDialog().findViewById(R.id.fcc_list_view);
        // The dialog's list is never laid out, so a row view is built from its adapter to pass
        // with position 0, the section the later assertions expect to be Home.
        sections.performItemClick(sections.getAdapter().getView(0, null, sections), 0, 0);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // A launcher keeps a widget whose configure activity ran only when that activity ends with
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        return id;
    }

    private TaskWidgetViewFactory factory(int id) {
        Intent intent = new Intent(app, TaskWidgetRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        TaskWidgetRemoteViewsService service = Robolectric.buildService(TaskWidgetRemoteViewsService.class, intent).create().get();
        // A fresh service and factory per call; onCreate is invoked by hand because on a device
        // the host calls it.
        TaskWidgetViewFactory factory = (TaskWidgetViewFactory) service.onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    /** A row as the host draws it: marked as a collection item (FLAG_WIDGET_IS_COLLECTION_CHILD) before it is applied. */
    private View row(TaskWidgetViewFactory factory, int position) {
        RemoteViews views = factory.getViewAt(position);
        // addFlags is not public API, hence reflection; without the flag, RemoteViews ignores a
        // row's fill-in click intents, so tapping the row would do nothing.
        ReflectionHelpers.callInstanceMethod(views, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
        return views.apply(app, null);
    }

    @Test
    public void configuredForASectionTheListShowsItsTasks() throws Exception {
        int id = placeWidgetOnSection();
        View widget = widgets.getViewFor(id);
        assertEquals("Home", ((TextView) widget.findViewById(R.id.wt_title_button)).getText().toString());
        TaskWidgetViewFactory factory = factory(id);
        assertEquals(1, factory.getCount());
        assertEquals("Buy milk", ((TextView) row(factory, 0).findViewById(R.id.wtr_name_text_view)).getText().toString());
    }

    /**
     * A list click as the host delivers it: the factory's rows in the widget's list, a row's view
     * clicked, its fill-in intent merged into the list's template and sent.
     */
    private boolean click(int id, TaskWidgetViewFactory factory, int position, int viewId) {
        View widget = widgets.getViewFor(id);
        ListView list = widget.findViewById(R.id.wt_list_view);
        // The widget view from the shadow has an empty list, so this adapter stands in for the
        // host's collection adapter, building each row through row so it carries the collection
        // flag.
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return factory.getCount(); }
            @Override public Object getItem(int p) { return null; }
            @Override public long getItemId(int p) { return factory.getItemId(p); }
            @Override public View getView(int p, View old, ViewGroup parent) { return row(factory, p); }
        });
        // A ListView creates its children only when laid out; without measure and layout,
        // getChildAt would return null.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 600, 900);
        // getChildAt counts visible children, so position must be among the rows that fit in the
        // 900 pixels from the top.
        list.getChildAt(position).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        // Reloads the factory as the host does after a data change, so getCount and later rows
        // reflect the click.
        factory.onDataSetChanged();
        // True only when the app pushed a new update for this widget, which with
        // setAlwaysRecreateViewsDuringUpdate on replaces the view object; without that setting an
        // update reuses the view and this gives false.
        return widget != widgets.getViewFor(id);
    }

    @Test
    public void listActionsChangeTheDatabaseAndRedraw() throws Exception {
        Organizer.getSettings(app).setAlertsOn(true);
        // A second Home task, so the list holds two rows, and once the first is completed Pay rent
        // is row 0 for the delete.
        long rent = newTask(sectionId, "Pay rent");
        int id = placeWidgetOnSection();
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        TaskWidgetViewFactory factory = factory(id);
        assertEquals(2, factory.getCount());
        long milk = factory.getItemId(0);
        ItemState task = db.getTask(milk, false, false);
        // The first row's task is dated today so that postponing has a known start: today becomes
        // tomorrow, as checked after the postpone click.
        task.setDate(Organizer.getClock(app).today());
        assertTrue(db.storeRecord(task));

        // The first tap on the text expands the row's action buttons, which the next line sees in
        // a newly built row; its return value is not needed.
        click(id, factory, 0, R.id.wtr_text_container);
        assertEquals(View.VISIBLE, row(factory, 0).findViewById(R.id.wtr_actions_container).getVisibility());
        // Each action must trigger a widget update, shown by click returning true, and its effect
        // is then read from the database.
        assertTrue(click(id, factory, 0, R.id.wtr_star_button));
        assertTrue(db.getTask(milk, false, false).isRunning());
        // Its timer runs from an effort opened now, which completing it ends.
        assertNull(Organizer.getDataStore(app).listEfforts(milk).get(0).getFinishTime());
        assertTrue(click(id, factory, 0, R.id.wtr_postpone_button));
        assertEquals(Organizer.getClock(app).tomorrow(), (int) db.getTask(milk, false, false).getDate());
        assertTrue(click(id, factory, 0, R.id.wtr_check_image));
        assertTrue(db.getTask(milk, false, false).isCompleted());
        assertNotNull(Organizer.getDataStore(app).listEfforts(milk).get(0).getFinishTime());
        assertEquals(1, factory.getCount());
        // The completed task has left the list, so the actions are expanded again for the row now
        // at position 0 before delete is clicked.
        click(id, factory, 0, R.id.wtr_text_container);
        assertTrue(click(id, factory, 0, R.id.wtr_delete_button));
        assertNull(db.getTask(rent, false, false));
        assertEquals(0, factory.getCount());
    }

    @Test
    public void titleAndAddOpenTheAppAndADisabledFeatureIsEnabledFromTheWidget() throws Exception {
        Organizer.getSettings(app).setLicenseAccepted(true);
        int id = placeWidgetOnSection();
        widgets.getViewFor(id).findViewById(R.id.wt_title_button).performClick();
        // The intent the title started is fed into MainActivity, which must then hold Home as its
        // section and view mode 0.
        Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(sectionId, Organizer.getMainSettings(app).getSectionId());
        assertEquals(0, Organizer.getMainSettings(app).getViewMode());
        widgets.getViewFor(id).findViewById(R.id.wt_add_button).performClick();
        Intent add = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        // The add button opens MainActivity; typing and sending there adds the task to Home, as
        // the factory's count of 2 shows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, add).setup().get();
        ((android.widget.EditText) main.findViewById(R.id.ft_add_task_edit_text)).setText("Call mom");
        main.findViewById(R.id.ft_add_task_send_button).performClick();
        TaskWidgetViewFactory factory = factory(id);
        assertEquals(2, factory.getCount());

        // With the feature turned off and widgets updated, the widget swaps its list for the
        // feature prompt; ticking its checkbox must turn the setting back on and redraw with the
        // list.
        Organizer.getSettings(app).setWidgetEnabled(false);
        Organizer.getWidgetSettings(app).updateWidgets();
        View widget = widgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.wt_feature_container).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.wt_list_view).getVisibility());
        widget.findViewById(R.id.wt_feature_checkbox).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Organizer.getSettings(app).isWidgetEnabled());
        widget = widgets.getViewFor(id);
        assertEquals(View.GONE, widget.findViewById(R.id.wt_feature_container).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.wt_list_view).getVisibility());
    }

    /** The nonstop list needs the efforts feature (the widget's own rule): the setup screen offers it then. */
    @Test
    public void nonstopIsOfferedWhenEffortsAreOn() throws Exception {
        Organizer.getSettings(app).setWifiOnly(false);
        Organizer.getSettings(app).setAlertsOn(true);
        int id = widgets.createWidget(TaskWidgetProvider.class, R.layout.widget_tasks);
        ActivityController<TaskWidgetActivity> controller = configure(id);
        ListView list = controller.get().findViewById(R.id.atw_list_view);
        // Position 4 must be enabled with the settings made above; the stored selection type 3 is
        // read only after pause.
        assertTrue(list.getAdapter().isEnabled(4));
        list.performItemClick(null, 4, 4);
        controller.pause();
        assertEquals(3, Organizer.getWidgetSettings(app).getSelectionType(id));
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.wt_feature_container).getVisibility());
    }

    /** A rule's occurrence checked in the widget is recorded for its day once: the row leaves the list, as the day's count. */
    @Test
    public void checkedOccurrenceIsRecordedOnceAndLeavesTheList() throws Exception {
        assertTrue(Organizer.getSettings(app).setWifiOnly(true)); // repeats
        int today = Organizer.getClock(app).today();
        ItemState gym = db.getTask(newTask(sectionId, "Gym"), true, false);
        gym.addIteration(db.createIteration(gym.getId(), today, null)); // daily
        gym.addComponent(64);
        assertTrue(db.storeRecord(gym));
        long ruleId = ((app.data.model.ItemView) db.getTask(gym.getId(), true, false).getIterations().get(0)).getId();
        int id = placeWidgetOnSection();
        TaskWidgetViewFactory factory = factory(id);
        assertEquals(2, factory.getCount());
        // Row order is not fixed, so the Gym row is found by id; the other row is Buy milk.
        click(id, factory, factory.getItemId(0) == gym.getId() ? 0 : 1, R.id.wtr_check_image);
        // clearFlag must succeed for the rule and today, showing the check was recorded against
        // that day.
        assertTrue(db.clearFlag(gym.getId(), ruleId, today));
        // getCount still reflects the reload inside click, made before clearFlag ran: the checked
        // occurrence has left the list.
        assertEquals(1, factory.getCount());
        assertEquals("Buy milk", ((TextView) row(factory, 0).findViewById(R.id.wtr_name_text_view)).getText().toString());
        // Checking the occurrence leaves the task with exactly one rule, neither adding nor
        // removing one.
        assertEquals(1, db.loadIterations(gym.getId(), null, null).size());
    }

    /** A task renamed in the editor the widget opened: the widget is drawn again once the editor stops. */
    @Test
    public void widgetRefreshesAfterATaskChangedInTheApp() throws Exception {
        int id = placeWidgetOnSection();
        // Lets delayed work from setup finish before recreation is switched on, so an early update
        // cannot pass for the refresh.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        TaskWidgetViewFactory factory = factory(id);
        click(id, factory, 0, R.id.wtr_text_container);
        click(id, factory, 0, R.id.wtr_open_button);
        ActivityController<soltalio.organizer.activity.task.TaskActivity> editor = Robolectric.buildActivity(
                soltalio.organizer.activity.task.TaskActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        ((android.widget.EditText) editor.get().findViewById(R.id.at_name_edit_text)).setText("Buy oat milk");
        // Saving goes through the options-menu handler with a fake item, as the toolbar would call
        // it.
        editor.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.mat_item_save));
        ShadowLooper.idleMainLooper();
        // The view is captured after the save and before the editor stops, so a replacement seen
        // at the end came from stopping the editor or later work.
        View widget = widgets.getViewFor(id);
        editor.pause().stop().destroy();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(widget != widgets.getViewFor(id));
    }
}
