/*
 * Mutable view settings: optional count and limit, a date, a level and three flag constants.
 */
package app.data.model;

import java.util.Date;

public class ViewOptions {
    public static int FLAG_ONE = 1;
    public static int FLAG_TWO = 2;
    public static int FLAG_FOUR = 4;
    public Integer count;
    public Integer limit;
    public Date date;
    public int level;
}
