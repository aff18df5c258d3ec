/*
 * Builds a timeline task row from an AlarmItem. A root item takes a day level and depth 0, while a
 * child takes its parent's depth plus one and inherits its anchorTime. getColor resolves the color
 * lazily from the alarm's rating and a level taken from up the parent chain.
 */
package app.timeline.model;

import app.data.model.AlarmItem;
import app.util.DisplayUtils;
import app.util2.DateUtils;

import java.util.Date;

public class TaskItem extends TreeNode {
    public final long id;
    public final AlarmItem alarm;
    public final TaskItem parent;
    final Integer ownLevel;
    public final boolean notify;
    /**
     * Overdue: the deadline's day lies before today, as the drawer's overdue count reads it.
     */
    public final boolean flagged;
    public int position;
    public boolean selected;
    public boolean expanded;
    public final long anchorTime;
    /**
     * Set on the first getColor call and never cleared, so later changes in the parent chain do
     * not reach an item that has already been asked.
     */
    Integer cachedLevel;

    public TaskItem(AlarmItem alarm, int day) {
        super(TYPE_TASK, 0);
        this.id = alarm.id;
        this.alarm = alarm;
        this.parent = null;
        this.ownLevel = day;
        // && binds tighter than ||: notify is set when repeatE is not 2 and all three checks pass, or
        // when repeatE is 2 and the location is enabled.
        this.notify = (alarm.repeatE != 2) &&
                alarm.matchesFlag(16) && alarm.hasBegin() && alarm.matchesGroup(32) ||
                alarm.repeatE == 2 && alarm.location.enabled;
        this.anchorTime = alarm.id;
        this.flagged = isOverdue(alarm);
    }

    public TaskItem(AlarmItem alarm, TaskItem parent) {
        super(TYPE_TASK, parent.depth + 1);
        this.id = alarm.id;
        this.alarm = alarm;
        this.parent = parent;
        this.ownLevel = null;
        // Same notify rule as the root constructor.
        this.notify = (alarm.repeatE != 2) &&
                alarm.matchesFlag(16) && alarm.hasBegin() && alarm.matchesGroup(32) ||
                alarm.repeatE == 2 && alarm.location.enabled;
        // Every descendant ends up with the root's anchorTime, which for the root is its own alarm
        // id.
        this.anchorTime = parent.anchorTime;
        this.flagged = isOverdue(alarm);
    }

    public int getColor() {
        if (cachedLevel == null) {
            Integer subtree = alarm.rating;
            Integer own = ownLevel;
            // Only a root carries ownLevel; a child asks its parent, which may in turn ask its own
            // parent, up to the root's day value.
            if (own == null && parent != null) {
                own = parent.getColor();
            }
            cachedLevel = DisplayUtils.resolveColor(subtree, own);
        }
        return cachedLevel;
    }

    static boolean isOverdue(AlarmItem alarm) {
        // A null deadline never counts as overdue; otherwise the deadline's date code must be
        // strictly lower than the current one.
        return alarm.deadline != null && DateUtils.toDateCode(alarm.deadline) < DateUtils.toDateCode(new Date());
    }

    public int getPosition() {
        return position;
    }
}
