package ua.lanrovia.jobs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.customviews.SlidingUpPanelLayout;
import ua.lanrovia.customviews.daypager.DayPager;
import ua.lanrovia.customviews.daypager.DayPagerCallback;
import ua.lanrovia.customviews.dayview.DayView;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.DateUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScheduleJobsTest {

    static DataBaseHelper db() {
        return LanroViaApplication.getInstance().getDataBaseHelper();
    }

    static int student(String name, int duration, int price) {
        return db().addStudent(new Student(name, "Doe", new Date(), duration, price, "", "", new Date(), 5, false, "", "", false));
    }

    /** A lesson days from today at hour:minute. */
    static Lesson lesson(int studentId, int days, int hour, int minute, int minutes, int cost) {
        Lesson l = new Lesson(at(days, hour, minute), minutes);
        l.setStudentId(studentId);
        l.setCost(cost);
        l.setId(db().addLesson(l));
        return l;
    }

    static Calendar at(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Starts the app on the schedule and lets it settle (the panel opens after a second). */
    static FrameActivity open() {
        FrameActivity a = TestApp.startSchedule();
        frames(a, 2000);
        return a;
    }

    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static DayPager pager(Activity a) {
        return a.findViewById(R.id.day_pager);
    }

    static List<LessonView> lessonViews(DayView day) {
        List<LessonView> out = new ArrayList<>();
        ViewGroup layout = day.findViewById(R.id.schedule_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof LessonView) out.add((LessonView) layout.getChildAt(i));
        }
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String time(Calendar c) {
        return DateUtils.timeToLocalString(c.getTime(), LanroViaApplication.getInstance());
    }

    static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** A touch event of a finger that went down at {@code down}, at (x,y) in window coordinates. */
    static void touch(Activity a, int action, long down, float x, float y) {
        a.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        run(20);
    }

    static void slide(Activity a, long down, float x0, float y0, float x1, float y1) {
        for (int i = 1; i <= 10; i++) touch(a, MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
    }

    static void drag(Activity a, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, down, x0, y0);
        slide(a, down, x0, y0, x1, y1);
        touch(a, MotionEvent.ACTION_UP, down, x1, y1);
        frames(a, 1500);
    }

    static void tap(Activity a, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, down, x, y);
        touch(a, MotionEvent.ACTION_UP, down, x, y);
        run(500);
    }

    /** Runs the main looper, drawing the day pager every 16 ms as Android would (its page scrolls advance on draw). */
    static void frames(Activity a, long ms) {
        View pager = a.findViewById(R.id.day_pager);
        Canvas canvas = new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            run(16);
            pager.draw(canvas);
        }
    }

    /** The window position of the focused day's timeline at hour:minute (its divider line). */
    static float[] timeline(DayView day, int hour, int minute) {
        ViewGroup layout = day.findViewById(R.id.schedule_layout);
        View divider = layout.getChildAt(2 * (hour - LanroViaApplication.getInstance().getSettings().getDayStartHour()) + minute / 30);
        int[] xy = onWindow(layout);
        return new float[]{xy[0] + layout.getWidth() / 2f, xy[1] + divider.getY()};
    }

    static int[] onWindow(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy;
    }

    /** The calendar's cell of that date in the month on screen. */
    static View calendarCell(View calendar, Calendar date) {
        run(500);
        View cell = cell(calendar, String.valueOf(date.get(Calendar.DAY_OF_MONTH)));
        assertTrue(date.getTime().toString(), cell != null);
        return cell;
    }

    private static View cell(View v, String day) {
        if (v instanceof android.widget.CheckedTextView && v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())
                && ((TextView) v).getText().toString().equals(day)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = cell(((ViewGroup) v).getChildAt(i), day);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void scheduleShowsDaysCalendarTodayAndCountdown() {
        // Today's lesson starts in 5 minutes and lasts 30; the calendar date is in yesterday's month.
        Calendar now = Calendar.getInstance();
        int soon = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 5;
        int ann = student("Ann", 60, 300);
        Lesson today = lesson(ann, 0, soon / 60, soon % 60, 30, 250);
        lesson(student("Bob", 60, 300), 1, 11, 30, 45, 400);
        int picked = at(-1, 0, 0).get(Calendar.DAY_OF_MONTH) > 3 ? -3 : 3;
        lesson(ann, picked, 9, 0, 60, 100);
        FrameActivity a = open();
        DayPager pager = pager(a);

        // Today's lesson: student's name, start, end, cost with the currency.
        List<LessonView> views = lessonViews(pager.getFocusedDayView());
        assertEquals(1, views.size());
        LessonView v = views.get(0);
        assertEquals("Ann Doe", text(v, R.id.text_view_student_name));
        assertEquals(time(today.getStartDate()), text(v, R.id.text_view_lesson_start_date));
        assertEquals(time(today.getEndDate()), text(v, R.id.text_view_lesson_view_end_date));
        assertEquals("250 " + LanroViaApplication.getInstance().getSettings().getCurrencyString(),
                text(v, R.id.text_view_lesson_view_cost));

        // Swipe left: the next day with Bob's lesson; swipe right twice: yesterday, empty.
        View vp = a.findViewById(R.id.view_pager);
        int[] p = onWindow(vp);
        float y = p[1] + vp.getHeight() / 2f, right = p[0] + vp.getWidth() * 0.8f, left = p[0] + vp.getWidth() * 0.1f;
        drag(a, right, y, left, y);
        assertTrue(sameDay(at(1, 0, 0), pager.getFocusedDayView().getDayViewDate()));
        assertEquals("Bob Doe", text(lessonViews(pager.getFocusedDayView()).get(0), R.id.text_view_student_name));
        drag(a, left, y, right, y);
        drag(a, left, y, right, y);
        assertTrue(sameDay(at(-1, 0, 0), pager.getFocusedDayView().getDayViewDate()));
        assertEquals(0, lessonViews(pager.getFocusedDayView()).size());

        // Slide the panel down by its top bar, pick a date on the calendar: the pager opens on it.
        SlidingUpPanelLayout panel = a.findViewById(R.id.frame_activity_sliding_layout);
        int[] bar = onWindow(a.findViewById(R.id.top_bar_root));
        drag(a, bar[0] + 100, bar[1] + 20, bar[0] + 110, bar[1] + 700);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        calendarCell(a.findViewById(R.id.calendar_view), at(picked, 0, 0)).performClick();
        frames(a, 1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertTrue(sameDay(at(picked, 0, 0), pager.getFocusedDayView().getDayViewDate()));
        assertEquals(time(at(0, 9, 0)), text(lessonViews(pager.getFocusedDayView()).get(0), R.id.text_view_lesson_start_date));

        // Today.
        shadowOf(a).clickMenuItem(R.id.action_today);
        frames(a, 1000);
        assertTrue(sameDay(now, pager.getFocusedDayView().getDayViewDate()));
        assertEquals(1, lessonViews(pager.getFocusedDayView()).size());

        // The countdown to the lesson; a tap hides it behind the clock, a tap on the clock shows it.
        TextView countdown = a.findViewById(R.id.text_view_count_down_timer);
        View clock = a.findViewById(R.id.image_view_timer), root = a.findViewById(R.id.count_down_timer_root);
        assertTrue(countdown.getText().toString(), countdown.isShown() && countdown.getText().toString().matches("00:0[0-5]:\\d\\d"));
        countdown.performClick();
        assertTrue(!countdown.isShown() && clock.isShown());
        clock.performClick();
        assertTrue(countdown.isShown() && !clock.isShown());
        // During the lesson it counts to its end; after the day's last lesson has ended it hides.
        run(6 * 60_000);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("00:2\\d:\\d\\d"));
        run(30 * 60_000);
        assertEquals(View.INVISIBLE, root.getVisibility());
    }

    /** A pager made in code with its callback, before any start date is set, opens on today. */
    @Test
    public void pagerMadeInCodeWithoutAStartDateOpensOnToday() {
        FrameActivity a = TestApp.startSchedule();
        DayPager made = new DayPager(a, (DayPagerCallback) Proxy.newProxyInstance(
                DayPagerCallback.class.getClassLoader(), new Class<?>[]{DayPagerCallback.class}, (p, m, args) -> null));
        run(100);
        assertTrue(sameDay(Calendar.getInstance(), made.getFocusedDayView().getDayViewDate()));
    }

    /** The day pager's adapter emptied and announced: its pager lets go of the old pages. */
    @Test
    public void emptiedDayPagerAdapterLetsItsPagesGo() {
        ViewPager days = open().findViewById(R.id.view_pager);
        assertEquals(3, days.getChildCount());
        ua.lanrovia.customviews.daypager.DayPagerAdapter adapter = (ua.lanrovia.customviews.daypager.DayPagerAdapter) days.getAdapter();
        adapter.clearAll();
        adapter.notifyDataSetChanged();
        assertEquals(0, days.getChildCount());
    }

    @Test
    public void quickAddAtATappedTime() {
        student("Ann", 60, 300);
        int bob = student("Bob", 45, 200);
        FrameActivity a = open();
        DayView day = pager(a).getFocusedDayView();
        // Tap between 14:30 and 15:00: a "+" placeholder appears an hour long around the tap.
        float[] at1430 = timeline(day, 14, 30), at1500 = timeline(day, 15, 0);
        tap(a, at1430[0], (at1430[1] + at1500[1]) / 2);
        View plus = day.findViewById(R.id.image_view_instant_lesson_plus);
        assertTrue(plus.isShown());
        tap(a, center(plus)[0], center(plus)[1]);
        LessonFormJobsTest.pickStudent(a, "Bob");
        run(500);

        List<Lesson> lessons = db().getAllLessonsFor(Calendar.getInstance());
        Lesson l = lessons.get(0);
        assertEquals("1 " + bob + " 45 200", lessons.size() + " " + l.getStudentId() + " " + l.getDurationMinutes() + " " + l.getCost());
        assertEquals(14 * 60 + 15, minuteOfDay(l.getStartDate()), 15);
        assertEquals("Bob Doe", text(lessonViews(day).get(0), R.id.text_view_student_name));
        assertEquals(time(l.getStartDate()), text(lessonViews(day).get(0), R.id.text_view_lesson_start_date));
    }

    /** A drag-and-drop event as the system sends it to the window, at (x,y) in window coordinates. */
    static void dragEvent(Activity a, int action, float x, float y) {
        a.getWindow().getDecorView().dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder()
                .setAction(action).setX(x).setY(y).build());
        run(20);
    }

    static float[] center(View v) {
        int[] xy = onWindow(v);
        return new float[]{xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f};
    }

    /** Long-press at c, slide to (x,y), rest there, lift. */
    static void moveLesson(Activity a, float[] c, float x, float y, long restMs, boolean lift) {
        long down = SystemClock.uptimeMillis();
        touch(a, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        run(700);
        slide(a, down, c[0], c[1], x, y);
        for (long t = 0; t <= restMs; t += 100) {
            touch(a, MotionEvent.ACTION_MOVE, down, x, y);
            run(80);
        }
        if (lift) touch(a, MotionEvent.ACTION_UP, down, x, y);
    }

    static int minuteOfDay(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** The first two of the day's lesson views that overlap both in time and across the cell, or "". */
    static String drawnOverEachOther(DayView day) {
        for (LessonView a : lessonViews(day)) {
            for (LessonView b : lessonViews(day)) {
                ViewGroup.MarginLayoutParams pa = (ViewGroup.MarginLayoutParams) a.getLayoutParams();
                ViewGroup.MarginLayoutParams pb = (ViewGroup.MarginLayoutParams) b.getLayoutParams();
                if (a != b && a.getLesson().getStartDate().before(b.getLesson().getEndDate())
                        && b.getLesson().getStartDate().before(a.getLesson().getEndDate())
                        && pa.leftMargin < pb.leftMargin + pb.width && pb.leftMargin < pa.leftMargin + pa.width) {
                    return text(a, R.id.text_view_student_name) + " and " + text(b, R.id.text_view_student_name);
                }
            }
        }
        return "";
    }

    @Test
    public void overlappingLessonsShareTheCellSideBySide() {
        // Ann's long lesson holds Bob's; Cid's starts after Bob's has ended but within Ann's.
        lesson(student("Ann", 180, 300), 0, 9, 0, 180, 300);
        lesson(student("Bob", 60, 300), 0, 10, 0, 60, 300);
        int cid = student("Cid", 60, 300);
        lesson(cid, 0, 11, 30, 60, 300);
        FrameActivity a = open();
        DayView day = pager(a).getFocusedDayView();
        assertEquals(3, lessonViews(day).size());
        assertEquals("", drawnOverEachOther(day));

        // A long-press takes Cid's lesson out of the columns and the release puts it back; Ann's
        // and Bob's, one inside the other, are not split apart on the way.
        LessonView cidView = null;
        for (LessonView v : lessonViews(day)) if (v.getLesson().getStudentId() == cid) cidView = v;
        float[] c = center(cidView);
        moveLesson(a, c, c[0], c[1], 200, true);
        frames(a, 500);
        assertEquals("", drawnOverEachOther(day));
    }

    @Test
    public void moveLessonWithinDayToNextDayAndToCalendarDate() {
        Lesson lesson = lesson(student("Ann", 60, 300), 0, 10, 0, 60, 250);
        FrameActivity a = open();
        DayPager pager = pager(a);
        DayView today = pager.getFocusedDayView();

        // Long-press and drag it two hours down: 12:00.
        float[] c = center(lessonViews(today).get(0));
        float dy = timeline(today, 12, 0)[1] - timeline(today, 10, 0)[1];
        moveLesson(a, c, c[0], c[1] + dy, 200, true);
        Calendar stored = db().getLesson(lesson.getId()).getStartDate();
        assertTrue(sameDay(at(0, 0, 0), stored));
        assertEquals(12 * 60, minuteOfDay(stored), 5);

        // Hold it at the right edge: the next day turns up; drop it there at about 14:00.
        c = center(lessonViews(today).get(0));
        View schedule = today.findViewById(R.id.schedule_layout);
        float edge = onWindow(schedule)[0] + schedule.getWidth() - 20;
        moveLesson(a, c, edge, c[1], 1500, false);
        frames(a, 1500);
        DayView tomorrow = pager.getFocusedDayView();
        assertTrue(sameDay(at(1, 0, 0), tomorrow.getDayViewDate()));
        float y14 = timeline(tomorrow, 14, 0)[1] + (timeline(tomorrow, 15, 0)[1] - timeline(tomorrow, 14, 0)[1]) / 2;
        dragEvent(a, DragEvent.ACTION_DRAG_STARTED, c[0], c[1]);
        for (int i = 20; i >= 0; i--) dragEvent(a, DragEvent.ACTION_DRAG_LOCATION, c[0], y14 - i);
        dragEvent(a, DragEvent.ACTION_DROP, c[0], y14);
        dragEvent(a, DragEvent.ACTION_DRAG_ENDED, c[0], y14);
        stored = db().getLesson(lesson.getId()).getStartDate();
        assertTrue(sameDay(at(1, 0, 0), stored));
        assertEquals(14 * 60, minuteOfDay(stored), 10);
        assertEquals(1, lessonViews(tomorrow).size());

        // Drag it up out of the day: the calendar shows; tap a date: the lesson moves there.
        c = center(lessonViews(tomorrow).get(0));
        moveLesson(a, c, c[0], onWindow(pager)[1] - 100, 200, true);
        frames(a, 500);
        SlidingUpPanelLayout panel = a.findViewById(R.id.frame_activity_sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        int picked = at(1, 0, 0).get(Calendar.DAY_OF_MONTH) > 3 ? -2 : 4;
        calendarCell(a.findViewById(R.id.calendar_view), at(picked, 0, 0)).performClick();
        frames(a, 1000);
        assertTrue(sameDay(at(picked, 0, 0), db().getLesson(lesson.getId()).getStartDate()));
        assertEquals(1, lessonViews(pager.getFocusedDayView()).size());
        assertEquals(1, db().getAllLessonsFor((Calendar) null).size());
    }
}
