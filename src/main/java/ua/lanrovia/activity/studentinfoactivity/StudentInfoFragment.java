/*
 * Shows one student's profile as a form that works in two modes, chosen by the "launch_mode"
 * argument. In "mode_view" a student rebuilt from JSON is shown read-only together with its unpaid
 * lessons. In "mode_create_new" an empty student is filled in. onCreateView builds the student,
 * wires every view, copies the student into the views and then applies view or edit mode; a first
 * tap on a field, the avatar, a lesson card or the edit menu item moves a viewed student into edit
 * mode and sets enteredEditModeFromViewMode. Edits flow into the shared student object, some at
 * once through watchers and dialogs and some only when configureMenu or save runs, and
 * originalStudent is the snapshot that decides whether save is enabled. Saving adds or updates the
 * student through DataBaseHelper and then calls the host's onFinishFromInfoFragmentRequest, while
 * debt rows write lesson payments straight to the database and mark the activity result with
 * RESULT_STUDENT_INFO_CHANGED.
 */
package ua.lanrovia.activity.studentinfoactivity;

import agency.tango.android.avatarview.views.AvatarView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customListeners.RecyclerItemTouchHelper;
import ua.lanrovia.customadapters.StudentDebtRecyclerAdapter;
import ua.lanrovia.customviews.NonScrollRecyclerView;
import ua.lanrovia.customviews.UnscrollableLayoutManager;
import ua.lanrovia.customviews.lessonview.DurationSelectionDialog;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;
import ua.lanrovia.structure.StudentDebtInfo;
import ua.lanrovia.utils.AvatarLoader;
import ua.lanrovia.utils.DateUtils;
import ua.lanrovia.utils.FileUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StudentInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StudentInfoFragment extends Fragment {

    /**
     * Callback the host activity must implement, which onAttach enforces; both the save item and
     * the OK button of the graduation dialog call it.
     */
    public interface StudentFragmentListener {
        void onFinishFromInfoFragmentRequest();
    }

    /**
     * Permission request code, delivered to onRequestPermissionsResult. It has the same value as
     * REQUEST_CODE_PICK_PHOTO without a clash, because permission results and activity results
     * arrive through separate callbacks.
     */
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
    /**
     * Request code for the contact picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 2;
    private static final int REQUEST_CODE_PICK_PHOTO = 1;

    /**
     * Result code put on the host activity whenever this screen changes stored data: a debt row is
     * swiped or edited, or the student is deleted.
     */
    public static final int RESULT_STUDENT_INFO_CHANGED = 99;

    private AvatarView avatarImageView;
    private ImageView deleteAvatarImageView;

    private EditText addressEditText;
    private CardView graduatedCardView;
    private CheckBox graduatedCheckBox;
    private EditText detailsEditText;
    private EditText phoneEditText;
    private EditText nameEditText;
    private TextView baseLessonPriceTextView;
    private TextView baseLessonDurationTextView;
    private EditText lastNameEditText;

    private StudentFragmentListener listener;

    /**
     * Launch mode read from the arguments. Code compares it with "mode_view" and
     * "mode_create_new", and only "mode_view" loads the passed student and its debts.
     */
    private String mode;

    private View inflatedView;

    /**
     * True while the form is editable. Click handlers branch on it, so the same listener opens a
     * picker in edit mode and enters edit mode otherwise.
     */
    private boolean isInEditMode;
    /**
     * Set only when an existing student is switched into edit mode. It makes save call
     * updateStudent instead of addStudent, and makes configureMenu compare the student against
     * originalStudent.
     */
    private boolean enteredEditModeFromViewMode;
    /**
     * Index chosen in the phone selection dialog. It is reset to 0 each time the dialog opens, so
     * pressing OK without choosing takes the preselected first number.
     */
    private int selectedPhoneNumber = 0;

    /**
     * Snapshot copied from student in view mode only. It stays null when creating, and it is read
     * only after an existing student has entered edit mode from view mode.
     */
    private Student originalStudent;
    /**
     * The working copy that every handler writes to and that is passed to the database.
     */
    private Student student;
    private String serializedStudent;

    private TextView phoneExtraActionsTextView;
    private TextView chooseDateTextView;
    private TextView birthDateTextView;

    private CardView baseDurationCardView;
    private CardView baseCostCardView;

    /**
     * Pattern used both to display the birth date and to parse it back on save, so the two uses
     * must stay identical; with an English default locale, 5 March 2001 shows as "05 March 2001".
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    private static final SimpleDateFormat simpleFullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    private NonScrollRecyclerView studentDebtRecyclerView;
    private StudentDebtRecyclerAdapter adapter;
    private CardView studentDebtCardView;
    /**
     * Rows currently given to the adapter; the swipe handler reads lesson ids from this list by
     * adapter position.
     */
    private List<StudentDebtInfo> studentDebtInfoList;
    private TextView debtSumTextView;

    private DataBaseHelper dataBaseHelper;

    private Menu menu;

    /**
     * Watches the address, phone and details fields. Their values are not copied into student
     * here; originalStudentDataChanged copies them when configureMenu runs. This watcher only
     * refreshes the menu, and only after entering edit mode from view mode, because a new
     * student's save state depends on the name alone.
     */
    private TextWatcher fieldTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (enteredEditModeFromViewMode) {
                getActivity().invalidateOptionsMenu();
            }
        }
    };

    /**
     * Shared by the first-name and last-name fields, so focus decides which field is copied into
     * student; text set from code while neither field has focus changes no student field. The
     * avatar is redrawn from the first-name text on every change. The menu is always refreshed,
     * because in create mode the save item is enabled only once student has a non-blank name.
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

        @Override
        public void afterTextChanged(Editable editable) {

            fillAvatarComponents(nameEditText.getText().toString());

            if (nameEditText.hasFocus()) {
                student.setName(nameEditText.getText().toString());
            }
            else if (lastNameEditText.hasFocus()) {
                student.setLastName(lastNameEditText.getText().toString());
            }

            getActivity().invalidateOptionsMenu();
        }
    };

    /**
     * Colors read once in onCreate and used by updateTotalDebtTextView for positive and negative
     * sums.
     */
    private int colorDebt;
    private int colorIncome;

    /**
     * Attached to the text fields, and in view mode to the birth date. The first tap on an
     * existing student turns on edit mode and gives focus to the tapped view. The guard turns
     * later taps into plain focus changes and keeps new students, which start in edit mode, off
     * this path.
     */
    private View.OnClickListener onFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mode.equals("mode_create_new") && !enteredEditModeFromViewMode) {
                enteredEditModeFromViewMode = true;
                switchToEditMode();
                view.requestFocus();
            }
        }
    };

    private View.OnClickListener onPhoneActionButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The choice between import and dial follows isInEditMode, as the button's label does.
            if (isInEditMode) {

                // Android M and later need a runtime READ_CONTACTS check before picking; on older
                // versions the permission is granted at install, so the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissionToReadUserContacts();
                } else {
                    startContactSelectionActivity();
                }
            } else {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. In view mode this button is disabled when the number is
                // blank.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + student.getPhoneNumber()));
                startActivity(intent);
            }
        }
    };


    /** Shows datePicker dialog for selecting birthDate of the student */
    private View.OnClickListener onChooseDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showBirthDatePickerDialog();
        }
    };

    /**
     * Opens a date picker seeded from the student's birth date. The chosen date is stored in
     * student and shown at once, without waiting for save.
     */
    private void showBirthDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();

        if (student.getBirthDate() != null) {
            calendar.setTime(student.getBirthDate());
        }

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {

                // DatePicker reports a zero-based month, the same as Calendar, so i1 goes into
                // MONTH unchanged; hour and minute are set to zero.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, i);
                cal.set(Calendar.MONTH, i1);
                cal.set(Calendar.DAY_OF_MONTH, i2);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);

                student.setBirthDate(cal.getTime());
                birthDateTextView.setText(simpleDateFormat.format(student.getBirthDate()));

                if (enteredEditModeFromViewMode) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        };

        // Month 0 is January in Calendar, so a student with no birth date opens the picker on 1
        // January 2000.
        int year = student.getBirthDate() == null ? 2000 : calendar.get(Calendar.YEAR);
        int month = student.getBirthDate() == null ? 0 : calendar.get(Calendar.MONTH);
        int day = student.getBirthDate() == null ? 1 : calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.TimePicker, dateSetListener, year, month, day);
        dialog.show();
    }

    /**
     * In create or edit mode a tap picks an image; the result arrives in onActivityResult under
     * REQUEST_CODE_PICK_PHOTO.
     */
    private ImageView.OnClickListener onAvatarClickListener = new ImageView.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mode.equals("mode_create_new") || isInEditMode) {

                Intent selectIntent = new Intent(Intent.ACTION_PICK);
                selectIntent.setType("image/*");

                startActivityForResult(selectIntent, REQUEST_CODE_PICK_PHOTO);
            } else {
                // In view mode the first tap enters edit mode. If there is no avatar yet,
                // performClick runs this listener again, now with isInEditMode true, so the same
                // tap also opens the image picker.
                enteredEditModeFromViewMode = true;
                switchToEditMode();
                nameEditText.requestFocus();
                if (student.getAvatarPath().trim().isEmpty()) {
                    view.performClick();
                }
            }
        }
    };


    public StudentInfoFragment() {}

    /**
     * Must run before initComponents, which reads student. View mode rebuilds student from the
     * JSON argument with Gson and keeps a copy for change detection. Any other mode starts from
     * Student.defaultEmpty, stamped with the current time as its creation date.
     */
    private void configureStudent() {
        if (mode.equals("mode_view")) {
            student = new Gson().fromJson(serializedStudent, Student.class);
            originalStudent = new Student(student);
        } else {
            student = Student.defaultEmpty();
            student.setDateCreated(Calendar.getInstance().getTime());
        }
    }

    /**
     * Runs the database query and the spreadsheet export in doInBackground, off the main thread.
     * onPostExecute runs back on the main thread, so the toast and the viewer intent are started
     * there. The file is handed to a viewer through a file URI built from
     * FileUtils.getExcelFilePath, with the Excel MIME type.
     */
    private void exportDebtsToExcel() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                FileUtils.exportToExcel(
                        LanroViaApplication.getInstance().getDataBaseHelper().studentDebtInfoCursor(student.getId()));

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                Toast.makeText(getContext(), "Successful export", Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file:///" + FileUtils.getExcelFilePath()), "application/vnd.ms-excel");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                super.onPostExecute(aVoid);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();
    }

    /**
     * Redraws the avatar from the student's stored path and the given text, then shows the delete
     * button only if a path is set. The name watcher passes the typed first name; other callers
     * pass the stored one.
     */
    private void fillAvatarComponents(String text) {
        AvatarLoader.loadAvatar(getContext(), student.getAvatarPath(), text, AvatarLoader.defaultAvatarDimen(getContext()), avatarImageView);
        showOrHideDeleteAvatarButton();
    }


    /**
     * Copies student into the views. Setting the name fields fires nameTextWatcher, which
     * refreshes the menu. A null birth date leaves the field's layout text unchanged. The stored
     * duration in minutes is split by DateUtils into the two values of R.string.hours_minutes. The
     * method ends by loading the debt list, which is shown only in view mode.
     */
    private void fillComponentsWithStudentData() {

        fillAvatarComponents(student.getName());

        nameEditText.setText(student.getName().trim());
        lastNameEditText.setText(student.getLastName().trim());
        phoneEditText.setText(student.getPhoneNumber().trim());
        detailsEditText.setText(student.getDetails().trim());
        addressEditText.setText(student.getAddress().trim());

        if (student.getBirthDate() != null) {
            birthDateTextView.setText(simpleDateFormat.format(student.getBirthDate()));
        }

        baseLessonPriceTextView.setText(LanroViaApplication.getInstance().getCurrencyString(student.getBaseLessonPrice()));
        baseLessonDurationTextView.setText(getResources().getString(R.string.hours_minutes, DateUtils.hoursFromMinutes(student.getBaseLessonDuration()), DateUtils.minutesRestFrom(student.getBaseLessonDuration())));

        updateDebtRecyclerView();
    }

    /**
     * Both lesson cards follow the avatar pattern. In create or edit mode a tap opens the matching
     * dialog. In view mode a tap enters edit mode, then performClick runs the listener again with
     * isInEditMode now true, so one tap both switches mode and opens the dialog.
     */
    private void initBaseLessonLayout() {
        baseCostCardView = (CardView) inflatedView.findViewById(R.id.card_view_base_lesson_cost);
        baseDurationCardView = (CardView) inflatedView.findViewById(R.id.card_view_base_lesson_duration);

        baseLessonPriceTextView = (TextView) inflatedView.findViewById(R.id.text_view_base_lesson_price);
        baseLessonDurationTextView = (TextView) inflatedView.findViewById(R.id.text_view_base_lesson_duration);

        baseCostCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode.equals("mode_create_new") || isInEditMode) {
                    showSelectBaseLessonPriceAlert();
                } else {
                    onBaseLessonCardViewCLick();
                    view.performClick();
                }
            }
        });

        baseDurationCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode.equals("mode_create_new") || isInEditMode) {
                    showDurationPickerDialog();
                } else {
                    onBaseLessonCardViewCLick();
                    view.performClick();
                }
            }
        });
    }

    /**
     * Finds and wires every view. It must run after configureStudent, because the debt, lesson and
     * graduation sections read student, and before fillComponentsWithStudentData, which writes
     * into the views found here. The menu stays null until configureMenu stores it, and the delete
     * step below is skipped in that case.
     */
    private void initComponents() {

        avatarImageView = (AvatarView) inflatedView.findViewById(R.id.circle_image_view_student_avatar);
        deleteAvatarImageView = (ImageView) inflatedView.findViewById(R.id.image_view_delete_avatar);

        // Clearing the avatar only empties the stored path. It then redraws the avatar from the
        // name, which also hides this button.
        deleteAvatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                student.setAvatarPath("");
                fillAvatarComponents(student.getName());

                if (enteredEditModeFromViewMode) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });

        deleteAvatarImageView.setColorFilter(getResources().getColor(R.color.colorPrimaryTransparent), PorterDuff.Mode.SRC_ATOP);

        nameEditText = (EditText) inflatedView.findViewById(R.id.edit_text_student_name);
        nameEditText.setOnClickListener(onFieldClickListener);

        lastNameEditText = (EditText) inflatedView.findViewById(R.id.edit_text_student_last_name);
        lastNameEditText.addTextChangedListener(nameTextWatcher);
        lastNameEditText.setOnClickListener(onFieldClickListener);

        nameEditText.addTextChangedListener(nameTextWatcher);

        birthDateTextView = (TextView) inflatedView.findViewById(R.id.edit_text_student_birth_date);
        birthDateTextView.setOnClickListener(onChooseDateClick);

        addressEditText = (EditText) inflatedView.findViewById(R.id.edit_text_student_address);
        addressEditText.addTextChangedListener(fieldTextWatcher);
        addressEditText.setOnClickListener(onFieldClickListener);

        phoneExtraActionsTextView = (TextView) inflatedView.findViewById(R.id.text_view_import_phone);
        phoneExtraActionsTextView.setOnClickListener(onPhoneActionButtonClick);

        chooseDateTextView = (TextView) inflatedView.findViewById(R.id.text_view_choose_date);
        chooseDateTextView.setOnClickListener(onChooseDateClick);

        initStudentDebtLayout();

        if (!mode.equals("mode_create_new")) {
            if (menu != null) {
                menu.findItem(R.id.menu_item_student_info_delete).setEnabled(false);
            }
        } else {
            // Only new students get a title set here.
            getActivity().setTitle(getString(R.string.title_add_student));
        }

        phoneEditText = (EditText) inflatedView.findViewById(R.id.edit_text_student_phone);
        phoneEditText.addTextChangedListener(fieldTextWatcher);
        phoneEditText.setOnClickListener(onFieldClickListener);

        detailsEditText = (EditText) inflatedView.findViewById(R.id.edit_text_student_details);
        detailsEditText.addTextChangedListener(fieldTextWatcher);
        detailsEditText.setOnClickListener(onFieldClickListener);

        ImageView lessonCostImageView = (ImageView) inflatedView.findViewById(R.id.image_view_base_lesson_cost);
        lessonCostImageView.setColorFilter(getResources().getColor(R.color.colorIncome));

        ImageView lessonDurationImageView = (ImageView) inflatedView.findViewById(R.id.image_view_base_lesson_duration);
        lessonDurationImageView.setColorFilter(getResources().getColor(R.color.colorAccent));

        initBaseLessonLayout();
        initGraduatedLayout();
    }

    private void initGraduatedLayout() {
        graduatedCardView = (CardView) inflatedView.findViewById(R.id.card_view_graduated);
        graduatedCheckBox = (CheckBox) inflatedView.findViewById(R.id.check_box_graduated);
        // The box is set before its listener is attached, so loading the saved state writes
        // nothing and shows no dialog.
        graduatedCheckBox.setChecked(student.isFinishedStudy());

        // Toggling writes finishedStudy to the database at once, outside the save flow, and then
        // shows a dialog whose OK calls the host's finish callback; dismissing the dialog keeps
        // the change. The card holding this box is hidden in edit mode.
        graduatedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                student.setFinishedStudy(b);
                dataBaseHelper.updateStudent(student);

                showGraduationConfirmationAlert(b);
            }
        });

        ImageView graduatedImageView = (ImageView) inflatedView.findViewById(R.id.image_view_graduated);
        graduatedImageView.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));

    }

    /**
     * Sets up the debt list. The swipe handler marks a lesson as fully paid by setting paid to
     * cost, writes it, flags the activity result, drops the row and reloads the total from the
     * database, so the shown sum comes from stored data. A total of zero hides the whole card
     * through updateTotalDebtTextView.
     */
    private void initStudentDebtLayout() {
        debtSumTextView = (TextView) inflatedView.findViewById(R.id.text_view_student_info_debt_sum);
        studentDebtRecyclerView = (NonScrollRecyclerView) inflatedView.findViewById(R.id.recycler_view_student_debts);

        studentDebtRecyclerView.setLayoutManager(new UnscrollableLayoutManager(getContext()));
        studentDebtRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        RecyclerItemTouchHelper itemTouchHelper = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT,
            new RecyclerItemTouchHelper.RecyclerItemTouchHelperListener() {
                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {
                    // The row at this position must be read before adapter.removeItem removes it.
                    Lesson lesson = LanroViaApplication.getInstance().getDataBaseHelper().getLesson(studentDebtInfoList.get(position).getLessonId());
                    lesson.setPaid(lesson.getCost());

                    LanroViaApplication.getInstance().getDataBaseHelper().updateLesson(lesson);
                    getActivity().setResult(RESULT_STUDENT_INFO_CHANGED);

                    adapter.removeItem(position);

                    int studentDebtSum = dataBaseHelper.getStudentDebtSum(student.getId());
                    updateTotalDebtTextView(studentDebtSum);
                }
            }
        );

        // The drag directions are 0 and the swipe direction is LEFT, so only left swipes act on
        // rows.
        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(studentDebtRecyclerView);

        studentDebtCardView = (CardView) inflatedView.findViewById(R.id.card_view_student_info_debt);

        // Tapping the details text exports this student's debts to a spreadsheet.
        View debtDetails = inflatedView.findViewById(R.id.text_view_student_info_debt_details);
        debtDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportDebtsToExcel();
            }
        });
    }

    /**
     * The bundle keys here must match those read in onCreate. studentJson is only read when
     * launchMode is "mode_view".
     */
    public static StudentInfoFragment newInstance(String studentJson, String launchMode) {
        StudentInfoFragment fragment = new StudentInfoFragment();

        Bundle bundle = new Bundle();

        bundle.putString("serialized_student", studentJson);
        bundle.putString("launch_mode", launchMode);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Enters edit mode from view mode and focuses the first name. The card listeners then
     * re-dispatch their click.
     */
    private void onBaseLessonCardViewCLick() {
        enteredEditModeFromViewMode = true;
        switchToEditMode();
        nameEditText.requestFocus();
    }

    /**
     * Not a pure query: it first copies address, phone and details from their fields into student,
     * because fieldTextWatcher does not, and then compares student with the snapshot. Needs a
     * non-null originalStudent, so call it only after entering edit mode from view mode.
     */
    private boolean originalStudentDataChanged() {
        student.setAddress(addressEditText.getText().toString());
        student.setPhoneNumber(phoneEditText.getText().toString());
        student.setDetails(detailsEditText.getText().toString());
        return !originalStudent.equals(student);
    }

    /**
     * Turns a picked contact URI into phone numbers in three queries: the picked contact's display
     * name, the id of the first contact with that name, then all phone rows for that id. If
     * nothing is found, the list holds one message string instead, so it is never empty and
     * callers may read index 0.
     */
    private List<String> retrievePhoneNumbers(Uri contactUri) {
        List<String> numbers = new ArrayList<>();

        Cursor activityCursor = getActivity().managedQuery(contactUri, null, null, null, null);

        String name = "";

        if (activityCursor.moveToFirst()) {
            name = activityCursor.getString(activityCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }

        ContentResolver cr = getActivity().getContentResolver();

        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null);
        if (cur.moveToFirst()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

            while (pCur.moveToNext()) {
                String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                numbers.add(phone);
            }
            pCur.close();
        }
        cur.close();

        if (numbers.size() == 0) {
            numbers.add(getString(R.string.message_no_phone_number));
        }

        return numbers;
    }



    /**
     * On confirm, the student is deleted at once, the result flag is set and the activity is
     * finished; cancel just dismisses the dialog.
     */
    private void showDeleteConfirmationDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_confirmation)
                .setMessage(R.string.delete_student_confirmation_message)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dataBaseHelper.deleteStudent(student);
                        getActivity().setResult(RESULT_STUDENT_INFO_CHANGED);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    /**
     * Seeds the dialog with the stored duration, or 60 minutes when it is zero or negative. The
     * result is stored in minutes: picking 1 hour 30 minutes saves 90 and shows "1h 30min".
     */
    private void showDurationPickerDialog() {
        int durationMinutes = student.getBaseLessonDuration() <= 0 ? 60 : student.getBaseLessonDuration();

        DurationSelectionDialog dialog = new DurationSelectionDialog(getContext(), DateUtils.hoursFromMinutes(durationMinutes), DateUtils.minutesRestFrom(durationMinutes), new DurationSelectionDialog.DurationPickedListener() {
            @Override
            public void onDurationPicked(int hours, int minutes) {
                student.setBaseLessonDuration(hours * 60 + minutes);
                baseLessonDurationTextView.setText(hours + "h " + minutes + "min");

                getActivity().invalidateOptionsMenu();
            }
        });

        dialog.show();
    }

    /**
     * Edits the amount paid for one debt row, with the field prefilled and the cursor at its end.
     * On OK, empty text is ignored, and non-numeric text fails in parseInt and is caught, leaving
     * the lesson unchanged. Otherwise the lesson is reloaded, its paid value replaced and saved,
     * and the whole list rebuilt, which also recomputes the total and hides the card when no debt
     * remains.
     */
    private void showEditDebtLayout(final StudentDebtInfo studentDebtInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.price_input_alert_layout, null);

        ImageView icon = (ImageView) view.findViewById(R.id.image_view_price_input_image);
        icon.setColorFilter(getResources().getColor(R.color.colorIncome));
        icon.setImageResource(R.drawable.ic_check_circle_black_36dp);

        final EditText priceEditText = (EditText) view.findViewById(R.id.edit_text_price_input);
        priceEditText.setText(String.format(Locale.getDefault(), "%d", studentDebtInfo.getLessonPaid()));
        priceEditText.setSelection(priceEditText.getText().length());

        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                String pricePaidText = priceEditText.getText().toString();
                if (!pricePaidText.isEmpty()) {
                    try {
                        int newPaidValue = Integer.parseInt(pricePaidText);
                        Lesson lesson = LanroViaApplication.getInstance().getDataBaseHelper().getLesson(studentDebtInfo.getLessonId());

                        lesson.setPaid(newPaidValue);
                        LanroViaApplication.getInstance().getDataBaseHelper().updateLesson(lesson);

                        updateDebtRecyclerView();
                        getActivity().setResult(RESULT_STUDENT_INFO_CHANGED);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        AlertDialog alertDialog = builder.create();

        // Asks for the keyboard to show with the dialog; the window can be null, hence the check.
        try {
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The positive button exists only once the dialog is shown, so its color is set in the
        // show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorIncome));
            }
        });

        alertDialog.show();
    }

    /**
     * The graduation flag is already saved before this dialog appears; OK only asks the host to
     * finish.
     */
    private void showGraduationConfirmationAlert(boolean graduated) {
        new AlertDialog.Builder(getContext())
                .setTitle(graduated ? getString(R.string.title_graduation) : getString(R.string.title_back_to_learning))
                .setMessage(graduated ? getString(R.string.message_student_graduation) : getString(R.string.message_student_back_to_learning))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onFinishFromInfoFragmentRequest();
                    }
                })
                .create().show();
    }

    /**
     * The path is trimmed, so a blank path counts as no avatar.
     */
    private void showOrHideDeleteAvatarButton() {
        deleteAvatarImageView.setVisibility(student.getAvatarPath().trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Lists the numbers as single-choice items with the first one preselected. OK stores the
     * chosen number in student and puts it into the phone field, whose watcher refreshes the menu
     * after entering edit mode from view mode.
     */
    private void showPhoneSelectionDialog(final List<String> numbers) {
        selectedPhoneNumber = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.title_select_phone_number);
        builder.setSingleChoiceItems(numbers.toArray(new CharSequence[numbers.size()]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedPhoneNumber = i;
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                student.setPhoneNumber(numbers.get(selectedPhoneNumber));
                phoneEditText.setText(student.getPhoneNumber().trim());
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /** Shows custom alert for selecting base lesson price. */
    private void showSelectBaseLessonPriceAlert() {
        // Uses the same dialog layout as the debt editor, but for the base lesson price. Empty
        // text is ignored and non-numeric text is caught, leaving the price unchanged. A valid
        // number is stored in student, the menu is refreshed and the card text is reformatted as
        // currency.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.price_input_alert_layout, null);

        ImageView icon = (ImageView) view.findViewById(R.id.image_view_price_input_image);
        icon.setColorFilter(getResources().getColor(R.color.colorIncome));
        icon.setImageResource(R.drawable.ic_monetization_on_black_36dp);

        final EditText priceEditText = (EditText) view.findViewById(R.id.edit_text_price_input);
        priceEditText.setText(String.format(Locale.getDefault(), "%d", student.getBaseLessonPrice()));
        priceEditText.setSelection(priceEditText.getText().length());

        builder.setView(view);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                String priceText = priceEditText.getText().toString();
                if (!priceText.isEmpty()) {
                    try {
                        int price = Integer.parseInt(priceText);
                        student.setBaseLessonPrice(price);

                        getActivity().invalidateOptionsMenu();

                        baseLessonPriceTextView.setText(LanroViaApplication.getInstance().getCurrencyString(student.getBaseLessonPrice()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        AlertDialog alertDialog = builder.create();

        try {
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorIncome));
            }
        });

        alertDialog.show();
    }

    /**
     * The result is handled in onActivityResult under REQUEST_CODE_PICK_CONTACT.
     */
    private void startContactSelectionActivity() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK);
        pickContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(pickContactIntent, REQUEST_CODE_PICK_CONTACT);
    }

    /**
     * Makes the text fields editable, turns the phone button into an import button, routes birth
     * date taps to the date picker, and hides the graduation card. It also shows the avatar delete
     * button when an avatar exists, and refreshes the menu so its items can be prepared again for
     * edit mode.
     */
    private void switchToEditMode() {
        isInEditMode = true;

        phoneExtraActionsTextView.setText(getResources().getString(R.string.button_import_phone));

        nameEditText.setFocusableInTouchMode(true);
        lastNameEditText.setFocusableInTouchMode(true);
        phoneEditText.setFocusableInTouchMode(true);
        detailsEditText.setFocusableInTouchMode(true);
        birthDateTextView.setOnClickListener(onChooseDateClick);
        chooseDateTextView.setVisibility(View.VISIBLE);
        addressEditText.setFocusableInTouchMode(true);
        phoneExtraActionsTextView.setEnabled(true);

        phoneExtraActionsTextView.setTextColor(getResources().getColor(R.color.colorAccent));

        avatarImageView.setOnClickListener(onAvatarClickListener);

        graduatedCardView.setVisibility(View.GONE);

        showOrHideDeleteAvatarButton();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Reverses edit mode. Fields stop taking touch focus, the phone button becomes a dial button,
     * and birth date taps go to onFieldClickListener, which enters edit mode.
     */
    private void switchToViewMode() {
        isInEditMode = false;

        phoneExtraActionsTextView.setText(getResources().getString(R.string.button_call));

        nameEditText.setFocusableInTouchMode(false);
        lastNameEditText.setFocusableInTouchMode(false);
        phoneEditText.setFocusableInTouchMode(false);
        detailsEditText.setFocusableInTouchMode(false);
        birthDateTextView.setOnClickListener(onFieldClickListener);
        chooseDateTextView.setVisibility(View.GONE);
        addressEditText.setFocusableInTouchMode(false);

        // A student without a phone number has nothing to dial, so the button is disabled and
        // dimmed.
        if (student.getPhoneNumber().trim().isEmpty()) {
            phoneExtraActionsTextView.setEnabled(false);
            phoneExtraActionsTextView.setTextColor(getResources().getColor(R.color.colorAccentMoreTransparent));
        }

        avatarImageView.setOnClickListener(onAvatarClickListener);

        // The avatar delete button is hidden in view mode even when an avatar exists.
        deleteAvatarImageView.setVisibility(View.GONE);

        getActivity().invalidateOptionsMenu();
    }

    /**
     * Shows the debt card only for a viewed student with an id of 0 or more and a non-zero debt
     * sum; otherwise the card is hidden. Each call builds a new adapter from a fresh database
     * list, so it also serves as the reload after a debt is edited. Tapping a row opens
     * showEditDebtLayout.
     */
    private void updateDebtRecyclerView() {
        if (mode.equals("mode_view") && (student.getId() >= 0)) {
            DataBaseHelper dataBaseHelper = LanroViaApplication.getInstance().getDataBaseHelper();
            int studentDebtSum = dataBaseHelper.getStudentDebtSum(student.getId());

            if (studentDebtSum == 0) {
                studentDebtCardView.setVisibility(View.GONE);
            } else {
                updateTotalDebtTextView(studentDebtSum);

                studentDebtInfoList = dataBaseHelper.studentDebtInfoList(student.getId());
                adapter = new StudentDebtRecyclerAdapter(getContext(), studentDebtInfoList
                        , new StudentDebtRecyclerAdapter.DebtRecycleViewCLickListener() {
                    @Override
                    public void onItemClick(StudentDebtInfo studentDebtInfo) {
                        showEditDebtLayout(studentDebtInfo);
                    }
                });

                studentDebtRecyclerView.setAdapter(adapter);
                studentDebtCardView.setVisibility(View.VISIBLE);
            }
        } else {
            studentDebtCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the absolute value and tells the currency formatter whether the sum is positive. For
     * example, 200 shows as 200 with flag true in colorDebt, −150 shows as 150 with flag false in
     * colorIncome, and 0 hides the card without changing the text color.
     */
    private void updateTotalDebtTextView(int debtSum) {

        debtSumTextView.setText(LanroViaApplication.getInstance().getCurrencyString(debtSum < 0 ? Math.abs(debtSum) : debtSum, debtSum > 0));

        if (debtSum == 0) {
            studentDebtCardView.setVisibility(View.GONE);
        } else if (debtSum > 0) {
            debtSumTextView.setTextColor(colorDebt);
        } else {
            debtSumTextView.setTextColor(colorIncome);
        }
    }

    /**
     * Sets up the options menu and keeps a reference for initComponents. In create mode, save is
     * enabled when the name is non-blank. After entering edit mode from view mode, save is enabled
     * only when the student differs from the snapshot and the name is non-blank; that check also
     * copies the address, phone and details fields into student. Edit is visible only for a viewed
     * student not yet being edited, delete is disabled when creating, and save is visible when
     * creating or after entering edit mode.
     */
    public void configureMenu(Menu menu) {
        this.menu = menu;

        menu.findItem(R.id.menu_item_add_lesson).setVisible(false);
        menu.findItem(R.id.menu_item_delete_lessons).setVisible(false);

        menu.findItem(R.id.menu_item_student_info_save).setVisible(true);
        menu.findItem(R.id.menu_item_student_info_edit).setVisible(true);
        menu.findItem(R.id.menu_item_student_info_delete).setVisible(true);

        MenuItem saveMenuItem = menu.findItem(R.id.menu_item_student_info_save);

        if (mode.equals("mode_create_new")) {
            if (!student.getName().trim().isEmpty()) {
                saveMenuItem.setEnabled(true);
            } else {
                saveMenuItem.setEnabled(false);
            }
        } else {
            if (enteredEditModeFromViewMode) {
                if (originalStudentDataChanged() && !student.getName().trim().isEmpty()) {
                    saveMenuItem.setEnabled(true);
                } else {
                    saveMenuItem.setEnabled(false);
                }
            }
        }

        MenuItem editMenuItem = menu.findItem(R.id.menu_item_student_info_edit);

        if (mode.equals("mode_create_new")) {
            editMenuItem.setVisible(false);
        } else if (mode.equals("mode_view") && !enteredEditModeFromViewMode) {
            editMenuItem.setVisible(true);
        } else {
            editMenuItem.setVisible(false);
        }

        if (mode != null && !mode.isEmpty()) {
            if (mode.equals("mode_create_new")) {
                menu.findItem(R.id.menu_item_student_info_delete).setEnabled(false);
                saveMenuItem.setVisible(true);
            } else {
                saveMenuItem.setVisible(enteredEditModeFromViewMode);
            }
        }
    }

    /**
     * Opens the contact picker directly if READ_CONTACTS is already granted; otherwise it requests
     * the permission and leaves the picker to onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void getPermissionToReadUserContacts()
    {
        // 1) Use the support library version ContextCompat.checkSelfPermission(...) to avoid
        // checking the build version since Context.checkSelfPermission(...) is only available
        // in Marshmallow
        // 2) Always check for permission (even if permission has already been granted)
        // since the user can revoke permissions at any time through Settings
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission is NOT already granted.
            // Check if the user has been asked about this permission already and denied it.
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            }

            // Fire off an async request to actually get the permission
            // This will show the standard permission request dialog UI
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    READ_CONTACTS_PERMISSIONS_REQUEST);
        } else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            startContactSelectionActivity();
        }
    }

    /**
     * Handles the contact and photo pickers. A contact with several numbers opens the selection
     * dialog. With one number, or none (the list then holds a message string), index 0 is stored
     * and shown at once. For a photo, the returned URI, as a string, becomes the avatar path; an
     * exception or a pick that does not return RESULT_OK shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_PICK_CONTACT :
                if (resultCode == Activity.RESULT_OK) {
                    List<String> phones = retrievePhoneNumbers(data.getData());

                    if (phones.size() > 1) {
                        showPhoneSelectionDialog(phones);
                    } else {
                        student.setPhoneNumber(phones.get(0));
                        phoneEditText.setText(student.getPhoneNumber().trim());

                        if (enteredEditModeFromViewMode) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                }
                break;

            case REQUEST_CODE_PICK_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        Uri imageUri = data.getData();
                        student.setAvatarPath(imageUri.toString());
                        fillAvatarComponents(student.getName());

                        if (enteredEditModeFromViewMode) {
                            getActivity().invalidateOptionsMenu();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.message_something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.message_no_image_picked, Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Throws unless the host activity implements StudentFragmentListener, because save and the
     * graduation dialog call it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof StudentFragmentListener) {
            listener = (StudentFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement StudentFragmentListener");
        }
    }

    /**
     * Reads the student JSON and the launch mode from the arguments set by newInstance, and caches
     * the database helper and the two debt colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            serializedStudent = getArguments().getString("serialized_student");
            mode = getArguments().getString("launch_mode");
        }

        dataBaseHelper = LanroViaApplication.getInstance().getDataBaseHelper();
        enteredEditModeFromViewMode = false;

        colorDebt = getResources().getColor(R.color.colorDebt);
        colorIncome = getResources().getColor(R.color.colorIncome);
    }

    /**
     * Order matters here. The student must exist before the views are wired, and the views must be
     * filled before the mode is applied, because switchToViewMode hides the avatar delete button
     * that filling may have shown. Create mode hides the debt card and starts in edit mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_student_info, container, false);

        configureStudent();
        initComponents();
        fillComponentsWithStudentData();

        if (mode.equals("mode_create_new")) {
            studentDebtCardView.setVisibility(View.GONE);
            switchToEditMode();
        } else {
            switchToViewMode();
        }

        // The scroll is posted 100 ms later because the view returned here is not yet attached or
        // laid out when this method runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollToTop();
            }
        }, 100);

        return inflatedView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host once detached.
        listener = null;
    }

    /**
     * Called for this screen's menu items. Save copies every text field, trimmed, into student and
     * re-parses the birth date from its text. It then updates the existing record after entering
     * edit mode from view mode, or adds a new one otherwise, and finally calls the host's finish
     * callback.
     */
    public void onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_student_info_save:

                student.setPhoneNumber(phoneEditText.getText().toString().trim());
                student.setName(nameEditText.getText().toString().trim());
                student.setLastName(lastNameEditText.getText().toString().trim());
                student.setAddress(addressEditText.getText().toString().trim());
                student.setDetails(detailsEditText.getText().toString().trim());

                try {
                    // Empty or unparseable text throws ParseException, which is swallowed, so the
                    // birth date already in student, if any, is kept.
                    student.setBirthDate(simpleDateFormat.parse(birthDateTextView.getText().toString()));
                } catch (ParseException e) {
                    // do nothing
                }

                if (enteredEditModeFromViewMode) {
                    dataBaseHelper.updateStudent(student);
                } else {
                    dataBaseHelper.addStudent(student);
                }

                listener.onFinishFromInfoFragmentRequest();

                break;
            case R.id.menu_item_student_info_delete:
                showDeleteConfirmationDialog();
                break;
            case R.id.menu_item_student_info_edit:
                // Same switch as a first field tap, without moving focus.
                enteredEditModeFromViewMode = true;
                switchToEditMode();
                break;
        }
    }

    /**
     * Only a single granted result opens the picker, and a denial does nothing. Other request
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        if (requestCode == READ_CONTACTS_PERMISSIONS_REQUEST) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startContactSelectionActivity();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Resets the outer scroll view to its top; onCreateView posts this after building the form.
     */
    public void scrollToTop() {
        ((ScrollView) inflatedView.findViewById(R.id.nested_scroll_view_student_info)).setScrollY(0);
    }
}
