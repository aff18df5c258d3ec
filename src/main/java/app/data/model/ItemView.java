package app.data.model;

/**
 * One iteration of a task: type, start and finish day, time, lock, notification and its delays,
 * week days, month days, months and period.
 */
public interface ItemView extends Labeled {
    void setType(int kind);

    void setDelays(String text);

    void setWeekDays(int style);

    void setStartDay(int size);

    int getWeekDays();

    String getDelays();

    int getType();

    void setMonthDays(int order);

    void setLocked(boolean enabled);

    int getStartDay();

    int getMonthDays();

    boolean isLocked();

    int getMonths();

    int getPeriod();

    boolean isModified();

    long getId();

    void setMonths(int repeatCount);

    void setPeriod(int count);

    void setNotify(boolean checked);

    void setFinishDay(Integer minimum);

    boolean isNotify();

    boolean isDeleted();

    void setTime(Integer maximum);

    Integer getFinishDay();

    Integer getTime();
}
