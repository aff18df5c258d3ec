/*
 * Backs a ListView with a tree of Step entries and puts one extra "All sections" row in front of
 * them. Every index is therefore shifted by one: getCount adds the extra row, and getItem maps it
 * to null. getView indents each step by its depth, hides or shows the description, flag icon and
 * position number, and highlights the row whose id equals selectedId. The owner pushes the
 * selection, filter and editable flag through the setters, and they only take effect when the list
 * redraws. The edit button appears only on the first row, and its clicks go to the
 * OnEditClickListener.
 */
package soltalio.organizer.activity.main.sections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import app.data.model.ItemSummary;
import app.store.Database;
import app.trail.Step;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import theme.Colors;

import app.util2.ContextUtils;

import app.time.Clock;

import java.util.ArrayList;

public class SectionsAdapter extends ArrayAdapter<Step> {

    public interface OnEditClickListener {
        void onEditClicked();
    }

    final Database repository;
    final Clock settings;
    final LayoutInflater inflater;

    /**
     * These four values are read only inside getView, so a setter call changes nothing on screen
     * until the list redraws, for example after notifyDataSetChanged.
     */
    long selectedId;
    int filter;
    boolean editable;
    OnEditClickListener editListener;

    final float density;

    SectionsAdapter(
            Context context,
            ArrayList<Step> list) {

        super(context, R.layout.spinner_item_section, list);

        // The database and clock are fetched through the application context rather than the
        // caller's context, so the lookup does not depend on the passed-in context.
        final Context applicationContext = context.getApplicationContext();

        this.repository = Organizer.getDatabase(applicationContext);
        this.settings = Organizer.getClock(applicationContext);
        this.inflater = LayoutInflater.from(getContext());
        // The screen density converts the dp indents in getView to pixels.
        this.density = ContextUtils.getDensity(context);
    }

    @Override
    public Step getItem(int position) {
        // Position 0 is the "All sections" row and returns null, so callers must handle a null
        // item. Any later position reads one slot earlier in the backing list: with three steps,
        // position 3 returns list index 2.
        return position > 0 ? super.getItem(position - 1) : null;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setEditListener(OnEditClickListener editListener) {
        this.editListener = editListener;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }


   // *** Adapter Impl ***
    

    @Override
    public int getCount() {
        // Adds one for the leading "All sections" row, so an empty step list still yields one row.
        return super.getCount() + 1;
    }

    @Override
    public View getView(int position, View recycled, ViewGroup parent) {

        final ItemViewHolder holder;
        View itemView;

        // A fresh view gets its child views looked up once and stored as a tag, and a recycled
        // view reuses that stored holder.
        if (recycled == null) {
            itemView = inflater.inflate(R.layout.drawer_item_section, parent, false);
            holder = new ItemViewHolder(itemView);
            itemView.setTag(holder);
        }
        else {
            itemView = recycled;
            holder = (ItemViewHolder) itemView.getTag();
        }

        // Alpha is 0, so the default background is fully transparent. The colour is set on every
        // call so that a recycled view does not keep an earlier highlight.
        int backgroundColor = 0x00FFFFFF;

        // Both branches set the visibility of every optional view, because a recycled view may
        // last have shown the other kind of row.
        if (position == 0){
            // All sections
            holder.spacer.setMinimumWidth((int) (5 * density));
            holder.nameView.setText(R.string.title_all_sections);
            holder.descriptionView.setVisibility(View.GONE);
            holder.filterIcon.setVisibility(View.GONE);
            holder.valueView.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.VISIBLE);

            // A selectedId of 0 means no particular section is chosen, so the "All sections" row
            // is highlighted.
            if (selectedId == 0){
                backgroundColor = Colors.highlightColor;
            }
        }
        else {
            final Step step = getItem(position);
            final ItemSummary item = step.source;

            // The indent grows 10 dp per depth level on top of a 10 dp base. At depth 2 with
            // density 2.0 this is (10 + 20) * 2 = 60 px.
            holder.spacer.setMinimumWidth((int) ((10 + 10 * step.depth) * density));
            
            holder.nameView.setText(item.title);
            
            if (item.description != null && !item.description.isEmpty()){
                holder.descriptionView.setText(item.description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
            else {
                holder.descriptionView.setVisibility(View.GONE);
            }

            // The flag icon shows only when editing is on, the filter is 0 and the item reports
            // flags, so any other filter hides it on every row.
            holder.filterIcon.setVisibility(
                    editable && filter == 0 && item.hasFlags() ? View.VISIBLE : View.GONE);
            holder.valueView.setVisibility(View.VISIBLE);
            // A position of zero or below sets null text, which clears any number left over from a
            // recycled row.
            holder.valueView.setText(item.position > 0 ? Integer.toString(item.position) : null);
            holder.editButton.setVisibility(View.GONE);

            if (item.id == selectedId){
                backgroundColor = Colors.highlightColor;
            }
        }

        itemView.setBackgroundColor(backgroundColor);

        return itemView;
    }


    // *** View Holder ***

    class ItemViewHolder implements View.OnClickListener {

        final Space spacer;
        final TextView nameView;
        final TextView descriptionView;
        final ImageView filterIcon;
        final TextView valueView;
        final ImageButton editButton;

        ItemViewHolder(View itemView) {
            spacer = itemView.findViewById(R.id.lis_space);
            nameView = itemView.findViewById(R.id.lis_name_text_view);
            descriptionView = itemView.findViewById(R.id.lis_description_text_view);
            filterIcon = itemView.findViewById(R.id.dis_filter_image_view);
            valueView = itemView.findViewById(R.id.lis_value_text_view);
            editButton = itemView.findViewById(R.id.lis_edit_image_button);

            // The holder is an inner class, so onClick reads the adapter's current editListener at
            // click time, and a click made before any listener is set does nothing. The alpha of
            // 160 out of 255 draws the edit icon partly transparent.
            this.editButton.setOnClickListener(this);
            this.editButton.setImageAlpha(160);
        }

        @Override
        public void onClick(View v) {
            if (editListener != null) {
                editListener.onEditClicked();
            }
        }

    }
}
