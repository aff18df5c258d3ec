/*
 * Backs a spinner of task types. The collapsed spinner shows a TypeItem's icon, and the drop-down
 * list shows its icon and label. Views are recycled through holders stored in their tags. The
 * entry whose type equals selectedType is drawn with the theme highlight color.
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

import nodes.TypeItem;
import theme.Colors;

public class TaskDropDownAdapter extends ArrayAdapter {

  final LayoutInflater inflater;
  int selectedType;

  TaskDropDownAdapter(Context context, ArrayList types) {
    super(context, R.layout.list_item_task_action_type, types);
    inflater = LayoutInflater.from(getContext());
  }

  /**
   * Only records the type; the adapter is not notified, so open drop-down rows change color only
   * when they are bound again.
   */
  public void setSelectedType(int type) {
    selectedType = type;
  }

  public class TypeDropDownHolder {

    final ImageView icon;
    final TextView label;

    public TypeDropDownHolder(View itemView) {
      icon = (ImageView)itemView.findViewById(R.id.lita_image_view);
      label = (TextView)itemView.findViewById(R.id.lita_name_text_view);
    }

  }

  public class TypeViewHolder {

    final ImageView icon;

    public TypeViewHolder(View itemView) {
      icon = (ImageView)itemView.findViewById(R.id.lita_image_view);
    }

  }

  /**
   * Reused views are expected to carry a TypeDropDownHolder, which every drop-down view inflated
   * here receives.
   */
  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    View dropDownView;
    TypeDropDownHolder holder;
    if (view == null) {
      dropDownView = inflater.inflate(R.layout.list_item_task_action_type_drop_down, parent, false);
      holder = new TypeDropDownHolder(dropDownView);
      dropDownView.setTag(holder);
    } else {
      dropDownView = view;
      holder = (TypeDropDownHolder)view.getTag();
    }

    TypeItem type = (TypeItem)getItem(position);
    holder.icon.setImageResource(type.iconRes);
    holder.label.setText(type.label);
    // Every other row is reset to the fixed color value, clearing a highlight left on a recycled
    // view.
    dropDownView.setBackgroundColor(type.type == selectedType ? Colors.highlightColor : 16777215);

    return dropDownView;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View itemView;
    TypeViewHolder holder;
    if (view == null) {
      itemView = inflater.inflate(R.layout.list_item_task_action_type, parent, false);
      holder = new TypeViewHolder(itemView);
      itemView.setTag(holder);
    } else {
      itemView = view;
      holder = (TypeViewHolder)view.getTag();
    }

    TypeItem type = (TypeItem)getItem(position);
    // Only the icon is set, since the collapsed layout's holder has no label.
    holder.icon.setImageResource(type.iconRes);

    itemView.setBackgroundColor(16777215);

    return itemView;
  }

}
