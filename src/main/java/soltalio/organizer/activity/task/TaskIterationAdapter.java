/*
 * Fills a list with one row per iteration item. getView either inflates a new row or reuses an old
 * one, keeps the row's views and current item in an IterationViewHolder stored as the row's tag,
 * and sets the row text from describe. The delete button's click handler is attached once per
 * inflated row and reads the holder's item only when clicked, so on a reused row it reports the
 * item that row shows now. setListener can be called at any time; button clicks before it are
 * dropped.
 */
package soltalio.organizer.activity.task;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import soltalio.organizer.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.model.ItemView;
import app.util2.DateUtils;

/**
 * The task's iterations (recurrence rules): each row names the type and the time, if one is set,
 * and has a delete button that reports the row's iteration to the listener. A click on the row
 * itself goes to the list's own item click listener.
 */
public class TaskIterationAdapter extends ArrayAdapter {

  public interface ItemClickListener {
    void onItemClicked(ItemView iteration);
  }

  /** Labels by iteration type, in the order of the iteration screen's type spinner. */
  static final int[] typeLabels = new int[] {
      R.string.text_daily, R.string.text_weekly, R.string.text_monthly, R.string.text_yearly,
      R.string.text_periodically, R.string.title_date, R.string.title_dates
  };

  final LayoutInflater inflater;
  /**
   * Null until setListener is called; while null, a delete click does nothing.
   */
  ItemClickListener listener;

  TaskIterationAdapter(Context context, ArrayList iterations) {
    super(context, R.layout.list_item_task_iteration, iterations);
    inflater = LayoutInflater.from(getContext());
  }

  public void setListener(ItemClickListener listener) {
    this.listener = listener;
  }

  static class IterationViewHolder {

    final TextView text;
    final ImageButton deleteButton;
    /**
     * Replaced on every getView call, so it always holds the item the row currently shows.
     */
    ItemView iteration;

    IterationViewHolder(View itemView) {
      text = (TextView)itemView.findViewById(R.id.ltin_text_view);
      deleteButton = (ImageButton)itemView.findViewById(R.id.ltin_delete_button);
    }

  }

  /**
   * Builds the row text from the type label and the time, joined by ", ". For example, type 1 with
   * a time of 7:30 gives the weekly label, then ", ", then the time in the device's 12- or 24-hour
   * format. A type outside the label table gives no label, so the result is just the time with no
   * leading comma. With neither a label nor a time, the result is an empty string.
   */
  String describe(ItemView iteration) {
    int type = iteration.getType();
    StringBuilder builder = new StringBuilder();
    if (type >= 0 && type < typeLabels.length) {
      builder.append(getContext().getString(typeLabels[type]));
    }
    // A null time means none is set, so only the label is shown.
    Integer time = iteration.getTime();
    if (time != null) {
      // Only the hour and minute of the current calendar are replaced; the time format used shows
      // no date, so the rest of the date doesn't matter.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, DateUtils.getHour(time));
      calendar.set(Calendar.MINUTE, DateUtils.getMinute(time));
      if (builder.length() > 0) {
        builder.append(", ");
      }
      builder.append(DateFormat.getTimeFormat(getContext()).format(calendar.getTime()));
    }
    return builder.toString();
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View itemView;
    final IterationViewHolder holder;
    // A null view means there is no row to recycle. The new row gets its holder tag and its button
    // listener here, so reused rows skip both.
    if (view == null) {
      itemView = inflater.inflate(R.layout.list_item_task_iteration, parent, false);
      holder = new IterationViewHolder(itemView);
      itemView.setTag(holder);
      holder.deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View button) {
          if (listener != null && holder.iteration != null) {
            listener.onItemClicked(holder.iteration);
          }
        }
      });
    } else {
      itemView = view;
      holder = (IterationViewHolder)view.getTag();
    }
    // Bound after both branches, so a reused row stops showing and reporting its previous item.
    holder.iteration = (ItemView)getItem(position);
    holder.text.setText(describe(holder.iteration));
    return itemView;
  }

}
