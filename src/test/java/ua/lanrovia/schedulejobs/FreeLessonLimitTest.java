/*
 * Checks the two-lessons-a-day limit for free users on three paths: saving the lesson form,
 * quick-adding by tapping a free point of the focused day, and dragging a lesson onto another day.
 * Each test seeds lessons through the app's DataBaseHelper and opens the schedule, letting its
 * start-up work run. It then reads dialog titles, menu items and the number of lessons stored for
 * a day. Picking a student is done by tapping the picker's first card and handing its result back.
 * The drag is driven with touch events, drawn frames and two DragEvents sent to the pager.
 */
package ua.lanrovia.schedulejobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.activity.studentpickeractivity.StudentPickerActivity;
import ua.lanrovia.customadapters.baseSelectableAdapter.BaseSelectableAdapter;
import ua.lanrovia.customviews.daypager.DayPager;
import ua.lanrovia.customviews.dayview.DayView;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7, job 8: a free user gets at most 2 lessons a day; the alert's Upgrade grants nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeLessonLimitTest {

    /**
     * The application's own helper, the same store the activities read, so the counts asserted
     * here are the app's.
     */
    private final DataBaseHelper db = LanroViaApplication.getInstance().getDataBaseHelper();

    @Test
    public void formRefusesThirdLessonOfFreeDayAndUpgradeStaysUnpaid() {
        int student = addStudent();
        // Lessons at 10:00 and 11:00 today fill the free day before the schedule opens.
        addTodayLesson(student, 10);
        addTodayLesson(student, 11);
        FrameActivity frame = openSchedule();

        shadowOf(frame).clickMenuItem(R.id.action_add);
        LessonInfoActivity form = TestApp.next(frame);
        // Tapping the student card starts the picker, which pickFirstStudent answers so the form
        // has a student to save.
        form.findViewById(R.id.card_view_student_preview_layout).performClick();
        pickFirstStudent(form);
        // The save item must be enabled, so the refusal below comes from the daily limit and not
        // from an incomplete form.
        assertTrue(menuItem(form, R.id.action_save_lesson).isEnabled());
        shadowOf(form).clickMenuItem(R.id.action_save_lesson);
        // Save ends the form with the denial code instead of storing a third lesson.
        assertEquals(LessonInfoActivity.RESULT_LESSON_ADDING_DENIED, shadowOf(form).getResultCode());
        // Handing the denial to the schedule is what makes it show the limitation alert.
        TestApp.finishInto(frame, form);

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(frame.getString(R.string.title_free_version_limitation), supportTitle(alert));
        ((android.support.v7.app.AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        // OK on the limit alert must open the purchases dialog, which is read as a framework
        // AlertDialog, while the limit alert is read through its appcompat title view.
        assertEquals(frame.getString(R.string.title_purchases_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(LanroViaApplication.getInstance().getSettings().isProVersion());
        assertTrue(menuItem(frame, R.id.action_upgrade).isVisible());
        // Today still holds only the two seeded lessons.
        assertEquals(2, db.getAllLessonsFor(Calendar.getInstance()).size());
    }

    @Test
    public void quickAddAllowsUpToTwoLessonsADayUnlessPro() {
        int student = addStudent();
        addTodayLesson(student, 10);
        FrameActivity frame = openSchedule();
        // Drops any activity starts recorded during start-up, so the next getNextStartedActivity
        // sees only the quick add's.
        shadowOf(frame).clearNextStartedActivities();
        // Second lesson of the day: the student picker opens.
        quickAdd(frame);
        // With one lesson today, the quick add still starts the picker.
        assertEquals(StudentPickerActivity.class.getName(),
                shadowOf(frame).getNextStartedActivity().getComponent().getClassName());

        // A second lesson fills today; from now on the quick add must open the alert and start
        // nothing.
        addTodayLesson(student, 11);
        quickAdd(frame);
        assertNull(shadowOf(frame).getNextStartedActivity());
        assertEquals(frame.getString(R.string.title_free_version_limitation),
                supportTitle(ShadowDialog.getLatestDialog()));

        // A pro user gets the third lesson, at the tapped time.
        TestApp.setPro(true);
        // With pro set, the same tap starts the picker, and picking a student stores the third
        // lesson.
        quickAdd(frame);
        pickFirstStudent(frame);
        // Lets the save after the pick finish before the lessons are counted.
        frames();
        assertEquals(3, db.getAllLessonsFor(Calendar.getInstance()).size());
    }

    @Test
    public void lessonDraggedOntoAFullDayStaysWhereItWas() {
        int student = addStudent();
        addLesson(student, 0, 10);
        // Today holds one lesson and tomorrow two, so the target day is full while the source is
        // not.
        addLesson(student, 1, 10);
        addLesson(student, 1, 11);
        FrameActivity frame = openSchedule();
        DayPager pager = (DayPager) frame.findViewById(R.id.day_pager);
        // The first LessonView of today's page is the one that gets dragged.
        View lesson = lessonView(pager.getFocusedDayView());

        // Long press, then hold the lesson at the right edge until the next day turns up.
        lesson.performLongClick();
        long now = SystemClock.uptimeMillis();
        lesson.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 0, 0));
        // Down at x 100, then a move to 10 px inside the lesson's right edge at the same instant,
        // with y 0 throughout.
        lesson.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, lesson.getWidth() - 10, 0, 0));
        // The drawn frames give the hold time in which the pager turns to tomorrow, as the next
        // assertion checks.
        drawFrames(frame);
        assertEquals(tomorrow().get(Calendar.DAY_OF_MONTH),
                pager.getFocusedDayView().getDayViewDate().get(Calendar.DAY_OF_MONTH));
        // The framework's drag: started when the lesson left its day, then dropped on the pager.
        pager.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
        // Both events go straight to the pager; the drop point (150, 200) from drag() is on
        // tomorrow's page.
        pager.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
        TestApp.idle();

        assertEquals(frame.getString(R.string.title_free_version_limitation),
                supportTitle(ShadowDialog.getLatestDialog()));
        assertEquals(1, db.getAllLessonsFor(Calendar.getInstance()).size());
        // Today keeps its one lesson and tomorrow its two: the refused drop moved nothing.
        assertEquals(2, db.getAllLessonsFor(tomorrow()).size());
    }

    /**
     * Runs two seconds of frames and draws each, as the screen does: the pager's page turn moves
     * only while it is drawn (ViewPager.computeScroll), which the test host does not do itself.
     */
    private static void drawFrames(FrameActivity frame) {
        View root = frame.getWindow().getDecorView();
        // A bitmap the size of the window, so the whole decor view is drawn; createBitmap needs a
        // laid-out window of non-zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 125 frames of 16 ms add up to 2000 ms of looper time.
        for (int i = 0; i < 125; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static DragEvent drag(int action) {
        // Every event sits at (150, 200) and carries no data or description, so only the action
        // differs between calls.
        return DragEvent.obtain(action, 150, 200, 0, 0, 0, null, null, null, null, null, true);
    }

    private static Calendar tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    private static View lessonView(DayView day) {
        ViewGroup schedule = (ViewGroup) day.findViewById(R.id.schedule_layout);
        // Requires the day to hold at least one LessonView; the first one in child order is
        // returned.
        for (int i = 0; ; i++) {
            if (schedule.getChildAt(i) instanceof LessonView) {
                return schedule.getChildAt(i);
            }
        }
    }

    /**
     * Taps the free afternoon of the focused day, then the placeholder the tap put there.
     */
    private static void quickAdd(FrameActivity frame) {
        DayView day = ((DayPager) frame.findViewById(R.id.day_pager)).getFocusedDayView();
        // Sixty percent of the day view's height: on a 1000 px view the tap lands at y 600, with x
        // 150 inside the day.
        float y = day.getHeight() * 0.6f;
        long now = SystemClock.uptimeMillis();
        day.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, y, 0));
        // Up comes 50 ms after down: a short tap, not a long press.
        day.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 150, y, 0));
        TestApp.idle();
        ((View) day.findViewById(R.id.image_view_instant_lesson_plus).getParent()).performClick();
        TestApp.idle();
    }

    /**
     * Opens the student picker that {@code parent} started, taps its first student and hands the
     * choice back.
     */
    private static void pickFirstStudent(Activity parent) {
        StudentPickerActivity picker = TestApp.next(parent);
        // Half a second lets the picker's list load and lay out, so position 0 has a view holder
        // to tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView list = (RecyclerView) picker.findViewById(R.id.recycler_view_student_picker);
        ((BaseSelectableAdapter.SelectableViewHolder) list.findViewHolderForAdapterPosition(0)).cardView.performClick();
        TestApp.idle();
        // Sends the picker's choice back to parent as its activity result.
        TestApp.finishInto(parent, picker);
    }

    private static String supportTitle(Dialog dialog) {
        // Reads the title from the appcompat alertTitle view inside a support AlertDialog's
        // layout.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Reads the toolbar's current menu, so an item's state is the one from that activity's
        // last menu build.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private int addStudent() {
        // The int returned is the new student's id, which the lesson helpers take.
        return db.addStudent(new Student("Ann", "Lee", new Date(), 60, 100, "", "", new Date(),
                0, false, "", "", false));
    }

    private void addTodayLesson(int studentId, int hour) {
        addLesson(studentId, 0, hour);
    }

    private void addLesson(int studentId, int daysLater, int hour) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, daysLater);
        start.set(Calendar.HOUR_OF_DAY, hour);
        // Seconds and milliseconds are kept from now, because only the hour and minute are set, so
        // each lesson starts within the first minute of its hour.
        start.set(Calendar.MINUTE, 0);
        Lesson lesson = new Lesson(start, 60);
        lesson.setStudentId(studentId);
        db.addLesson(lesson);
    }

    private static FrameActivity openSchedule() {
        FrameActivity frame = TestApp.startSchedule();
        // Three seconds of looper time let the schedule's start-up work settle before any tap.
        frames();
        return frame;
    }

    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
