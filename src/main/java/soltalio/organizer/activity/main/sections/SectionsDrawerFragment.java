/*
 * Shows the section hierarchy in a drawer ListView through SectionsAdapter and reports row clicks
 * and edit-button clicks to a SectionListener. The adapter wraps the same `sections` list this
 * fragment owns, and reloadSections refills that list in place, so a notifyDataSetChanged from
 * bindAdapter is enough to show new data. Data is reloaded only when the store's sections version
 * is newer than the last loaded one. This check runs on start, on resume and from setSelection,
 * and each of those calls is gated by the dirty flag.
 */
package soltalio.organizer.activity.main.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import soltalio.organizer.R;

import app.base.BaseFragment;

import app.log.ErrorLogger;

import app.data.model.ItemSummary;

import app.store.DatabaseException;

import theme.Colors;

import app.trail.Step;

import java.util.ArrayList;

public class SectionsDrawerFragment extends BaseFragment {

    public interface SectionListener {
        void onSectionSelected(ItemSummary item);
        void onEditRequested();
    }

    ListView listView;
    SectionsAdapter adapter;

    long selectedSectionId;
    int filterType;
    /**
     * This is the same list instance passed to the adapter, so it is only cleared and refilled,
     * never replaced.
     */
    final ArrayList<Step> sections = new ArrayList<>();
    /**
     * refresh does nothing at all while this is false, and markDirty sets it back to true.
     */
    boolean dirty = true;
    /**
     * Holds the store's sections version captured after the last successful reload. reloadIfStale
     * compares it with the current version to decide whether to reload.
     */
    int dataVersion;
    SectionListener listener;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created before any view exists, so onCreateView only attaches it, and the
        // adapter survives when the view is recreated.
        adapter = new SectionsAdapter(getContext(), sections);
        adapter.setEditListener(new SectionsAdapter.OnEditClickListener() {
            @Override
            public void onEditClicked() {
                // The listener is read when the click happens, so setListener may be called any
                // time after onCreate. Without a listener the click is neither logged nor
                // forwarded.
                if (listener != null) {
                    ErrorLogger.logEvent(192);
                    listener.onEditRequested();
                }
            }
        });
        adapter.setEditable(preferences.isProgressEnabled());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sections_drawer, container, false);
        listView = view.findViewById(R.id.ftd_list_view);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                onItemSelected(position);
            }
        });

        Colors.styleList(listView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener on detach means later clicks or edit requests reach no host.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced: the list redraws here only if the data version moved on since the last load.
        refresh(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        refresh(false);
    }


    // *** Events ***

    void onItemSelected(int position) {
        // Position 0 maps to a null step, so the listener receives null for the "All sections"
        // row, and the logged event code differs for that case.
        final Step item = this.adapter.getItem(position);

        ErrorLogger.logEvent(item == null ? 193 : 194);

        if (listener != null) {
            listener.onSectionSelected(item != null ? item.source : null);
        }
    }


    // *** User methods ***

    public void setSelection(long selectedSectionId, int filterType) {
        // Only a real change of section or filter triggers work. The refresh is forced, so the
        // adapter gets the new selection even when no reload happens, as long as the dirty flag is
        // set.
        if (selectedSectionId != this.selectedSectionId || filterType != this.filterType) {
            this.selectedSectionId = selectedSectionId;
            this.filterType = filterType;
            refresh(true);
        }
    }


    // *** Handlers ***

    public void setListener(SectionListener listener) {
        this.listener = listener;
    }


    // *** Refresh methods ***

    public void markDirty() {
        dirty = true;
    }

    public void refresh(boolean forceRefreshView) {
        if (this.dirty) {
            // Redraws when the caller forces it or when a reload actually ran; a failed or skipped
            // reload with no force leaves the list as it was.
            boolean changed = reloadIfStale(false);

            if (forceRefreshView || changed) {
                updateUi();
            }
        }
    }

    void reloadSections() throws DatabaseException {

        final ArrayList<Step> list = new ArrayList<>();
        // This local shadows the field. It stays 0 unless the previously selected id shows up
        // among the loaded sections, so a section that no longer exists falls back to "All
        // sections".
        long selectedSectionId = 0;

        int position = 0;

        // Expands the tree in place, in depth-first order. At each position the row just before it
        // is the parent, its children are inserted right after it, and the walk then visits them
        // next. The bound is re-read on every pass because the list grows. For example, roots [A,
        // B] become [A, A1, A2, B] once position 1 loads A's children. Position 0 has no parent
        // and loads the roots.
        while (position <= list.size()) {
            final Step parentItem;
            if (position == 0) {
                parentItem = null;
            }
            else
                parentItem = list.get(position - 1);

            // Only parents whose level is above 0 are asked for children, and the root query uses
            // sequence 0.
            if (parentItem == null || parentItem.source.level > 0){

                final ArrayList<ItemSummary> sections = dataStore.getChildSections
                        (parentItem != null ? parentItem.sequence : 0);

                if (sections != null) {
                    final ArrayList<Step> steps = new ArrayList<>(list.size());

                    for (ItemSummary section : sections){

                        if (section.id == this.selectedSectionId){
                            selectedSectionId = section.id;
                        }

                        steps.add(new Step(section, parentItem));
                    }

                    list.addAll(position, steps);
                }
            }

            position++;
        }

        this.selectedSectionId = selectedSectionId;

        // The shared list is replaced only after the whole tree has been built, so a
        // DatabaseException thrown mid-walk leaves the old contents on screen.
        this.sections.clear();
        this.sections.addAll(list);

        this.dataVersion = dataStore.getSectionsVersion();
    }

    boolean reloadIfStale(boolean force) {
        boolean changed = false;

        try {
            boolean needReload = force;

            if (!needReload) {
                if (this.dataVersion < dataStore.getSectionsVersion()) {
                    needReload = true;
                }
            }

            if (needReload) {
                reloadSections();

                changed = true;
            }
        }
        catch (DatabaseException ex) {
            ErrorLogger.logError(ex, 31);
        }

        return changed;
    }

    void bindAdapter() {
        adapter.setSelectedId(selectedSectionId);
        adapter.setFilter(filterType);
        adapter.setEditable(preferences.isProgressEnabled());

        // The setters do not redraw, so this notify is what makes the new selection, filter and
        // editable flag visible.
        adapter.notifyDataSetChanged();
    }

    void updateUi() {
        bindAdapter();
    }
}
