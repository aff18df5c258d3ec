/*
 * Renders a flat list of category rows and section header rows for a chooser list, picking the row
 * kind from each item's type field (0 for a category, 1 for a section). Category rows are indented
 * by nesting depth, tinted with the category color, show a check mark when their id matches the
 * selected id, and carry an expand/collapse button. The adapter changes no expansion state itself:
 * the shared click listener reads the Group stored in the button's tag and forwards an expand or
 * collapse request to the registered CategoryToggleListener. Only category rows are enabled for
 * clicks.
 */
package app.categories;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import soltalio.organizer.R;

import app.data.model.ItemRow;
import app.util.ColorUtil;
import app.util2.ContextUtils;

import theme.Colors;

import app.model.Group;
import app.model.Branch;
import app.model.Leaf;

import java.util.ArrayList;

/**
 * Raw ArrayAdapter whose elements are cast to Branch, Group or Leaf at every position, so the
 * backing list must hold only those kinds or binding fails with a ClassCastException.
 */
public class CategoriesSelectorAdapter extends ArrayAdapter {
    final LayoutInflater inflater;
    /**
     * Screen density, multiplied into every dp value below to get pixels.
     */
    final float density;
    final int separatorColor;
    final int textColor;

    /**
     * One listener shared by all category rows; it learns which row was tapped from the Group put
     * in the button's tag at bind time, so recycled rows need no new listener.
     */
    final View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Group item = (Group) v.getTag();
            notifyToggle(item);
        }
    };

    /**
     * Null until setListener is called; toggle taps are dropped while it is null.
     */
    CategoryToggleListener listener;
    /**
     * Id of the category that shows the check mark; 0 until setSelectedId is called.
     */
    long selectedId;


    CategoriesSelectorAdapter(Context context, ArrayList objects) {
        super(context, R.layout.list_item_categories_selector_category, objects);
        inflater = LayoutInflater.from(this.getContext());

        density = ContextUtils.getDensity(context);

        separatorColor = Colors.getSeparatorColor(context);
        textColor = Colors.getDescriptionTextColor(context);
    }

    /**
     * Inflates and attaches a CategoryViewHolder only when no recycled view is given; a recycled
     * view must have been built here too, which the view type from getItemViewType keeps true, or
     * the holder cast fails.
     */
    View buildCategoryView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        CategoryViewHolder holder;
        if (result == null) {
            result = inflater.inflate(R.layout.list_item_categories_selector_category, parent, false);
            holder = new CategoryViewHolder(result);
            result.setTag(holder);
        } else {
            holder = (CategoryViewHolder) result.getTag();
        }

        Group item = (Group) this.getItem(position);
        ItemRow data = item.item;

        holder.depth = position;
        holder.category = item;

        holder.expandButton.setTag(item);
        // Left indent is a 12 dp base plus 12 dp per depth level: depth 2 gives (12 + 24) dp, or
        // 108 px at density 3.
        holder.expandButton.setPadding((int) ((12 + (item.depth * 12)) * density),
                0, (int) (12 * density), 0);
        // Level 0 categories get a fixed icon and a disabled button; deeper ones show the expanded
        // or collapsed icon matching item.expanded.
        holder.expandButton.setImageResource(data.level == 0 ? R.drawable.ic_action_category :
                (item.expanded ? R.drawable.ic_action_expanded_category : R.drawable.ic_action_collapsed_category));
        holder.expandButton.setEnabled(data.level > 0);

        holder.nameText.setText(data.title);
        holder.nameText.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        // Text color is derived from the possibly null category color, while the background fill
        // falls back to gray_d when that color is null.
        holder.nameText.setTextColor(ColorUtil.nullableContrastColor(item.color));
        Integer category_color = item.color;
        int color = category_color != null ? category_color.intValue()
                : ContextCompat.getColor(this.getContext(), R.color.gray_d);

        // Only a GradientDrawable background is recolored; any other background keeps its own
        // color.
        Drawable bg = holder.nameText.getBackground();
        if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setColor(color);
        }

        // Null and empty descriptions both hide the line with GONE so the row shrinks.
        boolean has_description = data.description != null && data.description.length() > 0;
        holder.descriptionText.setText(has_description ? data.description : null);
        holder.descriptionText.setTextColor(this.textColor);
        holder.descriptionText.setVisibility(has_description ? View.VISIBLE : View.GONE);

        // INVISIBLE rather than GONE keeps the check mark's space, so row content does not shift
        // when the selection moves.
        holder.checkImage.setVisibility(item.id == selectedId ? View.VISIBLE : View.INVISIBLE);

        ViewGroup.MarginLayoutParams lpa =
                (ViewGroup.MarginLayoutParams) holder.separator.getLayoutParams();
        // Separator starts past the indent, the 12 dp right padding and 32 dp more: depth 2 gives
        // 36 + 12 + 32 = 80 dp.
        lpa.setMargins((int) (((12 + (item.depth * 12)) + 12 + 32) * density), 0, 0, 0);

        return result;
    }

    /**
     * The title uses a contrast color of the section color over a background of that color; with a
     * null color it falls back to gray_3 text on gray_e.
     */
    View buildSectionView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        SectionViewHolder holder;
        if (result == null) {
            result = inflater.inflate(R.layout.list_item_categories_chooser_section, parent, false);
            holder = new SectionViewHolder(result);
            result.setTag(holder);
        } else {
            holder = (SectionViewHolder) result.getTag();
        }

        Leaf item = (Leaf) this.getItem(position);

        Integer section_color = item.color;
        int color = section_color != null ? ColorUtil.nullableContrastColor(section_color)
                : ContextCompat.getColor(this.getContext(), R.color.gray_3);

        holder.titleText.setText(item.name);
        holder.titleText.setTextColor(color);

        Integer bk_color = item.color;
        result.setBackgroundColor(bk_color != null ? bk_color.intValue() : ContextCompat.getColor(this.getContext(), R.color.gray_e));

        return result;
    }

    /**
     * Requests collapse for an expanded group and expand otherwise; does nothing when no listener
     * is set.
     */
    void notifyToggle(Group item) {
        CategoryToggleListener list = this.listener;
        if (list != null) {
            if (item.expanded) {
                list.onCollapse(item);
            } else {
                list.onExpand(item);
            }
        }
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    public void setListener(CategoryToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the item's type as is, so every type must be 0 or 1 to stay below getViewTypeCount
     * and let ListView hand each builder only views it made.
     */
    @Override
    public int getItemViewType(int position) {
        return ((Branch) this.getItem(position)).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = ((Branch) this.getItem(position)).type;
        switch (type) {
            case 0:
                return buildCategoryView(position, convertView, parent);
            case 1:
                return buildSectionView(position, convertView, parent);
            default:
                return null;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Section headers (type 1) are disabled, so ListView reports item clicks only for category
     * rows.
     */
    @Override
    public boolean isEnabled(int position) {
        return ((Branch) this.getItem(position)).type == 0;
    }

    /**
     * Inner rather than static because it reads the adapter's shared expand listener and separator
     * color when created.
     */
    class CategoryViewHolder {
        final ImageButton expandButton;
        final TextView nameText;
        final TextView descriptionText;
        final ImageView checkImage;
        final View separator;

        int depth;
        Group category;

        CategoryViewHolder(View v) {
            expandButton = (ImageButton) v.findViewById(R.id.cli_expand_collapse_task_button);
            expandButton.setOnClickListener(expandClickListener);

            nameText = (TextView) v.findViewById(R.id.cli_item_name);
            descriptionText = (TextView) v.findViewById(R.id.cli_item_description);

            checkImage = (ImageView) v.findViewById(R.id.licsc_check_image_view);

            separator = v.findViewById(R.id.cli_separator_view);
            // Set once per inflated row, since the separator color is the same for every row.
            separator.setBackgroundColor(separatorColor);
        }
    }

    static class SectionViewHolder {
        final TextView titleText;

        public SectionViewHolder(View v) {
            titleText = (TextView) v.findViewById(R.id.liccs_name_text_view);
        }
    }

    /**
     * Receives expand or collapse requests from a row's button; implementations change
     * Group.expanded and refresh the list.
     */
    public interface CategoryToggleListener {
        void onExpand(Group item);

        void onCollapse(Group item);
    }
}
