package ua.lanrovia.students;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import ua.lanrovia.activity.studentinfoactivity.StudentInfoActivity;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudentJobsTest {

    static DataBaseHelper db() {
        return LanroViaApplication.getInstance().getDataBaseHelper();
    }

    static int addStudent(String name, String last, String phone, boolean graduated) {
        return db().addStudent(new Student(name, last, new Date(), 60, 100, phone, "", new Date(), -1, graduated, "", "", false));
    }

    static void addLesson(int studentId, int daysFromNow, int cost, int paid) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, daysFromNow);
        Lesson lesson = new Lesson(start, 60);
        lesson.setStudentId(studentId);
        lesson.setCost(cost);
        lesson.setPaid(paid);
        db().addLesson(lesson);
    }

    static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static FrameActivity openStudents() {
        FrameActivity frame = TestApp.startSchedule();
        frame.findViewById(R.id.nav_students).performClick();
        wait(500);
        return frame;
    }

    static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps a toolbar item as the user does (its own click listener first, then the activity). */
    static void tap(Activity activity, int itemId) {
        menu(activity).performIdentifierAction(itemId, 0);
        TestApp.idle();
    }

    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    static View row(Activity activity, int listId, int position) {
        return laidOut((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> names(FrameActivity frame) {
        RecyclerView list = laidOut((RecyclerView) frame.findViewById(R.id.recycler_view_student_picker));
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_view_student_list_item_name)).getText().toString());
        }
        return names;
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static void okLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        TestApp.idle();
    }

    @Test
    public void listShowsSearchesSortsAndFilters() {
        TestApp.setPro(true);
        int anna = addStudent("Anna", "Bell", "555-1", false);
        int bob = addStudent("Bob", "Crane", "777-2", false);
        addStudent("Cid", "Dunn", "", true);
        addLesson(anna, -2, 300, 100);
        addLesson(anna, 3, 300, -1);
        addLesson(bob, -1, 200, 250);
        FrameActivity frame = openStudents();

        View annaRow = row(frame, R.id.recycler_view_student_picker, 0);
        assertEquals("Anna Bell", text(annaRow, R.id.text_view_student_list_item_name));
        assertEquals("555-1", text(annaRow, R.id.text_view_student_list_item_phone));
        System.out.println(text(annaRow, R.id.text_view_student_debt_sum) + " | " + text(row(frame, R.id.recycler_view_student_picker, 1), R.id.text_view_student_debt_sum)
                + " | " + text(annaRow, R.id.text_view_lessons_completed) + " | " + text(annaRow, R.id.text_view_lessons_planned));

        tap(frame, R.id.action_search);
        View searchView = frame.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, searchView.getVisibility());
        EditText query = findEditText(searchView);
        query.setText("777");
        TestApp.idle();
        assertEquals(List.of("Bob Crane"), names(frame));
        query.setText("ANN");
        TestApp.idle();
        assertEquals(List.of("Anna Bell"), names(frame));
        frame.onBackPressed();
        TestApp.idle();
        assertEquals(List.of("Anna Bell", "Bob Crane"), names(frame));

        ((RadioButton) frame.findViewById(R.id.radio_button_order_debts)).performClick();
        TestApp.idle();
        assertEquals(List.of("Bob Crane", "Anna Bell"), names(frame));
        frame.findViewById(R.id.image_view_order_direction).performClick();
        TestApp.idle();
        assertEquals(List.of("Anna Bell", "Bob Crane"), names(frame));
        ((RadioButton) frame.findViewById(R.id.radio_button_order_alphabetic)).performClick();
        TestApp.idle();
        assertEquals(List.of("Bob Crane", "Anna Bell"), names(frame));

        ((CheckBox) frame.findViewById(R.id.checkbox_only_graduated)).performClick();
        TestApp.idle();
        assertEquals(List.of("Cid Dunn"), names(frame));
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(value);
        TestApp.idle();
    }

    @Test
    public void addStudent() {
        FrameActivity frame = openStudents();
        tap(frame, R.id.action_add);
        StudentInfoActivity form = TestApp.next(frame);
        assertFalse(menu(form).findItem(R.id.menu_item_student_info_save).isEnabled());
        type(form, R.id.edit_text_student_name, "Dana");
        assertTrue(menu(form).findItem(R.id.menu_item_student_info_save).isEnabled());
        type(form, R.id.edit_text_student_last_name, "Evans");
        type(form, R.id.edit_text_student_phone, "123-45");
        type(form, R.id.edit_text_student_address, "Main St 1");
        type(form, R.id.edit_text_student_details, "Grade 7");
        form.findViewById(R.id.text_view_choose_date).performClick();
        TestApp.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2010, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("123-45", ((EditText) form.findViewById(R.id.edit_text_student_phone)).getText().toString());
        form.findViewById(R.id.card_view_base_lesson_cost).performClick();
        TestApp.idle();
        Dialog price = ShadowDialog.getLatestDialog();
        ((EditText) price.findViewById(R.id.edit_text_price_input)).setText("250");
        okLatestDialog();
        form.findViewById(R.id.card_view_base_lesson_duration).performClick();
        TestApp.idle();
        Dialog duration = ShadowDialog.getLatestDialog();
        duration.findViewById(R.id.minutes_entry).findViewById(R.id.value_entry_increment).performClick();
        TestApp.idle();
        okLatestDialog();
        tap(form, R.id.menu_item_student_info_save);
        assertTrue(form.isFinishing());
        TestApp.finishInto(frame, form);

        Student stored = db().getStudents("", null, null, null).get(0);
        assertEquals("Dana Evans", stored.getFullName(" "));
        assertEquals("123-45", stored.getPhoneNumber());
        assertEquals("Main St 1", stored.getAddress());
        assertEquals("Grade 7", stored.getDetails());
        assertEquals(250, stored.getBaseLessonPrice());
        assertEquals(65, stored.getBaseLessonDuration());
        Calendar birth = Calendar.getInstance();
        birth.setTime(stored.getBirthDate());
        assertEquals(2010, birth.get(Calendar.YEAR));
        assertEquals(12, birth.get(Calendar.DAY_OF_MONTH));
        assertEquals(List.of("Dana Evans"), names(frame));
    }

    @Test
    public void freeUserWithTwoStudentsGetsPurchaseFlow() {
        addStudent("Anna", "Bell", "", false);
        addStudent("Bob", "Crane", "", false);
        FrameActivity frame = openStudents();
        tap(frame, R.id.action_add);
        assertNull(shadowOf(frame).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        System.out.println("dialog " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    static StudentInfoActivity openFirst(FrameActivity frame) {
        row(frame, R.id.recycler_view_student_picker, 0).findViewById(R.id.card_view_student_item).performClick();
        TestApp.idle();
        return TestApp.next(frame);
    }

    @Test
    public void viewAndEditStudent() {
        addStudent("Anna", "Bell", "555-1", false);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openFirst(frame);
        assertEquals("Anna Bell", info.getTitle().toString());
        assertFalse(menu(info).findItem(R.id.menu_item_student_info_save).isVisible());
        tap(info, R.id.menu_item_student_info_edit);
        assertFalse(menu(info).findItem(R.id.menu_item_student_info_save).isEnabled());
        type(info, R.id.edit_text_student_phone, "999-0");
        type(info, R.id.edit_text_student_address, "New Rd 2");
        assertTrue(menu(info).findItem(R.id.menu_item_student_info_save).isEnabled());
        tap(info, R.id.menu_item_student_info_save);
        TestApp.finishInto(frame, info);
        Student stored = db().getStudents("", null, null, null).get(0);
        assertEquals("999-0", stored.getPhoneNumber());
        assertEquals("New Rd 2", stored.getAddress());
        assertEquals("999-0", text(row(frame, R.id.recycler_view_student_picker, 0), R.id.text_view_student_list_item_phone));
    }

    @Test
    public void graduateAndBackToLearning() {
        addStudent("Anna", "Bell", "", false);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openFirst(frame);
        ((CheckBox) info.findViewById(R.id.check_box_graduated)).performClick();
        TestApp.idle();
        okLatestDialog();
        assertTrue(info.isFinishing());
        TestApp.finishInto(frame, info);
        assertTrue(db().getStudents("", null, null, true).get(0).isFinishedStudy());
        assertEquals(List.of(), names(frame));

        ((CheckBox) frame.findViewById(R.id.checkbox_only_graduated)).performClick();
        TestApp.idle();
        info = openFirst(frame);
        ((CheckBox) info.findViewById(R.id.check_box_graduated)).performClick();
        TestApp.idle();
        okLatestDialog();
        TestApp.finishInto(frame, info);
        assertFalse(db().getStudents("", null, null, null).get(0).isFinishedStudy());
        assertEquals(List.of(), names(frame));
    }

    /** Stands in for the contacts app's provider: one contact, Zoe, with one number. */
    public static class Contacts extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                android.database.MatrixCursor phones = new android.database.MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if (selection.endsWith("= 7")) phones.addRow(new Object[]{"+380 44 123"});
                return phones;
            }
            android.database.MatrixCursor contacts = new android.database.MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            if (args == null || "Zoe".equals(args[0])) contacts.addRow(new Object[]{7, "Zoe"});
            return contacts;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void phoneButtonDialsOrImportsFromContacts() {
        addStudent("Anna", "Bell", "555-1", false);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openFirst(frame);
        info.findViewById(R.id.text_view_import_phone).performClick();
        Intent dial = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-1", dial.getDataString());

        TestApp.setPro(true);
        org.robolectric.Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(frame, R.id.action_add);
        StudentInfoActivity form = TestApp.next(frame);
        type(form, R.id.edit_text_student_address, "Main St 1");
        form.findViewById(R.id.text_view_import_phone).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, pick.intent.getType());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        TestApp.idle();
        assertEquals("+380 44 123", ((EditText) form.findViewById(R.id.edit_text_student_phone)).getText().toString());
        assertEquals("Main St 1", ((EditText) form.findViewById(R.id.edit_text_student_address)).getText().toString());
    }

    @Test
    public void pickAndRemoveAvatar() {
        FrameActivity frame = openStudents();
        tap(frame, R.id.action_add);
        StudentInfoActivity form = TestApp.next(frame);
        type(form, R.id.edit_text_student_name, "Dana");
        View delete = form.findViewById(R.id.image_view_delete_avatar);
        String picture = "content://media/external/images/media/5";
        for (int round = 0; round < 2; round++) {
            form.findViewById(R.id.circle_image_view_student_avatar).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
            assertEquals("image/*", pick.intent.getType());
            shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picture)));
            TestApp.idle();
            assertEquals(View.VISIBLE, delete.getVisibility());
            if (round == 0) {
                delete.performClick();
                TestApp.idle();
                assertEquals(View.GONE, delete.getVisibility());
            }
        }
        tap(form, R.id.menu_item_student_info_save);
        assertEquals(picture, db().getStudents("", null, null, null).get(0).getAvatarPath());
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
        assertEquals(List.of("Bob Crane", "Cid Dunn"), names(frame));

        row(frame, R.id.recycler_view_student_picker, 0).findViewById(R.id.card_view_student_item).performLongClick();
        row(frame, R.id.recycler_view_student_picker, 1).findViewById(R.id.card_view_student_item).performClick();
        TestApp.idle();
        tap(frame, R.id.action_delete);
        okLatestDialog();
        assertEquals(List.of(), names(frame));
        assertEquals(0, db().getStudents("", null, null, null).size());
    }

    @Test
    public void studentLessonsTab() {
        int anna = addStudent("Anna", "Bell", "", false);
        addLesson(anna, -1, 300, 300);
        FrameActivity frame = openStudents();
        StudentInfoActivity info = openFirst(frame);
        ((android.support.design.widget.TabLayout) info.findViewById(R.id.tabs)).getTabAt(1).select();
        TestApp.idle();
        RecyclerView lessons = info.findViewById(R.id.recycler_view_student_lessons);
        assertEquals(1, lessons.getAdapter().getItemCount());
        assertTrue(menu(info).findItem(R.id.menu_item_add_lesson).isVisible());

        tap(info, R.id.menu_item_add_lesson);
        Activity lessonForm = TestApp.next(info);
        assertEquals(anna, lessonForm.getIntent().getIntExtra("key_launched_from_student", -1));
        tap(lessonForm, R.id.action_save_lesson);
        assertTrue(lessonForm.isFinishing());
        TestApp.finishInto(info, lessonForm);
        assertEquals(2, db().getAllLessonsFor(db().getStudent(anna)).size());
        assertEquals(2, lessons.getAdapter().getItemCount());

        row(info, R.id.recycler_view_student_lessons, 0).findViewById(R.id.card_view_lesson).performLongClick();
        TestApp.idle();
        assertTrue(menu(info).findItem(R.id.menu_item_delete_lessons).isVisible());
        tap(info, R.id.menu_item_delete_lessons);
        okLatestDialog();
        assertEquals(1, db().getAllLessonsFor(db().getStudent(anna)).size());
        assertEquals(1, lessons.getAdapter().getItemCount());

        wait(1000);
        System.out.println("before " + lessonViewsToday(frame));
        info.finish();
        TestApp.finishInto(frame, info);
        wait(1000);
        System.out.println("after " + lessonViewsToday(frame));
        System.out.println("result " + shadowOf(info).getResultCode() + " " + shadowOf(info).getResultIntent());
    }

    static int lessonViewsToday(FrameActivity frame) {
        for (android.support.v4.app.Fragment f : frame.getSupportFragmentManager().getFragments()) {
            if (f instanceof ua.lanrovia.activity.frameactivity.ScheduleFragment) {
                return count(((ua.lanrovia.activity.frameactivity.ScheduleFragment) f).getDayPagerView().getFocusedDayView());
            }
        }
        return -1;
    }

    static int count(View view) {
        int n = view instanceof ua.lanrovia.customviews.lessonview.LessonView ? 1 : 0;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) n += count(((android.view.ViewGroup) view).getChildAt(i));
        }
        return n;
    }
}
