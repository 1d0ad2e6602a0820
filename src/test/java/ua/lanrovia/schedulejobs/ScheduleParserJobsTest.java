/*
 * Drives the schedule screen's text parser through its menus under Robolectric, then checks what
 * ends up in the database and on the focused day. Each test starts the schedule and opens the
 * parser from the frame's menu. It sets text whose day headers come from today(), so lessons land
 * on today or tomorrow, and clicks the parse item. Students and lessons are then read back through
 * the shared DataBaseHelper. Because of the in-place executor set before each test, the parse
 * result is stored by the time the click returns, and frames() then advances the main looper so
 * the day view can rebuild.
 */
package ua.lanrovia.schedulejobs;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.TextToScheduleParserActivity;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.customviews.daypager.DayPager;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7, job 9: the text-to-schedule parser opened from the schedule's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleParserJobsTest {

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, because Calendar numbers Sunday 1 through
     * Saturday 7; for example Monday (2) maps to "Mon".
     */
    private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Read from the application singleton when the test instance is built, so every assertion
     * queries the helper the application exposes.
     */
    private final DataBaseHelper db = LanroViaApplication.getInstance().getDataBaseHelper();

    @Before
    public void runParserTaskInPlace() {
        // The parser's AsyncTask then runs at once on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void parsedTextBecomesWeeklyLessonsAndClearRemovesThem() {
        FrameActivity frame = TestApp.startSchedule();
        // Lets the schedule's delayed start-up work run before its menu is used.
        frames();
        TextToScheduleParserActivity parser = openParser(frame);
        ((EditText) parser.findViewById(R.id.edit_text_parse_schedule)).setText(today(0) + "\nAnn Lee 17:30 45min\n");
        shadowOf(parser).clickMenuItem(R.id.action_parse_schedule);
        TestApp.idle();
        // A successful parse finishes the parser activity on its own.
        assertTrue(parser.isFinishing());
        TestApp.finishInto(frame, parser);
        // After returning to the frame, the schedule gets three seconds of looper time to reload
        // before its views are counted.
        frames();

        // Exactly one student must come out of the single lesson line.
        List<Student> students = db.getStudents("", null, null, null);
        assertEquals(1, students.size());
        assertEquals("Lee", students.get(0).getLastName());
        assertEquals(45, students.get(0).getBaseLessonDuration());
        // The lesson list for today's date; get(0) is the only lesson the text gave today.
        Lesson lesson = db.getAllLessonsFor(Calendar.getInstance()).get(0);
        assertEquals(17, lesson.getStartDate().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, lesson.getStartDate().get(Calendar.MINUTE));
        assertEquals(45, lesson.getDurationMinutes());
        // Weekly, for two months: today and 8 more weeks.
        assertEquals(9, db.getAllLessonsFor(students.get(0)).size());
        // The focused day must draw the new lesson as a single LessonView, not just store it.
        assertEquals(1, lessonViewCount(frame));

        parser = openParser(frame);
        shadowOf(parser).clickMenuItem(R.id.action_clear_lessons);
        // Unlike parsing, clearing leaves the parser open, so the test returns to the frame
        // itself.
        assertFalse(parser.isFinishing());
        TestApp.finishInto(frame, parser);
        frames();

        // The cast to Calendar picks that overload of getAllLessonsFor over the Student one when
        // passing null.
        assertTrue(db.getAllLessonsFor((Calendar) null).isEmpty());
        assertTrue(db.getStudents("", null, null, null).isEmpty());
        assertEquals(0, lessonViewCount(frame));
    }

    @Test
    public void parserReadsNamesTimesDurationsAndPhonesPerLine() {
        FrameActivity frame = TestApp.startSchedule();
        // Two day headers: today with four named lines and one bare time, then tomorrow with a
        // second lesson for Benjamin Ray.
        TextToScheduleParserActivity parser = openParser(frame);
        // "Benjamin" holds "min" but is a name (it used to crash the parser), "Monica"
        // starts with a day but stays a name, and a time without a name gives no lesson.
        ((EditText) parser.findViewById(R.id.edit_text_parse_schedule)).setText(
                today(0) + "\nBenjamin Ray 09:00 +380501234567\n\nZoe 10:00\n08:00\nMonica 11:00\n"
                        + today(1) + "\nBenjamin Ray 12:00 30min\n");
        shadowOf(parser).clickMenuItem(R.id.action_parse_schedule);
        TestApp.idle();

        List<Student> students = db.getStudents("", null, null, null);
        // One-word names such as Zoe still give students; the entry at index 1 must carry the last
        // name "Blank".
        assertEquals(2, students.size());
        Student benjamin = students.get(0);
        assertEquals("Benjamin", benjamin.getName());
        assertEquals("+380501234567", benjamin.getPhoneNumber());
        // Benjamin's first line gives no duration, and his later "30min" line leaves his base
        // duration at 60.
        assertEquals(60, benjamin.getBaseLessonDuration());
        assertEquals("Blank", students.get(1).getLastName());

        List<Lesson> today = db.getAllLessonsFor(Calendar.getInstance());
        // Today holds Benjamin at 09:00, Zoe at 10:00 and Monica at 11:00; the bare "08:00" line
        // adds none, and the 11:00 lesson is expected at index 2.
        assertEquals(3, today.size());
        assertEquals("Monica", db.getStudent(today.get(2).getStudentId()).getName());
        // The first lesson's cost is expected to be 100 although the text names no price.
        assertEquals(100, today.get(0).getCost());
        Calendar tomorrow = Calendar.getInstance();
        // Same day as today(1), so it matches the second header in the text.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Lesson second = db.getAllLessonsFor(tomorrow).get(0);
        // The same name on another day is the same student; the line's own duration counts.
        assertEquals(benjamin.getId(), second.getStudentId());
        assertEquals(30, second.getDurationMinutes());
    }

    /**
     * Clicks the frame's parser menu item and takes the activity it started as the parser
     * instance.
     */
    private static TextToScheduleParserActivity openParser(FrameActivity frame) {
        shadowOf(frame).clickMenuItem(R.id.action_parse_schedule_text);
        return TestApp.next(frame);
    }

    /**
     * The name of today's weekday, or of a later one, as the parser expects it.
     */
    private static String today(int daysLater) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysLater);
        // For example, a Wednesday gives DAY_OF_WEEK 4, index 3, "Wed"; adding days lets Calendar
        // roll over month ends.
        return DAYS[day.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Counts only direct children of the focused day's schedule layout that are LessonViews,
     * ignoring any other child.
     */
    private static int lessonViewCount(FrameActivity frame) {
        ViewGroup schedule = (ViewGroup) ((DayPager) frame.findViewById(R.id.day_pager)).getFocusedDayView()
                .findViewById(R.id.schedule_layout);
        int count = 0;
        for (int i = 0; i < schedule.getChildCount(); i++) {
            if (schedule.getChildAt(i) instanceof LessonView) {
                count++;
            }
        }
        return count;
    }

    private static void frames() {
        // Advances the main looper's virtual clock by three seconds, running posted and delayed
        // tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
