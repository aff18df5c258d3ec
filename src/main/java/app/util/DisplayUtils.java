/*
 * Static display helpers for the organizer: they map numeric level, type, priority and action
 * codes to drawable and string resource ids, shorten text, format durations and numbers, convert
 * between fractions and millionths, pick step sizes, fade colors and snap hhmmss times to
 * five-minute marks. Only updateItemStatus touches stored data: it reads and writes the Database
 * obtained from Organizer and refreshes widgets afterwards. No mutable state is shared. fadeColor
 * repeats the single fade step of resolveColor, and every shorten method ends up in ellipsize with
 * its own width.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.log.ErrorLogger;

import app.data.model.AlarmItem;
import app.data.model.ItemState;
import app.data.model.ViewOptions;

import app.format.DateFormatter;

import app.settings.SettingsManager;

import app.store.Database;
import app.store.DatabaseException;

import app.util2.StringFormat;

import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static members; being abstract, it cannot be created with new.
 */
public abstract class DisplayUtils {

    // special color which is treated as transparent
    public static final int transparent = Color.argb(0, 255, 255, 255);

    // twelve hours in seconds
    static final int halfDaySeconds = (int) TimeUnit.HOURS.toSeconds(12);

    /**
     * Joins the formatter's date text and time text with one space. The boolean flags are passed
     * through unchanged, so their effect depends on DateFormatter.
     */
    public static String formatDateTime(DateFormatter formatter, Date date) {
        return StringFormat.format("%s %s", formatter.formatDate(date, true), formatter.formatTime(date, true, false));
    }

    /**
     * Returns true only when the change was stored. If alerts are off, the task is missing, the
     * task is already running or the billing check refuses, nothing is written and false is
     * returned. When stopped is false, the task is marked running and stored. When stopped is
     * true, the records from listAncestors(0L) decide the path: if there are any, the task and the
     * matching records go together to deleteAll; if there are none, an effort entry is added and
     * the result stays true.
     */
    public static boolean updateItemStatus(Context context, long itemID, boolean stopped) {
        boolean result = false;
        try {
            Context applicationContext = context.getApplicationContext();
            SettingsManager settings = Organizer.getSettings(applicationContext);
            // Every other step sits under this check, so with alerts off the method writes nothing
            // and returns false.
            if (settings.isAlertsOn()) {
                Database database = Organizer.getDatabase(applicationContext);
                ItemState itemView = database.getTask(itemID, false, false);
                // The task must exist and not already be running, and canCreate must approve these
                // fixed arguments, before anything is written.
                if (itemView != null && !itemView.isRunning()
                        && Organizer.getBillingManager(applicationContext).canCreate(0, 0, 0, 0, 1, 0, 0)) {
                    // From here the result is true unless a later branch replaces it. The
                    // effort-only branch never reassigns it.
                    result = true;
                    if (stopped) {
                        ArrayList<AlarmItem> records = database.listAncestors(0L);
                        if (records != null && records.size() > 0) {
                            // In this branch success depends only on deleteAll. If marking the
                            // task running leaves it unmodified, the records are not examined and
                            // false is returned.
                            result = false;
                            ArrayList<ItemState> datas = new ArrayList<ItemState>(5);
                            // The task goes first in the batch, and the records below are examined
                            // only when this change actually modifies it.
                            itemView.setRunning(true);
                            if (itemView.isModified()) {
                                datas.add(itemView);
                                // go through the list, invalid items are skipped
                                for (AlarmItem item : records) {
                                    // A record whose view is missing is skipped, like the first
                                    // call above.
                                    itemView = database.getTask(item.id, false, false);
                                    if (itemView == null) {
                                        continue;
                                    }
                                    // A record with a star order is always marked not running. A
                                    // record without one is handled only when it has a parent,
                                    // depending on that parent's options.
                                    if (itemView.getStarOrder() != null) {
                                        itemView.setRunning(false);
                                        if (itemView.isModified()) {
                                            datas.add(itemView);
                                        }
                                    } else if (itemView.getParentId() != 0) {
                                        // The parent's options are loaded with FLAG_TWO, and the
                                        // record is marked not running only when they exist and
                                        // carry a limit. Records whose state does not change are
                                        // left out of the batch.
                                        ViewOptions options = itemView.getParentId() != 0
                                                ? database.loadParentColorInfo(itemView.getParentId(), itemView.getSectionId(), ViewOptions.FLAG_TWO)
                                                : null;
                                        if (options != null && options.limit != null) {
                                            itemView.setRunning(false);
                                            if (itemView.isModified()) {
                                                datas.add(itemView);
                                            }
                                        }
                                    }
                                }
                                // The whole batch, with the task itself first, goes in one
                                // deleteAll call, and that call's return value becomes the result.
                                result = database.deleteAll(datas);
                            }
                        } else {
                            Date value = new Date();
                            // reuse the stored time when it is at most twelve hours old
                            Date session = database.getMaxFinishTime();
                            // Worked example: a latest finish time 10 hours ago gives 36000 s,
                            // which is not above 43200, so it is reused; one 13 hours ago gives
                            // 46800 s, and the current time is used instead. A finish time in the
                            // future gives a negative difference and is also reused.
                            if (session == null || TimeUnit.MILLISECONDS.toSeconds(value.getTime() - session.getTime()) > halfDaySeconds) {
                                session = value;
                            }
                            // The result remains true from earlier, so widgets are refreshed
                            // afterwards unless the settings are locked.
                            database.addEffort(itemID, session, null, null);
                        }
                    } else {
                        // The store result decides both the return value and whether the widgets
                        // are refreshed.
                        itemView.setRunning(true);
                        result = database.storeRecord(itemView);
                    }
                    // refresh the widgets
                    if (result && !settings.isLocked()) {
                        Organizer.refreshWidgets(context);
                    }

                }
            }
        } catch (DatabaseException e) {
            // A DatabaseException from any step is logged and not rethrown. The method then
            // returns whatever result held when it was thrown.
            ErrorLogger.logError(e, 548);
        }
        return result;
    }

