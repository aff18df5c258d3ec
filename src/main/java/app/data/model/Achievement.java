/*
 * Holds a finished task or iteration exactly as it was recorded, so the achievements list can show
 * it unchanged even after the task is edited. getSplitValues turns the stored category text into
 * SplitValue objects. It parses splitText again on each call and keeps no cache.
 */
package app.data.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One achievement: a task or iteration (type 0 or 1) recorded as done, with the name,
 * description, priority level and color it had then, its section name and its categories.
 * splitText holds the categories one per line, each as "name;color" (see SplitValue).
 */
public class Achievement {
    public final long id;
    public final int type;
    public final String title;
    public final String description;
    public final int level;
    public final int requiredLevel;
    public final Integer color;
    public final Date date;
    public final Date time;
    public final String section;
    public final String splitText;
    public final int iteration;

    public Achievement(long id, int type, String title, String description, int level, int requiredLevel,
                       Integer color, Date date, Date time, String section, String splitText, int iteration) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.level = level;
        this.requiredLevel = requiredLevel;
        this.color = color;
        this.date = date;
        this.time = time;
        this.section = section;
        this.splitText = splitText;
        this.iteration = iteration;
    }

    /**
     * Parses splitText line by line; empty lines are skipped. Null when there is no text.
     */
    public ArrayList<SplitValue> getSplitValues() {
        // Null text gives null, but empty text gives an empty list, since "".split returns one
        // empty line, which the loop skips.
        if (splitText == null) {
            return null;
        }
        // "a;1\n\nb;2" gives two values. Trailing newlines give no entries, because split drops
        // trailing empty strings.
        String[] lines = splitText.split("\n");
        ArrayList<SplitValue> values = new ArrayList<SplitValue>(lines.length);
        for (String line : lines) {
            if (line.length() > 0) {
                values.add(new SplitValue(line));
            }
        }
        return values;
    }
}
