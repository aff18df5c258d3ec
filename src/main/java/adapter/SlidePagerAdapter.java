/*
 * Supplies a ViewPager with one page per layout resource in the array, in array order. getItem
 * builds a SlideFragment that keeps its layout id in its arguments and inflates it when its view
 * is made. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed.
 */
package adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A view pager adapter with one page per layout, for static slide shows.
 */
public class SlidePagerAdapter extends FragmentPagerAdapter {

    /**
     * Used as passed in: its length is the page count, and each entry is the layout of the page at
     * that index.
     */
    final int[] layouts;

    public SlidePagerAdapter(FragmentManager fm, int[] layouts) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.layouts = layouts;
    }

    @Override
    public Fragment getItem(int position) {
        return SlideFragment.newInstance(layouts[position]);
    }

    @Override
    public int getCount() {
        return layouts.length;
    }

    /**
     * Shows the layout named in its arguments, so the system can recreate it.
     */
    public static class SlideFragment extends Fragment {

        static final String ARG_LAYOUT = "a";

        /**
         * The layout id goes into the arguments, not a field, because a fragment the system
         * recreates is built with the empty constructor and gets only its saved arguments back.
         */
        static SlideFragment newInstance(int layout) {
            SlideFragment fragment = new SlideFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT, layout);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself. requireArguments throws for an instance not made by newInstance.
            return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false);
        }
    }
}
