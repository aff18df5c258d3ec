/*
 * Drives the section and category editors through the same activities the app starts. After each
 * change it checks that the fragment's visible rows match the tree read straight from the
 * database. Both trees are flattened into strings of depth-prefixed titles in display order, for
 * example "0Work 1Reports". Fragment steps that are not public are reached through package-visible
 * fields or through reflection, and dialogs are found as the latest shown. The last tests cover
 * the task editor's category chooser and the two selector dialogs, checking the ids they save or
 * report.
 */
package soltalio.organizer.fragment.sections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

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
import org.robolectric.shadows.ShadowToast;

import app.data.model.ItemEditor2;
import app.data.model.ItemModel;
import app.data.model.ItemRow;
import app.data.model.ItemState;
import app.model.Branch;
import app.model.Group;
import soltalio.organizer.activity.categories.CategoriesActivity;
import soltalio.organizer.fragment.categories.CategoriesFragment;
import app.data.model.ItemSummary;
import app.store.Database;
import app.ui.categories.CategoriesChooserFragment;
import app.util.DisplayUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.activity.section.SectionActivity;
import soltalio.organizer.activity.task.TaskActivity;
import soltalio.organizer.activity.sections.SectionsActivity;
import soltalio.organizer.application.Organizer;

/**
 * Run checks: the sections editor driven through SectionsActivity as the app starts it,
 * checked against the database the program creates.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsEditorTest {

    /**
     * Both fields are replaced in freshStart(), after the singletons are reset, so no test sees
     * another test's database.
     */
    private Application app;
    private Database db;

    /** Each test gets a fresh Application; the program's singletons start over with it. */
    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        // The section count is read once and the result is ignored.
        db.getSectionCount();
    }

    /**
     * The activity is built from a plain intent and run through setup(); the fragment is found in
     * its container.
     */
    private SectionsFragment openSections() {
        SectionsActivity activity = Robolectric.buildActivity(SectionsActivity.class,
                new Intent(app, SectionsActivity.class)).setup().get();
        return (SectionsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.aeh_container);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void type(SectionsFragment f, String text) {
        // A fragment with parentId 0 adds top-level sections through the section field; any other
        // parent uses the subsection field.
        EditText field = f.parentId == 0 ? f.sectionEditText : f.subsectionEditText;
        field.setText(text);
        f.sendButton.performClick();
        idle();
    }

    /** Titles of the fragment's rows, and the same tree read straight from the database. */
    private static String listed(SectionsFragment f) {
        // Concatenates each visible row's depth and title with a space after each, then trims the
        // trailing space; an empty list gives "".
        StringBuilder out = new StringBuilder();
        for (Object o : f.visibleItems) {
            Section s = (Section) o;
            out.append(s.depth).append(s.summary.title).append(' ');
        }
        return out.toString().trim();
    }

    /**
     * Walks the stored tree depth-first from parent, appending depth and title in the order
     * getChildSections returns; children follow their parent, which matches the fragment's flat
     * order.
     */
    private String stored(long parent, int depth, StringBuilder out) throws Exception {
        for (Object o : db.getChildSections(parent)) {
            ItemSummary s = (ItemSummary) o;
            out.append(depth).append(s.title).append(' ');
            stored(s.id, depth + 1, out);
        }
        return out.toString().trim();
    }

    /**
     * Beyond the titles, the adapter's count and the laid-out child count must both equal the
     * visible rows, so every row is bound.
     */
    private void agree(SectionsFragment f, String expected) throws Exception {
        assertEquals(expected, listed(f));
        assertEquals(expected, stored(0, 0, new StringBuilder()));
        assertEquals(f.visibleItems.size(), f.adapter.getItemCount());
        // The 4000 px height lets all rows fit, so the child count can equal the row count.
        assertEquals(f.visibleItems.size(), drawn(f.recyclerView).getChildCount());
    }

    /** The list laid out on a phone-sized area, so that each row is bound as it is shown. */
    private static RecyclerView drawn(RecyclerView list) {
        // Both specs are EXACTLY, so the list takes 480 by 4000 px whatever its contents.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Returns the first visible row with exactly that title and fails the test when none matches.
     */
    private Section row(SectionsFragment f, String title) {
        for (Object o : f.visibleItems) {
            if (((Section) o).summary.title.equals(title)) return (Section) o;
        }
        throw new AssertionError("no row " + title);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Scans each row of the colour table for a Button whose tag equals the given number, clicks
     * the first match and fails if none exists.
     */
    private static void pickSwatch(AlertDialog dialog, int tag) {
        TableLayout table = dialog.findViewById(R.id.dc_table_layout);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow tableRow = (TableRow) table.getChildAt(r);
            for (int c = 0; c < tableRow.getChildCount(); c++) {
                View v = tableRow.getChildAt(c);
                if (v instanceof Button && Integer.valueOf(tag).equals(v.getTag())) {
                    v.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no swatch " + tag);
    }

    @Test
    public void sectionsAreAddedRenamedColouredReorderedAndDeleted() throws Exception {
        // Removing every top-level section starts the test from an empty tree.
        for (Object o : db.getChildSections(0)) db.deleteSection((ItemSummary) o);
        SectionsFragment f = openSections();
        agree(f, "");

        // Three sections through the add panel; the first with a description and a colour.
        f.addButton.performClick();
        // The add button opens the add panel before anything is typed.
        idle();
        assertEquals(View.VISIBLE, f.addContainer.getVisibility());
        f.describeButton.performClick();
        idle();
        // The description dialog is the most recently shown one; its positive button keeps the
        // text for the next section added.
        AlertDialog describe = latestDialog();
        ((EditText) describe.findViewById(R.id.dd_edit_text)).setText("Home things");
        describe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        f.colorButton.performClick();
        idle();
        pickSwatch(latestDialog(), 3);
        idle();
        // f.color holds the picked swatch's colour until the section is sent.
        assertNotNull(f.color);
        Integer picked = f.color;
        // Only Home is added with the pending description and colour; Work is checked to be stored
        // without a description.
        type(f, "Home");
        type(f, "Work");
        type(f, "Garden");
        agree(f, "0Home 0Work 0Garden");
        ItemSummary home = db.getSection(row(f, "Home").id);
        // Home stores the description and the exact colour picked.
        assertEquals("Home things", home.description);
        assertEquals(picked, home.color);
        assertNull(db.getSection(row(f, "Work").id).description);

        // A subsection under Work, from the row's menu.
        f.openSectionInput(row(f, "Work").id, 0);
        // openSectionInput with Work's id as parent switches typing to the subsection field, so
        // Reports is stored at depth 1 under Work.
        type(f, "Reports");
        agree(f, "0Home 0Work 1Reports 0Garden");

        // Rename Garden (through the editor the store hands out) and recolour it from its menu.
        ItemEditor2 editor = db.openEditor(row(f, "Garden").id);
        editor.setName("Yard");
        assertTrue(db.save(editor));
        f.reloadSections(false);
        agree(f, "0Home 0Work 1Reports 0Yard");
        // Recolouring goes through the row's colour dialog; the stored colour and the row's
        // summary colour must match afterwards.
        f.showColorDialogFor(row(f, "Yard"));
        pickSwatch(latestDialog(), 5);
        idle();
        assertNotNull(db.getSection(row(f, "Yard").id).color);
        assertEquals(db.getSection(row(f, "Yard").id).color, row(f, "Yard").summary.color);

        // Reorder by drag: Yard to the top, Reports out to the top level, into itself refused.
        f.moveSection(row(f, "Yard"), null, 0);
        // A null parent with position 0 puts Yard first at the top level.
        agree(f, "0Yard 0Home 0Work 1Reports");
        // Moving Work under its own child Reports is refused: the tree stays as it was and the
        // incorrect-move toast is shown.
        f.moveSection(row(f, "Work"), row(f, "Reports"), 0);
        agree(f, "0Yard 0Home 0Work 1Reports");
        assertEquals(app.getString(R.string.toast_incorrect_moving), ShadowToast.getTextOfLatestToast());

        // Delete Home after the confirmation; cancelling first keeps it.
        f.confirmDelete(row(f, "Home"));
        // The negative button only closes the dialog; the tree keeps Home.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        agree(f, "0Yard 0Home 0Work 1Reports");
        f.confirmDelete(row(f, "Home"));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        agree(f, "0Yard 0Work 1Reports");

        // Add after Yard, which holds tasks: the new section follows it.
        for (int i = 0; i < 3; i++) {
            // Yard gets three stored tasks, and reloadSections(true) runs before the next add.
            ItemState task = db.createTask();
            task.setSectionId(row(f, "Yard").id);
            task.setName("Rake " + i);
            assertTrue(db.storeRecord(task));
        }
        f.reloadSections(true);
        // A parent of 0 with Yard's id as the second argument adds at the top level right after
        // Yard, so Hall ends up second.
        f.openSectionInput(0, row(f, "Yard").id);
        type(f, "Hall");
        agree(f, "0Yard 0Hall 0Work 1Reports");
    }

    @Test
    public void emptyOrTooLongNamesAreRefused() throws Exception {
        // start is whatever the program created, so the test compares against it instead of a
        // fixed string.
        SectionsFragment f = openSections();
        String start = listed(f);
        f.addButton.performClick();
        idle();
        // Sending an empty name changes neither the rows nor the stored tree.
        type(f, "");
        assertEquals(start, listed(f));
        assertEquals(start, stored(0, 0, new StringBuilder()));
        // Either the send button is disabled or the field no longer has focus after the empty
        // send.
        assertTrue(!f.sendButton.isEnabled() || !f.sectionEditText.hasFocus());

        // A name the sync refused as too long: MainActivity's dialog opens SectionActivity on it,
        // which refuses a name still too long, or empty, with the code's messages, then saves.
        String tooLong = new String(new char[2001]).replace('\0', 'x');
        // The name is 2001 copies of 'x', one past the 2000 used in the expected message, and it
        // is inserted straight into the database.
        long id = db.insertSection(0, tooLong, null, null, 1).getId();
        // The expected text is built from the same string resource, limit and shortened label the
        // code uses.
        String message = app.getString(R.string.alert_message_text_is_too_long, 2000, DisplayUtils.shortenLabel(tooLong));
        // The static dialog is shown on the sections activity; its positive button starts
        // SectionActivity, which the shadow then hands back.
        MainActivity.showTextTooLongDialog((SectionsActivity) f.requireActivity(), 0, id, tooLong);
        idle();
        assertEquals(message, ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The started intent is used as is to build SectionActivity, so the id it carries reaches
        // the editor.
        Intent edit = Shadows.shadowOf(f.requireActivity()).getNextStartedActivity();
        SectionActivity section = Robolectric.buildActivity(SectionActivity.class, edit).setup().get();
        EditText name = section.findViewById(R.id.aie_name_edit_text);
        assertEquals(tooLong, name.getText().toString());
        // The menu item with id Menu.FIRST triggers saving; while the name is still too long it
        // sets the field's error and saves nothing.
        section.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        assertEquals(message, String.valueOf(name.getError()));
        // A name of spaces only counts as empty and gets the enter-name error.
        name.setText("  ");
        section.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        assertEquals(app.getString(R.string.alert_message_enter_name), String.valueOf(name.getError()));
        // Neither refused save touched the stored title.
        assertEquals(tooLong, db.getSection(id).title);
        name.setText("Short");
        section.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        assertEquals("Short", db.getSection(id).title);
        // After a good save, the result intent carries the section id under extra "a".
        assertEquals(id, Shadows.shadowOf(section).getResultIntent().getLongExtra("a", 0));
    }

    @Test
    public void categoriesChosenForATaskAreSavedAsItsLinks() throws Exception {
        // Kitchen and Bath belong to the section, while Urgent has section 0; only Kitchen and
        // Urgent are chosen.
        long section = db.insertSection(0, "Home", null, null, 1).getId();
        long kitchen = db.addCategory(section, 0, "Kitchen", null, null, 1).getId();
        db.addCategory(section, 0, "Bath", null, null, 2);
        long urgent = db.addCategory(0, 0, "Urgent", null, null, 1).getId();
        ItemState task = db.createTask();
        task.setSectionId(section);
        task.setName("Clean");
        assertTrue(db.storeRecord(task));
        // TaskActivity is opened on the stored task through its own createIntent factory.
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class,
                TaskActivity.createIntent(app, section, task.getId(), 0L, true, false)).setup().get();
        activity.findViewById(R.id.at_component_categories_button).performClick();
        idle();
        // The chooser is a dialog fragment found by tag "a", and its list rows are items of the
        // adapter.
        CategoriesChooserFragment chooser = (CategoriesChooserFragment) activity.getSupportFragmentManager().findFragmentByTag("a");
        ListView list = chooser.getDialog().findViewById(R.id.fcc_list_view);
        // Every Group row whose id is Kitchen's or Urgent's is clicked once; Bath and rows of
        // other types are left alone.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Group && (((Group) item).id == kitchen || ((Group) item).id == urgent)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        ((AlertDialog) chooser.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The chooser's choice is applied, then the task is saved through the editor's save item.
        idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.mat_item_save));
        idle();
        // getCategoryIds returns ascending ids, so the expectation orders the two ids with min and
        // max.
        assertArrayEquals(new long[] {Math.min(kitchen, urgent), Math.max(kitchen, urgent)},
                db.getTask(task.getId(), true, false).getCategoryIds());
    }

    /** CategoriesFragment's package-private steps (the drag, menu and dialog entries) by reflection. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first method declared on the object's own class with a matching name and
        // argument count; argument types are not compared, and inherited methods are not searched.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // setAccessible lets a non-public method be invoked; boxed arguments such as false
                // or 0L are unboxed for primitive parameters.
                return m.invoke(target, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    @SuppressWarnings("unchecked")
    private static String categoriesListed(CategoriesFragment f) throws Exception {
        // displayedItems is read by reflection, and only Group entries are listed; other Branch
        // entries are skipped.
        Field field = CategoriesFragment.class.getDeclaredField("displayedItems");
        field.setAccessible(true);
        StringBuilder out = new StringBuilder();
        for (Branch b : (ArrayList<Branch>) field.get(f)) {
            if (b instanceof Group) out.append(b.depth).append(((Group) b).item.title).append(' ');
        }
        return out.toString().trim();
    }

    private String categoriesStored(long section, long parent, int depth, StringBuilder out) throws Exception {
        // Walks the stored categories of one section depth-first using listGap, in the same
        // depth-and-title format as categoriesListed.
        for (Object o : db.listGap(section, parent)) {
            ItemRow r = (ItemRow) o;
            out.append(depth).append(r.title).append(' ');
            categoriesStored(section, r.id, depth + 1, out);
        }
        return out.toString().trim();
    }

    /**
     * The fragment's rows and the stored tree must give the same string.
     */
    private void categoriesAgree(CategoriesFragment f, long section, String expected) throws Exception {
        assertEquals(expected, categoriesListed(f));
        assertEquals(expected, categoriesStored(section, 0, 0, new StringBuilder()));
    }

    @SuppressWarnings("unchecked")
    private static Group group(CategoriesFragment f, String title) throws Exception {
        // Returns the first Group with that exact title among the displayed items, failing when
        // none matches.
        Field field = CategoriesFragment.class.getDeclaredField("displayedItems");
        field.setAccessible(true);
        for (Branch b : (ArrayList<Branch>) field.get(f)) {
            if (b instanceof Group && ((Group) b).item.title.equals(title)) return (Group) b;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void categoriesWithinASectionAreAddedColouredReorderedAndDeleted() throws Exception {
        // All sections are removed first, so the new Home section starts with no categories.
        for (Object o : db.getChildSections(0)) db.deleteSection((ItemSummary) o);
        long section = db.insertSection(0, "Home", null, null, 1).getId();
        // The section id is passed as extra "a", so the fragment manages that section's
        // categories.
        CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class,
                new Intent(app, CategoriesActivity.class).putExtra("a", section)).setup().get();
        CategoriesFragment f = (CategoriesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.aeh_container);
        View root = f.getView();
        View add = root.findViewById(R.id.fc_add_category_button);
        EditText field = root.findViewById(R.id.fc_add_category_edit_text);
        View send = root.findViewById(R.id.fc_add_category_send_button);
        // The fragment and the database both start empty for this section.
        categoriesAgree(f, section, "");

        add.performClick();
        idle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.fc_add_category_container).getVisibility());
        root.findViewById(R.id.fc_add_category_description_button).performClick();
        idle();
        AlertDialog describe = latestDialog();
        ((EditText) describe.findViewById(R.id.dd_edit_text)).setText("Rooms");
        // As with sections, the description goes to the next category added, Kitchen; Bath stays
        // without one.
        describe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Each name is typed into the same field and sent, so they are stored in that order at
        // depth 0.
        for (String name : new String[] {"Kitchen", "Bath", "Hall"}) {
            field.setText(name);
            send.performClick();
            idle();
        }
        categoriesAgree(f, section, "0Kitchen 0Bath 0Hall");
        assertEquals("Rooms", db.getCategory(group(f, "Kitchen").id).getDescription());
        assertNull(db.getCategory(group(f, "Bath").id).getDescription());

        // A subcategory under Bath.
        call(f, "openAddPanel", section, group(f, "Bath").id, 0L);
        // openAddPanel with Bath's id as parent switches input to the subcategory field; the same
        // send button stores Shower under Bath.
        EditText sub = root.findViewById(R.id.fc_add_subcategory_edit_text);
        sub.setText("Shower");
        send.performClick();
        idle();
        categoriesAgree(f, section, "0Kitchen 0Bath 1Shower 0Hall");
        // Bath's arrow folds its subcategory away, and a second tap brings it back.
        for (String shown : new String[] {"0Kitchen 0Bath 0Hall", "0Kitchen 0Bath 1Shower 0Hall"}) {
            // Each round lays the list out again so Bath's row view exists, taps its
            // expand-collapse container and then checks the rows; the first tap hides Shower and
            // the second shows it.
            RecyclerView rows = drawn(root.findViewById(R.id.fc_recycler_view));
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView name = rows.getChildAt(i).findViewById(R.id.licc_item_name);
                if (name != null && "Bath".contentEquals(name.getText())) rows.getChildAt(i).findViewById(R.id.licc_expand_collapse_container).performClick();
            }
            idle();
            assertEquals(shown, categoriesListed(f));
        }

        // Rename Hall through the store's editor; recolour it from its menu.
        ItemModel hall = db.getCategory(group(f, "Hall").id);
        // The name is changed through the store's model and then the fragment is reloaded by
        // reflection.
        hall.setName("Porch");
        assertTrue(db.updateCategory(hall));
        // The reflected call passes false through, as in the sections test's reload.
        call(f, "reloadCategories", false);
        categoriesAgree(f, section, "0Kitchen 0Bath 1Shower 0Porch");
        // The colour dialog is opened for Porch, and swatch 4 is picked from it.
        call(f, "showCategoryColorDialog", group(f, "Porch"));
        pickSwatch(latestDialog(), 4);
        idle();
        assertNotNull(db.getCategory(group(f, "Porch").id).getColor());
        assertEquals(db.getCategory(group(f, "Porch").id).getColor(), group(f, "Porch").item.color);
        // Its row's name is drawn on a shape in that colour.
        RecyclerView list = drawn(root.findViewById(R.id.fc_recycler_view));
        // The list is drawn again to find Porch's name view among the bound rows.
        TextView porch = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.licc_item_name);
            if (name != null && "Porch".contentEquals(name.getText())) porch = name;
        }
        // The name's background is a GradientDrawable whose colour must equal the category's
        // stored colour.
        assertEquals((int) group(f, "Porch").item.color,
                ((GradientDrawable) porch.getBackground()).getColor().getDefaultColor());

        // Reorder by drag: Porch to the top; Bath into its own child is refused.
        call(f, "moveCategory", group(f, "Porch"), section, null, 0);
        // A null parent with position 0 moves Porch first among the section's top level.
        categoriesAgree(f, section, "0Porch 0Kitchen 0Bath 1Shower");
        // Moving Bath under its own child Shower is refused and leaves the tree unchanged.
        call(f, "moveCategory", group(f, "Bath"), section, group(f, "Shower"), 0);
        categoriesAgree(f, section, "0Porch 0Kitchen 0Bath 1Shower");

        // Delete Kitchen after the confirmation; cancel first keeps it.
        call(f, "showDeleteDialog", group(f, "Kitchen"));
        // The cancel button keeps Kitchen, and confirming on the second dialog deletes it.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        categoriesAgree(f, section, "0Porch 0Kitchen 0Bath 1Shower");
        call(f, "showDeleteDialog", group(f, "Kitchen"));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        categoriesAgree(f, section, "0Porch 0Bath 1Shower");
    }

    @Test
    public void theSelectorsReturnTheChosenIds() throws Exception {
        // The selectors are checked on a fresh tree: one section holding one category, plus a
        // subsection added later.
        for (Object o : db.getChildSections(0)) db.deleteSection((ItemSummary) o);
        long section = db.insertSection(0, "Home", null, null, 1).getId();
        long lists = db.addCategory(section, 0, "Lists", null, null, 1).getId();
        SectionsActivity activity = Robolectric.buildActivity(SectionsActivity.class,
                new Intent(app, SectionsActivity.class)).setup().get();
        // The category selector reports two values; got starts at -1 so a missing callback fails
        // the asserts.
        app.categories.CategoriesSelectorDialog dialog = new app.categories.CategoriesSelectorDialog();
        final long[] got = {-1, -1};
        dialog.setListener(new app.categories.CategoriesSelectorDialog.SelectionListener() {
            // The first value is compared to the section id, and the second to the chosen
            // category.
            @Override public void onCategorySelected(long totalOrder, long categoryId) { got[0] = totalOrder; got[1] = categoryId; }
            @Override public void onCancelled() { }
            @Override public void onDismiss() { }
        });
        dialog.show(activity.getSupportFragmentManager(), "c");
        idle();
        android.widget.ListView list = dialog.getDialog().findViewById(R.id.fcc_list_view);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Group && ((Group) list.getAdapter().getItem(i)).id == lists) position = i;
        }
        assertTrue("Lists is offered", position >= 0);
        // The list itself is passed as the clicked view, and the position is used for both
        // position and id.
        list.performItemClick(list, position, position);
        // Advancing the looper two seconds lets a delayed selection callback run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(lists, got[1]);
        assertEquals(section, got[0]);

        // The section selector, as the widget's screen opens it on its current section.
        long reports = db.insertSection(section, "Reports", null, null, 1).getId();
        // The section selector gets the current section under argument "a", just as the widget's
        // screen passes it.
        Bundle args = new Bundle(1);
        args.putLong("a", section);
        app.ui.selector.CategoriesSelectorDialog sections = new app.ui.selector.CategoriesSelectorDialog();
        sections.setArguments(args);
        sections.setSelectionListener(new app.ui.selector.CategoriesSelectorDialog.SelectionListener() {
            @Override public void onItemChosen(long id) { got[0] = id; }
            @Override public void onCancel() { }
            @Override public void onDismiss() { }
        });
        sections.show(activity.getSupportFragmentManager(), "a");
        idle();
        list = sections.getDialog().findViewById(R.id.fcc_list_view);
        position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The section selector's items are CategoryNode objects; the row whose timestamp
            // equals Reports' id is the one picked.
            if (((app.model2.CategoryNode) list.getAdapter().getItem(i)).timestamp == reports) position = i;
        }
        assertTrue("Reports is offered", position >= 0);
        list.performItemClick(list, position, position);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // got[0] is reused: onItemChosen overwrites it with the chosen section id.
        assertEquals(reports, got[0]);
    }
}
