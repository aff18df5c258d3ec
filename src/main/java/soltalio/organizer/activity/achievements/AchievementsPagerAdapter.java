/*
 * Supplies seven period pages to a ViewPager: day, week, month, quarter, year, five years and all
 * time. Each page is an AchievementsSlideFragment whose period type equals its position. The
 * adapter caches each live page in a field and stores the last period value per page plus the two
 * hide flags. Setters can then push changes to pages already built, and pages built later get them
 * at creation. instantiateItem takes in pages restored by the fragment manager and destroyItem
 * clears the cache. Slide pages report back through AchievementActionListener: open and menu
 * events go to the outer Listener, and a change reloads every built page.
 */
package soltalio.organizer.activity.achievements;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.data.model.Achievement;
import soltalio.organizer.R;

public class AchievementsPagerAdapter extends FragmentStatePagerAdapter implements AchievementsSlideFragment.AchievementActionListener
{
	public AchievementsPagerAdapter(Context context, FragmentManager fm)
	{
		super(fm);
		// The context is kept for page titles and for each setPeriod call.
		this.context = context;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public void setDayValue(int dayValue)
	{
		// The value is stored for a day page built later and pushed at once, with type 0, if that
		// page already exists. The other period setters follow the same pattern with their own
		// type.
		this.dayValue = dayValue;
		if (dayFragment != null)
		{
			dayFragment.setPeriod(context, 0, dayValue);
		}
	}

	public void setWeekValue(int weekValue)
	{
		this.weekValue = weekValue;
		if (weekFragment != null)
		{
			weekFragment.setPeriod(context, 1, weekValue);
		}
	}

	public void setMonthValue(int monthValue)
	{
		this.monthValue = monthValue;
		if (monthFragment != null)
		{
			monthFragment.setPeriod(context, 2, monthValue);
		}
	}

	public void setQuarterValue(int value)
	{
		this.quarterValue = value;
		if (quarterFragment != null)
		{
			quarterFragment.setPeriod(context, 3, value);
		}
	}

	public void setYearValue(int value)
	{
		this.yearValue = value;
		if (yearFragment != null)
		{
			yearFragment.setPeriod(context, 4, value);
		}
	}

	/**
	 * Five-year pages use period type 5.
	 */
	public void setFiveYearsValue(int value)
	{
		this.fiveYearsValue = value;
		if (fiveYearsFragment != null)
		{
			fiveYearsFragment.setPeriod(context, 5, value);
		}
	}

	public void setDisplayFlags(boolean hideTasks, boolean hideIterations)
	{
		this.hideTasks = hideTasks;
		this.hideIterations = hideIterations;
		if (dayFragment != null)
		{
			dayFragment.setFilter(hideTasks, hideIterations);
		}
		if (weekFragment != null)
		{
			weekFragment.setFilter(hideTasks, hideIterations);
		}
		if (monthFragment != null)
		{
			monthFragment.setFilter(hideTasks, hideIterations);
		}
		if (quarterFragment != null)
		{
			quarterFragment.setFilter(hideTasks, hideIterations);
		}
		if (yearFragment != null)
		{
			yearFragment.setFilter(hideTasks, hideIterations);
		}
		if (fiveYearsFragment != null)
		{
			fiveYearsFragment.setFilter(hideTasks, hideIterations);
		}
		if (allTimeFragment != null)
		{
			allTimeFragment.setFilter(hideTasks, hideIterations);
		}
	}

	@Override
	public int getCount()
	{
		// The count is fixed at 7, so positions 0 to 6 line up with the cases in getPageTitle,
		// getItem, getFragment and destroyItem.
		return 7;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		int titleId = 0;
		switch (position)
		{
			case 0:
			{
				titleId = R.string.title_day;
				break;
			}

			case 1:
			{
				titleId = R.string.title_week;
				break;
			}

			case 2:
			{
				titleId = R.string.title_month;
				break;
			}

			case 3:
			{
				titleId = R.string.title_quarter;
				break;
			}

			case 4:
			{
				titleId = R.string.title_year;
				break;
			}

			case 5:
			{
				titleId = R.string.title_5_years;
				break;
			}

			case 6:
			{
				titleId = R.string.title_all_time;
				break;
			}
		}
		// A position outside 0 to 6 gets no title and returns null.
		return (titleId != 0) ? context.getString(titleId) : null;
	}

	@Override
	public Fragment getItem(int position)
	{
		// Each position is built only once and later calls return the cached field. The bundle's
		// "a" key holds the position. Each page gets its filter, then its period, then this
		// adapter as its listener.
		android.os.Bundle args;
		switch (position)
		{
			case 0:
			{
				if (dayFragment == null)
				{
					args = new android.os.Bundle(1);
					args.putInt("a", 0);
					dayFragment = new AchievementsSlideFragment();
					dayFragment.setArguments(args);
					dayFragment.setFilter(hideTasks, hideIterations);
					dayFragment.setPeriod(context, 0, dayValue);
					dayFragment.setListener(this);
				}
				return dayFragment;
			}

			case 1:
			{
				if (weekFragment == null)
				{
					args = new android.os.Bundle(1);
					args.putInt("a", 1);
					weekFragment = new AchievementsSlideFragment();
					weekFragment.setArguments(args);
					weekFragment.setFilter(hideTasks, hideIterations);
					weekFragment.setPeriod(context, 1, weekValue);
					weekFragment.setListener(this);
				}
				return weekFragment;
			}

			case 2:
			{
				if (monthFragment == null)
				{
					args = new android.os.Bundle(1);
					args.putInt("a", 2);
					monthFragment = new AchievementsSlideFragment();
					monthFragment.setArguments(args);
					monthFragment.setFilter(hideTasks, hideIterations);
					monthFragment.setPeriod(context, 2, monthValue);
					monthFragment.setListener(this);
				}
				return monthFragment;
			}

			case 3:
			{
				if (quarterFragment == null)
				{
					args = new android.os.Bundle(1);
					args.putInt("a", 3);
					quarterFragment = new AchievementsSlideFragment();
					quarterFragment.setArguments(args);
					quarterFragment.setFilter(hideTasks, hideIterations);
					quarterFragment.setPeriod(context, 3, quarterValue);
					quarterFragment.setListener(this);
				}
				return quarterFragment;
			}

			case 4:
			{
				if (yearFragment == null)
				{
					args = new android.os.Bundle(1);
					args.putInt("a", 4);
					yearFragment = new AchievementsSlideFragment();
					yearFragment.setArguments(args);
					yearFragment.setFilter(hideTasks, hideIterations);
					yearFragment.setPeriod(context, 4, yearValue);
					yearFragment.setListener(this);
				}
				return yearFragment;
			}

			case 5:
			{
				if (fiveYearsFragment == null)
				{
					args = new android.os.Bundle(1);
					args.putInt("a", 5);
					fiveYearsFragment = new AchievementsSlideFragment();
					fiveYearsFragment.setArguments(args);
					fiveYearsFragment.setFilter(hideTasks, hideIterations);
					fiveYearsFragment.setPeriod(context, 5, fiveYearsValue);
					fiveYearsFragment.setListener(this);
				}
				return fiveYearsFragment;
			}

			// The all-time page takes no period value (0); its type is set at once, as the subtitle
			// may ask for its title before the page is created.
			case 6:
			{
				if (allTimeFragment == null)
				{
					args = new android.os.Bundle(1);
					args.putInt("a", 6);
					allTimeFragment = new AchievementsSlideFragment();
					allTimeFragment.setArguments(args);
					allTimeFragment.setFilter(hideTasks, hideIterations);
					allTimeFragment.setPeriod(context, 6, 0);
					allTimeFragment.setListener(this);
				}
				return allTimeFragment;
			}

			default:
			{
				// Positions outside 0 to 6 yield no page.
				return null;
			}
		}
	}

	/**
	 * After the activity is recreated the pager takes its restored pages from the fragment manager
	 * without asking w, so a restored page takes the cached field's place here and gets the stored
	 * filter, period and listener.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		Object object = super.instantiateItem(container, position);
		// A fragment just built by getItem is already cached, so only a different object, such as
		// one restored by the fragment manager, needs to be adopted.
		if (object != getFragment(position) && object instanceof AchievementsSlideFragment)
		{
			AchievementsSlideFragment fragment = (AchievementsSlideFragment)object;
			switch (position)
			{
				case 0: dayFragment = fragment; break;
				case 1: weekFragment = fragment; break;
				case 2: monthFragment = fragment; break;
				case 3: quarterFragment = fragment; break;
				case 4: yearFragment = fragment; break;
				case 5: fiveYearsFragment = fragment; break;
				case 6: allTimeFragment = fragment; break;
			}
			fragment.setFilter(hideTasks, hideIterations);
			// The all-time page, position 6, has no stored period. The array lists the values in
			// position order, so position 3 picks quarterValue.
			if (position < 6)
			{
				fragment.setPeriod(context, position, new int[] { dayValue, weekValue, monthValue, quarterValue, yearValue, fiveYearsValue }[position]);
			}
			fragment.setListener(this);
		}
		return object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Clearing the field makes the setters and reloadAll skip the destroyed page. A later
		// getItem for this position builds a new fragment.
		super.destroyItem(container, position, object);
		switch (position)
		{
			case 0:
			{
				dayFragment = null;
				break;
			}

			case 1:
			{
				weekFragment = null;
				break;
			}

			case 2:
			{
				monthFragment = null;
				break;
			}

			case 3:
			{
				quarterFragment = null;
				break;
			}

			case 4:
			{
				yearFragment = null;
				break;
			}

			case 5:
			{
				fiveYearsFragment = null;
				break;
			}

			case 6:
			{
				allTimeFragment = null;
				break;
			}
		}
	}

	// ************************************************************************** AchievementsSlideFragment.AchievementActionListener

	@Override
	public void onAchievementOpened(Achievement achievement)
	{
		if (listener != null)
		{
			// Opening maps to onItemClick2 and the menu maps to onItemLongClick. With no listener
			// set, the event is dropped.
			listener.onItemClick2(achievement);
		}
	}

	@Override
	public void onAchievementMenu(Achievement achievement)
	{
		if (listener != null)
		{
			listener.onItemLongClick(achievement);
		}
	}

	@Override
	public void onAchievementChanged(AchievementsSlideFragment achievementsFragment)
	{
		// A change on any page refreshes every built page, including the one that reported it.
		reloadAll();
	}

	// ************************************************************************** Misc

	/**
	 * The cached page at position, or null when it is not built (or was destroyed).
	 */
	public Fragment getFragment(int position)
	{
		// Returns the cached page at that position, or null when it is not built.
		switch (position)
		{
			case 0: return dayFragment;
			case 1: return weekFragment;
			case 2: return monthFragment;
			case 3: return quarterFragment;
			case 4: return yearFragment;
			case 5: return fiveYearsFragment;
			case 6: return allTimeFragment;
		}
		return null;
	}

	public String getSubtitle(int position)
	{
		// getItem builds and caches the page if needed, so a subtitle can be read for a page not
		// yet shown. Every position from 0 to 6 returns a slide fragment.
		Fragment fragment = getItem(position);
		return ((AchievementsSlideFragment) fragment).getTitle(context);
	}

	public void reloadAll()
	{
		// Only built pages are refreshed. Others load their data when created.
		if (dayFragment != null)
		{
			dayFragment.refresh();
		}
		if (weekFragment != null)
		{
			weekFragment.refresh();
		}
		if (monthFragment != null)
		{
			monthFragment.refresh();
		}
		if (quarterFragment != null)
		{
			quarterFragment.refresh();
		}
		if (yearFragment != null)
		{
			yearFragment.refresh();
		}
		if (fiveYearsFragment != null)
		{
			fiveYearsFragment.refresh();
		}
		if (allTimeFragment != null)
		{
			allTimeFragment.refresh();
		}
	}

//******************************************************************************
	Listener listener;

	/**
	 * The last period value per page. Each starts at 0 until its setter is called.
	 */
	int dayValue;
	int weekValue;
	int monthValue;
	int quarterValue;
	int yearValue;
	int fiveYearsValue;

	/**
	 * Each field is null until getItem or instantiateItem fills it, and again after destroyItem.
	 */
	AchievementsSlideFragment dayFragment;
	AchievementsSlideFragment weekFragment;
	AchievementsSlideFragment monthFragment;
	AchievementsSlideFragment quarterFragment;
	AchievementsSlideFragment yearFragment;
	AchievementsSlideFragment fiveYearsFragment;
	AchievementsSlideFragment allTimeFragment;

	boolean hideTasks;
	boolean hideIterations;
	Context context;

//******************************************************************************
	public interface Listener
	{
		void onItemClick2(Achievement achievement);

		void onItemLongClick(Achievement achievement);
	}
}
