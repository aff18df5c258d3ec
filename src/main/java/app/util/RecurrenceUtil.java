/*
 * Turns recurrence-rule bitmasks into short display text and tests dates against such rules. Days
 * of month, months and weekdays each use one bit per value, set by dayOfMonthBit, monthBit and
 * weekdayBit. The three text methods read a mask bit by bit, merge consecutive set bits into
 * ranges, and choose a compact wording from the number and shape of those ranges. matchesRule uses
 * the same bit helpers to compare a date's calendar fields with the masks, reusing a
 * caller-supplied Calendar as scratch space.
 */
package app.util;

import android.content.Context;

import soltalio.organizer.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.data.model.ItemView;

import app.util2.Pair;
import app.util2.StringFormat;

public abstract class RecurrenceUtil {
    /**
     * Returns null for a null list; otherwise a new list of the same size holding, in order, what
     * copy() returns for each element.
     */
    public static ArrayList<ItemView> copyList(ArrayList<ItemView> list) {
        ArrayList<ItemView> result = null;
        if (list != null) {
            result = new ArrayList<ItemView>(list.size());
            for (ItemView x : list) {
                result.add((ItemView) x.copy());
            }
        }
        return result;
    }

    /**
     * Expects a day from 1 to 31: day 1 maps to bit 0 and day 31 to bit 30, so a mask with every
     * day set equals Integer.MAX_VALUE, which dayOfMonthText treats as all days.
     */
    public static int dayOfMonthBit(int dayOfMonth) {
        return 1 << (dayOfMonth - 1);
    }

    /**
     * Takes a zero-based month as Calendar.MONTH returns it, so January is bit 0, December bit 11,
     * and a full year is (1 << 12) - 1 = 4095.
     */
    public static int monthBit(int month) {
        return 1 << (month);
    }

    /**
     * Text for an empty mask, shared by the three text methods: a single dash wrapped in HTML font
     * markup with a red color.
     */
    public static String emptyText() {
        String color = "#ff0000";
        return "<font color=\"" + color + "\" >" + "-" + "</font>";
    }
    /**
     * selectedDays is a mask built with dayOfMonthBit. Zero gives the empty marker, and all 31
     * bits give either the translated word for all or the literal 1-31; other masks are described
     * by their runs of consecutive days.
     */
    public static String dayOfMonthText(Context context, int selectedDays, boolean translateAll) {
        String result;
        if (selectedDays == 0) {
            result = emptyText();
        } else if (selectedDays == Integer.MAX_VALUE) {
            result = translateAll ? context.getString(R.string.title_all) : "1-31";
        } else {
            // Index 0 stays unused so each day is stored under its own number, 1 to 31.
            boolean[] selected = new boolean[31 + 1];
            // consecutive selected days are collapsed into ranges
            ArrayList<Pair<Integer,Integer>> ranges = new ArrayList<>();
            int selectedCount = 0;
            // Days are scanned in ascending order, so each set bit either extends the last range
            // when it directly follows it or opens a new one; days 3, 4, 5 and 9 give ranges 3-5
            // and 9-9.
            for (int i = 1; i <= 31; i++) {
                if ((dayOfMonthBit(i) & selectedDays) != 0) {
                    selectedCount++;
                    selected[i] = true;
                    if (ranges.size() > 0) {
                        Pair<Integer,Integer> lastRange = ranges.get(ranges.size() - 1);
                        if (lastRange.second == i - 1) {
                            lastRange.second = i;
                        } else {
                            ranges.add(new Pair<>(i, i));
                        }
                    } else {
                        ranges.add(new Pair<>(i, i));
                    }
                }
            }

            // A single run of at least two days, such as 5, 6, 7, prints as 5-7; a lone day falls
            // through to the list branch and prints as its number.
            if (ranges.size() == 1 && selectedCount >= 2) {
                Pair<Integer,Integer> range = ranges.get(ranges.size() - 1);
                result = StringFormat.format("%d-%d", range.first, range.second);
            } else if (ranges.size() == 2 && ranges.get(0).first == 0 && ranges.get(1).second == 11) {
                result = StringFormat.format("%d-%d", ranges.get(1).first, ranges.get(0).second);
            } else if (ranges.size() == 2 && Objects.equals(ranges.get(0).first, ranges.get(0).second) && selectedCount >= 3) {
                result = StringFormat.format("%d, %d-%d", ranges.get(0).first, ranges.get(1).first, ranges.get(1).second);
            } else if (ranges.size() == 2 && !Objects.equals(ranges.get(0).first, ranges.get(0).second) && !Objects.equals(ranges.get(1).first, ranges.get(1).second)) {
                result = StringFormat.format("%d-%d, %d-%d", ranges.get(0).first, ranges.get(0).second, ranges.get(1).first, ranges.get(1).second);
            } else {
                // Up to five days are listed one by one; six or more are shown as a count through
                // the text_d_days resource, so 1, 3, 5, 7, 9, 11 yields that text with 6.
                if (selectedCount <= 5) {
                    StringBuilder t = new StringBuilder();
                    for (int i = 1; i <= 31; i++) {
                        if (selected[i]) {
                            t.append(StringFormat.format("%d, ", i));
                        }
                    }
                    // Drops the comma and space left after the last day.
                    if (t.length() > 2) {
                        t.delete(t.length() - 2, t.length());
                    }
                    result = t.toString();
                } else {
                    result = StringFormat.format(context.getString(R.string.text_d_days), selectedCount);
                }
            }
        }
        return result;
    }

