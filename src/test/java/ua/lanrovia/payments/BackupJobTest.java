/*
 * Checks the start-up storage request and the database backup it guards. Each test starts the
 * schedule through TestApp: with storage granted beforehand, the copy appears at backup();
 * otherwise startAndRefuse answers Dexter's prompt activity with two denials. What follows a
 * refusal depends on whether Android would still show a rationale. Dexter's static instance is
 * cleared before each test, so a request that one test left open cannot block the next.
 */
package ua.lanrovia.payments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.karumi.dexter.Dexter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: at start the app asks for storage; granted, it copies its database to
 * LanroVia/tutor_assistant_backup.sqlite on external storage; refused, it explains and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {

    /**
     * Granted together before start in grantedStorageBacksUpTheDatabase, so no prompt opens;
     * storageRefusedOnceClosesAtOnce marks each one as needing a rationale.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Built on each call from Robolectric's external storage directory, so the refused tests check
     * the same path that the granted one finds.
     */
    static File backup() {
        return new File(Environment.getExternalStorageDirectory(), "LanroVia/tutor_assistant_backup.sqlite");
    }

    @Before
    public void forgetEarlierDexterRequest() throws Exception {
        // Dexter keeps its request in a static field, which outlives a test whose prompt was never
        // answered; a real process starts without it.
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, hence the null target; clearing it lets the next start make its
        // request from scratch.
        instance.set(null, null);
    }

    @Test
    public void grantedStorageBacksUpTheDatabase() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Written before start so the copy can be checked for exactly one row in students.
        PaymentsJobsTest.student("Ann");
        FrameActivity activity = TestApp.startSchedule();

        assertFalse(activity.isFinishing());
        assertTrue(backup().exists());
        // Opening the copy as a SQLite database and querying it proves that it holds the test's
        // data, not only that a file exists.
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, copy.rawQuery("SELECT * FROM students", null).getCount());
        copy.close();
    }

    /** Starts the app and refuses storage on Dexter's prompt, which Dexter starts. */
    static FrameActivity startAndRefuse() {
        FrameActivity activity = TestApp.startSchedule();
        // Dexter asks through an activity of its own, which the schedule starts; TestApp.next
        // returns that activity.
        Activity prompt = TestApp.next(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        // Robolectric never answers a permission request itself, so the result is delivered by
        // hand: one denial for each of the two requested permissions.
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Runs Dexter's callback and the app's reaction to it before the callers look for dialogs.
        TestApp.idle();
        return activity;
    }

    @Test
    public void refusedStorageExplainsAndCloses() {
        FrameActivity activity = startAndRefuse();

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.storage_permission_text),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // OK must send the user to the app's settings page and close the schedule, as the asserts
        // after it check.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(activity.isFinishing());
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(backup().exists());
    }

    @Test
    public void storageRefusedOnceClosesAtOnce() {
        // Not for good: Android would ask again, so there is nothing to explain.
        for (String permission : STORAGE) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(permission, true);
        }
        FrameActivity activity = startAndRefuse();
        assertTrue(activity.isFinishing());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertFalse(backup().exists());
    }
}
