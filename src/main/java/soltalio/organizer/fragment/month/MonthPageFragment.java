/*
 * Shows one month as a six-row, seven-column grid of day cells, styling the selected day and
 * today, and drawing event-count badges and award icons on each cell. onCreate reads the page
 * arguments and fills days[] from six week lookups, and onCreateView builds the cell views from
 * that array. Day data lives in cachedDayData: requestDayData fills it once straight from the
 * service, then starts an AwardsLoader whose callback replaces it and recomputes counts,
 * highlights and badges. While the cache is still null, the separator shows a sweeping loading
 * bar. onStart registers dayListener with the host and pulls the current selection, and onStop
 * cancels the pending load and unregisters.
 */
package soltalio.organizer.fragment.month;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import app.awards.AwardItem;

import app.base.BaseFragment;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.store2.OrganizerService;

import app.util2.DateUtils;

import app.log.ErrorLogger;

import app.data.model.BitFlags;

import app.store.DatabaseException;

import app.net.task.AwardsLoader;
import app.net.task.LoadTask;

import app.util.DisplayUtils;

import app.util2.ContextUtils;
import app.util2.IntegerUtils;
import app.util2.ViewUtils;

import java.util.Arrays;

public class MonthPageFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener
{
    /**
     * Found on the parent or grandparent fragment by getMonthHost. It gets dayListener registered
     * in onStart and unregistered in onStop, and is told about taps and long presses.
     */
    public interface MonthHost
    {
        void registerListener(MonthDayListener listener);

        void unregisterListener(MonthDayListener listener);

        /**
         * date is null when a tap clears the current selection.
         */
        void onDaySelected(MonthPageFragment fragment, Integer date);

        void onDayLongPressed(MonthPageFragment fragment, int date);
    }

    /**
     * Read once in onStart to seed selectedDay before syncSelection runs.
     */
    public interface SelectionSource
    {
        Integer getSelectedDay();
    }

    /**
     * Pushed by the host to every page registered with it, so sibling pages stay in step with the
     * selection and filters.
     */
    public interface MonthDayListener
    {
        void onSelectedDayChanged(Integer selectedDay);

        void onFilterChanged(boolean showEvents, boolean showTasks, int threshold);

        void onDataChanged();
    }

    /**
     * Generation stamp set by the adapter; its getItemPosition drops the page when this no longer
     * matches the adapter's index.
     */
    int pageIndex;

    int page;

    /**
     * The loader currently in flight. requestDayData cancels and replaces it, and onStop cancels
     * it; the callback ignores any task that is not this one.
     */
    AwardsLoader pendingRequest;

    /**
     * Shared detector from the adapter, fed every touch in onTouch.
     */
    GestureDetectorCompat gestureDetector;

    int year;
    int month;
    /**
     * Passed to every data query; any nonzero value turns off award recording in hasUpdatedEvents.
     */
    long startTime;
    int monthIndex;

    boolean showEvents;
    boolean showTasks;
    /**
     * Level index into each day's count array: 0 to 5 for events, 6 plus the level for tasks.
     */
    int threshold;

    LinearLayout weekContainer;

    LinearLayout separator;
    View separatorAnimationView;

    /**
     * Date of the selected day, or null; it may fall outside this page, and then no cell is styled
     * as selected.
     */
    Integer selectedDay;
    TextView selectedView;

    int todayDate = 19700101;
    /**
     * Data-store version last loaded; starting at 0 makes the first reloadDataIfStale load
     * whenever the store reports a positive version.
     */
    int dataVersion;

    int selectedTextColor;
    int textColor;
    int badgeTextColor;

    /**
     * Built lazily on first use and reused for every cell afterwards.
     */
    StateListDrawable selectedDayDrawable;
    StateListDrawable todayDrawable;

    /**
     * Maps a date to its int[] of per-level counts, as indexed in computeEventCounts; null until
     * the first load, and the separator reads that null as still loading.
     */
    SparseArray cachedDayData;
    // 6 weeks x 7 days shown on one page
    final int[] days = new int[42];
    /**
     * Parallel to days[]: entry i belongs to row i / 7 and column i % 7.
     */
    final int[] eventCounts = new int[42];
    final int[] eventColorLevels = new int[42];
    final int[] highlightLevels = new int[42];

