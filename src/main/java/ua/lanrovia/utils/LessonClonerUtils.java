/*
 * Saves weekly copies of a lesson through the application's database helper, one for each week
 * after the start that is still before the end date.
 */
package ua.lanrovia.utils;

import java.util.Calendar;
import java.util.Date;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.structure.Lesson;

/**
 * Helper class for lesson cloning
 */
public class LessonClonerUtils {

    public static void cloneLesson(Lesson lesson, Calendar startDate, Date endDate) {
        // No copy is made, so the caller's calendar moves forward and ends on the first weekly
        // step at or past endDate.
        Calendar cloneCalendar = startDate;
        while (cloneCalendar.getTime().compareTo(endDate) < 0) {
            cloneCalendar.add(Calendar.WEEK_OF_YEAR, 1);
            if (cloneCalendar.getTime().compareTo(endDate) < 0) {
                Lesson newLesson = new Lesson(lesson);
                newLesson.setStartDate(cloneCalendar);
                LanroViaApplication.getInstance()
                        .getDataBaseHelper()
                        .addLesson(newLesson);
            }
        }
    }
}
