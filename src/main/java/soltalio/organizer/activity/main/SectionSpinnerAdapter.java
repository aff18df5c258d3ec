/*
 * Feeds a spinner of sections with a synthetic "all sections" row at position 0 ahead of the
 * wrapped CategoryNode list, so list indexes are adapter positions minus one. The collapsed view
 * shows a title built from filterMode and the selected priority or category. Drop-down rows show
 * descriptions, depth-based indentation, position numbers and a highlight on the selected id. The
 * first drop-down row carries an edit button that calls OnEditClickListener. setSelection and
 * setSectionsEnabled only store state, which is read the next time a view is built.
 */
package soltalio.organizer.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.format.DateFormatter;
import app.log.ErrorLogger;
import app.model.tree.CategoryNode;
import app.data.model.ItemSummary;
import app.data.model.ItemModel;
import app.store.Database;
import app.store.DatabaseException;
import theme.Colors;
import app.time.Clock;
import app.util2.ContextUtils;
import app.util2.StringUtils;

import java.util.ArrayList;

public class SectionSpinnerAdapter extends ArrayAdapter
{
    public interface OnEditClickListener
    {
        void onEditClick();
    }

    final DateFormatter formatter;
    final Database categoryRepository;
    final Clock priorityRepository;

    final android.view.LayoutInflater inflater;
    final float density;
    /**
     * Copies the listener to a local before the null check, so the call uses the value it checked.
     */
    final android.view.View.OnClickListener editClickHandler = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            OnEditClickListener l = listener;

