/*
 * Feeds a spinner of PriorityItem rows. Each row's icon, optional tint and label are bound into a
 * recycled row through a view holder kept in the row's tag. The closed view and the drop-down
 * share bindRow and differ only in background: getDropDownView compares each item's value with the
 * one given to setSelectedPosition.
 */
package soltalio.organizer.activity.task;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import soltalio.organizer.R;

import java.util.ArrayList;

import nodes.PriorityItem;
import theme.Colors;

/**
 * Spinner adapter for the task priority, rows from priority 5 down to 0. The closed view and the
 * drop-down rows show the icon and the label; the drop-down row whose value is the selected
 * priority is highlighted.
 */
public class TaskPriorityAdapter extends ArrayAdapter {

  final LayoutInflater inflater;
  /**
   * A priority value compared with PriorityItem.value, not a list index. It stays 0 until set, so
   * the row whose value is 0 is highlighted at first.
   */
  int selectedValue;

  TaskPriorityAdapter(Context context, ArrayList items) {
    super(context, R.layout.list_item_task_action_type_drop_down, items);
    inflater = LayoutInflater.from(getContext());
  }

  /**
   * Marks the row holding this priority value (not a list position) as the selected one.
   */
  public void setSelectedPosition(int value) {
    selectedValue = value;
  }

  static class PriorityViewHolder {

    final ImageView icon;
    final TextView label;

    PriorityViewHolder(View itemView) {
      icon = (ImageView)itemView.findViewById(R.id.lita_image_view);
      label = (TextView)itemView.findViewById(R.id.lita_name_text_view);
    }

  }

  /**
   * Inflates a row only when the spinner passes no view to reuse. Otherwise it takes back the
   * holder stored in the tag, so findViewById runs once per row view.
   */
  View bindRow(int position, View view, ViewGroup parent) {
    View itemView;
    PriorityViewHolder holder;
    if (view == null) {
      itemView = inflater.inflate(R.layout.list_item_task_action_type_drop_down, parent, false);
      holder = new PriorityViewHolder(itemView);
      itemView.setTag(holder);
    } else {
      itemView = view;
      holder = (PriorityViewHolder)view.getTag();
    }
    PriorityItem item = (PriorityItem)getItem(position);
    holder.icon.setImageResource(item.iconRes);
    // A tint of 0 means none. The filter is cleared explicitly because a reused row may still
    // carry the previous item's tint.
    if (item.tint != 0) {
      holder.icon.setColorFilter(item.tint, PorterDuff.Mode.SRC_ATOP);
    } else {
      holder.icon.clearColorFilter();
    }
    holder.label.setText(item.label);
    return itemView;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View itemView = bindRow(position, view, parent);
    // The closed spinner view is always transparent, whichever item is selected.
    itemView.setBackgroundColor(16777215);
    return itemView;
  }

  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    View itemView = bindRow(position, view, parent);
    PriorityItem item = (PriorityItem)getItem(position);
    // The item's value is compared, so setSelectedPosition(3) highlights the row whose
    // PriorityItem value is 3, wherever that row sits in the list.
    itemView.setBackgroundColor(item.value == selectedValue ? Colors.highlightColor : 16777215);
    return itemView;
  }

}
