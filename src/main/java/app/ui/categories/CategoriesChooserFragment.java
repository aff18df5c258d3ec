/*
 * Dialog that lets the user tick categories in a collapsible tree, or type a name to create a new
 * category, and reports the chosen ids through CategoriesChooserCallback. Data comes from
 * categoryRepository into sourceItems, which holds section headers and top-level groups, each
 * group carrying its loaded children. rebuildVisibleItems flattens that tree into visibleItems,
 * the list the adapter draws. expandedIds and selectedIds survive rebuilds and configuration
 * changes, and every group built from the repository takes its expanded and closed (ticked) flags
 * from them. A repository version number, checked on start and resume, decides when the tree is
 * reloaded. Adapter callbacks change group flags and these sets, then the list is re-flattened and
 * the adapter notified.
 */
package app.ui.categories;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.log.ErrorLogger;

import soltalio.organizer.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.base.BaseDialogFragment;
import app.data.model.ItemModel;
import app.data.model.ItemRow;
import app.data.model.ItemSummary;
import dialog.DialogHelper;
import app.model.Branch;
import app.model.Group;
import app.model.Leaf;
import app.store.DatabaseException;
import theme.Colors;
import app.util.DisplayUtils;
import app.util2.ColorUtils;
import app.util2.EditTexts;
import app.util2.HandlerUtils;
import app.util2.LongArrays;

public class CategoriesChooserFragment extends BaseDialogFragment {
    /**
     * Key used in two bundles: in the arguments it carries the parent section id, and in the saved
     * state it carries the expanded group ids.
     */
    static final String CATEGORY_ID_ARGUMENT = "a";
    static final String CATEGORY_IDS_ARGUMENT = "b";

    EditText editText;
    ImageButton addButton;
    ListView listView;
    AlertDialog dialog;
    CategoriesChooserCallback callback;
    CategoryChooserAdapter adapter;

    /**
     * Section whose ancestor chain is shown. It is 0 when no argument is given, and then only the
     * "all sections" block is built.
     */
    long parentId;
    /**
     * Last repository version loaded. It starts at 0, so the first reloadIfStale rebuilds whenever
     * the repository reports a higher version.
     */
    int cacheVersion;

    /**
     * Root level of the tree: Leaf section headers, each followed by that section's top-level
     * Group items, with children hanging off the groups.
     */
    final ArrayList sourceItems = new ArrayList();
    /**
     * Flattened rows currently drawn. The adapter is built on this exact list, so it is changed in
     * place and never replaced.
     */
    final ArrayList visibleItems = new ArrayList();
    /**
     * Ids of groups whose children should be shown. After a reload it holds only the ids actually
     * met while building the tree.
     */
    final Set expandedIds = new HashSet();
    /**
     * Ticked category ids in the order they were ticked. This same list object is handed to
     * onApply.
     */
    final ArrayList selectedIds = new ArrayList();

    /**
     * Must be followed by notifyAdapter or refreshViews before the list shows the change.
     */
    void rebuildVisibleItems() {
        this.visibleItems.clear();
        this.flattenItems(this.sourceItems);
    }

    /**
     * Depth-first pre-order walk: each item is added before its children, and only expanded groups
     * (type 0) are descended into. It relies on expanded groups having a children list, which
     * buildChildItems and onExpand set together with the flag.
     */
    void flattenItems(ArrayList items) {
        for (int i = 0; i < items.size(); i++) {
            final Branch item = (Branch) items.get(i);
            this.visibleItems.add(item);
            if ((item.type == 0) && (((Group) item).expanded)) {
                this.flattenItems(((Group) item).children);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreateDialog having already assigned listView.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        Colors.styleList(listView);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshIfNeeded returns true only when it reloaded, and in that case refreshViews has
        // already updated the send button. Otherwise only the button is refreshed and the list is
        // left as is.
        if (!this.refreshIfNeeded(false)) {
            this.updateSendButton();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The set is copied into a list so LongArrays can convert it; the order of expanded ids
        // does not matter.
        outState.putLongArray(CategoriesChooserFragment.CATEGORY_ID_ARGUMENT, LongArrays.toLongArray(new ArrayList<>(this.expandedIds)));
        outState.putLongArray(CategoriesChooserFragment.CATEGORY_IDS_ARGUMENT, LongArrays.toLongArray(this.selectedIds));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forced, so the flat list and views are rebuilt on every start even when the repository
        // version is unchanged.
        this.refreshIfNeeded(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = this.getArguments();
        // Both a missing bundle and a missing key fall back to 0.
        this.parentId = arguments != null
                ? arguments.getLong(CATEGORY_ID_ARGUMENT, 0L)
                : 0L;
        // expandedIds starts empty here, and ids from a saved state are then added to it; the
        // restored selection is added to selectedIds as it stands.
        this.expandedIds.clear();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CATEGORY_ID_ARGUMENT)) {
                this.expandedIds.addAll(LongArrays.toList(savedInstanceState.getLongArray(CATEGORY_ID_ARGUMENT)));
            }
            if (savedInstanceState.containsKey(CATEGORY_IDS_ARGUMENT)) {
                this.selectedIds.addAll(LongArrays.toList(savedInstanceState.getLongArray(CATEGORY_IDS_ARGUMENT)));
            }
        }

        this.dialog = new AlertDialog.Builder(this.getActivity()).create();
        this.dialog.setTitle(R.string.title_categories);
        this.dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
        this.dialog.setButton(AlertDialog.BUTTON_POSITIVE, this.getText(R.string.action_apply), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A typed name takes priority: Apply then creates that category and applies the
                // selection including it, instead of applying the ticks alone.
                if (editText.getText().length() > 0) {
                    addCategoryFromName(editText.getText().toString());
                } else {
                    if (callback != null) {
                        callback.onApply(selectedIds);
                    }
                }
            }
        });
        // With both of these off, the dialog closes only through its buttons or when
        // addCategoryFromName dismisses it.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);