    /**
     * Keeps an hhmmss-encoded time inside the bounds. A value below the start gives the smaller of
     * start and end, a value above the end gives the end, and a value equal to either bound comes
     * back unchanged. A value strictly inside is rounded up to the next five-minute mark with the
     * seconds dropped. Values from 235500 upward skip rounding, because rounding 23:55:01 up would
     * produce hour 24.
     */
    public static int clampTimeOfDay(int seconds, int startSeconds, int endSeconds) {
        if (seconds < startSeconds) {
            seconds = Math.min(startSeconds, endSeconds);
        } else if (seconds > endSeconds) {
            seconds = endSeconds;
        } else if (seconds > startSeconds && seconds < endSeconds && seconds < 235500) {
            // values are encoded as hhmmss; round up to next steps of 5 minutes
            seconds = (int) (TimeUnit.HOURS.toSeconds(DateUtils.getHour(seconds))
                    + TimeUnit.MINUTES.toSeconds(DateUtils.getMinute(seconds))
                    + TimeUnit.SECONDS.toSeconds(DateUtils.getSecond(seconds))
                    + TimeUnit.MINUTES.toSeconds(4)
                    + TimeUnit.SECONDS.toSeconds(59));
            // determine step
            int step = 5 * 60;
            // Adding 4:59 before truncating to a multiple of 300 s rounds up. For example,
            // 10:12:01 is 36721 s, plus 299 is 37020, truncated to 36900, which is 10:15. A time
            // already on a mark, such as 10:15:00, stays where it is.
            seconds = seconds / step * step;
            // split into hours and minutes
            int hours = seconds / 3600;
            int minutes = (seconds % 3600) / 60;

            // The rounded time is packed back from hours and minutes with zero seconds, so it can
            // be compared with the hhmmss bounds again.
            int value = DateUtils.toTime(hours, minutes, 0);
            // Rounding up can pass the end bound, for example 10:12 against an end of 10:13, so
            // the end caps the result.
            if (value >= startSeconds) {
                // use it when in range
                seconds = value <= endSeconds ? value : endSeconds;
            } else {
                seconds = Math.min(startSeconds, endSeconds);
            }
        }
        return seconds;
    }

