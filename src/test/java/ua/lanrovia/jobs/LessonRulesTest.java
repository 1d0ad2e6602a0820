/*
 * Tests how a save of one lesson in a weekly repeat series is applied to the rest. Each test
 * builds a four-lesson series at cost 300 and opens the schedule. It then edits one lesson through
 * its form and checks the stored lessons. Saving a changed cost raises a dialog: its positive
 * button limits the change to that lesson, and its negative button carries it on to the later
 * lessons. Turning repeat off deletes the later lessons.
 */
package ua.lanrovia.jobs;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ua.lanrovia.TestApp;
import ua.lanrovia.R;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.structure.Lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.jobs.LessonFormJobsTest.*;
import static ua.lanrovia.jobs.ScheduleJobsTest.*;

/** The repeat-group rules under the lesson jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LessonRulesTest {

    /** Opens the lesson's form from the schedule, as a tap on it does. */
    private static LessonInfoActivity openForm(FrameActivity frame, Lesson lesson) {
        // View mode with the lesson's id is what a tap on a schedule lesson sends. Going through
        // the frame lets TestApp.next hand back the form it started.
        Intent intent = new Intent(frame, LessonInfoActivity.class);
        intent.putExtra(LessonInfoActivity.KEY_LESSON_INFO_ACTIVITY_MODE, LessonInfoActivity.MODE_VIEW);
        intent.putExtra(LessonInfoActivity.KEY_CLICKED_LESSON_ID, lesson.getId());
        frame.startLessonInfoActivity(intent);
        return TestApp.next(frame);
    }

    private static void save(FrameActivity frame, LessonInfoActivity form) {
        // Saving finishes the form, and finishInto passes it back to the frame, so the frame sees
        // the result as it would on a device.
        shadowOf(form).clickMenuItem(R.id.action_save_lesson);
        TestApp.finishInto(frame, form);
    }

    private static int cost(Lesson l) {
        // Reads the cost from the database, since the Lesson objects in the series array keep the
        // values they were created with.
        return db().getLesson(l.getId()).getCost();
    }

    @Test
    public void onlyThisChangesOneLessonAllChangesItAndTheLaterOnes() {
        Lesson[] series = weekly(student("Ann", 60, 300), 1, 4, 25, 300);
        FrameActivity frame = open();

        LessonInfoActivity form = openForm(frame, series[1]);
        enterSum(form, R.id.card_view_lesson_cost, 400);
        save(frame, form);
        // The positive answer keeps the new cost on this lesson alone, so lessons 0, 2 and 3 stay
        // at 300.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, cost(series[0]));
        assertEquals(400, cost(series[1]));
        assertEquals(300, cost(series[2]));
        assertEquals(300, cost(series[3]));

        form = openForm(frame, series[1]);
        enterSum(form, R.id.card_view_lesson_cost, 500);
        save(frame, form);
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Lets the main looper run for 500 ms so the later lessons are updated before they are
        // checked.
        run(500);
        assertEquals(300, cost(series[0]));
        assertEquals(500, cost(series[1]));
        for (int week = 2; week < 4; week++) {
            // Finds each later lesson by its date, day 1 + 7 * week from today (days 15 and 22),
            // not by its stored id.
            assertEquals(500, db().getAllLessonsFor(at(1 + 7 * week, 0, 0)).get(0).getCost());
        }
        // A null day returns every lesson, and the count of 4 shows that the series-wide change
        // neither added nor lost a lesson.
        assertEquals(4, db().getAllLessonsFor((Calendar) null).size());
    }

    @Test
    public void repeatSwitchedOffDropsTheLaterLessonsOfTheSeries() {
        Lesson[] series = weekly(student("Ann", 60, 300), 1, 4, 25, 300);
        FrameActivity frame = open();
        LessonInfoActivity form = openForm(frame, series[1]);
        form.findViewById(R.id.card_view_repeat_lesson).performClick();
        save(frame, form);
        run(500);
        assertEquals(300, cost(series[0]));
        // A repeat-group id of -1 shows that the edited lesson has left its group.
        assertEquals(-1, db().getLesson(series[1].getId()).getLessonRepeatGroup().getId());
        assertNull(db().getLesson(series[2].getId()));
        assertNull(db().getLesson(series[3].getId()));
        // Only series[0] and series[1] remain.
        assertEquals(2, db().getAllLessonsFor((Calendar) null).size());
    }
}
