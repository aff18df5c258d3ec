/*
 * Backs a list of sort options in which each row shows a label and two image buttons for the
 * option's down and up sort types. Rows report disabled, so only the buttons react. Each button
 * carries its row position as a tag, and a shared click listener reads that tag back to find the
 * SortOption and report the chosen sort type to the SelectionListener.
 */
package soltalio.organizer.fragment.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import app.tasks.SortOption;

import soltalio.organizer.R;

import java.util.ArrayList;

public class SortTypeAdapter extends ArrayAdapter<SortOption> {

    final LayoutInflater inflater;

    /**
     * Holds one icon per sort type; downOption and upOption index it, so they must be 0 to 9 or
     * bindView throws ArrayIndexOutOfBoundsException.
     */
    final int[] sortIcons;

    /**
     * Null until setListener is called, and button clicks before that are ignored.
     */
    SelectionListener listener;

    {
        sortIcons = new int[10];
        sortIcons[0] = R.drawable.action_sort_a_z;
        sortIcons[1] = R.drawable.action_sort_z_a;
        sortIcons[2] = R.drawable.ic_action_sort_by_completed_asc;
        sortIcons[3] = R.drawable.ic_action_sort_by_completed_desc;
        sortIcons[4] = R.drawable.ic_action_sort_by_priority_asc;
        sortIcons[5] = R.drawable.ic_action_sort_by_priority_desc;
        sortIcons[6] = R.drawable.ic_action_sort_by_progress_asc;
        sortIcons[7] = R.drawable.ic_action_sort_by_progress_desc;
        sortIcons[8] = R.drawable.ic_action_sort_asc;
        sortIcons[9] = R.drawable.ic_action_sort_desc;
    }

    /**
     * Shared by every row's down button; the tag set in bindView is the Integer row position,
     * unboxed by the cast.
     */
    final View.OnClickListener downListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.select(getItem((int) v.getTag()).downOption);
            }
        }
    };

    final View.OnClickListener upListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.select(getItem((int) v.getTag()).upOption);
            }
        }
    };

    public SortTypeAdapter(Context context, ArrayList<SortOption> items) {
        super(context, R.layout.list_item_sort_type, items);

        inflater = LayoutInflater.from(getContext());
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        return bindView(position, v, parent);
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public View bindView(int position, View v, ViewGroup parent) {

        ViewHolder holder;
        // A recycled row keeps its ViewHolder in the row's own tag, while the buttons' tags hold
        // positions; those are rewritten on each bind because the row may now show another item.
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_sort_type, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        SortOption item = getItem(position);

        holder.nameView.setText(item.label);

        holder.downButton.setTag(position);
        holder.upButton.setTag(position);

        holder.downButton.setImageResource(sortIcons[item.downOption]);
        holder.upButton.setImageResource(sortIcons[item.upOption]);

        return v;
    }

    interface SelectionListener {
        void select(int sortType);
    }

    /**
     * An inner class rather than a static one, so it can attach the adapter's downListener and
     * upListener once per inflated row.
     */
    class ViewHolder {
        final TextView nameView;
        final ImageButton downButton;
        final ImageButton upButton;

        ViewHolder(View v) {
            nameView = v.findViewById(R.id.list_name_text_view);
            downButton = v.findViewById(R.id.list_down_button);
            downButton.setOnClickListener(downListener);
            upButton = v.findViewById(R.id.list_up_button);
            upButton.setOnClickListener(upListener);
        }
    }
}