    /**
     * Applies the fade step of resolveColor factor times to the given color. A null color gives
     * transparent, and a factor of zero or less returns the color untouched. Each step keeps 7/8
     * of the alpha, so an opaque alpha of 255 becomes 223 after one step and 195 after two. Once a
     * step produces transparent, later steps keep it transparent.
     */
    public static int fadeColor(Integer color, int factor) {
        int result = transparent;
        if (color != null) {
            result = color;
            for (int i = 1; i <= factor; i++) {
                result = resolveColor(null, result);
            }
        }
        return result;
    }

    /**
     * Picks a step of 1, 2 or 5 times a power of ten for the size of value. It scales value into
     * 1..10 while tracking the power of ten in factor, then takes a tenth, a fifth or a half of
     * that power, or the power itself when the scaled value is 5 or more. For example, 37 becomes
     * 3.7 with factor 10 and yields 5; 0.18 becomes 1.8 with factor 0.1 and yields 0.01; 7 yields
     * 1.
     */
    public static float roundToNiceStep(float value) {
        final int count = 20;
        double x = value;
        double factor = 1;
        // normalize value to range 1...10
        for (int i = 0; i < count; i++) {
            if (x < 1) {
                x = x * 10;
                factor = factor / 10;
            } else if (x > 10) {
                x = x / 10;
                factor = factor * 10;
            } else {
                break;
            }
        }
        // Zero and negative values never reach 1 by multiplying, and values more than twenty
        // powers of ten away from 1 run out of loop passes, so all of these land here.
        if (x < 1 || x > 10) {
            // not normalized, use a tenth of the value
            factor = value / 10;
        } else if (x < 2) {
            factor = factor * 0.1;
        } else if (x < 2.5) {
            factor = factor * 0.2;
        } else if (x < 5) {
            factor = factor * 0.5;
        }
        return (float) factor;
    }

    /**
     * Converts a 0..1 fraction to millionths, rounding to the nearest value and clamping into
     * 0..1000000. For example, 0.25 gives 250000, -0.1 gives 0 and 1.5 gives 1000000.
     */
    public static int fractionToMicros(float fraction) {
        int micros = Math.round(fraction * 1000000);
        if (micros < 0) {
            micros = 0;
        } else if (micros > 1000000) {
            micros = 1000000;
        }
        return micros;
    }

    /**
     * Reverse of fractionToMicros for a nullable value: null or a non-positive value gives 0, and
     * 1000000 or more gives 1, so 250000 gives 0.25.
     */
    public static float boxedMicrosToFraction(Integer boxedMicros) {
        float result = 0;
        if (boxedMicros != null && boxedMicros > 0) {
            result = boxedMicros >= 1000000 ? 1 : boxedMicros / 1000000f;
        }
        return result;
    }

    /**
     * Uses the same clamping as microsToFraction but scales to 0..100, so 250000 gives 25 and
     * 1000000 gives 100.
     */
    public static float microsToPercent(int micros) {
        return micros <= 0 ? 0 : micros >= 1000000 ? 100 : micros / 10000f;
    }

    /**
     * Unboxed counterpart of boxedMicrosToFraction with the same clamping.
     */
    public static float microsToFraction(int micros) {
        return micros <= 0 ? 0 : micros >= 1000000 ? 1 : micros / 1000000f;
    }