    /**
     * selectedMonths is a mask built with monthBit for months 0 to 11. Names are the short month
     * names from DateFormatSymbols for the default locale, indexed from 0 for January.
     */
    public static String monthText(Context context, int selectedMonths, boolean translateAll) {
        String result;
        if (selectedMonths == 0) {
            result = emptyText();
        } else if (selectedMonths == (1 << 12) - 1) {
            if (translateAll) {
                result = context.getString(R.string.title_all);
            } else {
                String[] monthNames = new DateFormatSymbols().getShortMonths();
                result = StringFormat.format("%s-%s", monthNames[0], monthNames[11]);
            }
        } else {
            boolean[] selected = new boolean[11 + 1];
            ArrayList<Pair<Integer,Integer>> ranges = new ArrayList<>();
            int selectedCount = 0;
            for (int i = 0; i <= 11; i++) {
                if ((monthBit(i) & selectedMonths) != 0) {
                    selectedCount++;
                    selected[i] = true;
                    if (ranges.size() > 0) {
                        Pair<Integer,Integer> lastRange = ranges.get(ranges.size() - 1);
                        if (lastRange.second == i - 1) {
                            lastRange.second = i;
                        } else {
                            ranges.add(new Pair<>(i, i));
                        }
                    } else {
                        ranges.add(new Pair<>(i, i));
                    }
                }
            }

            String[] monthNames = new DateFormatSymbols().getShortMonths();
            // A single run of two or more months, such as March to May, prints as the names of its
            // first and last month.
            if (ranges.size() == 1 && selectedCount >= 2) {
                Pair<Integer,Integer> range = ranges.get(ranges.size() - 1);
                result = StringFormat.format("%s-%s", monthNames[range.first], monthNames[range.second]);
            } else if (ranges.size() == 2 && ranges.get(0).first == 0 && ranges.get(1).second == 11) {
                result = StringFormat.format("%s-%s", monthNames[ranges.get(1).first], monthNames[ranges.get(0).second]);
            } else if (ranges.size() == 2 && Objects.equals(ranges.get(0).first, ranges.get(0).second) && selectedCount >= 3) {
                result = StringFormat.format("%s, %s-%s",
                        monthNames[ranges.get(0).first], monthNames[ranges.get(1).first], monthNames[ranges.get(1).second]);
            } else if (ranges.size() == 2 && Objects.equals(ranges.get(1).first, ranges.get(1).second) && selectedCount >= 3) {
                result = StringFormat.format("%s-%s, %s",
                        monthNames[ranges.get(0).first], monthNames[ranges.get(0).second], monthNames[ranges.get(1).first]);
            } else {
                // Other shapes list up to three month names and otherwise show a count through
                // text_d_months; Jan-Feb plus Apr-May matches no branch above and gives the count
                // 4.
                if (selectedCount <= 3) {
                    StringBuilder t = new StringBuilder();
                    for (int i = 0; i <= 11; i++) {
                        if (selected[i]) {
                            t.append(StringFormat.format("%s, ", monthNames[i]));
                        }
                    }
                    if (t.length() > 2) {
                        t.delete(t.length() - 2, t.length());
                    }
                    result = t.toString();
                } else {
                    result = StringFormat.format(context.getString(R.string.text_d_months), selectedCount);
                }
            }
        }
        return result;
    }

