package ua.lanrovia.utils;

import android.util.Pair;

import java.util.Calendar;
import java.util.List;

import ua.lanrovia.structure.Lesson;

/**
 * Utility class for getting lesson statistics
 */
public class LessonStatisticsUtils {

    /**
     * Calculate number of hours completed
     *
     * @param lessons list of lesson
     * @return Pair: left value = hours completed;
     *               to the right value = hours planned;
     * */
    @Deprecated
    public static Pair<Integer, Integer> getHoursCompletedPlanned(List<Lesson> lessons) {
        // Leftover minutes carry into the hours of the lesson that crosses 60, and that lesson
        // also decides whether the carried hour counts as completed. Lessons of 90 and 90 minutes
        // give 1, then 3 hours planned. A final remainder under 60 is dropped.
        int hoursCompleted = 0;
        int hoursPlanned = 0;
        int minutesRest = 0;
        Calendar currentCalendar = Calendar.getInstance();
        for (Lesson lesson: lessons) {
            int hours = DateUtils.hoursFromMinutes(lesson.getDurationMinutes());
            minutesRest = minutesRest + (DateUtils.minutesRestFrom(lesson.getDurationMinutes()));
            if (minutesRest >= 60) {
                minutesRest = minutesRest - 60;
                hours++;
            }
            // A lesson counts as completed once its end is at or before now.
            if (lesson.getEndDate().compareTo(currentCalendar) <= 0) {
                hoursCompleted = hoursCompleted + hours;
            }
            hoursPlanned = hoursPlanned + hours;
        }
        return  new Pair<>(hoursCompleted, hoursPlanned);
    }

    /**
     * Sums the duration of lessons as hours and minutes
     *
     * @param lessons list of lessons
     * @param onlyCompleted if true, only lessons that have already ended are counted
     * @return Duration with the summed hours and remaining minutes
     */
    public static Duration getHoursMinutes(List<Lesson> lessons, boolean onlyCompleted) {
        // Minutes carry into hours at 60, so the result keeps minutes in 0..59. Lessons of 45 and
        // 45 minutes give 1 hour 30 minutes. With onlyCompleted, lessons that have not ended add
        // nothing.
        int hours = 0;
        int minutes = 0;
        Calendar currentCalendar = Calendar.getInstance();
        for (Lesson lesson: lessons) {
            int hoursFromMinutes = DateUtils.hoursFromMinutes(lesson.getDurationMinutes());
            int minutesFromMinutes = DateUtils.minutesRestFrom(lesson.getDurationMinutes());

            // Both checks compare against the same currentCalendar. A carried hour is therefore
            // added only for a lesson whose minutes were counted.
            if (onlyCompleted) {
                if (lesson.getEndDate().compareTo(currentCalendar) <= 0) {
                    minutes = minutes + minutesFromMinutes;
                    if (minutes >= 60) {
                        minutes = minutes - 60;
                        hoursFromMinutes++;
                    }
                }
            } else {
                minutes = minutes + minutesFromMinutes;
                if (minutes >= 60) {
                    minutes = minutes - 60;
                    hoursFromMinutes++;
                }
            }

            if (onlyCompleted) {
                if (lesson.getEndDate().compareTo(currentCalendar) <= 0) {
                    hours = hours + hoursFromMinutes;
                }
            } else {
                hours = hours + hoursFromMinutes;
            }
        }
        return new Duration(hours, minutes);
    }

    public static int getPassedLessonsCount(List<Lesson> lessons) {
        int lessonsCount = 0;
        Calendar currentCalendar = Calendar.getInstance();
        for (Lesson lesson: lessons) {
            // Counts lessons whose end is at or before the moment of the call.
            if (lesson.getEndDate().compareTo(currentCalendar) <= 0) {
                lessonsCount++;
            }
        }
        return lessonsCount;
    }
}
