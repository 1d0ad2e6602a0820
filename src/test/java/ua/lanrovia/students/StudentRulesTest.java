package ua.lanrovia.students;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoActivity;
import ua.lanrovia.structure.Student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.students.StudentJobsTest.*;

/** The rules the student jobs rest on: the free limit of two students and the debt sums. */
@RunWith(RobolectricTestRunner.class)
public class StudentRulesTest {

    @Test
    public void freeUserSeesAndAddsOnlyTwoStudents() {
        addStudent("Cid", "Dunn", "", false);
        addStudent("Bob", "Crane", "", true);
        addStudent("Anna", "Bell", "", false);
        FrameActivity frame = openStudents();
        // The first two by name, graduated ones included, fill the free list and the limit.
        assertEquals(List.of("Anna Bell"), names(frame));
        TextView upgrade = frame.findViewById(R.id.text_view_upgrade_to_pro);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertTrue(upgrade.getText().toString().contains("2"));
        tap(frame, R.id.action_add);
        assertNull(shadowOf(frame).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        upgrade.performClick();
        TestApp.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, db().getStudents("", null, null, null).size());

        // A deleted student frees a place: the third shows, and with one left the form opens.
        db().deleteStudent(db().getStudents("", null, null, true).get(0));
        assertEquals("Cid", db().getStudents("", null, null, null).get(1).getName());
        db().deleteStudent(db().getStudents("", null, null, null).get(1));
        tap(frame, R.id.action_add);
        assertTrue(TestApp.next(frame) instanceof StudentInfoActivity);

    }

    @Test
    public void proUserHasNoLimit() {
        TestApp.setPro(true);
        addStudent("Anna", "Bell", "", false);
        addStudent("Bob", "Crane", "", false);
        addStudent("Cid", "Dunn", "", false);
        FrameActivity frame = openStudents();
        assertEquals(3, names(frame).size());
        assertEquals(View.GONE, frame.findViewById(R.id.text_view_upgrade_to_pro).getVisibility());
        tap(frame, R.id.action_add);
        assertTrue(TestApp.next(frame) instanceof StudentInfoActivity);
    }

    @Test
    public void debtSumsAndDebtOrder() {
        TestApp.setPro(true);
        int anna = addStudent("Anna", "Bell", "", false);
        int bob = addStudent("Bob", "Crane", "", false);
        int cid = addStudent("Cid", "Dunn", "", false);
        addLesson(anna, -3, 300, 100);
        addLesson(anna, -2, 200, 250);
        addLesson(anna, -1, 100, -1);
        addLesson(anna, 2, 500, -1);
        addLesson(bob, -1, 100, 300);
        addLesson(cid, 2, 500, -1);
        FrameActivity frame = openStudents();
        // A past lesson with no payment entered counts as paid; a future one counts not at all.
        assertEquals(150, db().getStudentDebtSum(anna));
        assertEquals(2, db().studentDebtInfoList(anna).size());
        assertEquals(-200, db().getStudentDebtSum(bob));
        assertEquals(0, db().getStudentDebtSum(cid));
        assertEquals("150 USD debt", text(row(frame, R.id.recycler_view_student_picker, 0), R.id.text_view_student_debt_sum));
        assertEquals("200 USD overpay", text(row(frame, R.id.recycler_view_student_picker, 1), R.id.text_view_student_debt_sum));
        assertNull(text(row(frame, R.id.recycler_view_student_picker, 2), R.id.text_view_student_debt_sum));

        ((RadioButton) frame.findViewById(R.id.radio_button_order_debts)).performClick();
        TestApp.idle();
        assertEquals(List.of("Bob Crane", "Cid Dunn", "Anna Bell"), names(frame));
        frame.findViewById(R.id.image_view_order_direction).performClick();
        TestApp.idle();
        assertEquals(List.of("Anna Bell", "Cid Dunn", "Bob Crane"), names(frame));
    }
}
