/*
 * Shows a week view: a ViewPager of week slides placed around WeekPagerAdapter.centerPage, under a
 * row of seven weekday labels. onCreate restores the settings from saved state (or defaults),
 * onCreateView builds the pager and adapter, and onStart pushes everything to the adapter through
 * reloadPages. Later settings come through load. Slide fragments register as weak listeners and
 * are told about data refreshes, selection changes and weekend or accent changes. Touches on the
 * pager go to the adapter's gesture detector, and swipes and long clicks become calls on the outer
 * Listener.
 */
package soltalio.organizer.fragment.week;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;

import soltalio.organizer.R;

import app.log.ErrorLogger;

import app.util2.ColorUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class WeekFragment extends BaseFragment
        implements WeekSlideFragment.DateProvider, WeekSlideFragment.WeekCallbacks, WeekPagerAdapter.FlingListener, View.OnTouchListener {

    ViewPager pager;
    /**
     * Set to true only around the programmatic setCurrentItem in reloadPages, so onPageSelected
     * logs only page changes the user makes.
     */
    boolean updatingPager;
    WeekPagerAdapter adapter;

    public interface Listener {
        void onShowMonth();
        void onWeekDateSelected(Integer dateDay);
        void onWeekViewChanged(int weekNumber);
    }

    // data members
    long weekId;
    /**
     * Offset from WeekPagerAdapter.centerPage, where 0 is the centre page, so pager position
     * centerPage + 2 gives 2.
     */
    int pageIndex;
    /**
     * Always replaced in onCreate by the saved value or dateHelper.today().
     */
    int startDate = 19700101;
    /**
     * Null means no day is selected. It is saved only when non-null, so a restore keeps it null.
     */
    Integer selectedDate;
    boolean showSaturday;
    boolean showSunday;
    int accentColor;
    Listener callbacks;

    /**
     * Weak references keep slides that are gone without unregistering from staying reachable.
     * Cleared entries are purged before each add, remove and notify.
     */
    final ArrayList<WeakReference<WeekSlideFragment.WeekDataListener>> listeners = new ArrayList<>(10);

    // views
    final TextView[] dayLabels = new TextView[7];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_week, container, false);
        this.dayLabels[0] = view.findViewById(R.id.fw_day0_text_view);
        this.dayLabels[1] = view.findViewById(R.id.fw_day1_text_view);
        this.dayLabels[2] = view.findViewById(R.id.fw_day2_text_view);
        this.dayLabels[3] = view.findViewById(R.id.fw_day3_text_view);
        this.dayLabels[4] = view.findViewById(R.id.fw_day4_text_view);
        this.dayLabels[5] = view.findViewById(R.id.fw_day5_text_view);
        this.dayLabels[6] = view.findViewById(R.id.fw_day6_text_view);

        this.pager = view.findViewById(R.id.fw_week_view_pager);
        // onTouch returns false, so the pager still scrolls normally while the gesture detector
        // watches the same events.
        this.pager.setOnTouchListener(this);
        this.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (!updatingPager)
                    ErrorLogger.logEvent(2);
                // Turns the absolute position back into an offset, so centerPage - 1 becomes -1.
                WeekFragment.this.pageIndex = position - WeekPagerAdapter.centerPage;
            }
        });

        // The child fragment manager is used because the slides are fragments nested inside this
        // one.
        adapter = new WeekPagerAdapter(getContext(), getChildFragmentManager());
        adapter.setFlingListener(this);
        pager.setAdapter(adapter);

        // The background uses a very low alpha version of the theme's primary colour, and the
        // separator uses the full colour.
        int color = themeManager.getTheme().primaryColor;
        int veryLowColor = ColorUtils.veryLowAlpha(color);
        view.setBackgroundColor(veryLowColor);
        view.findViewById(R.id.fw_separator).setBackgroundColor(color);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Integer getSelectedDate() {
        return selectedDate;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putLong("a", weekId);
        outState.putInt("b", startDate);
        outState.putInt("d", pageIndex);
        if (selectedDate != null)
            outState.putInt("c", selectedDate);
        outState.putBoolean("e", showSaturday);
        outState.putBoolean("f", showSunday);
        outState.putInt("g", accentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without saved state the defaults are: week id 0, start today, offset 0, no selection,
        // both weekend days shown, accent 0.
        this.weekId = savedInstanceState != null ? savedInstanceState.getLong("a", 0) : 0;
        this.startDate = savedInstanceState != null ? savedInstanceState.getInt("b", dateHelper.today()) : dateHelper.today();
        this.pageIndex = savedInstanceState != null ? savedInstanceState.getInt("d", 0) : 0;
        this.selectedDate = savedInstanceState != null && savedInstanceState.containsKey("c") ? savedInstanceState.getInt("c") : null;
        // A missing key means true, so weekend days are shown unless they were saved as hidden.
        this.showSaturday = savedInstanceState == null || !savedInstanceState.containsKey("e") || savedInstanceState.getBoolean("e");
        this.showSunday = savedInstanceState == null || !savedInstanceState.containsKey("f") || savedInstanceState.getBoolean("f");
        this.accentColor = savedInstanceState != null && savedInstanceState.containsKey("g") ? savedInstanceState.getInt("g") : 0;

    }

    // APIs

    @Override
    public void onDaySelected(WeekSlideFragment fragment, Integer dateDay) {
        // Slides are told about the new selection first, then setSelectedDate stores it again and
        // informs the outer listener.
        this.notifyDateSelected(dateDay);
        this.setSelectedDate(dateDay);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.updateWeekdayLabels();
        // load skips reloadPages while the view is detached, so settings given earlier are applied
        // here.
        this.reloadPages();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    void registerListener(WeekSlideFragment.WeekDataListener listener) {
        // Purging before adding keeps cleared references from building up in the list.
        purgeListeners();
        listeners.add(new WeakReference<>(listener));
    }

    void purgeListeners() {
        // The loop runs backwards so a removal doesn't shift entries it hasn't checked yet.
        for (int index=listeners.size()-1; index>=0; --index) {
            if (listeners.get(index).get() == null)
                listeners.remove(index);
        }
    }

    @Override
    public void onDayLongClicked(WeekSlideFragment fragment, int weekId) {
        // The parameter hides the field, so the slide's week id is forwarded, not this.weekId.
        if (callbacks != null) callbacks.onWeekViewChanged(weekId);
    }

    public int getStartDate() {
        return startDate;
    }

    @Override
    public void addDataListener(WeekSlideFragment.WeekDataListener listener) {
        this.registerListener(listener);
    }

    public int getOffset() {
        return pageIndex;
    }

    void setSelectedDate(Integer dateDay) {
        this.selectedDate = dateDay;
        if (this.callbacks != null) {
            this.callbacks.onWeekDateSelected(dateDay);
        }
    }

    @Override
    public void onSwipe() {
        ErrorLogger.logEvent(14);
        if (callbacks != null) {
            callbacks.onShowMonth();
        }
    }

    boolean unregisterListener(WeekSlideFragment.WeekDataListener listener) {
        purgeListeners();
        for (int index=listeners.size()-1; index>=0; --index) {
            // Compares by identity and removes only the first match found from the end.
            if (listeners.get(index).get() == listener) {
                listeners.remove(index);
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeDataListener(WeekSlideFragment.WeekDataListener listener) {
        this.unregisterListener(listener);
    }

    // configuration

    public void load(long weekId, int startDate, int pageIndex, Integer dateDay, boolean showSaturday, boolean showSunday, int accentColor) {
        // The selection counts as a page change. Either value may be null, so they are compared
        // through IntegerUtils.integersEqual.
        boolean pageChanged = weekId != this.weekId
            || startDate != this.startDate
            || pageIndex != this.pageIndex
            || !IntegerUtils.integersEqual(dateDay, this.selectedDate);
        boolean optionsChanged = showSaturday != this.showSaturday
            || showSunday != this.showSunday
            || accentColor != this.accentColor;

        // A page change replaces all seven values and rebuilds the pages. A change to options only
        // updates the adapter flags and notifies the slides, with no reload.
        if (pageChanged) {
            this.weekId = weekId;
            this.startDate = startDate;
            this.pageIndex = pageIndex;
            this.selectedDate = dateDay;
            this.showSaturday = showSaturday;
            this.showSunday = showSunday;
            this.accentColor = accentColor;
            // If the view is detached the values are only stored, and onStart applies them.
            if (isViewAttached())
                reloadPages();
        } else if (optionsChanged) {
            this.showSaturday = showSaturday;
            this.showSunday = showSunday;
            this.accentColor = accentColor;
            if (isViewAttached())
                notifyOptionsChanged();
        }
    }

    public void setListener(Listener callbacks) {
        this.callbacks = callbacks;
    }

    @SuppressWarnings("unchecked")
    void notifyUpdate() {
        purgeListeners();
        // The loop runs over a clone, so a listener that registers or unregisters during its
        // callback can't change the list being looped over.
        for (WeakReference<WeekSlideFragment.WeekDataListener> listenerRef : (ArrayList<WeakReference<WeekSlideFragment.WeekDataListener>>) listeners.clone()) {
            WeekSlideFragment.WeekDataListener listener = listenerRef.get();
            if (listener != null) {
                listener.onDataRefreshed();
            }
        }
    }

    public void notifyIfAttached() {
        if (this.isViewAttached())
            notifyUpdate();
    }

    @SuppressWarnings("unchecked")
    void notifyDateSelected(Integer dateDay) {
        // The selection is stored first, so every listener gets the same value that
        // getSelectedDate returns.
        this.selectedDate = dateDay;
        purgeListeners();
        for (WeakReference<WeekSlideFragment.WeekDataListener> listenerRef : (ArrayList<WeakReference<WeekSlideFragment.WeekDataListener>>) listeners.clone()) {
            WeekSlideFragment.WeekDataListener listener = listenerRef.get();
            if (listener != null) {
                listener.onSelectionChanged(this.selectedDate);
            }
        }
    }

    void reloadPages() {
        adapter.setData(weekId, startDate, showSaturday, showSunday, accentColor);
        adapter.advanceGeneration();
        adapter.notifyDataSetChanged();
        updatingPager = true;
        // Jumps straight to the stored offset without scrolling; for example, offset -1 goes to
        // centerPage - 1. The flag around this call stops it being logged as a user page change.
        pager.setCurrentItem(WeekPagerAdapter.centerPage + pageIndex, false);
        updatingPager = false;
        // Sends the selection again so slides bound after the reload show it.
        notifyDateSelected(selectedDate);
    }

    @SuppressWarnings("unchecked")
    void notifyOptionsChanged() {
        // The adapter gets the new flags so slides it creates later use them, and the slides that
        // already exist are told through onCountsChanged.
        adapter.setCountFlags(showSaturday, showSunday, accentColor);
        purgeListeners();
        for (WeakReference<WeekSlideFragment.WeekDataListener> listenerRef : (ArrayList<WeakReference<WeekSlideFragment.WeekDataListener>>) listeners.clone()) {
            WeekSlideFragment.WeekDataListener listener = listenerRef.get();
            if (listener != null) {
                listener.onCountsChanged(showSaturday, showSunday, accentColor);
            }
        }
    }

    void updateWeekdayLabels() {
        // getShortWeekdays is indexed like Calendar, with 1 for Sunday through 7 for Saturday.
        int firstDayOfWeek = preferences.getFirstDayOfWeek();
        String[] symbols = new DateFormatSymbols().getShortWeekdays();
        for (int dayIndex = 0; dayIndex < 7; ++dayIndex) {
            // Turns a first day in 1..7 into a rotating index. With a first day of 2, dayIndex 0
            // gives (2+0-1)%7+1 = 2, and dayIndex 6 gives 7%7+1 = 1.
            int symbolIndex = (firstDayOfWeek + dayIndex - 1) % 7 + 1; // 1..7
            this.dayLabels[dayIndex].setText(StringUtils.capitalize(symbols[symbolIndex]));
        }
    }

    // forwards pager touches to the adapter's gesture detector

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The adapter's detector may not exist yet, so the event is passed on only when it is
        // non-null.
        GestureDetectorCompat gestureDetector = adapter.gestureDetector;
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);
        // Returning false leaves the event to the ViewPager's own handling.
        return false;
    }

}
