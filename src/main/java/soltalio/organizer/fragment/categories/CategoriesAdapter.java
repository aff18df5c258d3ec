/*
 * Feeds a RecyclerView with a flat list of Branch rows, drawing each one either as a colored
 * section header or as an indented category row with an expand arrow, an options button and a drag
 * handle. onCreateViewHolder picks the holder class from getItemViewType, and each bind fills the
 * views and stores the holder as the tag on its clickable views. One set of listener objects per
 * adapter is shared by every holder; each reads the holder back from the tagged view and forwards
 * to a dispatch method, which calls the single CategoryListener if one is set. The edit-mode and
 * filter flags are read only inside bind, so they affect only rows bound after they change.
 */
package soltalio.organizer.fragment.categories;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import soltalio.organizer.R;
import app.model.Leaf;
import app.model.Branch;
import app.model.Group;
import theme.Colors;
import app.data.model.ItemRow;
import app.util.ColorUtil;
import app.util2.ColorUtils;
import app.util2.ContextUtils;
import app.util2.ListUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows a flat list of sections and categories. getItemViewType takes Branch.kind: 1 is a
 * section (Leaf), 0 is a category (Group). Any other kind gets no holder from
 * onCreateViewHolder.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.BaseViewHolder> {

    //region Listener Interface

    public interface CategoryListener {
        /**
         * Every callback receives the holder taken from the touched view's tag, so a receiver can
         * read the bound node or section from it.
         */
        void onCategoryActionLongClick(CategoryViewHolder holder);
        void onCategoryAction(CategoryViewHolder holder);
        void onCategoryDragStart(CategoryViewHolder holder);
        void onCategoryExpandLongClick(CategoryViewHolder holder);
        void onCategoryLongClick(CategoryViewHolder holder);
        void onCategoryExpand(CategoryViewHolder holder);
        void onCategoryCollapse(CategoryViewHolder holder);
        void onCategoryClick(CategoryViewHolder holder);
        void onSectionClick(SectionViewHolder holder);
    }

    //endregion


    //region BaseViewHolder

    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Holds the Branch from the latest bind; each subclass also keeps its own typed cast of
         * the same object.
         */
        Branch item;

        void bind(Branch item) {
            this.item = item;
        }
    }

    //endregion


    //region Section Layout View Holder

    class SectionViewHolder extends BaseViewHolder {

        final TextView nameView;
        final ImageButton actionButton;

        /**
         * Only the options button gets a click listener, so a tap elsewhere on a section row is
         * not reported.
         */
        SectionViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.lits_name_text_view);
            actionButton = itemView.findViewById(R.id.lits_action_button);
            actionButton.setOnClickListener(sectionClickListener);
        }

        Leaf section;

        @Override
        void bind(Branch item) {
            super.bind(item);
            // A row whose type is 1 must hold a Leaf, or this cast throws ClassCastException.
            section = (Leaf) item;
            itemView.setTag(this);

            // A section without its own color falls back to the adapter's default section color,
            // and the light or dark test below uses the resolved value.
            int backgroundColor = section.color != null ? section.color : defaultSectionColor;
            boolean isBackgroundLight = ColorUtils.isModeratelyLight(backgroundColor);

            nameView.setText(section.name);
            // The contrast color is taken only from the section's own color; the default
            // background pairs with the fixed default text color instead.
            nameView.setTextColor(
                    section.color != null
                            ? ColorUtil.nullableContrastColor(section.color)
                            : defaultTextColor
            );

            actionButton.setTag(this);
            // A light background gets the gray options icon and a dark one the white icon, so the
            // button stays visible on either.
            actionButton.setImageResource(isBackgroundLight
                    ? R.drawable.ic_action_options_light_gray
                    : R.drawable.ic_action_options_white
            );

            itemView.setBackgroundColor(backgroundColor);
        }
    }

    //endregion


    //region CategoryViewHolder

    class CategoryViewHolder extends BaseViewHolder {

        final RelativeLayout expandContainer;
        final View contentContainer;
        final ImageView expandImageView;
        final TextView nameView;
        final TextView descriptionView;
        final ImageView easyAssignImageView;
        final ImageView filterBadgeView;
        final ImageButton categoryActionButton;
        final ImageView dragImageView;
        final View separatorView;
        final ImageView filterImageView;

        CategoryViewHolder(View itemView) {
            super(itemView);
            // The whole row reports clicks and long clicks, while the expand area, options button
            // and drag handle get listeners of their own below.
            itemView.setOnClickListener(categoryClickListener);
            itemView.setOnLongClickListener(categoryLongClickListener);
            contentContainer = itemView.findViewById(R.id.licc_content_container);
            filterImageView = itemView.findViewById(R.id.licc_filter_image_view);

            expandContainer = itemView.findViewById(R.id.licc_expand_collapse_container);
            expandContainer.setOnClickListener(expandClickListener);
            expandContainer.setOnLongClickListener(expandLongClickListener);

            expandImageView = itemView.findViewById(R.id.licc_expand_collapse_image_view);
            nameView = itemView.findViewById(R.id.licc_item_name);
            descriptionView = itemView.findViewById(R.id.licc_item_description);
            easyAssignImageView = itemView.findViewById(R.id.licc_easily_assign_image_view);
            filterBadgeView = itemView.findViewById(R.id.licc_filter_image_view);
            categoryActionButton = itemView.findViewById(R.id.licc_category_action_button);
            categoryActionButton.setOnClickListener(actionClickListener);
            categoryActionButton.setOnLongClickListener(actionLongClickListener);
            dragImageView = itemView.findViewById(R.id.licc_drag_image_view);
            // The drag handle reacts to touch rather than to clicks, so a drag can start on the
            // first finger-down.
            dragImageView.setOnTouchListener(dragTouchListener);
            separatorView = itemView.findViewById(R.id.licc_separator_view);
            separatorView.setBackgroundColor(separatorColor);
        }

        Group node;

        @Override
        void bind(Branch item) {
            super.bind(item);
            // A row whose type is 0 must hold a Group, or this cast throws ClassCastException.
            node = (Group) item;
            itemView.setTag(this);

            // Remove background color.
            contentContainer.setBackgroundColor(Color.TRANSPARENT);

            // Category.
            final ItemRow categoryRow = node.item;

            // Filter image view. Should only be visible if filter is enabled and category has flags.
            filterImageView.setVisibility((filterEnabled && categoryRow.hasFlags()) ? View.VISIBLE : View.GONE);

            // Expand container. // When clicked it will expand/collapse the category.
            expandContainer.setTag(this);

            // Expand image view.
            applyIndent(item.depth);
            // Top-level categories (level 0) get the plain category icon, and deeper levels get
            // the collapsed-category arrow.
            expandImageView.setImageResource(categoryRow.level == 0
                    ? R.drawable.ic_action_category
                    : R.drawable.ic_action_collapsed_category
            );
            // The rotation is set on every bind, so a recycled row, or one left over from an
            // expand animation, always matches node.expanded.
            expandImageView.setRotation(node.expanded ? 90 : 0);

            // Name.
            nameView.setText(categoryRow.title);
            // This replaces every paint flag on the name view with fake bold alone.
            nameView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG); // Fake bold text.
            nameView.setTextColor(ColorUtil.nullableContrastColor(node.color));
            // The name background is tinted only when the layout gives it a GradientDrawable; its
            // color is the node's color, or the default tint when the node has none.
            android.graphics.drawable.Drawable background = nameView.getBackground();
            if (background instanceof GradientDrawable) {
                Integer bg = node.color;
                ((GradientDrawable) background).setColor(bg != null ? bg : defaultTintColor);
            }

            // Description.
            boolean hasDescription = categoryRow.description != null && categoryRow.description.length() > 0;
            // Passing null clears text left over from the row's previous item when there is no
            // description.
            descriptionView.setText(hasDescription ? categoryRow.description : null);
            descriptionView.setTextColor(infoTextColor);
            // A null or empty description removes the view from layout with GONE, so the row takes
            // no space for it.
            descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

            // Easy assign image.
            easyAssignImageView.setVisibility(categoryRow.hidden ? View.VISIBLE : View.GONE);

            // Filter badge.
            filterBadgeView.setVisibility((filterEnabled && categoryRow.hasFlags()) ? View.VISIBLE : View.GONE);

            // Action button.
            categoryActionButton.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
            // The options button is INVISIBLE in edit mode, keeping its space, and it gets its tag
            // only outside edit mode.
            if (!editMode) {
                categoryActionButton.setImageResource(R.drawable.ic_action_options_light_gray);
                categoryActionButton.setTag(this);
            }

            // Drag image.
            dragImageView.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
            // The drag handle gets its tag only while edit mode is on, so drag touches depend on
            // the row having been bound in edit mode.
            if (editMode) {
                dragImageView.setTag(this);
                dragImageView.setFocusable(true);
                dragImageView.setClickable(true);
            }
        }

        void applyIndent(int depth) {
            // Worked example: at depth 2 the indent is 12 + 16 * 2 = 44 dp, so on a 2.0 density
            // screen the arrow gets an 88 px left margin and a 12 px right margin.
            int indent = DEFAULT_INDENT + INDENT_STEP * depth;
            float density = CategoriesAdapter.this.density;

            // Expand image view.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) expandImageView.getLayoutParams();
            int paddingEnd = EXPAND_IMAGE_PADDING_END;
            layoutParams.setMargins((int) (indent*density), 0, (int) (paddingEnd *density), 0);
            expandImageView.setLayoutParams(layoutParams);

            // Separator.
            ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) separatorView.getLayoutParams();
            // The separator starts after the indent, the arrow width and its end padding, which is
            // (44 + 32 + 6) * 2 = 164 px for the example above.
            layoutParams2.setMargins((int) ((indent + EXPAND_SIZE + paddingEnd)*density), 0, 0, 0);
        }
    }

    //endregion


    //region Fields and Setup

    static final int EXPAND_SIZE = 32;
    /**
     * These sizes are in dp and are multiplied by the display density in applyIndent.
     */
    static final int DEFAULT_INDENT = 12;
    static final int INDENT_STEP = 16;
    static final int EXPAND_IMAGE_PADDING_END = 6;

    /**
     * The colors and the density are read once here and shared by every holder the adapter
     * creates.
     */
    final Context context;
    final LayoutInflater inflater;
    final float density;
    final int separatorColor;
    final int defaultSectionColor;
    final int defaultTextColor;
    final int infoTextColor;
    final int defaultTintColor;

    /**
     * Both flags are read only inside bind, so their setters take effect as rows are bound again.
     */
    boolean editMode;
    boolean filterEnabled;

    CategoryListener listener;

    CategoriesAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        density = ContextUtils.getDensity(context);

        separatorColor = Colors.getSeparatorColor(context);
        defaultSectionColor = ContextCompat.getColor(context, R.color.gray_e);
        defaultTextColor = ContextCompat.getColor(context, R.color.gray_3);
        infoTextColor = ContextCompat.getColor(context, R.color.gray_7);
        defaultTintColor = ContextCompat.getColor(context, R.color.gray_d);
    }

    //endregion


    //region Listeners

    final View.OnClickListener sectionClickListener = view ->
            handleSectionClick(view);

    /**
     * The view's tag is the holder set in bind, which is how one shared listener finds which row
     * was touched.
     */
    private void handleSectionClick(View view) {
        dispatchSectionClick((SectionViewHolder) view.getTag());
    }

    final View.OnClickListener categoryClickListener = view ->
            handleCategoryClick(view);

    private void handleCategoryClick(View view) {
        dispatchCategoryClick((CategoryViewHolder) view.getTag());
    }

    final View.OnLongClickListener categoryLongClickListener = view ->
            handleCategoryLongClick(view);

    private boolean handleCategoryLongClick(View view) {
        return dispatchCategoryLongClick((CategoryViewHolder) view.getTag());
    }

    final View.OnClickListener expandClickListener = view ->
            handleExpandClick(view);

    private void handleExpandClick(View view) {
        dispatchExpandClick((CategoryViewHolder) view.getTag());
    }

    final View.OnLongClickListener expandLongClickListener = view ->
            handleExpandLongClick(view);

    private boolean handleExpandLongClick(View view) {
        return dispatchExpandLongClick((CategoryViewHolder) view.getTag());
    }

    final View.OnClickListener actionClickListener = view ->
            handleActionClick(view);

    private void handleActionClick(View view) {
        dispatchActionClick((CategoryViewHolder) view.getTag());
    }

    final View.OnLongClickListener actionLongClickListener = view ->
            handleActionLongClick(view);

    private boolean handleActionLongClick(View view) {
        return dispatchActionLongClick((CategoryViewHolder) view.getTag());
    }

    final View.OnTouchListener dragTouchListener = (view, motionEvent) ->
            handleDragTouch(view, motionEvent);

    private boolean handleDragTouch(View view, MotionEvent motionEvent) {
        return dispatchDragTouch(view, motionEvent);
    }

    //endregion


    //region Event Dispatchers

    void dispatchSectionClick(SectionViewHolder holder) {
        if (listener != null) listener.onSectionClick(holder);
    }

    void dispatchCategoryClick(CategoryViewHolder holder) {
        if (listener != null) listener.onCategoryClick(holder);
    }

    /**
     * This returns true even without a listener, so a long click on a category row is always
     * consumed.
     */
    boolean dispatchCategoryLongClick(CategoryViewHolder holder) {
        if (listener != null) listener.onCategoryLongClick(holder);
        return true;
    }

    void dispatchExpandClick(CategoryViewHolder holder) {
        // Nothing happens, not even the animation, unless a listener is set and the category is
        // below level 0.
        if (listener != null && holder.node.item.level > 0)
            if (holder.node.expanded) {
                // The arrow animates over 150 ms toward an angle chosen from node.expanded at the
                // moment of the click; the next bind sets the rotation again from node.expanded.
                holder.expandImageView.animate().rotation(0).setDuration(150).start();
                listener.onCategoryExpand(holder);
            }
            else {
                holder.expandImageView.animate().rotation(90).setDuration(150).start();
                listener.onCategoryCollapse(holder);
            }
    }

    boolean dispatchExpandLongClick(CategoryViewHolder holder) {
        if (listener != null) listener.onCategoryExpandLongClick(holder);
        return true; // Consume the event.
    }

    void dispatchActionClick(CategoryViewHolder holder) {
        if (listener != null) listener.onCategoryAction(holder);
    }

    boolean dispatchActionLongClick(CategoryViewHolder holder) {
        if (listener != null) listener.onCategoryActionLongClick(holder);
        return true; // Consume the event.
    }

    /**
     * The listener is told only on ACTION_DOWN. Returning false leaves the touch sequence
     * unconsumed, so other handlers still receive it.
     */
    boolean dispatchDragTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && listener != null) listener.onCategoryDragStart((CategoryViewHolder) view.getTag());
        return false; // Do not consume the event.
    }

    //endregion


    //region Adapter Interface

    final ArrayList<Branch> items = new ArrayList<>();

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: return new SectionViewHolder(inflater.inflate(R.layout.list_item_categories_section, parent, false));
            case 0: return new CategoryViewHolder(inflater.inflate(R.layout.list_item_categories_category, parent, false));
        }
        // Any view type other than 0 or 1 gets a null holder.
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Binding runs through the holder's own bind override, so the item's type must match the
        // holder class that onCreateViewHolder built for it.
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The argument's contents are copied into the adapter's own list, so the caller's list is not
     * kept, and the whole list is redrawn.
     */
    public void setItems(ArrayList<Branch> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * No change notification is sent here; rows already on screen keep their old state until they
     * are bound again.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    public void setListener(CategoryListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The value must be 0 or 1 to match the cases in onCreateViewHolder.
        return items.get(position).type;
    }

    //endregion


    //region Manipulation

    public int indexOf(Branch item) {
        // The lookup uses the items' equals and returns -1 when no item matches.
        return items.indexOf(item);
    }

    public boolean moveItem(int fromPosition, int toPosition) {
        // An out-of-range position returns false with no change, while equal positions return true
        // without touching the list.
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= items.size() || toPosition >= items.size()) return false;
        if (fromPosition == toPosition) return true;
        // Adjacent swaps shift the item one step at a time. Moving from 1 to 4 swaps (1,2), (2,3)
        // and (3,4), so the moved item lands at 4 and the old items 2 to 4 each move up by one.
        if (fromPosition < toPosition) for (int i = fromPosition; i < toPosition; i++) Collections.swap(items, i, i + 1);
        else for (int i = fromPosition; i > toPosition; i--) Collections.swap(items, i, i - 1);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public boolean insertItems(int position, ArrayList<?> items) {
        boolean result = ListUtils.insertAll(this.items, position, items);
        // The inserted range is reported to the RecyclerView only when insertAll succeeds, and its
        // size is the size of the given list.
        if (result) notifyItemRangeInserted(position, items.size());
        return result;
    }

    public boolean removeRange(int position, int itemCount) {
        boolean result;
        // A count of zero or less changes nothing, sends no notification and still returns true.
        if (itemCount > 0) {
            result = ListUtils.removeRange(items, position, itemCount);
            if (result) notifyItemRangeRemoved(position, itemCount);
        }
        else result = true;
        return result;
    }

    //endregion

}
