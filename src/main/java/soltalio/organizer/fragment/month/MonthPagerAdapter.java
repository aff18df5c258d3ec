/*
 * Supplies a pager with 1000 month pages, where position 500 is baseDate's month and each step
 * moves one month. Pages are built from the filter state held at creation time. index acts as a
 * generation counter: clearCache raises it, and getItemPosition reports pages from older
 * generations as POSITION_NONE so the pager rebuilds them. The adapter is also the gesture
 * listener for one detector shared by every page; a fast upward fling notifies the selection
 * listener.
 */
package soltalio.organizer.fragment.month;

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

public class MonthPagerAdapter extends FragmentStatePagerAdapter implements GestureDetector.OnGestureListener
{
    public interface SelectionListener
    {
        void onFlingUp();
    }

    static int PAGE_COUNT = 1000;
    /**
     * Position 500; the pages can reach 500 months back and 499 forward.
     */
    static int OFFSET = PAGE_COUNT / 2;

    final Clock monthCalendar;
    SelectionListener currentFragment;
    int baseDate = 19700101;
    int index;

    boolean showEvents;
    boolean showTasks;
    long startTime;
    int threshold;

    public final GestureDetectorCompat gestureDetector;

    public MonthPagerAdapter(Context context, FragmentManager fm)
    {
        super(fm);
        monthCalendar = Organizer.getClock(context.getApplicationContext());
        gestureDetector = new GestureDetectorCompat(context, this);
    }

    public void setSelectionListener(SelectionListener fragment)
    {
        currentFragment = fragment;
    }

    @Override
    public int getCount()
    {
        return PAGE_COUNT;
    }

    public void clearCache()
    {
        // Takes effect when the pager next calls getItemPosition, which ViewPager does after
        // notifyDataSetChanged.
        index = index + 1;
    }

    // Pages created for an older index are dropped so the pager rebuilds them
    @Override
    public int getItemPosition(Object item)
    {
        MonthPageFragment mtf = (MonthPageFragment) item;
        return (item == null || mtf.getPageIndex() != index) ? POSITION_NONE : super.getItemPosition(item);
    }

    /**
     * Affects only pages built afterwards; call clearCache to rebuild the existing ones.
     */
    public void updateState(long startTime, int baseDate, boolean showEvents, boolean showTasks, int threshold)
    {
        this.startTime = startTime;
        this.baseDate = baseDate;

        this.showEvents = showEvents;
        this.showTasks = showTasks;
        this.threshold = threshold;
    }

    /**
     * Like updateState but for the filters only; pages already built keep their old values.
     */
    public void updateColors(boolean showEvents, boolean showTasks, int threshold)
    {
        this.showEvents = showEvents;
        this.showTasks = showTasks;
        this.threshold = threshold;
    }

    @Override
    public Fragment getItem(int position)
    {
        Bundle params = new Bundle(1);
        params.putLong("a", startTime);

        // Example: position 503 gives the month key three months after baseDate, and 498 gives two
        // months before.
        int monthOffset = monthCalendar.addToDate(baseDate, 0, position - OFFSET, 0);

        params.putInt("b", monthOffset);
        params.putBoolean("c", showEvents);
        params.putBoolean("d", showTasks);
        params.putInt("e", threshold);

        MonthPageFragment fragment = new MonthPageFragment();
        fragment.setArguments(params);
        fragment.setPageIndex(index);
        fragment.setPage(position);
        fragment.setGestureDetector(gestureDetector);

        return fragment;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Screen y grows downward, so an upward fling has negative velocityY. Example: velocityX
        // 1000 and velocityY -5000 trigger it; velocityX 6000 does not, because the fling is
        // mostly sideways.
        if ((Math.abs(velocityX) < -velocityY) && (velocityY < -4000.0f))
        {
            SelectionListener listener = this.currentFragment;
            if (listener != null)
                listener.onFlingUp();
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }
}
