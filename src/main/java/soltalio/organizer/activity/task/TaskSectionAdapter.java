/*
 * Feeds a spinner of ChainNode sections, showing each node's title and, in the drop-down only, an
 * indent spacer sized from its depth. Rows are identified by the node's timestamp: getItemId
 * returns it, and the highlighted drop-down row is the one whose timestamp equals the id given to
 * setSelectedId. The shared row layout holds more views than this adapter uses, so the holder
 * hides them once, when a row is inflated.
 */
package soltalio.organizer.activity.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import soltalio.organizer.R;

import java.util.ArrayList;

import app.util2.ContextUtils;
import nodes.ChainNode;
import theme.Colors;

/**
 * Spinner adapter for the section a task belongs to. Each row is a ChainNode, indented by its
 * depth; the drop-down row of the selected section id is highlighted.
 */
public class TaskSectionAdapter extends ArrayAdapter {

  final LayoutInflater inflater;
  /**
   * Screen density, read once in the constructor and used to turn the dp indent into pixels.
   */
  final float density;
  /**
   * Compared with ChainNode.timestamp, the same value getItemId reports.
   */
  long selectedId;

  TaskSectionAdapter(Context context, ArrayList sections) {
    super(context, R.layout.spinner_item_section_title, sections);
    inflater = LayoutInflater.from(getContext());
    density = ContextUtils.getDensity(context);
  }

  public void setSelectedId(long id) {
    selectedId = id;
  }

  @Override
  public long getItemId(int position) {
    // The timestamp serves as the row id, so a section is found by the same number setSelectedId
    // uses.
    return ((ChainNode)getItem(position)).timestamp;
  }

  static class SectionViewHolder {

    final TextView name;
    final View space;

    SectionViewHolder(View itemView) {
      name = (TextView)itemView.findViewById(R.id.lis_name_text_view);
      space = itemView.findViewById(R.id.lis_space);
      // Only the name and the indent are used here.
      itemView.findViewById(R.id.sis_filter_image_view).setVisibility(View.GONE);
      itemView.findViewById(R.id.lis_description_text_view).setVisibility(View.GONE);
      itemView.findViewById(R.id.lis_value_text_view).setVisibility(View.GONE);
      itemView.findViewById(R.id.lis_edit_image_button).setVisibility(View.GONE);
      itemView.findViewById(R.id.lis_arrow_image_view).setVisibility(View.GONE);
    }

  }

  View bindRow(int position, View view, ViewGroup parent, boolean indent) {
    View itemView;
    SectionViewHolder holder;
    // A new row gets a holder, which hides the unused views; a reused row keeps its holder in the
    // tag.
    if (view == null) {
      itemView = inflater.inflate(R.layout.spinner_item_section_title, parent, false);
      holder = new SectionViewHolder(itemView);
      itemView.setTag(holder);
    } else {
      itemView = view;
      holder = (SectionViewHolder)view.getTag();
    }
    ChainNode node = (ChainNode)getItem(position);
    holder.name.setText(node.payload.title);
    // 10dp per depth level in the drop-down list; the closed view is not indented.
    ViewGroup.LayoutParams params = holder.space.getLayoutParams();
    // For depth 2 at density 3 the spacer is 10 * 2 * 3 = 60 px wide. The width is set on every
    // bind because a reused row keeps the previous node's width.
    params.width = (int)((indent ? 10 * node.depth : 0) * density);
    holder.space.setLayoutParams(params);
    return itemView;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View itemView = bindRow(position, view, parent, false);
    itemView.setBackgroundColor(16777215);
    return itemView;
  }

  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    View itemView = bindRow(position, view, parent, true);
    ChainNode node = (ChainNode)getItem(position);
    // Compared by timestamp, so the highlighted row is the one whose getItemId equals the selected
    // id; every other row gets the closed view's background.
    itemView.setBackgroundColor(node.timestamp == selectedId ? Colors.highlightColor : 16777215);
    return itemView;
  }

}