    /**
     * Filled in onCreateView; the badge and award arrays stay null per cell until
     * updateEventBadges first needs that view.
     */
    final RelativeLayout[] dayContainers = new RelativeLayout[42];
    final TextView[] dayTextViews = new TextView[42];
    final TextView[] eventCountViews = new TextView[42];
    final ImageView[] awardImageViews = new ImageView[42];

    final MonthDayListener dayListener = new MonthDayListener()
    {
        @Override
        public void onFilterChanged(boolean showEvents, boolean showTasks, int threshold)
        {
            // Nothing changed, so the recount and badge redraw are skipped.
            if (showEvents == MonthPageFragment.this.showEvents && showTasks == MonthPageFragment.this.showTasks && threshold == MonthPageFragment.this.threshold)
                return;

            MonthPageFragment.this.showEvents = showEvents;
            MonthPageFragment.this.showTasks = showTasks;
            MonthPageFragment.this.threshold = threshold;

            MonthPageFragment.this.computeEventCounts();
            MonthPageFragment.this.updateEventBadges();
        }

        @Override
        public void onSelectedDayChanged(Integer selectedDay)
        {
            // null is accepted and clears the selection on this page.
            MonthPageFragment.this.selectedDay = selectedDay;
            MonthPageFragment.this.syncSelection();
        }

        @Override
        public void onDataChanged()
        {
            MonthPageFragment.this.refreshIfChanged();
        }
    };

    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * The pressed state is added first because a StateListDrawable uses the first entry that
     * matches, and the empty state set matches every state.
     */
    Drawable getSelectedDayDrawable()
    {
        if (selectedDayDrawable != null)
            return selectedDayDrawable;

        selectedDayDrawable = new StateListDrawable();
        selectedDayDrawable.addState(new int[] { android.R.attr.state_pressed }, ContextCompat.getDrawable(this.getContext(), theme.selectedPressedBackground));
        selectedDayDrawable.addState(new int[] {}, ContextCompat.getDrawable(this.getContext(), theme.selectedBackground));
        return selectedDayDrawable;
    }

    Drawable getTodayDrawable()
    {
        if (todayDrawable != null)
            return todayDrawable;

        todayDrawable = new StateListDrawable();
        todayDrawable.addState(new int[] { android.R.attr.state_pressed }, ContextCompat.getDrawable(this.getContext(), theme.todayPressedBackground));
        todayDrawable.addState(new int[] {}, ContextCompat.getDrawable(this.getContext(), theme.todayBackground));
        return todayDrawable;
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector)
    {
        this.gestureDetector = gestureDetector;
    }

