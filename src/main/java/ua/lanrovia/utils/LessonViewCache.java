package ua.lanrovia.utils;

import java.util.HashMap;
import java.util.Map;

import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.structure.Lesson;

/**
 * Temporally variable for LessonView (slightly like cash)
 */

public class LessonViewCache {

    /**
     * Holds one view per lesson id. Putting a view for an id already present replaces the old one.
     */
    private Map<Integer, LessonView> cache;

    public LessonViewCache() {
        cache = new HashMap<>();
    }

    public void clearAllLessonViews() {
        cache.clear();
    }

    /**
     * Removes by lesson id, the same key putLessonView uses.
     */
    public void deleteLessonView(Lesson lesson) {
        deleteLessonView(lesson.getId());
    }

    /**
     * @return true if view was in cache and cleared, false - if view can't be find in cache
     */
    public boolean deleteLessonView(int id) {
        boolean successfully = false;
        if (cache.containsKey(id)) {
            cache.remove(id);
            successfully = true;
        }

        return successfully;
    }

    /**
     * @return true if view was in cache and cleared, false - if view can't be find in cache
     */
    public boolean deleteLessonView(LessonView lessonView) {
        // Keys on the id of the view's lesson, not the view itself, so any view cached for that
        // lesson is removed.
        int id = lessonView.getLesson().getId();
        return deleteLessonView(id);
    }

    /**
     * Get LessonView from cash (if deleted from cash then operation will return null)
     */
    public LessonView getLessonView(int id) {
        LessonView lessonView = null;
        if (cache.containsKey(id)) {
            lessonView = cache.get(id);
        }
        return lessonView;
    }

    /**
     * Put LessonView to cash.
     */
    public void putLessonView(LessonView lessonView) {
        int id = lessonView.getLesson().getId();
        cache.put(id, lessonView);
    }

    /**
     * Update already cached LessonView.
     */
    public void updateLessonView(LessonView lessonView) {
        boolean deletedFromCash = deleteLessonView(lessonView);
        if (deletedFromCash) {
            putLessonView(lessonView);
        }
    }

}
