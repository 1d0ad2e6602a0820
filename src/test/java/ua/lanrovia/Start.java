package ua.lanrovia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ua.lanrovia.activity.frameactivity.FrameActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test): runs the app under Robolectric as Android would (the application,
 * then the launcher activity FrameActivity), follows the screen that FrameActivity opens and saves
 * what the screen shows to target/screen.png. With the argument "finish-intro" the intro is
 * paged through and finished by its buttons first, so the schedule is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Robolectric loads the test class anew in its own class loader: a system property reaches it.
        System.setProperty("start.finishIntro", String.valueOf(args.length > 0 && "finish-intro".equals(args[0])));
        Result result = JUnitCore.runClasses(Start.class);
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The user grants the storage permission that the app asks for at its start.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        Activity activity = Robolectric.buildActivity(FrameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (activity.isFinishing()) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            Class<? extends Activity> nextClass =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.getBoolean("start.finishIntro") && activity.getClass().getSimpleName().equals("IntroActivity")) {
                pressFinish(activity);
            }
        }
        System.out.println("Screen: " + activity.getClass().getName());
        save(activity.getWindow().getDecorView(), new File("target/screen.png"));
    }

    /**
     * Taps the intro's next button until its finish button shows, then taps that.
     */
    private static void pressFinish(Activity intro) {
        View finish = intro.findViewById(ua.lanrovia.R.id.onboarder_button_finish);
        View next = intro.findViewById(ua.lanrovia.R.id.onboarder_button_next);
        for (int i = 0; i < 10 && finish.getVisibility() != View.VISIBLE; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        finish.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
