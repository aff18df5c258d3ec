/*
 * Shows one period's achievements in a RecyclerView, for the period type given in its arguments
 * and an offset set through setPeriod. A refresh first derives the period's start and end from
 * today and the offset. It reloads from the data store when that range or the store version has
 * moved. It then rebuilds the displayed list: a total row, optional year and month headers, a
 * header per day and one row per achievement, filtered by the task and iteration flags. Clicks,
 * long clicks and like toggles go to the AchievementActionListener, and setPeriod resets the
 * shared range, cached day and loaded version.
 */
package soltalio.organizer.activity.achievements;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.ErrorLogger;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.store.DatabaseException;

import app.format.DateFormatter;

import app.base.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.achievements.AchievementItem;
import app.achievements.DateHeaderRow;
import app.tasks.ListItem;
import app.achievements.TotalItem;

import app.data.model.Achievement;
import app.data.model.ItemEditor;

import app.settings.SettingsManager;

import app.time.Clock;
import app.util2.DateUtils;

import app.util2.Pair;
import app.util2.StringFormat;
import app.util2.StringUtils;

public class AchievementsSlideFragment extends BaseFragment
	implements AchievementsAdapter.Listener
{
	/**
	 * Inclusive bounds of the shown period from getPeriodRange. Both are null for a period type
	 * that has no case there, such as 6.
	 */
	Date startDate;
	Date endDate;
	/**
	 * Type 6 has no range; it gets year headers in buildItems and the all-time title in getTitle.
	 */
	int periodType;
	int periodCount;
	//
	boolean hideTasks;
	boolean hideIterations;
	//
	int loadedVersion;
	ArrayList<Achievement> achievements;
	int cachedDay = 19700101; // Date of cached start and end dates
	//该列表保存用于显示的项目。它包含成就，并增加了依赖于周的起始日和显示过滤器的日期和总和标题行。在UI上，这些标题显示为分隔符。
	final ArrayList<ListItem> items = new ArrayList<>();
	//
	AchievementsAdapter adapter;
	//
	AchievementActionListener listener;
	//
	RecyclerView recyclerView;

	/**
	 * 获取布局规划的起始日期和结束日期
	 * @param context context
	 * @param periodType 周期类型（0-天，1-周，2-月，3-季度，4-年，5-五年）
	 * @param periodCount 期数（正数或负数）
	 */
	public static Pair getPeriodRange(Context context, int periodType, int periodCount)
	{
		// Both stay null for a period type outside 0 to 5.
		Date startDate = null;
		Date endDate = null;
		//
		context = context.getApplicationContext();
		Clock clock = Organizer.getClock(context);
		SettingsManager settings = Organizer.getSettings(context);
		Calendar calendar = clock.getCalendar();
		// Each case moves the calendar by periodCount whole periods from now and truncates to the
		// period's first instant. Relying on a lenient calendar, it then adds one period and sets
		// SECOND to -1, which rolls back to the period's last second, for example 23:59:59 of the
		// last day.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		calendar.setTimeInMillis(System.currentTimeMillis());
		//
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		int firstDayOfWeek = settings.getFirstDayOfWeek();
		//
		switch (periodType)
		{
		case 0:
			calendar.add(Calendar.DAY_OF_MONTH, periodCount);
			calendar.set(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startDate = calendar.getTime();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.SECOND, -1);
			endDate = calendar.getTime();
			break;
		case 1:
			// Steps back to the most recent configured first day of the week, then moves
			// periodCount weeks. Example with Monday first (2): on Wednesday (4) the shift is 2-4
			// = -2; on Sunday (1) it is 2-1-7 = -6, the Monday before.
			calendar.add(Calendar.DAY_OF_MONTH, 7 * periodCount + firstDayOfWeek - dayOfWeek - (dayOfWeek < firstDayOfWeek ? 7 : 0));
			calendar.set(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startDate = calendar.getTime();
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			calendar.set(Calendar.SECOND, -1);
			endDate = calendar.getTime();
			break;
		case 2:
			calendar.add(Calendar.MONTH, periodCount);
			calendar.set(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				1,
				0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startDate = calendar.getTime();
			calendar.add(Calendar.MONTH, 1);
			calendar.set(Calendar.SECOND, -1);
			endDate = calendar.getTime();
			break;
		case 3:
			// The month is rounded down to a quarter start: May is index 4, and 4 - 4%3 = 3, which
			// is April.
			calendar.add(Calendar.MONTH, 3 * periodCount);
			calendar.set(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) - calendar.get(Calendar.MONTH) % 3,
				1,
				0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startDate = calendar.getTime();
			calendar.add(Calendar.MONTH, 3);
			calendar.set(Calendar.SECOND, -1);
			endDate = calendar.getTime();
			break;
		case 4:
			calendar.add(Calendar.YEAR, periodCount);
			calendar.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startDate = calendar.getTime();
			calendar.add(Calendar.YEAR, 1);
			calendar.set(Calendar.SECOND, -1);
			endDate = calendar.getTime();
			break;
		case 5:
			calendar.add(Calendar.YEAR, 5 * periodCount);
			// Years snap down to a multiple of five: 2023 - 2023%5 = 2020, so the range runs from
			// 2020 to the end of 2024.
			calendar.set(calendar.get(Calendar.YEAR) - calendar.get(Calendar.YEAR) % 5, 0, 1, 0, 0, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			startDate = calendar.getTime();
			calendar.add(Calendar.YEAR, 5);
			calendar.set(Calendar.SECOND, -1);
			endDate = calendar.getTime();
			break;
		}
		return new Pair(startDate, endDate);
	}

	@Override
	public void onAchievementLongClick(AchievementsAdapter.AchievementViewHolder holder)
	{
		ErrorLogger.logEvent(5);
		if (listener != null)
		{
			listener.onAchievementMenu(holder.achievementItem.achievement);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.slide_achievements, container, false);
		//
		adapter = new AchievementsAdapter(getContext());
		adapter.setListener(this);
		//
		recyclerView = (RecyclerView)view.findViewById(R.id.sa_recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
		// With item animations off, setItems changes appear at once.
		recyclerView.setItemAnimator(null);
		//
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Both onStart and onResume refresh, but refresh reloads only when loadIfNeeded reports a
		// change.
		refresh();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		refresh();
	}

	ArrayList getFilteredItems()
	{
		ArrayList filteredItems = null;
		// Rebuilds from the cached achievements each time, so a filter change needs no database
		// access.
		ArrayList items = buildItems(achievements, periodType, startDate, endDate);
		if (items != null)
		{
			filteredItems = new ArrayList<>();
			for (Object o : items)
			{
				ListItem item = (ListItem)o;
				// Only achievement rows (view type 2) are filtered. Headers and the total, which
				// counts every achievement, stay even when all rows under them are dropped.
				// Example: type 0 with hideTasks false is kept, type 1 with hideIterations true is
				// skipped, and any other type is skipped whatever the flags.
				if (item.viewType == 2)
				{
					AchievementItem achievementItem = (AchievementItem)item;
					int type = achievementItem.achievement.type;
					// 只保留未被按钮隐藏的任务（0）和迭代（1）
					if ((type != 0 || hideTasks) &&
						(type != 1 || hideIterations))
					{
						continue;
					}
				}
				filteredItems.add(item);
			}
		}
		return filteredItems;
	}
	
	@Override
	public void onLikeClick(AchievementsAdapter.AchievementViewHolder holder)
	{
		ErrorLogger.logEvent(231);
		try
		{
			ItemEditor editor = dataStore.getAchievementEditor(holder.achievementItem.achievement.id);
			// Toggles the level between periodType and periodType + 1; on the month slide, level 2
			// becomes 3 and any other level becomes 2. refresh and the listener run only when the
			// editor reports a change and the save succeeds.
			editor.setLevel(periodType == editor.getLevel() ? 1 + periodType : periodType);
			if (editor.isModified() && dataStore.saveAchievement(editor))
			{
				refresh();
				if (listener != null)
				{
					listener.onAchievementChanged(this);
				}
			}
		}
		catch (DatabaseException e)
		{
			ErrorLogger.logError(e, 459);
		}
	}

	/**
	 * 从现有成就构建项目列表。
	 */
	ArrayList buildItems(ArrayList achievements, int periodType, Date startDate, Date endDate)
	{
		// A null or empty list yields an empty list with no total row.
		ArrayList items = new ArrayList();
		if (achievements != null && achievements.size() > 0)
		{
			SimpleDateFormat dateFormat = dateFormatter.getDateFormat();
			Calendar calendar = new GregorianCalendar();
			calendar.setFirstDayOfWeek(Calendar.SUNDAY);
			int firstDayOfWeek = preferences.getFirstDayOfWeek();
			int year = 0;
			int month = 0;
			int day = 0;
			Date startDateForSection = null;
			Date startDateForSmallSection = null;
			boolean yearHeaderAdded = false;
			boolean monthHeaderAdded = false;
			for (Object achievement : achievements)
			{
				Achievement item = (Achievement)achievement;
				Date date = item.date;
				if (startDate != null)
				{
					// Achievements dated at or before the period start are grouped under the start
					// date, so older items land in the first day's section.
					if (startDate.compareTo(date) >= 0)
					{
						date = startDate;
					}
				}
				//
				calendar.setTime(date);
				int newYear = calendar.get(Calendar.YEAR);
				int newMonth = calendar.get(Calendar.MONTH);
				int newDay = calendar.get(Calendar.DAY_OF_MONTH);
				//
				int newYearMonth = (newYear << 10) + newMonth;
				int newYearMonthDay = (newYear << 10) + (newMonth << 5) + newDay;
				//
				if (periodType == 6)
				{
					// Year headers exist only for type 6, and only once a second year appears. At
					// that point the first year's header is inserted at index 0 from the date
					// remembered on the first item, and each new year appends its own.
					if (newYear != year)
					{
						if (year == 0)
						{
							startDateForSection = date;
						}
						else
						{
							if (!yearHeaderAdded)
							{
								DateHeaderRow row = DateHeaderRow.createYearHeader(0, startDateForSection, calendar, dateFormat, firstDayOfWeek);
								items.add(0, row);
								yearHeaderAdded = true;
							}
							//
							DateHeaderRow row = DateHeaderRow.createYearHeader(0, date, calendar, dateFormat, firstDayOfWeek);
							items.add(row);
						}
						year = newYear;
					}
				}
				//
				if (periodType != 0 && periodType != 2)
				{
					if (newYearMonth != month)
					{
						if (month != 0)
						{
							if (!monthHeaderAdded)
							{
								DateHeaderRow row = DateHeaderRow.createMonthHeader(getContext(), startDateForSmallSection, calendar, dateFormatter);
								items.add((yearHeaderAdded ? 1 : 0), row);
								monthHeaderAdded = true;
							}
							DateHeaderRow row = DateHeaderRow.createMonthHeader(getContext(), date, calendar, dateFormatter);
							items.add(row);
						}
						else
						{
							startDateForSmallSection = date;
						}
						month = newYearMonth;
					}
				}
				else
				{
					month = newYearMonth; // 忽略新月份
				}
				//
				if (newYearMonthDay != day)
				{
					String s = dateFormatter.formatDay(DateUtils.toDate(newYear, newMonth, newDay), true, true);
					s = StringUtils.capitalize(s);
					calendar.set(newYear, newMonth, newDay, 0, 0, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					Date startDate2 = calendar.getTime();
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					Date endDate2 = calendar.getTime();
					DateHeaderRow row = new DateHeaderRow(3, s, startDate2, endDate2);
					items.add(row);
					day = newYearMonthDay;
				}
				else
				{
					day = newYearMonthDay; // 忽略新的一天
				}
				//
				calendar.setTime(item.date);
				ListItem row = new AchievementItem(item);
				items.add(row);
			}
			//
			TotalItem row = new TotalItem(achievements.size());
			// The total, counted before filtering, always goes first.
			items.add(0, row);
		}
		return items;
	}
	
	@Override
	public void onAchievementClick(AchievementsAdapter.AchievementViewHolder holder)
	{
		ErrorLogger.logEvent(8);
		if (listener != null)
		{
			listener.onAchievementOpened(holder.achievementItem.achievement);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Arguments must be set; the type defaults to 0 when key a is absent.
		periodType = args.getInt("a", 0);
	}
	
	@Override
	public void onSectionClick(AchievementsAdapter.SectionViewHolder holder)
	{
	}
	
	/**
	 * 获取片段的标题。
	 */
	public String getTitle(Context context)
	{
		// Updates the range first so the title matches today's date and the current offset.
		updateDateRange(context);
		//
		String s = null;
		DateFormatter formatter = Organizer.getDateFormatter(context);
		switch (periodType)
		{
		case 0:
			s = formatter.formatRelativeDay(startDate, true, true, false);
			break;
		case 1:
			s = StringFormat.format("%s - %s",
				formatter.formatShortDate(startDate),
				formatter.formatDate(endDate, true));
			break;
		case 2:
			s = formatter.formatMonth(startDate, true);
			break;
		case 3:
			s = StringFormat.format("%s - %s",
				formatter.formatMonthShort(Organizer.getClock(context).dateOf(startDate)),
				formatter.formatMonth(endDate, true));
			break;
		case 4:
			s = formatter.formatYear(startDate);
			break;
		case 5:
			s = StringFormat.format("%s - %s",
				formatter.formatYear(startDate),
				formatter.formatYear(endDate));
			break;
		case 6:
			s = context.getString(R.string.title_all_time);
			break;
		}
		return s;
	}
	
	void reloadItems()
	{
		// The list is rebuilt in place, and the same ArrayList instance is handed to the adapter
		// every time.
		items.clear();
		ArrayList filteredItems = getFilteredItems();
		if (filteredItems != null)
		{
			items.addAll(filteredItems);
		}
		updateAdapter();
	}

	/** 设置更改通知的侦听器  */
	public void setListener(AchievementActionListener listener)
	{
		this.listener = listener;
	}

	public void setPeriod(Context context, int periodType, int periodCount)
	{
		this.periodType = periodType;
		this.periodCount = periodCount;
		//
		cachedDay = 19700101;
		loadedVersion = 0;
		if (isViewAttached())
		{
			refresh();
		}
	}
	
	/**
	 * 设置筛选器。显示的成就基于显示子任务和迭代而被过滤。
	 */
	public void setFilter(boolean hideTasks, boolean hideIterations)
	{
		this.hideTasks = hideTasks;
		this.hideIterations = hideIterations;
		// Before the view exists only the flags are stored; the next refresh applies them.
		if (isViewAttached())
		{
			reloadItems();
		}
	}
	
	/**
	 * 如有需要，重新加载成就并刷新列表。
	 */
	public void refresh()
	{
		if (isViewAttached())
		{
			if (loadIfNeeded(getContext()))
			{
				reloadItems();
			}
		}
	}

	boolean loadAchievements()
	{
		boolean loaded = false;
		try
		{
			// On a database error the previous achievements stay and false is returned, so
			// loadedVersion is not advanced and the next refresh retries.
			achievements = dataStore.getAchievements(startDate, endDate, periodType);
			loaded = true;
		}
		catch (DatabaseException e)
		{
			ErrorLogger.logError(e, 460);
		}
		return loaded;
	}
	
	/**
	 * 如果需要，加载成就。如果进行了更改，则返回true。
	 */
	boolean loadIfNeeded(Context context)
	{
		// A new range discards the old data and forces a reload, and changed is also true after a
		// successful load. Example: after midnight today() differs from cachedDay, so the day
		// slide moves and reloads even if the store is unchanged.
		boolean changed = updateDateRange(context);
		if (changed)
		{
			loadedVersion = 0;
			achievements = null;
		}
		if (loadedVersion < dataStore.getVersion())
		{
			if (loadAchievements())
			{
				loadedVersion = dataStore.getVersion();
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * 更新日期范围(startDate, endDate)基于周期类型或周期计数。如果当前日期已更改，则返回true。
	 */
	boolean updateDateRange(Context context)
	{
		boolean changed = false;
		Clock clock = Organizer.getClock(context);
		// Only a new day from the clock, or a reset cachedDay, recomputes the range; within one
		// day the stored dates are reused.
		int day = clock.today();
		if (day != cachedDay)
		{
			cachedDay = day;
			Pair dateRange = getPeriodRange(context, periodType, periodCount);
			startDate = (Date)dateRange.first;
			endDate = (Date)dateRange.second;
			changed = true;
		}
		return changed;
	}
	
	void updateAdapter()
	{
		// The period type goes to the adapter as its user level, the same value onLikeClick writes
		// to an achievement's level.
		adapter.setUserLevel(periodType);
		adapter.setItems(items);
	}
	public Date getStartDate()
	{
		return startDate;
	}
	
	/**
	 * Callbacks run only when a listener has been set, since each caller checks for null.
	 */
	public static interface AchievementActionListener
	{
		/** 当其中一个成就的点赞状态更改时 */
		void onAchievementChanged(AchievementsSlideFragment fragment);
		/** 用户对成就使用长按时 */
		void onAchievementMenu(Achievement item);
		/** 用户单击成就时 */
		void onAchievementOpened(Achievement item);
	}
}
