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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.students.StudentJobsTest.*;

@RunWith(RobolectricTestRunner.class)
public class StudentDebtJobsTest {

    private int anna;

    private StudentInfoActivity openAnnaWithDebts(FrameActivity[] frameOut) {
        anna = addStudent("Anna", "Bell", "", false);
        addLesson(anna, -3, 300, 100);
        addLesson(anna, -2, 200, 250);
        FrameActivity frame = openStudents();
        frameOut[0] = frame;
        return openFirst(frame);
    }

    @Test
    public void editPaidAmountAndSwipeToSettle() throws Exception {
        FrameActivity[] frame = new FrameActivity[1];
        StudentInfoActivity info = openAnnaWithDebts(frame);
        RecyclerView debts = info.findViewById(R.id.recycler_view_student_debts);
        assertEquals(2, debts.getAdapter().getItemCount());
        System.out.println("sum " + text(info.findViewById(R.id.card_view_student_info_debt), R.id.text_view_student_info_debt_sum));

        row(info, R.id.recycler_view_student_debts, 0).findViewById(R.id.relative_layout_clickable_debt_list_item).performClick();
        TestApp.idle();
        EditText paid = ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_price_input);
        assertEquals("100", paid.getText().toString());
        paid.setText("300");
        okLatestDialog();
        assertEquals(300, db().getAllLessonsFor(db().getStudent(anna)).get(0).getPaid());
        assertEquals(99, shadowOf(info).getResultCode());
        debts = info.findViewById(R.id.recycler_view_student_debts);
        assertEquals(1, debts.getAdapter().getItemCount());
        System.out.println("sum " + text(info.findViewById(R.id.card_view_student_info_debt), R.id.text_view_student_info_debt_sum));

        ItemTouchHelper helper = (ItemTouchHelper) debts.getItemDecorationAt(1);
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        RecyclerView.ViewHolder holder = laidOut(debts).findViewHolderForAdapterPosition(0);
        assertEquals(ItemTouchHelper.LEFT, ((ItemTouchHelper.SimpleCallback) callback).getSwipeDirs(debts, holder));
        callback.onSwiped(holder, ItemTouchHelper.LEFT);
        TestApp.idle();
        assertEquals(200, db().getAllLessonsFor(db().getStudent(anna)).get(1).getPaid());
        assertEquals(0, db().getStudentDebtSum(anna));
        assertEquals(View.GONE, info.findViewById(R.id.card_view_student_info_debt).getVisibility());
    }

    @Test
    public void exportDebtsToExcel() throws Exception {
        FrameActivity[] frame = new FrameActivity[1];
        StudentInfoActivity info = openAnnaWithDebts(frame);
        info.findViewById(R.id.text_view_student_info_debt_details).performClick();
        // The export runs in the background; its end opens the file in a viewer.
        Intent view = null;
        for (int i = 0; i < 200 && (view == null || !Intent.ACTION_VIEW.equals(view.getAction())); i++) {
            Thread.sleep(20);
            TestApp.idle();
            view = shadowOf(info).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(Environment.getExternalStorageDirectory(), "TeacherAssistantReports/AssistantReport.xls");
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals(3, sheet.getRows());
        assertEquals("lesson cost", sheet.getCell(1, 0).getContents());
        assertEquals("300", sheet.getCell(1, 1).getContents());
        assertEquals("200", sheet.getCell(3, 1).getContents());
        assertEquals("-50", sheet.getCell(3, 2).getContents());
    }
}
