/*
 * Binds a mixed list of menu rows, where each item is an Event whose numeric type (0 to 7) picks
 * one of eight row layouts, and sends button clicks in those rows to a single MenuListener.
 * getView switches on the type. Each builder inflates its layout only when no recycled view is
 * passed, keeps a view holder in the view's tag, and rebinds that holder from the current item.
 * Task rows and icon-strip rows turn bit flags in the item's code into visible buttons, separators
 * and integer tags. Holders post clicks through HandlerUtils.postShortDelayed and read the
 * listener only at dispatch time, so a click with no listener set does nothing.
 */
package app.menu.adapter;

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

import java.util.ArrayList;

import app.events.CodeEvent;
import app.events.CodeOnlyEvent;
import app.events.Event;
import app.events.FlagEvent;
import app.events.LevelEvent;
import app.events.RangeEvent;
import app.events.ToggleEvent;
import app.util.ColorUtil;
import app.util2.HandlerUtils;

/**
 * Items are held untyped, and each builder casts its item to the Event subclass its type implies.
 * Type 0 must be a CodeOnlyEvent, 2 a CodeEvent, 3 a RangeEvent, 5 a LevelEvent, 6 a ToggleEvent
 * and 7 a FlagEvent, or the cast throws ClassCastException. Types 1 and 4 only need to be an
 * Event.
 */
public class MenuAdapter extends ArrayAdapter {

    /**
     * Created once from the adapter's context and shared by every builder below.
     */
    final LayoutInflater inflater;
    /**
     * Resolved once at construction and used as the category background whenever a LevelEvent
     * carries no color.
     */
    final int grayColor;

    public MenuAdapter(Context context, ArrayList items) {
        // The layout id 0 is never used, because getView is fully overridden and never calls the
        // superclass getView.
        super(context, 0, items);

        this.inflater = LayoutInflater.from(getContext());
        this.grayColor = ContextCompat.getColor(context, R.color.gray_d);
    }

    @Override
    public int getViewTypeCount() {
        // This count must cover every value that getItemViewType returns, and the types 0 to 7
        // make eight.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is also the recycling type. A convertView handed to a builder was
        // therefore made by that same builder, so casting its tag to that builder's holder class
        // succeeds.
        return ((Event) getItem(position)).type;
    }

    @Override
    public boolean isEnabled(int position) {
        // Types 0, 1 and 2 (task buttons, separator, icon strip) cannot be picked as whole rows.
        // This setting covers only row selection, so the buttons inside those rows still receive
        // clicks through their own listeners.
        return ((Event) getItem(position)).type >= 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Each case hands the recycled view to the builder for its type, which either reuses it or
        // inflates a new one.
        switch (((Event) getItem(position)).type) {
            case 2:
                view = getIconsView(position, convertView, parent);
                break;
            case 1:
                view = getSeparatorView(position, convertView, parent);
                break;
            case 0:
                view = getTaskView(position, convertView, parent);
                break;
            case 3:
                view = getIconTextView(position, convertView, parent);
                break;
            case 4:
                view = getMainCategoryView(position, convertView, parent);
                break;
            case 5:
                view = getCategoryView(position, convertView, parent);
                break;
            case 6:
                view = getMainDateView(position, convertView, parent);
                break;
            case 7:
                view = getDateView(position, convertView, parent);
                break;
            default:
                view = convertView;
        }
        return view;
    }

    View getCategoryView(int position, View view, ViewGroup parent) {
        final CategoryViewHolder holder;
        // A null view means nothing can be recycled. The layout is inflated without attaching it
        // to the parent, which is left to the list, and the new holder is stored as the tag for
        // later reuse.
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_category, parent, false);