    /**
     * Loads the step bitmap chosen by level, expansion and the low bit of alignment, then tints it
     * with the priority color. Levels other than 1 to 3 use the level 0 images; an even alignment
     * picks the left variant and an odd one the right. Returns null when the resource cannot be
     * decoded into a bitmap.
     */
    public static BitmapDrawable getStepIcon(Context context, int level, int priority, boolean expanded, int alignment) {
        BitmapDrawable icon = null;
        int id;
        switch (level) {
            case 1:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_1_l : R.drawable.ic_step_1_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_1_r : R.drawable.ic_step_1_r_exp;
                break;
            case 2:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_2_l : R.drawable.ic_step_2_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_2_r : R.drawable.ic_step_2_r_exp;
                break;
            case 3:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_3_l : R.drawable.ic_step_3_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_3_r : R.drawable.ic_step_3_r_exp;
                break;
            default:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_0_l : R.drawable.ic_step_0_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_0_r : R.drawable.ic_step_0_r_exp;
                break;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        if (bitmap != null) {
            icon = new BitmapDrawable(context.getResources(), bitmap);
            int colorId;
            switch (priority) {
                case 1:
                    colorId = R.color.priority_1;
                    break;
                case 2:
                    colorId = R.color.priority_2;
                    break;
                case 3:
                    colorId = R.color.priority_3;
                    break;
                case 4:
                    colorId = R.color.priority_4;
                    break;
                case 5:
                    colorId = R.color.priority_5;
                    break;
                default:
                    colorId = R.color.priority_0;
                    break;
            }
            // SRC_IN keeps the bitmap's alpha and replaces its color, so the shape stays and only
            // the tint changes. Priorities outside 1 to 5 use priority_0.
            icon.setColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN);
        }
        return icon;
    }

    /**
     * Resource-id counterpart of getStepIcon that uses the _0 image set. It has the same level
     * fallback and alignment bit, but does no decoding or tinting.
     */
    public static int getStepIconId(int level, boolean expanded, int alignment) {
        int id;
        switch (level) {
            case 1:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_1_0_l : R.drawable.ic_step_1_0_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_1_0_r : R.drawable.ic_step_1_0_r_exp;
                break;
            case 2:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_2_0_l : R.drawable.ic_step_2_0_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_2_0_r : R.drawable.ic_step_2_0_r_exp;
                break;
            case 3:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_3_0_l : R.drawable.ic_step_3_0_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_3_0_r : R.drawable.ic_step_3_0_r_exp;
                break;
            default:
                if ((alignment & 1) == 0)
                    id = !expanded ? R.drawable.ic_step_0_0_l : R.drawable.ic_step_0_0_l_exp;
                else
                    id = !expanded ? R.drawable.ic_step_0_0_r : R.drawable.ic_step_0_0_r_exp;
                break;
        }
        return id;
    }


