/*
 * Models one scheduled lesson: student and plan references, start, duration, cost, paid amount,
 * cancel flag and repeat group. The end time is never set directly; every constructor and both the
 * start and duration setters rebuild it from those two, so it stays in step with them. The time
 * checks compare against the system clock at each call.
 */
package ua.lanrovia.structure;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import ua.lanrovia.utils.DateUtils;

public class Lesson implements Serializable {
  private int id;
  private int studentId;
  private Calendar startDate;
  private Calendar endDate;
  private int durationMinutes;
  private int lessonPlanId;
  private boolean canceled;
  private int cost;
  private int paid;
  private LessonRepeatGroup lessonRepeatGroup;

  public Lesson(int id, int studentId, Calendar startDate, int durationMinutes, int lessonPlanId,
                boolean canceled, int cost, int paid, LessonRepeatGroup lessonRepeatGroup) {
    this.id = id;
    this.studentId = studentId;
    this.startDate = startDate;
    this.durationMinutes = durationMinutes;
    this.lessonPlanId = lessonPlanId;
    this.canceled = canceled;
    this.cost = cost;
    this.paid = paid;
    this.lessonRepeatGroup = lessonRepeatGroup;
    setEndDate(startDate, durationMinutes);
  }

  /**
   * Blank slot: id and cost stay 0 and canceled stays false. A studentId of -1 makes hasStudent
   * false, and the repeat group is a placeholder with id -1 dated now.
   */
  public Lesson(Calendar startDate, int durationMinutes) {
    this.startDate = startDate;
    this.durationMinutes = durationMinutes;
    setEndDate(startDate, durationMinutes);
    studentId = -1;
    lessonPlanId = -1;
    paid = -1;
    lessonRepeatGroup = new LessonRepeatGroup(-1, new Date());
  }

  /**
   * startDate and the group's untilDate go through DateUtils.clone, and a new LessonRepeatGroup is
   * built, so the group object itself is not shared. A null group stays null. The end is
   * recomputed rather than copied.
   */
  public Lesson(Lesson lesson) {
    id = lesson.id;
    studentId = lesson.studentId;
    startDate = DateUtils.clone(lesson.startDate);
    durationMinutes = lesson.durationMinutes;
    lessonPlanId = lesson.lessonPlanId;
    canceled = lesson.canceled;
    cost = lesson.cost;
    paid = lesson.paid;
    if (lesson.lessonRepeatGroup != null) {
      lessonRepeatGroup = new LessonRepeatGroup(lesson.lessonRepeatGroup.getId(),
          DateUtils.clone(lesson.lessonRepeatGroup.getUntilDate()));
    } else {
      lessonRepeatGroup = null;
    }
    setEndDate(startDate, durationMinutes);
  }

  /**
   * Copies the start's fields down to the minute, zeroes seconds and milliseconds, then adds the
   * duration; e.g. a start of 10:30:45 with 90 minutes gives 12:00:00. Adding through Calendar
   * rolls over into following days and months.
   */
  private void setEndDate(Calendar startDate, int durationMinutes) {
    endDate = Calendar.getInstance();
    endDate.set(Calendar.YEAR, startDate.get(Calendar.YEAR));
    endDate.set(Calendar.MONTH, startDate.get(Calendar.MONTH));
    endDate.set(Calendar.DAY_OF_MONTH, startDate.get(Calendar.DAY_OF_MONTH));
    endDate.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY));
    endDate.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE));
    endDate.set(Calendar.SECOND, 0);
    endDate.set(Calendar.MILLISECOND, 0);
    endDate.add(Calendar.MINUTE, durationMinutes);
  }

  /*equals all properties*/
  public boolean equals(Lesson lesson){
    // Overloads rather than overrides equals, so it runs only when the argument's static type is
    // Lesson. This lesson must have a non-null repeat group. Calendar.equals also checks calendar
    // settings such as time zone, not just the instant.
    return this.id == lesson.id &&
        this.studentId == lesson.studentId &&
        this.startDate.equals(lesson.startDate) &&
        this.durationMinutes == lesson.durationMinutes &&
        this.endDate.equals(lesson.endDate) &&
        this.lessonPlanId == lesson.lessonPlanId &&
        this.canceled == lesson.canceled &&
        this.cost == lesson.cost &&
        this.paid == lesson.paid &&
        this.lessonRepeatGroup.equals(lesson.lessonRepeatGroup);
  }

  public int getCost() {
    return cost;
  }

  public int getDurationMinutes() {
    return durationMinutes;
  }

  public Calendar getEndDate() {
    return endDate;
  }

  public int getId() {
    return id;
  }

  public int getLessonPlanId() {
    return lessonPlanId;
  }

  public LessonRepeatGroup getLessonRepeatGroup() {
    return lessonRepeatGroup;
  }

  public int getPaid() {
    return paid;
  }

  public Calendar getStartDate() {
    return startDate;
  }

  public int getStudentId() {
    return studentId;
  }

  public boolean hasStarted(){
    return ((startDate.getTimeInMillis() - System.currentTimeMillis()) <= 0);
  }

  public boolean hasStudent(){
    return (studentId >= 0);
  }

  public boolean isCanceled() {
    return canceled;
  }

  public boolean isInProgress(){
    // Ends are exclusive: at the exact end instant the lesson is no longer in progress.
    return hasStarted() && endDate.getTimeInMillis() - System.currentTimeMillis() > 0;
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  public void setCost(int cost) {
    this.cost = cost;
  }

  public void setDurationMinutes(int durationMinutes) {
    this.durationMinutes = durationMinutes;
    setEndDate(startDate, durationMinutes);
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setLessonPlanId(int lessonPlanId) {
    this.lessonPlanId = lessonPlanId;
  }

  public void setLessonRepeatGroup(LessonRepeatGroup lessonRepeatGroup) {
    this.lessonRepeatGroup = lessonRepeatGroup;
  }

  public void setPaid(int paid) {
    this.paid = paid;
  }

  /**
   * Keeps the given calendar itself, and the end is computed only here, so changing that calendar
   * afterwards moves the start without moving the end.
   */
  public void setStartDate(Calendar startDate) {
    this.startDate = startDate;
    setEndDate(startDate, durationMinutes);
  }

  public void setStudentId(int studentId) {
    this.studentId = studentId;
  }


}
