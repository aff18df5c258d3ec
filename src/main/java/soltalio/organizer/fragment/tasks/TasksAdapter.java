/*
 * Feeds a RecyclerView with a flat list of tree nodes (tasks, notes and section, category and date
 * headers), picks one of five row holders for each node, and binds each row from its node, its
 * AlarmItem and the adapter's display settings. The owner fills the list with setItems or edits it
 * through insertItems, removeItems and moveItem, which send matching change notifications. The
 * owner sets sort mode, action mode, search query, section id and display options through setters
 * that do not notify, so rows pick up new settings only when they are bound again. All holders
 * read the adapter's shared colors, paddings, date formatter and thumbnail cache, and pass user
 * gestures to a single TaskListener. Task rows with a running effort register with a RefreshTimer
 * whose ticks redraw their elapsed time, and task and note rows with media load thumbnails lazily
 * from a pre-draw listener, keeping only the bitmap of their newest request.
 */
package soltalio.organizer.fragment.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.view.highlighted.HighlightedTextView;

import app.util.ColorUtil;
import app.util.DisplayUtils;
import app.util.TimeUtil;
import app.format.DateFormatter;
import app.timeline.model.TreeNode;
import app.timeline.model.EventEntry;
import app.timeline.model.ListEntry;
import app.timeline.model.TitledEntry;
import app.timeline.model.TaskItem;
import app.data.model.AlarmItem;
import app.data.model.CategoryNode;
import app.data.model.Tag;
import theme.Colors;
import app.thumbnail.ThumbnailCache;
import timer.RefreshTimer;
import app.util2.ColorUtils;
import app.util2.ContextUtils;
import app.util2.ListUtils;
import app.util2.StringFormat;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Per-row view state lives in the inner holder classes, which read this adapter's fields at bind
 * time; the adapter itself keeps only the node list, display settings and resources resolved once
 * in the constructor.
 */
public class TasksAdapter extends RecyclerView.Adapter implements RefreshTimer.TickListener {

    /**
     * Each callback receives the holder, from which the listener can read the bound node (entry,
     * section, category or dateEntry) and the holder's adapter position. Every call site checks
     * listener for null first, so an adapter without a listener ignores input.
     */
    public interface TaskListener {

        void onExpand(TaskHolder taskHolder);
        void onCollapse(TaskHolder taskHolder);
        void onTaskToggle(TaskHolder taskHolder);
        void onActionLongClick(TaskHolder taskHolder);
        void onActionClick(TaskHolder taskHolder);
        void onPriorityModeClick(TaskHolder taskHolder);
        void onDateModeClick(TaskHolder taskHolder);
        void onIncrementClick(TaskHolder taskHolder);
        void onPlayClick(TaskHolder taskHolder);
        void onPauseClick(TaskHolder taskHolder);
        void onIterationClick(TaskHolder taskHolder);
        void onIterationIncrementClick(TaskHolder taskHolder);
        void onOptionsClick(TaskHolder taskHolder);
        /**
         * Takes a BaseHolder because both task and note rows fire it, on ACTION_DOWN over their
         * drag handle.
         */
        void onDragStart(BaseHolder baseHolder);
        void onIconClick(TaskHolder taskHolder);
        void onIconLongClick(TaskHolder taskHolder);
        void onItemClick(TaskHolder taskHolder);
        void onItemLongClick(TaskHolder taskHolder);
        /**
         * Takes an ItemHolder because both task and note rows fire it when their media card is
         * tapped.
         */
        void onMediaClick(ItemHolder itemHolder);
        void onDateClick(DateHolder dateHolder);
        void onSectionClick(SectionHolder sectionHolder);
        void onCategoryClick(CategoryHolder categoryHolder);
        void onNoteClick(NoteHolder noteHolder);
        void onNoteLongClick(NoteHolder noteHolder);
    }

    final Context context;
    final LayoutInflater inflater;
    /**
     * Untyped list of TreeNode objects that sets the item count and view types. getItems returns
     * this live list, so edits made through it send no change notifications; the mutating methods
     * below send them.
     */
    final ArrayList items = new ArrayList();
    /**
     * Converts dp values to pixels for every margin, padding and chip size computed here.
     */
    final ContextUtils.DipConverter dip;
    /**
     * The three row paddings, 4, 8 and 12 dp, chosen per task row near the end of bind by how busy
     * the mark strip is.
     */
    final int smallPadding;
    final int mediumPadding;
    final int largePadding;
    final int categoryTextColor;
    final int separatorColor;
    /**
     * Theme primary color passed through ColorUtils.highAlpha, used for task date text unless the
     * row is in the selected state.
     */
    final int dateColor;
    final int descriptionColor;
    final int completedTextColor;
    final int selectedTextColor;
    final int textColor;
    final int defaultCategoryColor;
    final int sectionTextColor;
    /**
     * Formats the date line of task and note rows, as relative days or times.
     */
    final DateFormatter dateFormatter;
    /**
     * Shared cache that task and note rows ask for media thumbnails; results come back through
     * each holder's onBitmap.
     */
    final ThumbnailCache thumbnailCache;
    final Colors colors;
    /**
     * Ticks call onTick with every item view added to it; task rows add themselves while their
     * effort timer is visible and remove themselves otherwise.
     */
    final RefreshTimer ticker;

    /**
     * Nullable; every gesture handler skips its callback while this is null.
     */
    TaskListener listener;
    /**
     * Id of the section on screen: in sort mode 2 a top-level task shows its section label only
     * when its own sectionId differs from this.
     */
    long sectionId;
    /**
     * Read at bind time: mode 2 enables the deadline-based date, section label, pin and overdue
     * marks, mode 5 with the timer turns the action into play/pause, mode 10 turns on search
     * highlighting, and modes 0, 3, 5, 7 and 8 decide which rows get a drag handle.
     */
    int sortMode;
    /**
     * Mode 0 gives the action button a state-dependent role, 1 a priority action, 2 a date action,
     * and 3 hides the button and allows drag handles.
     */
    int actionMode;
    Integer groupColor;
    /**
     * Kept lowercase (see setSearchQuery) so bind can compare it with lowercased titles; null or
     * empty turns highlighting off.
     */
    String searchQuery;
    /**
     * When true, enabled alarms are drawn in the selected text color, show a live elapsed-time
     * label and take a pause action.
     */
    boolean selectionMode;
    boolean showFilterIcons;
    boolean showIcons;
    boolean showIndex;
    boolean showProgress;
    boolean showTimer;
    boolean showTags;
    boolean showNotifications;
    boolean showMedia;
    boolean showImages;

    TasksAdapter(Context context) {

        // Kept as given rather than as the application context, because views and inflation need
        // the themed context.
        this.context = context;
        Context applicationContext = context.getApplicationContext();
        // Formatter, thumbnail cache and theme colors are app-wide objects looked up through the
        // application context.
        dateFormatter = Organizer.getDateFormatter(applicationContext);
        thumbnailCache = Organizer.getThumbnailCache(applicationContext);
        colors = Organizer.getColors(applicationContext);

        inflater = LayoutInflater.from(context);

        // The adapter listens to its own timer; onTick forwards each registered row view to
        // updateElapsed.
        ticker = new RefreshTimer();
        ticker.setListener(this);

        dip = ContextUtils.getDipConverter(context);
        sectionTextColor = ContextCompat.getColor(context, R.color.gray_3);
        defaultCategoryColor = ContextCompat.getColor(context, R.color.gray_d);
        textColor = Colors.getTextColor(context);
        selectedTextColor = Colors.getSelectedTextColor(context);
        completedTextColor = Colors.getCompletedTextColor(context);
        descriptionColor = ContextCompat.getColor(context, R.color.gray_7);
        // Section, category and date headers do not use these colors; they derive their
        // backgrounds from the theme's secondary color at bind time.
        dateColor = ColorUtils.highAlpha(colors.getTheme().primaryColor);
        categoryTextColor = ContextCompat.getColor(context, R.color.gray_b);
        separatorColor = Colors.getSeparatorColor(context);

        // Truncated to whole pixels once here, so every row uses the same three padding values.
        smallPadding = (int)dip.dipToPixels(4.0f);
        mediumPadding = (int)dip.dipToPixels(8.0f);
        largePadding = (int)dip.dipToPixels(12.0f);
    }

    public ArrayList getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Most nodes report their own kind, which must equal one of the holders' VIEW_TYPE constants
     * (0 to 4). A task node whose alarm has kind 1 is shown with the note layout instead, so a
     * TaskItem can be bound by either TaskHolder or NoteHolder.
     */
    @Override
    public int getItemViewType(int position) {
        TreeNode item = (TreeNode)items.get(position);
        int itemType = item.kind;
        // The cast is safe only because kind 0 is reserved for TaskItem nodes; a TaskItem whose
        // alarm kind is not 1 keeps view type 0.
        if(itemType == TaskHolder.VIEW_TYPE && ((TaskItem)item).alarm.kind == 1) {
            itemType = NoteHolder.VIEW_TYPE;
        }
        return itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates BaseHolder subclasses.
        bindViewHolder((BaseHolder)holder, position);
    }

    public int indexOfItem(TreeNode entry) {
        return items.indexOf(entry);
    }

    /**
     * Notifies only when ListUtils.insertAll reports that it inserted, so the notification's count
     * is the incoming list's size placed at position.
     */
    public boolean insertItems(int position, ArrayList list) {
        boolean inserted = ListUtils.insertAll(items, position, list);
        if(inserted) {
            notifyItemRangeInserted(position, list.size());
        }
        return inserted;
    }