    /**
     * Restyles the old and the new cell. updateDayStyle decides from selectedDay rather than from
     * this view, so callers must set selectedDay before calling. The view tags hold cell indexes
     * set in onCreateView.
     */
    void setSelectedView(TextView selectedView)
    {
        if (selectedView == this.selectedView)
            return;

        if (this.selectedView != null)
            updateDayStyle((Integer) this.selectedView.getTag());

        this.selectedView = selectedView;

        if (selectedView != null)
            updateDayStyle((Integer) selectedView.getTag());
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /**
     * Badges are redrawn only when a reload was attempted.
     */
    public void refreshIfChanged()
    {
        if (reloadDataIfStale())
            updateEventBadges();
    }

    /**
     * Fills highlightLevels with an award icon alpha from 0 to 255 per cell; 0 means no icon.
     */
    void computeHighlights()
    {
        if (!preferences.isAwardsEnabled())
        {
            for (int i = 0; i < 42; i++)
                highlightLevels[i] = 0;
            return;
        }

        final AwardItem awards = Organizer.getAwardItem(getContext());
        Integer firstAwardDate = awards.getFirstAwardDay();
        if (firstAwardDate == null)
        {
            for (int i = 0; i < 42; i++)
                highlightLevels[i] = 0;
            return;
        }

        boolean showInCalendar = awards.isShowInCalendar();
        // This local shadows the field, so a stale field value cannot affect the range check.
        int todayDate = dateHelper.today();

        // With awards shown in the calendar, these keep the initial value and are never consulted, since
        // every awarded day gets full alpha.
        int yesterdayDate = (showInCalendar) ? 19700101 : dateHelper.addToDate(todayDate, 0, 0, -1);
        int twoDaysAgo = (showInCalendar) ? 19700101 : dateHelper.addToDate(todayDate, 0, 0, -2);
        int threeDaysAgo = (showInCalendar) ? 19700101 : dateHelper.addToDate(todayDate, 0, 0, -3);

        int firstAward = firstAwardDate;
        // When they are not, only the last four days, today included, can show an icon.
        if (!showInCalendar)
            firstAward = Math.max(firstAward, threeDaysAgo);
        // The award set is fetched again only when the scan crosses into another month key, not
        // once per day.
        int cached = DateUtils.monthKey(19700101);
        BitFlags dayAward = null;

        for (int i = 0; i < 42; i++)
        {
            int dayDate = days[i];
            int dayAlpha = 0;
            // Only days from the first eligible award through today can get an icon.
            if (dayDate >= firstAward && dayDate <= todayDate)
            {
                int dayMonthIndex = DateUtils.monthKey(dayDate);
                if (dayMonthIndex != cached)
                {
                    dayAward = awards.getAwardSet(dayMonthIndex);
                    cached = dayMonthIndex;
                }

                // Older award days are drawn more transparent
                if (dayAward != null && dayAward.matches(DateUtils.getDay(dayDate)))
                {
                    // Worked example with calendar display off: a matching day two days before
                    // today gets 0x80, which updateEventBadges turns into an alpha of about 0.5.
                    if (showInCalendar)
                        dayAlpha = 0xff;
                    else if (dayDate == todayDate)
                        dayAlpha = 0xff;
                    else if (dayDate == yesterdayDate)
                        dayAlpha = 0xc0;
                    else if (dayDate == twoDaysAgo)
                        dayAlpha = 0x80;
                    else if (dayDate == threeDaysAgo)
                        dayAlpha = 0x40;
                }
            }
            highlightLevels[i] = dayAlpha;
        }
    }

    /**
     * Count example with threshold 2 and both filters on: dayData[2] + dayData[8]. The colour
     * level is then the highest index from 5 down to the threshold whose chosen counts sum above
     * zero. If none do, the cell keeps its previous colour level.
     */
    void computeEventCounts()
    {
        if (cachedDayData == null)
        {
            Arrays.fill(eventCounts, 0);
            Arrays.fill(eventColorLevels, 0);
            return;
        }

        for (int i = 0; i < 42; i++)
        {
            int dayDate = days[i];
            int[] dayData = (int[]) cachedDayData.get(dayDate);
            if (dayData != null)
            {
                int count = 0;
                if (showEvents)
                    count += dayData[this.threshold];
                if (showTasks)
                    count += dayData[6 + this.threshold];
                eventCounts[i] = count;

                for (int idx = 5; idx >= threshold; --idx)
                {
                    int cnt = 0;
                    if (showEvents)
                        cnt += dayData[idx];
                    if (showTasks)
                        cnt += dayData[6 + idx];

                    if (cnt > 0)
                    {
                        eventColorLevels[i] = idx;
                        break;
                    }
                }
            }
            else
            {
                eventCounts[i] = 0;
                eventColorLevels[i] = 0;
            }
        }
    }

    /**
     * Returns true whenever the store version has moved on, even if loading failed. In that case
     * dataVersion is not updated, so the next call tries again.
     */
    boolean reloadDataIfStale()
    {
        if (dataVersion >= dataStore.getVersion())
            return false;

        try
        {
            requestDayData();
            computeEventCounts();
            // Recorded only after the load and the recount both succeed.
            dataVersion = dataStore.getVersion();
        }
        catch (DatabaseException e)
        {
            ErrorLogger.logError(e, 102);
        }
        return true;
    }

    /**
     * The first call fills the cache straight from the service and schedules a separator update to
     * end the loading bar. Every call then starts a fresh AwardsLoader over the same date range,
     * cancelling the one before it.
     */
    void requestDayData() throws DatabaseException
    {
        Context context = this.getContext();
        Context appContext = context.getApplicationContext();

        OrganizerService service = Organizer.getDataStore(appContext);
        if (cachedDayData == null)
        {
            cachedDayData = service.getSparseRecords(startTime, days[0], days[41]);

            this.scheduleSeparatorUpdate();
        }

        if (pendingRequest != null)
            pendingRequest.cancel();
        pendingRequest = new AwardsLoader(startTime, days[0], days[41], -1);
        pendingRequest.secondaryCallback = new LoadTask.LoadListener()
        {
            @Override
            public void onLoaded(LoadTask task)
            {
                // Callbacks from replaced or cancelled loaders fail this identity check and are
                // dropped.
                if (task != pendingRequest || !task.isDone())
                    return;

                MonthPageFragment.this.cachedDayData = pendingRequest.sections;
                MonthPageFragment.this.pendingRequest = null;

                // Highlights are recomputed only when hasUpdatedEvents reports that some day was
                // newly awarded.
                if (hasUpdatedEvents())
                    computeHighlights();
                computeEventCounts();
                // The cache and counts are still updated while detached; only the view work is
                // skipped.
                if (MonthPageFragment.this.isViewAttached())
                {
                    updateEventBadges();
                    MonthPageFragment.this.scheduleSeparatorUpdate();
                }
            }
        };

        service.registerTask(pendingRequest);

        // Highlights are drawn at once from the current cache rather than waiting for the loader.
        computeHighlights();
    }

    /**
     * Tapping the selected day clears the selection; tapping any other day selects it. The host is
     * then told the new value, which may be null.
     */
    @Override
    public void onClick(View v)
    {
        RelativeLayout dayContainer = (RelativeLayout) v;
        // The container tag is the cell index set in onCreateView.
        int dayIndex = (Integer) dayContainer.getTag();
        ErrorLogger.logEvent(169, dayIndex);
        int dayDate = days[dayIndex];
        TextView selectedDayView = null;

        if (IntegerUtils.integersEqual(dayDate, selectedDay))
            selectedDay = null;
        else
        {
            selectedDay = dayDate;
            selectedDayView = dayTextViews[dayIndex];
        }

        setSelectedView(selectedDayView);

        MonthHost host = getMonthHost();
        if (host != null)
            host.onDaySelected(this, selectedDay);
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Haptic feedback is given before the host is told; the method returns true so no click
        // follows the long press.
        ErrorLogger.logEvent(1);

        Context context = this.getContext();
        Organizer.vibrate(context);

        RelativeLayout container = (RelativeLayout) view;
        int dayIndex = (Integer) container.getTag();
        int date = days[dayIndex];

        MonthHost host = getMonthHost();
        if (host != null)
            host.onDayLongPressed(this, date);

        return true;
    }

    /**
     * Returns false so the container's click and long-click handlers still get the event after the
     * shared detector has seen it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        GestureDetectorCompat detector = gestureDetector;
        if (detector != null)
            detector.onTouchEvent(event);
        return false;
    }

    /**
     * Looks for the cell holding selectedDay; if the date is not on this page, the view stays null
     * and any current highlight is cleared.
     */
    void syncSelection()
    {
        TextView view = null;
        if (this.selectedDay != null)
            for (int i = 0; i < 42; i++)
                if (days[i] == this.selectedDay)
                {
                    view = dayTextViews[i];
                    break;
                }
        this.setSelectedView(view);
    }

    /**
     * Handles three cases. With no theme, the sweep is just hidden. While attached with no data,
     * the separator gets the accent colour at alpha 32/255 and an accent bar sweeps across it.
     * Otherwise the separator gets the full accent colour and the bar is hidden.
     */
    void updateSeparator()
    {
        int backgroundColor;
        int animationVisibility;
        View animationView;

        if (this.themeManager == null || this.themeManager.getTheme() == null)
        {
            this.separatorAnimationView.clearAnimation();
            animationVisibility = View.INVISIBLE;
            animationView = this.separatorAnimationView;
        }
        else
        {
            backgroundColor = themeManager.getTheme().accentColor;
            if (isViewAttached() && cachedDayData == null)
            {
                // Data is still loading: dim the separator and run a sweeping indicator over it
                this.separator.setBackgroundColor(Color.argb(32, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
                // The sweep starts only once; restarting it on every call would make it jump back.
                // Example: a 200 px wide bar moves from -300 to 300 px over 2 s, repeating
                // forever.
                if (this.separatorAnimationView.getAnimation() == null)
                {
                    double startValue = this.separatorAnimationView.getWidth() * -1.5d;
                    int startX = (int) startValue;
                    double endValue = this.separatorAnimationView.getWidth() * 1.5d;
                    int endX = (int) endValue;
                    Animation animation = new TranslateAnimation(startX, endX, 0, 0);
                    animation.setDuration(2000);
                    animation.setRepeatCount(-1);

                    animationView = this.separatorAnimationView;
                    animationView.clearAnimation();
                    animationView.startAnimation(animation);
                }
                this.separatorAnimationView.setBackgroundColor(backgroundColor);
                animationVisibility = View.VISIBLE;
                animationView = this.separatorAnimationView;
            }
            else
            {
                this.separator.setBackgroundColor(backgroundColor);
                this.separatorAnimationView.clearAnimation();
                animationVisibility = View.INVISIBLE;
                animationView = this.separatorAnimationView;
            }
        }

        animationView.setVisibility(animationVisibility);
    }

    /**
     * Runs updateSeparator later through the view's message queue; it does nothing before
     * onCreateView has found the view.
     */
    void scheduleSeparatorUpdate()
    {
        if (this.separatorAnimationView != null) {
            separatorAnimationView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSeparator();
                }
            });
        }
    }

