/*
 * Handles item clicks in an adapter view for a section menu. The constructor captures the
 * fragment, dialog, section id, section adapter, column count, item summary, mode, position and
 * view type in final fields. On each click, these are passed together with the clicked parent,
 * view, position and id to the static SectionsFragment.dispatchMenuChoice, which holds all the
 * handling logic.
 */
package app.sections.click;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import soltalio.organizer.fragment.sections.Section;
import soltalio.organizer.fragment.sections.SectionsFragment;

import app.data.model.ItemSummary;

public final class MenuItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public final void onItemClick (AdapterView parent, View view, int itemPosition, long itemID) {
        // The captured values come first and the click details come last, matching the
        // dispatcher's parameter order.
        SectionsFragment.dispatchMenuChoice
        (
            this.fragment,
            this.dialog,
            this.sectionId,
            this.sectionsAdapter,
            this.columnCount,
            this.entry,
            this.mode,
            this.position,
            this.viewType,
            parent,
            view,
            itemPosition,
            itemID
        );
    }
    public MenuItemClickListener(
        SectionsFragment actCallback,
        AlertDialog theDialog,
        int secId,
        Section secAdapter,
        int colCount,
        ItemSummary summary,
        int theMode,
        int pos,
        int type
    ) {
        fragment = actCallback;
        dialog = theDialog;
        sectionId = secId;
        sectionsAdapter = secAdapter;
        columnCount = colCount;
        entry = summary;
        mode = theMode;
        position = pos;
        viewType = type;
    }
    public final SectionsFragment fragment;
    public final AlertDialog dialog;
    public final int sectionId;
    public final Section sectionsAdapter;
    public final int columnCount;
    public final ItemSummary entry;
    public final int mode;
    public final int position;
    public final int viewType;

}
