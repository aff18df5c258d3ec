/*
 * An immutable result row of a repeating task. The constructor keeps both ids, so a row can be
 * deleted by resultId and its task opened by id. offset is null when the iteration has no time.
 */
package app.data.model;

import java.util.Date;

/**
 * One result of a repeating task on one day (table r): when it was marked, the day code it was
 * planned for, the planned time of its iteration in minutes (null when the iteration has none),
 * its status (0 done, 1 rescheduled, 2 cancelled), the entered duration or value, and a note.
 * id is its task's (MainActivity opens the task's results with it), resultId the row's own.
 */
public class Iteration {
    public final long resultId;
    public final long id;
    public final long iterationId;
    public final Date date;
    public final int dateCode;
    public final Integer offset;
    public final int status;
    public final String duration;
    public final String note;

    public Iteration(long id, long taskId, long iterationId, Date date, int dateCode, Integer offset, int status,
                     String duration, String note) {
        // The first constructor argument is the row's own id and becomes resultId, while taskId
        // becomes id. Callers that swap them open the wrong task or delete the wrong row.
        this.resultId = id;
        this.id = taskId;
        this.iterationId = iterationId;
        this.date = date;
        this.dateCode = dateCode;
        this.offset = offset;
        this.status = status;
        this.duration = duration;
        this.note = note;
    }
}
