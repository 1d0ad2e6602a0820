/*
 * Stores a time range in epoch milliseconds and tests it for overlap with another range.
 */
package ua.lanrovia.structure;

public class LessonTimeBounds {
  private long startTimeMS;
  private long endTimeMS;

  public LessonTimeBounds(long startTimeMS, long endTimeMS) {
    this.startTimeMS = startTimeMS;
    this.endTimeMS = endTimeMS;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof LessonTimeBounds) {
      return timeBoundsIntersept((LessonTimeBounds)o);
    }
    else {
      return super.equals(o);
    }
  }

  public long getEndTimeMS() {
    return endTimeMS;
  }

  public long getStartTimeMS() {
    return startTimeMS;
  }

  public void setEndTimeMS(long endTimeMS) {
    this.endTimeMS = endTimeMS;
  }

  public void setStartTimeMS(long startTimeMS) {
    this.startTimeMS = startTimeMS;
  }

  public boolean timeBoundsIntersept(LessonTimeBounds timeBounds) {
    long start = timeBounds.getStartTimeMS();
    long end = timeBounds.getEndTimeMS();
    // Both ends are inclusive, and only the argument's endpoints are tested: 10:00-11:00 checked
    // against 9:00-12:00 gives false, while the reverse call gives true, so callers check both
    // directions. equals uses this one-sided test.
    return ((start >= startTimeMS && start <= endTimeMS) ||
        (end >= startTimeMS && end <= endTimeMS));
  }

}
