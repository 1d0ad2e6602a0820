/*
 * Lays out lesson views so that lessons whose times overlap sit side by side in equal columns of
 * one cell width. Adding a view joins it to an overlapping group or starts a new one. Removing a
 * view may split off views that no longer overlap. After either change, each touched group is
 * re-keyed and laid out again. setCellWidth must come before placing views, and setScheduleLayout
 * before removeAllLessonViewsFromLayout.
 */
package ua.lanrovia.structure;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customviews.lessonview.LessonView;

/**
 * Groups lesson views whose time spans overlap, so each group shares one cell width side by side.
 * Each key spans from its group's first view's start, in sorted order, to the latest end of its
 * views, so a long lesson that holds a shorter one keeps the group open to its own end.
 */
public class LessonTimelineGroups {
  /**
   * LessonTimeBounds overrides equals but not hashCode, so lookups here work only with the key
   * instances already stored. Keys are replaced, never mutated, when a group changes.
   */
  private Map<LessonTimeBounds, List<LessonView>> lessonViews = new HashMap<>();
  private ViewGroup scheduleLayout;
  private int cellWidth;

  private LessonTimeBounds interceptingBounds(LessonTimeBounds key) {
    for (LessonTimeBounds bounds : lessonViews.keySet()) {
      // Both directions are needed because timeBoundsIntersept tests only the argument's
      // endpoints; a span that wholly contains another would otherwise be missed. The first match
      // in HashMap order wins, so a lesson overlapping two groups joins only one.
      if (bounds.timeBoundsIntersept(key) || key.timeBoundsIntersept(bounds)) {
        return bounds;
      }
    }
    return null;
  }

  /**
   * The latest end among the views; a view sorted last may end before an earlier, longer one.
   */
  private static long latestEnd(List<LessonView> views) {
    // An empty list yields Long.MIN_VALUE; callers pass only non-empty groups.
    long end = Long.MIN_VALUE;
    for (LessonView view : views) {
      end = Math.max(end, view.getLesson().getEndDate().getTimeInMillis());
    }
    return end;
  }

  private void sortLessonViews(List<LessonView> views) {
    Collections.sort(views, new Comparator<LessonView>() {
      @Override
      public int compare(LessonView lv1, LessonView lv2) {
        Date date1 = lv1.getLesson().getStartDate().getTime();
        Date date2 = lv2.getLesson().getStartDate().getTime();
        Calendar today = Calendar.getInstance();
        // The Dates are fresh copies from getTime, so the lessons' calendars are untouched. Giving
        // both today's day of month makes lessons from different days of one month compare by time
        // of day; e.g. 9:00 on the 17th sorts before 10:00 on the 3rd.
        date1.setDate(today.get(Calendar.DAY_OF_MONTH));
        date2.setDate(today.get(Calendar.DAY_OF_MONTH));
        return date1.compareTo(date2);
      }
    });
  }

  private void updateParamsInLessonViewGroup(LessonTimeBounds key) {
    List<LessonView> lViews = lessonViews.get(key);
    // Integer division: a cellWidth of 300 with 3 views gives 100-pixel columns at left margins 0,
    // 100 and 200. A remainder, as with 301 / 3, is left unused. An empty group divides by 1.
    int columnWidth = cellWidth / (lViews.size() > 0 ? lViews.size() : 1);
    LessonView lView;
    RelativeLayout.LayoutParams viewParams;
    for (int i = 0; i < lViews.size(); i++) {
      lView = lViews.get(i);
      viewParams = (RelativeLayout.LayoutParams)lView.getLayoutParams();
      viewParams.width = columnWidth;
      viewParams.setMargins(i * columnWidth, viewParams.topMargin, 0, viewParams.bottomMargin);
      lView.setArrangedWidth(columnWidth);
      lView.addPreDrawListener();
      lView.setLayoutParams(viewParams);
    }
  }

  public void clear() {
    lessonViews.clear();
  }

  public boolean putLessonView(LessonView lessonView) {
    // True only when the lesson joined an existing group and so is shown narrower than the cell.
    boolean displaysInColumns = false;
    Lesson lesson = lessonView.getLesson();
    LessonTimeBounds key = new LessonTimeBounds(
        lesson.getStartDate().getTimeInMillis(),
        lesson.getEndDate().getTimeInMillis()
    );
    LessonTimeBounds interceptingKey = interceptingBounds(key);
    if (interceptingKey != null) {
      displaysInColumns = true;
      List<LessonView> group = lessonViews.get(interceptingKey);
      group.add(lessonView);
      sortLessonViews(group);
      // The new bounds run from the first view's start to the latest end of the group's views.
      key = new LessonTimeBounds(
          group.get(0).getLesson().getStartDate().getTimeInMillis(),
          latestEnd(group)
      );
      // The old key is removed before the widened one is stored, since keys match by identity and
      // the span has changed.
      lessonViews.remove(interceptingKey);
      lessonViews.put(key, group);
    }
    else {
      List<LessonView> views = new ArrayList<>();
      views.add(lessonView);
      lessonViews.put(key, views);
    }
    // Runs in both branches, so a lone lesson also gets the full cell width and zero left margin.
    updateParamsInLessonViewGroup(key);
    return displaysInColumns;
  }