    /**
     * Moves one node by shifting its neighbours, which keeps the list in the order RecyclerView
     * expects after notifyItemMoved. Out-of-range positions return false with no change; equal
     * in-range positions return true with no change and no notification.
     */
    public boolean moveItem(int fromPosition, int toPosition) {
        boolean moved = false;
        final int itemCount = items.size();
        if(fromPosition >= 0 && toPosition >= 0 && fromPosition < itemCount && toPosition < itemCount) {
            moved = true;
        }
        if(moved && fromPosition != toPosition) {
            if(fromPosition < toPosition) {
                // Example: moving from 1 to 3 swaps (1,2) then (2,3); the node from 1 ends at 3
                // and the nodes formerly at 2 and 3 shift up to 1 and 2.
                for(int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            }
            else {
                // Example: moving from 3 to 1 swaps (3,2) then (2,1); the node from 3 ends at 1
                // and the others shift down by one.
                for(int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }
        return moved;
    }

    /**
     * Public so callers can refresh a holder in place with the current node at that position,
     * without sending a change notification.
     */
    public void bindViewHolder(BaseHolder holder, int position) {
        holder.bind((TreeNode)items.get(position));
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseHolder holder = null;
        // Each case inflates a layout without attaching it, as RecyclerView requires. A view type
        // outside these five leaves holder null.
        switch(viewType) {
            case TaskHolder.VIEW_TYPE:
                View taskView = inflater.inflate(R.layout.list_item_tasks_task, parent, false);
                holder = new TaskHolder(taskView);
                break;
            case SectionHolder.VIEW_TYPE:
                View sectionView = inflater.inflate(R.layout.list_item_tasks_section, parent, false);
                holder = new SectionHolder(sectionView);
                break;
            case CategoryHolder.VIEW_TYPE:
                View categoryView = inflater.inflate(R.layout.list_item_tasks_category, parent, false);
                holder = new CategoryHolder(categoryView);
                break;
            case DateHolder.VIEW_TYPE:
                View dateView = inflater.inflate(R.layout.list_item_tasks_date, parent, false);
                holder = new DateHolder(dateView);
                break;
            case NoteHolder.VIEW_TYPE:
                View noteView = inflater.inflate(R.layout.list_item_tasks_note, parent, false);
                holder = new NoteHolder(noteView);
                break;
        }
        return holder;
    }

    // Dispatches a click on the task action button according to the action mode and the task state.
    void handleTaskClick(TaskHolder holder) {
        // The branches below in mode 0 are tested in the same order as the icon chain in
        // TaskHolder.bind, so the shown icon and the dispatched callback stay paired; changing one
        // chain means changing the other.
        if(listener != null) {
            AlarmItem alarm = holder.entry.alarm;
            switch(actionMode) {
                case 0:
                    // Silent alarms skip every special case and fall through to onTaskToggle. In
                    // mode 0, bind disables the button for silent alarms, so that path is reached
                    // only if the button is enabled elsewhere.
                    if(!alarm.silent) {
                        // For repeatE 2, a flag-32 action whose alarmHour is 0 with a nonzero
                        // alarmMinute wins only if group 128 matches or alarmMinute is 6;
                        // otherwise an alarm in range increments its iteration and any other opens
                        // the iteration callback. This branch always returns.
                        if(alarm.repeatE == 2) {
                            if(alarm.matchesFlag(32) && alarm.alarmMinute != 0 && alarm.alarmHour == 0 && (alarm.matchesGroup(128) || alarm.alarmMinute == 6)) {
                                listener.onActionClick(holder);
                            }
                            else if(alarm.isInRange()) {
                                listener.onIterationIncrementClick(holder);
                            }
                            else {
                                listener.onIterationClick(holder);
                            }
                            return;
                        }
                        // With the timer display on and sort mode 5, the button starts or pauses
                        // the effort depending on the enabled state.
                        if(showTimer && sortMode == 5) {
                            if(!alarm.enabled) {
                                listener.onPlayClick(holder);
                            }
                            else {
                                listener.onPauseClick(holder);
                            }
                            return;
                        }
                        // In selection mode an enabled alarm can only be paused from here.
                        if(selectionMode && alarm.enabled) {
                            listener.onPauseClick(holder);
                            return;
                        }
                        // Unlike the repeatE 2 case above, this action test does not require group
                        // 128 or alarmMinute 6.
                        if(alarm.matchesFlag(32) && alarm.alarmHour == 0 && alarm.alarmMinute != 0) {
                            listener.onActionClick(holder);
                            return;
                        }
                        if(alarm.isInRange()) {
                            listener.onIncrementClick(holder);
                            return;
                        }
                        // Alarms with repeatA above 0 open options; the rest of the non-silent
                        // alarms that reach the end toggle, matching the reopen icon in bind.
                        if(alarm.repeatA > 0) {
                            listener.onOptionsClick(holder);
                            return;
                        }
                    }
                    listener.onTaskToggle(holder);
                    break;
                // Modes 1 and 2 ignore the alarm state entirely; mode 3 and any other value
                // dispatch nothing.
                case 1:
                    listener.onPriorityModeClick(holder);
                    break;
                case 2:
                    listener.onDateModeClick(holder);
                    break;
            }
        }
    }

    /**
     * A non-positive count is a no-op that returns true; otherwise notification follows only a
     * successful removal.
     */
    public boolean removeItems(int positionStart, int itemCount) {
        boolean removed = true;
        if(itemCount > 0) {
            removed = ListUtils.removeRange(items, positionStart, itemCount);
            if(removed) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        }
        return removed;
    }

    public void setGroupColor(Integer color) {
        groupColor = color;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public void setActionMode(int actionMode) {
        this.actionMode = actionMode;
    }

    /**
     * Copies the nodes into this adapter's own list, so later changes to the caller's list are not
     * seen. The whole list is rebound.
     */
    public void setItems(ArrayList items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public void setSearchQuery(String searchQuery) {
        // Lowercasing once here lets bind search each lowercased title with a plain indexOf.
        this.searchQuery = (searchQuery != null) ? searchQuery.toLowerCase() : null;
    }

    /**
     * Only stores the flags; the caller must notify the adapter for visible rows to change.
     */
    public void setDisplayOptions(boolean showFilterIcons, boolean showIndex, boolean showIcons, boolean showProgress, boolean selectionMode, boolean showTimer, boolean showTags, boolean showNotifications, boolean showMedia, boolean showImages) {
        this.showFilterIcons = showFilterIcons;
        this.showIndex = showIndex;
        this.showIcons = showIcons;
        this.showProgress = showProgress;
        this.selectionMode = selectionMode;
        this.showTimer = showTimer;
        this.showTags = showTags;
        this.showNotifications = showNotifications;
        this.showMedia = showMedia;
        this.showImages = showImages;
    }

    /**
     * Starts or stops the refresh timer; registered rows stay registered either way and update
     * only while it is active.
     */
    public void setSelectable(boolean selectable) {
        ticker.setActive(selectable);
    }

    /**
     * Reads the holder from the view tag that BaseHolder's constructor set, so only task row views
     * may be passed here; bind registers only those. Shows the seconds from alarm.updated to now,
     * formatted by TimeUtil.formatDuration.
     */
    void updateElapsed(View view) {
        TaskHolder holder = (TaskHolder)view.getTag();
        Date now = new Date();
        holder.activeEffortText.setText(TimeUtil.formatDuration(TimeUtil.secondsBetween(holder.entry.alarm.updated, now)));
    }

    /**
     * Called by the RefreshTimer for each registered view on every tick.
     */
    @Override
    public void onTick(View view) {
        updateElapsed(view);
    }

    /**
     * Binds one task row: icon, name with optional search highlights, description, a
     * date/section/quantity/category line, mark icons, progress, media thumbnail, the action
     * button and the drag handle. It is also its own listener for clicks, long clicks, drag
     * touches, pre-draw passes and thumbnail results.
     */
    class TaskHolder extends ItemHolder implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, ViewTreeObserver.OnPreDrawListener, ThumbnailCache.ThumbnailCallback {

        static final int VIEW_TYPE = 0;
        final RelativeLayout expandCollapseContainer;
        final ImageView expandCollapseImage;
        final View colorView;
        final LinearLayout textContainer;
        final HighlightedTextView itemName;
        final HighlightedTextView itemDescription;
        final LinearLayout dateSectionContainer;
        final TextView dateText;
        final TextView sectionText;
        final TextView quantityText;
        final CardView mediaContainer;
        public final ImageView mediaImage;
        final ImageButton actionButton;
        final ImageView dragImage;
        final LinearLayout markContainer;
        final ImageView actionImage;
        final ImageView filterImage;
        final ImageView notificationImage;
        final ImageView nonstopImage;
        final ImageView bookmarkImage;
        final ImageView iterationImage;
        final ImageView pinDateImage;
        final ImageView overdueImage;
        final TextView progressText;
        final TextView activeEffortText;
        final View separatorView;
        /**
         * Thumbnail state owned by this holder: the bitmap and the drawable wrapping it, the media
         * Tag they came from and the size they were made for; clearImage resets all of these
         * together.
         */
        Bitmap thumbnailBitmap;
        BitmapDrawable thumbnailDrawable;
        /**
         * The observer this holder currently listens to for pre-draw passes, or null when the row
         * has no media.
         */
        ViewTreeObserver observer;
        Tag media;
        Tag loadedMedia;
        /**
         * Item view size at the last thumbnail check; loadThumbnail acts only when the size
         * changes or it is forced.
         */
        int lastWidth;
        int lastHeight;
        int thumbWidth;
        int thumbHeight;
        /**
         * Incremented for each fetch; onBitmap accepts only a result carrying the latest value,
         * which drops replies for media the row no longer shows.
         */
        int requestCount;

        /**
         * Wires the row, expand area, media card, action button and drag handle to this holder.
         * All view lookups happen once here, and bind only changes their state.
         */
        TaskHolder(View itemView) {

            super(VIEW_TYPE, itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            expandCollapseContainer = (RelativeLayout)contentContainer.findViewById(R.id.litt_expand_collapse_container);
            expandCollapseContainer.setOnClickListener(this);
            expandCollapseContainer.setOnLongClickListener(this);
            expandCollapseImage = (ImageView)expandCollapseContainer.findViewById(R.id.litt_expand_collapse_image_view);
            colorView = expandCollapseContainer.findViewById(R.id.litt_color_view);

            textContainer = (LinearLayout)contentContainer.findViewById(R.id.litt_text_container);
            itemName = (HighlightedTextView)textContainer.findViewById(R.id.litt_item_name);
            itemDescription = (HighlightedTextView)textContainer.findViewById(R.id.litt_item_description);

            dateSectionContainer = (LinearLayout)textContainer.findViewById(R.id.litt_date_section_categories_container);
            dateText = (TextView)dateSectionContainer.findViewById(R.id.litt_date_text_view);
            sectionText = (TextView)dateSectionContainer.findViewById(R.id.litt_section_text_view);
            quantityText = (TextView)dateSectionContainer.findViewById(R.id.litt_quantity_text_view);

            mediaContainer = (CardView)contentContainer.findViewById(R.id.litt_media_container);
            mediaContainer.setOnClickListener(this);
            mediaImage = (ImageView)mediaContainer.findViewById(R.id.litt_media_image_view);

            actionButton = (ImageButton)contentContainer.findViewById(R.id.litt_task_action_button);
            actionButton.setOnClickListener(this);
            actionButton.setOnLongClickListener(this);

            dragImage = (ImageView)contentContainer.findViewById(R.id.litt_drag_image_view);
            dragImage.setOnTouchListener(this);

            markContainer = (LinearLayout)itemView.findViewById(R.id.litt_mark_container);
            actionImage = (ImageView)markContainer.findViewById(R.id.litt_action_image_view);
            filterImage = (ImageView)markContainer.findViewById(R.id.litt_filter_image_view);
            notificationImage = (ImageView)markContainer.findViewById(R.id.litt_notification_image_view);
            nonstopImage = (ImageView)markContainer.findViewById(R.id.litt_nonstop_image_view);
            bookmarkImage = (ImageView)markContainer.findViewById(R.id.litt_bookmark_image_view);
            iterationImage = (ImageView)markContainer.findViewById(R.id.litt_iteration_image_view);
            pinDateImage = (ImageView)markContainer.findViewById(R.id.litt_pin_date_image_view);
            overdueImage = (ImageView)markContainer.findViewById(R.id.litt_overdue_image_view);

            separatorView = itemView.findViewById(R.id.litt_separator_view);
            separatorView.setBackgroundColor(separatorColor);

            progressText = (TextView)itemView.findViewById(R.id.litt_progress_text_view);
            activeEffortText = (TextView)itemView.findViewById(R.id.litt_active_effort_duration_text_view);
        }

        /**
         * Forced reload used after a delayed thumbnail result, so the size check in loadThumbnail
         * cannot skip it.
         */
        private void reloadThumbnail() {
            loadThumbnail(true);
        }

        @Override
        void bind(TreeNode baseEntry) {

            // Records the node as item before the cast, so the base field and entry refer to the
            // same node.
            super.bind(baseEntry);

            entry = (TaskItem)baseEntry;
            AlarmItem alarm = entry.alarm;

            // The row shows media only when the display option is on and the alarm has flag 256;
            // the media is the alarm's parent Tag.
            media = showMedia && alarm.matchesFlag(256) ? alarm.parent : null;

            // Holders are recycled, so every property set conditionally in this method is also
            // reset on the other branch.
            contentContainer.setBackgroundColor(Color.TRANSPARENT);

            // The color strip is hidden for top-level alarms that have repeatA above 0, flag 1 and
            // a nonzero index or subIndex; every other row shows the node color in it.
            if(entry.depth == 0 && alarm.repeatA > 0 && alarm.matchesFlag(1) && (alarm.index != 0 || alarm.subIndex != 0)) {
                colorView.setVisibility(View.GONE);
            }
            else {
                colorView.setVisibility(View.VISIBLE);
                colorView.setBackgroundColor(entry.getColor());
            }

            setIndent(entry.depth);

            // The icon is picked from the icon and image options; a step image drawable wins over
            // iconId, and iconId 0 with no drawable leaves no image.
            // Step images alternate between their left and right form with the row's position.
            int iconId = R.drawable.ic_container_0_0;
            BitmapDrawable imageDrawable = null;

            // Example traces: showIcons with no flag 1, no step image and repeatA 2 keeps
            // ic_container_0_0; the same with repeatA 0 gives pri_0_0. With showIcons off, repeatA
            // 0 gives pri_0_1, and repeatA 2 keeps ic_container_0_0.
            if(showIcons) {

                if(alarm.matchesFlag(1)) {
                    // With showIndex off the index passed is 0, so only subIndex picks the icon
                    // variant.
                    iconId = (alarm.repeatA > 0) ? DisplayUtils.getContainerIcon(showIndex ? alarm.index : 0, alarm.subIndex, false) : DisplayUtils.getPriorityIcon(showIndex ? alarm.index : 0, alarm.subIndex);
                    if(alarm.matchesGroup(512) && showImages) {
                        if(alarm.subIndex != 0) {
                            imageDrawable = DisplayUtils.getStepIcon(context, alarm.index, alarm.subIndex, false, entry.getPosition());
                        }
                        else {
                            iconId = DisplayUtils.getStepIconId(alarm.index, false, entry.getPosition());
                        }
                    }
                }
                else {
                    if(alarm.matchesGroup(512) && showImages) {
                        iconId = DisplayUtils.getStepIconId(0, false, entry.getPosition());
                    }
                    else if(alarm.repeatA <= 0) {
                        iconId = R.drawable.pri_0_0;
                    }
                }
            }
            else if(alarm.matchesGroup(512) && showImages) {
                // iconId is cleared here, although the drawable just made takes precedence over it
                // anyway.
                imageDrawable = DisplayUtils.getStepIcon(context, 0, 1, false, entry.getPosition());
                iconId = 0;
            }
            else if(alarm.repeatA <= 0) {
                iconId = R.drawable.pri_0_1;
            }

            if(imageDrawable != null) {
                expandCollapseImage.setImageDrawable(imageDrawable);
            }
            else {
                expandCollapseImage.setImageResource(iconId);
            }

            // Sets the arrow angle without animation; onClick animates the same two angles, 0 and
            // 90 degrees.
            expandCollapseImage.setRotation(entry.expanded ? 90.0f : 0.0f);
            textContainer.setPadding(0, 0, 0, 0);

            // Silent alarms are struck through and alarms with repeatA above 0 are drawn bold; the
            // same flags also go to the description.
            final int TAG_FLAGS = (alarm.silent ? Paint.STRIKE_THRU_TEXT_FLAG : 0) | (alarm.repeatA > 0 ? Paint.FAKE_BOLD_TEXT_FLAG : 0);
            // Color precedence: selected (selection mode and enabled) beats completed (silent),
            // which beats the normal text color.
            final int TAG_TEXT_COLOR = (selectionMode && alarm.enabled) ? selectedTextColor : (alarm.silent ? completedTextColor : textColor);

            ArrayList<HighlightedTextView.Range> itemNameHighlights = null;
            // Ranges are looked for only in sort mode 10 with a non-empty query; an empty query is
            // excluded because a zero-length match would never move the search forward.
            if(sortMode == 10 && searchQuery != null && !searchQuery.isEmpty() && alarm.tag != null) {
                String textLowerCase = alarm.tag.toLowerCase();
                int index = textLowerCase.indexOf(searchQuery);
                if(index != -1) {
                    itemNameHighlights = new ArrayList();
                    // Each search restarts after the previous match, so ranges never overlap.
                    // Example: tag "Banana", query "an": matches at 1 and 3 give ranges (1,3) and
                    // (3,5), then the search from 5 finds nothing.
                    while(index != -1) {
                        itemNameHighlights.add(new HighlightedTextView.Range(index, index + searchQuery.length()));
                        index = textLowerCase.indexOf(searchQuery, index + searchQuery.length());
                    }
                }
            }

            itemName.setText(alarm.tag);
            // A null list clears highlights left over from the previous node bound to this view.
            itemName.highlights = itemNameHighlights;
            itemName.setPaintFlags(TAG_FLAGS);
            itemName.setTextColor(TAG_TEXT_COLOR);

            // The description shows only for flag 4 with a non-empty title; it gets its own
            // highlight pass.
            if(alarm.matchesFlag(4) && alarm.title != null && alarm.title.length() > 0) {

                final int DESCRIPTION_TEXT_COLOR = (selectionMode && alarm.enabled) ? selectedTextColor : (alarm.silent ? completedTextColor : descriptionColor);

                ArrayList<HighlightedTextView.Range> itemDescriptionHighlights = null;
                if(sortMode == 10 && searchQuery != null && !searchQuery.isEmpty()) {
                    String textLowerCase = alarm.title.toLowerCase();
                    int index = textLowerCase.indexOf(searchQuery);
                    if(index != -1) {
                        itemDescriptionHighlights = new ArrayList();
                        while(index != -1) {
                            itemDescriptionHighlights.add(new HighlightedTextView.Range(index, index + searchQuery.length()));
                            index = textLowerCase.indexOf(searchQuery, index + searchQuery.length());
                        }
                    }
                }

                itemDescription.setVisibility(View.VISIBLE);
                itemDescription.highlights = itemDescriptionHighlights;
                itemDescription.setText(alarm.title);
                itemDescription.setPaintFlags(TAG_FLAGS);
                itemDescription.setTextColor(DESCRIPTION_TEXT_COLOR);
            }
            else {
                itemDescription.setVisibility(View.GONE);
            }

            String dateText = null;
            boolean dateRelative = false;
            boolean dateDimmed = false;
            // In sort mode 2 a top-level alarm with a deadline takes its date from repeatE: 1
            // shows the begin time when the alarm has an end and a begin, 2 shows the deadline
            // time when location.address is set, and any other value shows no date.
            if(entry.depth == 0 && sortMode == 2 && alarm.deadline != null) {
                switch(alarm.repeatE) {
                    case 1:
                        dateText = (alarm.hasEnd() && alarm.begin != null) ? dateFormatter.formatTime(alarm.begin, true, false) : null;
                        break;
                    case 2:
                        dateText = (alarm.location.address != null) ? dateFormatter.formatTime(alarm.deadline, true, false) : null;
                        break;
                }
            }
            else if(alarm.matchesFlag(16) && alarm.begin != null) {
                // Group 4 gives a relative day, with the begin time appended when the alarm has an
                // end; it is skipped for top-level rows in sort mode 2. Without group 4 only
                // alarms that have an end show their begin time, dimmed to 40% alpha.
                if(alarm.matchesGroup(4)) {
                    if(entry.depth != 0 || sortMode != 2) {
                        dateText = alarm.hasEnd() ?
                                StringFormat.format("%s %s", dateFormatter.formatRelativeDay(alarm.begin, true, true, false), dateFormatter.formatTime(alarm.begin, true, false)) :
                                dateFormatter.formatRelativeDay(alarm.begin, true, true, false);
                        dateRelative = true;
                    }
                }
                else if(alarm.hasEnd()) {
                    dateText = dateFormatter.formatTime(alarm.begin, true, false);
                    dateDimmed = true;
                }
            }

            // The secondary line shows if any of date, section label, quantity note or category
            // chips is present; otherwise the whole container is hidden.
            final boolean QUANTITY_VISIBLE = alarm.note != null;
            final boolean SECTION_VISIBLE = (sortMode == 2 && entry.depth == 0 && alarm.sectionId != sectionId && alarm.label != null);
            final CategoryNode[] CATEGORIES = showTags && alarm.matchesFlag(2) ? alarm.items : null;
            final int CATEGORIES_COUNT = (CATEGORIES != null && CATEGORIES.length > 0) ? CATEGORIES.length : 0;
            if(dateText != null || SECTION_VISIBLE || QUANTITY_VISIBLE || (CATEGORIES_COUNT > 0)) {

                // The container's first three children are the date, section and quantity views
                // from the layout; category chips are added after them, so chip i is child i + 3.
                final int CHILD_ITEM_OFFSET = 3;

                dateSectionContainer.setVisibility(View.VISIBLE);

                if(dateText != null) {
                    this.dateText.setVisibility(View.VISIBLE);
                    this.dateText.setAlpha(dateDimmed ? 0.4f : 1.0f);
                    this.dateText.setTextColor((selectionMode && alarm.enabled) ? selectedTextColor : dateColor);
                    // Relative day text is capitalized because it can start a line.
                    this.dateText.setText(dateRelative ? StringUtils.capitalize(dateText) : dateText);
                }
                else {
                    this.dateText.setVisibility(View.GONE);
                }

                if(SECTION_VISIBLE) {
                    sectionText.setVisibility(View.VISIBLE);
                    sectionText.setTextColor((selectionMode && alarm.enabled) ? selectedTextColor : categoryTextColor);
                    sectionText.setText(alarm.label);
                }
                else {
                    sectionText.setVisibility(View.GONE);
                }

                if(QUANTITY_VISIBLE) {
                    quantityText.setVisibility(View.VISIBLE);
                    quantityText.setText(alarm.note);
                }
                else {
                    quantityText.setVisibility(View.GONE);
                }

                // Chips are created only when the container has fewer than needed, and then kept
                // for reuse. Example: two categories on a fresh row give a target of 5, so two
                // chips are added to the three fixed views.
                final int TEXT_VIEWS_COUNT = CATEGORIES_COUNT + CHILD_ITEM_OFFSET;
                if(dateSectionContainer.getChildCount() < TEXT_VIEWS_COUNT) {
                    // One layout params object, with vertical centering and a 4 dp end margin, is
                    // built for the whole batch of new chips.
                    final LinearLayout.LayoutParams TEXT_VIEW_LAYOUT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TEXT_VIEW_LAYOUT_PARAMS.gravity = Gravity.CENTER_VERTICAL;
                    TEXT_VIEW_LAYOUT_PARAMS.setMargins(0, 0, Math.round(dip.dipToPixels(4.0f)), 0);
                    int textViewPadding = Math.round(dip.dipToPixels(3.0f));
                    while(dateSectionContainer.getChildCount() < TEXT_VIEWS_COUNT) {
                        TextView categoryNameText = new TextView(context);
                        categoryNameText.setHeight(Math.round(dip.dipToPixels(16.0f)));
                        categoryNameText.setLayoutParams(TEXT_VIEW_LAYOUT_PARAMS);
                        categoryNameText.setPadding(textViewPadding, 0, textViewPadding, 0);
                        categoryNameText.setLines(1);
                        categoryNameText.setPaintFlags(32);
                        categoryNameText.setMaxLines(1);
                        categoryNameText.setEllipsize(TextUtils.TruncateAt.END);
                        categoryNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        categoryNameText.setBackgroundResource(R.drawable.background_round_4);
                        dateSectionContainer.addView(categoryNameText);
                    }
                }

                // Each chip takes the category's color as background, or the default category
                // color when it is null, with text color from ColorUtil.nullableContrastColor.
                for(int i = 0; i < CATEGORIES_COUNT; i++) {
                    TextView categoryNameText = (TextView)dateSectionContainer.getChildAt(i + CHILD_ITEM_OFFSET);
                    CategoryNode categoryNode = CATEGORIES[i];
                    categoryNameText.setVisibility(View.VISIBLE);
                    categoryNameText.setText(categoryNode.title);
                    categoryNameText.setTextColor(ColorUtil.nullableContrastColor(categoryNode.color));
                    final int CATEGORY_NAME_BACKGROUND_COLOR = (categoryNode.color != null) ? categoryNode.color : defaultCategoryColor;
                    Drawable drawable = categoryNameText.getBackground();
                    // The tint is applied only when the background is a GradientDrawable; any
                    // other background keeps its color.
                    if(drawable instanceof GradientDrawable) {
                        ((GradientDrawable)drawable).setColor(CATEGORY_NAME_BACKGROUND_COLOR);
                    }
                }

                // Chips left over from an earlier node with more categories are hidden. Example:
                // after five chips, a node with one category hides children 4 through 7.
                for(int i = TEXT_VIEWS_COUNT; i < dateSectionContainer.getChildCount(); i++) {
                    dateSectionContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
            else {
                dateSectionContainer.setVisibility(View.GONE);
            }

            // While this row shows a running effort its view is registered with the ticker and
            // refreshed at once; otherwise it is removed and its text cleared, so a recycled view
            // never keeps ticking for another node.
            if(selectionMode && alarm.enabled) {
                activeEffortText.setVisibility(View.VISIBLE);
                updateElapsed(itemView);
                ticker.addView(itemView);
            }
            else {
                activeEffortText.setVisibility(View.GONE);
                activeEffortText.setText(null);
                ticker.removeView(itemView);
            }

            String progressString = null;
            // Flag 8 with progress display shows "100%" for silent alarms or the ratio with one
            // decimal (ratio 42.5 gives "42.5%"); a null ratio leaves no text.
            if(showProgress && alarm.matchesFlag(8)) {
                if(alarm.silent) {
                    progressString = "100%";
                }
                else {
                    Float ratio = alarm.getRatio();
                    if(ratio != null) {
                        progressString = StringFormat.format("%.1f%%", ratio);
                    }
                }
            }
            else if(alarm.matchesFlag(128)) {
                // Flag 128 shows a count against a target, maxCount first: maxCount 3 and minCount
                // 10 give "3 / 10", and a null maxCount shows as 0.
                if(alarm.minCount != null) {
                    progressString = StringFormat.format("%d / %d", (alarm.maxCount != null) ? alarm.maxCount : 0, alarm.minCount);
                }
                else if(alarm.maxCount != null) {
                    // Without a minCount only maxCount is shown, for example "3"; with neither
                    // count the text is set to null and cleared.
                    progressString = String.valueOf((alarm.maxCount != null) ? alarm.maxCount : 0);
                }
            }
            progressText.setText(progressString);

            // A media row listens for pre-draw passes so the thumbnail is fetched once the row is
            // laid out. Zeroing the last size makes the next pass count as a change, the old image
            // is dropped before clearImage recycles its bitmap, and the mark strip's right margin
            // widens from 60 to 120 dp to leave room for the card.
            if(media != null) {
                observePreDraw(itemView.getViewTreeObserver());
                lastWidth = 0;
                lastHeight = 0;
                mediaContainer.setVisibility(View.VISIBLE);
                mediaImage.setImageDrawable(null);
                clearImage();
            }
            else {
                observePreDraw(null);
                // Without media the observer is detached; the image is dropped before the bitmap
                // is recycled, and this runs only if the card was still visible.
                if(mediaContainer.getVisibility() != View.GONE) {
                    mediaContainer.setVisibility(View.GONE);
                    mediaImage.setImageDrawable(null);
                    clearImage();
                }
            }

            ((RelativeLayout.LayoutParams)markContainer.getLayoutParams()).rightMargin = Math.round(dip.dipToPixels(media != null ? 120.0f : 60.0f));

            // The pin mark appears only in sort mode 2, from group 256 for alarms whose repeatE is
            // not 2, or from location.shown for repeatE 2.
            pinDateImage.setVisibility((sortMode == 2 && ((alarm.repeatE != 2 && alarm.matchesGroup(256)) || (alarm.repeatE == 2 && alarm.location.shown))) ? View.VISIBLE : View.GONE);

            // The action mark is considered only for flag-32 alarms with a nonzero alarmMinute and
            // alarmHour 0 or 1.
            if(alarm.matchesFlag(32) && alarm.alarmMinute != 0 && (alarm.alarmHour == 1 || alarm.alarmHour == 0)) {
                // It shows when alarmHour is 1, the alarm is silent, a repeatE 2 alarm's action is
                // not handled by the button, or in selection mode when the alarm is enabled or the
                // timer is on with action mode 5; otherwise the action stays on the button.
                if(alarm.alarmHour == 1 || alarm.silent || (alarm.repeatE == 2 && !alarm.matchesGroup(128) && alarm.alarmMinute != 6) || ((selectionMode && alarm.enabled) || (selectionMode && showTimer && actionMode == 5))) {
                    actionImage.setVisibility(View.VISIBLE);
                    // alarmMinute picks the icon for values 1 to 6; any other value sets no new
                    // image.
                    switch(alarm.alarmMinute) {
                        case 1:
                            actionImage.setImageResource(R.drawable.ma_action_call);
                            break;
                        case 3:
                            actionImage.setImageResource(R.drawable.ma_action_sms);
                            break;
                        case 2:
                            actionImage.setImageResource(R.drawable.ma_action_phone);
                            break;
                        case 4:
                            actionImage.setImageResource(R.drawable.ma_action_web);
                            break;
                        case 5:
                            actionImage.setImageResource(R.drawable.ma_action_email);
                            break;
                        case 6:
                            actionImage.setImageResource(R.drawable.ma_action_quantity);
                            break;
                    }
                }
                else {
                    actionImage.setVisibility(View.GONE);
                }
            }
            else {
                actionImage.setVisibility(View.GONE);
            }

            notificationImage.setVisibility(showNotifications && entry.notify ? View.VISIBLE : View.GONE);
            bookmarkImage.setVisibility(alarm.score != null ? View.VISIBLE : View.GONE);
            // The iteration mark uses the same test as the repeatE 2 branch of the action button.
            iterationImage.setVisibility(alarm.repeatE == 2 && ((alarm.matchesFlag(32) && alarm.alarmMinute != 0 && alarm.alarmHour == 0 && (alarm.matchesGroup(128) || alarm.alarmMinute == 6)) || alarm.isInRange()) ? View.VISIBLE : View.GONE);
            nonstopImage.setVisibility(showTimer && alarm.weight != null ? View.VISIBLE : View.GONE);
            filterImage.setVisibility(showFilterIcons && alarm.hasOptions() ? View.VISIBLE : View.GONE);
            // The overdue mark shows only for top-level, non-silent alarms with a deadline in sort
            // mode 2 whose node is flagged.
            overdueImage.setVisibility(entry.depth == 0 && sortMode == 2 && alarm.deadline != null && !alarm.silent && entry.flagged ? View.VISIBLE : View.GONE);

            int color = entry.getColor();
            // A tinted row keeps its hue with alpha halved and capped at 48: opaque alpha 255
            // halves to 127 and is capped to 48, and alpha 60 becomes 30. A transparent node color
            // stays as it is.
            int colorAlpha = (color != DisplayUtils.transparent) ? Color.argb(Math.min(48, (Color.alpha(color) / 2)), Color.red(color), Color.green(color), Color.blue(color)) : color;
            // The lightness of the tinted background picks the light-gray or white options icon
            // below.
            boolean colorLight = ColorUtils.isModeratelyLight(colorAlpha);
            switch(actionMode) {
                case 3:
                    // In action mode 3 the button stays invisible but keeps its space, and the
                    // drag handle takes its role.
                    actionButton.setVisibility(View.INVISIBLE);
                    break;
                default:
                    int actionIconId = 0;
                    switch(actionMode) {
                        // This chain must stay in the same order as handleTaskClick, which
                        // dispatches the click matching each icon.
                        case 0:
                            if(alarm.silent) {
                                actionIconId = R.drawable.ic_action_complete;
                            }
                            else if(alarm.repeatE == 2) {
                                if(alarm.matchesFlag(32) && alarm.alarmMinute != 0 && alarm.alarmHour == 0 && (alarm.matchesGroup(128) || alarm.alarmMinute == 6)) {
                                    actionIconId = DisplayUtils.getActionIcon(alarm.alarmMinute);
                                }
                                else if(alarm.isInRange()) {
                                    actionIconId = R.drawable.ic_action_plus_one;
                                }
                                else {
                                    actionIconId = R.drawable.ic_action_iteration;
                                }
                            }
                            else if(showTimer && sortMode == 5) {
                                if(!alarm.enabled) {
                                    actionIconId = R.drawable.ic_action_play;
                                }
                                else {
                                    actionIconId = R.drawable.ic_action_pause;
                                }
                            }
                            else if(selectionMode && alarm.enabled) {
                                actionIconId = R.drawable.ic_action_pause;
                            }
                            else if(alarm.matchesFlag(32) && alarm.alarmHour == 0 && alarm.alarmMinute != 0) {
                                actionIconId = DisplayUtils.getActionIcon(alarm.alarmMinute);
                            }
                            else if(alarm.isInRange()) {
                                actionIconId = R.drawable.ic_action_plus_one;
                            }
                            else if(alarm.repeatA > 0) {
                                actionIconId = colorLight ? R.drawable.ic_action_options_light_gray : R.drawable.ic_action_options_white;
                            }
                            else {
                                actionIconId = R.drawable.ic_action_reopen;
                            }
                            break;
                        case 1:
                            actionIconId = R.drawable.ic_action_priority;
                            break;
                        case 2:
                            actionIconId = R.drawable.ic_action_date;
                            break;
                    }
                    // An icon id of 0, as for an action mode the inner switch does not list,
                    // clears the button image.
                    if(actionIconId == 0) {
                        actionButton.setImageDrawable(null);
                    }
                    else {
                        actionButton.setImageResource(actionIconId);
                    }
                    actionButton.setVisibility(View.VISIBLE);
                    // In mode 0 a silent alarm's button shows the complete icon but is disabled;
                    // in other modes it stays enabled.
                    actionButton.setEnabled(actionMode != 0 || !alarm.silent);
                    break;
            }

            int markPadding = smallPadding;

            // This reads the visibilities set above, so it must run after every mark and the
            // effort label are updated. Example: a visible effort label gives 12 dp whatever the
            // marks are, one visible mark gives 8 dp and none gives 4 dp.
            if (activeEffortText.getVisibility() == View.VISIBLE) {
                markPadding = largePadding;
            }
            else if (overdueImage.getVisibility() == View.VISIBLE
                    || pinDateImage.getVisibility() == View.VISIBLE
                    || actionImage.getVisibility() == View.VISIBLE || filterImage.getVisibility() == View.VISIBLE
                    || notificationImage.getVisibility() == View.VISIBLE || nonstopImage.getVisibility() == View.VISIBLE
                    || bookmarkImage.getVisibility() == View.VISIBLE || iterationImage.getVisibility() == View.VISIBLE) {
                markPadding = mediumPadding;
            }
            textContainer.setPadding(0, markPadding, 0, markPadding);

            // Handles appear only in action mode 3; sort modes 3, 5 and 7 allow dragging top-level
            // rows, 8 only nested rows, 0 every row, and any other mode none.
            boolean dragButtonVisible = actionMode == 3;
            if(dragButtonVisible) {
                switch(sortMode) {
                    case 3:
                    case 5:
                    case 7:
                        dragButtonVisible = (entry.depth == 0);
                        break;
                    case 8:
                        dragButtonVisible = (entry.depth > 0);
                        break;
                    case 0:
                        break;
                    default:
                        dragButtonVisible = false;
                        break;
                }
            }

            // INVISIBLE rather than GONE keeps the row width the same whether or not the handle
            // shows.
            dragImage.setVisibility(dragButtonVisible ? View.VISIBLE : View.INVISIBLE);
            // Set last, using the tinted color computed for the action icon.
            itemView.setBackgroundColor(colorAlpha);
        }

        /**
         * Gives code typed against ItemHolder the media image view of this row.
         */
        @Override
        ImageView getThumbnailView() {
            return mediaImage;
        }

        @Override
        void setIndent(int indent) {

            final int EXPAND_COLLAPSE_START_MARGIN = 10;
            final int EXPAND_COLLAPSE_END_MARGIN = 6;
            final int EXPAND_COLLAPSE_SIZE = 32;
            final int INDENT_SIZE = 16;

            // Each level of depth adds 16 dp to the arrow's start margin, and the separator begins
            // after the arrow. Example: depth 2 gives 10 + 32 = 42 dp, so the separator starts at
            // 42 + 32 + 6 = 80 dp.
            int expandCollapseStartMargin = EXPAND_COLLAPSE_START_MARGIN + (indent * INDENT_SIZE);
            int startMarginPixels = (int)dip.dipToPixels(expandCollapseStartMargin);
            int containerEndMargin = (int)dip.dipToPixels(EXPAND_COLLAPSE_END_MARGIN);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)expandCollapseImage.getLayoutParams();
            layoutParams.setMargins(startMarginPixels, 0, containerEndMargin, 0);
            expandCollapseImage.setLayoutParams(layoutParams);
            ((ViewGroup.MarginLayoutParams)separatorView.getLayoutParams()).setMargins((int)dip.dipToPixels(expandCollapseStartMargin + EXPAND_COLLAPSE_SIZE + EXPAND_COLLAPSE_END_MARGIN), 0, 0, 0);
        }

        /**
         * The holder owns the bitmap it received, so it recycles it here. Every caller removes the
         * image view's drawable first, because a view that draws a recycled bitmap fails.
         */
        void clearImage() {
            loadedMedia = null;
            if(thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
                thumbnailBitmap = null;
            }
            thumbnailDrawable = null;
            thumbWidth = 0;
            thumbHeight = 0;
        }

        /**
         * Moves this holder's pre-draw listener to a new observer or detaches it when null;
         * passing the current observer again does nothing.
         */
        void observePreDraw(ViewTreeObserver newObserver) {
            if(newObserver != observer) {
                // An observer that is no longer alive throws if used, so a dead one is simply
                // replaced without being unregistered.
                if(observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                observer = newObserver;
                if(observer != null && observer.isAlive()) {
                    observer.addOnPreDrawListener(this);
                }
            }
        }

        /**
         * Called on every pre-draw pass, it acts only when the row size changed since the last
         * check or force is set, which keeps layout passes from refetching.
         */
        void loadThumbnail(boolean force) {
            int width = itemView.getWidth();
            int height = itemView.getHeight();
            if(force || width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                if(media != null) {
                    width = mediaContainer.getWidth();
                    // Thumbnail target: the card's width and the row height less 10 dp. Example: a
                    // 200 px row at 3 px per dp asks for a height of 170 px.
                    height = (int)(height - dip.dipToPixels(10.0f));
                    // Before layout the size can be zero; the image is dropped and the code falls
                    // through to clearImage, and the next size change retries.
                    if(width < 1 || height < 1) {
                        if(mediaImage.getDrawable() != null) {
                            mediaImage.setImageDrawable(null);
                        }
                    }
                    else {
                        // A new fetch is needed when nothing is loaded, the media changed or the
                        // target size changed; otherwise the existing drawable is shown again.
                        if(loadedMedia == null || loadedMedia.id != media.id || thumbWidth != width || thumbHeight != height) {
                            if(mediaImage.getDrawable() != null) {
                                mediaImage.setImageDrawable(null);
                            }
                            clearImage();
                            // The pre-increment gives this request a new id, so any reply still
                            // pending for an older one is ignored.
                            thumbnailCache.fetchThumbnail(++requestCount, media, width, height, false, this);
                        }
                        else {
                            mediaImage.setImageDrawable(thumbnailDrawable);
                        }
                        return;
                    }
                }
                else if(mediaImage.getDrawable() != null) {
                    mediaImage.setImageDrawable(null);
                }
                clearImage();
            }
        }

        @Override
        public void onBitmap(int id, boolean success, Tag tag, Bitmap bitmap, int width, int height, boolean animated, boolean delayed) {
            // A reply for an older request or a failed one is ignored, so rapid rebinding cannot
            // put the wrong image on a recycled row.
            if(id == requestCount && success) {
                // The old drawable is removed before clearImage recycles its bitmap, and the new
                // bitmap becomes owned by this holder.
                mediaImage.setImageDrawable(null);
                clearImage();
                loadedMedia = tag;
                thumbnailBitmap = bitmap;
                thumbnailDrawable = new BitmapDrawable(context.getResources(), thumbnailBitmap);
                thumbWidth = width;
                thumbHeight = height;
                // A delayed result is stored but shown through a posted forced reload; that reload
                // finds the same media and size and shows the stored drawable.
                if(delayed) {
                    mediaImage.post(() -> reloadThumbnail());
                }
                else {
                    mediaImage.setImageDrawable(thumbnailDrawable);
                }
            }
        }

        @Override
        public void onClick(View view) {

            if(view == itemView) {
                if(listener != null) {
                    listener.onItemClick(this);
                }
            }
            else if(view == expandCollapseContainer) {
                if(listener != null) {
                    // Only alarms with repeatA above 0 expand or collapse. The arrow animates over
                    // 150 ms to the angle bind would set, and the listener is expected to change
                    // the list and the node's expanded state.
                    if(entry.alarm.repeatA > 0) {
                        if(entry.expanded) {
                            expandCollapseImage.animate().rotation(0.0f).setDuration(150).start();
                            listener.onCollapse(this);
                        }
                        else {
                            expandCollapseImage.animate().rotation(90.0f).setDuration(150).start();
                            listener.onExpand(this);
                        }
                    }
                    else if(showIcons) {
                        // Other rows report an icon click, but only while icons are shown.
                        listener.onIconClick(this);
                    }
                }
            }
            else if(view == mediaContainer) {
                if(listener != null) {
                    listener.onMediaClick(this);
                }
            }
            else if(view == actionButton) {
                // The action button is routed through the adapter, which picks the callback from
                // the action mode and alarm state.
                handleTaskClick(this);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(view == itemView) {
                if(listener != null) {
                    listener.onItemLongClick(this);
                }
                // Each handled long click returns true so it does not also produce a normal click.
                return true;
            }
            if (view == expandCollapseContainer) {
                if (listener != null) {
                    listener.onIconLongClick(this);
                }
                return true;
            }
            if(view == actionButton) {
                if(listener != null) {
                    listener.onActionLongClick(this);
                }
                return true;
            }
            // Views not listed here are not consumed.
            return false;
        }

        @Override
        public boolean onPreDraw() {
            loadThumbnail(false);
            // Returning true lets the pending draw go ahead; thumbnail loading only runs as a side
            // effect.
            return true;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The drag starts on ACTION_DOWN over the handle, without waiting for a long press.
            if(view == dragImage && event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onDragStart(this);
            }
            // The touch is not consumed, so the handle's other touch handling still runs.
            return false;
        }
    }

    /**
     * Header row for a section node, tinted by the section's own color; its options button is the
     * only view with a click listener.
     */
    class SectionHolder extends BaseHolder implements View.OnClickListener {

        final static int VIEW_TYPE = 1;

        final TextView nameText;
        final ImageView filterImage;
        final ImageButton actionButton;

        TitledEntry section;

        SectionHolder(View itemView) {
            super(VIEW_TYPE, itemView);
            nameText = (TextView)itemView.findViewById(R.id.lits_name_text_view);
            filterImage = (ImageView)itemView.findViewById(R.id.lits_filter_image_view);
            actionButton = (ImageButton)itemView.findViewById(R.id.lits_action_button);
            actionButton.setOnClickListener(this);
        }

        @Override
        void bind(TreeNode baseEntry) {

            super.bind(baseEntry);
            section = (TitledEntry)baseEntry;

            // A section without a color uses the theme's secondary color through
            // ColorUtils.lowAlpha, and its name then uses the plain section text color rather than
            // a contrast color.
            int groupColor = (section.color != null) ? section.color : ColorUtils.lowAlpha(colors.getTheme().secondaryColor);
            boolean colorLight = ColorUtils.isModeratelyLight(groupColor);
            nameText.setText(section.name);
            nameText.setTextColor((section.color != null) ? ColorUtil.nullableContrastColor(section.color) : sectionTextColor);
            // The filter mark appears only in sort mode 0, with filter icons on and nonzero
            // filterFlags; its light or white variant follows the background lightness.
            if(showFilterIcons && sortMode == 0 && section.filterFlags != 0) {
                filterImage.setVisibility(View.VISIBLE);
                filterImage.setImageResource(colorLight ? R.drawable.ma_filter : R.drawable.ma_filter_white);
            }
            else {
                filterImage.setVisibility(View.GONE);
            }
            actionButton.setImageResource(colorLight ? R.drawable.ic_action_options_light_gray : R.drawable.ic_action_options_white);
            itemView.setBackgroundColor(groupColor);
        }

        @Override
        public void onClick(View view) {
            // Every click on this holder reports the section, whatever view was tapped.
            if(listener != null) {
                listener.onSectionClick(this);
            }
        }
    }

    /**
     * Header row for a category node: the name sits on a chip in the category color, while the row
     * background comes from the theme.
     */
    class CategoryHolder extends BaseHolder implements View.OnClickListener {

        final static int VIEW_TYPE = 2;

        final TextView nameText;
        final ImageView filterImage;
        final ImageButton actionButton;
        EventEntry category;

        CategoryHolder(View itemView) {
            super(VIEW_TYPE, itemView);
            nameText = (TextView)itemView.findViewById(R.id.litc_name_text_view);
            filterImage = (ImageView)itemView.findViewById(R.id.litc_filter_image_view);
            actionButton = (ImageButton)itemView.findViewById(R.id.litc_action_button);
            actionButton.setOnClickListener(this);
        }

        @Override
        void bind(TreeNode baseEntry) {

            super.bind(baseEntry);

            category = (EventEntry)baseEntry;

            // A null category color falls back to the default gray chip, with the name's text
            // color from ColorUtil.nullableContrastColor.
            final int FILTER_COLOR = (category.color != null) ? category.color : defaultCategoryColor;
            // Lightness is judged on the theme-based background, not on the category color, since
            // that background is what the options icon sits on.
            int groupColor = ColorUtils.lowAlpha(colors.getTheme().secondaryColor);
            boolean colorLight = ColorUtils.isModeratelyLight(groupColor);

            nameText.setText(category.event.title);
            nameText.setTextColor(ColorUtil.nullableContrastColor(category.color));
            Drawable drawable = nameText.getBackground();
            if(drawable instanceof GradientDrawable) {
                ((GradientDrawable)drawable).setColor(FILTER_COLOR);
            }
            // The filter mark shows only when filter icons are on and the category row has any
            // sort or hide flag set.
            filterImage.setVisibility(showFilterIcons && category.event.hasFlags() ? View.VISIBLE : View.GONE);

            actionButton.setImageResource(colorLight ? R.drawable.ic_action_options_light_gray : R.drawable.ic_action_options_white);
            itemView.setBackgroundColor(groupColor);
        }

        @Override
        public void onClick(View view) {
            // Every click on this holder reports the category.
            if(listener != null) {
                listener.onCategoryClick(this);
            }
        }
    }

    /**
     * Header row for a date group: its text is taken from the ListEntry as given, on the
     * theme-tinted background.
     */
    class DateHolder extends BaseHolder implements View.OnClickListener {

        final static int VIEW_TYPE = 3;

        final TextView dateText;
        final ImageButton actionButton;

        ListEntry dateEntry;

        DateHolder(View itemView) {
            super(VIEW_TYPE, itemView);
            dateText = (TextView)itemView.findViewById(R.id.litd_date_text_view);
            actionButton = (ImageButton)itemView.findViewById(R.id.litd_action_button);
            actionButton.setOnClickListener(this);
        }

        @Override
        void bind(TreeNode baseEntry) {

            super.bind(baseEntry);
            dateEntry = (ListEntry)baseEntry;

            dateText.setText(dateEntry.text);

            // Uses the same low-alpha secondary color as the category header, so options icon
            // lightness is decided the same way.
            int groupColor = ColorUtils.lowAlpha(colors.getTheme().secondaryColor);
            boolean colorLight = ColorUtils.isModeratelyLight(groupColor);
            actionButton.setImageResource(colorLight ? R.drawable.ic_action_options_light_gray : R.drawable.ic_action_options_white);
            itemView.setBackgroundColor(groupColor);
        }

        @Override
        public void onClick(View view) {
            // Every click on this holder reports the date header.
            if(listener != null) {
                listener.onDateClick(this);
            }
        }
    }

    /**
     * Binds a TaskItem whose alarm kind is 1 in a simpler row: a fixed note icon, name,
     * description, the same secondary line as a task row, a bookmark mark, media and a drag
     * handle, with no action button, progress or effort timer.
     */
    class NoteHolder extends ItemHolder implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener, ViewTreeObserver.OnPreDrawListener, ThumbnailCache.ThumbnailCallback {

        final static int VIEW_TYPE = 4;

        final RelativeLayout expandCollapseContainer;
        final ImageView expandCollapseImage;
        final View colorView;
        final LinearLayout textContainer;
        final TextView itemName;
        final TextView itemDescription;
        final LinearLayout dateSectionContainer;
        final TextView dateText;
        final TextView sectionText;
        final TextView quantityText;
        final CardView mediaContainer;
        final ImageView mediaImage;
        final ImageView dragImage;
        final LinearLayout markContainer;
        final ImageView bookmarkImage;
        final View separatorView;
        Bitmap thumbnailBitmap;
        BitmapDrawable thumbnailDrawable;
        ViewTreeObserver observer;
        Tag media;
        Tag loadedMedia;
        int lastWidth;
        int lastHeight;
        int thumbWidth;
        int thumbHeight;
        int requestCount;

        NoteHolder(View itemView) {

            // Taps and long taps on the whole row become note callbacks; the expand area's
            // listeners are registered, but onClick and onLongClick only react to the row and the
            // media card.
            super(VIEW_TYPE, itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            expandCollapseContainer = (RelativeLayout)contentContainer.findViewById(R.id.litt_expand_collapse_container);
            expandCollapseContainer.setOnClickListener(this);
            expandCollapseContainer.setOnLongClickListener(this);
            expandCollapseImage = (ImageView)expandCollapseContainer.findViewById(R.id.litt_expand_collapse_image_view);
            colorView = expandCollapseContainer.findViewById(R.id.litt_color_view);

            // The text container id differs from the task layout's, while the other views share
            // the task layout's ids.
            textContainer = (LinearLayout)contentContainer.findViewById(R.id.litn_text_container);
            itemName = (TextView)textContainer.findViewById(R.id.litt_item_name);
            itemDescription = (TextView)textContainer.findViewById(R.id.litt_item_description);

            dateSectionContainer = (LinearLayout)textContainer.findViewById(R.id.litt_date_section_categories_container);
            dateText = (TextView)dateSectionContainer.findViewById(R.id.litt_date_text_view);
            sectionText = (TextView)dateSectionContainer.findViewById(R.id.litt_section_text_view);
            quantityText = (TextView)dateSectionContainer.findViewById(R.id.litt_quantity_text_view);

            mediaContainer = (CardView)contentContainer.findViewById(R.id.litt_media_container);
            mediaContainer.setOnClickListener(this);
            mediaImage = (ImageView)mediaContainer.findViewById(R.id.litt_media_image_view);

            dragImage = (ImageView)contentContainer.findViewById(R.id.litt_drag_image_view);
            dragImage.setOnTouchListener(this);

            markContainer = (LinearLayout)itemView.findViewById(R.id.litt_mark_container);
            bookmarkImage = (ImageView)markContainer.findViewById(R.id.litt_bookmark_image_view);

            separatorView = itemView.findViewById(R.id.litt_separator_view);
            separatorView.setBackgroundColor(separatorColor);
        }

        private void reloadThumbnail() {
            loadThumbnail(true);
        }

        @Override
        void bind(TreeNode baseEntry) {

            super.bind(baseEntry);

            entry = (TaskItem)baseEntry;
            AlarmItem alarm = entry.alarm;

            media = showMedia && alarm.matchesFlag(256) ? alarm.parent : null;

            contentContainer.setBackgroundColor(Color.TRANSPARENT);

            if(entry.depth == 0 && alarm.repeatA > 0 && alarm.matchesFlag(1) && (alarm.index != 0 || alarm.subIndex != 0)) {
                colorView.setVisibility(View.GONE);
            }
            else {
                colorView.setVisibility(View.VISIBLE);
                colorView.setBackgroundColor(entry.getColor());
            }

            // The indent matches the task row's scheme with a 2 dp larger start margin.
            setIndent(entry.depth);
            // The icon is fixed and drawn at alpha 96, so icon options, expand state and step
            // images do not apply here.
            expandCollapseImage.setImageResource(R.drawable.ma_note);
            expandCollapseImage.setImageAlpha(96);

            final int TAG_FLAGS = (alarm.silent ? Paint.STRIKE_THRU_TEXT_FLAG : 0) | (alarm.repeatA > 0 ? Paint.FAKE_BOLD_TEXT_FLAG : 0);
            final int TAG_TEXT_COLOR = (selectionMode && alarm.enabled) ? selectedTextColor : (alarm.silent ? completedTextColor : textColor);

            // Note names get no search highlighting and keep the task row's strike-through, bold
            // and color rules.
            itemName.setText(alarm.tag);
            itemName.setPaintFlags(TAG_FLAGS);
            itemName.setTextColor(TAG_TEXT_COLOR);

            final boolean DESCRIPTION_VISIBLE = (alarm.matchesFlag(4) && alarm.title != null && alarm.title.length() > 0);
            if(DESCRIPTION_VISIBLE) {

                final int DESCRIPTION_TEXT_COLOR = (selectionMode && alarm.enabled) ? selectedTextColor : (alarm.silent ? completedTextColor : descriptionColor);

                itemDescription.setVisibility(View.VISIBLE);
                itemDescription.setText(alarm.title);
                itemDescription.setPaintFlags(TAG_FLAGS);
                itemDescription.setTextColor(DESCRIPTION_TEXT_COLOR);
            }
            else {
                itemDescription.setVisibility(View.GONE);
            }

            String dateText = null;
            boolean dateRelative = false;
            boolean dateDimmed = false;
            // The date line follows the same rules as the task row, so both must change together.
            if(entry.depth == 0 && sortMode == 2 && alarm.deadline != null) {
                switch(alarm.repeatE) {
                    case 1:
                        dateText = (alarm.hasEnd() && alarm.begin != null) ? dateFormatter.formatTime(alarm.begin, true, false) : null;
                        break;
                    case 2:
                        dateText = (alarm.location.address != null) ? dateFormatter.formatTime(alarm.deadline, true, false) : null;
                        break;
                }
            }
            else if(alarm.matchesFlag(16) && alarm.begin != null) {
                if(alarm.matchesGroup(4)) {
                    if(entry.depth != 0 || sortMode != 2) {
                        dateText = alarm.hasEnd() ?
                                StringFormat.format("%s %s", dateFormatter.formatRelativeDay(alarm.begin, true, true, false), dateFormatter.formatTime(alarm.begin, true, false)) :
                                dateFormatter.formatRelativeDay(alarm.begin, true, true, false);
                        dateRelative = true;
                    }
                }
                else if(alarm.hasEnd()) {
                    dateText = dateFormatter.formatTime(alarm.begin, true, false);
                    dateDimmed = true;
                }
            }

            final boolean QUANTITY_VISIBLE = alarm.note != null;
            final boolean SECTION_VISIBLE = (sortMode == 2 && entry.depth == 0 && alarm.sectionId != sectionId && alarm.label != null);
            final CategoryNode[] CATEGORIES = showTags && alarm.matchesFlag(2) ? alarm.items : null;
            final int CATEGORIES_COUNT = (CATEGORIES != null && CATEGORIES.length > 0) ? CATEGORIES.length : 0;
            // Chip handling mirrors the task row: three fixed views first, chips added on demand
            // and reused, extras hidden.
            if(dateText != null || SECTION_VISIBLE || QUANTITY_VISIBLE || (CATEGORIES_COUNT > 0)) {

                final int CHILD_ITEM_OFFSET = 3;

                dateSectionContainer.setVisibility(View.VISIBLE);

                if(dateText != null) {
                    this.dateText.setVisibility(View.VISIBLE);
                    this.dateText.setAlpha(dateDimmed ? 0.4f : 1.0f);
                    this.dateText.setTextColor((selectionMode && alarm.enabled) ? selectedTextColor : dateColor);
                    this.dateText.setText(dateRelative ? StringUtils.capitalize(dateText) : dateText);
                }
                else {
                    this.dateText.setVisibility(View.GONE);
                }

                if(SECTION_VISIBLE) {
                    sectionText.setVisibility(View.VISIBLE);
                    sectionText.setTextColor((selectionMode && alarm.enabled) ? selectedTextColor : categoryTextColor);
                    sectionText.setText(alarm.label);
                }
                else {
                    sectionText.setVisibility(View.GONE);
                }

                if(QUANTITY_VISIBLE) {
                    quantityText.setVisibility(View.VISIBLE);
                    quantityText.setText(alarm.note);
                }
                else {
                    quantityText.setVisibility(View.GONE);
                }

                final int TEXT_VIEWS_COUNT = CATEGORIES_COUNT + CHILD_ITEM_OFFSET;
                if(dateSectionContainer.getChildCount() < TEXT_VIEWS_COUNT) {
                    final LinearLayout.LayoutParams TEXT_VIEW_LAYOUT_PARAMS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    TEXT_VIEW_LAYOUT_PARAMS.gravity = Gravity.CENTER_VERTICAL;
                    TEXT_VIEW_LAYOUT_PARAMS.setMargins(0, 0, Math.round(dip.dipToPixels(4.0f)), 0);
                    int textViewPadding = Math.round(dip.dipToPixels(3.0f));
                    while(dateSectionContainer.getChildCount() < TEXT_VIEWS_COUNT) {
                        TextView categoryNameText = new TextView(context);
                        categoryNameText.setHeight(Math.round(dip.dipToPixels(16.0f)));
                        categoryNameText.setLayoutParams(TEXT_VIEW_LAYOUT_PARAMS);
                        categoryNameText.setPadding(textViewPadding, 0, textViewPadding, 0);
                        categoryNameText.setLines(1);
                        categoryNameText.setPaintFlags(32);
                        categoryNameText.setMaxLines(1);
                        categoryNameText.setEllipsize(TextUtils.TruncateAt.END);
                        categoryNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
                        categoryNameText.setBackgroundResource(R.drawable.background_round_4);
                        dateSectionContainer.addView(categoryNameText);
                    }
                }

                for(int i = 0; i < CATEGORIES_COUNT; i++) {
                    TextView categoryNameText = (TextView)dateSectionContainer.getChildAt(i + CHILD_ITEM_OFFSET);
                    CategoryNode categoryNode = CATEGORIES[i];
                    categoryNameText.setVisibility(View.VISIBLE);
                    categoryNameText.setText(categoryNode.title);
                    categoryNameText.setTextColor(ColorUtil.nullableContrastColor(categoryNode.color));
                    final int CATEGORY_NAME_BACKGROUND_COLOR = (categoryNode.color != null) ? categoryNode.color : defaultCategoryColor;
                    Drawable drawable = categoryNameText.getBackground();
                    if(drawable instanceof GradientDrawable) {
                        ((GradientDrawable)drawable).setColor(CATEGORY_NAME_BACKGROUND_COLOR);
                    }
                }

                for(int i = TEXT_VIEWS_COUNT; i < dateSectionContainer.getChildCount(); i++) {
                    dateSectionContainer.getChildAt(i).setVisibility(View.GONE);
                }
            }
            else {
                dateSectionContainer.setVisibility(View.GONE);
            }

            // The same thumbnail life cycle as the task row: observe pre-draw when there is media,
            // reset the size so the next pass loads, and drop the image before recycling the
            // bitmap.
            if(media != null) {
                observePreDraw(itemView.getViewTreeObserver());
                lastWidth = 0;
                lastHeight = 0;
                mediaContainer.setVisibility(View.VISIBLE);
                mediaImage.setImageDrawable(null);
                clearImage();
            }
            else {
                observePreDraw(null);
                if(mediaContainer.getVisibility() != View.GONE) {
                    mediaContainer.setVisibility(View.GONE);
                    mediaImage.setImageDrawable(null);
                    clearImage();
                }
            }

            ((RelativeLayout.LayoutParams)markContainer.getLayoutParams()).rightMargin = Math.round(dip.dipToPixels(media != null ? 120.0f : 60.0f));
            // The bookmark is the only mark a note row shows, and it alone decides between 8 and 4
            // dp of padding.
            bookmarkImage.setVisibility(alarm.score != null ? View.VISIBLE : View.GONE);

            int markPadding = bookmarkImage.getVisibility() == View.VISIBLE ? mediumPadding : smallPadding;
            // The end padding reads the image view's own visibility, not the card's.
            textContainer.setPadding(0, markPadding, mediaImage.getVisibility() == View.VISIBLE ? smallPadding : 0, markPadding);

            boolean dragButtonVisible = actionMode == 3;
            if(dragButtonVisible) {
                // The same rules as the task row except that sort mode 5 gives notes no handle.
                switch(sortMode) {
                    case 3:
                    case 7:
                        dragButtonVisible = entry.depth == 0;
                        break;
                    case 8:
                        dragButtonVisible = entry.depth > 0;
                        break;
                    case 0:
                        break;
                    default:
                        dragButtonVisible = false;
                        break;
                }
            }

            // Unlike the task row the handle is GONE when hidden, so the note text can use its
            // space.
            dragImage.setVisibility(dragButtonVisible ? View.VISIBLE : View.GONE);

            // The tint uses the same alpha rule as the task row: half the alpha, capped at 48.
            int color = entry.getColor();
            if(color != DisplayUtils.transparent) {
                int colorAlpha = Color.argb(Math.min(48, Color.alpha(color) / 2), Color.red(color), Color.green(color), Color.blue(color));
                itemView.setBackgroundColor(colorAlpha);
            }
            else {
                itemView.setBackgroundColor(DisplayUtils.transparent);
            }
        }

        @Override
        ImageView getThumbnailView() {
            return mediaImage;
        }

        @Override
        void setIndent(int indent) {

            // Example: depth 1 gives 12 + 16 = 28 dp, and the separator starts at 28 + 32 + 6 = 66
            // dp.
            final int EXPAND_COLLAPSE_START_MARGIN = 12;
            final int EXPAND_COLLAPSE_END_MARGIN = 6;
            final int EXPAND_COLLAPSE_SIZE = 32;
            final int INDENT_SIZE = 16;

            int expandCollapseStartMargin = EXPAND_COLLAPSE_START_MARGIN + (indent * INDENT_SIZE);
            int startMarginPixels = (int)dip.dipToPixels(expandCollapseStartMargin);
            int containerEndMargin = (int)dip.dipToPixels(EXPAND_COLLAPSE_END_MARGIN);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)expandCollapseImage.getLayoutParams();
            layoutParams.setMargins(startMarginPixels, 0, containerEndMargin, 0);
            expandCollapseImage.setLayoutParams(layoutParams);
            ((ViewGroup.MarginLayoutParams)separatorView.getLayoutParams()).setMargins((int)dip.dipToPixels(expandCollapseStartMargin + EXPAND_COLLAPSE_SIZE + EXPAND_COLLAPSE_END_MARGIN), 0, 0, 0);
        }

        /**
         * As in the task row, callers drop the image view's drawable before this recycles the
         * bitmap.
         */
        void clearImage() {
            loadedMedia = null;
            if(thumbnailBitmap != null) {
                thumbnailBitmap.recycle();
                thumbnailBitmap = null;
            }
            thumbnailDrawable = null;
            thumbWidth = 0;
            thumbHeight = 0;
        }

        /**
         * Same registration rules as the task row: a no-op for the current observer, and dead
         * observers are replaced without being unregistered.
         */
        void observePreDraw(ViewTreeObserver newObserver) {
            if(newObserver != observer) {
                if(observer != null && observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
                observer = newObserver;
                if(observer != null && observer.isAlive()) {
                    observer.addOnPreDrawListener(this);
                }
            }
        }

        /**
         * Same sizing and caching rules as the task row: the card width and the row height less 10
         * dp, with a fetch only when the media or size changed.
         */
        void loadThumbnail(boolean force) {
            int width = itemView.getWidth();
            int height = itemView.getHeight();
            if(force || width != lastWidth || height != lastHeight) {
                lastWidth = width;
                lastHeight = height;
                if(media != null) {
                    width = mediaContainer.getWidth();
                    height = (int)(height - dip.dipToPixels(10.0f));
                    if(width < 1 || height < 1) {
                        if(mediaImage.getDrawable() != null) {
                            mediaImage.setImageDrawable(null);
                        }
                    }
                    else {
                        if(loadedMedia == null || loadedMedia.id != media.id || thumbWidth != width || thumbHeight != height) {
                            if(mediaImage.getDrawable() != null) {
                                mediaImage.setImageDrawable(null);
                            }
                            clearImage();
                            thumbnailCache.fetchThumbnail(++requestCount, media, width, height, false, this);
                        }
                        else {
                            mediaImage.setImageDrawable(thumbnailDrawable);
                        }
                        return;
                    }
                }
                else if(mediaImage.getDrawable() != null) {
                    mediaImage.setImageDrawable(null);
                }
                clearImage();
            }
        }

        @Override
        public void onBitmap(int id, boolean success, Tag tag, Bitmap bitmap, int width, int height, boolean animated, boolean delayed) {
            // Only the latest successful request is taken; a delayed result is shown through a
            // posted forced reload.
            if(id == requestCount && success) {
                mediaImage.setImageDrawable(null);
                clearImage();
                loadedMedia = tag;
                thumbnailBitmap = bitmap;
                thumbnailDrawable = new BitmapDrawable(context.getResources(), thumbnailBitmap);
                thumbWidth = width;
                thumbHeight = height;
                if(delayed) {
                    mediaImage.post(() -> reloadThumbnail());
                }
                else {
                    mediaImage.setImageDrawable(thumbnailDrawable);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Row taps open the note and media-card taps report the media; other views are
            // ignored.
            if(view == itemView) {
                if(listener != null) {
                    listener.onNoteClick(this);
                }
            }
            else if(view == mediaContainer) {
                if(listener != null) {
                    listener.onMediaClick(this);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if(view == itemView) {
                if(listener != null) {
                    listener.onNoteLongClick(this);
                }
                return true;
            }
            // Only the row's long click is consumed; the expand area's long click returns false.
            return false;
        }

        @Override
        public boolean onPreDraw() {
            // Returns true so drawing continues after the size check.
            loadThumbnail(false);
            return true;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Starts a drag on ACTION_DOWN over the handle without consuming the touch, as in the
            // task row.
            if(view == dragImage && event.getAction() == MotionEvent.ACTION_DOWN && listener != null) {
                listener.onDragStart(this);
            }
            return false;
        }
    }

    /**
     * Common base of all five row holders: it keeps the view type chosen at creation and the node
     * last bound.
     */
    static abstract class BaseHolder extends RecyclerView.ViewHolder {

        final int viewType;
        final LinearLayout contentContainer;
        TreeNode item;

        BaseHolder(int viewType, View itemView) {
            super(itemView);
            this.viewType = viewType;
            // Every row layout must provide a LinearLayout with this id; task and note rows look
            // up their views inside it.
            contentContainer = (LinearLayout)itemView.findViewById(R.id.lit_content_container);
            // The tag lets code that only has the item view, such as the ticker callback, get back
            // to its holder.
            itemView.setTag(this);
        }

        /**
         * Subclasses call this first so item always holds the node being bound.
         */
        void bind(TreeNode baseEntry) {
            item = baseEntry;
        }
    }

    /**
     * Shared parent of task and note rows, which both bind TaskItem nodes and show media, so
     * listener callbacks such as onMediaClick can take either.
     */
    static abstract class ItemHolder extends BaseHolder {

        /**
         * Set by each subclass's bind to the same node as item, already cast to TaskItem.
         */
        TaskItem entry;

        ItemHolder(int viewType, View itemView) {
            super(viewType, itemView);
        }

        /**
         * Each row type uses its own start margin, so indentation is left to the subclass.
         */
        abstract void setIndent(int indent);
        abstract ImageView getThumbnailView();
    }
}