        final View view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_categories_chooser, null);

        this.editText = (EditText) view.findViewById(R.id.fcc_category_edit_text);
        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; any other action returns false and gets the
                // default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        ErrorLogger.logEvent(220, 1);
                        addCategoryFromName(v.getText().toString());
                        return true;
                }
                return false;
            }
        });

        this.addButton = (ImageButton) view.findViewById(R.id.fcc_add_category_button);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorLogger.logEvent(220, 0);
                // The field's text is read when the posted runnable runs, not at click time.
                HandlerUtils.postShortDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addCategoryFromName(editText.getText().toString());
                    }
                });
            }
        });

        this.adapter = new CategoryChooserAdapter(this.getContext(), this.visibleItems);
        this.adapter.setListener(new CategoryChooserAdapter.OnCategoryActionListener() {
            @Override
            public void onCollapse(Group group) {
                // The loaded children are kept, so a later expand reuses them without a repository
                // query.
                group.expanded = false;
                expandedIds.remove(group.id);
                rebuildVisibleItems();
                notifyAdapter();
            }

            @Override
            public void onSelect(Group group) {
                // Only the flag and the list change. The checkbox already shows the new state, so
                // the adapter is not notified.
                group.closed = true;
                selectedIds.add(group.id);
            }

            @Override
            public void onExpand(Group group) {
                // Level 0 groups have nothing to expand, and the adapter also disables their
                // button, so the call is ignored for them.
                if (group.item.level > 0) {
                    if (group.children != null) {
                        group.expanded = true;
                        expandedIds.add(group.id);
                        rebuildVisibleItems();
                    } else {
                        expandedIds.add(group.id);
                        group.expanded = true;
                        group.children = new ArrayList();
                        try {
                            buildChildItems(group.item.sortKey, group, group.children, null);
                            rebuildVisibleItems();
                        } catch (DatabaseException exception) {
                            // On failure the error is logged and the visible list is not rebuilt,
                            // though the adapter is still notified.
                            ErrorLogger.logError(exception, 97);
                        }
                    }
                    notifyAdapter();
                }
            }

            @Override
            public void onDeselect(Group group) {
                group.closed = false;
                selectedIds.remove(group.id);
            }
        });

        this.listView = (ListView) view.findViewById(R.id.fcc_list_view);
        this.listView.setAdapter(this.adapter);
        // Item clicks arrive only for category rows, because the adapter reports section headers
        // as disabled.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemToggled(view, position);
            }
        });
        this.dialog.setView(view);
        return this.dialog;
    }

    /**
     * Returns null when the repository call fails, and callers treat null as nothing created.
     */
    ItemModel createCategory(String title) {
        ItemModel category = null;
        try {
            // The new entry goes after the existing ones, so a count of 4 gives sequence 5. It is
            // added with both id arguments 0, a null fourth value and a random color.
            final int sequence = categoryRepository.countBetween(0L, 0L) + 1;
            category = categoryRepository.addCategory(0L, 0L, title, null, ColorUtils.randomColor(), sequence);
        } catch (DatabaseException ex) {
            ErrorLogger.logError(ex, 100);
        }
        return category;
    }

    /**
     * Returns true only when the license allows creation. A refusal notifies onNotAllowed. A
     * repository failure is logged, shown as an error-code dialog and also yields false.
     */
    boolean isSendAllowed() {
        boolean accessible = false;
        try {
            if (this.license.canCreate(0, 1, 0, 0, 0, 0, 0)) {
                accessible = true;
            } else {
                if (this.callback != null) {
                    this.callback.onNotAllowed();
                }
            }
        } catch (DatabaseException ex) {
            ErrorLogger.logError(ex, 101);
            DialogHelper.showErrorCode("1-44", this.getContext());
        }
        return accessible;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reported whatever closed the dialog, including after onApply or onCancel already ran.
        super.onDismiss(dialog);
        if (this.callback != null) {
            callback.onDismiss();
        }
    }

    /**
     * Nothing happens without permission. With text, the new category's id joins the selection,
     * onApply receives the whole selection and the dialog closes; if creation returned null the
     * dialog stays open. Empty text only hides the keyboard when the field has focus.
     */
    void addCategoryFromName(String text) {
        if (this.isSendAllowed()) {
            if ((text != null) && (text.length() > 0)) {
                final ItemModel category = createCategory(text);
                if (category != null) {
                    this.selectedIds.add(category.getId());
                    if (this.callback != null) {
                        this.callback.onApply(this.selectedIds);
                    }
                    this.dialog.dismiss();
                }
            } else {
                if (this.editText.isFocused()) {
                    EditTexts.hideKeyboard(this.editText);
                }
            }
        }
    }

    /**
     * Toggles a category without rebuilding the list: the Group's closed flag is the tick state,
     * selectedIds follows it, and the clicked row's checkbox is set directly.
     */
    void onItemToggled(View view, int position) {
        ErrorLogger.logEvent(5);
        final Group group = (Group) this.visibleItems.get(position);
        group.closed = !group.closed;
        if (group.closed) {
            this.selectedIds.add(group.id);
        } else {
            this.selectedIds.remove(group.id);
        }
        ((CheckBox) view.findViewById(R.id.ccli_category_check_box)).setChecked(group.closed);
    }

    /**
     * Replaces the selection, and null leaves it empty. Flags are pushed into groups already
     * built, while groups built later read selectedIds themselves. The adapter is notified only
     * when isViewAttached() is true.
     */
    public void setSelectedIds(ArrayList categoryIds) {
        this.selectedIds.clear();
        if (categoryIds != null) {
            this.selectedIds.addAll(categoryIds);
            if (this.sourceItems.size() > 0) {
                this.syncSelection(this.sourceItems);
            }
        }
        if (this.isViewAttached()) {
            this.notifyAdapter();
        }
    }

    public void setCallback(CategoriesChooserCallback callback) {
        this.callback = callback;
    }

    /**
     * Recurses through loaded groups only. Section headers are skipped, and groups whose children
     * are still null get their flags when buildChildItems loads them.
     */
    void syncSelection(ArrayList items) {
        for (Object next : items) {
            Branch tree = ((Branch) next);
            if (tree.type == 0) {
                Group group = (Group) tree;
                group.closed = selectedIds.contains(group.id);
                if ((group.children != null) && (group.children.size() > 0)) {
                    syncSelection(group.children);
                }
            }
        }
    }

    /**
     * The icon and the enabled state are set separately. The icon is the send variant only if the
     * trial has not expired and creation is allowed, and it stays false after a repository error.
     * The enabled state comes from canAdd().
     */
    void updateSendButton() {
        boolean enabled = false;
        try {
            if (!this.license.isTrialExpired()) {
                enabled = this.license.canCreate(0, 1, 0, 0, 0, 0, 0);
            }
        } catch (DatabaseException ex) {
            ErrorLogger.logError(ex, 99);
        }
        this.addButton.setEnabled(this.license.canAdd());
        this.addButton.setImageResource(enabled
                ? R.drawable.ic_action_send
                : R.drawable.ic_action_send_pro);
    }

    /**
     * Builds one level of Groups from listGap for the given key and parent, using 0 for the top
     * level, and ticks each group whose id is selected. Rows with level > 0 whose ids are in
     * expandedIds are expanded at once and filled recursively with the same sortKey, and their ids
     * go into touchedIds when that set is given. Other groups keep null children and are loaded
     * later in onExpand.
     */
    void buildChildItems(long sortKey, Group parentNode, ArrayList target, Set touchedIds) throws DatabaseException {
        final ArrayList rows = categoryRepository.listGap(sortKey, parentNode != null ? parentNode.id : 0L);
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                final ItemRow row = (ItemRow) rows.get(i);
                final Group group = new Group(row, parentNode);
                group.closed = this.selectedIds.contains(group.id);
                target.add(group);
                if ((row.level > 0) && (this.expandedIds.contains(row.id))) {
                    if (touchedIds != null) {
                        touchedIds.add(row.id);
                    }
                    group.expanded = true;
                    group.children = new ArrayList();
                    this.buildChildItems(sortKey, group, group.children, touchedIds);
                }
            }
        }
    }

    /**
     * Returns whether the data was reloaded, not whether views were refreshed: with force true the
     * views are rebuilt even when this returns false.
     */
    boolean refreshIfNeeded(boolean force) {
        boolean changedState = this.reloadIfStale();
        if ((changedState) || (force)) {
            this.rebuildVisibleItems();
            this.refreshViews();
        }
        return changedState;
    }

    void refreshViews() {
        this.updateSendButton();
        this.notifyAdapter();
    }

    void notifyAdapter() {
        this.adapter.notifyDataSetChanged();
    }

    boolean reloadIfStale() {
        boolean changedState = false;
        try {
            // Example: cacheVersion 2 and repository version 3 trigger one rebuild that stores 3,
            // and a second call then does nothing. If rebuildSections throws, the version is not
            // stored, so the next call tries again.
            if (this.cacheVersion < categoryRepository.getVersion()) {
                this.rebuildSections();
                this.cacheVersion = categoryRepository.getVersion();
                changedState = true;
            }
        } catch (DatabaseException ex) {
            ErrorLogger.logError(ex, 98);
        }
        return changedState;
    }

    void rebuildSections() throws DatabaseException {
        final ArrayList sections = new ArrayList();
        long currentId = this.parentId;

        // resolvedColor is filled by the color loop below. The id is later passed to
        // buildChildItems as its sortKey argument.
        class Section {
            Integer resolvedColor;
            final long id;
            final String title;
            final Integer color;

            Section(long id, String title, Integer color) {
                this.id = id;
                this.title = title;
                this.color = color;
            }
        }

        if (currentId != 0L) {
            // Walk up from the current section to the root, keeping root-first order.
            while (currentId != 0L) {
                final ItemSummary category = categoryRepository.getSection(currentId);
                // Inserting at index 0 reverses the upward walk: parentId C, whose parent is B
                // under A (parent 0), gives [A, B, C].
                sections.add(0, new Section(category.id, category.title, category.color));
                currentId = category.parentId;
            }
            // Sections without their own color take a faded variant of the parent's color.
            Section previous = null;
            for (Object next1 : sections) {
                Section section = (Section) next1;
                // Inherited colors chain: with A colored and B and C uncolored, C receives
                // fadeColor applied to B's already derived color. The first section has no
                // previous one and keeps its own color, possibly null.
                if ((section.color == null) && (previous != null) && (previous.resolvedColor != null)) {
                    section.resolvedColor = DisplayUtils.fadeColor(previous.resolvedColor, 1);
                } else {
                    section.resolvedColor = section.color;
                }
                previous = section;
            }
        }
        // The id-0 entry goes first, so its items lead the list, and no header is added for it
        // because of the id check below.
        sections.add(0, new Section(0L
                , this.getString(R.string.title_all_sections)
                , null
        ));

        // The old root count is used only as a capacity hint.
        final ArrayList nextVisible = new ArrayList(this.sourceItems.size());
        final HashSet nextExpanded = new HashSet();
        for (Object next2 : sections) {
            final Section section = (Section) next2;
            final ArrayList items = new ArrayList();
            // nextExpanded collects every expanded id reached while building, so ids of vanished
            // groups, or of groups under collapsed parents, drop out of expandedIds below.
            this.buildChildItems(section.id, null, items, nextExpanded);
            // Sections with no items are left out entirely, header included.
            if (items.size() > 0) {
                if (section.id != 0L) {
                    nextVisible.add(new Leaf(section.id, section.title, section.resolvedColor));
                }
                nextVisible.addAll(items);
            }
        }
        // Swapped in only after every query succeeded; a DatabaseException above leaves the old
        // tree and expandedIds unchanged.
        this.sourceItems.clear();
        this.sourceItems.addAll(nextVisible);
        this.expandedIds.clear();
        this.expandedIds.addAll(nextExpanded);
    }

    /**
     * onApply receives the fragment's own selectedIds list.
     */
    public interface CategoriesChooserCallback {
        void onApply(ArrayList items);

        void onCancel();

        void onDismiss();

        void onNotAllowed();
    }
}