    /**
     * Selection wins over today. Both use 22 sp text (unit 2 is the sp unit), while other days use
     * 19 sp on the plain oval background.
     */
    void updateDayStyle(int dayIndex)
    {
        int date = days[dayIndex];
        TextView dayLabel = dayTextViews[dayIndex];

        if (selectedDay != null && date == selectedDay)
        {
            dayLabel.setTextSize(2, 22);
            dayLabel.setTextColor(selectedTextColor);
            ViewUtils.applyBackground(dayLabel, getSelectedDayDrawable());
        }
        else if (date == todayDate)
        {
            dayLabel.setTextSize(2, 22);
            dayLabel.setTextColor(textColor);
            ViewUtils.applyBackground(dayLabel, getTodayDrawable());
        }
        else
        {
            dayLabel.setTextSize(2, 19);
            dayLabel.setTextColor(textColor);
            dayLabel.setBackgroundResource(R.drawable.oval_background);
        }
    }

    /**
     * Re-reads today because the date may have moved on since the view was built. selectedView is
     * set directly here, since the loop restyles every cell anyway.
     */
    void refreshDays()
    {
        todayDate = dateHelper.today();

        theme = themeManager.getTheme();

        for (int i = 0; i < 42; i++)
        {
            int date = days[i];
            TextView dayLabel = dayTextViews[i];

            if (selectedDay != null && date == selectedDay)
                selectedView = dayLabel;

            updateDayStyle(i);
        }
    }