            if (l != null)
            {
                l.onEditClick();
            }
        }
    };

    OnEditClickListener listener;
    int filterMode;
    long selectedId;
    Integer selectedPriority;
    /**
     * Category id shown in the title for mode 7; 0 means no specific category.
     */
    long selectedCategory;

    boolean showFilterIcon;

    public SectionSpinnerAdapter(Context context, ArrayList list)
    {
        super(context, R.layout.spinner_item_section, list);

        final Context applicationContext = context.getApplicationContext();

        categoryRepository = Organizer.getDatabase(applicationContext);
        priorityRepository = Organizer.getClock(applicationContext);
        formatter = Organizer.getDateFormatter(applicationContext);

        inflater = LayoutInflater.from(context);
        density = ContextUtils.getDensity(context);
    }

    /**
     * Maps a filter mode to a title. Mode 2 with a selected priority shows that priority as a
     * capitalized relative day. Mode 7 with a category shows the category's name. Any unlisted
     * mode returns null.
     */
    String getTitle(int mode)
    {
        // Starts empty, so a category lookup that finds nothing or throws gives "" rather than
        // null.
        String r = "";
        int id = 0;

        switch (mode)
        {
            case 0:
                id = R.string.title_tasks;
                break;

            case 1:
                id = R.string.title_priorities;
                break;

            case 2:
                if (selectedPriority == null)
                {
                    id = R.string.title_tasks_urgent;
                }
                else
                {
                    r = StringUtils.capitalize(formatter.formatDayRelative(selectedPriority, true, true, true));
                }
                break;

            case 3:
                id = R.string.title_bookmarks;
                break;

            case 4:
                id = R.string.title_active_tasks;
                break;

            case 5:
                id = R.string.title_nonstop;
                break;

            case 7:
                if (selectedCategory == 0L)
                {
                    id = R.string.title_categories;
                }
                else
                {
                    try
                    {
                        ItemModel node = categoryRepository.getCategory(selectedCategory);

                        if (node != null)
                        {
                            r = node.getName();
                        }
                    }
                    catch (DatabaseException e)
                    {
                        ErrorLogger.logError(e, 30);
                    }
                }
                break;

            case 6:
                id = R.string.title_tasks_completed;
                break;

            default:
                r = null;
                break;
        }

        // A string resource id, when chosen, replaces r.
        if (id != 0)
        {
            r = getContext().getString(id);
        }

        return r;
    }

    View buildView(int position, View convertView, ViewGroup parent, boolean isDropDownView)
    {
        final SpinnerItemViewHolder holder;

        // The collapsed and drop-down views inflate different layouts, and the holder is stored as
        // a tag for reuse.
        if (convertView == null)
        {
            View header = null;

            if (!isDropDownView)
            {
                header = inflater.inflate(R.layout.spinner_item_section_title, parent, false);
            }
            else
            {
                header = inflater.inflate(R.layout.spinner_item_section, parent, false);
            }

            holder = new SpinnerItemViewHolder(header);

            header.setTag(holder);

            convertView = header;
        }
        else
        {
            holder = (SpinnerItemViewHolder)convertView.getTag();
        }

        String label = null;

        // Only the collapsed view gets a title, so in the drop-down the row 0 description is
        // hidden and other rows use their own description.
        if (!isDropDownView)
        {
            label = getTitle(filterMode);
        }

        // Transparent unless the row is the selected one.
        int backgroundColor = 0x00FFFFFF;

        // Row 0 is the synthetic "all sections" entry and has no list item behind it.
        if (position == 0)
        {
            holder.space.setMinimumWidth((int)(5 * density));
            holder.name.setText(R.string.title_all_sections);

            if (label != null)
            {
                holder.description.setText(label);
                holder.description.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.description.setVisibility(View.GONE);
            }

            holder.filter.setVisibility(View.GONE);
            holder.value.setVisibility(View.GONE);
            // The edit button appears only in the drop-down, and the arrow only in the collapsed
            // view.
            holder.edit.setVisibility(isDropDownView ? View.VISIBLE: View.GONE);
            holder.arrow.setVisibility(isDropDownView ? View.GONE: View.VISIBLE);

            // A selectedId of 0 stands for "all sections", so row 0 is highlighted then.
            if (isDropDownView && (selectedId == 0L))
            {
                backgroundColor = Colors.highlightColor;
            }
        }
        else
        {
            // Subtracts one because getCount adds the synthetic first row.
            CategoryNode item = (CategoryNode)getItem(position - 1);
            ItemSummary ref = item.item;

            String description = (isDropDownView) ? ref.description: label;
            // Drop-down rows indent by depth: depth 2 gives 10*2+10 = 30 scaled by density.
            // Collapsed rows always use 5.
            int iconPadding = (isDropDownView) ? 10 * item.depth + 10: 5;

            holder.space.setMinimumWidth((int)(iconPadding * density));

            holder.name.setText(ref.title);

            if ((description != null) && !description.isEmpty())
            {
                holder.description.setText(description);
                holder.description.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.description.setVisibility(View.GONE);
            }

            // The filter icon needs all three: sections enabled, filterMode 0, and an item with
            // flags.
            holder.filter.setVisibility((showFilterIcon && (filterMode == 0) && ref.hasFlags()) ? View.VISIBLE: View.GONE);
            holder.value.setVisibility(View.VISIBLE);
            // A position of 0 or less shows no number.
            holder.value.setText((ref.position > 0) ? Integer.toString(ref.position): null);
            holder.edit.setVisibility(View.GONE);
            holder.arrow.setVisibility(isDropDownView ? View.GONE: View.VISIBLE);

            if (isDropDownView && (ref.id == selectedId))
            {
                backgroundColor = Colors.highlightColor;
            }
        }

        // Set on every build so a recycled view never keeps an old highlight.
        convertView.setBackgroundColor(backgroundColor);

        return convertView;
    }

    /**
     * Stores state only and does not notify the adapter, so shown views change only when the
     * spinner rebuilds them.
     */
    public void setSelection(long id, int filterMode, Integer priority, long category)
    {
        selectedId = id;
        this.filterMode = filterMode;
        selectedPriority = priority;
        selectedCategory = category;
    }

    public void setSectionsEnabled(boolean show)
    {
        showFilterIcon = show;
    }

    public void setListener(OnEditClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getCount()
    {
        // Extra first item for all sections.

        return super.getCount() + 1;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return buildView(position, convertView, parent, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return buildView(position, convertView, parent, false);
    }

    class SpinnerItemViewHolder
    {
        final Space space;
        final TextView name;
        final TextView description;
        final TextView value;
        final ImageView filter;
        final ImageView arrow;
        final ImageButton edit;

        SpinnerItemViewHolder(View view)
        {
            space = (Space)view.findViewById(R.id.lis_space);
            name = (TextView)view.findViewById(R.id.lis_name_text_view);
            description = (TextView)view.findViewById(R.id.lis_description_text_view);
            filter = (ImageView)view.findViewById(R.id.sis_filter_image_view);
            value = (TextView)view.findViewById(R.id.lis_value_text_view);

            edit = (ImageButton)view.findViewById(R.id.lis_edit_image_button);
            // Every edit button uses the shared handler, which forwards to whatever listener is
            // set when it is tapped.
            edit.setOnClickListener(editClickHandler);
            edit.setImageAlpha(0xa0);

            arrow = (ImageView)view.findViewById(R.id.lis_arrow_image_view);
        }
    }
}
