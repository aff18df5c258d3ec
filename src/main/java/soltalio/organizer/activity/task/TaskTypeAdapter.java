/*
 * Spinner adapter over strings using the platform's simple spinner layouts. Only the drop-down
 * rows are changed: the row at the position given to setSelectedPosition is highlighted and the
 * others get the plain background.
 */
package soltalio.organizer.activity.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import theme.Colors;

/**
 * Spinner adapter over plain labels (the max duration modes, the iteration types). The drop-down
 * row at the selected position is highlighted.
 */
public class TaskTypeAdapter extends ArrayAdapter<String> {

  int selectedPosition;

  public TaskTypeAdapter(Context context, ArrayList<String> labels) {
    super(context, android.R.layout.simple_spinner_item, labels);
    setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  }

  public void setSelectedPosition(int position) {
    selectedPosition = position;
  }

  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    // The platform adapter inflates or reuses the row and sets its text. The background is set on
    // every call, so a reused row drops an old highlight.
    View itemView = super.getDropDownView(position, view, parent);
    itemView.setBackgroundColor(position == selectedPosition ? Colors.highlightColor : 16777215);
    return itemView;
  }

}