    /**
     * Looks up the container image for level 0 to 3 and type 0 to 5; for example, level 2, type 4,
     * expanded gives ic_container_2_4_expanded. Any level or type outside those ranges returns 0,
     * which is not a valid resource id.
     */
    public static int getContainerIcon(int level, int type, boolean expanded) {
        int res = 0;
        switch (level) {
            case 0:
                if (!expanded) {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_0_0;
                            break;
                        case 1:
                            res = R.drawable.ic_container_0_1;
                            break;
                        case 2:
                            res = R.drawable.ic_container_0_2;
                            break;
                        case 3:
                            res = R.drawable.ic_container_0_3;
                            break;
                        case 4:
                            res = R.drawable.ic_container_0_4;
                            break;
                        case 5:
                            res = R.drawable.ic_container_0_5;
                            break;
                    }
                } else {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_0_0_expanded;
                            break;
                        case 1:
                            res = R.drawable.ic_container_0_1_expanded;
                            break;
                        case 2:
                            res = R.drawable.ic_container_0_2_expanded;
                            break;
                        case 3:
                            res = R.drawable.ic_container_0_3_expanded;
                            break;
                        case 4:
                            res = R.drawable.ic_container_0_4_expanded;
                            break;
                        case 5:
                            res = R.drawable.ic_container_0_5_expanded;
                            break;
                    }
                }
                break;
            case 1:
                if (!expanded) {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_1_0;
                            break;
                        case 1:
                            res = R.drawable.ic_container_1_1;
                            break;
                        case 2:
                            res = R.drawable.ic_container_1_2;
                            break;
                        case 3:
                            res = R.drawable.ic_container_1_3;
                            break;
                        case 4:
                            res = R.drawable.ic_container_1_4;
                            break;
                        case 5:
                            res = R.drawable.ic_container_1_5;
                            break;
                    }
                } else {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_1_0_expanded;
                            break;
                        case 1:
                            res = R.drawable.ic_container_1_1_expanded;
                            break;
                        case 2:
                            res = R.drawable.ic_container_1_2_expanded;
                            break;
                        case 3:
                            res = R.drawable.ic_container_1_3_expanded;
                            break;
                        case 4:
                            res = R.drawable.ic_container_1_4_expanded;
                            break;
                        case 5:
                            res = R.drawable.ic_container_1_5_expanded;
                            break;
                    }
                }
                break;
            case 2:
                if (!expanded) {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_2_0;
                            break;
                        case 1:
                            res = R.drawable.ic_container_2_1;
                            break;
                        case 2:
                            res = R.drawable.ic_container_2_2;
                            break;
                        case 3:
                            res = R.drawable.ic_container_2_3;
                            break;
                        case 4:
                            res = R.drawable.ic_container_2_4;
                            break;
                        case 5:
                            res = R.drawable.ic_container_2_5;
                            break;
                    }
                } else {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_2_0_expanded;
                            break;
                        case 1:
                            res = R.drawable.ic_container_2_1_expanded;
                            break;
                        case 2:
                            res = R.drawable.ic_container_2_2_expanded;
                            break;
                        case 3:
                            res = R.drawable.ic_container_2_3_expanded;
                            break;
                        case 4:
                            res = R.drawable.ic_container_2_4_expanded;
                            break;
                        case 5:
                            res = R.drawable.ic_container_2_5_expanded;
                            break;
                    }
                }
                break;
            case 3:
                if (!expanded) {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_3_0;
                            break;
                        case 1:
                            res = R.drawable.ic_container_3_1;
                            break;
                        case 2:
                            res = R.drawable.ic_container_3_2;
                            break;
                        case 3:
                            res = R.drawable.ic_container_3_3;
                            break;
                        case 4:
                            res = R.drawable.ic_container_3_4;
                            break;
                        case 5:
                            res = R.drawable.ic_container_3_5;
                            break;
                    }
                } else {
                    switch (type) {
                        case 0:
                            res = R.drawable.ic_container_3_0_expanded;
                            break;
                        case 1:
                            res = R.drawable.ic_container_3_1_expanded;
                            break;
                        case 2:
                            res = R.drawable.ic_container_3_2_expanded;
                            break;
                        case 3:
                            res = R.drawable.ic_container_3_3_expanded;
                            break;
                        case 4:
                            res = R.drawable.ic_container_3_4_expanded;
                            break;
                        case 5:
                            res = R.drawable.ic_container_3_5_expanded;
                            break;
                    }
                }
                break;
        }
        return res;
    }

    /**
     * Fits value into a width of characters. A string of that length or longer keeps its first
     * characters-1 characters plus an ellipsis, so it ends up exactly characters long before any
     * asterisk; a string exactly characters long is cut too. With 11, Shopping list becomes
     * Shopping l…. When flagged is true, an asterisk is appended in every case, and null becomes *
     * instead of an empty string. characters must be at least 1, or substring throws for any
     * non-null value.
     */
    public static String ellipsize(String value, boolean flagged, int characters) {
        if (value != null) {
            if (value.length() >= characters) {
                value = flagged ? StringFormat.format("%s\u2026*", value.substring(0, characters - 1)) : StringFormat.format("%s\u2026", value.substring(0, characters - 1));
            } else if (flagged) {
                value = StringFormat.format("%s*", value);
            }
        } else if (flagged) {
            value = "*";
        } else {
            value = "";
        }
        return value;
    }

    /**
     * Labels get a width of 22.
     */
    public static String shortenLabel(String value) {
        return ellipsize(value, false, 22);
    }

    /**
     * Splits a minute count into days, hours and minutes. It shows h:mm when the total is under a
     * day, otherwise the day count and the short day word before it. For example, 95 gives 1:35,
     * and 1505 gives 1, the day word, then 1:25.
     */
    public static String formatDuration(int minutes, Context context) {
        int h = minutes / 60;
        int days = h / 24;
        h = h % 24;
        int m = minutes % 60;
        return days == 0 ? StringFormat.format("%d:%02d", h, m) : StringFormat.format("%d %s %d:%02d", days, context.getString(R.string.text_day_short), h, m);
    }

    /**
     * Codes get a width of 9 and never carry the flag.
     */
    public static String shortenCode(String value) {
        return ellipsize(value, false, 9);
    }

    /**
     * Builds a printf-style pattern in which the doubled percent sign becomes a single one, so 2
     * yields %.2f; any negative count yields plain %f.
     */
    public static String decimalPattern(int decimals) {
        return decimals >= 0 ? StringFormat.format("%%.%df", decimals) : "%f";
    }

    /**
     * Chooses decimal places from the magnitude alone, ignoring the sign: 0.005 gives 6, 0.05
     * gives 5, 3.2 gives 3, 250 gives 1 and 1500 gives 0. NaN fails every comparison and gives 0.
     */
    public static int precisionForMagnitude(double value) {
        value = Math.abs(value);
        // Magnitudes below one millionth, including zero, return -1 rather than a number of
        // places. Given to decimalPattern, -1 falls into its plain %f case.
        if (value < 0.000001f) {
            return -1;
        } else if (value < 1000) {
            if (value < 0.01) {
                return 6;
            } else if (value < 0.1) {
                return 5;
            } else if (value < 1) {
                return 4;
            } else if (value < 10) {
                return 3;
            } else if (value < 100) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Counts the characters after the later of the last dot and the last comma: 1,234.5 gives 1,
     * 12.50 gives 2, 3. gives 0 and 1200 gives 0. value must not be null.
     */
    public static int countDecimals(String value) {
        // find last decimal separator
        int n = Math.max(value.lastIndexOf("."), value.lastIndexOf(","));
        return n != -1 ? value.length() - n - 1 : 0;
    }

    /**
     * Priorities 0 to 5 map to background drawables; any other value returns 0.
     */
    public static int getPriorityBackground(int priority) {
        int id = 0;
        switch (priority) {
            case 0:
                id = R.drawable.background_priority_0;
                break;
            case 1:
                id = R.drawable.background_priority_1;
                break;
            case 2:
                id = R.drawable.background_priority_2;
                break;
            case 3:
                id = R.drawable.background_priority_3;
                break;
            case 4:
                id = R.drawable.background_priority_4;
                break;
            case 5:
                id = R.drawable.background_priority_5;
                break;
        }
        return id;
    }

    /**
     * Two-level lookup: priority 0 to 3 picks the row and dashed 0 to 5 picks the column, so
     * priority 2 with dashed 4 gives pri_2_4. Any other priority, including 4 and 5, or any other
     * dashed value returns 0.
     */
    public static int getPriorityIcon(int priority, int dashed) {
        int id = 0;
        switch (priority) {
            case 0:
                if (dashed == 0) {
                    id = R.drawable.pri_0_0;
                } else if (dashed == 1) {
                    id = R.drawable.pri_0_1;
                } else if (dashed == 2) {
                    id = R.drawable.pri_0_2;
                } else if (dashed == 3) {
                    id = R.drawable.pri_0_3;
                } else if (dashed == 4) {
                    id = R.drawable.pri_0_4;
                } else if (dashed == 5) {
                    id = R.drawable.pri_0_5;
                }
                break;
            case 1:
                if (dashed == 0) {
                    id = R.drawable.pri_1_0;
                } else if (dashed == 1) {
                    id = R.drawable.pri_1_1;
                } else if (dashed == 2) {
                    id = R.drawable.pri_1_2;
                } else if (dashed == 3) {
                    id = R.drawable.pri_1_3;
                } else if (dashed == 4) {
                    id = R.drawable.pri_1_4;
                } else if (dashed == 5) {
                    id = R.drawable.pri_1_5;
                }
                break;
            case 2:
                if (dashed == 0) {
                    id = R.drawable.pri_2_0;
                } else if (dashed == 1) {
                    id = R.drawable.pri_2_1;
                } else if (dashed == 2) {
                    id = R.drawable.pri_2_2;
                } else if (dashed == 3) {
                    id = R.drawable.pri_2_3;
                } else if (dashed == 4) {
                    id = R.drawable.pri_2_4;
                } else if (dashed == 5) {
                    id = R.drawable.pri_2_5;
                }
                break;
            case 3:
                if (dashed == 0) {
                    id = R.drawable.pri_3_0;
                } else if (dashed == 1) {
                    id = R.drawable.pri_3_1;
                } else if (dashed == 2) {
                    id = R.drawable.pri_3_2;
                } else if (dashed == 3) {
                    id = R.drawable.pri_3_3;
                } else if (dashed == 4) {
                    id = R.drawable.pri_3_4;
                } else if (dashed == 5) {
                    id = R.drawable.pri_3_5;
                }
                break;
        }
        return id;
    }

    /**
     * Names get a width of 18 with no flag; shortenNameWithFlag uses the same width and may append
     * the asterisk.
     */
    public static String shortenName(String value) {
        return ellipsize(value, false, 18);
    }


    public static String shortenNameWithFlag(String value, boolean flagged) {
        return ellipsize(value, flagged, 18);
    }

    /**
     * Captions get a width of 11 through shortenCaptionWithFlag, with the flag off.
     */
    public static String shortenCaption(String value) {
        return shortenCaptionWithFlag(value, false);
    }

    public static String shortenCaptionWithFlag(String value, boolean flagged) {
        return ellipsize(value, flagged, 11);
    }

    /**
     * Action codes 0 to 6 map to icons here and to labels in getActionLabel under the same
     * numbering, so the two switches must stay in step. Other codes give 0.
     */
    public static int getActionIcon(int action) {
        int id = 0;
        switch (action) {
            case 0:
                id = R.drawable.ic_action_none;
                break;
            case 1:
                id = R.drawable.ic_action_call;
                break;
            case 2:
                id = R.drawable.ic_action_phone;
                break;
            case 3:
                id = R.drawable.ic_action_sms;
                break;
            case 4:
                id = R.drawable.ic_action_web;
                break;
            case 5:
                id = R.drawable.ic_action_email;
                break;
            case 6:
                id = R.drawable.ic_action_quantity;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    /**
     * Code 6 uses the quantity title string rather than a text_action entry.
     */
    public static int getActionLabel(int action) {
        int id = 0;
        switch (action) {
            case 0:
                id = R.string.text_action_none;
                break;
            case 1:
                id = R.string.text_action_call;
                break;
            case 2:
                id = R.string.text_action_phone;
                break;
            case 3:
                id = R.string.text_action_sms;
                break;
            case 4:
                id = R.string.text_action_www;
                break;
            case 5:
                id = R.string.text_action_email;
                break;
            case 6:
                id = R.string.title_quantity;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    /**
     * An explicit color always wins. Otherwise the background is faded by one step, and a null or
     * exactly transparent background gives transparent. A color with alpha 0 but channels other
     * than white is not equal to transparent and is still blended.
     */
    public static int resolveColor(Integer color, Integer backgroundColor) {
        if (color != null) {
            return color;
        }
        if (backgroundColor == null || backgroundColor == transparent) {
            return transparent;
        }
        // blend the color by one eighth towards white and reduce its alpha by one eighth
        final int stain = 28;
        // Each channel is computed with a shift by 5, which divides by 32. Red, green and blue
        // become 7/8 of the channel plus 1/8 of 255, and alpha becomes 7/8 of itself. Opaque
        // argb(255, 200, 0, 0) becomes argb(223, 206, 31, 31), while white channels stay at 255.
        int alpha = stain * Color.alpha(backgroundColor) >> 5;
        int red = (stain * Color.red(backgroundColor) + 255 * 4) >> 5;
        int green = (stain * Color.green(backgroundColor) + 255 * 4) >> 5;
        int blue = (stain * Color.blue(backgroundColor) + 255 * 4) >> 5;
        return Color.argb(alpha, red, green, blue);
    }

}
