/*
 * Dialog that lists sections as an indented tree and reports the one the user taps. onCreateDialog
 * builds the alert with a cancel button and binds a SectionListAdapter to the items list, which
 * both objects share. onStart and onResume reload that list from the inherited categoryRepository
 * when its version has risen, then redraw. A tap marks the row, redraws and tells the listener
 * through a delayed post. Cancel and dismiss reach the listener too, and every callback is skipped
 * while no listener is set.
 */
package app.ui.selector;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseDialogFragment;

import soltalio.organizer.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.log.ErrorLogger;

import app.data.model.ItemSummary;

import app.store.DatabaseException;

import theme.Colors;

import app.model2.CategoryNode;

import app.util2.HandlerUtils;

public class CategoriesSelectorDialog extends BaseDialogFragment {
    /**
     * Shared with the adapter, so it is refilled in place rather than replaced.
     */
    final ArrayList items;
    SectionListAdapter adapter;
    AlertDialog dialog;
    ListView listView;
    /**
     * Section marked as chosen when the dialog opens. Taps don't change it, so onSaveInstanceState
     * keeps this starting value.
     */
    long sectionId;
    SelectionListener listener;
    /**
     * Repository version last loaded. It starts at 0, so the first load needs a repository version
     * above 0.
     */
    int dataVersion;

    public CategoriesSelectorDialog() {
        items = new ArrayList<>();
    }

    private void notifySelected(CategoryNode categoryNode) {
        if (listener != null) {
            listener.onItemChosen(categoryNode.timestamp);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View result = super.onCreateView(inflater, viewGroup, bundle);
        // Uses listView, so onCreateDialog must have set it before this runs.
        Colors.styleList(listView);
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // false: redraw only when the repository version rose since the last load.
        refreshItems(false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putLong("a", sectionId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // true: redraw even if the data is unchanged, so the filter icons follow the current
        // session setting.
        refreshItems(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle args = getArguments();
        // A saved state overrides the argument, so a recreated dialog keeps the same marked
        // section.
        sectionId = args != null ? args.getLong("a", 0) : 0;
        if (bundle != null && bundle.containsKey("a")) {
            sectionId = bundle.getLong("a", 0);
        }
        dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(R.string.title_sections);
        // -2 is DialogInterface.BUTTON_NEGATIVE.
        dialog.setButton(-2, getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View viewInflate = getActivity().getLayoutInflater().inflate(R.layout.fragment_categories_selector, null);
        adapter = new SectionListAdapter(getContext(), items);
        adapter.setLastSelectedId(sectionId);
        listView = (ListView) viewInflate.findViewById(R.id.fcc_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long rowId) {
                onItemSelected(view, position);
            }
        });
        dialog.setView(viewInflate);
        return dialog;
    }

    // Adds the children of the given node (the roots for null), depth first
    void collectItems(CategoryNode categoryNode, ArrayList arrayList) throws DatabaseException {
        ArrayList sections = categoryRepository.getChildSections(categoryNode != null ? categoryNode.timestamp : 0);
        // A null list from the repository adds nothing for this parent.
        if (sections != null) {
            Iterator iterator = sections.iterator();
            while (iterator.hasNext()) {
                ItemSummary itemSummary = (ItemSummary) iterator.next();
                CategoryNode childNode = new CategoryNode(itemSummary, categoryNode);
                // Each node is added before its children. For root A (level above 0) with child B,
                // then root C, the list is A, B, C; level 0 stops the descent.
                arrayList.add(childNode);
                if (itemSummary.level > 0) {
                    collectItems(childNode, arrayList);
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    void onItemSelected(View view, int position) {
        ErrorLogger.logEvent(10);
        // position indexes items directly, which holds because the adapter shows that same list.
        CategoryNode categoryNode = (CategoryNode) items.get(position);
        adapter.setLastSelectedId(categoryNode.timestamp);
        updateAdapter();
        // The check moves right away; the listener hears the chosen id only after the delayed
        // post.
        HandlerUtils.postMediumDelayed(() -> notifySelected(categoryNode));
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        listener = selectionListener;
    }

    boolean refreshItems(boolean force) {
        boolean dataChanged = hasDataChanged();
        if (dataChanged || force) {
            refreshAdapter();
        }
        // Reports only whether data was reloaded, not whether a forced redraw happened.
        return dataChanged;
    }

    void loadItems() throws DatabaseException {
        // Collects into a new list first, so a DatabaseException leaves the shown items unchanged.
        ArrayList arrayList = new ArrayList();
        collectItems(null, arrayList);
        items.clear();
        items.addAll(arrayList);
    }

    boolean hasDataChanged() {
        try {
            if (dataVersion < categoryRepository.getVersion()) {
                loadItems();
                // Set only after a successful load, so a failed load is retried on the next
                // refresh.
                dataVersion = categoryRepository.getVersion();
                return true;
            }
            return false;
        } catch (DatabaseException e) {
            // A failure counts as no change, so the caller skips the redraw unless forced.
            ErrorLogger.logError(e, 501);
            return false;
        }
    }

    void updateAdapter() {
        // Filter icons are shown whenever session.isSoundOn() returns true.
        adapter.setShowChecks(session.isSoundOn());
        adapter.notifyDataSetChanged();
    }

    void refreshAdapter() {
        updateAdapter();
    }

    public interface SelectionListener {
        void onCancel();

        void onItemChosen(long id);

        void onDismiss();
    }
}
