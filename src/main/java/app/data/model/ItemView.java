package app.data.model;

/**
 * One iteration of a task: type, start and finish day, time, lock, notification and its delays,
 * week days, month days, months and period.
 */
public interface ItemView extends Labeled {
    void setType(int type);

    void setDelays(String delays);

    void setWeekDays(int weekDays);

    void setStartDay(int startDay);

    int getWeekDays();

    String getDelays();

    int getType();

    void setMonthDays(int monthDays);

    void setLocked(boolean locked);

    int getStartDay();

    int getMonthDays();

    boolean isLocked();

    int getMonths();

    int getPeriod();

    boolean isModified();

    long getId();

    void setMonths(int months);

    void setPeriod(int period);

    void setNotify(boolean notify);

    void setFinishDay(Integer finishDay);

    boolean isNotify();

    boolean isDeleted();

    void setTime(Integer time);

    Integer getFinishDay();

    Integer getTime();
}
