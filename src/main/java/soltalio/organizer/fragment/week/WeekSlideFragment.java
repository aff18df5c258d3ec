/*
 * Displays one week as seven day cells, each with its day of month, a count badge and an award
 * icon, under one or two month headers sized by how many days fall in each month. The week's day
 * ids and count settings arrive as arguments in onCreate, before onCreateView builds the cells.
 * While started, the fragment is registered with an ancestor's WeekCallbacks, so the ancestor can
 * push count, selection and refresh changes through weekListener; clicks and long clicks go back
 * the other way. Data is reloaded whenever the store's data version passes the one last loaded:
 * counts are read at once, then replaced by an AwardsLoader result, after which totals, award
 * levels and badges are recomputed.
 */
package soltalio.organizer.fragment.week;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import app.data.model.BitFlags;
import app.log.ErrorLogger;
import app.store2.OrganizerService;
import app.util.DisplayUtils;
import app.util2.IntegerUtils;
import app.util2.ViewUtils;

import app.net.task.AwardsLoader;
import app.net.task.LoadTask;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.base.BaseFragment;

import theme.ThemeColors;

import app.awards.AwardItem;

import app.util2.DateUtils;

import java.util.Arrays;

public class WeekSlideFragment extends BaseFragment
        implements View.OnTouchListener, View.OnClickListener, View.OnLongClickListener {
    /**
     * Bundle keys that WeekPagerAdapter.getItem fills and onCreate reads back.
     */
    static final String ARG_START_DATE = "a";
    static final String ARG_DAY_IDS = "b";
    static final String ARG_USE_FIRST_COUNTS = "c";
    static final String ARG_USE_SECOND_COUNTS = "d";
    static final String ARG_COUNT_OFFSET = "e";

    // Callbacks to the parent fragment
    public interface WeekCallbacks {
        /**
         * selectedDate is null when the click cleared the selection.
         */
        void onDaySelected(WeekSlideFragment fragment, Integer selectedDate);
        void onDayLongClicked(WeekSlideFragment fragment, int dayId);
        /**
         * Called from onStart and onStop respectively, so pushed updates arrive only while the
         * fragment is started.
         */
        void addDataListener(WeekDataListener listener);
        void removeDataListener(WeekDataListener listener);
    }

    // Provider interface for reading selected date
    public interface DateProvider {
        /**
         * Read once in onStart to set the initial highlight; later changes come through
         * onSelectionChanged.
         */
        Integer getSelectedDate();
    }

    // Listener for changes pushed by the parent fragment
    public interface WeekDataListener {
        /**
         * Each handler updates the fragment's own state, then redraws only the views that state
         * feeds.
         */
        void onCountsChanged(boolean useFirst, boolean useSecond, int offset);
        void onSelectionChanged(Integer selectedDate);
        void onDataRefreshed();
    }

    /**
     * Passed to both the immediate and the background count queries; any nonzero value also turns
     * off award counting in updateAwardCounts.
     */
    long startDate;
    /**
     * Seven day ids, first to last. The award code compares them as ordered numbers with today and
     * the clear date.
     */
    int[] dayIds;

    boolean useFirstCounts;
    boolean useSecondCounts;
    int countOffset;
    /**
     * Cached by onCreateView and refreshStyles for label styling; updateAwardLevels reads the date
     * again itself.
     */
    int today;
    /**
     * Null means no day is selected; otherwise it may name a day outside this week, in which case
     * no label is highlighted.
     */
    Integer selectedDate;

    /**
     * Maps a day id to an int[] of counts. Indices from countOffset to 5 form the first group and
     * the same indices plus 6 form the second, so each array needs at least 12 entries.
     */
    SparseArray dayCounts;
    /**
     * Per-cell badge number, computed by computeDayTotals.
     */
    final int[] dayTotals = new int[7];
    /**
     * Highest count index with a nonzero combined count, which picks the badge background.
     */
    final int[] dayLastIndex = new int[7];
    /**
     * Icon opacity from 0 (hidden) to 255 (opaque), computed by updateAwardLevels.
     */
    final int[] dayAwardLevels = new int[7];
    final ImageView[] awardImages = new ImageView[7];
    final TextView[] dayLabels = new TextView[7];
    final TextView[] dayBadges = new TextView[7];

    /**
     * Store version last loaded. It starts at 0, so the first refresh loads whenever the store's
     * version is positive.
     */
    int dataVersion;
    ThemeColors colorTheme;
    /**
     * Built lazily from colorTheme on first use, then reused.
     */
    StateListDrawable selectedBackground;
    StateListDrawable todayBackground;
    /**
     * Label currently drawn as selected, or null; setSelectedView keeps it in step with
     * selectedDate.
     */
    TextView selectedDayView;
    int position;
    int generation;
    GestureDetectorCompat gestureDetector;
    /**
     * Pending background load. It is cancelled when replaced or in onStop, and cleared once its
     * result is applied.
     */
    AwardsLoader loadTask;

    final WeekDataListener weekListener = new WeekDataListener() {
        @Override
        public void onCountsChanged(boolean useFirst, boolean useSecond, int offset) {
            // Skips the recompute when nothing changed.
            if (useFirst != useFirstCounts
                    || useSecond != useSecondCounts
                    || offset != countOffset) {
                useFirstCounts = useFirst;
                useSecondCounts = useSecond;
                countOffset = offset;
                computeDayTotals();
                updateBadges();
            }
        }

        @Override
        public void onSelectionChanged(Integer newSelectedDate) {
            selectedDate = newSelectedDate;
            // A null or out-of-week date clears the highlight.
            syncSelectedView();
        }

        @Override
        public void onDataRefreshed() {
            // Reloads only if the store's version has moved past dataVersion.
            refreshIfStale();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week_week_slide, container, false);

        colorTheme = themeManager.getTheme();
        // Read before the loop so styleDayLabel can mark today's cell.
        today = dateHelper.today();

        // Count the days that fall in the first day's month
        int firstDayMonth = DateUtils.getMonth(dayIds[0]);
        TextView fwwsMonthLeft = (TextView) view.findViewById(R.id.fwws_left_month_text_view);
        TextView fwwsMonthRight = (TextView) view.findViewById(R.id.fwws_right_month_text_view);
        // dayIds[0] always matches its own month, so left is at least 1 and the left header always
        // gets text.
        int left = 0;
        final int dayId[] = {R.id.fwws_day0_container, R.id.fwws_day1_container, R.id.fwws_day2_container,
                R.id.fwws_day3_container, R.id.fwws_day4_container, R.id.fwws_day5_container,
                R.id.fwws_day6_container};
        final int awardImageId[] = {R.id.fwws_day0_awards_image_view, R.id.fwws_day1_awards_image_view,
                R.id.fwws_day2_awards_image_view, R.id.fwws_day3_awards_image_view,
                R.id.fwws_day4_awards_image_view, R.id.fwws_day5_awards_image_view,
                R.id.fwws_day6_awards_image_view};
        final int textResId[] = {R.id.fwws_day0_text_view, R.id.fwws_day1_text_view,
                R.id.fwws_day2_text_view, R.id.fwws_day3_text_view, R.id.fwws_day4_text_view,
                R.id.fwws_day5_text_view, R.id.fwws_day6_text_view};
        final int labelResId[] = {R.id.fwws_day0_label_text_view, R.id.fwws_day1_label_text_view,
                R.id.fwws_day2_label_text_view, R.id.fwws_day3_label_text_view, R.id.fwws_day4_label_text_view,
                R.id.fwws_day5_label_text_view, R.id.fwws_day6_label_text_view};
        // Initialize each day views
        RelativeLayout dayContainer;
        TextView dayTextView;
        for (int i = 0; i < 7; ++i) {
            int day = dayIds[i];
            if (DateUtils.getMonth(day) == firstDayMonth) {
                ++left;
            }
            // Each container's tag is its index 0 to 6, which onClick and onLongClick use to look
            // up dayIds.
            dayContainer = (RelativeLayout) view.findViewById(dayId[i]);
            // Set touch listener to detect gestures too
            dayContainer.setOnTouchListener(this);
            // Set onClick/onLongClick handler
            dayContainer.setOnClickListener(this);
            dayContainer.setOnLongClickListener(this);
            dayContainer.setTag(i);

            // Keep the award image view
            ImageView awardImageView = (ImageView) dayContainer.findViewById(awardImageId[i]);
            awardImages[i] = awardImageView;

            // Set day of month on text view
            dayTextView = (TextView) dayContainer.findViewById(textResId[i]);
            dayTextView.setText(Integer.toString(DateUtils.getDay(day)));
            dayTextView.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            // setSelectedView reads this tag to know which cell to restyle.
            dayTextView.setTag(i);

            // Store for efficient updates
            dayLabels[i] = dayTextView;
            dayBadges[i] = (TextView) dayContainer.findViewById(labelResId[i]);
        }
        // The headers share the row by weight, one unit per day. For a week running 29, 30, 31, 1,
        // 2, 3, 4: left = 3 and right = 4, so both headers get the month-and-day format.
        fwwsMonthLeft.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, left));
        // Three or more days use formatMonthDay, two use formatMonthLong and one uses
        // formatMonthShort.
        fwwsMonthLeft.setText(left >= 3 ? dateFormatter.formatMonthDay(dayIds[0], true)
                : left >= 2 ? dateFormatter.formatMonthLong(dayIds[0]) : dateFormatter.formatMonthShort(dayIds[0]));
        int right = 7 - left;
        fwwsMonthRight.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, right));
        // When all seven days share one month, right is 0: the right header gets zero width and no
        // text.
        if (right >= 1) {
            fwwsMonthRight.setText(right >= 3 ? dateFormatter.formatMonthDay(dayIds[6], true)
                    : right >= 2 ? dateFormatter.formatMonthLong(dayIds[6]) : dateFormatter.formatMonthShort(dayIds[6]));
        }

        // Register touch listener too to detect layout gesture
        view.setOnTouchListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs in onStart; here it does nothing unless the store's version changed in
        // between.
        refreshIfStale();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers before reading the selection, so later selection changes are not missed.
        WeekCallbacks callbacks = findCallbacks();
        if (callbacks != null) {
            callbacks.addDataListener(weekListener);
        }
        DateProvider provider = findDateProvider();
        if (provider != null) {
            selectedDate = provider.getSelectedDate();
        }
        refreshIfStale();
        // Runs after selectedDate is read, so the selected label is styled on the first pass.
        refreshStyles();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelled so a late result does not update a stopped fragment.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        WeekCallbacks callbacks = findCallbacks();
        if (callbacks != null) {
            callbacks.removeDataListener(weekListener);
        }
    }

    // Looks at the parent fragment, then at its parent
    WeekCallbacks findCallbacks() {
        Fragment parent = getParentFragment();
        // Searches only two levels: the parent, then the grandparent. It returns null when neither
        // implements the interface.
        if (parent != null && !(parent instanceof WeekCallbacks)) {
            parent = parent.getParentFragment();
        }
        if (parent instanceof WeekCallbacks) {
            return (WeekCallbacks) parent;
        }
        return null;
    }

    // Looks at the parent fragment, then at its parent
    DateProvider findDateProvider() {
        Fragment parent = getParentFragment();
        // Same two-level search as findCallbacks.
        if (parent != null && !(parent instanceof DateProvider)) {
            parent = parent.getParentFragment();
        }
        if (parent instanceof DateProvider) {
            return (DateProvider) parent;
        }
        return null;
    }

    public void refreshIfStale() {
        // Badges are redrawn only when a reload actually happened.
        if (reloadIfOutdated()) {
            updateBadges();
        }
    }

    Drawable getSelectedBackground() {
        if (selectedBackground == null) {
            selectedBackground = new StateListDrawable();
            // The pressed state is added first because a StateListDrawable uses the first matching
            // entry, and the empty state set matches every state.
            selectedBackground.addState(new int[]{android.R.attr.state_pressed},
                    ContextCompat.getDrawable(getContext(), colorTheme.selectedPressedBackground));
            selectedBackground.addState(new int[]{},
                    ContextCompat.getDrawable(getContext(), colorTheme.selectedBackground));
        }
        return selectedBackground;
    }

    void updateAwardLevels() {
        if (!preferences.isAwardsEnabled()) {
            for (int i = 0; i < 7; i++) {
                dayAwardLevels[i] = 0;
            }
            return;
        }
        AwardItem awardItem = Organizer.getAwardItem(getContext());
        // A null day means no award is recorded, so every level is 0.
        Integer lastClearDate = awardItem.getFirstAwardDay();
        if (lastClearDate == null) {
            for (int i = 0; i < 7; i++) {
                dayAwardLevels[i] = 0;
            }
            return;
        }
        boolean showInCalendar = awardItem.isShowInCalendar();
        int today = dateHelper.today();
        // With awards shown in the calendar every cutoff collapses to 19700101, so any date from the last clear
        // date through today can earn the full level.
        int yesterday = showInCalendar ? 19700101 : dateHelper.addToDate(today, 0, 0, -1);
        int twoDaysAgo = showInCalendar ? 19700101 : dateHelper.addToDate(today, 0, 0, -2);
        int threeDaysAgo = showInCalendar ? 19700101 : dateHelper.addToDate(today, 0, 0, -3);
        int floorDate = showInCalendar ? 19700101 : threeDaysAgo;
        // Outside calendar mode the clear date is raised to three days ago. Older days therefore
        // never qualify, and only today through three days ago can have a level.
        int effectiveClearDate = showInCalendar ? lastClearDate :
                (lastClearDate > floorDate) ? lastClearDate : floorDate;
        // The key stays unchanged across days of the same month, so a week spanning two months
        // looks up at most two award sets.
        int cachedMonth = DateUtils.monthKey(19700101);
        BitFlags workdays = null;
        for (int i = 0; i < 7; i++) {
            int date = dayIds[i];
            int level = 0;
            if (date >= effectiveClearDate && date <= today) {
                int month = DateUtils.monthKey(date);
                if (month != cachedMonth) {
                    workdays = awardItem.getAwardSet(month);
                    cachedMonth = month;
                }
                if (workdays != null) {
                    // Each level needs the day's bit in its month's set. Levels are 255 for today,
                    // 192 for yesterday, 128 for two days ago and 64 for three days ago, which
                    // updateBadges turns into alpha 1.0, about 0.75, 0.5 and 0.25.
                    if (workdays.matches(DateUtils.getDay(date))) {
                        if (showInCalendar || date == today) {
                            level = 255;
                        } else if (date == yesterday) {
                            level = 192;
                        } else if (date == twoDaysAgo) {
                            level = 128;
                        } else if (date == threeDaysAgo) {
                            level = 64;
                        }
                    }
                }
            }
            dayAwardLevels[i] = level;
        }
    }

    boolean updateAwardCounts() {
        // Counts are awarded only for loaded data, a zero startDate and awards enabled.
        if (dayCounts == null || startDate != 0 || !preferences.isAwardsEnabled()) {
            return false;
        }
        AwardItem awardItem = Organizer.getAwardItem(getContext());
        int today = dateHelper.today();
        boolean changed = false;
        for (int i = 0; i < 7; i++) {
            int day = dayIds[i];
            int closed = 0;
            int[] counts = (int[]) dayCounts.get(day);
            if (counts != null) {
                // The closed count is index 0 of each group, whatever countOffset is.
                closed = counts[0] + counts[6];
            }
            // The |= operator does not short-circuit, so awardDay runs for all seven days even
            // after one reports a change.
            changed |= awardItem.awardDay(day, closed, today);
        }
        return changed;
    }

    void computeDayTotals() {
        if (dayCounts != null) {
            for (int i = 0; i < 7; ++i) {
                int[] counts = (int[]) dayCounts.get(dayIds[i]);
                if (counts != null) {
                    // Example: countOffset 2 with only the first group enabled, counts[2] = 3,
                    // counts[4] = 1 and counts[5] = 0. That gives a total of 3 and a last index of
                    // 4.
                    dayTotals[i] = (useFirstCounts ? counts[countOffset] : 0)
                            + (useSecondCounts ? counts[countOffset + 6] : 0);
                    // When the total is positive the scan succeeds at p == countOffset at the
                    // latest. When no index qualifies, dayLastIndex keeps its earlier value, which
                    // updateBadges does not read because it hides that badge.
                    for (int p = 5; p >= countOffset; --p) {
                        if ((useFirstCounts ? counts[p] : 0)
                                + (useSecondCounts ? counts[p + 6] : 0) > 0) {
                            dayLastIndex[i] = p;
                            break;
                        }
                    }
                } else {
                    dayTotals[i] = 0;
                    dayLastIndex[i] = 0;
                }
            }
        } else {
            Arrays.fill(dayTotals, 0);
            Arrays.fill(dayLastIndex, 0);
        }
    }

    boolean reloadIfOutdated() {
        if (dataVersion < dataStore.getDataVersion()) {
            loadData();
            computeDayTotals();
            // The version is recorded after loading, so later refreshes skip until the store
            // changes again.
            dataVersion = dataStore.getDataVersion();
            return true;
        }
        return false;
    }

    void loadData() {
        OrganizerService dataService = Organizer.getDataStore(getContext().getApplicationContext());
        if (dayCounts == null) {
            // The immediate read happens only once, so badges have data before the background load
            // finishes. Later reloads rely on the loader alone.
            dayCounts = dataService.getSparseRecords(startDate, dayIds[0], dayIds[6]);
        }
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new AwardsLoader(startDate, dayIds[0], dayIds[6], -1);
        loadTask.secondaryCallback = new LoadTask.LoadListener() {
            @Override
            public void onLoaded(LoadTask task) {
                // Ignores results from a task that a newer load has replaced or that onStop has
                // cancelled.
                if (task == loadTask) {
                    dayCounts = ((AwardsLoader) task).sections;
                    loadTask = null;
                    // Levels are recomputed only when awarding changed something; totals are
                    // recomputed for every new result.
                    if (updateAwardCounts()) {
                        updateAwardLevels();
                    }
                    computeDayTotals();
                    // The load can finish after the view is gone, so badges are touched only while
                    // the view is attached.
                    if (isViewAttached()) {
                        updateBadges();
                    }
                }
            }
        };
        dataService.registerTask(loadTask);
        // Levels are computed now from the current award state, without waiting for the load.
        updateAwardLevels();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // WeekPagerAdapter.getItem always sets these arguments, and the rest of the class assumes
        // dayIds holds seven entries.
        startDate = args.getLong(ARG_START_DATE, 0);
        dayIds = args.getIntArray(ARG_DAY_IDS);
        useFirstCounts = args.getBoolean(ARG_USE_FIRST_COUNTS);
        useSecondCounts = args.getBoolean(ARG_USE_SECOND_COUNTS);
        countOffset = args.getInt(ARG_COUNT_OFFSET);
    }

    // Handle gesture events
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null) {
            // The detector's result is ignored and false is returned, so the touch continues to
            // click handling.
            gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int dayIndex = (Integer) ((RelativeLayout) v).getTag();
        ErrorLogger.logEvent(170, dayIndex);
        int date = dayIds[dayIndex];
        TextView newSelected = null;
        // Clicking the selected day again deselects it; any other day becomes selected.
        if (!IntegerUtils.integersEqual(date, selectedDate)) {
            selectedDate = date;
            newSelected = dayLabels[dayIndex];
        } else {
            selectedDate = null;
        }
        // selectedDate must be set before this call, because styleDayLabel decides the look from
        // selectedDate, not from the view.
        setSelectedView(newSelected);
        // Notify parent fragment
        WeekCallbacks callbacks = findCallbacks();
        if (callbacks != null) {
            callbacks.onDaySelected(this, selectedDate);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        ErrorLogger.logEvent(2);
        Organizer.vibrate(getContext());
        int dayIndex = (Integer) ((RelativeLayout) v).getTag();
        int date = dayIds[dayIndex];
        WeekCallbacks callbacks = findCallbacks();
        if (callbacks != null) {
            callbacks.onDayLongClicked(this, date);
        }
        // Returning true consumes the long press, so onClick does not also fire for it.
        return true;
    }

    void syncSelectedView() {
        TextView match = null;
        if (selectedDate != null) {
            for (int i = 0; i < 7; i++) {
                // Unboxing is guarded by the null check above; with no match, the highlight is
                // cleared.
                if (dayIds[i] == selectedDate) {
                    match = dayLabels[i];
                    break;
                }
            }
        }
        setSelectedView(match);
    }

    void setSelectedView(TextView newView) {
        // The old label is restyled as well, which drops its selected look once selectedDate no
        // longer matches it.
        if (newView != selectedDayView) {
            if (selectedDayView != null) {
                styleDayLabel((Integer) selectedDayView.getTag());
            }
            selectedDayView = newView;
            if (selectedDayView != null) {
                styleDayLabel((Integer) selectedDayView.getTag());
            }
        }
    }

    void styleDayLabel(int index) {
        int dateId = dayIds[index];
        TextView label = dayLabels[index];
        // Selection takes precedence over today; both use 22sp, and other days use 19sp.
        if (selectedDate != null && dateId == selectedDate) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.white_f));  //white_f
            ViewUtils.applyBackground(label, getSelectedBackground());
        } else if (dateId == today) {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_5));  //gray_5
            ViewUtils.applyBackground(label, getTodayBackground());
        } else {
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            label.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_5));  //gray_5
            label.setBackgroundResource(R.drawable.oval_background);
        }
    }

    void refreshStyles() {
        // Re-reads the theme and the date so styles stay current, for example after midnight.
        colorTheme = themeManager.getTheme();
        today = dateHelper.today();
        for (int i = 0; i < 7; i++) {
            int date = dayIds[i];
            TextView label = dayLabels[i];
            if (selectedDate != null && date == selectedDate) {
                // Points selectedDayView at the selected label so a later setSelectedView restyles
                // the right one.
                selectedDayView = label;
            }
            styleDayLabel(i);
        }
    }

    Drawable getTodayBackground() {
        if (todayBackground == null) {
            todayBackground = new StateListDrawable();
            // Same ordering as in getSelectedBackground: the pressed entry must precede the
            // catch-all.
            todayBackground.addState(new int[]{android.R.attr.state_pressed},
                    ContextCompat.getDrawable(getContext(), colorTheme.todayPressedBackground));
            todayBackground.addState(new int[]{},
                    ContextCompat.getDrawable(getContext(), colorTheme.todayBackground));
        }
        return todayBackground;
    }

    void updateBadges() {
        // With logging enabled, the badge color follows dayLastIndex; otherwise every badge uses
        // the red background.
        boolean styledBadges = preferences.isLoggingEnabled();
        for (int i = 0; i < 7; ++i) {
            TextView label = dayBadges[i];
            if (label != null) {
                int totalCount = dayTotals[i];
                if (totalCount > 0) {
                    label.setText(Integer.toString(totalCount));
                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                            (totalCount < 100 ? 11.0f : 7.0f));
                    label.setVisibility(View.VISIBLE);
                    label.setBackgroundResource(
                            styledBadges
                                    ? DisplayUtils.getPriorityBackground(dayLastIndex[i])
                                    : R.drawable.red_background);
                } else {
                    label.setVisibility(View.GONE);
                }
            }

            ImageView awardImageView = awardImages[i];
            if (awardImageView != null) {
                int level = dayAwardLevels[i];
                if (level != 0) {
                    awardImageView.setVisibility(View.VISIBLE);
                    // For example, level 128 gives an alpha of about 0.5.
                    awardImageView.setAlpha(level == 255 ? 1.0f : level / 255.0f);
                } else {
                    awardImageView.setVisibility(View.GONE);
                }
            }
        }
    }

    public int getGeneration() {
        // Compared by WeekPagerAdapter.getItemPosition to decide whether this fragment is out of
        // date.
        return generation;
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
