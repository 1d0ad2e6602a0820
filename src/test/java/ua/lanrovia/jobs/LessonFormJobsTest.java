/*
 * Robolectric tests that drive the lesson form, LessonInfoActivity, the way a user does: they open
 * it from the schedule, fill it in through its cards and dialogs, save it, and then check the
 * stored lessons through db(). Each child activity is reached with TestApp.next right after the
 * click that starts it. Its result is handed back with TestApp.finishInto once it is finishing.
 * The static helpers here wrap these dialog and activity steps, and each ends by idling the main
 * looper, so the next assertion sees the work the click posted.
 */
package ua.lanrovia.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.customviews.LessonTimePickerView;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.LessonRepeatGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.jobs.ScheduleJobsTest.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LessonFormJobsTest {

    /**
     * Idles first so that any menu invalidation posted by an earlier step has run before the
     * item's enabled state is read.
     */
    static MenuItem menuItem(Activity a, int id) {
        TestApp.idle();
        return ((android.support.v7.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks the student named so in the picker that {@code from} opened, and hands the result back. */
    static void pickStudent(Activity from, String name) {
        // The picker is the activity the form started last. Only items the RecyclerView has
        // attached are searched, and every one whose name contains the text is clicked.
        Activity picker = TestApp.next(from);
        RecyclerView list = picker.findViewById(R.id.recycler_view_student_picker);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (text(item, R.id.text_view_student_list_item_name).contains(name)) {
                item.findViewById(R.id.card_view_student_item).performClick();
            }
        }
        // Fails when no item matched, because only a click on an item finishes the picker.
        assertTrue(picker.isFinishing());
        TestApp.finishInto(from, picker);
    }

    /**
     * Goes through button, so this works for both platform and support AlertDialogs.
     */
    static void positive(Dialog d) {
        button(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** Types a sum into the cost (or paid) dialog the card opened. */
    static void enterSum(Activity a, int cardId, int sum) {
        // The card's click must open a dialog that holds edit_text_price_input; getLatestDialog
        // takes that dialog.
        a.findViewById(cardId).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_text_price_input)).setText(String.valueOf(sum));
        positive(d);
    }

    static void pickTime(Activity a, int hour, int minute) {
        a.findViewById(R.id.linear_layout_start_time).performClick();
        // updateTime runs before the positive button, so the dialog's listener receives the new
        // hour and minute.
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        positive(d);
    }

    /** Weekly lessons of one repeat group from days ahead of today at 10:00, until the given day (00:00). */
    static Lesson[] weekly(int studentId, int days, int count, int untilDays, int cost) {
        // Adds the repeat group first, and its id is shared by every lesson. For example,
        // weekly(ann, -1, 3, 15, 300) gives 60-minute lessons at 10:00 yesterday and 6 and 13 days
        // ahead, all ending their repeat 15 days ahead.
        Calendar until = at(untilDays, 0, 0);
        int group = db().addLessonRepeatGroup(until.getTime());
        Lesson[] out = new Lesson[count];
        for (int i = 0; i < count; i++) {
            out[i] = new Lesson(at(days + 7 * i, 10, 0), 60);
            out[i].setStudentId(studentId);
            out[i].setCost(cost);
            out[i].setLessonRepeatGroup(new LessonRepeatGroup(group, until.getTime()));
            // Storing the returned id lets later assertions read the lesson back with getLesson.
            out[i].setId(db().addLesson(out[i]));
        }
        return out;
    }

    /**
     * getButton lives on different classes for platform and support dialogs, so instanceof picks
     * the cast.
     */
    static void button(Dialog d, int which) {
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        TestApp.idle();
    }

    @Test
    public void addLessonWithTheFormRepeatedWeekly() {
        student("Ann", 60, 300);
        student("Bob", 45, 200);
        FrameActivity frame = open();
        shadowOf(frame).clickMenuItem(R.id.action_add);
        LessonInfoActivity form = TestApp.next(frame);
        // Save stays off until a student is picked.
        assertFalse(menuItem(form, R.id.action_save_lesson).isEnabled());

        // Student.
        form.findViewById(R.id.card_view_student_preview_layout).performClick();
        pickStudent(form, "Bob");
        assertEquals("Bob Doe", text(form.getWindow().getDecorView(), R.id.text_view_student_preview_name));
        assertTrue(menuItem(form, R.id.action_save_lesson).isEnabled());

        // Date: a day of this month other than today; time 15:20; duration 45 + 10 min; cost 350.
        int dayOffset = at(0, 0, 0).get(Calendar.DAY_OF_MONTH) > 3 ? -2 : 2;
        form.findViewById(R.id.card_view_lesson_date).performClick();
        calendarCell(form.findViewById(R.id.lesson_date_calendar_view), at(dayOffset, 0, 0)).performClick();
        pickTime(form, 15, 20);
        form.findViewById(R.id.linear_layout_time_picker_duration).performClick();
        Dialog duration = ShadowDialog.getLatestDialog();
        duration.findViewById(R.id.minutes_entry).findViewById(R.id.value_entry_increment).performClick();
        duration.findViewById(R.id.minutes_entry).findViewById(R.id.value_entry_increment).performClick();
        positive(duration);
        enterSum(form, R.id.card_view_lesson_cost, 350);

        // Weekly repeat until the 20th of next month (the 27th when the default, a month from today, is the 20th).
        form.findViewById(R.id.card_view_repeat_lesson).performClick();
        form.findViewById(R.id.card_view_repeat_until_date).performClick();
        Calendar until = at(0, 0, 0);
        // The day is set before the month is added, so a 31st today cannot be clipped by a shorter
        // next month.
        until.set(Calendar.DAY_OF_MONTH, until.get(Calendar.DAY_OF_MONTH) == 20 ? 27 : 20);
        until.add(Calendar.MONTH, 1);
        calendarCell(form.findViewById(R.id.material_calendar_repeat_limit), until).performClick();

        shadowOf(form).clickMenuItem(R.id.action_save_lesson);
        // Saving finishes the form; finishInto then delivers its result to the schedule.
        assertTrue(form.isFinishing());
        TestApp.finishInto(frame, form);
        frames(frame, 1500);

        // The lesson and its weekly copies before the until date are stored.
        Calendar start = at(dayOffset, 15, 20);
        int count = 0;
        // Walks the weekly dates before the until date, and each must hold one lesson at 15:20
        // lasting 55 minutes and costing 350.
        for (Calendar day = at(dayOffset, 15, 20); day.before(until); day.add(Calendar.DAY_OF_MONTH, 7), count++) {
            Lesson l = db().getAllLessonsFor(day).get(0);
            assertEquals(time(day) + " 55 350", time(l.getStartDate()) + " " + l.getDurationMinutes() + " " + l.getCost());
            assertTrue(l.getLessonRepeatGroup().getId() >= 0);
        }
        // The total equals the walked count, so no copy lands on or after the until date.
        assertEquals(count, db().getAllLessonsFor((Calendar) null).size());
        // The fewest possible: today the 31st gives a start on the 29th and an end on the 20th of
        // next month, which leaves the 29th, 5th, 12th and 19th.
        assertTrue(count >= 4);

        // Shown on its day.
        // A repeated lesson: the schedule asks "only this / all" first.
        positive(ShadowDialog.getLatestDialog());
        frames(frame, 1000);
        assertTrue(sameDay(start, pager(frame).getFocusedDayView().getDayViewDate()));
        assertEquals("Bob Doe", text(lessonViews(pager(frame).getFocusedDayView()).get(0), R.id.text_view_student_name));

        // A week on, the reopened lesson shows the picked until date; its new time and cost, for "all",
        // reach exactly the series' lessons from it up to that date.
        View vp = frame.findViewById(R.id.view_pager);
        int[] p = onWindow(vp);
        // Each drag runs right to left across the pager, so seven of them go forward one week.
        for (int i = 0; i < 7; i++) drag(frame, p[0] + vp.getWidth() * 0.8f, p[1] + 100, p[0] + vp.getWidth() * 0.1f, p[1] + 100);
        float[] c = center(lessonViews(pager(frame).getFocusedDayView()).get(0));
        tap(frame, c[0], c[1]);
        LessonInfoActivity second = TestApp.next(frame);
        // The pattern keeps the trailing space that the view's text carries.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy ").format(until.getTime()),
                text(second.getWindow().getDecorView(), R.id.text_view_repeat_until_date));
        enterSum(second, R.id.card_view_lesson_cost, 390);
        pickTime(second, 16, 40);
        shadowOf(second).clickMenuItem(R.id.action_save_lesson);
        TestApp.finishInto(frame, second);
        // Here the negative button answers "all".
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        int week = 0;
        for (Calendar day = at(dayOffset, 15, 20); day.before(until); day.add(Calendar.DAY_OF_MONTH, 7), week++) {
            java.util.List<Lesson> l = db().getAllLessonsFor(day);
            assertEquals(1, l.size());
            // The first week's lesson comes before the reopened one and keeps 15:20 and 350. Every
            // later one has 16:40 and 390.
            assertEquals(week == 0 ? time(day) + " 350" : time(at(0, 16, 40)) + " 390", time(l.get(0).getStartDate()) + " " + l.get(0).getCost());
        }
        // Editing for all moves the lessons without adding or removing any.
        assertEquals(count, db().getAllLessonsFor((Calendar) null).size());
    }

    @Test
    public void openLessonFromTimelineEditAndApplyToAll() {
        int ann = student("Ann", 60, 300);
        // Three weekly lessons: yesterday, and 6 and 13 days ahead, repeating until 15 days ahead.
        Lesson[] series = weekly(ann, -1, 3, 15, 300);
        FrameActivity frame = open();
        // Swipe to yesterday and tap its lesson: the form opens in view mode, Save off.
        View vp = frame.findViewById(R.id.view_pager);
        int[] p = onWindow(vp);
        // A drag left to right goes back one day, to yesterday.
        drag(frame, p[0] + vp.getWidth() * 0.1f, p[1] + 100, p[0] + vp.getWidth() * 0.8f, p[1] + 100);
        float[] c = center(lessonViews(pager(frame).getFocusedDayView()).get(0));
        tap(frame, c[0], c[1]);
        // The form is turned before the edit: made anew, it saves what it shows.
        LessonInfoActivity form = Robolectric.buildActivity(LessonInfoActivity.class,
                shadowOf(frame).getNextStartedActivity()).setup().recreate().get();
        TestApp.idle();
        assertEquals(LessonInfoActivity.MODE_VIEW, form.getIntent().getStringExtra(LessonInfoActivity.KEY_LESSON_INFO_ACTIVITY_MODE));
        assertEquals("300 " + LanroViaApplication.getInstance().getSettings().getCurrencyString(),
                text(form.getWindow().getDecorView(), R.id.text_view_lesson_paid));
        assertFalse(menuItem(form, R.id.action_save_lesson).isEnabled());

        enterSum(form, R.id.card_view_lesson_cost, 500);
        enterSum(form, R.id.card_view_lesson_paid, 200);
        pickTime(form, 12, 15);
        assertTrue(menuItem(form, R.id.action_save_lesson).isEnabled());
        shadowOf(form).clickMenuItem(R.id.action_save_lesson);
        TestApp.finishInto(frame, form);

        // The series: "only this" or "all" is asked; all.
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        frames(frame, 1000);
        Lesson edited = db().getLesson(series[0].getId());
        assertEquals(500, edited.getCost());
        assertEquals(200, edited.getPaid());
        assertEquals(time(at(-1, 12, 15)), time(edited.getStartDate()));
        for (int week = 0; week < 3; week++) {
            java.util.List<Lesson> day = db().getAllLessonsFor(at(-1 + 7 * week, 0, 0));
            assertEquals(1, day.size());
            assertEquals(500, day.get(0).getCost());
            assertEquals(time(at(-1, 12, 15)), time(day.get(0).getStartDate()));
        }
        assertEquals(3, db().getAllLessonsFor((Calendar) null).size());
        // Shown on yesterday's timeline at its new time.
        assertTrue(sameDay(at(-1, 0, 0), pager(frame).getFocusedDayView().getDayViewDate()));
        assertEquals(time(at(-1, 12, 15)), text(lessonViews(pager(frame).getFocusedDayView()).get(0), R.id.text_view_lesson_start_date));
    }

    /** The lesson time picker made in code shows the start, duration and end it is given. */
    @Test
    public void timePickerMadeInCodeShowsItsTimes() {
        // Built with a live activity as context. The end time follows from the start plus the
        // duration: 14:30 plus 90 minutes is 16:00.
        LessonTimePickerView picker = new LessonTimePickerView(TestApp.startSchedule());
        picker.setStartValues(at(0, 14, 30), 90);
        assertEquals(time(at(0, 14, 30)) + " " + time(at(0, 16, 0)),
                text(picker, R.id.text_view_start_time) + " " + text(picker, R.id.text_view_end_time));
        picker.findViewById(R.id.linear_layout_start_time).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }
}
