/*
 * Event of type 5 with a level, a limit, a tag and a mutable extra.
 */
package app.events;

public class LevelEvent extends Event {

    /**
     * Parameters map in order to level, limit, tag and extra; extra may be null.
     */
    public LevelEvent(int type, int navMode, String labels, Integer code) {
        super(5);

        this.tag = labels;
        this.level = type;
        this.limit = navMode;

        this.extra = code;
    }

    public final int level;
    public final int limit;
    public final String tag;

    public Integer extra;
}
