/*
 * Shows priority choices in three kinds of row, chosen by each item's view type: section headers,
 * one row of three importance buttons, and task rows. selectedPriority is set by tapping a button.
 * It drives the button highlights and the icon of every task row, and a null value is drawn as 0.
 * priority gives a grey background to each task row whose level equals it. A tap updates its own
 * row, then calls notifyDataSetChanged so the other rows redraw with the new selection.
 */
package app.tasks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DisplayUtils;
import app.util2.IntegerUtils;

import soltalio.organizer.R;

import java.util.ArrayList;

public class TaskPriorityAdapter extends ArrayAdapter {

    final LayoutInflater inflater;
    /**
     * The level chosen with the importance buttons: 1 to 3, or 0 after it is cleared. It may start
     * as null.
     */
    Integer selectedPriority;
    /**
     * The level whose task rows get the grey background; null highlights none.
     */
    Integer priority;

    public TaskPriorityAdapter(Context context, ArrayList items, Integer selectedPriority, Integer priority) {
        super(context, 0, items);
        // getContext() works here because super has already stored the context.
        inflater = LayoutInflater.from(getContext());
        this.selectedPriority = selectedPriority;
        this.priority = priority;
    }

    public Integer getSelectedPriority() {
        return selectedPriority;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public int getItemViewType(int position) {
        // This must stay within 0 to 2 to match getViewTypeCount, since the list uses it to decide
        // which recycled views to offer each row.
        return ((ListItem) getItem(position)).viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = ((ListItem) getItem(position)).viewType;
        if (viewType == 0) {
            SectionViewHolder viewHolder;
            // Recycled views come only from rows of the same type, so when convertView is not null
            // its tag holds a SectionViewHolder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_tasks_priority_section, parent, false);
                viewHolder = new SectionViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SectionViewHolder) convertView.getTag();
            }
            SectionItem item = (SectionItem) getItem(position);
            viewHolder.nameView.setText(item.title);
        }
        else if (viewType == 1) {
            ImportanceViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_tasks_priority_importance, parent, false);
                viewHolder = new ImportanceViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ImportanceViewHolder) convertView.getTag();
            }
            // The holder lives on a view that may be recycled, so it is pointed at the current
            // item on every bind.
            viewHolder.item = (ImportanceItem) getItem(position);
            // The buttons are redrawn on every bind, since a recycled row may still show an older
            // selection.
            viewHolder.updateButtons(selectedPriority != null ? selectedPriority : 0);
        }
        else if (viewType == 2) {
            TaskViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_tasks_priority, parent, false);
                viewHolder = new TaskViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TaskViewHolder) convertView.getTag();
            }
            TaskItem item = (TaskItem) getItem(position);
            // The icon depends on both the selected level and this task's level, which is why task
            // rows must rebind after a button tap.
            viewHolder.imageView.setImageResource(DisplayUtils.getPriorityIcon(selectedPriority != null ? selectedPriority : 0, item.priority));
            viewHolder.nameView.setText(item.name);
            // Example: with priority 2, only task rows whose priority is 2 get the translucent
            // grey (alpha 50). Other rows get 0, which is fully transparent and clears any colour
            // left on a recycled view.
            convertView.setBackgroundColor((priority != null && item.priority == priority) ? Color.argb(50, 160, 160, 160) : 0);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // There are three layouts: section (0), importance (1) and task (2).
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only task rows can be clicked as list items; headers and the button row are disabled.
        return ((ListItem) getItem(position)).viewType == 2;
    }

    /**
     * Caches the header's TextView so a recycled view needs no new lookup.
     */
    static class SectionViewHolder {

        final TextView nameView;

        SectionViewHolder(View view) {
            nameView = view.findViewById(R.id.litps_name_text_view);
        }
    }

    /**
     * This class is not static, because its click listener writes the adapter's selectedPriority
     * and calls notifyDataSetChanged.
     */
    class ImportanceViewHolder {

        final ImageButton button1;
        final ImageButton button2;
        final ImageButton button3;
        ImportanceItem item;

        ImportanceViewHolder(View itemView) {
            button1 = itemView.findViewById(R.id.litpi_button_1);
            // clickListener is already set at this point: field initializers run before the
            // constructor body, even though it is declared below.
            button1.setOnClickListener(clickListener);
            button2 = itemView.findViewById(R.id.litpi_button_2);
            button2.setOnClickListener(clickListener);
            button3 = itemView.findViewById(R.id.litpi_button_3);
            button3.setOnClickListener(clickListener);
        }

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the tapped view reports itself selected, the id becomes 0, which maps to
                // priority 0.
                int id = view.isSelected() ? 0 : view.getId();
                int priority = id == R.id.litpi_button_1 ? 1 : id == R.id.litpi_button_2 ? 2 : id == R.id.litpi_button_3 ? 3 : 0;
                // If integersEqual matches the new level to selectedPriority, the level becomes 0.
                // For example, with selectedPriority 2, a tap on button 2 gives 2, which is reset
                // to 0, so all three buttons dim.
                if (IntegerUtils.integersEqual(priority, selectedPriority)) {
                    priority = 0;
                }
                selectedPriority = priority;
                // The tapped row is refreshed directly, then notifyDataSetChanged rebinds every
                // row so the task icons follow the new level.
                updateButtons(outerAdapter().selectedPriority != null ? outerAdapter().selectedPriority : 0);
                notifyDataSetChanged();
            }
        };

        void updateButtons(int priority) {
            // Example: priority 2 sets button 2 to alpha 0.7 with its _1 drawable, while buttons 1
            // and 3 stay at 0.4 with their _0 drawables. A priority of 0 dims all three.
            button1.setAlpha(priority == 1 ? 0.7f : 0.4f);
            button1.setImageResource(priority ==1 ? R.drawable.pri_1_1 : R.drawable.pri_1_0);
            button2.setAlpha(priority == 2 ? 0.7f : 0.4f);
            button2.setImageResource(priority ==2 ? R.drawable.pri_2_1 : R.drawable.pri_2_0);
            button3.setAlpha(priority == 3 ? 0.7f : 0.4f);
            button3.setImageResource(priority ==3 ? R.drawable.pri_3_1 : R.drawable.pri_3_0);
        }

        /**
         * Gives the anonymous listener access to the adapter, since this inside the listener
         * refers to the listener itself.
         */
        private TaskPriorityAdapter outerAdapter() {
            return TaskPriorityAdapter.this;
        }
    }

    /**
     * Caches the task row's icon and name views so recycled rows skip the lookups.
     */
    static class TaskViewHolder {

        final ImageView imageView;
        final TextView nameView;

        TaskViewHolder(View itemView) {
            imageView = itemView.findViewById(R.id.litp_image_view);
            nameView = itemView.findViewById(R.id.litp_name_text_view);
        }
    }
}