  public void removeAllLessonViewsFromLayout() {
    // Views stay in the map; call clear afterwards to drop the groups. A failure on one view is
    // printed, and the loop goes on.
    for (List<LessonView> lessonViewGroup : lessonViews.values()) {
      for (LessonView lView : lessonViewGroup) {
        try {
          scheduleLayout.removeView(lView);
          LanroViaApplication.getInstance().getLessonViewCache().updateLessonView(lView);
        } catch (Exception eException) {
          eException.printStackTrace();
        }
      }
    }
  }

  public void removeLessonView(LessonView lessonView) {
    LessonTimeBounds timeBounds = null;
    List<LessonView> group = null;
    // Linear search; only the first group holding the view is changed.
    for (LessonTimeBounds key : lessonViews.keySet()) {
      if (lessonViews.get(key).contains(lessonView)) {
        group = lessonViews.get(key);
        group.remove(lessonView);
        timeBounds = key;
        break;
      }
    }
    // A view that is in no group skips regrouping and only has its layout reset below.
    if (group != null) {
      lessonViews.remove(timeBounds);
      if (group.size() > 0){
        sortLessonViews(group);
        // A value of -1 means no split. An index of 0 is recorded but does not stop the search, so
        // only a split point past the first view takes effect. For A 9-10 and B 11-12, i = 0
        // records 0, then i = 1 records 1 and stops, so B moves to its own group.
        int unintersectedStartIndex = -1;

        // find the first view after the first one that does not intersect some other view of the group
        outerloop:
        for (int i = 0; i < group.size(); i++) {
          LessonView lessonView1 = group.get(i);
          LessonTimeBounds timeBounds1 = new LessonTimeBounds(
              lessonView1.getLesson().getStartDate().getTimeInMillis(),
              lessonView1.getLesson().getEndDate().getTimeInMillis()
          );
          for (int j = 0; j < group.size(); j++) {
            if (j == i) {
              continue;
            }
            LessonView lessonView2 = group.get(j);
            LessonTimeBounds timeBounds2 = new LessonTimeBounds(
                lessonView2.getLesson().getStartDate().getTimeInMillis(),
                lessonView2.getLesson().getEndDate().getTimeInMillis()
            );
            if (!(timeBounds1.timeBoundsIntersept(timeBounds2) ||
                timeBounds2.timeBoundsIntersept(timeBounds1))) {
              unintersectedStartIndex = i;
              break;
            }
          }
          if (unintersectedStartIndex > 0) {
            break outerloop;
          }
        }

        List<LessonView> unintersectedGroup = new ArrayList<>();
        if (unintersectedStartIndex > 0) {
          int startIndex = unintersectedStartIndex;
          while (startIndex < group.size()) {
            unintersectedGroup.add(group.get(startIndex));
            startIndex++;
          }
        }

        if (unintersectedGroup.size() > 0) {
          group.removeAll(unintersectedGroup);
          LessonTimeBounds timeBounds1 = new LessonTimeBounds(
              unintersectedGroup.get(0).getLesson().getStartDate().getTimeInMillis(),
              latestEnd(unintersectedGroup)
          );
          lessonViews.put(timeBounds1, unintersectedGroup);
          updateParamsInLessonViewGroup(timeBounds1);
        }
        // The remaining views get a fresh key and wider columns now that fewer share the cell.
        LessonTimeBounds timeBounds1 = new LessonTimeBounds(
            group.get(0).getLesson().getStartDate().getTimeInMillis(),
            latestEnd(group)
        );
        lessonViews.put(timeBounds1, group);
        updateParamsInLessonViewGroup(timeBounds1);
      }
    }

    //update remove view
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lessonView.getLayoutParams();
    // Done even when the view was not found, returning it to full width at the left edge.
    params.width = cellWidth;
    params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
    lessonView.setLayoutParams(params);
  }

  public void setCellWidth(int cellWidth) {
    this.cellWidth = cellWidth;
  }

  public void setScheduleLayout(ViewGroup scheduleLayout) {
    this.scheduleLayout = scheduleLayout;
  }
}