    /**
     * Creates each badge view on first need and later only toggles it between VISIBLE and GONE;
     * views are never removed. Sizes are in dp and converted to pixels with the display density.
     */
    void updateEventBadges()
    {
        Context context = this.getContext();
        if (context == null)
            return;

        float density = ContextUtils.getDensity(context);

        int badgeHeight = Math.round(17 * density);
        int badgePadding = Math.round(2 * density);
        int badgeTopMargin = Math.round(1 * density);
        int badgeStartMargin = Math.round(26 * density);
        boolean showAwards = preferences.isAwardsEnabled();
        boolean colorByIntensity = preferences.isLoggingEnabled();

        for (int i = 0; i < 42; i++)
        {
            int eventCount = eventCounts[i];
            TextView eventBadge = eventCountViews[i];
            if (eventCount > 0)
            {
                if (eventBadge != null)
                    eventBadge.setVisibility(View.VISIBLE);
                else
                {
                    int date = days[i];
                    int monthIndex = DateUtils.getMonth(date);

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, badgeHeight);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    // Anchors to the view with id 1, the day label, so the 26 dp left margin is
                    // measured from the label's left edge.
                    params.addRule(RelativeLayout.ALIGN_LEFT, 1);
                    params.setMargins(badgeStartMargin, badgeTopMargin, 0, 0);

                    eventBadge = new TextView(context);
                    eventBadge.setId(2);
                    eventBadge.setLayoutParams(params);
                    eventBadge.setMinimumWidth(badgeHeight);
                    eventBadge.setGravity(Gravity.CENTER);
                    eventBadge.setPadding(badgePadding, 0, badgePadding, 0);
                    eventBadge.setTextColor(badgeTextColor);
                    // 32 is Paint.FAKE_BOLD_TEXT_FLAG.
                    eventBadge.setPaintFlags(32);
                    eventBadge.setLines(1);
                    eventBadge.setMaxLines(1);

                    // Badges on days outside this month are dimmed, as their labels are.
                    if (monthIndex != month)
                        eventBadge.setAlpha(0.4f);

                    dayContainers[i].addView(eventBadge);
                    eventCountViews[i] = eventBadge;
                }

                eventBadge.setText(Integer.toString(eventCount));
                // Example: a count of 150 shows "150" at 7 sp so three digits fit; counts up to 99
                // use 11 sp.
                eventBadge.setTextSize(2, (eventCount < 100) ? 11 : 7);
                eventBadge.setBackgroundResource((colorByIntensity) ? DisplayUtils.getPriorityBackground(eventColorLevels[i]) : R.drawable.red_background);
            }
            else if (eventBadge != null)
                eventBadge.setVisibility(View.GONE);

            int highlightLevel = (showAwards) ? highlightLevels[i] : 0;
            ImageView awardBadge = awardImageViews[i];
            if (highlightLevel != 0 && awardBadge == null)
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_LEFT, 1);
                params.setMargins(badgeStartMargin, badgeTopMargin, 0, 0);

