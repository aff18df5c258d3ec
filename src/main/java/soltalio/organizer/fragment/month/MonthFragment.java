/*
 * Shows a month calendar as a ViewPager of month pages under a row of seven weekday labels. It
 * holds the date state (time, today, page offset, selected day) and display options, which come in
 * through load() and are saved to and restored from the instance-state bundle. Month pages
 * register as weakly held listeners and receive selection, data and appearance changes; the host
 * Listener receives selections, long-press offsets and fling-up requests. refreshPages needs the
 * adapter and pager built in onCreateView, so load only refreshes while isViewAttached() is true;
 * otherwise onResume applies the stored state.
 */
package soltalio.organizer.fragment.month;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import soltalio.organizer.R;
import theme.ThemeColors;

import app.log.ErrorLogger;

import app.util2.ColorUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;

import app.base.BaseFragment;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class MonthFragment extends BaseFragment implements MonthPageFragment.MonthHost,MonthPageFragment.SelectionSource, MonthPagerAdapter.SelectionListener, View.OnTouchListener {

    /**
     * Host callbacks; onMonthDateSelected can receive null when a page reports a cleared
     * selection.
     */
    public interface Listener {
        void onMonthDateSelected(Integer day);
        void onMonthViewChanged(int offset2);
        void onShowWeek();
    }

    /**
     * Defaults to 0 and is restored from key "a" in onCreate.
     */
    long timeMillis;
    // Today's date.
    int today = 19700101;
    // Selected day inside current month; null means no selection.
    Integer selectedDay;
    // Relative page offset from current month.
    int pageOffset;

    // Display options passed to the adapter and the listeners.
    boolean showOutOfMonth;
    boolean allowSelection;
    int colorScheme;

    // Set while the page is changed programmatically.
    boolean suppressPageEvents;

    /**
     * May be null; every call site checks before use.
     */
    Listener callback;

    ViewPager viewPager;
    MonthPagerAdapter adapter;

    /**
     * Weak references keep registration from holding pages alive; cleared entries are pruned
     * before each add, remove or broadcast.
     */
    final List<WeakReference<MonthPageFragment.MonthDayListener>> listeners = new ArrayList<>(10);
    /**
     * Index 0 is the first column, filled by updateWeekdayLabels according to the
     * first-day-of-week preference.
     */
    final TextView[] dayLabels = new TextView[7];

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_month, container, false);

        dayLabels[0] = v.findViewById(R.id.fm_day0_text_view);
        dayLabels[1] = v.findViewById(R.id.fm_day1_text_view);
        dayLabels[2] = v.findViewById(R.id.fm_day2_text_view);
        dayLabels[3] = v.findViewById(R.id.fm_day3_text_view);
        dayLabels[4] = v.findViewById(R.id.fm_day4_text_view);
        dayLabels[5] = v.findViewById(R.id.fm_day5_text_view);
        dayLabels[6] = v.findViewById(R.id.fm_day6_text_view);

        viewPager = v.findViewById(R.id.fm_months_view_pager);
        // Touches are forwarded to the adapter's gesture detector, and the pager still receives
        // them.
        viewPager.setOnTouchListener(this);

        // Track the page offset; programmatic page changes are not recorded.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Only user-driven page changes are logged, but pageOffset below is updated in
                // both cases.
                if(!suppressPageEvents)
                    ErrorLogger.logEvent(3);
                // Positions are centred on OFFSET, so position OFFSET+2 gives pageOffset 2 and
                // OFFSET-1 gives -1.
                pageOffset = position - MonthPagerAdapter.OFFSET;
            }
        });

        // The child fragment manager is used because the pages are fragments nested in this one.
        adapter = new MonthPagerAdapter(getContext(), getChildFragmentManager());
        adapter.setSelectionListener(this);
        viewPager.setAdapter(adapter);

        ThemeColors settings = themeManager.getTheme();
        v.setBackgroundColor(ColorUtils.veryLowAlpha(settings.primaryColor));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Integer getSelectedDay() {
        return selectedDay;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onFlingUp() {
        ErrorLogger.logEvent(15);
        if(callback != null)
            callback.onShowWeek();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void registerListener(MonthPageFragment.MonthDayListener listener) {
        addListener(listener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle toSave) {
        super.onSaveInstanceState(toSave);

        // onCreate reads back keys "a" to "g"; "d" is written only for a non-null selection, so
        // its absence restores null.
        toSave.putLong("a", timeMillis);
        toSave.putInt("b", today);
        toSave.putInt("c", pageOffset);
        if(selectedDay != null)
            toSave.putInt("d", selectedDay);
        toSave.putBoolean("e", showOutOfMonth);
        toSave.putBoolean("f", allowSelection);
        toSave.putInt("g", colorScheme);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Labels are rebuilt on every resume, so a changed first-day-of-week preference shows
        // without recreating the view.
        updateWeekdayLabels();
        refreshPages();
    }

    @Override
    public void onDaySelected(final MonthPageFragment header, final Integer day) {
        // Pages are told first; setSelectedDay then stores the day again and forwards it to the
        // host.
        notifySelected(day);
        setSelectedDay(day);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    void addListener(MonthPageFragment.MonthDayListener listener) {
        // Pruning first stops cleared references from piling up as pages come and go.
        pruneListeners();
        listeners.add(new WeakReference<>(listener));
    }

    void pruneListeners() {
        final int count = listeners.size();
        // Walking backwards means a removal never shifts an index that has not yet been visited.
        for(int i = count - 1; i >= 0; i--) {
            WeakReference<MonthPageFragment.MonthDayListener> ref = listeners.get(i);
            if(ref.get() == null)
                listeners.remove(i);
        }
    }

    public int getStartDate(){
        return today;
    }
    public int getOffset(){
        return pageOffset;
    }

    @Override
    public void unregisterListener(MonthPageFragment.MonthDayListener listener) {
        removeListener(listener);
    }

    void setSelectedDay(Integer day) {
        selectedDay = day;
        if(callback != null)
            callback.onMonthDateSelected(day);
    }

    /**
     * Compares by identity and removes only the first match found from the end; returns false when
     * the listener was not registered.
     */
    boolean removeListener(MonthPageFragment.MonthDayListener listener) {
        pruneListeners();
        boolean removed = false;
        final int count = listeners.size();
        for(int i = count - 1; i >= 0; i--) {
            WeakReference<MonthPageFragment.MonthDayListener> ref = listeners.get(i);
            if(ref.get() == listener) {
                listeners.remove(i);
                removed = true;
                break;
            }
        }
        return removed;
    }

    public void load(long newTimeMillis, int newToday, int newOffset, Integer newSelectedDay,
                            boolean newShowOutOfMonth, boolean newAllowSelection, int newColorScheme) {

        // Any change to time, today, offset or selection needs a full page rebuild, which also
        // rereads the options. When only options differ, the lighter notifyStateChanged runs. With
        // nothing changed, nothing happens.
        if(newTimeMillis != timeMillis ||
                newToday != today ||
                newOffset != pageOffset ||
                !IntegerUtils.integersEqual(newSelectedDay, selectedDay)) {
            timeMillis = newTimeMillis;
            today = newToday;
            pageOffset = newOffset;
            selectedDay = newSelectedDay;
            showOutOfMonth = newShowOutOfMonth;
            allowSelection = newAllowSelection;
            colorScheme = newColorScheme;
            // While detached, the values are only stored; onResume's refreshPages applies them
            // later.
            if(isViewAttached()) {
                refreshPages();
            }
        }else if(newShowOutOfMonth != showOutOfMonth ||
                newAllowSelection != allowSelection ||
                newColorScheme != colorScheme) {
            // Appearance-only update.
            showOutOfMonth = newShowOutOfMonth;
            allowSelection = newAllowSelection;
            colorScheme = newColorScheme;
            if(isViewAttached()) {
                notifyStateChanged();
            }
        }
    }

    public void setListener(Listener cb) {
        callback = cb;
    }

    void notifyListenersCleared() {
        pruneListeners();
        // Iterating a clone lets a listener register or unregister inside its callback without a
        // ConcurrentModificationException on the live list.
        List<WeakReference<MonthPageFragment.MonthDayListener>> snapshot =
                (List<WeakReference<MonthPageFragment.MonthDayListener>>) ((ArrayList<WeakReference<MonthPageFragment.MonthDayListener>>) listeners).clone();
        for(final WeakReference<MonthPageFragment.MonthDayListener> ref : snapshot) {
            MonthPageFragment.MonthDayListener listener = ref.get();
            if(listener != null)
                listener.onDataChanged();
        }
    }
    public void notifyListenersIfAttached() {
        if(isViewAttached())
            notifyListenersCleared();
    }

    void notifySelected(Integer day) {
        // Stores the day but does not call the host callback; only setSelectedDay does that.
        selectedDay = day;
        pruneListeners();
        List<WeakReference<MonthPageFragment.MonthDayListener>> snapshot =
                (List<WeakReference<MonthPageFragment.MonthDayListener>>) ((ArrayList<WeakReference<MonthPageFragment.MonthDayListener>>) listeners).clone();
        for(final WeakReference<MonthPageFragment.MonthDayListener> ref : snapshot) {
            MonthPageFragment.MonthDayListener listener = ref.get();
            if(listener != null)
                listener.onSelectedDayChanged(selectedDay);
        }
    }

    void refreshPages() {
        adapter.updateState(timeMillis, today, showOutOfMonth, allowSelection, colorScheme);
        // Cached pages are dropped so that notifyDataSetChanged rebuilds them with the new state.
        adapter.clearCache();
        adapter.notifyDataSetChanged();
        // The flag stops onPageSelected from logging this jump; setCurrentItem with smooth scroll
        // off may fire that callback before returning, which then sets pageOffset to the same
        // value.
        suppressPageEvents = true;
        viewPager.setCurrentItem(MonthPagerAdapter.OFFSET + pageOffset, false);
        suppressPageEvents = false;
        // Rebroadcasts the current selection so the rebuilt pages mark it.
        notifySelected(selectedDay);
    }

    void notifyStateChanged() {
        // Only colours and options change here, so pages are updated in place rather than rebuilt.
        adapter.updateColors(showOutOfMonth, allowSelection, colorScheme);
        pruneListeners();
        List<WeakReference<MonthPageFragment.MonthDayListener>> snapshot =
                (List<WeakReference<MonthPageFragment.MonthDayListener>>) ((ArrayList<WeakReference<MonthPageFragment.MonthDayListener>>) listeners).clone();
        for(final WeakReference<MonthPageFragment.MonthDayListener> ref : snapshot) {
            MonthPageFragment.MonthDayListener listener = ref.get();
            if(listener != null)
                listener.onFilterChanged(showOutOfMonth, allowSelection, colorScheme);
        }
    }

    @Override
    public void onDayLongPressed(final MonthPageFragment header, final int offset) {
        if(callback != null)
            callback.onMonthViewChanged(offset);
    }

    void updateWeekdayLabels() {
        // Header labels depend on the configured first day of week.
        final int first = preferences.getFirstDayOfWeek();
        final String[] weekDays = new DateFormatSymbols().getShortWeekdays();

        for(int i = 0; i < 7; i++) {
            // getShortWeekdays is indexed 1 to 7 from Sunday, with index 0 unused; this rotates
            // from `first`. With first = 2, column 0 gets (2+0-1)%7+1 = 2 (Monday), and column 6
            // gets (2+6-1)%7+1 = 1 (Sunday).
            final int dayIndex = (first + i - 1) % 7 + 1;
            dayLabels[i].setText(StringUtils.capitalize(weekDays[dayIndex]));
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event){
        // The detector may not exist yet; returning false leaves the event to the pager so swiping
        // still works.
        if(adapter.gestureDetector != null) {
            adapter.gestureDetector.onTouchEvent(event);
        }
        return false;
    }
    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // Each field falls back to a default when there is no saved state or its key is missing:
        // time 0, today from dateHelper, offset 0, no selection.
        timeMillis = (state != null) ? state.getLong("a", 0) : 0;
        int t = dateHelper.today();
        today = (state != null) ? state.getInt("b", t) : t;
        pageOffset = (state != null) ? state.getInt("c", 0) : 0;
        selectedDay = ((state != null) && state.containsKey("d")) ? state.getInt("d") : null;
        // True unless a saved value says false, so both flags default to on.
        showOutOfMonth = (state == null) || !state.containsKey("e") || state.getBoolean("e");
        allowSelection = (state == null) || !state.containsKey("f") || state.getBoolean("f");
        // Colour scheme falls back to 0 when no value was saved.
        colorScheme = ((state != null) && state.containsKey("g")) ? state.getInt("g") : 0;
    }

}
