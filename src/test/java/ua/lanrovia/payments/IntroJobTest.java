/*
 * Follows the first run. A fresh FrameActivity, with the tutorial not yet marked as shown,
 * finishes itself and starts IntroActivity. The test walks its pager with Next and Skip,
 * collecting page titles on the way, and Finish then saves the tutorial flag and opens the
 * schedule. Two more FrameActivity starts in the same test check that the saved flag keeps later
 * starts on the schedule, and that a recreated activity holds only one ScheduleFragment. Storage
 * is granted before each test, so no permission prompt comes between the activities.
 */
package ua.lanrovia.payments;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.frameactivity.ScheduleFragment;
import ua.lanrovia.activity.introactivity.IntroActivity;
import ua.lanrovia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the first start shows the four-page intro; finishing it opens the schedule, and later
 * starts go straight to the schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroJobTest {

    @Before
    public void grantStorage() {
        // The storage prompt is BackupJobTest's; granted here, it stays out of the way.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static IntroActivity firstStart() {
        // setup() runs create, start and resume; idling then lets the start-up redirect run, after
        // which the first activity must be finishing.
        FrameActivity first = Robolectric.buildActivity(FrameActivity.class).setup().get();
        TestApp.idle();
        assertTrue(first.isFinishing());
        // Returns the activity that the finishing FrameActivity started, which is the intro.
        return TestApp.next(first);
    }

    static boolean shown(View view) {
        // Only VISIBLE counts: INVISIBLE and GONE both read as hidden.
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void introShowsFourPagesAndFinishOpensTheScheduleForGood() {
        IntroActivity intro = firstStart();
        ViewPager pager = intro.findViewById(R.id.onboarder_view_pager);
        View next = intro.findViewById(R.id.onboarder_button_next);
        View skip = intro.findViewById(R.id.onboarder_button_skip);
        View finish = intro.findViewById(R.id.onboarder_button_finish);
        Set<String> titles = new HashSet<>();
        // Next from the first page, then Skip from the second jumps to the last.
        for (int page : new int[]{0, 1, 3}) {
            // Page 2 is never current, because Skip on page 1 must land directly on page 3.
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page < 3, shown(next));
            assertEquals(page < 3, shown(skip));
            assertEquals(page == 3, shown(finish));
            // Titles come from every page the pager currently holds, not just the current one, so
            // the three visits still cover all four titles although page 2 is skipped.
            for (int i = 0; i < pager.getChildCount(); i++) {
                titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.onboarder_page_title)).getText().toString());
            }
            // Page 0 taps Next and page 1 taps Skip; page 3 taps nothing here, since Finish is
            // tapped after the loop.
            if (page < 3) (page == 0 ? next : skip).performClick();
            TestApp.idle();
        }
        // The titles are compared as a set, so the test pins down which four pages exist but not
        // their order.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(new HashSet<>(Arrays.asList(intro.getString(R.string.tutorial_title_add_lessons),
                intro.getString(R.string.tutorial_title_manage_students),
                intro.getString(R.string.tutorial_title_add_materials),
                intro.getString(R.string.tutorial_title_lesson_plans))), titles);

        finish.performClick();
        TestApp.idle();
        assertTrue(intro.isFinishing());
        // This saved flag is what the later starts rely on to skip the intro.
        assertTrue(new Settings(intro).isTutorialShown());
        FrameActivity schedule = TestApp.next(intro);
        assertFalse(schedule.isFinishing());
        assertEquals(schedule.getString(R.string.menu_title_schedule), schedule.getTitle().toString());

        // A start in the same process reads the flag saved above, so it must stay open and start
        // no other activity.
        FrameActivity nextStart = Robolectric.buildActivity(FrameActivity.class).setup().get();
        TestApp.idle();
        assertFalse(nextStart.isFinishing());
        assertEquals(null, shadowOf(nextStart).getNextStartedActivity());

        // Turned, the screen is made anew with one schedule, not the restored one under a new one.
        FrameActivity turned = Robolectric.buildActivity(FrameActivity.class).setup().recreate().get();
        TestApp.idle();
        int schedules = 0;
        // Every fragment the manager holds is counted; two ScheduleFragments would mean the
        // restored one was kept under a new one.
        for (Fragment fragment : turned.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScheduleFragment) schedules++;
        }
        assertEquals(1, schedules);
    }
}