            holder = new CategoryViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (CategoryViewHolder) view.getTag();
        }

        final LevelEvent event = (LevelEvent) getItem(position);

        holder.text.setText(event.tag);
        // setPaintFlags replaces the paint flags as a whole, so the text ends up with fake bold as
        // its only flag.
        holder.text.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        // The text color comes from ColorUtil.nullableContrastColor applied to the row's nullable
        // color, so a null color is passed through as well.
        holder.text.setTextColor(ColorUtil.nullableContrastColor(event.extra));

        // A null extra falls back to grayColor. The instanceof check leaves any other kind of
        // background untouched instead of throwing.
        int color = event.extra != null ? event.extra : grayColor;
        Drawable background = holder.text.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(color);
        }

        return view;
    }

    View getDateView(int position, View view, ViewGroup parent) {
        final DateViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_date, parent, false);

            holder = new DateViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (DateViewHolder) view.getTag();
        }

        final FlagEvent event = (FlagEvent) getItem(position);

        // Only the label is rebound. The today and tomorrow buttons carry no per-row state because
        // their clicks report no position.
        holder.text.setText(event.tag);

        return view;
    }

    View getIconsView(int position, View view, ViewGroup parent) {
        final IconsViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_icons, parent, false);

            holder = new IconsViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (IconsViewHolder) view.getTag();
        }

        final CodeEvent event = (CodeEvent) getItem(position);

        // a separator is shown only when a button precedes it
        boolean showSeparator = false;
        // Bit 0x01 shows the color button. Once any button is visible, showSeparator is set, so
        // each later button gets a separator in front of it.
        if ((event.code & 0x01) != 0) {
            holder.colorButton.setVisibility(View.VISIBLE);
            holder.colorButton.setTag(COLOR_BUTTON);
            showSeparator = true;
        } else {
            holder.colorButton.setVisibility(View.GONE);
        }

        // Either bit shows the bookmark button, and bit 0x04 picks the unbookmark tag. For
        // example, code 0x06 gives a bookmark button tagged UNBOOKMARK_BUTTON with its separator
        // hidden, because no color button comes before it.
        if ((event.code & (0x02 | 0x04)) != 0) {
            holder.bookmarkSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.bookmarkButton.setVisibility(View.VISIBLE);
            holder.bookmarkButton.setTag((event.code & 0x04) != 0 ? UNBOOKMARK_BUTTON : BOOKMARK_BUTTON);
            showSeparator = true;
        } else {
            holder.bookmarkSeparator.setVisibility(View.GONE);
            holder.bookmarkButton.setVisibility(View.GONE);
        }

        // Same rule as above. Either bit shows the nonstop button, and 0x10 picks UNNONSTOP_BUTTON
        // over NONSTOP_BUTTON.
        if ((event.code & (0x08 | 0x10)) != 0) {
            holder.nonstopSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.nonstopButton.setVisibility(View.VISIBLE);
            holder.nonstopButton.setTag((event.code & 0x10) != 0 ? UNNONSTOP_BUTTON : NONSTOP_BUTTON);
            showSeparator = true;
        } else {
            holder.nonstopSeparator.setVisibility(View.GONE);
            holder.nonstopButton.setVisibility(View.GONE);
        }

        // When both bits are set, 0x20 is tested first and wins: code 0x60 shows the plain delete
        // icon tagged DELETE_BUTTON. showSeparator is not updated here because delete is the last
        // slot.
        if ((event.code & (0x20 | 0x40)) != 0) {
            holder.deleteSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            if ((event.code & 0x20) != 0) {
                holder.deleteButton.setImageResource(R.drawable.ic_action_delete);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setTag(DELETE_BUTTON);
            } else {
                holder.deleteButton.setImageResource(R.drawable.ic_action_delete_now);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setTag(DELETE_NOW_BUTTON);
            }
        } else {
            holder.deleteSeparator.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
        }

        return view;
    }

    View getIconTextView(int position, View view, ViewGroup parent) {
        final IconTextViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_icon_text, parent, false);

            holder = new IconTextViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (IconTextViewHolder) view.getTag();
        }

        // Stored on every bind because the view may be recycled, so a click reports the row it
        // currently shows.
        holder.position = position;

        final RangeEvent event = (RangeEvent) getItem(position);

        // start is used as a drawable resource id, and 0 means none. Setting the transparent image
        // for 0 keeps a recycled row from showing the previous row's icon.
        if (event.start != 0) {
            holder.icon.setImageResource(event.start);
        } else {
            holder.icon.setImageResource(R.drawable.ic_transparent);
        }

        // end is used as a string resource id. When it is 0, the event's tag text is shown
        // instead, which also overwrites any text left from a recycled row.
        if (event.end != 0) {
            holder.text.setText(event.end);
        } else {
            holder.text.setText(event.tag);
        }

        // The extended button appears only for verbose events, and its click reports the stored
        // position.
        holder.extendedButton.setVisibility(event.verbose ? View.VISIBLE : View.GONE);

        return view;
    }

    View getMainCategoryView(int position, View view, ViewGroup parent) {
        final MainCategoryViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_main_category, parent, false);

            holder = new MainCategoryViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (MainCategoryViewHolder) view.getTag();
        }

        // Only the position changes between binds, and the categories click reports it.
        holder.position = position;

        return view;
    }

    View getMainDateView(int position, View view, ViewGroup parent) {
        final MainDateViewHolder holder;
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_main_date, parent, false);

            holder = new MainDateViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (MainDateViewHolder) view.getTag();
        }

        // Refreshed on every bind so that dispatchClick reads the active flag of the event this
        // view now shows.
        holder.item = (ToggleEvent) getItem(position);

        holder.dateActionButton.setTag(holder);

        // The label and the later dispatch follow the same flag: active shows the today title and
        // calls onTodayClick, otherwise the tomorrow title and onTomorrowClick.
        holder.dateActionButton.setText(holder.item.active ? R.string.title_today : R.string.title_tomorrow);

        return view;
    }

    View getSeparatorView(int position, View view, ViewGroup parent) {
        // Separators have no data or holder, so a recycled view is returned as it is.
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_separator, parent, false);
        }
        return view;
    }

    View getTaskView(int position, View view, ViewGroup parent) {
        TaskViewHolder holder;

        if (view == null) {
            view = this.inflater.inflate(R.layout.list_item_fragment_common_menu_task, parent, false);

            holder = new TaskViewHolder(view);

            view.setTag(holder);
        } else {
            holder = (TaskViewHolder) view.getTag();
        }

        final CodeOnlyEvent event = (CodeOnlyEvent) getItem(position);

        // a separator is shown only when a button precedes it
        boolean showSeparator = false;
        // Play is tested before pause, so a code with both 0x0001 and 0x0002 shows play tagged
        // PLAY_BUTTON.
        if ((event.code & 0x0001) != 0) {
            holder.playPauseButton.setVisibility(View.VISIBLE);
            holder.playPauseButton.setImageResource(R.drawable.ic_action_play);
            holder.playPauseButton.setTag(PLAY_BUTTON);
            showSeparator = true;
        } else if ((event.code & 0x0002) != 0) {
            holder.playPauseButton.setVisibility(View.VISIBLE);
            holder.playPauseButton.setImageResource(R.drawable.ic_action_pause);
            holder.playPauseButton.setTag(PAUSE_BUTTON);
            showSeparator = true;
        } else {
            holder.playPauseButton.setVisibility(View.GONE);
        }

        // The slots are tested in layout order, and each visible slot shows its separator only if
        // an earlier slot is visible. For example, code 0x0024 shows effort with no separator
        // before it, then complete with a separator.
        if ((event.code & 0x0004) != 0) {
            holder.effortSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.effortButton.setVisibility(View.VISIBLE);
            holder.effortButton.setTag(EFFORT_BUTTON);
            showSeparator = true;
        } else {
            holder.effortSeparator.setVisibility(View.GONE);
            holder.effortButton.setVisibility(View.GONE);
        }

        if ((event.code & 0x0008) != 0) {
            holder.dateDaySeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.dateDayButton.setVisibility(View.VISIBLE);
            holder.dateDayButton.setTag(DATE_DAY_BUTTON);
            showSeparator = true;
        } else {
            holder.dateDaySeparator.setVisibility(View.GONE);
            holder.dateDayButton.setVisibility(View.GONE);
        }

        if ((event.code & 0x0010) != 0) {
            holder.dateTimeSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.dateTimeButton.setVisibility(View.VISIBLE);
            holder.dateTimeButton.setTag(DATE_TIME_BUTTON);
            showSeparator = true;
        } else {
            holder.dateTimeSeparator.setVisibility(View.GONE);
            holder.dateTimeButton.setVisibility(View.GONE);
        }

        // Complete wins over reopen when both bits are set, and the icon changes with the tag.
        if ((event.code & 0x0020) != 0) {
            holder.completeSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.completeButton.setVisibility(View.VISIBLE);
            holder.completeButton.setImageResource(R.drawable.ic_action_complete);
            holder.completeButton.setTag(COMPLETE_BUTTON);
            showSeparator = true;
        } else if ((event.code & 0x0040) != 0) {
            holder.completeSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.completeButton.setVisibility(View.VISIBLE);
            holder.completeButton.setImageResource(R.drawable.ic_action_reopen);
            holder.completeButton.setTag(REOPEN_BUTTON);
            showSeparator = true;
        } else {
            holder.completeSeparator.setVisibility(View.GONE);
            holder.completeButton.setVisibility(View.GONE);
        }

        // Only the first bit found from 0x0080 upward picks the action icon. Code 0x0280 shows
        // call and ignores the SMS bit. showSeparator is not updated because this is the last
        // slot.
        if ((event.code & 0x0080) != 0) {
            holder.actionSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setImageResource(R.drawable.ic_action_call);
            holder.actionButton.setTag(CALL_BUTTON);
        } else if ((event.code & 0x0100) != 0) {
            holder.actionSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setImageResource(R.drawable.ic_action_phone);
            holder.actionButton.setTag(PHONE_BUTTON);
        } else if ((event.code & 0x0200) != 0) {
            holder.actionSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setImageResource(R.drawable.ic_action_sms);
            holder.actionButton.setTag(SMS_BUTTON);
        } else if ((event.code & 0x0400) != 0) {
            holder.actionSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setImageResource(R.drawable.ic_action_web);
            holder.actionButton.setTag(WEB_BUTTON);
        } else if ((event.code & 0x0800) != 0) {
            holder.actionSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setImageResource(R.drawable.ic_action_email);
            holder.actionButton.setTag(EMAIL_BUTTON);
        } else if ((event.code & 0x1000) != 0) {
            holder.actionSeparator.setVisibility(showSeparator ? View.VISIBLE : View.GONE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setImageResource(R.drawable.ic_action_quantity);
            holder.actionButton.setTag(QUANTITY_BUTTON);
        } else {
            holder.actionSeparator.setVisibility(View.GONE);
            holder.actionButton.setVisibility(View.GONE);
        }

        return view;
    }

    // action codes stored as button tags and passed to the listener
    static final int PLAY_BUTTON = 0x0001;
    /**
     * Each task constant equals the code bit that shows its button. A row with code 0x0040 shows
     * reopen, and a click on it reports 0x0040 to onTaskActionClick.
     */
    static final int PAUSE_BUTTON = 0x0002;
    static final int EFFORT_BUTTON = 0x0004;
    static final int DATE_DAY_BUTTON = 0x0008;
    static final int DATE_TIME_BUTTON = 0x0010;
    static final int COMPLETE_BUTTON = 0x0020;
    static final int REOPEN_BUTTON = 0x0040;
    static final int CALL_BUTTON = 0x0080;
    static final int PHONE_BUTTON = 0x0100;
    static final int SMS_BUTTON = 0x0200;
    static final int WEB_BUTTON = 0x0400;
    static final int EMAIL_BUTTON = 0x0800;
    static final int QUANTITY_BUTTON = 0x1000;

    /**
     * These match the bits tested in getIconsView (1 = 0x01 up to 64 = 0x40), so the reported
     * action equals the flag bit that chose the button.
     */
    static final int COLOR_BUTTON = 1;
    static final int BOOKMARK_BUTTON = 2;
    static final int UNBOOKMARK_BUTTON = 4;
    static final int NONSTOP_BUTTON = 8;
    static final int UNNONSTOP_BUTTON = 16;
    static final int DELETE_BUTTON = 32;
    static final int DELETE_NOW_BUTTON = 64;

    /**
     * One holder listens to all six task buttons. The tag set at bind time tells the listener
     * which action was clicked.
     */
    class TaskViewHolder implements View.OnClickListener {

        final ImageButton playPauseButton;
        final View effortSeparator;
        final ImageButton effortButton;
        final View dateDaySeparator;
        final ImageButton dateDayButton;
        final View dateTimeSeparator;
        final ImageButton dateTimeButton;
        final View completeSeparator;
        final ImageButton completeButton;
        final View actionSeparator;
        final ImageButton actionButton;

        public TaskViewHolder(View v) {
            this.playPauseButton = v.findViewById(R.id.lifcmt_play_pause_button);
            // Click listeners are attached once, at inflation. Everything that changes per row
            // reaches them through tags reset by getTaskView.
            this.playPauseButton.setOnClickListener(this);
            this.effortSeparator = v.findViewById(R.id.lifcmt_effort_separator);
            this.effortButton = v.findViewById(R.id.lifcmt_effort_button);
            this.effortButton.setOnClickListener(this);
            this.dateDaySeparator = v.findViewById(R.id.lifcmt_date_day_separator);
            this.dateDayButton = v.findViewById(R.id.lifcmt_date_day_button);
            this.dateDayButton.setOnClickListener(this);
            this.dateTimeSeparator = v.findViewById(R.id.lifcmt_date_time_separator);
            this.dateTimeButton = v.findViewById(R.id.lifcmt_date_time_button);
            this.dateTimeButton.setOnClickListener(this);
            this.completeSeparator = v.findViewById(R.id.lifcmt_complete_reopen_separator);
            this.completeButton = v.findViewById(R.id.lifcmt_complete_reopen_button);
            this.completeButton.setOnClickListener(this);
            this.actionSeparator = v.findViewById(R.id.lifcmt_action_separator);
            this.actionButton = v.findViewById(R.id.lifcmt_action_button);
            this.actionButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A button that has never been bound as visible has no tag and sends nothing.
            if (v.getTag() != null) {
                // The click is posted through HandlerUtils.postShortDelayed rather than handled
                // inline. The listener is looked up only when the posted task runs.
                HandlerUtils.postShortDelayed(() -> dispatchClick(v));
            }
        }

        private void dispatchClick(View v) {
            MenuListener listener = MenuAdapter.this.listener;
            if (listener != null) {
                // The tag is unboxed to the int action code that getTaskView stored.
                listener.onTaskActionClick((Integer) v.getTag());
            }
        }
    }

    /**
     * Category rows react to no clicks and only hold the label that getCategoryView colors.
     */
    class CategoryViewHolder {

        final TextView text;

        CategoryViewHolder(View v) {
            this.text = v.findViewById(R.id.lifcmc_text_view);
        }
    }

    class MainCategoryViewHolder implements View.OnClickListener {

        final ImageButton categoriesButton;
        /**
         * Overwritten by getMainCategoryView on every bind so that a click reports the row
         * currently shown.
         */
        int position;

        MainCategoryViewHolder(View v) {
            this.categoriesButton = v.findViewById(R.id.lifcmmc_categories_button);
            this.categoriesButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            HandlerUtils.postShortDelayed(this::dispatchClick);
        }

        private void dispatchClick() {
            MenuListener listener = MenuAdapter.this.listener;
            if (listener != null) {
                listener.onCategoriesClick(position);
            }
        }
    }

    class MainDateViewHolder implements View.OnClickListener {

        final ImageButton dateButton;
        final TextView dateActionButton;
        /**
         * Set by getMainDateView before the row is shown. dispatchClick reads its active flag to
         * choose between today and tomorrow.
         */
        ToggleEvent item;

        MainDateViewHolder(View v) {
            this.dateButton = v.findViewById(R.id.lifcmmd_date_button);
            this.dateButton.setOnClickListener(this);
            this.dateActionButton = v.findViewById(R.id.lifcmmd_date_action_button);
            this.dateActionButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            HandlerUtils.postShortDelayed(() -> dispatchClick(v));
        }

        private void dispatchClick(View v) {
            MenuAdapter.MenuListener listener = MenuAdapter.this.listener;
            if (listener != null) {
                // The clicked view is compared by identity with the holder's two buttons to pick
                // the callback.
                if (v == dateActionButton) {
                    if (item.active) {
                        listener.onTodayClick();
                    } else {
                        listener.onTomorrowClick();
                    }
                } else if (v == dateButton) {
                    listener.onDateClick();
                }
            }
        }
    }

    class DateViewHolder implements View.OnClickListener {

        final TextView text;
        final TextView todayButton;
        final TextView tomorrowButton;

        DateViewHolder(View v) {
            this.text = v.findViewById(R.id.lifcmd_text_view);
            this.todayButton = v.findViewById(R.id.lifcmd_today_button);
            this.todayButton.setOnClickListener(this);
            this.tomorrowButton = v.findViewById(R.id.lifcmd_tomorrow_button);
            this.tomorrowButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            HandlerUtils.postShortDelayed(() -> dispatchClick(v));
        }

        private void dispatchClick(View v) {
            MenuListener listener = MenuAdapter.this.listener;
            if (listener != null) {
                // The two buttons map to fixed callbacks with no position, so every date row
                // behaves the same.
                if (v == todayButton) {
                    listener.onTodayClick();
                } else if (v == tomorrowButton) {
                    listener.onTomorrowClick();
                }
            }
        }
    }

    class IconTextViewHolder implements View.OnClickListener {

        /**
         * Overwritten by getIconTextView on every bind and reported by onExtendedClick.
         */
        int position;
        final ImageView icon;
        final TextView text;
        final ImageButton extendedButton;

        IconTextViewHolder(View v) {
            this.icon = v.findViewById(R.id.lifcmit_icon_image_view);
            this.text = v.findViewById(R.id.lifcmit_text_view);
            this.extendedButton = v.findViewById(R.id.lifcmit_extended_button);
            this.extendedButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            HandlerUtils.postShortDelayed(this::dispatchClick);
        }

        private void dispatchClick() {
            MenuListener listener = MenuAdapter.this.listener;
            if (listener != null) {
                listener.onExtendedClick(position);
            }
        }
    }

    /**
     * All four buttons report through onColorClick with their tag. The listener tells color,
     * bookmark, nonstop and delete apart by the values 1 to 64.
     */
    class IconsViewHolder implements View.OnClickListener {

        final ImageButton colorButton;
        final View bookmarkSeparator;
        final ImageButton bookmarkButton;
        final View nonstopSeparator;
        final ImageButton nonstopButton;
        final View deleteSeparator;
        final ImageButton deleteButton;

        IconsViewHolder(View v) {
            this.colorButton = v.findViewById(R.id.lifcmi_color_button);
            this.colorButton.setOnClickListener(this);
            this.bookmarkSeparator = v.findViewById(R.id.lifcmi_bookmark_separator);
            this.bookmarkButton = v.findViewById(R.id.lifcmi_bookmark_button);
            this.bookmarkButton.setOnClickListener(this);
            this.nonstopSeparator = v.findViewById(R.id.lifcmi_nonstop_separator);
            this.nonstopButton = v.findViewById(R.id.lifcmi_nonstop_button);
            this.nonstopButton.setOnClickListener(this);
            this.deleteSeparator = v.findViewById(R.id.lifcmi_delete_separator);
            this.deleteButton = v.findViewById(R.id.lifcmi_delete_button);
            this.deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Buttons whose tag was never set send no callback.
            if (v.getTag() != null) {
                HandlerUtils.postShortDelayed(() -> dispatchClick(v));
            }
        }

        private void dispatchClick(View v) {
            MenuListener listener = MenuAdapter.this.listener;
            if (listener != null) {
                // The tag is unboxed to one of the icon-strip constants set in getIconsView.
                listener.onColorClick((Integer) v.getTag());
            }
        }
    }

    /**
     * Can be called at any time. Clicks already posted pick up whatever listener is set when they
     * run, and passing null makes later dispatches do nothing.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Read by every holder's dispatchClick through MenuAdapter.this rather than captured when the
     * holder is built.
     */
    MenuListener listener;

    /**
     * Position arguments are adapter positions as of each row's most recent bind. Action arguments
     * are the button tag constants defined above.
     */
    public interface MenuListener {

        void onCategoriesClick(int position);

        void onDateClick();

        void onTodayClick();

        void onTomorrowClick();

        void onExtendedClick(int position);

        /**
         * Receives the icon-strip action, one of COLOR_BUTTON through DELETE_NOW_BUTTON.
         */
        void onColorClick(int action);

        /**
         * Receives the task action, one of the bit constants from PLAY_BUTTON to QUANTITY_BUTTON.
         */
        void onTaskActionClick(int action);
    }
}
