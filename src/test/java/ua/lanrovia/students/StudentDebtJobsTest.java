/*
 * Checks the debt card on a student's info screen: editing a lesson's paid amount, settling by
 * swipe, and exporting debts to an .xls file read back with jxl. It reuses the static helpers of
 * StudentJobsTest. openAnnaWithDebts must run first, because it stores the student and her two
 * past lessons and sets the anna and frame fields the other helpers read.
 */
package ua.lanrovia.students;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoActivity;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.students.StudentJobsTest.*;

/** A student's debts on the info screen: settle, edit the paid amount, export. */
@RunWith(RobolectricTestRunner.class)
public class StudentDebtJobsTest {

    /**
     * The stored student's id, set by openAnnaWithDebts and read by paid().
     */
    private int anna;
    private FrameActivity frame;

    /** Anna owes 200 for one lesson and overpaid 50 for another. */
    private StudentInfoActivity openAnnaWithDebts() {
        anna = addStudent("Anna", "Bell", "", false);
        // Cost 300 with 100 paid leaves 200 owed, and cost 200 with 250 paid is 50 overpaid,
        // netting the 150 debt checked below.
        addLesson(anna, -3, 300, 100);
        addLesson(anna, -2, 200, 250);
        frame = openStudents();
        return openFirst(frame);
    }

    private String total(StudentInfoActivity info) {
        // Null once the debt card's sum is hidden.
        return text(info.findViewById(R.id.card_view_student_info_debt), R.id.text_view_student_info_debt_sum);
    }

    private int paid(int lesson) {
        // Indexes the student's lessons in the order the helper returns them; the assertions treat
        // index 0 as the 300 lesson and 1 as the 200 one.
        return db().getAllLessonsFor(db().getStudent(anna)).get(lesson).getPaid();
    }

    @Test
    public void editPaidAmountAndSwipeToSettle() {
        StudentInfoActivity info = openAnnaWithDebts();
        // One debt row for each of the two lessons.
        assertEquals(2, ((RecyclerView) info.findViewById(R.id.recycler_view_student_debts)).getAdapter().getItemCount());
        assertEquals("150 USD debt", total(info));

        row(info, R.id.recycler_view_student_debts, 0).findViewById(R.id.relative_layout_clickable_debt_list_item).performClick();
        TestApp.idle();
        EditText paid = ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_price_input);
        // The dialog opens prefilled with the 100 already paid on row 0.
        assertEquals("100", paid.getText().toString());
        paid.setText("300");
        okLatestDialog();
        assertEquals(300, paid(0));
        assertEquals(StudentInfoFragment.RESULT_STUDENT_INFO_CHANGED, shadowOf(info).getResultCode());
        // Paying 300 clears the first debt, leaving only the 50 overpay; the result code tells the
        // caller the student changed.
        assertEquals("50 USD overpay", total(info));

        // The swipe as ItemTouchHelper ends it: the callback's onSwiped for a left swipe.
        RecyclerView debts = laidOut(info, R.id.recycler_view_student_debts);
        // The lesson now fully paid has dropped out, leaving one row.
        assertEquals(1, debts.getAdapter().getItemCount());
        // Reads ItemTouchHelper's private mCallback by reflection, assuming the helper is the
        // list's second item decoration.
        ItemTouchHelper.SimpleCallback callback = ReflectionHelpers.getField(debts.getItemDecorationAt(1), "mCallback");
        RecyclerView.ViewHolder holder = debts.findViewHolderForAdapterPosition(0);
        // Rows may only be swiped left.
        assertEquals(ItemTouchHelper.LEFT, callback.getSwipeDirs(debts, holder));
        callback.onSwiped(holder, ItemTouchHelper.LEFT);
        TestApp.idle();
        // Settling sets the overpaid lesson's paid amount from 250 down to its cost of 200.
        assertEquals(200, paid(1));
        // With no debt or overpay left, the whole card is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.card_view_student_info_debt).getVisibility());
        info.finish();
        TestApp.finishInto(frame, info);
        // The student's row in the list no longer shows a debt sum.
        assertNull(text(studentRow(frame, 0), R.id.text_view_student_debt_sum));
    }

    @Test
    public void exportDebtsToExcel() throws Exception {
        StudentInfoActivity info = openAnnaWithDebts();
        info.findViewById(R.id.text_view_student_info_debt_details).performClick();
        // The export runs in the background; its end opens the file in a viewer.
        Intent view = null;
        // The export runs off the main thread, so the loop polls up to 200 times every 20 ms,
        // idling the looper each time to deliver its end, and skips any started intent that is not
        // ACTION_VIEW.
        for (int i = 0; i < 200 && (view == null || !Intent.ACTION_VIEW.equals(view.getAction())); i++) {
            Thread.sleep(20);
            TestApp.idle();
            view = shadowOf(info).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(Environment.getExternalStorageDirectory(), "TeacherAssistantReports/AssistantReport.xls");
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        // A header row plus one row per lesson.
        assertEquals(3, sheet.getRows());
        assertEquals("lesson cost", sheet.getCell(1, 0).getContents());
        // Column 1 is the cost and column 3 the remaining debt: 300 − 100 = 200 and 200 − 250 =
        // −50.
        assertEquals("300 200", sheet.getCell(1, 1).getContents() + " " + sheet.getCell(3, 1).getContents());
        assertEquals("200 -50", sheet.getCell(1, 2).getContents() + " " + sheet.getCell(3, 2).getContents());
    }
}
