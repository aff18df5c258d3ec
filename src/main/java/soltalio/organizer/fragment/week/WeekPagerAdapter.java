/*
 * Supplies a pager with week fragments over a fixed range of 1000 pages. The middle page shows the
 * week at day offset zero, and each page left or right shifts the offset by seven days. Fragments
 * are built on demand from the parameters last stored by setData or setCountFlags, stamped with
 * the current generation and given the shared gesture detector. After advanceGeneration,
 * getItemPosition reports every earlier fragment as gone, so the pager rebuilds them with the new
 * parameters when it next re-queries positions. The same object listens for gestures and reports a
 * fast downward fling to its FlingListener.
 */
package soltalio.organizer.fragment.week;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import soltalio.organizer.application.Organizer;

import app.time.Clock;

public class WeekPagerAdapter extends FragmentStatePagerAdapter implements GestureDetector.OnGestureListener {
    static int pageCount;
    static int centerPage;

    static {
        pageCount = 1000;
        // The middle page, 500, maps to day offset 0, which leaves 500 pages before it and 499
        // after it.
        centerPage = pageCount / 2;
    }

    long startDate;
    final Clock dataSource;
    int dataId;
    boolean includeFirstCounts;
    boolean includeSecondCounts;
    int countOffset;
    int generation;
    public final GestureDetectorCompat gestureDetector;
    FlingListener flingListener;

    public interface FlingListener {
        void onSwipe();
    }

    public WeekPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.dataSource = Organizer.getClock(context.getApplicationContext());
        this.gestureDetector = new GestureDetectorCompat(context, this);
    }

    public void setFlingListener(FlingListener listener) {
        flingListener = listener;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object == null) return POSITION_NONE;
        WeekSlideFragment fragment = (WeekSlideFragment) object;
        // Fragments stamped with an older generation return POSITION_NONE, so the pager destroys
        // them and re-creates them through getItem; fragments of the current generation keep the
        // default answer.
        return fragment.getGeneration() == generation ? super.getItemPosition(object) : POSITION_NONE;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Fires only when the vertical speed is downward (positive in screen coordinates), above
        // 4000 and larger than the horizontal speed. For example, vx 1500 with vy 5000 fires; vy
        // -5000 (upward) does not, and vx 6000 with vy 5000 does not. It returns true even when no
        // listener is set.
        if (Math.abs(velocityX) < velocityY && velocityY > 4000) {
            if (flingListener != null) {
                flingListener.onSwipe();
            }
            return true;
        }
        return false;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle(2);
        args.putLong(WeekSlideFragment.ARG_START_DATE, startDate);
        // Day offset from the center page: position 503 gives (503 - 500) * 7 = 21, and position
        // 498 gives -14.
        args.putIntArray(WeekSlideFragment.ARG_DAY_IDS, dataSource.getWeek(dataId, (position - centerPage) * 7));
        args.putBoolean(WeekSlideFragment.ARG_USE_FIRST_COUNTS, includeFirstCounts);
        args.putBoolean(WeekSlideFragment.ARG_USE_SECOND_COUNTS, includeSecondCounts);
        args.putInt(WeekSlideFragment.ARG_COUNT_OFFSET, countOffset);

        WeekSlideFragment fragment = new WeekSlideFragment();
        fragment.setArguments(args);
        // Stamp that getItemPosition compares against the adapter's current generation.
        fragment.setGeneration(generation);
        fragment.setPosition(position);
        fragment.setGestureDetector(gestureDetector);

        return fragment;
    }

    /**
     * Advances the generation counter, so that getItemPosition returns
     * POSITION_NONE for fragments created before.
     */
    public void advanceGeneration() {
        // This has an effect only once the pager asks for item positions again, for example after
        // notifyDataSetChanged.
        ++generation;
    }

    /**
     * Sets data parameters.
     */
    public void setData(long startDate, int id,
                        boolean useFirst, boolean useSecond, int offset) {
        // The values are only stored. Fragments that already exist keep the arguments they were
        // built with, so new values appear only in fragments that getItem creates afterwards.
        this.startDate = startDate;
        this.dataId = id;
        this.includeFirstCounts = useFirst;
        this.includeSecondCounts = useSecond;
        this.countOffset = offset;
    }

    /**
     * Updates count flags without changing dates.
     */
    public void setCountFlags(boolean inclLeft, boolean inclRight, int countOffset) {
        // As with setData, this reaches only fragments created later. Live fragments learn of
        // count changes through their own WeekDataListener instead.
        this.includeFirstCounts = inclLeft;
        this.includeSecondCounts = inclRight;
        this.countOffset = countOffset;
    }
}