    /**
     * Takes Calendar.DAY_OF_WEEK values, 1 for Sunday to 7 for Saturday, so Sunday is bit 0 and a
     * full week is (1 << 7) - 1 = 127.
     */
    public static int weekdayBit(int weekday) {
        return 1 << (weekday - 1);
    }

    /**
     * Describes a weekday mask built with weekdayBit. firstDayOfWeek, a Calendar.DAY_OF_WEEK
     * value, only affects the text for a full week; partial selections are scanned from Sunday to
     * Saturday.
     */
    public static String weekdayText(Context context, int selectedDays, boolean translateAll, int firstDayOfWeek) {
        String result;
        if (selectedDays == 0) {
            result = emptyText();
        } else if (selectedDays == (1 << 7) - 1) {
            if (translateAll) {
                result = context.getString(R.string.title_all);
            } else {
                // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, leaving index 0 unused.
                // With firstDayOfWeek 2 the formulas give (2 - 1) % 7 + 1 = 2 and (2 + 5) % 7 + 1
                // = 1, so Monday and Sunday.
                String[] weekdayNames = new DateFormatSymbols().getShortWeekdays();
                // first and last day of the week, starting at firstDayOfWeek
                result = StringFormat.format("%s-%s",
                        weekdayNames[(firstDayOfWeek - 1) % 7 + 1],
                        weekdayNames[(firstDayOfWeek + 6 - 1) % 7 + 1]);
            }
        } else {
            // Sized 8 so weekdays are stored under their Calendar numbers 1 to 7.
            boolean[] selected = new boolean[7 + 1];
            ArrayList<Pair<Integer,Integer>> ranges = new ArrayList<>();
            int selectedCount = 0;
            for (int i = 1; i <= 7; i++) {
                if ((weekdayBit(i) & selectedDays) != 0) {
                    selectedCount++;
                    selected[i] = true;
                    if (ranges.size() > 0) {
                        Pair<Integer,Integer> lastRange = ranges.get(ranges.size() - 1);
                        if (lastRange.second == i - 1) {
                            lastRange.second = i;
                        } else {
                            ranges.add(new Pair<>(i, i));
                        }
                    } else {
                        ranges.add(new Pair<>(i, i));
                    }
                }
            }

            String[] dayOfWeekNames = new DateFormatSymbols().getShortWeekdays();
            if (ranges.size() == 1 && selectedCount >= 2) {
                Pair<Integer,Integer> range = ranges.get(ranges.size() - 1);
                result = StringFormat.format("%s-%s", dayOfWeekNames[range.first], dayOfWeekNames[range.second]);
            } else if (ranges.size() == 2 && ranges.get(0).first == 1 && ranges.get(1).second == 7) {
                result = StringFormat.format("%s-%s", dayOfWeekNames[ranges.get(1).first], dayOfWeekNames[ranges.get(0).second]);
            } else if (ranges.size() == 2 && Objects.equals(ranges.get(0).first, ranges.get(0).second) && selectedCount >= 3) {
                result = StringFormat.format("%s, %s-%s",
                        dayOfWeekNames[ranges.get(0).first], dayOfWeekNames[ranges.get(1).first], dayOfWeekNames[ranges.get(1).second]);
            } else if (ranges.size() == 2 && Objects.equals(ranges.get(1).first, ranges.get(1).second) && selectedCount >= 3) {
                result = StringFormat.format("%s-%s, %s",
                        dayOfWeekNames[ranges.get(0).first], dayOfWeekNames[ranges.get(0).second], dayOfWeekNames[ranges.get(1).first]);
            } else {
                // At most three days are listed by name; four or more in a shape not matched above
                // become a count through text_d_days, the resource dayOfMonthText also uses.
                if (selectedCount <= 3) {
                    StringBuilder t = new StringBuilder();
                    for (int i = 1; i <= 7; i++) {
                        if (selected[i]) {
                            t.append(StringFormat.format("%s, ", dayOfWeekNames[i]));
                        }
                    }
                    if (t.length() > 2) {
                        t.delete(t.length() - 2, t.length());
                    }
                    result = t.toString();
                } else {
                    result = StringFormat.format(context.getString(R.string.text_d_days), selectedCount);
                }
            }
        }
        return result;
    }

