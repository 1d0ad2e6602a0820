/*
 * Identifies a series of repeating lessons by id and the date the repeats run until.
 */
package ua.lanrovia.structure;

import java.util.Date;

public class LessonRepeatGroup {
  private int id;
  private Date untilDate;

  public LessonRepeatGroup(int id, Date untilDate) {
    this.id = id;
    this.untilDate = untilDate;
  }

  /**
   * untilDate values are compared as instants via compareTo, so both must be non-null.
   */
  public boolean equals(LessonRepeatGroup lessonRepeatGroup) {
    return id == lessonRepeatGroup.id &&
        untilDate.compareTo(lessonRepeatGroup.untilDate) == 0;
  }

  public int getId() {
    return id;
  }

  public Date getUntilDate() {
    return untilDate;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setUntilDate(Date untilDate) {
    this.untilDate = untilDate;
  }

}
