/*
 * Drives a RecyclerView of iteration results in which each row's PeriodBase.type picks its view
 * type: 0 is a totals row, 1 a section header and 2 a single result. setItems replaces the list
 * and recomputes the done, rescheduled and cancelled counts and the summed duration from the
 * type-2 rows. removeItem takes the removed row out of those counters and re-binds row 0 so the
 * totals row shows the new figures. Result rows share one click and one long-click listener. Each
 * result row tags its view with its holder, so a click reaches the ItemActionListener through
 * dispatchClick or dispatchLongClick. The inner holders read the adapter's counters and formatter
 * directly.
 */
package soltalio.organizer.activity.iteration.results;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.format.DateFormatter;
import app.log.ErrorLogger;
import app.time.Clock;
import app.util2.DateUtils;
import app.period.EventRange;
import app.period.PeriodBase;
import app.period.PeriodRange;
import app.data.model.Iteration;
import app.data.model.Task;
import app.util.DisplayUtils;
import app.util2.StringFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IterationResultsAdapter extends RecyclerView.Adapter
{
    /**
     * Callbacks for taps on result rows; they receive the holder, whose range field gives the
     * bound item.
     */
    public interface ItemActionListener
    {
        void onItemClicked(ResultViewHolder holder);

        void onItemLongClicked(ResultViewHolder holder);
    }

    /**
     * Holds PeriodBase rows in display order; positions here are adapter positions.
     */
    final ArrayList items;

    ItemActionListener listener;

    final Context context;
    DateFormatter settings;
    final LayoutInflater inflater;
    final Calendar calendar;
    final Clock repository;

    final int colorDarkGray;
    final int colorRed;

    /**
     * One instance serves every result row; it finds the row's holder through the view tag that
     * ResultViewHolder.bind sets.
     */
    final View.OnClickListener clickListener = view -> onItemClick(view);

    final View.OnLongClickListener longClickListener = view -> onItemLongClick(view);

    /**
     * Counters shared with TotalViewHolder; setItems rebuilds them and removeItem adjusts them,
     * and both look only at type-2 rows.
     */
    int doneCount;
    boolean hasDuration;
    double totalDuration;
    /**
     * Widest decimal precision among the counted durations, used to format totalDuration.
     */
    int maxDecimals;
    int rescheduledCount;
    int cancelledCount;

    IterationResultsAdapter(Context context)
    {
        items = new ArrayList();

        this.settings = Organizer.getDateFormatter(context);
        this.repository = Organizer.getClock(context.getApplicationContext());
        this.context = context;
        calendar = new GregorianCalendar();
        inflater = LayoutInflater.from(context);
        colorDarkGray = androidx.core.content.ContextCompat.getColor(context, R.color.text_dark_dark_gray);
        colorRed = androidx.core.content.ContextCompat.getColor(context, R.color.red);
    }

    private void onItemClick(View view)
    {
        ResultViewHolder holder = (ResultViewHolder)view.getTag();
        dispatchClick(holder);
    }

    private boolean onItemLongClick(View view)
    {
        ResultViewHolder holder = (ResultViewHolder)view.getTag();
        return dispatchLongClick(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((BaseViewHolder)holder, position);
    }

    public void bindHolder(BaseViewHolder holder, int position)
    {
        PeriodBase item = (PeriodBase)items.get(position);
        holder.bind(item);
    }

    /**
     * The cases match the type values returned by getItemViewType: 0 totals, 1 section, 2 result.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        BaseViewHolder holder = null;

        switch(viewType)
        {
            case 0:
                holder = new TotalViewHolder(inflater.inflate(R.layout.item_iteration_results_total, parent, false));
                break;

            case 1:
                holder = new SectionViewHolder(inflater.inflate(R.layout.list_item_iteration_result_section, parent, false));
                break;

            case 2:
                holder = new ResultViewHolder(inflater.inflate(R.layout.item_iteration_results_iteration_result, parent, false));
                break;

        }

        return holder;
    }

    void dispatchClick(ResultViewHolder holder)
    {
        if (listener != null)
        {
            listener.onItemClicked(holder);
        }
    }

    /**
     * Returns true even with no listener, so the long press is always consumed.
     */
    boolean dispatchLongClick(ResultViewHolder holder)
    {
        if (listener != null)
        {
            listener.onItemLongClicked(holder);
        }

        return true;
    }

    /**
     * Returns false and changes nothing when the position is out of range. For a done row with
     * duration "1.5" while the total is 4.0, the total becomes 2.5 and doneCount drops by one.
     */
    public boolean removeItem(int position)
    {
        boolean result = (position >= 0) && (position < items.size());

        if (result)
        {
            PeriodBase p = (PeriodBase)items.get(position);

            if (p.type == 2)
            {
                EventRange i = (EventRange)p;

                switch (i.location.status)
                {
                    case 0:
                        --doneCount;

                        // The duration is subtracted only when setItems counted durations, which
                        // keeps the subtraction matched with the earlier sum.
                        if (hasDuration && (i.location.duration != null))
                        {
                            try
                            {
                                totalDuration -= Double.parseDouble(i.location.duration);
                            }
                            catch (NumberFormatException e)
                            {
                                ErrorLogger.logError(e, 642);
                            }
                        }
                        break;

                    case 1:
                        --rescheduledCount;
                        break;

                    case 2:
                        --cancelledCount;
                        break;
                }
            }

            // The counters are adjusted before removal because the row must still be read from the
            // list.
            items.remove(position);
            notifyItemRemoved(position);

            // The first row shows the totals.
            if (items.size() > 0)
            {
                // Re-binds the totals row so it shows the updated counts; this is skipped once the
                // list is empty.
                notifyItemChanged(0);
            }
        }

        return result;
    }

    public void setItems(ArrayList items)
    {
        this.items.clear();
        // Copies the elements into the adapter's own list, so later changes to the caller's list
        // are not shown.
        this.items.addAll(items);
        doneCount = 0;
        hasDuration = false;
        totalDuration = 0d;
        maxDecimals = 0;
        rescheduledCount = 0;
        cancelledCount = 0;

        // Every counter was reset above, so the totals reflect only the new list.
        for (PeriodBase p: (ArrayList<PeriodBase>)items)
        {
            if (p.type == 2)
            {
                EventRange i = (EventRange)p;

                switch (i.location.status)
                {
                    case 0:
                        ++doneCount;

                        if (i.location.duration != null)
                        {
                            try
                            {
                                // Set before parsing, so a non-null duration makes the totals row
                                // show a duration line even if that value fails to parse.
                                hasDuration = true;
                                totalDuration += Double.parseDouble(i.location.duration);
                                maxDecimals = Math.max(maxDecimals, DisplayUtils.countDecimals(i.location.duration));
                            }
                            catch (NumberFormatException e)
                            {
                                ErrorLogger.logError(e, 641);
                            }
                        }
                        break;

                    case 1:
                        ++rescheduledCount;
                        break;

                    case 2:
                        ++cancelledCount;
                        break;
                }
            }
        }

        // Full refresh, because every row and the totals may have changed.
        notifyDataSetChanged();
    }

    public void setItemActionListener(ItemActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        PeriodBase item = (PeriodBase)items.get(position);

        // The row's own type field is used directly as the view type.
        return item.type;
    }

    class ResultViewHolder extends BaseViewHolder
    {
        final TextView timeText;
        final TextView descriptionText;
        final TextView typeText;
        final TextView whenText;

        EventRange range;

        ResultViewHolder(View view)
        {
            super(view);

            // Only result rows react to clicks; section and totals rows register no listeners.
            view.setOnClickListener(clickListener);
            view.setOnLongClickListener(longClickListener);

            timeText = (TextView)view.findViewById(R.id.iirir_time_text_view);
            typeText = (TextView)view.findViewById(R.id.iirir_type_text_view);
            whenText = (TextView)view.findViewById(R.id.iirir_when_text_view);
            descriptionText = (TextView)view.findViewById(R.id.iirir_description_text_view);
        }

        @Override
        void bind(PeriodBase item)
        {
            super.bind(item);

            range = (EventRange)item;

            // The tag lets the shared click listeners map the view back to this holder.
            itemView.setTag(this);
            // Clears the background so a recycled view does not keep a color.
            itemView.setBackgroundColor(0);

            final Iteration iteration = range.location;

            // Joins the offset with a fixed date so that only the time of day is formatted; "-" is
            // shown when there is no offset.
            timeText.setText((iteration.offset != null) ? settings.formatClock(DateUtils.toTimestamp(19700102, iteration.offset), true, false): "-");

            switch (iteration.status)
            {
                // Done iterations get no label; only rescheduled and cancelled ones are marked.
                case 0:
                    typeText.setText(null);
                    break;

                case 1:
                    typeText.setText(R.string.text_rescheduled);
                    break;

                case 2:
                    typeText.setText(R.string.text_iteration_cancelled);
                    break;
            }

            final String when;

            // If the clock's date for the timestamp differs from the stored dateCode, a relative
            // day is put before the time; otherwise only the time is shown.
            if (repository.dateOf(iteration.date) != iteration.dateCode)
            {
                when = StringFormat.format("%s %s", settings.formatDateWithRelativeDay(iteration.date, true, false), settings.formatTime(iteration.date, true, true));
            }
            else
            {
                when = settings.formatTime(iteration.date, true, true);
            }

            whenText.setText(when);

            // Puts the note and the duration on separate lines; for note "Run" and duration "2"
            // the text is "Run\n2", and either one alone is shown by itself.
            String s = iteration.note;

            if (iteration.duration != null)
            {
                if (s == null)
                {
                    s = iteration.duration;
                }
                else
                {
                    s = s + "\n" + iteration.duration;
                }
            }

            descriptionText.setText(s);
        }
    }

    static class SectionViewHolder extends BaseViewHolder
    {
        final TextView nameText;

        PeriodRange range;

        SectionViewHolder(View view)
        {
            super(view);

            nameText = (TextView)view.findViewById(R.id.irls_name_text_view);
        }

        @Override
        void bind(PeriodBase item)
        {
            super.bind(item);

            range = (PeriodRange)item;

            nameText.setText(range.label);
        }
    }

    /**
     * Ignores the bound item's content and shows the adapter-wide counters.
     */
    class TotalViewHolder extends BaseViewHolder
    {
        final TextView doneText;
        final TextView rescheduledText;
        final TextView cancelledText;

        TotalViewHolder(View view)
        {
            super(view);

            doneText = (TextView)view.findViewById(R.id.iirt_done_text_view);
            rescheduledText = (TextView)view.findViewById(R.id.iirt_rescheduled_text_view);
            cancelledText = (TextView)view.findViewById(R.id.iirt_cancelled_text_view);
        }

        @Override
        void bind(PeriodBase item)
        {
            super.bind(item);

            String counts = String.valueOf(doneCount);

            if (hasDuration)
            {
                // For doneCount 3 and total 4.5, the text is "3" followed by a second line holding
                // 4.5 formatted with maxDecimals digits.
                counts = counts + StringFormat.format("\n%s", Task.numberFormat(maxDecimals).format(totalDuration));
            }

            doneText.setText(counts);
            rescheduledText.setText(String.valueOf(rescheduledCount));
            cancelledText.setText(String.valueOf(cancelledCount));
        }
    }

    abstract static class BaseViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Last item bound to this holder, so callers can read it from the holder.
         */
        PeriodBase item;

        BaseViewHolder(View view)
        {
            super(view);
        }

        void bind(PeriodBase item)
        {
            this.item = item;
        }
    }
}
