/*
 * Shows categories in a cancelable alert dialog as a tree grouped under section headers, lets the
 * user expand nested categories and reports the picked one. rebuildTree walks sections depth-first
 * and, through addChildren, loads each section's top categories plus, recursively, those of
 * categories already in expandedIds, caching the result in rootItems. rebuildVisibleItems flattens
 * rootItems into visibleItems, the adapter's backing list, descending only into expanded groups.
 * Data is rebuilt when the repository version exceeds the cached dataVersion, checked on start and
 * resume, and the selected id and expanded ids survive recreation through the saved-state bundle.
 */
package app.categories;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import soltalio.organizer.R;

import app.data.model.ItemRow;
import app.data.model.ItemSummary;
import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.util.DisplayUtils;
import app.util2.HandlerUtils;
import app.util2.LongArrays;

import app.base.BaseDialogFragment;

import theme.Colors;

import app.model.Group;
import app.model.Branch;
import app.model.Leaf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class CategoriesSelectorDialog extends BaseDialogFragment {
    /**
     * Tree built by rebuildTree: each section header (Leaf) is followed by that section's top
     * Group rows, whose nested rows hang off Group.children.
     */
    final ArrayList rootItems = new ArrayList();
    /**
     * Rows now shown; the adapter holds this same list, so it is refilled in place rather than
     * replaced.
     */
    final ArrayList visibleItems = new ArrayList();
    /**
     * Ids of expanded groups; addChildren reads it during rebuilds and it is saved across
     * recreation.
     */
    final Set expandedIds = new HashSet();

    long categoryId;
    /**
     * Cached repository version; it stays 0 until the first successful rebuild, so the first check
     * rebuilds whenever the repository reports a positive version.
     */
    int dataVersion;

    CategoriesSelectorAdapter adapter;

    AlertDialog dialog;
    ListView listView;

    SelectionListener listener;

    public interface SelectionListener {
        void onCategorySelected(long totalOrder, long categoryId);

        void onCancelled();

        void onDismiss();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Expects listView to have been assigned in onCreateDialog before this runs.
        View v = super.onCreateView(layoutInflater, viewGroup, bundle);
        Colors.styleList(listView);
        return v;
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
        // Unforced: the list is rebuilt and refreshed only if the repository version moved since
        // onStart.
        refreshData(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // categoryId
        outState.putLong("a", categoryId);
        // Expanded ids go under key b as a long array, since a Bundle has no setter for a Set.
        long[] plain = LongArrays.toLongArray(new ArrayList(expandedIds));
        outState.putLongArray("b", plain);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forced so the list is filled even when the data version is unchanged, then scrolled to
        // the selected row.
        refreshData(true);
        scrollToSelected();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Argument key a gives the starting category; saved state below overrides it after
        // recreation.
        categoryId = args != null ? args.getLong("a", 0) : 0;

        // Cleared first so a re-created dialog holds exactly the saved ids.
        expandedIds.clear();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("a")) {
                categoryId = savedInstanceState.getLong("a", 0);
            }
            if (savedInstanceState.containsKey("b")) {
                long[] plain = savedInstanceState.getLongArray("b");
                expandedIds.addAll(LongArrays.toList(plain));
            }
        }

        // 1. INSTANTIATE THE BUILDER
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Title, cancel button and content view are set on the dialog itself rather than on the
        // builder.
        dialog = builder.create();
        dialog.setTitle(R.string.title_categories);
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getText(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final SelectionListener list = listener;
                        if (list != null) {
                            list.onCancelled();
                        }
                    }
                });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // 2. STYLE THE CONTENT
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_categories_selector, null);

        // 3. SETUP THE ADAPTER
        adapter = new CategoriesSelectorAdapter(getContext(), visibleItems);
        adapter.setSelectedId(categoryId);
        adapter.setListener(new CategoriesSelectorAdapter.CategoryToggleListener() {
            @Override
            public void onExpand(Group item) {
                // level 0 can't be expanded
                if (item.item.level > 0) {
                    // Children loaded earlier are reused; otherwise they are fetched once and
                    // cached on the group.
                    if (item.children != null) {
                        item.expanded = true;
                        expandedIds.add(item.id);
                        rebuildVisibleItems();
                    } else {
                        expandedIds.add(item.id);
                        item.expanded = true;
                        ArrayList children = new ArrayList();
                        // The empty list is attached before loading, so after a DatabaseException
                        // the group stays expanded with no children and is not fetched again.
                        item.children = children;

                        try {
                            // A null id set loads nested expanded descendants without recording
                            // their ids.
                            addChildren(item.item.sortKey, item, children, null);
                            rebuildVisibleItems();
                        } catch (DatabaseException dbx) {
                            ErrorLogger.logError(dbx, 500);
                        }
                    }
                    refreshAdapter();
                }
            }

            @Override
            public void onCollapse(Group item) {
                // Children stay cached on the group, so expanding again needs no query.
                item.expanded = false;
                expandedIds.remove(item.id);
                rebuildVisibleItems();
                refreshAdapter();
            }
        });
        // 3. SETUP THE LIST VIEW
        listView = (ListView) view.findViewById(R.id.fcc_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                onListItemClick(view, position);
            }
        });

        // 4. SET THE CONTENT
        dialog.setView(view);
        return dialog;
    }

    /**
     * Loads the rows under parent (id 0 when parent is null) for the given key and appends them as
     * Group rows; a row above level 0 whose id is in expandedIds is marked expanded and its
     * children are loaded recursively with the same key. When expanded_ids is given it collects
     * exactly the ids found again, letting rebuildTree drop ids of categories that no longer
     * exist.
     */
    void addChildren(long sort_key, Group parent, ArrayList children, Set expanded_ids)
            throws DatabaseException {
        long parent_id = parent != null ? parent.id : 0;
        ArrayList<ItemRow> items = categoryRepository.listGap(sort_key, parent_id);
        if (items != null) {
            for (ItemRow item : items) {
                Group row = new Group(item, parent);
                children.add(row);

                if (item.level > 0 && expandedIds.contains(item.id)) {
                    if (expanded_ids != null) {
                        expanded_ids.add(item.id);
                    }

                    row.expanded = true;
                    ArrayList child_children = new ArrayList();
                    row.children = child_children;

                    addChildren(sort_key, row, child_children, expanded_ids);
                }
            }
        }
    }

    void rebuildTree() throws DatabaseException {
        final Set expanded_ids = new HashSet();
        final ArrayList all = new ArrayList(rootItems.size());

        // Section waiting to be visited; its color is filled in while its child sections are
        // queued.
        class TreeNode {
            final long categoryId;
            final String name;
            final Integer inheritedColor;
            Integer color;

            public TreeNode(long categoryId, String name, Integer color) {
                super();
                this.categoryId = categoryId;
                this.name = name;
                this.inheritedColor = color;
            }
        }

        final Stack<TreeNode> pending = new Stack<TreeNode>();
        // Root pseudo-section with id 0 and no name; it gets no header row.
        pending.add(0, new TreeNode(0, null, null));
        // Stack order makes the walk depth-first; children are pushed in listing order and popped
        // last-first, so sibling sections A, B, C are visited C, B, A.
        while (!pending.isEmpty()) {
            final TreeNode parent = pending.pop();
            final ArrayList children = new ArrayList();

            // add child lists
            addChildren(parent.categoryId, null, children, expanded_ids);
            // A section with no categories gets no header, though its child sections are still
            // walked.
            if (children.size() > 0) {
                // section title
                if (parent.categoryId != 0) {
                    all.add(new Leaf(parent.categoryId, parent.name, parent.color));
                }
                // section items
                all.addAll(children);
            }

            // process child categories (color)
            ArrayList<ItemSummary> catgs = categoryRepository.getChildSections(parent.categoryId);
            if (catgs != null) {
                for (ItemSummary catg : catgs) {
                    // The parent's inherited color wins; without one its current color is faded
                    // one step, and with neither the child gets null.
                    parent.color = parent.inheritedColor != null ? parent.inheritedColor :
                            (parent.color != null ? DisplayUtils.fadeColor(parent.color, 1) : null);

                    TreeNode child = new TreeNode(catg.id, catg.title, parent.color);
                    pending.add(child);
                }
            }
        }


        // Swapped in only after the whole walk succeeds; an exception leaves the old rows and
        // expanded ids untouched.
        rootItems.clear();
        rootItems.addAll(all);

        expandedIds.clear();
        expandedIds.addAll(expanded_ids);
    }

    /**
     * True only when a newer repository version was seen and the tree rebuilt; database errors are
     * logged and count as no rebuild, leaving the cached rows in place.
     */
    boolean needsRebuild() {
        boolean refresh = false;

        // check data version
        try {
            if (dataVersion < categoryRepository.getVersion()) {
                rebuildTree();
                // update cached data version
                dataVersion = categoryRepository.getVersion();
                refresh = true;
            }
        } catch (DatabaseException dbx) {
            ErrorLogger.logError(dbx, 499);
        }

        return refresh;
    }

    /**
     * Returns whether a rebuild happened, not whether the list was refreshed.
     */
    boolean refreshData(boolean force) {
        boolean rebuilt = needsRebuild();

        if (rebuilt || force) {
            rebuildVisibleItems();
            refreshListView();
        }

        return rebuilt;
    }

    void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    void refreshListView() {
        refreshAdapter();
    }

    void rebuildVisibleItems() {
        // rebuild visible rows
        visibleItems.clear();
        // Works from the cached tree without any query, so expand and collapse need no database
        // access.
        addVisibleItems(rootItems);
    }

    /**
     * Each group is followed by its visible descendants before its next sibling; children of
     * collapsed groups are skipped even when loaded.
     */
    void addVisibleItems(ArrayList children) {
        for (Object item_ : children) {
            Branch item = (Branch) item_;
            visibleItems.add(item);
            if (item.type == 0) {
                Group row = (Group) item;
                if (row.expanded) {
                    addVisibleItems(row.children);
                }
            }
        }
    }

    /**
     * Linear scan for the first category row with the starting id; if that row sits inside a
     * collapsed group, the list does not scroll.
     */
    void scrollToSelected() {
        int index = -1;
        for (int i = 0, cnt = visibleItems.size(); i < cnt; i++) {
            Branch item = (Branch) visibleItems.get(i);
            if (item.type == 0) {
                if (((Group) item).id == categoryId) {
                    index = i;
                    break;
                }
            }
        }
        if (index != -1) {
            listView.setSelection(index);
        }
    }

    /**
     * Reports the group's sort key along with its id.
     */
    void notifyItemSelected(Group item) {
        final SelectionListener list = listener;
        if (list != null) {
            list.onCategorySelected(item.item.sortKey, item.id);
        }
    }

    /**
     * Category rows are the only ones clicked, since the adapter disables sections. The check mark
     * moves at once, and the selection callback is posted with a short delay so it runs after this
     * click handler returns.
     */
    void onListItemClick(View v, int pos) {
        ErrorLogger.logEvent(9);
        final Group item = (Group) visibleItems.get(pos);
        adapter.setSelectedId(item.id);
        refreshAdapter();
        HandlerUtils.postShortDelayed(() -> notifyItemSelected(item));
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final SelectionListener list = listener;
        if (list != null) {
            list.onDismiss();
        }
    }
}
