/*
 * Supplies seven pager pages, positions 0 to 6, each an AchievementsPeriodFragment whose argument
 * "a" equals its position. A created fragment is kept in the matching field and handed back on
 * later getItem calls for that position. destroyItem clears that field after the base class has
 * removed the page, so the next request builds a fresh instance. getCount fixes the page count
 * that both getItem and destroyItem switch over.
 */
package app.achievements.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class AchievementsPagerAdapter extends FragmentStatePagerAdapter {
    Context context;
    /**
     * One cached fragment per position, from 0 (day) to 6 (all time). Each is null until getItem
     * first builds it, and null again after destroyItem.
     */
    AchievementsPeriodFragment dayFragment;
    AchievementsPeriodFragment weekFragment;
    AchievementsPeriodFragment monthFragment;
    AchievementsPeriodFragment quarterFragment;
    AchievementsPeriodFragment yearFragment;
    AchievementsPeriodFragment fiveYearsFragment;
    AchievementsPeriodFragment allTimeFragment;

    public AchievementsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Stays null for a position outside 0 to 6, since no case matches.
        Fragment fragment = null;

        Bundle bundle;
        switch (position) {
            case 0:
                if (dayFragment == null) {
                    // A one-entry Bundle carries the period index under key "a", which
                    // AchievementsPeriodFragment reads in onCreate. The other cases repeat this
                    // with their own index; for example, position 3 stores 3.
                    bundle = new Bundle(1);
                    bundle.putInt("a", 0);
                    dayFragment = new AchievementsPeriodFragment();
                    dayFragment.setArguments(bundle);
                }
                fragment = dayFragment;
                break;
            case 1:
                if (weekFragment == null) {
                    bundle = new Bundle(1);
                    bundle.putInt("a", 1);
                    weekFragment = new AchievementsPeriodFragment();
                    weekFragment.setArguments(bundle);
                }
                fragment = weekFragment;
                break;
            case 2:
                if (monthFragment == null) {
                    bundle = new Bundle(1);
                    bundle.putInt("a", 2);
                    monthFragment = new AchievementsPeriodFragment();
                    monthFragment.setArguments(bundle);
                }
                fragment = monthFragment;
                break;
            case 3:
                if (quarterFragment == null) {
                    bundle = new Bundle(1);
                    bundle.putInt("a", 3);
                    quarterFragment = new AchievementsPeriodFragment();
                    quarterFragment.setArguments(bundle);
                }
                fragment = quarterFragment;
                break;
            case 4:
                if (yearFragment == null) {
                    bundle = new Bundle(1);
                    bundle.putInt("a", 4);
                    yearFragment = new AchievementsPeriodFragment();
                    yearFragment.setArguments(bundle);
                }
                fragment = yearFragment;
                break;
            case 5:
                if (fiveYearsFragment == null) {
                    bundle = new Bundle(1);
                    bundle.putInt("a", 5);
                    fiveYearsFragment = new AchievementsPeriodFragment();
                    fiveYearsFragment.setArguments(bundle);
                }
                fragment = fiveYearsFragment;
                break;
            case 6:
                if (allTimeFragment == null) {
                    bundle = new Bundle(1);
                    bundle.putInt("a", 6);
                    allTimeFragment = new AchievementsPeriodFragment();
                    allTimeFragment.setArguments(bundle);
                }
                fragment = allTimeFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay in step with the seven cases in getItem and destroyItem; a larger count would
        // make getItem return null for the extra positions.
        return 7;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The base class removes the page and may save its state first. Only afterwards is the
        // cached field dropped, so a later getItem for this position creates a new fragment with
        // the same argument instead of reusing the destroyed one.
        super.destroyItem(container, position, object);

        switch (position) {
            case 0:
                dayFragment = null;
                break;
            case 1:
                weekFragment = null;
                break;
            case 2:
                monthFragment = null;
                break;
            case 3:
                quarterFragment = null;
                break;
            case 4:
                yearFragment = null;
                break;
            case 5:
                fiveYearsFragment = null;
                break;
            case 6:
                allTimeFragment = null;
                break;
        }
    }
}