                awardBadge = new ImageView(context);
                awardBadge.setId(3);
                awardBadge.setLayoutParams(params);
                awardBadge.setImageResource(R.drawable.ma_awards);

                // Inserted at child index 1, just after the day label, so a count badge added
                // later in child order is drawn above it.
                dayContainers[i].addView(awardBadge, 1);
                awardImageViews[i] = awardBadge;
            }

            if (awardBadge == null)
                continue;
            if (highlightLevel != 0)
            {
                awardBadge.setVisibility(View.VISIBLE);
                // Example: level 0x40 (64) gives an alpha of about 0.25.
                awardBadge.setAlpha((highlightLevel == 255) ? 1.0f : (highlightLevel / 255.0f));
            }
            else
                awardBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Works only for pages with startTime 0, loaded data and awards enabled. It calls awardDay for
     * each cell with that day's level-0 event plus task count, and returns true if any call
     * returned true.
     */
    boolean hasUpdatedEvents()
    {
        if (cachedDayData == null || this.startTime != 0 || preferences.isAwardsEnabled() == false)
            return false;

        Context context = getContext();
        AwardItem awards = Organizer.getAwardItem(context);

        int todayDate = dateHelper.today();
        boolean anyAwarded = false;
        for (int i = 0; i < 42; i++)
        {
            int date = days[i];
            int[] counts = (int[]) cachedDayData.get(date);
            int level = (counts != null) ? counts[0] + counts[6] : 0;
            anyAwarded |= awards.awardDay(date, level, todayDate);
        }
        return anyAwarded;
    }

    /**
     * Builds six weighted rows of seven weighted cells. Each cell holds a 35 dp label tagged with
     * its index; labels for days outside this month get 0.35 alpha and no bold flag.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_month_month_slide, container, false);

        theme = themeManager.getTheme();
        todayDate = dateHelper.today();

        TextView monthLabel = (TextView) view.findViewById(R.id.fmms_month_text_view);
        monthLabel.setText(dateFormatter.formatMonthDay(DateUtils.toDate(year, month, 1), true));

        weekContainer = (LinearLayout) view.findViewById(R.id.fmms_month_container);
        weekContainer.setWeightSum(6.0f);
        Context context = this.getContext();

        float density = ContextUtils.getDensity(context);
        int rowHeight = Math.round(40 * density);
        int dayLabelWidth = Math.round(35 * density);
        int dayLabelHeight = Math.round(35 * density);
        LinearLayout.LayoutParams rowParams = null;
        LinearLayout.LayoutParams weekParams = null;
        for (int i = 0; i < 6; i++)
        {
            rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
            rowParams.weight = 1.0f;

            LinearLayout weekRow = new LinearLayout(context);
            weekRow.setLayoutParams(rowParams);
            weekRow.setWeightSum(7.0f);
            weekContainer.addView(weekRow);

            for (int j = 0; j < 7; j++)
            {
                int dayIndex = i * 7 + j;
                int date = days[dayIndex];
                int monthIndex = DateUtils.getMonth(date);
                int dayNumber = DateUtils.getDay(date);

                weekParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                weekParams.weight = 1.0f;

                RelativeLayout dayContainer = new RelativeLayout(context);
                dayContainer.setLayoutParams(weekParams);
                dayContainer.setOnTouchListener(this);
                dayContainer.setOnClickListener(this);
                dayContainer.setOnLongClickListener(this);
                dayContainer.setClickable(true);
                dayContainer.setTag(dayIndex);
                weekRow.addView(dayContainer);
                dayContainers[dayIndex] = dayContainer;

                RelativeLayout.LayoutParams dayParams = new RelativeLayout.LayoutParams(dayLabelWidth, dayLabelHeight);
                dayParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                TextView dayLabel = new TextView(context);
                // The id 1 is the anchor the badges use through ALIGN_LEFT.
                dayLabel.setId(1);
                dayLabel.setLayoutParams(dayParams);
                dayLabel.setText(Integer.toString(dayNumber));
                dayLabel.setGravity(Gravity.CENTER);
                dayLabel.setAlpha((monthIndex == month) ? 1.0f : 0.35f);
                dayLabel.setTag(dayIndex);
                dayLabel.setPaintFlags((monthIndex == month) ? 32 : 0);
                dayContainer.addView(dayLabel);
                dayTextViews[dayIndex] = dayLabel;
            }

            separator = (LinearLayout) view.findViewById(R.id.fmms_separator);
            separatorAnimationView = view.findViewById(R.id.fmms_separator_animation_view);
        }

        // Touches outside the cells also reach the shared gesture detector.
        view.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    /**
     * Reads the arguments written by MonthPagerAdapter.getItem under the same keys. days[] is
     * filled by copying the result of getWeek for offsets 0, 7 and so on up to 35 into row i; a
     * week array longer than 7 would spill into the next row or past the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();
        // Defaults to 0 when the key is missing.
        startTime = args.getLong("a", 0);
        monthIndex = args.getInt("b");
        year = DateUtils.getYear(monthIndex);
        month = DateUtils.getMonth(monthIndex);

        int date = DateUtils.toDate(year, month, 1);
        for (int i = 0; i < 6; i++)
        {
            int[] weekDays = this.dateHelper.getWeek(date, i * 7);
            System.arraycopy(weekDays, 0, days, i * 7, weekDays.length);
        }

        showEvents = args.getBoolean("c");
        showTasks = args.getBoolean("d");
        threshold = args.getInt("e");

        Context context = this.getContext();
        selectedTextColor = ContextCompat.getColor(context, R.color.white_f);
        textColor = ContextCompat.getColor(context, R.color.gray_5);
        badgeTextColor = ContextCompat.getColor(context, R.color.white_f);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Catches data changes made while the page was paused.
        refreshIfChanged();
        scheduleSeparatorUpdate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Registers for host callbacks, takes the host's selection, then reloads stale data and
     * restyles every cell. refreshDays must follow syncSelection so the selected cell is styled
     * from the current value.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        MonthHost host = getMonthHost();
        if (host != null)
            host.registerListener(dayListener);

        SelectionSource selectionSource = getSelectionSource();
        if (selectionSource != null)
            selectedDay = selectionSource.getSelectedDay();

        syncSelection();
        refreshIfChanged();
        refreshDays();
        scheduleSeparatorUpdate();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The loader is cancelled and cleared so its callback cannot update a stopped page.
        if (pendingRequest != null)
        {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        MonthHost host = getMonthHost();
        if (host != null)
            host.unregisterListener(dayListener);

        updateSeparator();
    }

    /**
     * Checks the parent first, then the grandparent; returns null when neither implements the
     * interface.
     */
    SelectionSource getSelectionSource()
    {
        Fragment parent = getParentFragment();
        if (parent == null)
            return null;

        if (parent instanceof SelectionSource)
            return (SelectionSource) parent;

        Fragment grandParent = parent.getParentFragment();
        if (grandParent instanceof SelectionSource)
            return (SelectionSource) grandParent;

        return null;
    }

    MonthHost getMonthHost()
    {
        Fragment parent = getParentFragment();
        if (parent == null)
            return null;

        if (parent instanceof MonthHost)
            return (MonthHost) parent;

        Fragment grandParent = parent.getParentFragment();
        if (grandParent instanceof MonthHost)
            return (MonthHost) grandParent;

        return null;
    }
}
