/*
 * Drives the plan tab of the lesson form as a user would. Each test stores one student and one
 * lesson in a fresh database, opens the form in view mode and switches to the plan tab. It then
 * edits the plan or picks another one, saves the lesson, and reads the stored plan back. The
 * helpers come from PlanJobsTest and Screens.
 */
package ua.lanrovia.materialplan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import ua.lanrovia.*;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.structure.*;
import ua.lanrovia.utils.DateUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.lanrovia.materialplan.PlanJobsTest.*;
import static ua.lanrovia.materialplan.Screens.*;

/**
 * The plan tab of the lesson form (LessonInfoActivity), run as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LessonPlanJobsTest {

    /** Stores Anna's lesson for now with this plan id, opens it as the schedule does and shows the plan tab. */
    private static LessonInfoActivity openLessonPlanTab(int planId) {
        TestApp.startSchedule();
        // The lesson below hard-codes student id 1, so Anna must be the first student stored.
        db().addStudent(new Student("Anna", "Bell", new Date(), 60, 100, "", "", new Date(), 5, false, "", "", false));
        Lesson lesson = new Lesson(Calendar.getInstance(), 60);
        lesson.setStudentId(1);
        lesson.setLessonPlanId(planId);
        Intent intent = new Intent(LanroViaApplication.getInstance(), LessonInfoActivity.class)
                .putExtra(LessonInfoActivity.KEY_LESSON_INFO_ACTIVITY_MODE, LessonInfoActivity.MODE_VIEW)
                .putExtra(LessonInfoActivity.KEY_CLICKED_LESSON_ID, db().addLesson(lesson));
        // The form is built straight from the intent rather than through the schedule, so no
        // schedule activity receives its result.
        LessonInfoActivity info = Robolectric.buildActivity(LessonInfoActivity.class, intent).setup().get();
        ((ViewPager) info.findViewById(R.id.container)).setCurrentItem(1);
        // Waits for the pager to finish switching to page 1, the plan tab, before any field on it
        // is read.
        settle();
        return info;
    }

    private static void saveLesson(LessonInfoActivity info) {
        menu(info, R.id.action_save_lesson);
        // A save that went through both finishes the form and reports RESULT_OK.
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
    }

    @Test
    public void planTabEditsPlanAndSavingLessonStoresIt() {
        // A plan id of -1 opens the tab with no stored plan.
        LessonInfoActivity info = openLessonPlanTab(-1);
        // The hint is today's date plus " - Anna", and the test expects this untyped hint to be
        // saved as the title.
        String title = DateUtils.dateToLocalString(new Date()) + " - Anna";
        assertEquals(title, ((EditText) info.findViewById(R.id.edit_text_plan_title)).getHint().toString());
        editor(info).requestFocus();
        editor(info).setText("Irregular verbs");
        attach(info, 0, "page 12");
        saveLesson(info);

        // The lesson is the first one stored, so its id is 1.
        LessonPlan stored = db().getLessonPlan(db().getLesson(1).getLessonPlanId());
        assertEquals(title, stored.getTitle());
        // The saved plan text is the editor's text wrapped in an HTML paragraph with a
        // left-to-right direction.
        assertEquals("<p dir=\"ltr\">Irregular verbs</p>", stored.getPlanText());
        assertEquals("page 12", stored.getLessonPlanMaterials().get(0).getDetails());
    }

    /** On the lesson form: the lesson's stored plan gets a copy, the picked plan keeps its materials. */
    @Test
    public void pickedPlanIsCopiedIntoTheLessonsStoredPlan() {
        // Seeded in this order, "Past simple" gets id 1 and "Anna's plan" gets id 2, the plan the
        // lesson opens with.
        seedPlan("Past simple", "Read", false, 2);
        LessonInfoActivity info = openLessonPlanTab(seedPlan("Anna's plan", "Talk", true, 1));
        info.findViewById(R.id.text_view_clone_plan).performClick();
        Activity picker = TestApp.next(info);
        // Position 0 in the picker is "Past simple", as the "Read" text asserted below shows.
        tap(picker, R.id.recycler_view_plans, 0, R.id.card_view_plan_item);
        TestApp.finishInto(info, picker);
        saveLesson(info);

        // The lesson keeps plan 2, so picking copies into it instead of relinking the lesson to
        // plan 1.
        assertEquals(2, db().getLesson(1).getLessonPlanId());
        LessonPlan lessonPlan = db().getLessonPlan(2);
        assertEquals("<p dir=\"ltr\">Read</p>", lessonPlan.getPlanText());
        // The favourite flag is still the lesson plan's own, while text and material come from the
        // picked plan.
        assertTrue(lessonPlan.isFavourite());
        assertEquals("about 2", lessonPlan.getLessonPlanMaterials().get(0).getDetails());
        assertEquals(1, lessonPlan.getLessonPlanMaterials().size());
        // Plan 1 still holds its one material, so the material was copied, not moved.
        assertEquals(1, db().getLessonPlan(1).getLessonPlanMaterials().size());
    }
}
