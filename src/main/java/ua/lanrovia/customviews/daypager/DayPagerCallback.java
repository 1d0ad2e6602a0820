/*
 * Callbacks a day pager reports to its host: lesson taps and drags, a lesson leaving at the top,
 * timeline range and focused day changes, and lesson data updates.
 */
package ua.lanrovia.customviews.daypager;

import ua.lanrovia.customviews.dayview.DayView;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.structure.Lesson;

public interface DayPagerCallback {
    void onInstantLessonInDayViewClicked();
    void onLessonViewClick(LessonView lessonView);
    void onLessonViewExitingTop(LessonView lessonView);
    void onLessonViewMoveEnd();
    void onLessonViewDragStart();
    void onTimelineRangeChange();
    void onFocusedDayChanged(DayView dayView);

    void setDraggedLessonData(Lesson lesson);
    void onLessonDataChanged(Lesson lesson);
}
