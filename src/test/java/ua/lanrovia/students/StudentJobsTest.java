/*
 * Runs the students tab's jobs end to end and holds static helpers that StudentDebtJobsTest also
 * imports. Helpers write fixtures straight through DataBaseHelper, open screens the way a user
 * does with menu taps, clicks and typing, and read results from the database or from laid-out list
 * rows. Lists are measured and laid out at a fixed size before each read so their view holders
 * exist. Tests cover listing, search, sort and filter, adding, editing, the graduate toggle, phone
 * import from a contacts provider registered by the test, the avatar, deleting, and the lessons
 * tab.
 */
package ua.lanrovia.students;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.R;
import ua.lanrovia.TestApp;
import ua.lanrovia.activity.frameactivity.FrameActivity;
import ua.lanrovia.activity.frameactivity.ScheduleFragment;
import ua.lanrovia.activity.studentinfoactivity.StudentInfoActivity;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The students tab's jobs, run from FrameActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class StudentJobsTest {

    /**
     * Looked up on each call rather than held in a field, so static helpers can use it.
     */
    static DataBaseHelper db() {
        return LanroViaApplication.getInstance().getDataBaseHelper();
    }

    /**
     * Returns the new student's id, which addLesson and the tests use to tie lessons to that
     * student.
     */
    static int addStudent(String name, String last, String phone, boolean graduated) {
        return db().addStudent(new Student(name, last, new Date(), 60, 100, phone, "", new Date(), -1, graduated, "", "", false));
    }

    /**
     * A negative daysFromNow gives a past lesson; the start keeps the current time of day and the
     * lesson lasts 60 minutes.
     */
    static void addLesson(int studentId, int daysFromNow, int cost, int paid) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, daysFromNow);
        Lesson lesson = new Lesson(start, 60);
        lesson.setStudentId(studentId);
        lesson.setCost(cost);
        lesson.setPaid(paid);
        db().addLesson(lesson);
    }

    /**
     * Position follows the order getStudents returns, the same order the list tests expect.
     */
    static Student stored(int index) {
        return db().getStudents("", null, null, null).get(index);
    }

    static void wait(int ms) {
        // Advances the main looper's virtual clock by the given milliseconds, running tasks due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static FrameActivity openStudents() {
        FrameActivity frame = TestApp.startSchedule();
        // Switches the frame to the students tab, then gives it 500 ms to settle.
        frame.findViewById(R.id.nav_students).performClick();
        wait(500);
        return frame;
    }

    static MenuItem item(Activity activity, int itemId) {
        // Looks in the toolbar's own menu, where these screens put their items.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    /** Taps a toolbar item as the user does: its own click listener first, then the activity. */
    static void tap(Activity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        // Runs whatever the item's handlers posted.
        TestApp.idle();
    }

    static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        TestApp.idle();
    }

    static RecyclerView laidOut(Activity activity, int listId) {
        // Measures exactly 1000 × 4000 px and lays out, so the RecyclerView binds holders for the
        // rows; without it findViewHolderForAdapterPosition finds none.
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    static View row(Activity activity, int listId, int position) {
        // Fails with a NullPointerException if that position got no holder in the layout.
        return laidOut(activity, listId).findViewHolderForAdapterPosition(position).itemView;
    }

    static View studentRow(FrameActivity frame, int position) {
        return row(frame, R.id.recycler_view_student_picker, position);
    }

    static List<String> names(FrameActivity frame) {
        RecyclerView list = laidOut(frame, R.id.recycler_view_student_picker);
        List<String> names = new ArrayList<>();
        // A hidden list yields no names, which the tests read as an empty list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            names.add(text(studentRow(frame, i), R.id.text_view_student_list_item_name));
        }
        return names;
    }

    /** The text of a shown TextView, or null when it is hidden. */
    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static void okLatestDialog() {
        // The two AlertDialog classes share no type with getButton, so the runtime class picks the
        // cast before clicking the positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        TestApp.idle();
    }

    /** Types as a user does: into the focused field. */
    static void type(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        // Focus is taken before the text is set, then the looper runs what the change posted.
        field.requestFocus();
        field.setText(value);
        TestApp.idle();
    }

    static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static StudentInfoActivity openFirst(FrameActivity frame) {
        // Opens row 0's card and returns the StudentInfoActivity it starts.
        studentRow(frame, 0).findViewById(R.id.card_view_student_item).performClick();
        TestApp.idle();
        return TestApp.next(frame);
    }

    static StudentInfoActivity openAddForm(FrameActivity frame) {
        // The toolbar's add item opens an empty student form.
        tap(frame, R.id.action_add);
        return TestApp.next(frame);
    }

    static void returnPicked(Activity activity, Uri picked) {
        // Takes and consumes the pending startActivityForResult, then answers it with RESULT_OK
        // and the given URI as data.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        TestApp.idle();
    }

    @Test
    public void listShowsSearchesSortsAndFilters() {
        TestApp.setPro(true);
        int anna = addStudent("Anna", "Bell", "555-1", false);
        int bob = addStudent("Bob", "Crane", "777-2", false);
        addStudent("Cid", "Dunn", "", true);
        // Anna has a past lesson costing 300 with 100 paid and a lesson in three days; Bob has a
        // past lesson costing 200 with 250 paid.
        addLesson(anna, -2, 300, 100);
        addLesson(anna, 3, 300, -1);
        addLesson(bob, -1, 200, 250);
        FrameActivity frame = openStudents();
        View annaRow = studentRow(frame, 0);
        assertEquals("Anna Bell", text(annaRow, R.id.text_view_student_list_item_name));
        assertEquals("555-1", text(annaRow, R.id.text_view_student_list_item_phone));
        // Only the past lesson counts toward debt: 300 − 100 = 200.
        assertEquals("200 USD debt", text(annaRow, R.id.text_view_student_debt_sum));
        assertEquals("1 lessons, 1 h 0 min", text(annaRow, R.id.text_view_lessons_completed));
        assertEquals("2 lessons, 2 h 0 min", text(annaRow, R.id.text_view_lessons_planned));

        tap(frame, R.id.action_search);
        ViewGroup searchView = frame.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, searchView.getVisibility());
        EditText query = (EditText) ((ViewGroup) searchView.getChildAt(0)).getChildAt(0);
        query.setText("777");
        // Search matches the phone number, so "777" finds only Bob.
        assertEquals(List.of("Bob Crane"), names(frame));
        query.setText("ANN");
        // Name matching ignores case, so "ANN" finds Anna.
        assertEquals(List.of("Anna Bell"), names(frame));
        frame.onBackPressed();
        // Back closes the search and restores the full list; Cid is not listed since only
        // non-graduated students show.
        assertEquals(List.of("Anna Bell", "Bob Crane"), names(frame));

        click(frame, R.id.radio_button_order_debts);
        // By debt, Bob, who overpaid, comes before Anna, who owes 200.
        assertEquals(List.of("Bob Crane", "Anna Bell"), names(frame));
        click(frame, R.id.image_view_order_direction);
        // The direction toggle reverses that order.
        assertEquals(List.of("Anna Bell", "Bob Crane"), names(frame));
        click(frame, R.id.radio_button_order_alphabetic);
        // Alphabetic order keeps the reversed direction, so Bob comes before Anna.
        assertEquals(List.of("Bob Crane", "Anna Bell"), names(frame));

        click(frame, R.id.checkbox_only_graduated);
        // The graduated filter swaps the list to Cid alone.
        assertEquals(List.of("Cid Dunn"), names(frame));
    }

    @Test
    public void addStudent() {
        FrameActivity frame = openStudents();
        StudentInfoActivity form = openAddForm(frame);
        // Save stays disabled until a name is typed.
        assertFalse(item(form, R.id.menu_item_student_info_save).isEnabled());
        type(form, R.id.edit_text_student_name, "Dana");
        assertTrue(item(form, R.id.menu_item_student_info_save).isEnabled());
        type(form, R.id.edit_text_student_last_name, "Evans");
        type(form, R.id.edit_text_student_phone, "123-45");
        type(form, R.id.edit_text_student_address, "Main St 1");
        type(form, R.id.edit_text_student_details, "Grade 7");
        click(form, R.id.text_view_choose_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May, matching "2010-05-12" below.
        picker.updateDate(2010, 4, 12);
        okLatestDialog();
        assertEquals("123-45", field(form, R.id.edit_text_student_phone)); // the date keeps typed text
        click(form, R.id.card_view_base_lesson_cost);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_text_price_input)).setText("250");
        okLatestDialog();
        click(form, R.id.card_view_base_lesson_duration);
        // One increment on the minutes entry takes the default 60 to the 65 asserted below.
        ShadowDialog.getLatestDialog().findViewById(R.id.minutes_entry).findViewById(R.id.value_entry_increment).performClick();
        okLatestDialog();
        tap(form, R.id.menu_item_student_info_save);
        // Saving a new student finishes the form.
        assertTrue(form.isFinishing());
        TestApp.finishInto(frame, form);

        Student stored = stored(0);
        assertEquals("Dana Evans", stored.getFullName(" "));
        assertEquals("123-45 Main St 1 Grade 7", stored.getPhoneNumber() + " " + stored.getAddress() + " " + stored.getDetails());
        assertEquals(250, stored.getBaseLessonPrice());
        assertEquals(65, stored.getBaseLessonDuration());
        assertEquals("2010-05-12", new java.text.SimpleDateFormat("yyyy-MM-dd").format(stored.getBirthDate()));
        assertEquals(List.of("Dana Evans"), names(frame));
    }

    @Test
    public void viewAndEditStudent() {
        addStudent("Anna", "Bell", "555-1", false);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openFirst(frame);
        assertEquals("Anna Bell", info.getTitle().toString());
        // The save item is hidden until edit mode is entered.
        assertFalse(item(info, R.id.menu_item_student_info_save).isVisible());
        click(info, R.id.text_view_import_phone);
        Intent dial = shadowOf(info).getNextStartedActivity();
        // Tapping the phone starts a dial intent with a tel: URI.
        assertEquals(Intent.ACTION_DIAL + " tel:555-1", dial.getAction() + " " + dial.getDataString());
        tap(info, R.id.menu_item_student_info_edit);
        type(info, R.id.edit_text_student_phone, "999-0");
        type(info, R.id.edit_text_student_address, "New Rd 2");
        tap(info, R.id.menu_item_student_info_save);
        TestApp.finishInto(frame, info);
        assertEquals("999-0 New Rd 2", stored(0).getPhoneNumber() + " " + stored(0).getAddress());
        assertEquals("999-0", text(studentRow(frame, 0), R.id.text_view_student_list_item_phone));

        // Turned, the info screen is made anew and builds its menu from the fragment that it shows.
        StudentInfoActivity turned = Robolectric.buildActivity(StudentInfoActivity.class, info.getIntent()).setup().recreate().get();
        TestApp.idle();
        assertTrue(item(turned, R.id.menu_item_student_info_edit).isVisible());
    }

    @Test
    public void graduateAndBackToLearning() {
        addStudent("Anna", "Bell", "", false);
        FrameActivity frame = openStudents();
        // The first pass graduates Anna and the second returns her; after each, the shown list is
        // empty because she moved to the other group, and clicking the filter switches to that
        // group for the next pass.
        for (boolean graduated : new boolean[]{true, false}) {
            StudentInfoActivity info = openFirst(frame);
            click(info, R.id.check_box_graduated);
            okLatestDialog();
            // Confirming the change finishes the info screen.
            assertTrue(info.isFinishing());
            TestApp.finishInto(frame, info);
            assertEquals(graduated, stored(0).isFinishedStudy());
            assertEquals(List.of(), names(frame));
            click(frame, R.id.checkbox_only_graduated);
        }
    }

    /** Stands in for the contacts provider: contact 7, Zoe, with one number. */
    public static class Contacts extends ContentProvider {
        /**
         * Must return true for the resolver to use the provider.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone lookups go to the data/phones path and return a "data1" column, the number
            // column of ContactsContract phone rows, with a row only when the selection ends in
            // contact id 7.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{"data1"});
                if (selection.endsWith("= 7")) phones.addRow(new Object[]{"+380 44 123"});
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{"_id", "display_name"});
            // The contacts query returns Zoe with id 7 when there are no arguments or the first
            // one is "Zoe", and nothing otherwise.
            if (args == null || "Zoe".equals(args[0])) contacts.addRow(new Object[]{7, "Zoe"});
            return contacts;
        }
        /**
         * Writes are not served: null or 0 for each.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void importPhoneFromContactsWhenCreating() {
        // Registered under ContactsContract.AUTHORITY so the app's contact queries reach it, and
        // the permission is granted up front so the import can read them.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        StudentInfoActivity form = openAddForm(openStudents());
        type(form, R.id.edit_text_student_address, "Main St 1");
        click(form, R.id.text_view_import_phone);
        Intent pick = shadowOf(form).peekNextStartedActivityForResult().intent;
        // Importing asks the user to pick an item of the contacts content type.
        assertEquals(Intent.ACTION_PICK + " " + ContactsContract.Contacts.CONTENT_TYPE, pick.getAction() + " " + pick.getType());
        // Returns contact 7's URI, so the provider's phone query matches "= 7".
        returnPicked(form, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        assertEquals("+380 44 123", field(form, R.id.edit_text_student_phone));
        // The address typed before the pick is kept.
        assertEquals("Main St 1", field(form, R.id.edit_text_student_address));
    }

    @Test
    public void pickAndRemoveAvatar() {
        FrameActivity frame = openStudents();
        StudentInfoActivity form = openAddForm(frame);
        type(form, R.id.edit_text_student_name, "Dana");
        View delete = form.findViewById(R.id.image_view_delete_avatar);
        click(form, R.id.circle_image_view_student_avatar);
        // Tapping the avatar starts an image picker.
        assertEquals("image/*", shadowOf(form).peekNextStartedActivityForResult().intent.getType());
        returnPicked(form, Uri.parse("content://media/external/images/media/4"));
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The delete icon shows only while an avatar is set.
        assertEquals(View.GONE, delete.getVisibility());
        click(form, R.id.circle_image_view_student_avatar);
        returnPicked(form, Uri.parse("content://media/external/images/media/5"));
        tap(form, R.id.menu_item_student_info_save);
        // Only the avatar picked after the removal is saved.
        assertEquals("content://media/external/images/media/5", stored(0).getAvatarPath());
    }

    @Test
    public void deleteFromInfoScreenAndBySelection() {
        TestApp.setPro(true);
        addStudent("Anna", "Bell", "", false);
        addStudent("Bob", "Crane", "", false);
        addStudent("Cid", "Dunn", "", false);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openFirst(frame);
        tap(info, R.id.menu_item_student_info_delete);
        okLatestDialog();
        assertTrue(info.isFinishing());
        TestApp.finishInto(frame, info);
        // Deleting from the info screen removes Anna, leaving the other two.
        assertEquals(List.of("Bob Crane", "Cid Dunn"), names(frame));

        // The long click starts selection with Bob, and the plain click then adds Cid to it.
        studentRow(frame, 0).findViewById(R.id.card_view_student_item).performLongClick();
        studentRow(frame, 1).findViewById(R.id.card_view_student_item).performClick();
        TestApp.idle();
        tap(frame, R.id.action_delete);
        okLatestDialog();
        assertEquals(List.of(), names(frame));
        assertEquals(0, db().getStudents("", null, null, null).size());
    }

    static StudentInfoActivity openLessonsTab(FrameActivity frame) {
        StudentInfoActivity info = openFirst(frame);
        ((TabLayout) info.findViewById(R.id.tabs)).getTabAt(1).select();
        TestApp.idle();
        return info;
    }

    @Test
    public void studentLessonsTab() {
        int anna = addStudent("Anna", "Bell", "", false);
        // A fully paid lesson from yesterday.
        addLesson(anna, -1, 300, 300);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openLessonsTab(frame);
        RecyclerView lessons = info.findViewById(R.id.recycler_view_student_lessons);
        assertEquals(1, lessons.getAdapter().getItemCount());

        tap(info, R.id.menu_item_add_lesson);
        Activity lessonForm = TestApp.next(info);
        // Saving the lesson form unchanged still stores a lesson for Anna, which the schedule
        // check below finds on today.
        tap(lessonForm, R.id.action_save_lesson);
        TestApp.finishInto(info, lessonForm);
        assertEquals(2, db().getAllLessonsFor(db().getStudent(anna)).size());
        assertEquals(2, lessons.getAdapter().getItemCount());

        // Row 0 is the past lesson, so today's new one survives, as the final schedule count
        // shows.
        row(info, R.id.recycler_view_student_lessons, 0).findViewById(R.id.card_view_lesson).performLongClick();
        TestApp.idle();
        tap(info, R.id.menu_item_delete_lessons);
        okLatestDialog();
        assertEquals(1, db().getAllLessonsFor(db().getStudent(anna)).size());
        assertEquals(1, lessons.getAdapter().getItemCount());

        // Back on the list, the schedule under it shows today's new lesson.
        wait(1000);
        // While the info screen stays open, the schedule shows no lesson for today.
        assertEquals(0, lessonViewsToday(frame));
        info.finish();
        TestApp.finishInto(frame, info);
        wait(1000);
        // After returning to the list, the schedule reloads and shows today's lesson.
        assertEquals(1, lessonViewsToday(frame));
    }

    static int lessonViewsToday(FrameActivity frame) {
        // Finds the ScheduleFragment among the frame's fragments; −1 tells "no such fragment"
        // apart from a count of 0.
        for (Fragment f : frame.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduleFragment) return count(((ScheduleFragment) f).getDayPagerView().getFocusedDayView());
        }
        return -1;
    }

    static int count(View view) {
        // Counts LessonViews at any depth by recursing through each ViewGroup's children, not just
        // direct children.
        int n = view instanceof LessonView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }
}
