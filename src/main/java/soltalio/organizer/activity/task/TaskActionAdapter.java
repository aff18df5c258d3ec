/*
 * Backs a spinner of task action choices. The closed spinner shows only the ActionItem's icon, and
 * the open list shows its icon and label. Rows reuse recycled views through holders kept in each
 * view's tag. The row whose type equals selectedType gets the theme highlight color.
 */
package soltalio.organizer.activity.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import soltalio.organizer.R;

import java.util.ArrayList;

import nodes.ActionItem;
import theme.Colors;

public class TaskActionAdapter extends ArrayAdapter {

  final LayoutInflater inflater;
  int selectedType;

  TaskActionAdapter(Context context, ArrayList actions) {
    super(context, R.layout.list_item_task_action_type, actions);
    inflater = LayoutInflater.from(getContext());
  }

  /**
   * The value is only stored; nothing here notifies the adapter, so the highlight appears the next
   * time drop-down rows are bound.
   */
  public void setSelectedType(int type) {
    selectedType = type;
  }

  /**
   * A recycled view is cast to an ActionDropDownHolder from its tag, since every drop-down view
   * inflated here gets one.
   */
  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    View dropDownView;
    ActionDropDownHolder holder;
    if (view == null) {
      dropDownView = inflater.inflate(R.layout.list_item_task_action_type_drop_down, parent, false);
      holder = new ActionDropDownHolder(dropDownView);
      dropDownView.setTag(holder);
    } else {
      dropDownView = view;
      holder = (ActionDropDownHolder)view.getTag();
    }

    ActionItem action = (ActionItem)getItem(position);
    holder.icon.setImageResource(action.iconRes);
    holder.label.setText(action.label);
    // Rows that are not selected get the fixed color value, so a reused view does not keep an old
    // highlight.
    dropDownView.setBackgroundColor(action.type == selectedType ? Colors.highlightColor : 16777215);

    return dropDownView;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View itemView;
    ActionViewHolder holder;
    if (view == null) {
      itemView = inflater.inflate(R.layout.list_item_task_action_type, parent, false);
      holder = new ActionViewHolder(itemView);
      itemView.setTag(holder);
    } else {
      itemView = view;
      holder = (ActionViewHolder)view.getTag();
    }

    ActionItem action = (ActionItem)getItem(position);
    // The closed view has no label, so only the icon is bound.
    holder.icon.setImageResource(action.iconRes);

    itemView.setBackgroundColor(16777215);

    return itemView;
  }

  public static class ActionDropDownHolder {

    final ImageView icon;
    final TextView label;

    ActionDropDownHolder(View itemView) {
      icon = (ImageView)itemView.findViewById(R.id.lita_image_view);
      label = (TextView)itemView.findViewById(R.id.lita_name_text_view);
    }

  }

  public static class ActionViewHolder {

    final ImageView icon;

    ActionViewHolder(View itemView) {
      icon = (ImageView)itemView.findViewById(R.id.lita_image_view);
    }

  }

}
