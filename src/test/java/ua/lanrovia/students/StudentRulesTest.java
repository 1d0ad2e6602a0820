package ua.lanrovia.students;

import android.app.Activity;
import android.app.Dialog;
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

/** The rules the student jobs rest on: the free limits, saving a student, the debt sums. */
@RunWith(RobolectricTestRunner.class)
public class StudentRulesTest {

    /** The billing stand-in's answer is showing; it is closed for the next check. */
    private static void assertPurchaseFlow(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.message_purchases_unavailable),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void freeUserSeesAndAddsOnlyTwoStudents() {
        addStudent("Cid", "Dunn", "", false);
        addStudent("Bob", "Crane", "", true);
        addStudent("Anna", "Bell", "", false);
        FrameActivity frame = openStudents();
        // The first two by name, a graduated one included, fill the free list and the limit.
        assertEquals(List.of("Anna Bell"), names(frame));
        TextView upgrade = frame.findViewById(R.id.text_view_upgrade_to_pro);
        assertTrue(upgrade.isShown());
        assertTrue(upgrade.getText().toString().contains("2"));
        tap(frame, R.id.action_add);
        assertNull(shadowOf(frame).getNextStartedActivity());
        assertPurchaseFlow(frame);
        click(frame, R.id.text_view_upgrade_to_pro);
        assertPurchaseFlow(frame);

        // A deleted student frees a place, where the third shows; the pro version lifts the limit.
        db().deleteStudent(db().getStudents("", null, null, true).get(0));
        assertEquals("Cid", stored(1).getName());
        TestApp.setPro(true);
        addStudent("Dan", "Ross", "", false);
        assertEquals(3, db().getStudents("", null, null, null).size());
        assertTrue(openAddForm(frame) instanceof StudentInfoActivity);
    }

    @Test
    public void lessonsTabRefusesAThirdLessonOfTheDayForAFreeUser() {
        int anna = addStudent("Anna", "Bell", "", false);
        addLesson(anna, 0, 100, -1);
        addLesson(anna, 0, 100, -1);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openLessonsTab(frame);
        tap(info, R.id.menu_item_add_lesson);
        Activity lessonForm = TestApp.next(info);
        tap(lessonForm, R.id.action_save_lesson);
        TestApp.finishInto(info, lessonForm);
        assertEquals(2, db().getAllLessonsFor(db().getStudent(anna)).size());
        okLatestDialog(); // "Upgrade" on the limit alert
        assertPurchaseFlow(info);
    }

    @Test
    public void saveNeedsANameAndAChange() {
        addStudent("Anna", "Bell", "555-1", false);
        FrameActivity frame = openStudents();
        StudentInfoActivity form = openAddForm(frame);
        type(form, R.id.edit_text_student_last_name, "Evans");
        type(form, R.id.edit_text_student_name, "   ");
        assertFalse(item(form, R.id.menu_item_student_info_save).isEnabled());

        StudentInfoActivity info = openFirst(frame);
        tap(info, R.id.menu_item_student_info_edit);
        assertFalse(item(info, R.id.menu_item_student_info_save).isEnabled());
        type(info, R.id.edit_text_student_details, "Grade 7");
        assertTrue(item(info, R.id.menu_item_student_info_save).isEnabled());
        type(info, R.id.edit_text_student_name, "");
        assertFalse(item(info, R.id.menu_item_student_info_save).isEnabled());
    }

    @Test
    public void aCopyKeepsTheDeletedMarkAndABlankStudentsUnsetDates() {
        // A deleted student, copied and saved again, stays deleted and out of the list.
        int anna = addStudent("Anna", "Bell", "", false);
        db().deleteStudent(db().getStudent(anna));
        db().updateStudent(new Student(db().getStudent(anna)));
        assertEquals(0, db().getStudents("", null, null, null).size());
        assertTrue(db().getStudent(anna).isDeleted());

        // The blank student a new form starts from copies with its dates still unset.
        Student blank = new Student(Student.defaultEmpty());
        assertNull(blank.getBirthDate());
        assertNull(blank.getDateCreated());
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
        addLesson(cid, -1, 100, 100);
        addLesson(cid, 2, 500, -1);
        FrameActivity frame = openStudents();
        // A past lesson with no payment entered counts as paid; a future one counts not at all.
        assertEquals(150, db().getStudentDebtSum(anna));
        assertEquals(2, db().studentDebtInfoList(anna).size());
        assertEquals(-200, db().getStudentDebtSum(bob));
        assertEquals(0, db().getStudentDebtSum(cid));
        assertEquals("150 USD debt", text(studentRow(frame, 0), R.id.text_view_student_debt_sum));
        assertEquals("200 USD overpay", text(studentRow(frame, 1), R.id.text_view_student_debt_sum));
        assertNull(text(studentRow(frame, 2), R.id.text_view_student_debt_sum));

        // Cid, who paid in full, owes 0: between Bob's overpay and Anna's debt.
        click(frame, R.id.radio_button_order_debts);
        assertEquals(List.of("Bob Crane", "Cid Dunn", "Anna Bell"), names(frame));
        click(frame, R.id.image_view_order_direction);
        assertEquals(List.of("Anna Bell", "Cid Dunn", "Bob Crane"), names(frame));
    }
}
