/*
 * Checks that each way into buying the pro version ends at the purchases-unavailable dialog and
 * leaves the app on the free plan. The routes tried are the toolbar Upgrade item, adding a student
 * past the free limit, the materials form's upgrade text, and the student picker opened from a new
 * lesson form. The picker's result travels back through the lesson form to FrameActivity.
 * answerStandIn checks the dialog's title, taps OK and confirms that the pro flag is still off.
 * ShadowAlertDialog.reset is called on the routes where an earlier dialog could otherwise still
 * count as the latest.
 */
package ua.lanrovia.payments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.activity.studentpickeractivity.StudentPickerActivity;
import ua.lanrovia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the ways into the purchase flow reach the billing stand-in, whose unpaid answer leaves the
 * pro flag off and the free limits in place.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobTest {

    @Before
    public void grantStorage() {
        // Granted before each test so the start-up storage prompt does not open over the schedule.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The stand-in's dialog is the latest one; the user taps OK. */
    static void answerStandIn() {
        // Takes whichever framework AlertDialog was shown last, so the callers reset the record
        // first wherever an older dialog could still be the latest.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_purchases_unavailable),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // A new Settings reads the stored flag, which the OK answer must leave false.
        assertFalse(new Settings(RuntimeEnvironment.getApplication()).isProVersion());
    }

    static boolean upgradeShown(FrameActivity activity) {
        // Reads the toolbar's current menu, so the answer reflects its last build; the caller
        // invalidates the menu before asking again.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_upgrade).isVisible();
    }

    @Test
    public void upgradeItemStudentsAddAndMaterialsUpgradeGetTheUnpaidAnswer() {
        // Three students, one more than the free listing below shows.
        for (String name : new String[]{"Ann", "Bob", "Cid"}) PaymentsJobsTest.student(name);
        FrameActivity activity = TestApp.startSchedule();
        assertTrue(upgradeShown(activity));
        shadowOf(activity).clickMenuItem(R.id.action_upgrade);
        TestApp.idle();
        answerStandIn();
        // Rebuilds the menu so that any change in pro status would show; the Upgrade item must
        // still be visible.
        activity.invalidateOptionsMenu();
        TestApp.idle();
        assertTrue(upgradeShown(activity));

        // Still free: 2 of the 3 students are listed, and adding one leads to the purchase flow again.
        assertEquals(2, PaymentsJobsTest.db().getStudents("", null, null, null).size());
        activity.findViewById(R.id.nav_students).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Clears the recorded dialogs so the purchases dialog already answered above cannot
        // satisfy the next answerStandIn.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        TestApp.idle();
        answerStandIn();
        // No student form was started: the add action went to the purchase flow instead.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The materials form's "upgrade" text, for a free user, also ends at the stand-in.
        activity.findViewById(R.id.nav_materials).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        TestApp.idle();
        // The latest dialog is the material form opened by the add action, and its upgrade text
        // sits inside it.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_view_upgrade_to_pro).performClick();
        TestApp.idle();
        answerStandIn();
    }

    @Test
    public void upgradeFromStudentPickerOfALessonFormReachesTheStandIn() {
        FrameActivity frame = TestApp.startSchedule();
        shadowOf(frame).clickMenuItem(R.id.action_add);
        TestApp.idle();
        LessonInfoActivity lesson = TestApp.next(frame);
        lesson.findViewById(R.id.image_view_swap_student).performClick();
        TestApp.idle();
        StudentPickerActivity picker = TestApp.next(lesson);
        picker.findViewById(R.id.text_view_upgrade_to_pro).performClick();
        TestApp.idle();
        assertTrue(picker.isFinishing());
        // The picker ends with a result code of its own that asks its caller to start the purchase
        // flow.
        assertEquals(StudentPickerActivity.RESULT_LAUNCH_PURCHASE_FLOW_REQUEST, shadowOf(picker).getResultCode());

        // finishInto hands the picker's result to the lesson form, which must in turn finish with
        // a result of its own.
        TestApp.finishInto(lesson, picker);
        assertTrue(lesson.isFinishing());
        assertEquals(111, shadowOf(lesson).getResultCode());
        ShadowAlertDialog.reset();
        // Handing the lesson form's result to the schedule is what must open the purchases dialog
        // there.
        TestApp.finishInto(frame, lesson);
        answerStandIn();
    }
}
