package ua.lanrovia.payments;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.Date;

import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.structure.Lesson;

import static org.junit.Assert.assertEquals;
import static ua.lanrovia.payments.PaymentsJobsTest.db;
import static ua.lanrovia.payments.PaymentsJobsTest.lesson;
import static ua.lanrovia.payments.PaymentsJobsTest.shown;
import static ua.lanrovia.payments.PaymentsJobsTest.money;
import static ua.lanrovia.payments.PaymentsJobsTest.paymentView;

/**
 * The sums the payments tab shows: maximum (every lesson's cost), income (payments of held
 * lessons) and debt (unpaid part of held lessons, not overpaid ones) over [start, end).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    static Calendar daysFromToday(int days, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static int rows(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void rangeSumsCountEdgesPartlyPaidUnpaidOverpaidAndNotYetHeldLessons() {
        int ann = PaymentsJobsTest.student("Ann");
        lesson(ann, daysFromToday(-10, 0, 0, 0), 100, 100);     // first moment of the range, paid
        lesson(ann, daysFromToday(-8, 23, 0, 0), 200, 50);      // last day, partly paid
        lesson(ann, daysFromToday(-9, 10, 0, 0), 300, 0);       // held, nothing paid
        lesson(ann, daysFromToday(-9, 12, 0, 0), 400, 500);     // overpaid: no debt
        lesson(ann, daysFromToday(-9, 14, 0, 0), 120, -1);      // held, never confirmed: paid in full below
        lesson(ann, daysFromToday(-11, 23, 59, 0), 1000, 1000); // the evening before the range
        lesson(ann, daysFromToday(-7, 0, 0, 0), 1000, 1000);    // the morning after the range
        lesson(ann, daysFromToday(1, 10, 0, 0), 250, 250);      // not yet held: its payment is undone below
        Lesson canceled = new Lesson(0, ann, daysFromToday(-9, 16, 0, 0), 60, -1, true, 70, 0, null);
        db().addLesson(canceled);                               // the sums never read the canceled flag
        db().updatePaidValuesOfPassedAndFutureLessons();          // as every start of FrameActivity does

        Date start = daysFromToday(-10, 0, 0, 0).getTime();
        Date end = daysFromToday(-8, 23, 59, 59).getTime();
        assertEquals(100 + 200 + 300 + 400 + 120 + 70, db().getMaxIncomeFromRange(start, end));
        assertEquals(100 + 50 + 500 + 120, db().getUserIncomeFromRange(start, end));
        assertEquals(150 + 300 + 70, db().getDebtSumFromRange(start, end));
        assertEquals(6, rows(db().getIncomeReportFromRange(start, end, true)));

        // A range reaching into the future: the coming lesson adds to the maximum only, and the
        // "only completed" report leaves it out.
        Date future = daysFromToday(2, 23, 59, 59).getTime();
        assertEquals(100 + 200 + 300 + 400 + 120 + 70 + 1000 + 250, db().getMaxIncomeFromRange(start, future));
        assertEquals(100 + 50 + 500 + 120 + 1000, db().getUserIncomeFromRange(start, future));
        assertEquals(150 + 300 + 70, db().getDebtSumFromRange(start, future));
        assertEquals(7, rows(db().getIncomeReportFromRange(start, future, true)));
        assertEquals(8, rows(db().getIncomeReportFromRange(start, future, false)));
    }

    /**
     * Stored dates keep ASCII digits on a device whose locale writes others, so SQLite still reads
     * them. The native graphics mode gives the case a sandbox of its own: the app's classes load
     * under this locale.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rangeSumsHoldUnderALocaleWithArabicDigits() {
        int ann = PaymentsJobsTest.student("Ann");
        lesson(ann, daysFromToday(-1, 10, 0, 0), 300, 100);
        lesson(ann, daysFromToday(1, 10, 0, 0), 200, -1);
        Date start = daysFromToday(-2, 0, 0, 0).getTime();
        Date end = daysFromToday(2, 0, 0, 0).getTime();
        assertEquals(300 + 200, db().getMaxIncomeFromRange(start, end));
        assertEquals(100, db().getUserIncomeFromRange(start, end));
        assertEquals(200, db().getDebtSumFromRange(start, end));
        assertEquals(1, db().getAllLessonsFor(daysFromToday(1, 0, 0, 0)).size());
    }

    @Test
    public void monthViewRunsFromTheFirstToTheLastDayOfThisMonth() {
        int ann = PaymentsJobsTest.student("Ann");
        Calendar first = daysFromToday(0, 0, 0, 0);
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) first.clone();
        last.set(Calendar.DAY_OF_MONTH, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        last.set(Calendar.HOUR_OF_DAY, 23);
        Calendar before = (Calendar) first.clone();
        before.add(Calendar.MINUTE, -1);
        Calendar after = (Calendar) first.clone();
        after.add(Calendar.MONTH, 1);
        lesson(ann, first, 1, -1);
        lesson(ann, last, 10, -1);
        lesson(ann, before, 100, -1);
        lesson(ann, after, 1000, -1);

        FrameActivity activity = PaymentsJobsTest.openPaymentsTab();
        assertEquals(money(11), shown(paymentView(activity, 1)).get(2));
    }
}
