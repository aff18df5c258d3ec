/*
 * Draws each CategoryNode of the selector's list as one row. A row has a color strip, an icon
 * indented by depth, the name and optional description, a filter icon, a check mark on the chosen
 * id and an indented separator. The dialog sets the chosen id and whether filter icons show, then
 * calls notifyDataSetChanged to redraw. Density and theme colors are read once in the constructor.
 */
package app.ui.selector;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import soltalio.organizer.R;

import app.util.DisplayUtils;

import java.util.ArrayList;

import app.data.model.ItemSummary;

import theme.Colors;

import app.model2.CategoryNode;

import app.util2.ContextUtils;

public class SectionListAdapter extends ArrayAdapter {
    final LayoutInflater inflater;
    long lastSelectedId;
    boolean showChecks;
    final int textColor;
    final float density;
    final int separatorColor;

    public SectionListAdapter(Context context, ArrayList items) {
        // getView inflates its own row layout, so this layout id matters only to ArrayAdapter's
        // own view code, such as drop-down views.
        super(context, R.layout.list_item_categories_selector_category, items);
        inflater = LayoutInflater.from(getContext());
        density = ContextUtils.getDensity(context);
        separatorColor = Colors.getSeparatorColor(context);
        textColor = Colors.getTextColor(context);
    }

    public void setShowChecks(boolean showChecks) {
        this.showChecks = showChecks;
    }

    public void setLastSelectedId(long lastSelectedId) {
        this.lastSelectedId = lastSelectedId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        int paintFlags;
        int color;
        View view;
        // Rows are reused: a recycled view already carries its ViewHolder in its tag, so view
        // lookups run once per inflated row.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_sections_selector_section, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            view = convertView;
        }
        CategoryNode categoryNode = (CategoryNode) getItem(position);
        ItemSummary itemSummary = categoryNode.source;
        viewHolder.colorView.setBackgroundColor(categoryNode.color != null ? categoryNode.color.intValue() : DisplayUtils.transparent);
        ImageView imageView = viewHolder.expandCollapseImage;
        // Indent in dp is 12 per depth level plus 12. For example, depth 2 gives 36 dp, which is
        // 72 px at density 2.
        int depth = (categoryNode.depth * 12) + 12;
        float density = this.density;
        imageView.setPadding((int) (depth * density), 0, (int) (density * 12.0f), 0);
        viewHolder.expandCollapseImage.setImageResource(itemSummary.level == 0 ? R.drawable.pri_0_0 : R.drawable.ic_action_collapse_task);
        // 32 is Paint.FAKE_BOLD_TEXT_FLAG, so items with children draw name and description in
        // fake bold; other rows pass 0.
        if (itemSummary.level > 0) {
            paintFlags = 32;
        } else {
            paintFlags = 0;
        }
        viewHolder.itemName.setText(itemSummary.title);
        viewHolder.itemName.setPaintFlags(paintFlags);
        viewHolder.itemName.setTextColor(textColor);
        if (categoryNode.color != null) {
            color = categoryNode.color.intValue();
        } else {
            color = DisplayUtils.transparent;
        }
        Drawable background = viewHolder.itemName.getBackground();
        // Only a GradientDrawable background is tinted; any other background keeps its own color.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        }
        // A null or empty description hides the view with GONE (8) so the row shrinks; otherwise
        // the view is VISIBLE (0).
        boolean hasDescription = itemSummary.description != null && itemSummary.description.length() > 0;
        String description = itemSummary.description;
        if (!hasDescription) {
            description = null;
        }
        viewHolder.itemDescription.setText(description);
        viewHolder.itemDescription.setPaintFlags(paintFlags);
        viewHolder.itemDescription.setTextColor(textColor);
        viewHolder.itemDescription.setVisibility(hasDescription ? 0 : 8);
        // Needs both the dialog's showChecks and at least one set flag bit on the item.
        viewHolder.filterImage.setVisibility(showChecks && itemSummary.hasFlags() ? 0 : 8);
        // Unselected rows hide the check with INVISIBLE (4), so the row keeps its width. The
        // separator after it is indented by the row indent plus 44 dp; for example, 36 + 44 = 80
        // dp, which is 160 px at density 2.
        viewHolder.checkImage.setVisibility(itemSummary.id != lastSelectedId ? 4 : 0);
        ((ViewGroup.MarginLayoutParams) viewHolder.separatorView.getLayoutParams()).setMargins((int) ((((depth) + 32) + 12) * density), 0, 0, 0);
        // Tints the row with the node color at alpha min(48, alpha / 2), so an opaque 255 gives 48
        // and an alpha of 80 gives 40. A color equal to DisplayUtils.transparent leaves the row
        // clear.
        if (color != DisplayUtils.transparent) {
            viewHolder.contentContainer.setBackgroundColor(Color.argb(Math.min(48, Color.alpha(color) / 2), Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            viewHolder.contentContainer.setBackgroundColor(DisplayUtils.transparent);
        }
        return view;
    }

    class ViewHolder {
        final View contentContainer;
        final View colorView;
        final ImageView expandCollapseImage;
        final TextView itemName;
        final TextView itemDescription;
        final ImageView checkImage;
        final ImageView filterImage;
        final View separatorView;

        /**
         * Looks up each child view once. The separator color is set only here, since it is the
         * same for every row.
         */
        ViewHolder(View view) {
            contentContainer = view.findViewById(R.id.liss_content_container);
            colorView = view.findViewById(R.id.liss_color_view);
            expandCollapseImage = (ImageView) view.findViewById(R.id.liss_expand_collapse_image_view);
            itemName = (TextView) view.findViewById(R.id.liss_item_name);
            itemDescription = (TextView) view.findViewById(R.id.liss_item_description);
            checkImage = (ImageView) view.findViewById(R.id.liss_check_image_view);
            filterImage = (ImageView) view.findViewById(R.id.liss_filter_image_view);
            separatorView = view.findViewById(R.id.liss_separator_view);
            separatorView.setBackgroundColor(separatorColor);
        }
    }
}
