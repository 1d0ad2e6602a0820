package ua.lanrovia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.utils.Settings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: reaches the app's screens under Robolectric the way a user does.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Stores what the intro's finish button stores, then starts the launcher activity.
     */
    public static FrameActivity startSchedule() {
        new Settings(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Starts the activity that {@code from} started last, with that intent.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands what {@code child} set as its result back to {@code parent}, as Android does when the
     * child finishes.
     */
    public static void finishInto(Activity parent, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the pro flag, which nothing in the app sets: only tests do.
     */
    public static void setPro(boolean pro) {
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(Settings.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(Settings.KEY_PRO_VERSION, pro).commit();
    }
}
