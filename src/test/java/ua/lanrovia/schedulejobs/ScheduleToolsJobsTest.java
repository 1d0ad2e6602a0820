/*
 * Exercises the schedule's lesson-delete and visible-hours tools through touches, menu items and
 * dialogs. It then checks the stored lessons, the Settings hours and the focused day's views.
 * Tests that need a lesson insert a student and a one-hour lesson for today straight through
 * DataBaseHelper before opening the schedule and letting frames() run its delayed work. touch()
 * builds MotionEvents and dispatches them to a view, and drag() chains down, move and up at the
 * view's vertical middle. The timeline test turns hours into x positions from the range view's
 * width and thumb radius.
 */
package ua.lanrovia.schedulejobs;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.bendik.simplerangeview.SimpleRangeView;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.customviews.daypager.DayPager;
import ua.lanrovia.customviews.dayview.DayView;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7, jobs 6 (delete a lesson) and 7 (visible hours), run from FrameActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleToolsJobsTest {

    /**
     * The helper the application exposes; fixtures are written through it and results read back
     * from it.
     */
    private final DataBaseHelper db = LanroViaApplication.getInstance().getDataBaseHelper();

    @Test
    public void lessonDraggedOntoBinAndConfirmedIsDeleted() {
        // A 10:00 lesson sits inside the 8 to 20 window the timeline test starts from, so it is
        // drawn on open.
        addTodayLesson(10, 0);
        FrameActivity frame = openSchedule();
        DayView day = focusedDay(frame);
        LessonView lesson = lessonViews(day).get(0);
        View bin = day.findViewById(R.id.image_view_delete_lesson);

        // The long click puts the lesson into drag mode and must reveal the bin.
        lesson.performLongClick();
        assertEquals(View.VISIBLE, bin.getVisibility());
        // MotionEvent coordinates are relative to the receiving view, so the bin's horizontal
        // centre is shifted by the lesson's own left edge.
        float x = bin.getX() + bin.getWidth() / 2f - lesson.getX();
        touch(lesson, MotionEvent.ACTION_DOWN, x, 0);
        // Moves the finger down by the distance between the lesson's top and the bin's top, so the
        // lesson is dragged onto the bin.
        touch(lesson, MotionEvent.ACTION_MOVE, x, bin.getY() - lesson.getY());
        // Lets work posted by the move run before the finger is lifted.
        frames();
        touch(lesson, MotionEvent.ACTION_UP, x, bin.getY() - lesson.getY());
        // Dropping on the bin asks for confirmation, and only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertTrue(db.getAllLessonsFor(Calendar.getInstance()).isEmpty());
        // The same DayView reference is read again, so its children must have been removed in
        // place.
        assertTrue(lessonViews(day).isEmpty());
    }

    @Test
    public void lessonFormDeleteItemDeletesTheLesson() {
        addTodayLesson(10, 0);
        FrameActivity frame = openSchedule();
        // Clicking a lesson opens its LessonInfoActivity, taken next as the form.
        lessonViews(focusedDay(frame)).get(0).performClick();
        TestApp.idle();
        LessonInfoActivity form = TestApp.next(frame);

        // The delete menu item also asks for confirmation before removing the lesson.
        shadowOf(form).clickMenuItem(R.id.action_delete_lesson);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        TestApp.finishInto(frame, form);
        frames();

        assertTrue(db.getAllLessonsFor(Calendar.getInstance()).isEmpty());
        // The focused day is looked up again after returning to the frame, since the schedule may
        // rebuild it.
        assertTrue(lessonViews(focusedDay(frame)).isEmpty());
    }

    @Test
    public void timelineDialogSetsFirstAndLastHour() {
        FrameActivity frame = openSchedule();
        shadowOf(frame).clickMenuItem(R.id.action_change_timeline);
        frames();
        // The timeline dialog is the support-library AlertDialog, so it is cast with the full
        // class name to tell it from the framework one.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        SimpleRangeView range = (SimpleRangeView) dialog.findViewById(R.id.fixed_rangeview);
        // The track is the width minus one thumb radius at each end, split into 24 hour steps, so
        // hour h lies at radius + h × step; with width 500 and radius 10, step is 20 and hour 8
        // sits at x 170.
        float step = (range.getWidth() - 2 * thumbRadius(range)) / 24f;
        // The user drags the start thumb from 8 to 6 and the end thumb from 20 to 22.
        drag(range, thumbRadius(range) + 8 * step, thumbRadius(range) + 6 * step);
        drag(range, thumbRadius(range) + 20 * step, thumbRadius(range) + 22 * step);
        // The hours are applied to Settings only when the dialog is confirmed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();

        Settings settings = LanroViaApplication.getInstance().getSettings();
        assertEquals(6, settings.getDayStartHour());
        assertEquals(22, settings.getDayEndHour());
        // One hour label per hour from 6 to 22.
        assertEquals(17, ((ViewGroup) focusedDay(frame).findViewById(R.id.hours_layout)).getChildCount());
    }

    @Test
    public void showAllLessonsWidensHoursToALessonOutsideThem() {
        // 6:30 lies before the 8 o'clock start, so the schedule offers the show-all link.
        addTodayLesson(6, 30);
        FrameActivity frame = openSchedule();
        View showAll = frame.findViewById(R.id.text_view_show_all_lessons);
        assertEquals(View.VISIBLE, showAll.getVisibility());

        showAll.performClick();
        frames();

        Settings settings = LanroViaApplication.getInstance().getSettings();
        assertEquals(6, settings.getDayStartHour());
        // Only the start widens to take in the 6:30 lesson; the end stays at 20.
        assertEquals(20, settings.getDayEndHour());
        // Inclusive hour labels from 6 to 20 make 15.
        assertEquals(15, ((ViewGroup) focusedDay(frame).findViewById(R.id.hours_layout)).getChildCount());
        // Once the window holds every lesson, the link is hidden.
        assertTrue(showAll.getVisibility() != View.VISIBLE);
    }

    private void addTodayLesson(int hour, int minute) {
        // Stores one student, then a 60-minute lesson for them today at the given hour and minute,
        // costing 100; seconds and milliseconds stay at the current time.
        int studentId = db.addStudent(new Student("Ann", "Lee", new Date(), 60, 100, "", "", new Date(),
                0, false, "", "", false));
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, hour);
        start.set(Calendar.MINUTE, minute);
        Lesson lesson = new Lesson(start, 60);
        lesson.setStudentId(studentId);
        lesson.setCost(100);
        db.addLesson(lesson);
    }

    private static FrameActivity openSchedule() {
        FrameActivity frame = TestApp.startSchedule();
        frames();
        return frame;
    }

    /**
     * Runs the posted work and drawing of the next seconds (the panel opens after 1 s).
     */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * The day the pager currently shows, where today's lessons are drawn after opening.
     */
    private static DayView focusedDay(FrameActivity frame) {
        return ((DayPager) frame.findViewById(R.id.day_pager)).getFocusedDayView();
    }

    /**
     * Collects only the LessonView children directly under the day's schedule layout, in child
     * order.
     */
    private static List<LessonView> lessonViews(DayView day) {
        ViewGroup schedule = (ViewGroup) day.findViewById(R.id.schedule_layout);
        List<LessonView> views = new ArrayList<>();
        for (int i = 0; i < schedule.getChildCount(); i++) {
            if (schedule.getChildAt(i) instanceof LessonView) {
                views.add((LessonView) schedule.getChildAt(i));
            }
        }
        return views;
    }

    /**
     * Hands the view a touch event as the framework does; here raw and view coordinates agree.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is recycled after
        // dispatch and must not be used again.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View view, float fromX, float toX) {
        // Touches at half the height so they land on the range view's track.
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, y);
        touch(view, MotionEvent.ACTION_UP, toX, y);
    }

    private static float thumbRadius(View view) {
        // Assumes a thumb radius of 10 dp, turned into pixels by the screen density; the step
        // maths above depends on this matching the view.
        return 10 * view.getResources().getDisplayMetrics().density;
    }
}
