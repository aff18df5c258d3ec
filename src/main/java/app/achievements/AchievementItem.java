/*
 * Wraps one Achievement as a list row, and passes the view type 2 to ListItem for the adapter to
 * switch on.
 */
package app.achievements;

import app.data.model.Achievement;
import app.tasks.ListItem;

/**
 * A row of the achievements list that shows one achievement (view type 2).
 */
public class AchievementItem extends ListItem {
    public final Achievement achievement;

    public AchievementItem(Achievement achievement) {
        super(2);
        this.achievement = achievement;
    }
}
