package ua.lanrovia;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.Calendar;

/**
 * Surefire's run listener: when fewer than seven minutes of today remain, a test waits for the new
 * day before it starts. Tests place lessons from now on (one five minutes ahead) and compare days
 * read at different moments, which a midnight in between would break.
 */
public class AwayFromMidnight extends RunListener {

    @Override
    public void testStarted(Description description) throws InterruptedException {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 1);
        long left = midnight.getTimeInMillis() - System.currentTimeMillis();
        if (left < 7 * 60_000) {
            Thread.sleep(left);
        }
    }
}