    /**
     * Tests date against the rule chosen by recurance; a value outside 0 to 6 gives false. c is
     * overwritten, so its time zone decides the calendar fields read, and on return it holds
     * whichever time was last set on it.
     */
    public static boolean matchesRule(int recurance, int recuranceDaysOfWeek, int recuranceDaysOfMonth, int recuranceMonths, int recuranceInterval, Date firstRepeatDate, Date date, Calendar c) {
        boolean result = false;
        switch (recurance) {
            // Rule 0 matches every date.
            case 0:
                result = true;
                break;
            // Rule 1 matches when the date's weekday bit is in recuranceDaysOfWeek.
            case 1:
                c.setTime(date);
                if ((weekdayBit(c.get(Calendar.DAY_OF_WEEK)) & recuranceDaysOfWeek) != 0) {
                    result = true;
                }
                break;
            // Rule 2 matches the selected days in any month.
            case 2:
                c.setTime(date);
                if ((dayOfMonthBit(c.get(Calendar.DAY_OF_MONTH)) & recuranceDaysOfMonth) != 0) {
                    result = true;
                }
                break;
            // Rule 3 needs both the day and the month selected, so day 31 with only February
            // selected never matches.
            case 3:
                c.setTime(date);
                if ((dayOfMonthBit(c.get(Calendar.DAY_OF_MONTH)) & recuranceDaysOfMonth) != 0 && (monthBit(c.get(Calendar.MONTH)) & recuranceMonths) != 0) {
                    result = true;
                }
                break;
            // Rule 4 repeats every recuranceInterval days counted from firstRepeatDate; an
            // interval of zero never matches.
            case 4:
                c.setTime(firstRepeatDate);
                // Moving to midnight makes the day count ignore the time of day stored in
                // firstRepeatDate.
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                c.set(Calendar.MILLISECOND, 0);
                Date startOfFirstRepeatDate = c.getTime();
                // days since midnight of the first repeat date, with a two-hour margin
                long s = date.getTime() - startOfFirstRepeatDate.getTime() + TimeUnit.HOURS.toMillis(2);
                // toDays truncates: with interval 3, a date at 23:00 on day 2 gives 2 days 23
                // hours plus 2 hours, which is day 3 and matches, while 21:00 on day 2 gives 2
                // days 23 hours, day 2, and does not.
                long day = TimeUnit.MILLISECONDS.toDays(s);
                if (recuranceInterval != 0 && day % recuranceInterval == 0) {
                    result = true;
                }
                break;
            // Rule 5 matches only the calendar day, month and year of firstRepeatDate, at any time
            // of that day.
            case 5:
                c.setTime(firstRepeatDate);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

                c.setTime(date);
                if (c.get(Calendar.DAY_OF_MONTH) == dayOfMonth && c.get(Calendar.MONTH) == month && c.get(Calendar.YEAR) == year) {
                    result = true;
                }
                break;
            // Rule 6 needs the weekday, day of month and month all selected; an empty mask in any
            // of the three makes it never match.
            case 6:
                c.setTime(date);
                int dayOfWeek = weekdayBit(c.get(Calendar.DAY_OF_WEEK));
                int dayOfMonth2 = dayOfMonthBit(c.get(Calendar.DAY_OF_MONTH));
                int month2 = monthBit(c.get(Calendar.MONTH));
                if ((dayOfWeek & recuranceDaysOfWeek) != 0 && (dayOfMonth2 & recuranceDaysOfMonth) != 0 && (month2 & recuranceMonths) != 0) {
                    result = true;
                }
                break;
        }
        return result;
    }
}
