/*
 * Draws the chooser's flat list of Branch items as two row kinds chosen by Branch.type. Type 0 is
 * a Group category row with indent, expand button, colored label, optional description, checkbox
 * and separator, and type 1 is a Leaf section header. The adapter works on the list it was given,
 * so the owner changes that list and calls notifyDataSetChanged. Clicks on the expand button and
 * checkbox go through two shared listeners that read the bound Group from the view tag and forward
 * to OnCategoryActionListener. The adapter itself changes no item state.
 */
package app.ui.categories;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import soltalio.organizer.R;

import java.util.ArrayList;

import app.data.model.ItemRow;
import app.model.Branch;
import app.model.Group;
import app.model.Leaf;
import theme.Colors;
import app.util.ColorUtil;
import app.util2.ContextUtils;

public class CategoryChooserAdapter extends ArrayAdapter {
    /**
     * Cached once so rows convert dp to pixels with a single multiply.
     */
    final float density;
    final int dividerColor;
    final int descriptionColor;
    final LayoutInflater inflater;

    OnCategoryActionListener listener;

    public CategoryChooserAdapter(Context context, ArrayList items) {
        super(context, R.layout.list_item_categories_chooser_category, items);
        this.inflater = LayoutInflater.from(getContext());
        this.density = ContextUtils.getDensity(context);
        this.dividerColor = Colors.getSeparatorColor(context);
        this.descriptionColor = Colors.getDescriptionTextColor(context);
    }

    /**
     * Shared by all rows. The Group comes from the tag that getCategoryView sets on every bind, so
     * recycled views report their current item.
     */
    final View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onExpandClick((Group) v.getTag());
        }
    };

    final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The CheckBox has already toggled itself when the click arrives, so isChecked() gives
            // the new state.
            onCheckChanged((Group) v.getTag(), ((CheckBox) v).isChecked());
        }
    };

    View getCategoryView(int position, View convertView, ViewGroup parent) {
        CategoryViewHolder viewHolder;
        // The holder is kept in the row's tag, so findViewById runs only when a row is first
        // inflated.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_categories_chooser_category, parent, false);
            viewHolder = new CategoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        final Group item = ((Group) this.getItem(position));
        final ItemRow category = item.item;

        viewHolder.position = position;
        viewHolder.item = item;
        viewHolder.expandButton.setTag(item);
        // Indents by depth: left padding is (depth*12 + 12) dp, so depth 2 at density 2.0 gives
        // (24 + 12) * 2 = 72 px. Right padding is 12 dp.
        viewHolder.expandButton.setPadding((int) (((item.depth * 12) + 12) * this.density), 0, (int) (12F * this.density), 0);
        // Level 0 rows get a plain icon and a disabled button, in line with the fragment ignoring
        // expands at level 0.
        viewHolder.expandButton.setImageResource(category.level == 0
                ? R.drawable.ic_action_category
                : item.expanded ? R.drawable.ic_action_expanded_category : R.drawable.ic_action_collapsed_category
        );
        viewHolder.expandButton.setEnabled(category.level > 0);

        viewHolder.nameView.setText(category.title);
        viewHolder.nameView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        viewHolder.nameView.setTextColor(ColorUtil.nullableContrastColor(item.color));
        // The label takes the item's color or a gray fallback, applied only when its background is
        // a GradientDrawable.
        final int labelColor = item.color != null ? item.color : ContextCompat.getColor(this.getContext(), R.color.gray_d);
        final Drawable background = viewHolder.nameView.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(labelColor);
        }

        final boolean visibleDescription = category.description != null && category.description.length() > 0;
        // A null or empty description hides the view with GONE so it takes no space.
        viewHolder.descriptionView.setText(visibleDescription ? category.description : null);
        viewHolder.descriptionView.setTextColor(this.descriptionColor);
        viewHolder.descriptionView.setVisibility(visibleDescription ? View.VISIBLE : View.GONE);

        viewHolder.checkBox.setTag(item);
        viewHolder.checkBox.setChecked(item.closed);

        final ViewGroup.MarginLayoutParams separatorLayoutParams = (ViewGroup.MarginLayoutParams) viewHolder.separator.getLayoutParams();
        // The separator's left margin is the indent plus 32 and 12 dp, so depth 0 at density 3.0
        // gives (12 + 32 + 12) * 3 = 168 px.
        separatorLayoutParams.setMargins((int) (this.density * (((item.depth * 12) + 12) + 32 + 12)), 0, 0, 0);
        return convertView;
    }

    View getSectionView(int position, View convertView, ViewGroup parent) {
        SectionViewHolder viewHolder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_categories_chooser_section, parent, false);
            viewHolder = new SectionViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SectionViewHolder) convertView.getTag();
        }

        final Leaf section = (Leaf) this.getItem(position);

        // An uncolored header gets gray text on a gray background; a colored one gets contrasting
        // text on the section's color.
        int textColor = section.color != null
                ? ColorUtil.nullableContrastColor(section.color)
                : ContextCompat.getColor(this.getContext(), R.color.gray_3);

        viewHolder.nameView.setText(section.name);
        viewHolder.nameView.setTextColor(textColor);

        convertView.setBackgroundColor(section.color != null
                ? section.color
                : ContextCompat.getColor(this.getContext(), R.color.gray_e));

        return convertView;
    }

    void onCheckChanged(Group item, boolean checked) {
        if (this.listener != null) {
            if (checked) {
                this.listener.onSelect(item);
            } else {
                this.listener.onDeselect(item);
            }
        }
    }

    void onExpandClick(Group group) {
        if (this.listener != null) {
            // The choice uses the flag before any change, so a collapsed group asks to expand and
            // an expanded one asks to collapse.
            if (group.expanded) {
                this.listener.onCollapse(group);
            } else {
                this.listener.onExpand(group);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item type doubles as the view type, so it has to be 0 or 1 to stay within
        // getViewTypeCount.
        return ((Branch) this.getItem(position)).type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers are not clickable, so ListView item clicks reach the owner only for
        // Group rows.
        return ((Branch) this.getItem(position)).type == 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = ((Branch) this.getItem(position)).type;
        switch (type) {
            case 0:
                return this.getCategoryView(position, convertView, parent);
            case 1:
                return this.getSectionView(position, convertView, parent);
        }
        return null;
    }

    public void setListener(OnCategoryActionListener listener) {
        this.listener = listener;
    }

    public interface OnCategoryActionListener {
        void onCollapse(Group group);

        void onDeselect(Group group);

        void onExpand(Group group);

        void onSelect(Group group);
    }

    static class SectionViewHolder {
        final TextView nameView;

        public SectionViewHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.liccs_name_text_view);
        }
    }

    /**
     * Not static because it attaches the adapter's shared listeners and divider color.
     */
    class CategoryViewHolder {
        final TextView descriptionView;
        final CheckBox checkBox;
        final ImageButton expandButton;
        int position;
        Group item;
        final View separator;
        final TextView nameView;

        CategoryViewHolder(View view) {
            this.expandButton = (ImageButton) view.findViewById(R.id.cli_expand_collapse_task_button);
            this.expandButton.setOnClickListener(expandClickListener);
            this.nameView = (TextView) view.findViewById(R.id.cli_item_name);
            this.descriptionView = (TextView) view.findViewById(R.id.cli_item_description);
            this.checkBox = (CheckBox) view.findViewById(R.id.ccli_category_check_box);
            this.checkBox.setOnClickListener(checkClickListener);
            this.separator = view.findViewById(R.id.cli_separator_view);
            this.separator.setBackgroundColor(dividerColor);
        }
    }
}
