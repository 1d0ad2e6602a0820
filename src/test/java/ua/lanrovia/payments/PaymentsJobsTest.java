/*
 * Drives the payments tab end to end and supplies helpers that the other payments tests import.
 * db(), student() and lesson() seed the app's own database. openPaymentsTab starts the schedule
 * with storage granted and switches tabs. shown, all, texts and tapDay read views or act on them.
 * The main test seeds four lessons and checks the today card. It then picks a range on the
 * calendar dialog, checks that the range survives a new start, and exports an Excel report that it
 * reads back. The other tests cover the currency setting and a PaymentView made from a layout.
 */
package ua.lanrovia.payments;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jxl.Sheet;
import jxl.Workbook;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.customviews.PaymentView;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: the payments tab shows income, maximum and debt for today, this month and a chosen range,
 * and exports a range's lessons to Excel.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentsJobsTest {

    /**
     * Reached through the application singleton, so rows written here are the ones the activities
     * later read.
     */
    static DataBaseHelper db() {
        return LanroViaApplication.getInstance().getDataBaseHelper();
    }

    /**
     * Only the first name varies; the int returned is the new student's id, which lesson() takes.
     */
    static int student(String name) {
        return db().addStudent(new Student(name, "Smith", new Date(), 60, 100, "", "", new Date(), 5,
                false, "", "", false));
    }

    static void lesson(int studentId, Calendar at, int cost, int paid) {
        // Cost and paid feed the card sums. In the main test, a held lesson with paid -1 counts as
        // paid in full once the schedule has started, while a coming one counts as unpaid.
        db().addLesson(new Lesson(0, studentId, at, 60, -1, false, cost, paid, null));
    }

    /** A day counted from today, at the given time. */
    static Calendar day(int monthsBack, int dayOfMonth, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // Calendar clamps the day when the earlier month is shorter: on 31 March, one month back
        // gives the last day of February, which stays when dayOfMonth is 0.
        c.add(Calendar.MONTH, -monthsBack);
        // Zero keeps the current day of the month, so day(0, 0, 23, 59) is today at 23:59, and
        // day(1, 10, 9, 0) is the 10th of last month at 09:00.
        if (dayOfMonth > 0) c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        // Zeroing seconds and milliseconds makes two calls with the same arguments give the same
        // instant.
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String money(int sum) {
        // Formatted through the application, so expected texts follow whatever currency string is
        // set at that moment.
        return LanroViaApplication.getInstance().getCurrencyString(sum);
    }

    /** The income text, then the texts its bar draws (minimum, maximum and, when owed, debt). */
    static List<String> shown(View paymentView) {
        final List<String> texts = new ArrayList<>();
        texts.add(((TextView) paymentView.findViewById(R.id.text_view_income)).getText().toString());
        // Draws onto a bare Canvas whose drawText only records its string, so the bar's texts are
        // captured in draw order, after the income text; the result reads like [money(100),
        // money(0), money(800), money(200) + " debt"].
        paymentView.findViewById(R.id.payments_progress_bar).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    static List<View> all(View view, List<View> out) {
        out.add(view);
        // Depth first, parent before children; the instanceof check ends the recursion at leaf
        // views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View v : all(root, new ArrayList<View>())) {
            // Every view with the id is cast to TextView, so the id must name text views; matches
            // come back in tree order, and a list of rows can give several.
            if (v.getId() == id) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** Taps the calendar's cell for {@code day} (its DayView class is not public). */
    static void tapDay(Dialog dialog, Calendar day) throws Exception {
        // The whole dialog window is searched, because the cells sit nested inside the calendar
        // library's own views.
        for (View v : all(dialog.getWindow().getDecorView(), new ArrayList<View>())) {
            // Matched by simple class name, because the class cannot be named in code; disabled
            // cells are passed over.
            if (v.getClass().getSimpleName().equals("DayView") && v.isEnabled()) {
                java.lang.reflect.Method getDate = v.getClass().getMethod("getDate");
                // Needed because the class is not public: reflection refuses even its public
                // method without this call.
                getDate.setAccessible(true);
                // CalendarDay holds only year, month and day, so the time of day in the argument
                // plays no part in the match.
                if (CalendarDay.from(day).equals(getDate.invoke(v))) {
                    v.performClick();
                    TestApp.idle();
                    return;
                }
            }
        }
        // Fails with the wanted date when no enabled cell on the dialog matches it.
        throw new AssertionError(day.getTime());
    }

    static FrameActivity openPaymentsTab() {
        // Granted before start so the storage prompt never opens and the backup goes ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FrameActivity activity = TestApp.startSchedule();
        activity.findViewById(R.id.nav_payments).performClick();
        // Advances the main looper 300 ms, so work that the tab switch posts with a delay up to
        // then has run before views are read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return activity;
    }

    static View paymentView(FrameActivity activity, int index) {
        // Children 0, 1 and 2 are used as the today, month and chosen-range cards.
        return ((ViewGroup) activity.findViewById(R.id.linear_layout_payment_views)).getChildAt(index);
    }

    /**
     * The xhdpi qualifier sets a density above 1, so the hint-size check below can tell a
     * dimension resource from a raw pixel number.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void paymentsTabSumsTodayMonthAndChosenRangeAndExportsTheRange() throws Exception {
        int ann = student("Ann");
        lesson(ann, day(0, 0, 0, 0), 300, 100);      // today, partly paid
        lesson(ann, day(0, 0, 23, 59), 500, -1);     // later today, not yet held
        lesson(ann, day(1, 10, 9, 0), 200, -1);      // last month, held: paid in full at start
        // Starts at 23:00 on the 9th, one hour before the range opens on the 10th, so it falls
        // into none of the sums checked.
        lesson(ann, day(1, 9, 23, 0), 700, -1);      // the day before the chosen range

        FrameActivity activity = openPaymentsTab();
        // Today's worked sums: maximum is 300 + 500 = 800, income is the 100 paid, and debt is 300
        // − 100 = 200; the 23:59 lesson is not yet held, so it adds no debt.
        assertEquals(Arrays.asList(money(100), money(0), money(800), money(200) + " debt"), shown(paymentView(activity, 0)));

        // Tap the range, then the 10th of last month and today on the calendar.
        PaymentView range = (PaymentView) paymentView(activity, 2);
        range.findViewById(R.id.text_view_payment_range).performClick();
        TestApp.idle();
        Dialog calendar = ShadowDialog.getLatestDialog();
        // On this dense screen the calendar's hint has the size that its dimension gives.
        List<Float> hintSizes = new ArrayList<>();
        for (View v : all(calendar.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(activity.getString(R.string.hint_choose_range_of_dates, ""))) {
                hintSizes.add(((TextView) v).getTextSize());
            }
        }
        assertEquals(Arrays.asList(activity.getResources().getDimension(R.dimen.text_size_payments_date_range_hint)), hintSizes);
        // The first tap sets the start, the second the end; the saved start is midnight of the
        // 10th, as checked below.
        tapDay(calendar, day(1, 10, 0, 0));
        tapDay(calendar, day(0, 0, 0, 0));
        ((AlertDialog) calendar).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        // Range from the 10th of last month to today: maximum 200 + 300 + 500 = 1000, income 200
        // (held, paid in full) + 100 = 300, debt 300 − 100 = 200.
        assertEquals(Arrays.asList(money(300), money(0), money(1000), money(200) + " debt"), shown(range));
        Settings settings = new Settings(activity);
        // Start is compared in whole seconds and end in whole minutes, so parts of the saved end
        // below those units cannot fail the check.
        assertEquals(day(1, 10, 0, 0).getTimeInMillis() / 1000, settings.getPaymentsStartDate().getTimeInMillis() / 1000);
        assertEquals(day(0, 0, 23, 59).getTimeInMillis() / 60000, settings.getPaymentsEndDate().getTimeInMillis() / 60000);
        // A second openPaymentsTab starts a new FrameActivity, which must read the saved range
        // back and show the same texts.
        assertEquals(shown(range), shown(paymentView(openPaymentsTab(), 2)));

        // Details of the range, only completed lessons: the report is written and opened.
        range.findViewById(R.id.text_view_payment_details).performClick();
        TestApp.idle();
        AlertDialog mode = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = mode.getListView();
        // Item 1 is the only-completed-lessons choice; performItemClick needs a row view, so the
        // adapter builds one.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        mode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent opened = null;
        // Polls up to 100 times with 50 ms sleeps, about five seconds, because idling once does
        // not yet yield the intent; each pass runs posted work and checks again.
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("application/vnd.ms-excel", opened.getType());
        // The path the opened report must have been written to; both this and the intent type are
        // checked.
        File file = new File(Environment.getExternalStorageDirectory(), "TeacherAssistantReports/AssistantReport.xls");
        assertTrue(file.exists());
        Sheet sheet = Workbook.getWorkbook(file).getSheet("Report");
        // A header row and the two held lessons in range; the 500 lesson later today is left out
        // by the only-completed choice.
        assertEquals(3, sheet.getRows());
        assertEquals("First name", sheet.getCell(0, 0).getContents());
        assertEquals("200", sheet.getCell(3, 1).getContents());
        assertEquals("100", sheet.getCell(4, 2).getContents());
    }

    @Test
    public void typedCurrencyShowsWithEveryCost() {
        int ann = student("Ann");
        lesson(ann, day(0, 0, 10, 0), 250, -1);
        Calendar yesterday = day(0, 0, 10, 0);
        yesterday.add(Calendar.DATE, -1);
        lesson(ann, yesterday, 300, 100);

        FrameActivity activity = openPaymentsTab();
        shadowOf(activity).clickMenuItem(R.id.action_configure_currency);
        TestApp.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_text_enter_currency)).setText(" UAH ");
        // The typed text has spaces around it; the saved currency must come back trimmed, as
        // checked next.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertEquals("UAH", new Settings(activity).getCurrencyString());
        // The range card's income text must end in the new currency.
        assertTrue(shown(paymentView(activity, 2)).get(0).endsWith(" UAH"));
        // The same window serves every tab, so keeping its decor view lets texts() search it after
        // each switch.
        View decor = activity.getWindow().getDecorView();
        activity.findViewById(R.id.nav_schedule).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The schedule must show today's 250 lesson with the currency after the number.
        assertTrue(texts(decor, R.id.text_view_lesson_view_cost).contains("250 UAH"));
        activity.findViewById(R.id.nav_students).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // Only yesterday's lesson owes: 300 − 100 = 200. The assertion also requires today's 250
        // lesson to add nothing to the debt.
        assertEquals(Arrays.asList("200 UAH debt"), texts(decor, R.id.text_view_student_debt_sum));

        // On a device set to Spanish for Latin America (region 419, no country) the currency
        // dialog opens again, its hint falling back to "???", as the currency does once cleared.
        Locale locale = Locale.getDefault();
        // Changes only the JVM default locale, not the resource qualifiers; the finally block
        // restores it so the change does not outlast this test.
        Locale.setDefault(Locale.forLanguageTag("es-419"));
        try {
            activity.findViewById(R.id.nav_payments).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            shadowOf(activity).clickMenuItem(R.id.action_configure_currency);
            TestApp.idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("???", ((TextView) dialog.findViewById(R.id.edit_text_enter_currency)).getHint().toString());
            // Storing an empty currency must read back as the same fallback the hint shows.
            new Settings(activity).setCurrencyString("");
            assertEquals("???", new Settings(activity).getCurrencyString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A payment card inflated from a layout, so made with no range, shows the range it is then given. */
    @Test
    public void paymentViewFromALayoutShowsTheRangeItIsGiven() {
        lesson(student("Ann"), day(0, 0, 0, 0), 300, 100);
        PaymentView today = new PaymentView(openPaymentsTab(), Robolectric.buildAttributeSet().build());
        // Today from 00:00 to 23:59: the single 300 lesson paid 100 gives income 100, minimum 0,
        // maximum 300 and debt 200.
        today.setStartEnd(day(0, 0, 0, 0), day(0, 0, 23, 59));
        assertEquals(Arrays.asList(money(100), money(0), money(300), money(200) + " debt"), shown(today));
    }
}
