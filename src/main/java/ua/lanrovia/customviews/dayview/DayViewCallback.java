/*
 * Events a day view sends its owner: lesson clicks, additions, deletions and data changes, drag
 * progress and end, a denied delete confirmation, and a lesson view asking to leave the day in a
 * given direction.
 */
package ua.lanrovia.customviews.dayview;

import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.structure.Lesson;

public interface DayViewCallback {
    void onInstantLessonClick();
    void onLessonDataChanged(Lesson lesson);
    void onNewInstantLessonAdded(Lesson lesson);
    void onLessonViewClick(LessonView lessonView, boolean isFinalLesson, LessonView expandedView);
    void onViewExitingDayRequest(LessonView lessonView, LessonView previewLessonView,ViewExitDirection viewExitDirection);
    void onLessonDeleted(Lesson lesson);
    void onLessonViewMoveEnd();
    void onLessonViewDragStart();
    void onLessonViewDragLocation();

    void onDeleteConfirmationDenied();
}
