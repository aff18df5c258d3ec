/*
 * Builds the WHERE clause, bind values and ORDER BY of one task list and passes them to
 * OrganizerService.queryAlarms. listView first picks a condition by mode. It then narrows that
 * condition to a section and applies the hide flags and sort keys that filterFlags reads for the
 * shown section or category. t.e ends every order. The values list must grow in the same order as
 * the ? marks it fills.
 */
package app.store2;

import app.data.model.AlarmItem;

import java.util.ArrayList;

/**
 * The task lists of the main screen, read as AlarmItems: a section's top-level tasks or a
 * task's subtasks, and the views of the tasks drawer (priorities, a calendar day or the dated
 * tasks, bookmarks, active, nonstop, completed, a category) and the search. Section 0 means every
 * section.
 */
public final class TaskLists {

    TaskLists() {
    }

    /**
     * The tasks of the drawer's views 1 to 6 (priorities, calendar, bookmarks, active, nonstop,
     * completed) by mode, completed ones included where the view may show them; the efforts list
     * of a view filters by them too.
     */
    public static final String[] VIEW_CONDITIONS = { null, "t.r>0", "t.v IS NOT NULL", "t.k=0 AND t.b IS NOT NULL",
            "t.k=0 AND t.a!=0", "t.k=0 AND t.o IS NOT NULL", "t.k!=0" };

    /**
     * Only direct children, the tasks whose t.p is parentId; no order is given here.
     */
    public static ArrayList<AlarmItem> listSubtasks(OrganizerService service, long parentId) throws StorageException {
        return service.queryAlarms("t.p=?", OrganizerService.args(parentId));
    }

    public static ArrayList<AlarmItem> listView(OrganizerService service, long sectionId, int mode, Integer day,
            long categoryId, String search) throws StorageException {
        // Bind values go in the order their ? marks appear in the final clause: the mode's own
        // values first, then the section id.
        final ArrayList<String> values = new ArrayList<>();
        // The main screen's show-completed choices of the priorities and the calendar views.
        final app.settings.SettingsManager settings = soltalio.organizer.application.Organizer.getSettings(service.context);
        final String where;
        switch (mode) {
            case 1:
                where = (settings.isPriorityCompletedShown() ? "" : "t.k=0 AND ") + VIEW_CONDITIONS[1];
                break;
            case 2:
                // Without a day, the view lists every dated task.
                if (day != null) {
                    // The tasks due on the day and those with a rule falling on it (its occurrence
                    // done counts as completed).
                    final ArrayList<Long> rules = service.listTasksWithRuleOn(day, settings.isCalendarCompletedShown());
                    where = (settings.isCalendarCompletedShown() ? "" : "t.k=0 AND ") + "(" + VIEW_CONDITIONS[2] + " AND t.v>=? AND t.v<?"
                            + (rules.isEmpty() ? "" : " OR t.i IN (" + android.text.TextUtils.join(",", java.util.Collections.nCopies(rules.size(), "?")) + ")") + ")";
                    // The day is the half-open range from its start to the next day's start, both
                    // formatted with the service's date format. Calendar.add handles month and
                    // year ends, so 31 January gives 1 February. The rule ids come after the two
                    // dates because their IN marks follow t.v's. The whole condition is in
                    // parentheses so the OR stays inside it when a section test is appended with
                    // AND.
                    values.add(service.getDateFormat().format(OrganizerService.dayStart(day)));
                    final java.util.Calendar next = java.util.Calendar.getInstance();
                    next.setTime(OrganizerService.dayStart(day));
                    next.add(java.util.Calendar.DAY_OF_MONTH, 1);
                    values.add(service.getDateFormat().format(next.getTime()));
                    for (long id : rules) values.add(String.valueOf(id));
                } else {
                    where = (settings.isCalendarCompletedShown() ? "" : "t.k=0 AND ") + VIEW_CONDITIONS[2];
                }
                break;
            case 3:
            case 4:
            case 5: // nonstop: the open tasks with a star order, listed in that order
            // These views ignore the show-completed settings, since their conditions already fix
            // t.k.
            case 6:
                where = VIEW_CONDITIONS[mode];
                break;
            case 7:
                where = "EXISTS (SELECT 1 FROM ct WHERE ct.t=t.i AND ct.c=?)";
                values.add(String.valueOf(categoryId));
                break;
            case 10: {
                where = "(t.n LIKE ? ESCAPE '\\' OR t.d LIKE ? ESCAPE '\\')";
                // The backslash is escaped first, so the backslashes added before % and _ are not
                // doubled: "50%_x" becomes "%50\%\_x%". A null search gives "%%", which matches
                // any task whose name or description is not null.
                final String pattern = "%" + (search != null ? search : "").replace("\\", "\\\\")
                        .replace("%", "\\%").replace("_", "\\_") + "%";
                values.add(pattern);
                values.add(pattern);
                break;
            }
            default:
                where = "t.p IS NULL";
                break;
        }
        String clause = where;
        if (sectionId != 0) {
            clause += " AND t.j=?";
            values.add(String.valueOf(sectionId));
        }
        // Only mode 0 with one section reads that section's options, and only mode 7 reads the
        // category's; the other views neither hide nor sort by flags.
        final int filter = mode == 0 && sectionId != 0 ? filterFlags(service, "s", sectionId)
                : mode == 7 ? filterFlags(service, "c", categoryId) : 0;
        if ((filter & 32) != 0) clause += " AND t.r>0";
        if ((filter & 64) != 0) clause += " AND t.k=0";
        if ((filter & 128) != 0) clause += " AND t.v IS NULL";
        // Every part ends in ", " so t.e can close the list and break ties. Filter 1|8 in mode 5
        // gives "t.o, t.r DESC, t.n COLLATE NOCASE, t.e".
        String order = mode == 5 ? "t.o, " : "";
        if ((filter & 1) != 0) order += "t.r DESC, ";
        if ((filter & 2) != 0) order += "t.im DESC, ";
        if ((filter & 4) != 0) order += "t.k, ";
        if ((filter & 8) != 0) order += "t.n COLLATE NOCASE, ";
        if ((filter & 16) != 0) order += "t.n COLLATE NOCASE DESC, ";
        // A rule's row stands for the calendar's chosen day, today in the other views.
        return service.queryAlarms(clause, values.toArray(new String[0]), order + "t.e", mode == 2 ? day : null);
    }

    /**
     * The sort and hide options (column f: 1 priority, 2 importance, 4 completion, 8 A-Z, 16 Z-A
     * first, then 32 hide non-priority, 64 hide completed, 128 hide dated) of the section or
     * category whose list is shown, as far as their features are on: filter and sort, priorities
     * and importance.
     */
    static int filterFlags(OrganizerService service, String table, long id) throws StorageException {
        // With feature 3 off, no option applies. With feature 0 off, the priority and importance
        // sorts and the hide-non-priority filter are cleared; with feature 1 off, only the
        // importance sort is.
        if (!service.isFeatureOn(3)) return 0;
        // A missing row gives 0, which means no options.
        int flags = TaskDatabase.queryIntOrDefault(service.getDatabase(), table, "f", "i=?", OrganizerService.args(id), 0);
        if (!service.isFeatureOn(0)) flags &= ~(1 | 2 | 32);
        if (!service.isFeatureOn(1)) flags &= ~2;
        return flags;
    }
}
